/*
 * Shows the issue chosen on the previous screen (label, icon by type, optional description) above
 * a Google map. On submit it stores a new issue at the map's camera center and returns to
 * WaypointActivity with that issue attached. Type, label and description come from intent extras.
 * The first my-location fix moves the camera once to zoom 13, guarded by zoomed, which is kept
 * across recreation. After that, the first camera change logs one Mixpanel event per activity
 * instance.
 */
package com.torrorio.android.torrorio.ui.report;

import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Data;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.ui.views.HMTitleBar;
import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;

import java.util.ArrayList;

public class ReportLocationActivity extends HMActivity {

  private static final String TAG = ReportLocationActivity.class.getSimpleName();

  /**
   * Not saved in the bundle, so a recreated activity can log the map event again.
   */
  private boolean mixpanelEventRecorded = false;

  /**
   * Set once the camera has auto-centered on the user. It is saved so a rotation does not
   * re-center over the user's own panning.
   */
  private boolean zoomed = false;
  private GoogleMap map = null;
  /**
   * False on recreation: the retained map fragment already has its settings, so they are not
   * applied again.
   */
  private boolean resetMap = true;

  private String issueText;
  private String issueType;
  private String issueDesc;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.report_report_location);

    Intent intent = getIntent();
    issueText = intent.getStringExtra("issueText");
    issueType = intent.getStringExtra("issueType");
    issueDesc = intent.getStringExtra("issueDescription");

    if (savedInstanceState != null) {
      resetMap = false;
      // A missing key reads as false, so only a value saved by onSaveInstanceState keeps the zoom
      // from happening again.
      zoomed = savedInstanceState.getBoolean("zoomed");
    }

    setUpUI();
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("zoomed", zoomed);
  }

  private void setUpUI() {
    HMTitleBar titleBar = (HMTitleBar)findViewById(R.id.report_report_location_title_bar);
    titleBar.setRightButtonOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing WaypointActivity in the
        // task instead of stacking a new copy on top.
        Intent i = new Intent(ReportLocationActivity.this, WaypointActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
      }
    });
    titleBar.setLeftButtonOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });

    TextView issueTypeTV = (TextView)findViewById(R.id.report_report_location_issue_type);
    issueTypeTV.setText(issueText);

    findViewById(R.id.report_report_location_button).setSelected(true);
    ImageView iconView = (ImageView)findViewById(R.id.report_report_location_icon);
    // The icon is chosen by exact match on the type string. A type outside these six leaves
    // whatever icon the layout defines.
    if (TextUtils.equals(issueType, "airport")) {
      iconView.setImageResource(R.drawable.ic_issue_airport_icon);
    } else if (TextUtils.equals(issueType, "military")) {
      iconView.setImageResource(R.drawable.ic_issue_military_icon);
    } else if (TextUtils.equals(issueType, "authority")) {
      iconView.setImageResource(R.drawable.ic_issue_authority_icon);
    } else if (TextUtils.equals(issueType, "homelandSecurity")) {
      iconView.setImageResource(R.drawable.ic_issue_homeland_security_icon);
    } else if (TextUtils.equals(issueType, "harassment")) {
      iconView.setImageResource(R.drawable.ic_issue_harassment_icon);
    } else if (TextUtils.equals(issueType, "other")) {
      iconView.setImageResource(R.drawable.ic_issue_other_icon);
    }

    LinearLayout button = (LinearLayout)findViewById(R.id.report_report_location_button);
    TextView desc = (TextView)findViewById(R.id.report_report_location_description);
    // Without a description, the issue button's layout weight is set to 1 and the description view
    // is hidden but keeps its place in the layout.
    if (TextUtils.isEmpty(issueDesc)) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)button.getLayoutParams();
      params.weight = 1.0f;
      button.setLayoutParams(params);

      desc.setVisibility(View.INVISIBLE);
    } else {
      desc.setText(issueDesc);
    }

    Button nextBtn = (Button)findViewById(R.id.report_report_location_next);
    nextBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        sendReport();
      }
    });

    setUpMap();
  }

  private void setUpMap() {

    MapFragment mapFragment =
        (MapFragment)getFragmentManager().findFragmentById(R.id.report_report_location_map);
    // Retaining the fragment keeps the map and its settings across configuration changes, which
    // is what makes skipping setup on recreation work.
    mapFragment.setRetainInstance(true);
    // getMap can return null, for example when the map is not ready, so every later use checks for
    // null.
    map = mapFragment.getMap();

    if (resetMap && (map != null)) {
      map.setMyLocationEnabled(true);
      UiSettings uiSettings = map.getUiSettings();
      uiSettings.setMyLocationButtonEnabled(true);
      uiSettings.setCompassEnabled(true);
      uiSettings.setZoomControlsEnabled(false);
      map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }
    if (map != null) {

      map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
        @Override
        public void onMyLocationChange(Location myLocation) {
          // Only the first fix moves the camera. For example, a fix at 40.0, -3.0 centers there at
          // zoom 13 and sets zoomed, and later fixes are ignored.
          if (!zoomed) {
            LatLng currPos = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(currPos, 13.0f));
            zoomed = true;
          }
        }
      });

      map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
        @Override public void onCameraChange(CameraPosition position) {
          // Camera changes before the first auto-zoom are not logged.
          if (zoomed && !mixpanelEventRecorded) {
            Mixpanel.getInstance().recordEvent("Tap: Issue Map");
            mixpanelEventRecorded = true;
          }
        }
      });
    }
  }

  /**
   * The camera target is the point at the map's center, which becomes the issue's location. This
   * returns null when there is no map.
   */
  private LatLng getMapCenter() {
    if (map == null) {
      return null;
    }
    return map.getCameraPosition().target;
  }

  private void sendReport() {

    LatLng latLng = getMapCenter();
    // Without a map, submitting does nothing and gives the user no message.
    if (latLng == null) {
      return;
    }

    // create issue
    ContentValues values = new ContentValues();
    values.put("type", issueType);
    values.put("description", issueDesc);
    values.put("location_latitude", latLng.latitude);
    values.put("location_longitude", latLng.longitude);

    // The issue is stored before navigating. The same values are then passed to WaypointActivity
    // in a one-element list under "newIssues".
    Data.getInstance().createIssue(values);

    // add the report to the view
    ArrayList<ContentValues> issues = new ArrayList<ContentValues>();
    issues.add(values);
    Intent i = new Intent(this, WaypointActivity.class);
    i.putExtra("newIssues", issues);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(i);

    // This runs after startActivity, which only queues the navigation, so the event is still
    // recorded.
    Mixpanel.getInstance().recordEvent("Tap: Issue Submit");
  }
}
