/*
 * Checks the device features and window settings that the page reaches through its interface: app
 * facts, crash detection, saved values, the action bar, splash and menus, theme, vibration,
 * flashlight, clipboard, shake, location, ringtones, wallpaper, shortcuts, logging and exit. Each
 * test calls a page method and reads the outcome from a Robolectric shadow of the system service
 * involved, or from the scripts RecordingWebView kept. The helpers differ in waiting: sent runs
 * the main looper once and checks right away, which suits checks that nothing was sent, while
 * awaitScript polls for up to 10 s. Tests that need an accelerometer add it and then restart, so
 * the new activity finds it.
 */
package com.bravimex.webapp.core;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravimex.apps.xylophone.R;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/** The device and the app's window and settings, as the page reaches them. */
@Config(shadows = DeviceTest.RecordingWallpaper.class)
public class DeviceTest extends AppTest {

    /** Keeps the wallpaper set (Robolectric's own shadow needs a class of API 36). */
    @Implements(WallpaperManager.class)
    public static class RecordingWallpaper {
        /**
         * Static, so it outlives a single test; anImageBecomesTheWallpaper sets it to null before
         * its own call.
         */
        static Bitmap wallpaper;

        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            // Replaces the framework call and only records the bitmap, so the test can read it.
            wallpaper = bitmap;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs pending main-looper work once, then checks every recorded script. It does not wait, so
     * false only means nothing has been sent yet.
     */
    private static boolean sent(String text) {
        idle();
        return RecordingWebView.scripts.stream().anyMatch(s -> s.contains(text));
    }

    /**
     * Needs an exact match on the message among the lines logged under the tag.
     */
    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void tellsThePageTheAppsFacts() {
        // These are fixed answers the page reads about this build.
        assertEquals("2", page.getPlatform());
        assertEquals("Xylophone", page.getAppName());
        assertEquals("Xylophone", page.getPackageString("app_tag"));
        assertEquals("xylophone", page.getFeaturePrefix());
        assertTrue(page.getUsesToolbar());
        assertTrue(page.getHidesMenu());
        assertTrue(page.shouldShowApeCoins());
        assertTrue(page.checkIfUpgradeAvailable());
        // the page gets an error, not some other string
        assertThrows(Resources.NotFoundException.class, () -> page.getPackageString("no_such_string"));
    }

    @Test
    public void aRunThatDidNotEndIsACrashAtTheNextStart() {
        // A fresh start is not a recovery.
        assertFalse(page.getDidRecoverFromCrash());
        // Marks the run as running. startApp then starts a new activity without pausing, stopping
        // or destroying the old one, so the mark is still set.
        page.aleartAppIsRunning();
        startApp(); // the earlier run never ended
        assertTrue(page.getDidRecoverFromCrash());
        // doFinish finishes the activity. restart then ends it fully, after which the next start
        // no longer counts as a recovery.
        page.doFinish();
        assertTrue(activity.isFinishing());
        restart();
        assertFalse(page.getDidRecoverFromCrash());
    }

    @Test
    public void savedValuesOutliveARestart() {
        // The value survives the restart, and a name never saved returns null.
        page.saveVar("level", "3");
        restart();
        assertEquals("3", page.returnVar("level"));
        assertNull(page.returnVar("score"));
    }

