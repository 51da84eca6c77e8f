/*
 * Seeds a user on the server, then plays Google sign-in by answering the started sign-in Intent
 * with an account whose id token matches the seeded one. It then checks the stored user id, the
 * access value and the socket state.
 */
package com.torrorio.android.torrorio.ui.login;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


import server.Store;

/**
 * Google sign-in of a known account: the sign-in result is posted to login, the socket
 * authenticates, the user is stored and the login screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends BackendTest {
    @Test
    public void knownGoogleAccountSignsIn() {
        // seedUser returns the server id of the new user; the id token "known-id-token" is what
        // ties the account returned below to this user.
        String userId = Store.seedUser("known-id-token", "Ann Known", "ann@example.com");
        final AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        // The click waits for a connected socket because the test expects the state to move from
        // CONNECTED to AUTHENTICATED.
        waitFor("socket connected", () -> Client.getInstance().getState() == Client.State.CONNECTED);

        activity.findViewById(R.id.google_sign_up_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent signIn = shadow.getNextStartedActivity();
        Intent account = new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "known-id-token")
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Ann Known")
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, "ann@example.com");
        // The extras stand for the account that a real Google sign-in result would carry.
        shadow.receiveResult(signIn, Activity.RESULT_OK, account);

        // Sign-in finishes asynchronously, so the test polls until the activity finishes.
        waitFor("login screen closed", () -> activity.isFinishing());
        assertEquals(userId, Config.getInstance().getUserId());
        assertNotNull(Config.getInstance().getUserAccess());
        assertEquals(Client.State.AUTHENTICATED, Client.getInstance().getState());
    }
}
