/*
 * Tests the page bridge under Robolectric for sounds, music, speech, dialogs, native lists,
 * toasts, the colour picker, installed apps and HTTP fetches, mostly by waiting for the script the
 * app sends back to the page through awaitScript. Before each test, media() makes every shadowed
 * MediaPlayer report a 100 ms track and records each new player in order, so lastPlayer returns
 * the newest one once the main looper has run. addAsset injects a file into the app's assets by
 * writing a one-entry zip and adding it as an asset path. Dialogs are found through ShadowDialog
 * or, for fragments, by tag, and are then driven by searching their view trees with text and find.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravimex.apps.xylophone.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Sounds, music, speech, dialogs, lists, toast, colour picker, installed apps and web fetches. */
public class DialogsTest extends AppTest {
    /** A 1x1 PNG image, base64. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";
    /**
     * Every MediaPlayer created during the current test, in creation order. The create listener in
     * media() fills it and lastPlayer reads it. JUnit makes a new test instance per test, so the
     * list starts empty each time.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void media() {
        // The provider ignores the source, so every data source gets a 100 ms duration and no
        // preparation delay. For example, playFor(200) runs a sound past its end, which fires its
        // completion callback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Runs pending main-thread work first, so a player created by a posted task is already in the
     * list. If no player has been created, get(-1) throws IndexOutOfBoundsException.
     */
    private MediaPlayer lastPlayer() {
        shadowOf(Looper.getMainLooper()).idle();
        return players.get(players.size() - 1);
    }

    private static State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    /** Pauses and resumes the app with the player's state rules on, as on a device (start after stop is an error). */
    private void pauseAndResume(MediaPlayer player) {
        // EMULATE makes the shadow enforce MediaPlayer's state rules. An out-of-order call, such
        // as start after stop, therefore moves the player out of STARTED and the assertion after
        // resume fails.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        controller.pause().resume();
        assertEquals(State.STARTED, state(player));
    }

    private static void playFor(int millis) {
        // Advances the main looper clock by the given time, so scheduled playback and completion
        // callbacks run. For example, 200 ms passes the 100 ms duration set in media().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A placeholder for a file the app would ship under assets/html5/app/ (a sound, an image). */
    private void addAsset(String name, byte[] bytes) throws Exception {
        // Each call rewrites assets.apk with just this one entry, so the file never holds earlier
        // assets.
        File apk = new File(activity.getCacheDir(), "assets.apk");
        CRC32 crc = new CRC32();
        crc.update(bytes);
        ZipEntry entry = new ZipEntry("assets/html5/app/" + name);
        // A STORED entry must have its size and CRC set before putNextEntry, otherwise
        // ZipOutputStream throws a ZipException. That is why the CRC is computed over the bytes
        // first.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(bytes.length);
        entry.setCrc(crc.getValue());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(entry);
            zip.write(bytes);
        }
        // AssetManager.addAssetPath is not public API, so it is called by reflection. After this
        // call, the zip's assets/ entries become readable through activity.getAssets().
        ReflectionHelpers.callInstanceMethod(activity.getAssets(), "addAssetPath",
                ReflectionHelpers.ClassParameter.from(String.class, apk.getPath()));
    }

    private View fragmentView(String tag) {
        // Idling lets the pending fragment transaction commit. If no fragment has this tag, the
        // chained calls throw NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    private static View text(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case, and
        // only the first match is returned. If nothing matches, get(0) throws, so
        // assertNotNull(text(...)) fails by exception before the assertion itself runs.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Searches the tree depth-first from the given view itself and returns the first view of the
     * type, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test in the loop condition stops the loop at once for leaf views, so only
        // ViewGroups have their children searched.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Acts on the newest AlertDialog. It types into its first EditText only when text is not null,
     * then clicks the button given by a DialogInterface.BUTTON_* constant.
     */
    private static void typeAndClick(String text, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        }
        dialog.getButton(button).performClick();
    }

