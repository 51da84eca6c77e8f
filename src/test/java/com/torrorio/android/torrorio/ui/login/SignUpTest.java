/*
 * Plays a Google sign-in with an id token the server doesn't know, captures the sign-up screen the
 * login screen starts, and drives that screen. It first uses a name that is too short, then a good
 * one, and checks the server record and the app state. The sign-up screen's closing Intent is
 * delivered back to the login controller by hand, because Robolectric does not route started
 * activities.
 */
package com.torrorio.android.torrorio.ui.login;

import static com.torrorio.android.torrorio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.torrorio.android.torrorio.BackendTest;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import server.Store;

/**
 * A first Google sign-in: login answers 401, the sign-up screen takes the account, refuses a
 * name under three characters and signs up with a good one, which closes the login screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest extends BackendTest {
    @Test
    public void newGoogleAccountSignsUp() {
        ActivityController<AuthenticationActivity> login = Robolectric.buildActivity(AuthenticationActivity.class).setup();
        final AuthenticationActivity authentication = login.get();
        // The socket has to be connected before the click, as in sign-in, so the server can answer
        // the login.
        waitFor("socket connected", () -> Client.getInstance().getState() == Client.State.CONNECTED);
        authentication.findViewById(R.id.google_sign_up_button).performClick();
        final ShadowActivity shadow = shadowOf(authentication);
        // "Bo" is a display name of only two characters, which is later shown prefilled in the
        // sign-up screen.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "new-id-token")
                .putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, "Bo")
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, "bo@example.com"));

        // A one-element array lets the lambda store the Intent it finds, because lambdas may only
        // capture effectively final locals.
        final Intent[] started = new Intent[1];
        // Polls because the sign-up screen is started only after the server has answered the
        // login.
        waitFor("sign-up screen started", () -> (started[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(SignUpActivity.class.getName(), started[0].getComponent().getClassName());
        // The id token and email must travel as the "id_token" and "email" extras for sign-up to
        // use them.
        assertEquals("new-id-token", started[0].getStringExtra("id_token"));
        assertEquals("bo@example.com", started[0].getStringExtra("email"));

        final SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, started[0]).setup().get();
        EditText name = (EditText) signUp.findViewById(R.id.name_text);
        assertEquals("Bo", name.getText().toString());
        // "  Bo " trims to two characters, so the length check refuses it just like "Bo".
        name.setText("  Bo ");
        signUp.findViewById(R.id.google_sign_up_button).performClick();
        assertEquals(signUp.getString(R.string.login_sign_up_name_length_error_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The empty user collection proves that the refusal sent nothing to the server.
        assertTrue(Store.objects("user").isEmpty());

        name.setText("Bo Newcomer");
        signUp.findViewById(R.id.google_sign_up_button).performClick();
        final ShadowActivity signUpShadow = shadowOf(signUp);
        final Intent[] back = new Intent[1];
        // Sign-up ends by starting an Intent aimed at the login screen; the test waits for it and
        // passes it on.
        waitFor("login closed by the finish intent", () -> (back[0] = signUpShadow.getNextStartedActivity()) != null);
        // Delivering that Intent through newIntent is what makes the still-open login activity
        // finish.
        login.newIntent(back[0]);
        assertTrue(authentication.isFinishing());

        Map<String, Object> user = Store.objects("user").get(0);
        assertEquals("Bo Newcomer", user.get("name"));
        // The app stores the id the server gave the new record.
        assertEquals(user.get("id"), Config.getInstance().getUserId());
        assertNotNull(Config.getInstance().getUserAccess());
        assertEquals(Client.State.AUTHENTICATED, Client.getInstance().getState());
    }
}
