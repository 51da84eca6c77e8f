/*
 * Runs Google sign-in and then trades the returned ID token for a server session. onCreate clears
 * the stored user id and access value, restarts the client, builds the sign-in client and wires
 * the button. A tap launches the Google account picker. onActivityResult packs the account's
 * token, name, email and photo URL into one parameter map and posts it to the login endpoint. A
 * reply with a user object authenticates the client and finishes the activity, a 401 hands the
 * same map to SignUpActivity, and onNewIntent closes the activity when it receives a "finish"
 * extra.
 */
package com.torrorio.android.torrorio.ui.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.rollbar.android.Rollbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationActivity extends HMActivity
        implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code that ties the picker's result back to onActivityResult; results under any other
     * request code are ignored there.
     */
    private static final int OAUTH_SIGN_IN = 9001;

    /**
     * Built once in setupGoogleSignIn and auto-managed by this activity, so it connects and
     * disconnects with the activity lifecycle and reports connection failures to
     * onConnectionFailed.
     */
    private GoogleApiClient mGoogleApiClient;

    private enum RedirectType {Login, SignUp}

    /**
     * Starts as Login and is switched to SignUp when the button launches the picker.
     */
    private RedirectType redirectType = RedirectType.Login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Reset userId and access token after user logs out
        Config.getInstance().setUserId(null);
        Config.getInstance().setUserAccess(null);

        //Setup Mixpanel analytics
        Mixpanel.resetInstance();
        Client.getInstance().restart();

        // Must run before setupUI, because the button's click handler dereferences
        // mGoogleApiClient.
        setupGoogleSignIn();
        setupUI();

        Mixpanel.getInstance().recordEvent("Login: Start");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        //A "finish" extra forces the Auth activity to finish when the user creates an account
        if (intent != null && TextUtils.equals(intent.getStringExtra("finish"), "finish")) {

            //Setup Mixpanel analytics
            Mixpanel.getInstance().recordEvent("Login: Sign Up Successful");

            finish();
        }
    }

    /**
     * requestIdToken makes the returned account carry an ID token for the configured client id,
     * which onActivityResult sends to the server as id_token.
     */
    private void setupGoogleSignIn(){
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(Config.getInstance().getGoogleOauthClientId())
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    private void setupUI(){
        setContentView(R.layout.login_authentication);

        findViewById(R.id.google_sign_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only launches the picker while the client is connected; a tap before the
                // connection completes, or after it fails, just shows the error toast.
                if (mGoogleApiClient.isConnected() == true) {
                    // Clearing the default account makes the picker show the account chooser again
                    // instead of reusing the last signed-in account.
                    mGoogleApiClient.clearDefaultAccountAndReconnect();
                    AuthenticationActivity.this.redirectType = RedirectType.SignUp;

                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                    startActivityForResult(signInIntent, OAUTH_SIGN_IN);

                    //Setup Mixpanel analytics
                    Mixpanel.getInstance().recordEvent("Login: Google Oauth");
                } else {
                    Application.getInstance().toast(R.string.login_authentication_google_login_error_text);
                }
            }
        });
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logged; the button's isConnected check is what stops sign-in from starting without
        // a connection.
        HMDebugLog.d(this, "onConnectionFailed " + connectionResult.getErrorMessage());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == OAUTH_SIGN_IN) {
            //Successful sign in
            if (resultCode == RESULT_OK) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // A failed result or a missing account falls through to the error alert below;
                // only the acct != null branch returns early.
                if(result.isSuccess() == true){
                    GoogleSignInAccount acct = result.getSignInAccount();

                    if(acct != null){
                        String email = acct.getEmail();
                        String idToken = acct.getIdToken();
                        String name = acct.getDisplayName();
                        // Empty string rather than null when the account has no photo, so
                        // googleImageUrl is never null; token, name and email are put in as
                        // returned, null or not.
                        String photo = "";
                        Uri photoUri = acct.getPhotoUrl();
                        if (photoUri != null) {
                            photo = photoUri.toString();
                        }

                        // This same map is posted to the login endpoint and, on a 401, copied key
                        // by key into the SignUpActivity extras.
                        Map<String, String> params = new HashMap<>();
                        params.put("id_token", idToken);
                        params.put("name", name);
                        params.put("email", email);
                        params.put("googleImageUrl", photo);

                        login(params);
                        return;
                    }
                }

                //Error
                Application.getInstance().alert(R.string.login_authentication_google_login_error_title,
                        R.string.login_authentication_google_login_error_text, AuthenticationActivity.this);
            //Authentication flow was cancelled
            } else {
                Application.getInstance().toast(R.string.login_authentication_google_login_cancel_text);
            }
        }
    }

    /**
     * Status the login endpoint returns for a user it does not know yet; it leads to signUp
     * instead of an error alert.
     */
    private static final int STATUS_CODE_UNAUTHORIZED = 401;

    /**
     * Creates a new request queue on every call and posts params as a form body to the API's login
     * path; both callbacks stop the queue once the single reply arrives.
     */
    private void login(final Map<String, String> params) {
        final RequestQueue requestQueue = Volley.newRequestQueue(this);
        //login url
        String url = Config.getInstance().getApiUrl() + "login";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        HMDebugLog.d(AuthenticationActivity.this, "Login: response received");
                        // The queue only ever carries this one request, so it is stopped as soon
                        // as a reply comes in.
                        requestQueue.stop();

                        try {
                            JSONObject rootObj = new JSONObject(response);

                            // A response without a "user" object changes nothing on screen. A JSON
                            // error is logged and shown as an alert.
                            if (rootObj.has("user")) {

                                JSONObject sessionObj = rootObj.getJSONObject("user");
                                final String userId = sessionObj.getString("id");
                                final String access = sessionObj.getString("access");

                                // Config is only written once the client accepts the credentials,
                                // so a failed authenticate leaves the id and access cleared as
                                // onCreate left them.
                                Client.getInstance().authenticate(userId, access, new Client.AuthenticateCallback() {
                                    @Override
                                    public void onSuccess() {
                                        Config.getInstance().setUserAccess(access);
                                        Config.getInstance().setUserId(userId);

                                        // Only the user id is attached to error reports; username
                                        // and email are passed as empty strings.
                                        Rollbar.setPersonData(userId, "", "");

                                        //tracking
                                        Mixpanel.getInstance().identifyUser();
                                        Mixpanel.getInstance().recordEvent("Login: Successful");

                                        AuthenticationActivity.this.finish();

                                    }

                                    @Override
                                    public void onFailure() {
                                        Application.getInstance().alert(R.string.login_authentication_google_login_error_title,
                                                R.string.login_authentication_google_login_error_text, AuthenticationActivity.this);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            HMDebugLog.e("Login JSON error: " + e);
                            Application.getInstance().alert(R.string.login_authentication_google_login_error_title,
                                    R.string.login_authentication_google_login_error_text, AuthenticationActivity.this);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        HMDebugLog.d(AuthenticationActivity.class, "" + error);
                        requestQueue.stop();

                        //If we get a 401 response, we need to sign the user up before we can create the session.
                        if(error != null && error.networkResponse != null && error.networkResponse.statusCode == STATUS_CODE_UNAUTHORIZED){
                            signUp(params);
                        } else {
                            Application.getInstance().alert(R.string.login_authentication_google_login_error_title,
                                    R.string.login_authentication_google_login_error_text, AuthenticationActivity.this);
                        }
                    }
                }
        ) {
            // Volley calls this to build the form-encoded POST body, so the request sends exactly
            // the map's keys.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };

        // Timeout of 2000 ms with 0 retries: a slow server produces one error callback after about
        // two seconds, and the POST is never repeated.
        request.setRetryPolicy(new DefaultRetryPolicy(2000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Copies every param into the intent extras under the same key, so SignUpActivity receives
     * id_token, name, email and googleImageUrl as string extras.
     */
    private void signUp(final Map<String, String> params){
        Intent intent = new Intent(this, SignUpActivity.class);

        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            bundle.putString(key, value);
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