    @Test
    public void soundsPlayAndReportWhenDoneOrStopped() throws Exception {
        // One placeholder byte is enough, because the media info provider accepts any source.
        addAsset("audio/mp3/tap.mp3", new byte[1]);
        page.playAudio("tap", 1f);
        MediaPlayer tap = lastPlayer();
        assertTrue(tap.isPlaying());
        playFor(200);
        // After 200 ms the 100 ms sound has ended, and the app reports it and releases the player,
        // which the shadow shows as END.
        assertEquals("wacSoundInstanceDone('tap');", awaitScript("wacSoundInstanceDone"));
        assertEquals(State.END, state(tap));

        page.playAudio("tap", 1f);
        tap = lastPlayer();
        // Clears the scripts recorded so far, so the done message from the first play cannot
        // answer the wait below. Only stopAudio can then produce it.
        RecordingWebView.scripts.clear();
        page.stopAudio("tap");
        assertEquals("wacSoundInstanceDone('tap');", awaitScript("wacSoundInstanceDone"));
        assertEquals(State.END, state(tap));

        // playSoundClip reuses the same asset at half volume.
        page.playSoundClip("tap", 0.5f);
        assertTrue(lastPlayer().isPlaying());
    }

    @Test
    public void musicLoopsAndMidiReportsTheEnd() {
        page.loopAudio("http://127.0.0.1:9/theme.mp3", 1f);
        MediaPlayer loop = lastPlayer();
        assertTrue(loop.isPlaying() && loop.isLooping());
        // The loop must be playing again after the activity pauses and resumes.
        pauseAndResume(loop);
        page.stopLoop();
        assertEquals(State.END, state(loop));

        // The bytes are written to musicfile.mid in the cache directory, which the check below
        // confirms, and are then played. They finish after 200 ms like any other source.
        page.playMidiBytes(new byte[] {77, 84, 104, 100}, 1f);
        assertTrue(lastPlayer().isPlaying());
        assertTrue(new File(activity.getCacheDir(), "musicfile.mid").exists());
        playFor(200);
        assertEquals("wacMidiPlaybackComplete();", awaitScript("wacMidiPlaybackComplete"));

        page.playMidi("http://127.0.0.1:9/tune.mid", 1f);
        MediaPlayer midi = lastPlayer();
        assertTrue(midi.isPlaying());
        pauseAndResume(midi);
        page.stopMidi();
        assertEquals(State.END, state(midi));
    }

    @Test
    public void aPickedSongLoopsAndItsTitleReachesThePage() {
        // Registers an activity for the exact pick intent, so pickSong finds a handler and starts
        // it for a result.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.music";
        picker.activityInfo.name = "com.example.music.Pick";
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pick, picker);
        page.pickSong();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // filterEquals compares action, data, type, package, component and categories, but not
        // extras.
        assertTrue(started.filterEquals(pick));

