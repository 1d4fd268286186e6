package com.bravimex.apps.library;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import common.ServerAddress;

class AvatarTokenFetcher implements Runnable {
    final AccountManager this$0;
    final boolean val$addLinkButton;
    final String val$subtitle;
    final String val$theme;
    final String val$title;
    final boolean val$opaque;

    AvatarTokenFetcher(AccountManager _this, boolean bval, boolean val,
                       String string, String string2, String string3) {
        this$0 = _this;
        val$addLinkButton = bval;
        val$opaque = val;
        val$theme = string;
        val$title = string2;
        val$subtitle = string3;
    }

    public void run() {
        new ArrayList<>();

        try {
            URL url = new URL(ServerAddress.of("https://tokens.studio.example/api.php?f=3&un=devuser"));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(60000);

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String response = reader.readLine();
            reader.close();
            conn.disconnect();

            JSONArray resps = new JSONArray(response);
            JSONObject resp = resps.getJSONObject(0);

            String tk = resp.getString("token");

            String finalUrl = ServerAddress.of("https://tokens.studio.example/gettoken.php?s=72&f=37&p=" + tk);

            this$0.activity.runOnUiThread(new AvatarUrlRunnable(this, finalUrl));

        } catch (Exception e) {
            Log.d("Avatar Fetch Error", e.toString());
            this$0.activity.runOnUiThread(new AvatarFallbackRunnable(this));
        }
    }
}
