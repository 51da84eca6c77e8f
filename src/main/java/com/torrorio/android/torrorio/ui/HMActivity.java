/*
 * Base activity that counts itself as a user of the shared Client while visible, adding in onStart
 * and removing in onStop.
 */
package com.torrorio.android.torrorio.ui;

import android.support.v4.app.FragmentActivity;

import com.torrorio.android.torrorio.data.Client;

public class HMActivity extends FragmentActivity {

    @Override
    protected void onStart() {
        super.onStart();
        Client.getInstance().addUser();
    }

    @Override
    protected void onStop() {
        Client.getInstance().removeUser();
        super.onStop();
    }
}
