/*
 * Screen that looks up the current user on the server and shows the socket server settings only
 * when one of that user's roles is exactly "admin"; otherwise it closes itself. The lookup is
 * asynchronous through the shared client, so the settings panel appears only after the callback
 * has checked the roles. Saving writes the typed address and port into the shared configuration,
 * restarts the client and closes the screen.
 */
package com.torrorio.android.torrorio.ui.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.torrorio.android.torrorio.Application;
import com.torrorio.android.torrorio.Config;
import com.torrorio.android.torrorio.R;
import com.torrorio.android.torrorio.data.Client;
import com.torrorio.android.torrorio.ui.HMActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminActivity extends HMActivity {
    private static final String TAG = "AdminActivity";

    /**
     * Read from the configuration at creation and used as the only filter for the user lookup.
     */
    private String currentUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_admin);
        currentUserId = Config.getInstance().getUserId();
        checkUserRole();
    }

    /**
     * Queries the "user" collection by id and inspects only the first record returned.
     */
    private void checkUserRole() {
        JSONObject filter = new JSONObject();
        try {
            filter.put("id", currentUserId);
        } catch (Exception e) {
        }

        Client.getInstance().readObject("user", filter, new Client.SocketEventCallBack() {
            @Override
            public void onResult(boolean success, JSONObject result) {
                // A failed call, a missing or empty data array, missing roles, or no role equal to
                // "admin" all fall through to the finish below; the early return is the only path
                // that keeps the screen open. Example: roles ["editor","admin"] match at index 1
                // and show the options.
                if (success && result != null) {
                    JSONArray jsonArray = result.optJSONArray("data");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        JSONObject jsonObject = jsonArray.optJSONObject(0);
                        JSONArray roles = jsonObject.optJSONArray("roles");
                        if (roles != null && roles.length() > 0) {
                            for (int i = 0; i < roles.length(); i++) {
                                String role = roles.optString(i);
                                // TextUtils.equals is case-sensitive, so a role of "Admin" does
                                // not match.
                                if (TextUtils.equals("admin", role)) {
                                    showAdminOptions();
                                    return;
                                }
                            }
                        }
                    }
                }

                Log.d(TAG, "Not an admin");
                finish();
            }
        });
    }

    private void showAdminOptions() {
        // The view updates are posted through the application's delay handler rather than made
        // directly inside the result callback.
        Application.getInstance().getDelayHandler().post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.user_admin_options).setVisibility(View.VISIBLE);
                EditText addressText = (EditText) findViewById(R.id.user_admin_server_address);
                EditText portText = (EditText) findViewById(R.id.user_admin_server_port);

                int port = Config.getInstance().getCustomSocketPort();

                addressText.setText(Config.getInstance().getCustomSocketUrl());
                // A stored port of zero or less leaves the field empty rather than showing "0".
                portText.setText(port > 0 ? "" + port : "");
            }
        });

        // The save listener is attached right away, before the posted runnable has revealed the
        // panel.
        findViewById(R.id.user_admin_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText addressText = (EditText) findViewById(R.id.user_admin_server_address);
                EditText portText = (EditText) findViewById(R.id.user_admin_server_port);

                // Empty or non-numeric text leaves port at 0, and that 0 is stored; e.g. "80a"
                // saves 0, which the field later shows as empty.
                int port = 0;
                try {
                    port = Integer.parseInt(portText.getText().toString());
                } catch (Exception e) {
                }

                Config.getInstance().setCustomSocketUrl(addressText.getText().toString());
                Config.getInstance().setCustomSocketPort(port);

                // The restart comes after both setters, so it runs with the new address and port
                // already stored.
                Client.getInstance().restart();
                finish();
            }
        });
    }
}