        Uri song = Uri.parse("content://media/external/audio/media/7");
        // Sets a title for this content URI's data source, so the app can read it with
        // MediaMetadataRetriever when the result arrives.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, song),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tom's Song");
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(song));
        // Inside the single-quoted JS string, the apostrophe arrives escaped as a backslash before
        // the quote. The Java literal doubles that backslash.
        assertEquals("wacCustomSongPicked('Tom\\'s Song');", awaitScript("wacCustomSongPicked"));
        MediaPlayer loop = lastPlayer();
        assertTrue(loop.isPlaying() && loop.isLooping());
    }

    @Test
    public void pickSongWithoutAPickerTellsThePageNothingWasPicked() {
        // No activity is registered for the pick intent here, so the app reports null instead of
        // starting a picker.
        page.pickSong();
        assertEquals("wacCustomSongPicked(null);", awaitScript("wacCustomSongPicked"));
    }

    @Test
    public void speechReportsTheUtteranceDoneAndStops() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow does not run the init listener by itself. Calling it with SUCCESS marks the
        // engine ready before doTTS.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        page.doTTS("Hello there");
        assertEquals("Hello there", shadowOf(tts).getLastSpokenText());
        assertEquals("wacOnTtsDone('Hello there');", awaitScript("wacOnTtsDone"));
        page.stopTTS();
        assertTrue(shadowOf(tts).isStopped());
    }

    @Test
    public void alertsChoicesDialogsAndInputBoxAnswerThePage() {
        // The test expects the <br /> tag in the message to become a newline.
        page.showAlertWithTitle("Line<br />two", "Note");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Line\ntwo", shadowOf(alert).getMessage().toString());
        assertEquals("Note", shadowOf(alert).getTitle().toString());

        page.showChoice("Sure?", "Yes", "No");
        // The negative button maps to wacChoice2 and the positive button to wacChoice1.
        typeAndClick(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("wacChoice2();", awaitScript("wacChoice2"));
        page.showDialog("Go on?", "Title", "Go", "Back", null, null);
        typeAndClick(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("wacChoice1();", awaitScript("wacChoice1"));

        page.inputBox("Name?", "Who", false);
        // Surrounding spaces are trimmed before the value is handed back. Note that this expected
        // script has no trailing semicolon.
        typeAndClick(" Ann ", DialogInterface.BUTTON_POSITIVE);
        assertEquals("wacInputReturn('Ann')", awaitScript("wacInputReturn('"));
        page.inputBox("Password?", null, true);
        // Cancelling, even from a password box with no title, returns null rather than an empty
        // string.
        typeAndClick(null, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("wacInputReturn(null)", awaitScript("wacInputReturn(null"));
    }

    @Test
    public void sliderDialogReportsItsValueAndTheButtonChosen() {
        // The slider range is 0 to 10 with step 2, so progress counts steps. For example, progress
        // 3 is reported as 0 + 3×2 = 6, and the label fills "%d coins" to read "6 coins".
        page.showDialogV4("Pay now", "Tip", "Send", "Keep", null, null, null, 0, 10, 2, "%d coins");
        View dialog = fragmentView("dialogv4");
        assertEquals("wacSliderCallback(0);", awaitScript("wacSliderCallback"));
        find(dialog, SeekBar.class).setProgress(3);
        // The result is not used; this call only waits for the exact callback for value 6.
        awaitScript("wacSliderCallback(6);");
        assertNotNull(text(dialog, "6 coins"));
        // The label change is posted, so the looper is idled before the new text is looked up.
        page.setDialogSliderText("Six!");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(text(dialog, "Six!"));
        text(dialog, "Send").performClick();
        assertEquals("wacChoice1(6);", awaitScript("wacChoice"));
        shadowOf(Looper.getMainLooper()).idle();
        // After a button is chosen, the dialog's fragment is removed from the fragment manager.
        assertNull(activity.getFragmentManager().findFragmentByTag("dialogv4"));
    }

    @Test
    public void nativeListReportsTheChosenTagOrMinusOneWhenDismissed() throws Exception {
        // The 1x1 PNG becomes the first row's image asset.
        addAsset("img/apple.png", Base64.decode(PNG, 0));
        page.beginNativeListDump();
        page.addNativeListItem("img/apple.png", "Apples", "fruit", "red<br />sweet", "$1", null, "1");
        page.addNativeListItemV4(null, "Pears", null, null, null, null, "2", 1);
        // The overflow action with tag 3 attaches to the most recently added item, the second one.
        page.addOverflowToLastListItem("Share", "share", "3", null);
        page.showNativeList("Pick one", "Close");
        View list = fragmentView("dialog");
        assertNotNull(text(list, "red\nsweet"));
        ImageView apple = find(list, ImageView.class);
        // The row image loads asynchronously, so the test polls until a drawable is set.
        await("the row's image", () -> apple.getDrawable() != null);
        text(list, "Share").performClick();
        assertEquals("wacListCallback(3);", awaitScript("wacListCallback"));

        page.showNativeList("Pick one", "Close");
        ((View) text(fragmentView("dialog"), "Pears").getParent().getParent()).performClick();
        awaitScript("wacListCallback(2);");

        page.showNativeList("Pick one", "Close");
        // Closing without a choice reports -1.
        text(fragmentView("dialog"), "Close").performClick();
        awaitScript("wacListCallback(-1);");
    }

    @Test
    public void toastShowsItsImageAndActionTellsThePage() {
        // The image is a data URI carrying the same 1x1 PNG. The action text "undo" is expected to
        // show in upper case.
        page.showToast("Saved", "data:image/png;base64," + PNG, "undo");
        shadowOf(Looper.getMainLooper()).idle();
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Saved", ((TextView) toast.findViewById(R.id.wac_custom_toast_text)).getText().toString());
        assertNotNull(((ImageView) toast.findViewById(R.id.wac_custom_toast_image)).getDrawable());
        TextView action = toast.findViewById(R.id.wac_custom_toast_action);
        assertEquals("UNDO", action.getText().toString());
        action.performClick();
        assertEquals("onToastActionPressed();", awaitScript("onToastActionPressed"));
    }

    @Test
    public void colourPickerHandsTheChosenColourToThePage() {
        page.pickColor("#000000");
        // Clicks the second swatch in the grid. The page is expected to receive that swatch's
        // colour, not the starting #000000.
        find(fragmentView("dialog"), GridLayout.class).getChildAt(1).performClick();
        assertEquals("colorSelected('#e91e63');", awaitScript("colorSelected"));
    }

    @Test
    public void installedAppsAreListedCheckedUninstalledAndWatched() {
        // Installs the package together with a MAIN/LAUNCHER activity, so it counts as a
        // launchable app in the listing.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.nonLocalizedLabel = "Tom's Notes";
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.installPackage(notes);
        ComponentName main = new ComponentName(notes.packageName, "com.example.notes.Main");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);

        page.prepareInstalledApps(false, false);
        // The listing is prepared in the background, and the page is told by script when it is
        // ready.
        awaitScript("wacPackagedDataReturnReady();");
        assertTrue(page.returnInstalledAppsString().matches("\\[.*\\{ \"name\":\"Tom's Notes\", .*\"package\":\"com.example.notes\".*]"));
        // The prepared listing can be taken only once, and a second read gives null.
        assertNull(page.returnInstalledAppsString());
        assertTrue(page.isPackageInstalled("com.example.notes"));
        assertFalse(page.isPackageInstalled("com.example.none"));

        page.uninstallApplication("com.example.notes");
        Intent delete = shadowOf(activity).getNextStartedActivity();
        // Action and data are joined into one string, so a single assertion checks both.
        assertEquals(Intent.ACTION_DELETE + " package:com.example.notes", delete.getAction() + " " + delete.getData());

        page.registerInstallationWatchers();
        // Once the watchers are registered, an install broadcast reports the type, the app's label
        // and the package name, with the apostrophe escaped.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
        assertEquals("wacInstallActionHappened('install','Tom\\'s Notes','com.example.notes');",
                awaitScript("wacInstallActionHappened"));
        // The package is deleted before the broadcast is sent, as a real removal would do.
        packages.deletePackage(notes.packageName);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")));
        awaitScript("wacInstallActionHappened('uninstall',");
    }

    @Test
    public void nativeGetHandsTheFirstLineBackOrNothingWhenUnreachable() throws Exception {
        // The base URL comes from the studio.server system property. The reply must be a one-line
        // JSON array holding a word-character token.
        page.nativeGet("7", System.getProperty("studio.server") + "/api.php?f=3");
        assertTrue(awaitScript("wacNativeGetBack").matches("wacNativeGetBack\\('7','\\[\\{\"token\":\"\\w+\"}]'\\);"));
        int closedPort;
        // Binding to port 0 gets a free port, and closing the socket leaves nothing listening
        // there. The fetch below therefore fails and is reported as an empty string.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        page.nativeGet("8", "http://127.0.0.1:" + closedPort + "/");
        assertEquals("wacNativeGetBack('8','');", awaitScript("wacNativeGetBack('8'"));
    }

    @Test
    public void quotesAndBackslashesReachThePageIntact() throws Exception {
        String text = "it's C:\\dir";
        // Shows the escaping rule: the quote becomes a backslash before the quote, and each
        // backslash is doubled. Java string escapes double each of these backslashes again.
        String quoted = "'it\\'s C:\\\\dir'";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The Content-Length equals the character count, which matches the byte count because
            // the text is ASCII.
            exchange.sendResponseHeaders(200, text.length());
            exchange.getResponseBody().write(text.getBytes());
            exchange.close();
        });
        server.start();
        try {
            page.nativeGet("9", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            assertEquals("wacNativeGetBack('9'," + quoted + ");", awaitScript("wacNativeGetBack"));
        } finally {
            // Stops the server even if the assertion fails, so the port is not left bound.
            server.stop(0);
        }
        page.inputBox("Folder?", null, false);
        typeAndClick(text, DialogInterface.BUTTON_POSITIVE);
        assertEquals("wacInputReturn(" + quoted + ")", awaitScript("wacInputReturn"));

        // The same escaping must hold for input box answers and speech callbacks. The TTS engine
        // is first marked ready, as in the speech test.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        page.doTTS(text);
        assertEquals("wacOnTtsDone(" + quoted + ");", awaitScript("wacOnTtsDone"));
    }
}
