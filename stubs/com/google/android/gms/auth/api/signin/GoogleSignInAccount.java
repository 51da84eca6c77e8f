// Stand-in for the Google Play services GoogleSignInAccount: the signed-in account the stand-in sign-in hands back.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/**
 * Here a public constructor sets the four values; Play services builds accounts itself.
 */
public class GoogleSignInAccount {
    private final String idToken;
    private final String displayName;
    private final String email;
    private final Uri photoUrl;

    public GoogleSignInAccount(String idToken, String displayName, String email, Uri photoUrl) {
        this.idToken = idToken;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
