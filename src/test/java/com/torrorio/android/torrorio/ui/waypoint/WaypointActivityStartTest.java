/*
 * Checks that the Application subclass and the Config and Client singletons exist before any
 * activity is built, then takes WaypointActivity through setup and checks that its window and
 * search panel are shown.
 */
package com.torrorio.android.torrorio.ui.waypoint;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's start: Android creates the Application from the manifest, then the launcher
 * activity runs up to onResume with its layout.
 */
@RunWith(RobolectricTestRunner.class)
public class WaypointActivityStartTest {

    @Test
    public void applicationStartsAndHomeScreenResumes() {
        // RuntimeEnvironment.getApplication returns the instance Robolectric created from the
        // manifest, so the instanceof check proves the manifest names this class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        assertNotNull(Config.getInstance());
        assertNotNull(Client.getInstance());

        ActivityController<WaypointActivity> controller = Robolectric.buildActivity(WaypointActivity.class).setup();
        WaypointActivity activity = controller.get();

        // isShown needs the view and all of its ancestors visible and attached to a window, so
        // this fails if setup ended before the window was added.
        assertTrue(activity.getWindow().getDecorView().isShown());
        View searchPanel = activity.findViewById(R.id.waypoint_waypoint_search_panel);
        assertNotNull(searchPanel);
        // The panel must be visible on first display, with no user action.
        assertTrue(searchPanel.isShown());
    }
}
