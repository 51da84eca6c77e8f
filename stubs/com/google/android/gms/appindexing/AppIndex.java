// Stand-in for the Google Play services App Indexing entry point: indexes nothing; start/end succeed while the client is connected.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class AppIndex {
    /** The status code of a call made on a client that is not connected. */
    private static final int API_NOT_CONNECTED = 17;

    public static final Api<Api.ApiOptions.NoOptions> APP_INDEX_API = new Api<>("AppIndex.API");

    public static final AppIndexApi AppIndexApi = new AppIndexApi() {
        @Override
        public PendingResult<Status> start(GoogleApiClient apiClient, Action action) {
            return result(apiClient);
        }

        @Override
        public PendingResult<Status> end(GoogleApiClient apiClient, Action action) {
            return result(apiClient);
        }

        private PendingResult<Status> result(GoogleApiClient apiClient) {
            return new PendingResult<>(new Status(apiClient.isConnected() ? 0 : API_NOT_CONNECTED));
        }
    };

    private AppIndex() {
    }
}
