/*
 * Declares the map operations a screen drives: forwarding activity lifecycle and saved-state
 * callbacks, centering on the user's location, showing or hiding a search marker, deselecting, and
 * moving or zooming the camera.
 */
package com.torrorio.android.torrorio.ui.waypoint;

import android.os.Bundle;

public interface HMMapController {

    void onActivityCreate(Bundle savedInstanceState);

    void onActivityDestroy();

    void onActivityResume();

    void onActivityPause();

    void onActivitySaveInstanceState(Bundle outState);

    void centerOnMyLocation();

    void showSearchMarker(double latitude, double longitude);

    void hideSearchMarker();

    void deselect();

    void zoomToBubble(double latitude, double longitude);

    void moveCamera(double latitude, double longitude, double zoom);

}
