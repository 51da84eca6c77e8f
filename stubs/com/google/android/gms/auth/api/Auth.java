// Stand-in for the Google Play services Auth entry point: a local sign-in service that needs no Play services APK or network.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * Sign-in always succeeds. The account comes from the result intent's extras (keys in
 * GoogleSignInApi) where present, else from the local test account. An account with an email but
 * no id token gets an id token made from the email, so the same account always brings the same id
 * token and signs in again.
 */
public final class Auth {
    private static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private static final String TEST_ID_TOKEN = "local-test-account-id-token";
    private static final String TEST_DISPLAY_NAME = "Local Test User";
    private static final String TEST_EMAIL = "local.test.user@example.com";
    private static final String ID_TOKEN_FOR_EMAIL_PREFIX = "local-id-token-for-";

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(SIGN_IN_ACTION);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String idToken = data != null ? data.getStringExtra(EXTRA_ID_TOKEN) : null;
            String displayName = data != null ? data.getStringExtra(EXTRA_DISPLAY_NAME) : null;
            String email = data != null ? data.getStringExtra(EXTRA_EMAIL) : null;
            String photoUrl = data != null ? data.getStringExtra(EXTRA_PHOTO_URL) : null;
            if (idToken == null) {
                idToken = email != null ? ID_TOKEN_FOR_EMAIL_PREFIX + email : TEST_ID_TOKEN;
            }
            GoogleSignInAccount account = new GoogleSignInAccount(
                    idToken,
                    displayName != null ? displayName : TEST_DISPLAY_NAME,
                    email != null ? email : TEST_EMAIL,
                    photoUrl != null ? Uri.parse(photoUrl) : null);
            return new GoogleSignInResult(account, new Status(0));
        }
    };

    private Auth() {
    }
}
