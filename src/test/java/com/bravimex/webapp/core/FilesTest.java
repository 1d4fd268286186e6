package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bravimex.apps.xylophone.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FilesTest extends AppTest {
    /**
     * Null unless a test sets it. launchUri returns it, and launchFileIsReadSavedAndCleared sets
     * it before restart() so the new activity starts with it as data.
     */
    private Uri launch;

    @Override
    protected Uri launchUri() {
        return launch;
    }

    private File file(String name, String text) throws Exception {
        // Overwrites any file of the same name in the cache directory.
        File f = new File(activity.getCacheDir(), name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    private Uri served(File f) {
        // The authority must match a FileProvider configured for the app. getUriForFile throws
        // IllegalArgumentException if the file is outside the provider's configured paths.
        return FileProvider.getUriForFile(activity, "com.bravimex.apps.xylophone.fileprovider", f);
    }

    private static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    private Intent started(String action) {
        // Pops the next started activity and checks its action. For a chooser, it returns the
        // wrapped target intent from EXTRA_INTENT rather than the chooser itself.
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, i.getAction());
        return Intent.ACTION_CHOOSER.equals(action) ? i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    private ShadowActivity.IntentForResult startedForResult(int requestCode) {
        // Pops the next activity started for a result and checks its request code.
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, r.requestCode);
        return r;
    }

    private void handles(IntentFilter filter) throws Exception {
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Handler");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(other, filter);
    }

    private static String toast() {
        // Runs posted work so a queued toast is shown, then reads its custom text view. Returns
        // null if no toast has been shown.
        shadowOf(Looper.getMainLooper()).idle();
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.wac_custom_toast_text)).getText().toString();
    }

    private static String png() {
        // A 4x3 blank bitmap encoded as PNG. NO_WRAP keeps line breaks out of the data URI.
        Bitmap b = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void localFilesSaveListOpenDeleteAndSend() throws Exception {
        File folder = activity.getFilesDir();
        // The callback id 7 comes back in onSaveDone(7). saveFileBytes, which takes no id, reports
        // 0.
        page.saveFileWithCallbackid("notes.txt", "hello", false, 7, null);
        awaitScript("onSaveDone(7)");
        page.saveFileBytes("b.bin", new byte[]{1, 2});
        awaitScript("onSaveDone(0)");
        assertEquals("hello", read(new File(folder, "notes.txt")));
        String listing = page.getFileListing("");
        // The listing is also the failure message, so a failed check shows what was listed.
        assertTrue(listing, listing.contains("notes.txt") && listing.contains("b.bin"));

        page.openFile("notes.txt", null);
        awaitScript("onOpenFileReady");
        // The opened text ends with a newline that the file itself lacks.
        assertEquals("hello\n", page.getOpenedFile());

        handles(IntentFilter.create(Intent.ACTION_SEND, "*/*"));
        page.sendFile("b.bin");
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = started(Intent.ACTION_CHOOSER);
        // The shared stream URI's path is the file's absolute path.
        assertEquals(new File(folder, "b.bin").getAbsolutePath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        page.deleteFile("notes.txt", null);
        assertFalse(new File(folder, "notes.txt").exists());
    }

    @Test
    public void fileRulesAndErrorPaths() throws Exception {
        // A blank name is rejected with -1.
        page.saveFile(" ", "x", false);
        awaitScript("onSaveDone(-1)");
        // Given a different folder argument, the file is not written to the files directory, yet
        // the callback id still comes back.
        page.saveFileWithCallbackid("dir.txt", "x", false, 3, "elsewhere");
        awaitScript("onSaveDone(3)");
        assertFalse(new File(activity.getFilesDir(), "dir.txt").exists());
        page.saveFile("kept.txt", "x", false);
        // The argument is not matched against file names: even with kept.txt saved, "kept" yields
        // an empty string.
        assertEquals("", page.getFileListing("kept"));

        page.openFile("missing.txt", null);
        awaitScript("onOpenFileReady");
        // A missing file opens as an empty string, and onOpenFileReady is still sent.
        assertEquals("", page.getOpenedFile());
    }

    @Test
    public void packagedFilesAreListed() {
        // The exact match shows index.html is the only packaged entry under html5/app. An unknown
        // folder gives an empty JSON array.
        assertEquals("[\"index.html\"]", page.openPackageListing("html5/app"));
        assertEquals("[]", page.openPackageListing("html5/none"));
    }

    @Test
    public void importAndExportThroughThePickers() throws Exception {
        File notes = file("notes.txt", "one\ntwo");
        page.importFile(".txt", false);
        ShadowActivity.IntentForResult pick = startedForResult(42);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(served(notes)));
        String ready = awaitScript("notifyImportReady(");
        // Strips every non-digit from the ready script to get the import id. For example,
        // notifyImportReady(0); gives 0.
        int id = Integer.parseInt(ready.replaceAll("\\D", ""));
        assertEquals("one\ntwo\n", page.getImportContent(id));
        // The binary form lists the file's raw byte values, with no trailing newline. For example,
        // 'o' is 111 and '\n' is 10, giving seven values for "one\ntwo". The text form adds a
        // final newline.
        assertEquals("111,110,101,10,116,119,111", page.getImportContentBinary(id));
        assertEquals("notes.txt", page.getImportName(id));
        // Writes back through the same picked URI, replacing the imported file's content.
        page.saveImportFileData("three", id);
        awaitScript("notifySaveImportDataDone(" + id + ")");
        assertEquals("three", read(notes));

        // The target file exists but is empty, so its content URI can be written. The suggested
        // name is passed as EXTRA_TITLE.
        File out = file("Tom's.txt", "");
        page.exportFile("Tom's.txt", "exported");
        ShadowActivity.IntentForResult save = startedForResult(43);
        assertEquals("Tom's.txt", save.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(served(out)));
        assertEquals("exported", read(out));
        String done = awaitScript("notifySaveAsDone(");
        // The saved name's apostrophe arrives escaped in the callback.
        assertTrue(done, done.endsWith(",'Tom\\'s.txt');"));
    }

    @Test
    public void importRulesAndErrorPaths() throws Exception {
        page.importFile(".txt", false);
        shadowOf(activity).receiveResult(startedForResult(42).intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled picker sends no import notice.
        assertFalse(RecordingWebView.scripts.toString().contains("notifyImportReady"));

        page.saveImportFileData("x", 99);
        // Saving to an unknown import id reports false.
        awaitScript("notifySaveImportDataDone(false)");

        page.importFile(".txt", false);
        File plain = file("plain.txt", "it's C:\\dir");
        shadowOf(activity).receiveResult(startedForResult(42).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plain)));
        awaitScript("notifyImportReady(0)");
        assertEquals("plain.txt", page.getImportName(0));
        assertEquals("it's C:\\dir\n", page.getImportContent(0));

        page.exportFile("lost.txt", "x");
        // The missing/ directory does not exist, so the write fails and no notifySaveAsDone is
        // sent.
        Uri unwritable = served(new File(activity.getCacheDir(), "missing/lost.txt"));
        shadowOf(activity).receiveResult(startedForResult(43).intent, Activity.RESULT_OK, new Intent().setData(unwritable));
        assertFalse(RecordingWebView.scripts.toString().contains("notifySaveAsDone"));
    }

    @Test
    public void launchFileIsReadSavedAndCleared() throws Exception {
        File f = file("launch.txt", "AB");
        launch = served(f);
        restart();
        assertTrue(page.doesLaunchFileExist());
        assertEquals("launch.txt", page.getLaunchFileName());
        // The bytes of "AB" come back as 65,66.
        assertEquals("65,66", page.openLaunchFileBinary());
        page.saveLaunchFile("C");
        assertEquals("C", read(f));
        page.clearOutLaunchFile();
        assertFalse(page.doesLaunchFileExist());
        assertEquals("", page.getLaunchFileName());
        assertEquals("", page.openLaunchFile());
        // Clearing the launch file also drops the data from the activity's intent, so it is gone
        // after the clear.
        assertNull(activity.getIntent().getData());
    }

    @Test
    public void cameraOrGalleryImage() {
        // Without the permission, the check returns false and requests it with code 155. A granted
        // result then triggers gotCameraPermission.
        assertFalse(page.checkCameraPermission());
        assertEquals(155, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(155, new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_GRANTED});
        awaitScript("gotCameraPermission()");

        // Once the permission is granted, pickImage starts its picker straight away with code 140.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        page.pickImage();
        ShadowActivity.IntentForResult pick = startedForResult(140);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture shows an error toast. The same pick intent is reused for the later
        // results.
        assertEquals("Error capturing image, please try again", toast());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
        awaitScript("wacImageBack()");
        // A custom result code carrying a data-from-server string is passed to the page escaped.
        // The prepared image is then a PNG data URI.
        shadowOf(activity).receiveResult(pick.intent, 1337, new Intent().putExtra("data-from-server", "it's"));
        assertEquals("wacImageBackParseFirst('it\\'s');", awaitScript("wacImageBackParseFirst"));
        assertTrue(page.getPreparedFinalImageData().startsWith("data:image/png;base64,"));
    }

    @Test
    public void photoEditing() throws Exception {
        page.editImageFromData(png());
        // Without the storage permission, the request appears as an activity started for a result
        // with code 156. After it is granted, the app finds no editor and shows a toast.
        startedForResult(156);
        activity.onRequestPermissionsResult(156, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_GRANTED});
        await("no editor", () -> toast() != null);
        assertEquals("No Image Editor Found!  Try Installing Google Photos.", toast());

        shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        handles(IntentFilter.create(Intent.ACTION_EDIT, "image/*"));
        page.editImageFromData(png());
        // The image is saved in the background before the editor starts, so the test polls for the
        // start.
        await("the editor", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult edit = startedForResult(206);
        assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
        // Returning the same URI counts as the edited image, and the page is told the edit is
        // done.
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().setData(edit.intent.getData()));
        awaitScript("wacInformEditDone()");
        assertTrue(page.getEditedImageData().startsWith("data:image/png;base64,"));
    }

    @Test
    public void savesAndSharesAPicture() {
        // Passing true shares the picture after saving it, again started in the background.
        page.saveScreenFromData(png(), true);
        await("the share", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = started(Intent.ACTION_CHOOSER);
        assertEquals("image/png", share.getType());
        Uri saved = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(saved.toString(), saved.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        // The first MediaStore insert must record a PNG under the Pictures relative path.
        ContentValues made = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", made.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures", made.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    }

    @Test
    public void shareAndLeave() throws Exception {
        page.nativeShare("look");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("look", started(Intent.ACTION_CHOOSER).getStringExtra(Intent.EXTRA_TEXT));

        page.navigateExternal("http://127.0.0.1/page");
        assertEquals("http://127.0.0.1/page", started(Intent.ACTION_VIEW).getDataString());

        page.launchApplication(activity.getPackageName(), "hi");
        // The target app is started for a result with code 44. Its EXTRA_TEXT reply can be read
        // once, and a second read gives null.
        ShadowActivity.IntentForResult app = startedForResult(44);
        assertEquals("hi", app.intent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).receiveResult(app.intent, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, "reply"));
        awaitScript("onActivityResultDataReady()");
        assertEquals("reply", page.getActivityResultData());
        assertNull(page.getActivityResultData());

        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        handles(mail);
        page.showFanmail();
        assertEquals("mailto", started(Intent.ACTION_SENDTO).getScheme());

        page.moveWorkspace();
        AlertDialog folders = (AlertDialog) ShadowDialog.getLatestDialog();
        // The folder list starts with item 0 checked. Choosing item 1 moves later saves there, and
        // the choice outlasts restart().
        assertEquals(0, folders.getListView().getCheckedItemPosition());
        File work = new File((String) folders.getListView().getItemAtPosition(1));
        shadowOf(folders).clickOnItem(1);
        awaitScript("workspaceChangeCallback(true)");
        page.saveFile("w.txt", "w", false);
        assertEquals("w", read(new File(work, "w.txt")));
        restart();
        page.saveFile("v.txt", "v", false);
        assertEquals("v", read(new File(work, "v.txt")));
        page.moveWorkspace();
        folders = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, folders.getListView().getCheckedItemPosition());
        // After the move, the reopened list shows item 1 checked. Cancelling it reports false.
        folders.cancel();
        awaitScript("workspaceChangeCallback(false)");
    }
}
