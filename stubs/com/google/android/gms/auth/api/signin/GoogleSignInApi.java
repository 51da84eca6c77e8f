// Stand-in for the Google Play services GoogleSignInApi: a local sign-in service (see Auth.GoogleSignInApi).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The result intent may carry the account as string extras under these keys; each one left out
 * comes from the local test account.
 */
public interface GoogleSignInApi {
    String EXTRA_ID_TOKEN = "idToken";
    String EXTRA_DISPLAY_NAME = "displayName";
    String EXTRA_EMAIL = "email";
    String EXTRA_PHOTO_URL = "photoUrl";

    Intent getSignInIntent(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);
}
