/*
 * Relays a USB accessory attachment to the DJI SDK as a broadcast and closes itself straight away.
 * If it was started as the root of its task, it first opens WaypointActivity in a fresh task so
 * the app has a screen to show.
 */
package com.torrorio.android.torrorio.ui.drone;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;

import dji.sdk.SDKManager.DJISDKManager;

public class DjiUsbReceiverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only schedules teardown, so the launch and broadcast below still run in this
        // onCreate.
        this.finish();
        if (isTaskRoot()) {
            Intent intent = new Intent(this, WaypointActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        Intent usbIntent = getIntent();
        if (usbIntent != null && TextUtils.equals(usbIntent.getAction(), UsbManager.ACTION_USB_ACCESSORY_ATTACHED) ) {
            Intent attachedIntent = new Intent();
            attachedIntent.setAction(DJISDKManager.USB_ACCESSORY_ATTACHED);
            sendBroadcast(attachedIntent);
        }
    }

}
