package com.bravimex.webapp.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.bravimex.apps.xylophone.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import studio.StudioServer;

/**
 * Starts the app as Android would (the manifest's WebAppApplication and WebAppActivity) against the
 * Studio server stand-in on 127.0.0.1, and hands the test the interface the page calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.RecordingWebView.class, AppTest.NamedNetworkInfo.class})
public abstract class AppTest {

    /** Keeps every script the app runs in the page, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Names the network types as a device does (AccountManager reads them; Robolectric's have none). */
    @Implements(NetworkInfo.class)
    public static class NamedNetworkInfo extends ShadowNetworkInfo {
        @Implementation
        protected String getTypeName() {
            return ConnectivityManager.getNetworkTypeName(getType());
        }
    }

    protected static StudioServer server;
    protected ActivityController<WebAppActivity> controller;
    protected WebAppActivity activity;
    protected WebAppInterface page;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StudioServer(0);
        server.addAccount("alice", "secret", "alice@example.test", "1990-01-01", "0", 150);
        server.addAccount("bob", "hunter2", "bob@example.test", "1992-05-05", "0", 10);
        System.setProperty("studio.server", "http://127.0.0.1:" + server.getPort());
        System.setProperty("wac.localIp", "127.0.0.1");
    }

    /** The intent data the app is started with; none by default. */
    protected Uri launchUri() {
        return null;
    }

    @Before
    public void startApp() {
        RecordingWebView.scripts.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebAppActivity.class).setData(launchUri());
        controller = Robolectric.buildActivity(WebAppActivity.class, intent).setup();
        activity = controller.get();
        page = (WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("Android");
    }

    /** The next test's Application sets the image loader up again, on its own context. */
    @After
    public void stopImageLoader() {
        ImageLoader.getInstance().destroy();
    }

    /** Ends the app as Android would and starts it again. */
    protected void restart() {
        controller.pause().stop().destroy();
        startApp();
    }

    /** Runs the main looper until the condition holds, for up to 10 s. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; the page got " + RecordingWebView.scripts);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The first script sent to the page that contains the text, waiting for it. */
    protected static String awaitScript(String text) {
        String[] found = new String[1];
        await("a script with " + text, () -> {
            for (String s : RecordingWebView.scripts) {
                if (s.contains(text)) {
                    found[0] = s;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Signs in on the server stand-in and starts the app again with the stored session, as after an earlier sign-in. */
    protected void restartSignedIn(String username, String password) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("studio.server") + "/api.php").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("f=2&un=" + username + "&pw=" + password).getBytes(StandardCharsets.UTF_8));
        }
        JSONObject session;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
            session = new JSONArray(in.readLine()).getJSONObject(0);
        }
        activity.getSharedPreferences("aaah_prefs", 0).edit()
                .putString("sida", session.getString("s1")).putString("sidb", session.getString("s2")).commit();
        restart();
        awaitScript("wacApeAppsLoginStatusChange(true)");
    }
}
