package com.torrorio.android.torrorio;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import server.Store;

/**
 * An account known to the replacement server, with the id and access its login answers, as an
 * earlier sign-in would have left them.
 */
public final class SignedInUser {
    public final String id;
    public final String access;

    private SignedInUser(String id, String access) {
        this.id = id;
        this.access = access;
    }

    /** Seeds the account and posts its id token to the app's login endpoint. */
    public static SignedInUser create(String idToken, String name) throws Exception {
        Store.seedUser(idToken, name, idToken + "@example.com");
        HttpURLConnection http = (HttpURLConnection) new URL(Config.getInstance().getApiUrl() + "login").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = http.getOutputStream();
        out.write(("id_token=" + URLEncoder.encode(idToken, "UTF-8")).getBytes("UTF-8"));
        out.close();
        InputStream in = http.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        JSONObject user = new JSONObject(body.toString("UTF-8")).getJSONObject("user");
        return new SignedInUser(user.getString("id"), user.getString("access"));
    }

    /** Keeps the session in Config, where the app finds it when it starts. */
    public SignedInUser storeInConfig() {
        Config.getInstance().setUserId(id);
        Config.getInstance().setUserAccess(access);
        return this;
    }
}
