/*
 * Checks the settings screen opened from the home screen's side menu. Each toggle writes straight
 * to the Config singleton, each help link fires a view intent, and the side-map and
 * side-map-obstructions toggles are coupled both ways. The expected values are what a single tap
 * gives from Config's state at the start of each test. openSettings is package-visible so the
 * feedback test can reach settings the same way.
 */
package com.torrorio.android.torrorio.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.ui.views.HMToggle;
import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;
import com.torrorio.android.torrorio.utils.UnitSystem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings screen from the map's side menu: its toggles change Config and its help links open
 * a browser.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @After
    public void closeSocket() {
        Client.getInstance().stopSocket();
    }

    @Test
    public void togglesChangeConfigAndHelpLinksOpenTheBrowser() {
        SettingActivity settings = openSettings();

        tap(settings, R.id.user_setting_map_type_toggle);
        tap(settings, R.id.user_setting_unit_system_toggle);
        tap(settings, R.id.user_setting_hud_obstruction_alerts_toggle);
        // One tap on each toggle should give map type 1, metric units and obstruction alerts off.
        assertEquals(1, Config.getInstance().getMapType());
        assertEquals(UnitSystem.Metric, Config.getInstance().getUnitSystem());
        assertFalse(Config.getInstance().isFeatureObstructionAlertsEnabled());

        settings.findViewById(R.id.user_setting_privacy_policy).performClick();
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the scheme and path of the link are checked, not its host.
        assertEquals("http", browser.getData().getScheme());
        assertEquals("/privacy", browser.getData().getPath());
    }

    @Test
    public void sideMapAndItsObstructionsAreSwitchedTogether() {
        SettingActivity settings = openSettings();

        // Switching the side map off also switches its obstructions off, in Config and on the
        // other toggle's checked state.
        tap(settings, R.id.user_setting_hud_sidemap_toggle);
        assertFalse(Config.getInstance().isFeatureSidemapEnabled());
        assertFalse(Config.getInstance().isFeatureSidemapObstructionsEnabled());
        assertFalse(((HMToggle) settings.findViewById(R.id.user_setting_hud_sidemap_obstructions_toggle)).getChecked());

        // The reverse coupling: turning obstructions on turns the side map back on.
        tap(settings, R.id.user_setting_hud_sidemap_obstructions_toggle);
        assertTrue(Config.getInstance().isFeatureSidemapObstructionsEnabled());
        assertTrue(Config.getInstance().isFeatureSidemapEnabled());
        assertTrue(((HMToggle) settings.findViewById(R.id.user_setting_hud_sidemap_toggle)).getChecked());
    }

    /**
     * Builds the home activity, taps its settings row, then builds SettingActivity from the intent
     * that tap started.
     */
    static SettingActivity openSettings() {
        WaypointActivity home = Robolectric.buildActivity(WaypointActivity.class).setup().get();
        home.findViewById(R.id.side_menu_settings).performClick();
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static void tap(SettingActivity settings, int toggleId) {
        // The click goes to the toggle_button_container inside the row found by id, since that
        // inner view is the one the toggle listens on.
        settings.findViewById(toggleId).findViewById(R.id.toggle_button_container).performClick();
    }
}
