/*
 * Drives the account features of the app through the page's interface against the Studio test
 * server that AppTest starts: sign-in and sign-out, coin transfers, cloud files, premium purchases
 * and licence key files. Each test calls a page method, then waits with await or awaitScript for
 * the JavaScript the app sends back, and checks the stored preferences, files, dialogs or toasts.
 * Tests that need a signed-in user first call restartSignedIn, which stores a fresh server session
 * and restarts the app; the others start signed out. AppTest creates the server and its accounts
 * once per class, so coin balances and cloud files carry over from one test to the next.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.bravimex.apps.xylophone.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import billing.PurchasesUpdatedListener;

/** The Studio account, coins, cloud files, premium and licence keys (jobs 1, 34 to 40). */
public class AccountTest extends AppTest {

    /**
     * Intent data for the next start. It is null until startWithKeyFor sets it, and it is never
     * cleared, but JUnit makes a new instance for each test, so it stays set only within that
     * test.
     */
    private Uri launch;

    /**
     * AppTest.startApp reads this on every start, including each restart().
     */
    @Override
    protected Uri launchUri() {
        return launch;
    }

    /**
     * The app's account store. It holds the session values sida and sidb, and in one test also
     * aasun and aaspw, which that test fills with a username and password. Signing out writes "0"
     * into sida and aaspw.
     */
    private SharedPreferences account() {
        return activity.getSharedPreferences("aaah_prefs", 0);
    }

