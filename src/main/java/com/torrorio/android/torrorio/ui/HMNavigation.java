/*
 * Static helpers that start screens from a given activity: home replaces the whole task, login is
 * opened or dismissed, and one activity can be swapped for another.
 */
package com.torrorio.android.torrorio.ui;

import android.app.Activity;
import android.content.Intent;

import com.torrorio.android.torrorio.ui.login.AuthenticationActivity;
import com.torrorio.android.torrorio.ui.waypoint.WaypointActivity;

public class HMNavigation {

    public static void gotoHome(Activity from) {
        Intent i = new Intent(from, WaypointActivity.class);
        // NEW_TASK with CLEAR_TASK empties the current task, so Back cannot return to the caller.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        from.startActivity(i);
    }

    public static void showLogin(Activity from) {
        Intent i = new Intent(from, AuthenticationActivity.class);
        from.startActivity(i);
    }

    public static void hideLogin(Activity from) {
        Intent i = new Intent(from, AuthenticationActivity.class);
        // CLEAR_TOP with SINGLE_TOP delivers this intent to the existing login activity instead of
        // stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // tells the login activity to finish itself
        i.putExtra("finish","finish");
        from.startActivity(i);
    }

    public static void replaceActivity(Activity from, Class to) {
        Intent i = new Intent(from, to);
        from.startActivity(i);
        // Finishing the caller right after starting the target keeps it off the back stack.
        from.finish();
    }

}
