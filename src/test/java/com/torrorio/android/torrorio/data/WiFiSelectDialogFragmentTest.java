/*
 * Tests the drone network picker that LocalNetwork.pickDroneNetwork shows over a WaypointActivity.
 * Scan results are planted in Robolectric's shadow WifiManager, the picker is opened, and the
 * latest dialog is taken from ShadowDialog. The rows read from the dialog's list adapter are then
 * compared with the expected SSIDs. The picker callback appends "picked <SSID>" or "cancelled" to
 * a list, so each test checks exactly what came back and how often. The Client singleton's socket
 * is stopped after each test.
 */
package com.torrorio.android.torrorio.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The drone Wi-Fi picker lists the networks of the latest scan and hands the pick back.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiSelectDialogFragmentTest {

    @After
    public void closeSocket() {
        Client.getInstance().stopSocket();
    }

    @Test
    public void pickedNetworkIsHandedBack() {
        WaypointActivity home = Robolectric.buildActivity(WaypointActivity.class).setup().get();
        // Results are planted before the picker opens, so its first list is built from them.
        scanFinds(home, "HomeNet", "PHANTOM3_1a2b3c");
        List<String> picks = new ArrayList<>();
        AlertDialog dialog = showPicker(home, picks);

        assertEquals(Arrays.asList("HomeNet", "PHANTOM3_1a2b3c"), items(dialog));
        // Clicking row 1 selects the second SSID, the positive button confirms it, and idling the
        // looper delivers the callback.
        shadowOf(dialog.getListView()).performItemClick(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("picked PHANTOM3_1a2b3c"), picks);
    }

    @Test
    public void listFollowsEachScanWithOneRowPerNamedNetworkAndCancelReportsNoPick() {
        WaypointActivity home = Robolectric.buildActivity(WaypointActivity.class).setup().get();
        // The scan holds an empty SSID and a duplicate; the expected rows drop both and keep
        // first-seen order: PHANTOM3_1a2b3c, then HomeNet.
        scanFinds(home, "PHANTOM3_1a2b3c", "", "HomeNet", "PHANTOM3_1a2b3c");
        List<String> picks = new ArrayList<>();
        AlertDialog dialog = showPicker(home, picks);
        assertEquals(Arrays.asList("PHANTOM3_1a2b3c", "HomeNet"), items(dialog));

        // New results followed by the scan broadcast; the expected rows show the list replaced
        // outright, not merged with the earlier scan.
        scanFinds(home, "HomeNet", "Cafe");
        home.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // One delivery only: the receiver starts the next scan, whose results would follow at once.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(Arrays.asList("HomeNet", "Cafe"), items(dialog));

        // The negative button reports onCancelled and no pick.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("cancelled"), picks);
    }

    /**
     * Each ScanResult has only its SSID set, and the results go to the WifiManager of the
     * application context.
     */
    private static void scanFinds(Context context, String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        shadowOf((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    /**
     * The looper is idled so the dialog is shown before ShadowDialog is asked for the latest one.
     */
    private static AlertDialog showPicker(WaypointActivity home, final List<String> picks) {
        LocalNetwork.getInstance().pickDroneNetwork(home, new LocalNetwork.NetworkPicked() {
            @Override
            public void onPicked(String SSID) {
                picks.add("picked " + SSID);
            }

            @Override
            public void onCancelled() {
                picks.add("cancelled");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads every adapter item as a String, in adapter order.
     */
    private static List<String> items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((String) list.getAdapter().getItem(i));
        }
        return items;
    }
}
