/*
 * Answers connectivity questions: whether Android reports an active network or active Wi-Fi,
 * whether the app's Client is in a given state, and, asynchronously, whether the internet is
 * actually reachable, found by probing an HTTP endpoint.
 */
package com.torrorio.android.torrorio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.data.LocalNetwork;
import com.torrorio.android.torrorio.debug.HMDebugLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HMNetworkUtils {

    /**
     * Returns true whenever an active network exists, even if it is not yet connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null);
    }

    public static boolean isNetworkConnectedViaWifi() {
        ConnectivityManager connManager = (ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getActiveNetworkInfo();
        return (wifi != null && wifi.getType() == ConnectivityManager.TYPE_WIFI && wifi.isConnected());
    }

    /**
     * Matches only the exact CONNECTED state; AUTHENTICATED is a separate state, tested by
     * isLoggedInToTorrorio.
     */
    public static boolean isConnectedToTorrorio() {
        return (Client.getInstance().getState() == Client.State.CONNECTED);
    }

    public static boolean isLoggedInToTorrorio() {
        return (Client.getInstance().getState() == Client.State.AUTHENTICATED);
    }

    public interface InternetConnectionListener {
        void onResult(boolean connected);
    }

    /**
     * The listener may be null. With no active network it is called at once on the caller's
     * thread; otherwise it is called later on a new background thread, so UI work must be posted
     * back to the main thread.
     */
    public static void isConnectedToInternet(final InternetConnectionListener listener) {
        if (isNetworkAvailable()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection urlConnection = null;
                    try {
                        URL url = new URL("http://clients3.google.com/generate_204");
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestProperty("User-Agent", "Android");
                        urlConnection.setRequestProperty("Connection", "close");
                        // Connect attempts give up after 2 s and end in the IOException branch.
                        urlConnection.setConnectTimeout(2000);
                        urlConnection.connect();

                        // The internet counts as reachable only if the probe returns status 204
                        // with a zero-length body; any other reply, such as a 200 with content,
                        // reports false.
                        if (urlConnection.getResponseCode() == 204 && urlConnection.getContentLength() == 0) {
                            if (listener != null) listener.onResult(true);
                        } else {
                            if (listener != null) listener.onResult(false);
                        }
                    } catch (IOException e) {
                        HMDebugLog.e(LocalNetwork.class, "Error checking internet connection", e, false);
                        if (listener != null) listener.onResult(false);
                    } finally {
                        if (urlConnection != null) urlConnection.disconnect();
                    }
                }
            }).start();
        } else if (listener != null) {
            listener.onResult(false);
        }
    }
}
