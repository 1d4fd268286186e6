/*
 * Runs the app once under AppTest with intent data from the launch system property and prints what
 * it loaded. After checking that the WebView loaded the bundled index.html, it waits, for an .amk
 * file, for an alert dialog and prints its title and message; for any other file it prints the
 * launch file's name, whether it exists and its contents.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.bravimex.apps.xylophone.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: mvn -q test -Dtest=StartTest [-Dlaunch=/path/to/file]
 * Starts the app with the optional launch file as its intent data and prints what it loaded.
 */
public class StartTest extends AppTest {

    @Override
    protected Uri launchUri() {
        String launch = System.getProperty("launch", "");
        return launch.isEmpty() ? null : Uri.fromFile(new File(launch).getAbsoluteFile());
    }

    @Test
    public void opensThePageWithTheInterface() {
        String url = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        System.out.println("Loaded " + url + " with the interface registered as \"Android\"");
        System.out.println("Studio server stand-in: " + System.getProperty("studio.server"));
        assertEquals("file:///android_asset/html5/app/index.html", url);
        assertNotNull(page);
        // launchUri reads the same property each call, so repeating it gives the same answer.
        if (launchUri() != null && launchUri().getPath().endsWith(".amk")) {
            await("the licence activation's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            System.out.println("Licence key file: " + alert.getTitle() + ": " + alert.getMessage());
        } else if (launchUri() != null) {
            System.out.println("Launch file " + page.getLaunchFileName() + " (exists: " + page.doesLaunchFileExist() + "):");
            System.out.println(page.openLaunchFile());
        }
    }
}
