/*
 * Collects a display name for a new account and posts it, with the other extras passed to the
 * activity, to the API's signup endpoint. It then authenticates with the user id and access token
 * that come back. onCreate finishes at once when the intent has no extras; otherwise setupUI
 * prefills the name field from the "name" extra and wires the button to next. next validates the
 * trimmed name and builds the form parameters, and signUp sends them through a one-off Volley
 * queue. The id and token are stored in Config, and HMNavigation.hideLogin is called, only after
 * Client authentication succeeds.
 */
package com.torrorio.android.torrorio.ui.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.debug.HMDebugLog;
import com.torrorio.android.torrorio.tracking.Mixpanel;
import com.torrorio.android.torrorio.ui.HMActivity;
import com.torrorio.android.torrorio.ui.HMNavigation;
import com.rollbar.android.Rollbar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends HMActivity {

    /**
     * Intent extras; next forwards every key as a form parameter, except that "name" is replaced
     * by the edited field.
     */
    private Bundle userInfo;
    private EditText nameTxt;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfo = getIntent().getExtras();
        HMDebugLog.d(SignUpActivity.class, "onCreate " + userInfo);
        // Without extras there is nothing to send to the server, so the activity closes before any
        // layout is set.
        if (userInfo == null) {
            finish();
        } else {
            setupUI();
            Mixpanel.getInstance().recordEvent("Login: Sign Up");
        }
    }

    private void setupUI() {
        HMDebugLog.d(SignUpActivity.class, "setupUI");
        setContentView(R.layout.login_sign_up);
        nameTxt = (EditText) findViewById(R.id.name_text);
        nameTxt.setText(userInfo.getString("name"));
        nameTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Switches the background of the field's parent between the inactive and active
                // drawables depending on whether any text is present; the parent must be a
                // RelativeLayout or the cast throws.
                if (nameTxt.getText().length() == 0) {
                    RelativeLayout parent = (RelativeLayout)nameTxt.getParent();
                    parent.setBackground(getResources().getDrawable(R.drawable.text_box_background_inactive));
                } else {
                    RelativeLayout parent = (RelativeLayout)nameTxt.getParent();
                    parent.setBackground(getResources().getDrawable(R.drawable.text_box_background_active));
                }
            }
        });
        findViewById(R.id.google_sign_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });
    }

    /**
     * Validates the name and turns the extras into request parameters. The checks use trimmed
     * text: "   " is rejected as empty, " Al " trims to "Al" (length 2) and gets the length alert,
     * and three or more characters after trimming pass.
     */
    private void next() {
        CharSequence name = nameTxt.getText();
        String trimmedName = name == null ? "" : name.toString().trim();
        if (TextUtils.isEmpty(trimmedName)) {
            Application.getInstance().alert(R.string.login_sign_up_name_error_title, R.string.login_sign_up_name_error_text, this);
        } else if (trimmedName.length() < 3) {
            Application.getInstance().alert(R.string.login_sign_up_name_length_error_title, R.string.login_sign_up_name_length_error_text, this);
        } else {
            Map<String, String> params = new HashMap<String, String>();
            for (String key: userInfo.keySet()) {
                String value;
                // The name key is overwritten with the field text as typed rather than trimmed; if
                // the extras had no "name" key, no name parameter is added at all.
                if (TextUtils.equals(key, "name")) {
                    value = nameTxt.getText().toString();
                    params.put("name", value);
                } else {
                    value = userInfo.getString(key);
                    params.put(key, value);
                }
            }
            // An empty extras bundle produces no parameters, and then no request is sent.
            if (params.size() > 0) {
                signUp(params);
            }
        }
    }

    /**
     * A fresh RequestQueue is built for each call, and each callback stops it once the single
     * request has finished so its dispatchers do not keep running.
     */
    private void signUp(final Map<String, String> params) {
        HMDebugLog.d(SignUpActivity.class, "signUp");
        final RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, Config.getInstance().getApiUrl() + "signup",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        // The response carries the user's access token, so it is not logged
                        HMDebugLog.d(SignUpActivity.this, "Sign Up: response received");
                        try {
                            JSONObject json = new JSONObject(response);
                            // A response without a user object is ignored and no alert is shown; a
                            // user object missing id or access makes getString throw, which is
                            // handled by the catch below.
                            if (json.has("user")) {
                                JSONObject user = json.getJSONObject("user");
                                final String userId = user.getString("id");
                                final String access = user.getString("access");
                                // Credentials reach Config only after the client accepts them, so
                                // a failed authentication leaves the stored user id and access
                                // unchanged.
                                Client.getInstance().authenticate(userId, access, new Client.AuthenticateCallback() {
                                    @Override
                                    public void onSuccess() {
                                        Config.getInstance().setUserAccess(access);
                                        Config.getInstance().setUserId(userId);
                                        Rollbar.setPersonData(userId, "", "");
                                        Mixpanel.getInstance().identifyUser();
                                        HMNavigation.hideLogin(SignUpActivity.this);
                                    }

                                    @Override
                                    public void onFailure() {
                                        Application.getInstance().alert(R.string.login_authentication_google_login_error_title, R.string.login_authentication_google_login_error_text, SignUpActivity.this);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            HMDebugLog.e("Sign up JSON error: " + e);
                            Application.getInstance().alert(R.string.login_authentication_google_login_error_title, R.string.login_authentication_google_login_error_text, SignUpActivity.this);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                Application.getInstance().alert(R.string.login_authentication_google_login_error_title, R.string.login_authentication_google_login_error_text, SignUpActivity.this);
            }
        }) {
            // Volley calls this to build the POST body, so the map built by next is sent as form
            // fields.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        // 2000 ms timeout, zero retries and a backoff multiplier of 1.0: the request is tried
        // once, and a slow server leads straight to the error alert.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(2000, 0, 1.0f);
        request.setRetryPolicy(retryPolicy);
        queue.add(request);
    }
}
