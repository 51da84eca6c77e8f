/*
 * Signs a user in, simulates a GPS fix, and drives the report screens. Choosing a type and
 * entering a description leads to the location screen, and submitting there sends the issue. The
 * test then checks the issue stored on the server and that home is started with CLEAR_TOP. A
 * second test checks that going on without a chosen type only shows an alert.
 */
package com.torrorio.android.torrorio.ui.report;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.SignedInUser;
import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Map;

import server.Store;

/**
 * Reporting an airspace issue: pick a type and describe it, the map zooms to the first location
 * fix, and submitting sends the issue at the map's centre to the server through the create queue.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportIssueTest extends BackendTest {
    @Test
    public void issueAtTheMapCentreReachesTheServer() throws Exception {
        // The id of the user stored in Config is what the issue's createdBy must match.
        String userId = SignedInUser.create("cara-token", "Cara Reporter").storeInConfig().id;
        Application app = RuntimeEnvironment.getApplication();
        // Location permission is granted before the screens are built, so the app can read the
        // simulated fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.4700);
        fix.setLongitude(-0.4543);
        fix.setTime(1000);
        // The fix is simulated before any activity exists, so it is the first fix the location
        // screen sees.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        // Button 1 picks the issue type that the server stores as "airport".
        report.findViewById(R.id.report_report_button_1).performClick();
        ((EditText) report.findViewById(R.id.report_report_description)).setText("Drone over the runway");
        report.findViewById(R.id.report_report_next).performClick();
        Intent next = shadowOf(report).getNextStartedActivity();
        ReportLocationActivity location = Robolectric.buildActivity(ReportLocationActivity.class, next).setup().get();
        // Submitting goes through the create queue, so the server record shows up asynchronously.
        location.findViewById(R.id.report_report_location_next).performClick();

        waitFor("issue on the server", () -> Store.objects("issue").size() == 1);
        Map<String, Object> issue = Store.objects("issue").get(0);
        assertEquals("airport", issue.get("type"));
        assertEquals("Drone over the runway", issue.get("description"));
        // The stored location equals the fix, as [latitude, longitude], which shows the map
        // centred on that first fix.
        assertEquals(Arrays.asList(51.4700, -0.4543), issue.get("location"));
        assertEquals(userId, issue.get("createdBy"));
        Intent home = shadowOf(location).getNextStartedActivity();
        assertEquals(WaypointActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP brings the existing home screen back instead of stacking a new one.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void nextWithoutAnIssueTypeOnlyAlerts() {
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        ((EditText) report.findViewById(R.id.report_report_description)).setText("Something odd");
        report.findViewById(R.id.report_report_next).performClick();

        // No type was chosen, so no next screen starts and only the alert dialog appears.
        assertNull(shadowOf(report).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