    @Test
    public void theWindowChromeFollowsThePage() {
        // showSplash hides the action bar and shows the splash view, and clearSplash reverses
        // both. idle lets the main-looper work run before each check.
        page.setTitle("Songs");
        page.showSplash(null);
        idle();
        assertEquals("Songs", activity.getActionBar().getTitle());
        assertFalse(activity.getActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        page.clearSplash();
        idle();
        assertTrue(activity.getActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());

        // The added item becomes menu item 0, and clicking it runs its script in the page. After
        // resetToolbar there is no item 0 to click.
        page.addToolbarItem("playAll()", "Play all", null, false);
        assertTrue(shadowOf(activity).clickMenuItem(0));
        awaitScript("playAll()");
        page.resetToolbar();
        assertFalse(shadowOf(activity).clickMenuItem(0));

        // toggleMenu shows the nav items in an alert list. Choosing Help loads help.html from the
        // app's html5/app assets into the web view.
        page.addNavbarItem("help", "Help", "", "help.html");
        page.toggleMenu();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("file:///android_asset/html5/app/help.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theThemeIsAppliedAndRememberedAcrossARestart() {
        // A light theme colour gives a white page. 0x33 + 0x66 + 0xcc = 357, which is not below 3
        // × 0x40 = 192, the limit ThemeHelper.isDark uses. After the restart the colour is still
        // there as the saved value app_theme.
        page.setTheme("#3366cc");
        idle();
        assertEquals(Color.parseColor("#3366cc"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.WHITE, shadowOf((WebView) activity.findViewById(R.id.webview)).getBackgroundColor());
        restart();
        assertEquals("#3366cc", page.returnVar("app_theme"));
    }

    @Test
    public void vibratesForATimeOrInALoopUntilStopped() {
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        // A positive time is one vibration of that length. 0 gives the pattern {0, 100, 0},
        // repeated from index 0 until stopVibration cancels it.
        page.vibratePhone(250);
        assertEquals(250, vibrator.getMilliseconds());
        page.vibratePhone(0);
        assertArrayEquals(new long[]{0, 100, 0}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());
        page.stopVibration();
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void theFlashlightTurnsOnAndOff() {
        // Declares the flash feature and adds camera "0". The page's flag and the camera's torch
        // mode must agree when on and when off.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        assertTrue(page.isFlashSupported());
        page.setFlash(true);
        assertTrue(page.isFlashOn() && shadowOf(cameras).getTorchMode("0"));
        page.setFlash(false);
        assertFalse(page.isFlashOn() || shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void withoutACameraTheFlashIsUnsupportedFromThenOn() {
        // The feature is declared but no camera exists. Turning the flash on leaves it off, and
        // isFlashSupported answers false afterwards.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        page.setFlash(true);
        assertFalse(page.isFlashOn());
        assertFalse(page.isFlashSupported());
    }

    @Test
    public void copiesTextToTheClipboard() {
        // The clip also carries the app name as its label.
        page.copyText("C D E");
        ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
        assertEquals("C D E", clip.getItemAt(0).getText().toString());
        assertEquals("Xylophone", clip.getDescription().getLabel().toString());
    }

    /**
     * Returns the shadow so that tests can send events to the listeners the restarted app
     * registered.
     */
    private ShadowSensorManager withAccelerometer() {
        ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        restart(); // the app looks for the sensor as it starts
        return sensors;
    }

    /**
     * Sends one accelerometer event with x as given and y and z at 0.
     */
    private static void shake(ShadowSensorManager sensors, float x) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, 0, 0}).build());
    }

    @Test
    public void aShakeAboveTheThresholdIsSentWhileOn() {
        // The figures in the comments are the change in x divided by 10: 0 to 30 gives 3, and 30
        // to −30 gives 6. A shake of 3 at threshold 3 is not sent, and neither is a 6 while
        // detection is off. Going from −30 back to 30 is again 6, above 3, and is sent once
        // detection is back on.
        ShadowSensorManager sensors = withAccelerometer();
        page.setSensorActivation(true, 3);
        shake(sensors, 30); // a shake of 3
        assertFalse(sent("sakeEventCallback"));
        page.setSensorActivation(false, 0);
        shake(sensors, -30); // 6
        assertFalse(sent("sakeEventCallback"));
        page.setSensorActivation(true, 3);
        shake(sensors, 30);
        awaitScript("sakeEventCallback()");
    }

    private static Location at(double latitude, double longitude) {
        // Makes a GPS fix at the given place, stamped with the current time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void theLocationIsSentOnceOrWhileListening() {
        // With both permissions granted and no last known location, the page gets
        // tryLocationOneMoreTime(). Once a location is set, its coordinates are sent. Listening
        // forwards each new fix as interval data, and stopping removes every update listener.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
        page.getCurrentLocation();
        awaitScript("tryLocationOneMoreTime()");
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, at(52.5, 13.4));
        page.getCurrentLocation();
        awaitScript("recieveLocationData(52.5,13.4,");
        page.listenForLocation();
        locations.simulateLocation(at(48.1, 11.6));
        awaitScript("recieveIntervalLocationData(48.1,11.6,");
        page.stopLocationListening();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutPermissionTheLocationIsAskedForAndSentOnlyWhenGranted() {
        // Without the permissions the app asks for them with request code 153. A denial sends
        // nothing. The data is sent once the permissions are granted and a result arrives with
        // both entries 0, which is PERMISSION_GRANTED.
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(52.5, 13.4));
        page.getCurrentLocation();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(153, asked.requestCode);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(153, asked.requestedPermissions, denied);
        assertFalse(sent("recieveLocationData"));
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(153, asked.requestedPermissions, new int[]{0, 0});
        awaitScript("recieveLocationData(52.5,13.4,");
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package; the ringtone tests switch
        // it between allowed and refused.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                activity.getApplicationInfo().uid, activity.getPackageName(), mode);
    }

    private static String toastText() {
        // The toast uses a custom view, so its text is read from the wac_custom_toast_text view
        // inside it.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.wac_custom_toast_text)).getText().toString();
    }

    private static AlertDialog ringtoneDialog() {
        // Takes the latest dialog and checks that it is titled with the sound's name.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("ding", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void aSoundBecomesTheRingtoneOrTheNotification() {
        // The positive button sets the default ringtone and the negative button the notification
        // sound, each confirmed by a toast.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        page.setRingtone("ding");
        ringtoneDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ringtone Set!", toastText());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        page.setRingtone("ding");
        ringtoneDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("Notification Set!", toastText());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void theRingtoneWaitsForTheRightToChangeSettings() {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With the app-op refused, the app opens the write-settings screen for a result and shows
        // no dialog yet. Once the right is allowed, even a cancelled result brings up the dialog,
        // so the right itself decides, not the result code.
        writeSettings(AppOpsManager.MODE_ERRORED);
        page.setRingtone("ding");
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertNull(ShadowDialog.getLatestDialog());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        ringtoneDialog();
    }

    @Test
    public void anImageBecomesTheWallpaper() {
        // Sends a 3×2 PNG as a Base64 data URI. The recorded bitmap's width of 3 shows that the
        // image was decoded.
        Bitmap image = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        RecordingWallpaper.wallpaper = null;
        page.setWallpaper("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        await("the wallpaper", () -> RecordingWallpaper.wallpaper != null);
        assertEquals(3, RecordingWallpaper.wallpaper.getWidth());
        // showWallpaperPicker starts the system's set-wallpaper activity.
        page.showWallpaperPicker();
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aShortcutStartsTheAppWithItsData() {
        // The icon name "none.png" still yields an icon resource extra. Started as a new activity,
        // the shortcut's intent hands its data to the page as the external parameter.
        page.createShortcut("My song", "song=7", "none.png");
        Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
        assertEquals("My song", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
        Intent shortcut = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        WebView started = Robolectric.buildActivity(WebAppActivity.class, shortcut).setup().get().findViewById(R.id.webview);
        assertEquals("song=7", ((WebAppInterface) shadowOf(started).getJavascriptInterface("Android")).getExternalParameter());
    }

    @Test
    public void thePageLogsAndEndsTheAppWithAResult() {
        // Each call logs in its own format: events and JS errors under the tag WAC, and page
        // messages under the app's name with an "interface:" prefix.
        page.trackEvent("Game", "start", "1", false);
        page.logError("boom", "game.js", "12");
        page.log("ready");
        assertTrue(logged("WAC", "event: Game / start / 1"));
        assertTrue(logged("WAC", "JS error at game.js:12: boom"));
        assertTrue(logged("Xylophone", "interface:ready"));
        // The kid_gloves flag comes from the saved values, so saveVar turns it on.
        page.saveVar("kid_gloves", "true");
        assertTrue(page.getIsKidGloves());
        // The app finishes with RESULT_OK and puts the text in EXTRA_TEXT of the result intent.
        page.exitWithResult("42");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("42", shadowOf(activity).getResultIntent().getStringExtra(Intent.EXTRA_TEXT));
    }
}
