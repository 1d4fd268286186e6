/*
 * Background task started by loadAvatarUrl. It requests a token from the token service, builds the
 * avatar image URL from it and posts AvatarUrlRunnable to the activity's UI thread. Any failure,
 * including a timeout or a reply without a token, posts AvatarFallbackRunnable instead, so the
 * about dialog opens either way.
 */
package com.bravimex.apps.library;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import common.ServerAddress;

/**
 * The fields hold the about-dialog options so that either UI runnable can pass them to
 * showAboutDialog unchanged.
 */
class AvatarTokenFetcher implements Runnable {
    final AccountManager accountManager;
    final boolean addLinkButton;
    final String subtitle;
    final String theme;
    final String title;
    final boolean opaque;

    AvatarTokenFetcher(AccountManager accountManager, boolean addLinkButton, boolean opaque,
                       String theme, String title, String subtitle) {
        this.accountManager = accountManager;
        this.addLinkButton = addLinkButton;
        this.opaque = opaque;
        this.theme = theme;
        this.title = title;
        this.subtitle = subtitle;
    }

    public void run() {
        try {
            URL url = new URL(ServerAddress.of("https://tokens.studio.example/api.php?f=3&un=devuser"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting may wait up to 60 seconds; no read timeout is set.
            conn.setConnectTimeout(60000);

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String response = reader.readLine();
            reader.close();
            conn.disconnect();

            // The reply is a JSON array whose first object holds "token"; any other shape throws
            // and takes the fallback path.
            JSONArray resps = new JSONArray(response);
            JSONObject resp = resps.getJSONObject(0);

            String token = resp.getString("token");

            String finalUrl = ServerAddress.of("https://tokens.studio.example/gettoken.php?s=72&f=37&p=" + token);

            accountManager.activity.runOnUiThread(new AvatarUrlRunnable(this, finalUrl));

        } catch (Exception e) {
            Log.d("Avatar Fetch Error", e.toString());
            accountManager.activity.runOnUiThread(new AvatarFallbackRunnable(this));
        }
    }
}
