// Stand-in for the Google Play services GoogleApiClient: a local client that connects at once, with no Play services APK or network; the APIs it is built with need no connection of their own.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

/**
 * connect() connects at once and never fails, so the connection failed listener is never called.
 * With enableAutoManage the client connects when the activity starts and disconnects when it
 * stops.
 */
public class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    private boolean connected;

    private GoogleApiClient() {
    }

    /**
     * Connects at once and calls no connection callbacks, unlike the library, whose connect
     * returns at once and connects in the background.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The stand-in remembers no account, so this only reconnects.
     */
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        if (!connected) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        disconnect();
        connect();
        return new PendingResult<>(new Status(0));
    }

    public static final class Builder {
        private FragmentActivity autoManageActivity;

        public Builder(@NonNull Context context) {
        }

        /**
         * The API is dropped here, unlike the library, which builds the client with each added API
         * and its options.
         */
        public Builder addApi(@NonNull Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            return this;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(@NonNull Api<O> api, @NonNull O options) {
            return this;
        }

        /**
         * The failure listener is ignored, since this stub's connect never fails.
         */
        public Builder enableAutoManage(@NonNull FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManageActivity = activity;
            return this;
        }

        public GoogleApiClient build() {
            final GoogleApiClient client = new GoogleApiClient();
            if (autoManageActivity != null) {
                manage(client, autoManageActivity);
            }
            return client;
        }

        private static void manage(final GoogleApiClient client, final FragmentActivity activity) {
            final Application application = activity.getApplication();
            if (application == null) {
                client.connect();
                return;
            }
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity a, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity a) {
                    if (a == activity) {
                        client.connect();
                    }
                }

                @Override
                public void onActivityResumed(Activity a) {
                }

                @Override
                public void onActivityPaused(Activity a) {
                }

                @Override
                public void onActivityStopped(Activity a) {
                    if (a == activity) {
                        client.disconnect();
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity a) {
                    if (a == activity) {
                        client.disconnect();
                        application.unregisterActivityLifecycleCallbacks(this);
                    }
                }
            });
        }
    }
}
