/*
 * Dialog that lets the user pick a Wi-Fi network by SSID from live scan results. Each scan-results
 * broadcast refreshes the list and starts another scan, so the list keeps updating while the
 * dialog is open. Connect delivers the chosen SSID and Cancel delivers null. The result goes to
 * the host activity if it implements DialogCompletion, otherwise to the callback given to
 * setCallback.
 */
package com.torrorio.android.torrorio.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.torrorio.android.torrorio.R;

import java.util.ArrayList;
import java.util.List;

public class WiFiSelectDialogFragment extends DialogFragment {

    public interface DialogCompletion {
        public void onDialogComplete(String SSID);
    }

    private static final String TAG = "WiFiSelectDialogFrag";
    private String preferredNetworkSSID;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Needs a non-null bundle; the preferred SSID both preselects its row and is what Connect
        // delivers if the user never taps a row.
        preferredNetworkSSID = args.getString("preferredNetworkSSID");
        selectedNetworkSSID = preferredNetworkSSID;
    }

    public void setCallback(DialogCompletion completionCallback) {
        callback = completionCallback;
    }

    /**
     * Stored in onAttach and checked by deliverResult before callback.
     */
    private Activity activity = null;
    DialogCompletion callback = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    private class WiFiAdapter extends ArrayAdapter<String> {
        public WiFiAdapter(Context context) {
            super(context, android.R.layout.select_dialog_singlechoice, new ArrayList<String>());
        }
    }

    private class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Once the fragment is detached, the receiver unregisters itself instead of
            // refreshing.
            if (isDetached()) {
                getActivity().unregisterReceiver(this);
            }
            else {
                fillAdapter();
                // Starting a new scan after each refresh keeps results arriving until the receiver
                // is unregistered.
                wifiManager.startScan();
            }
        }
    }

    private WifiManager wifiManager;
    private WiFiAdapter adapter;
    private WifiReceiver wifiReceiver = null;

    private String selectedNetworkSSID = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        adapter = new WiFiAdapter(getActivity());
        fillAdapter();
        // If the preferred SSID is not in the current results this is -1, and the dialog shows no
        // row checked.
        int selectedPosition = adapter.getPosition(preferredNetworkSSID);
        wifiReceiver = new WifiReceiver();
        // Registered here and unregistered in onDestroy.
        getActivity().registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.wifi_select_title)
                .setSingleChoiceItems(adapter, selectedPosition, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only stored here; nothing is delivered until Connect is tapped.
                        selectedNetworkSSID = adapter.getItem(which);
                    }
                })
                .setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "selected network " + selectedNetworkSSID);
                        deliverResult(selectedNetworkSSID);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deliverResult(null);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDestroy() {
        if (wifiReceiver != null) {
            getActivity().unregisterReceiver(wifiReceiver);
        }
        super.onDestroy();
    }

    /**
     * Merges the latest scan into the adapter without rebuilding it: new non-empty SSIDs not
     * already listed are appended, then listed SSIDs missing from the scan are removed. Existing
     * rows keep their order and duplicate SSIDs appear once. For example, list [A, B] with scan
     * [B, C] becomes [A, B, C], then [B, C].
     */
    private void fillAdapter() {
        List<String> SSIDs = new ArrayList<>();
        for (ScanResult result : wifiManager.getScanResults()) {
            SSIDs.add(result.SSID);
            if (!TextUtils.isEmpty(result.SSID)) {
                if (adapter.getPosition(result.SSID) == -1) {
                    adapter.add(result.SSID);
                }
            }
        }
        // Removals are collected first and applied afterwards, so the index loop below does not
        // skip rows while the adapter shrinks.
        List<String> toRemove = new ArrayList<>();
        for (int index = 0; index < adapter.getCount(); ++index) {
            String SSID = adapter.getItem(index);
            if (!SSIDs.contains(SSID)) {
                toRemove.add(SSID);
            }
        }
        for (String SSID : toRemove) {
            adapter.remove(SSID);
        }
    }

    private void deliverResult(String SSID) {
        // A host activity that implements DialogCompletion takes precedence, so a callback set
        // through setCallback is then never called.
        if (activity != null && activity instanceof DialogCompletion) {
            ((DialogCompletion)activity).onDialogComplete(SSID);
        }
        else if (callback != null) {
            callback.onDialogComplete(SSID);
        }
    }

}