    /**
     * Waits until a fragment with the tag is attached, then returns the root view of its dialog
     * window so that find can search it. A tag that never appears fails the test once await's 10 s
     * run out.
     */
    private View dialog(String tag) {
        await("the " + tag + " dialog", () -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    // the first view of the type whose text or hint is the text (any when null)
    private static <T extends View> T find(View v, Class<T> type, String text) {
        // Searches depth-first in child order, testing the view itself before its children, so an
        // outer match wins over an inner one. The hint check lets EditText fields be found by
        // their hint text, such as "Username".
        if (type.isInstance(v) && (text == null || v instanceof TextView t
                && (text.equals(t.getText().toString()) || text.equals(String.valueOf(t.getHint()))))) {
            return type.cast(v);
        }
        // The loop condition also does the type check: a view that is not a ViewGroup ends the
        // loop at once, and the method returns null when no descendant matches.
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) {
            T found = find(g.getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns as soon as Sign in is clicked, so callers wait for the outcome themselves. The
     * returned view lets a caller inspect the fields afterwards.
     */
    private View login(String username, String pw) {
        page.showApeLogin();
        View d = dialog("dialog");
        find(d, EditText.class, "Username").setText(username);
        find(d, EditText.class, "Password").setText(pw);
        find(d, Button.class, "Sign in").performClick();
        return d;
    }

    private String open(String name) {
        // The list is cleared first so that awaitScript finds this open's onOpenFileReady rather
        // than an earlier one. getOpenedFile is read only after that script arrives.
        RecordingWebView.scripts.clear();
        page.openFile(name, null);
        awaitScript("onOpenFileReady");
        return page.getOpenedFile();
    }

    private String listCloud() {
        // Returns the whole listing script, which callers search for a file name.
        RecordingWebView.scripts.clear();
        page.getFileListing("Xylophone");
        return awaitScript("handleCompleteFileListingBack");
    }

    @Test
    public void storedSessionIsVerifiedAtStart() throws Exception {
        restartSignedIn("alice", "secret");
        assertTrue(page.isApeAppsLoggedIn());
        assertEquals("alice", new JSONObject(page.getApeAppsProfile()).getString("un"));
    }

    @Test
    public void sessionUnknownToTheServerSignsInAgainWithTheStoredPassword() {
        // Stores a session the server never issued, together with saved credentials. After the
        // restart the app signs in again and stores a new sida.
        account().edit().putString("sida", "old").putString("sidb", "old")
                .putString("aasun", "alice").putString("aaspw", "secret").commit();
        restart();
        awaitScript("wacApeAppsLoginStatusChange(true)");
        assertNotEquals("old", account().getString("sida", null));
    }

    @Test
    public void emptyAnswerToTheSessionCheckSignsOut() throws Exception {
        // Port 0 lets the system pick a free port. A response length of -1 sends headers with no
        // body, so the session check gets an empty answer.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        // The server address is swapped for this test only and restored in finally, so later tests
        // again reach the shared server.
        String studio = System.getProperty("studio.server");
        System.setProperty("studio.server", "http://127.0.0.1:" + empty.getAddress().getPort());
        try {
            account().edit().putString("sida", "old").putString("sidb", "old").commit();
            restart();
            awaitScript("wacApeAppsLoginStatusChange(false)");
            assertEquals("0", account().getString("sida", null));
        } finally {
            System.setProperty("studio.server", studio);
            empty.stop(0);
        }
    }

    @Test
    public void signInThroughTheDialogAndSignOutClearsTheStoredSession() throws Exception {
        login("alice", "secret");
        awaitScript("wacApeAppsLoginStatusChange(true)");
        assertTrue(page.isApeAppsLoggedIn());
        // The "a" value in the creds JSON is the stored sida.
        assertEquals(account().getString("sida", null), new JSONObject(page.getApeAppsCreds()).getString("a"));
        assertEquals("alice@example.test", new JSONObject(page.getApeAppsProfile()).getString("em"));
        page.signOutOfApeApps();
        awaitScript("wacApeAppsLoginStatusChange(false)");
        assertFalse(page.isApeAppsLoggedIn());
        assertNull(page.getApeAppsProfile());
        assertEquals("0", account().getString("sida", null));
        assertEquals("0", account().getString("aaspw", null));
    }

    @Test
    public void wrongPasswordStaysSignedOut() {
        login("alice", "wrong");
        // A refused sign-in is reported by a toast, and the stored sida stays "0".
        await("the refusal", () -> "Wrong username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(page.isApeAppsLoggedIn());
        assertEquals("0", account().getString("sida", null));
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnythingIsSent() {
        View d = login("alice", "");
        // The empty field is caught in the dialog: it shows the error, and the button stays
        // enabled for another try.
        assertEquals("Enter your password", find(d, EditText.class, "Password").getError().toString());
        assertTrue(find(d, Button.class, "Sign in").isEnabled());
    }

    @Test
    public void aboutDialogFromTheMenuOpensItsLinks() throws Exception {
        restartSignedIn("alice", "secret");
        // The About item is the last item in the options menu.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem about = menu.getItem(menu.size() - 1);
        assertEquals("About", about.getTitle().toString());
        activity.onOptionsItemSelected(about);
        View d = dialog("about");
        String joined = new JSONObject(page.getApeAppsProfile()).getString("dt");
        assertTrue(find(d, TextView.class, "Joined " + joined).isShown());
        ((View) find(d, TextView.class, "Support").getParent().getParent()).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.studio.example/viewpage.php?p=4", link.getDataString());

        ImageView avatar = new ImageView(activity);
        // Passing true leaves the default_avatar drawable in the view, and the check runs without
        // waiting.
        activity.getApeAppsSession().loadAvatar(avatar, true);
        assertEquals(R.drawable.default_avatar, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void coinsAreSpentSentAndListed() throws Exception {
        // The first argument of each apeCoinCallbackXfer echoes the id passed to the call, so each
        // step waits for its own answer.
        restartSignedIn("alice", "secret");
        int balance = page.getApeCoinBalance();
        page.spendApeCoins(5, "hat", 1);
        awaitScript("apeCoinCallbackXfer(1,true," + (balance - 5) + ")");
        page.queryCoinPurchases(2);
        assertTrue(awaitScript("apeCoinCallbackXfer(2,true,").contains("hat"));

        page.sendApeCoins("bob", 3);
        View d = dialog("dialogv4acs");
        // The slider sets the amount, not the 3 passed in: progress 6 shows 7. The spend of 5 plus
        // the 7 sent gives balance − 12 as the expected balance.
        find(d, SeekBar.class, null).setProgress(6);
        assertTrue(find(d, TextView.class, "7").isShown());
        find(d, Button.class, "Send").performClick();
        awaitScript("apeCoinCallbackXfer(3,true," + (balance - 12) + ")");

        // Signs in again as bob on the same server, so bob's balance includes the 7 just received.
        restartSignedIn("bob", "hunter2");
        page.refreshCoinBalance(4);
        awaitScript("apeCoinCallbackXfer(4,true,17)");
    }

    @Test
    public void spendingMoreThanTheBalanceIsRefused() throws Exception {
        restartSignedIn("bob", "hunter2");
        int balance = page.getApeCoinBalance();
        // Asking for one coin more than the balance is answered with false and 0, and a refresh
        // shows the balance unchanged.
        page.spendApeCoins(balance + 1, "car", 1);
        awaitScript("apeCoinCallbackXfer(1,false,0)");
        page.refreshCoinBalance(2);
        awaitScript("apeCoinCallbackXfer(2,true," + balance + ")");
    }

    @Test
    public void coinCallsAnswerFalseWhenSignedOut() {
        // Signed out, the three coin calls each answer false,0, while the purchase query succeeds
        // with the empty list '[]'.
        page.spendApeCoins(5, "hat", 1);
        page.refreshCoinBalance(2);
        page.sendApeCoins("bob", 3);
        page.queryCoinPurchases(4);
        awaitScript("apeCoinCallbackXfer(1,false,0)");
        awaitScript("apeCoinCallbackXfer(2,false,0)");
        awaitScript("apeCoinCallbackXfer(3,false,0)");
        awaitScript("apeCoinCallbackXfer(4,true,'[]')");
        assertEquals(0, page.getApeCoinBalance());
    }

    @Test
    public void buyingCoinsListsWhatThePlayStoreSells() {
        // Under test the list's container has no rows, and Cancel starts no activity.
        page.presentApeCoinPurchaseFlow();
        View d = dialog("apecoinlist");
        assertTrue(find(d, TextView.class, "Purchase Example Coins").isShown());
        assertEquals(0, ((ViewGroup) find(d, ScrollView.class, null).getChildAt(0)).getChildCount());
        find(d, Button.class, "Cancel").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cloudFilesAreSavedListedAndDeleted() throws Exception {
        restartSignedIn("alice", "secret");
        // saveFile takes no callback id, so its completion is reported as onSaveDone(-1). A local
        // copy is also written under getFilesDir.
        page.saveFile("song.txt", "la", false);
        awaitScript("onSaveDone(-1)");
        File local = new File(activity.getFilesDir(), "song.txt");
        assertEquals("la", Files.readString(local.toPath()));
        assertTrue(listCloud().contains("song.txt"));
        page.deleteFile("song.txt", null);
        // The local delete is checked at once. The cloud delete is checked by polling the listing
        // until the name is gone.
        assertFalse(local.exists());
        await("the cloud copy deleted", () -> !listCloud().contains("song.txt"));
    }

    @Test
    public void cloudCopyOpensOnlyWhenNewerThanTheLocalSave() throws Exception {
        restartSignedIn("alice", "secret");
        // The save records its time under wac-save-time-tune.txt-boosh in the "prefs" store. The
        // local file is then overwritten without changing that time, and open still returns the
        // local text.
        page.saveFileWithCallbackid("tune.txt", "cloud", false, 4, null);
        awaitScript("onSaveDone(4)");
        SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
        long saved = prefs.getLong("wac-save-time-tune.txt-boosh", 0);
        Files.writeString(new File(activity.getFilesDir(), "tune.txt").toPath(), "local");
        // trim allows for whitespace around the local text.
        assertEquals("local", open("tune.txt").trim());
        // Moving the recorded save time back by 1 makes the cloud copy count as newer, so the next
        // open returns it.
        prefs.edit().putLong("wac-save-time-tune.txt-boosh", saved - 1).commit();
        assertEquals("cloud", open("tune.txt"));
    }

    @Test
    public void signInMakesPlaceholdersThatOpenTheCloudCopy() throws Exception {
        restartSignedIn("alice", "secret");
        // Both files are saved to the cloud while signed in. Then notes.txt is deleted locally and
        // kept.txt is rewritten, as if while signed out.
        page.saveFile("notes.txt", "cloud text", false);
        page.saveFileWithCallbackid("kept.txt", "cloud text", false, 2, null);
        awaitScript("onSaveDone(-1)");
        awaitScript("onSaveDone(2)");
        File local = new File(activity.getFilesDir(), "notes.txt");
        assertTrue(local.delete());
        File kept = new File(activity.getFilesDir(), "kept.txt");
        Files.writeString(kept.toPath(), "saved while signed out");
        restartSignedIn("alice", "secret");
        // After sign-in, the missing file comes back as an empty placeholder and the rewritten
        // file is left alone. Opening the placeholder gives the cloud text.
        await("the placeholder", local::exists);
        assertEquals(0, local.length());
        assertEquals("saved while signed out", Files.readString(kept.toPath()));
        assertEquals("cloud text", open("notes.txt"));
    }

    @Test
    public void goPremiumAndRestoringStayUnpaid() {
        // After goPremium and a pause and resume of the activity, premium is still off.
        page.goPremium();
        controller.pause().resume();
        assertFalse(page.getIsPremium());
    }

    @Test
    public void onlyAPurchaseSignedWithTheAppsKeyMakesItPremium() throws Exception {
        // Makes two fresh RSA key pairs. One becomes the app's key through reflection; the other
        // signs a purchase that must be refused.
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(1024);
        KeyPair app = keys.generateKeyPair();
        KeyPair other = keys.generateKeyPair();
        // the app's key resource is unset ("0"): the test's own key stands in for it
        Object helper = field(activity, "premiumHelper").get(activity);
        // getEncoded gives the X.509 form of the public key, which is stored Base64 in publicKey.
        field(helper, "publicKey").set(helper, Base64.getEncoder().encodeToString(app.getPublic().getEncoded()));
        PurchasesUpdatedListener store = (PurchasesUpdatedListener) field(helper, "purchaseListener").get(helper);
        String json = "{\"productId\":\"xylophone_premium\",\"purchaseState\":1}";

        // The same purchase JSON goes to the helper's purchase listener twice with a result code
        // of 0. Only the signature differs, so the premium flag depends on the signature alone.
        store.a(new BillingResult(0), List.of(new Purchase(json, sign(other, json))));
        assertFalse(page.getIsPremium());
        store.a(new BillingResult(0), List.of(new Purchase(json, sign(app, json))));
        assertTrue(page.getIsPremium());
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    private static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Signs with SHA1withRSA over the UTF-8 bytes of the JSON and Base64-encodes the result, which
     * the Purchase then carries as its signature.
     */
    private static String sign(KeyPair keys, String json) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        s.update(json.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    /**
     * Writes key.amk as Base64 of a small JSON key for the given app id. It then restarts the app
     * with that file's Uri as its intent data and returns the latest alert shown.
     */
    private ShadowAlertDialog startWithKeyFor(String appId) throws Exception {
        File key = new File(activity.getFilesDir(), "key.amk");
        String json = "{\"keyid\":\"k1\",\"appid\":\"" + appId + "\",\"license\":\"L1\"}";
        Files.writeString(key.toPath(), Base64.getEncoder().encodeToString(json.getBytes("UTF-8")));
        launch = Uri.fromFile(key);
        restart();
        await("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void licenceKeyFileActivationIsRefused() throws Exception {
        // With app id "1" the alert reports that activation failed, and premium stays off.
        ShadowAlertDialog alert = startWithKeyFor("1");
        assertEquals("Activation Error", alert.getTitle().toString());
        assertEquals("This license key could not be activated.", alert.getMessage().toString());
        assertFalse(page.getIsPremium());
    }

    @Test
    public void licenceKeyForAnotherProductIsRejected() throws Exception {
        // With app id "99" the alert is titled Incorrect License Key, and premium stays off.
        assertEquals("Incorrect License Key", startWithKeyFor("99").getTitle().toString());
        assertFalse(page.getIsPremium());
    }
}
