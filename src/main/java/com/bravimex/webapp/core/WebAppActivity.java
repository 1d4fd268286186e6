/*
 * Hosts the packaged HTML5 app. onCreate sets up the account session, the store helper with its
 * coin products and any key file the app was launched with. It then loads index.html from the
 * asset folder into a WebView and exposes a WebAppInterface to the page's scripts as "Android".
 * Scripts call the public methods for the splash, toolbar, navbar, settings and premium state, and
 * the activity answers by evaluating script on the UI thread through loadJavascript. Lifecycle and
 * result callbacks are passed on to the interface, and settings are kept as strings in the "prefs"
 * preferences.
 */
package com.bravimex.webapp.core;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.bravimex.apps.library.AccountManager;
import com.bravimex.apps.library.MenuController;
import com.bravimex.apps.xylophone.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import host.HostActivity;
import premium.PremiumHelper;
import r1.AppSettings;
import r1.InterstitialManager;

/**
 * Shows the packaged HTML5 app in a WebView and hands it the WebAppInterface.
 */
public class WebAppActivity extends HostActivity {
    /**
     * Base URL of the packaged page; index.html and relative nav URLs are resolved against it.
     */
    private static final String APP_URL = "file:///android_asset/html5/app/";
    /**
     * These ids sit far above the toolbar ids, which are list positions from 0, so the ranges stay
     * apart while there are fewer than 1000 toolbar items.
     */
    private static final int MENU_PREMIUM = 1000;
    private static final int MENU_ABOUT = 1001;

    /**
     * Passed to the about dialog; applyPreferences replaces it with the stored "app_theme".
     */
    String themeColor = "#000000";

    private WebView webView;
    private ImageView splash;
    private AccountManager apeAppsSession;
    private PremiumHelper premiumHelper;
    private WebAppInterface iface;

    private boolean soundEnabled = true;
    /**
     * Read once in onCreate, before the page can mark the app as running again.
     */
    private boolean recoveredFromCrash;
    private String premiumText;
    /**
     * Kept so toggleNavbar can close the list it opened.
     */
    private AlertDialog navbar;

    /**
     * An item's position in toolbarItems is its menu item id.
     */
    private record ToolbarItem(String id, String label, String iconName, boolean checkable) { }
    private record NavItem(String label, String url, boolean newWindow) { }
    private final ArrayList<ToolbarItem> toolbarItems = new ArrayList<>();
    private final ArrayList<NavItem> navItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A leftover true "app_running" means the previous run never cleared its running mark.
        recoveredFromCrash = flag("app_running", false);
        refreshSoundSetting();

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain client keeps link loads inside the WebView.
        webView.setWebViewClient(new WebViewClient());
        splash = findViewById(R.id.splash);

        AppSettings appSettings = ((WebAppApplication) getApplication()).getAppSettings();
        apeAppsSession = new AccountManager(this, getString(R.string.app_name), getString(R.string.studio_app_id),
                getString(R.string.studio_api_key), false, true);

        premiumHelper = new PremiumHelper(this, appSettings.getStoreId(), getString(R.string.billing_public_key),
                getString(R.string.gplay_subs_sku), getString(R.string.gplay_premium_sku), getString(R.string.amazon_premium_sku));
        // The three arrays run in parallel: index i pairs a coin amount with its two store product
        // ids, so they need the same length and order.
        int[] coins = {100, 500, 1000, 2000, 5000};
        int[] gplay = {R.string.gplay_ape_coin_100_sku, R.string.gplay_ape_coin_500_sku, R.string.gplay_ape_coin_1000_sku,
                R.string.gplay_ape_coin_2000_sku, R.string.gplay_ape_coin_5000_sku};
        int[] amazon = {R.string.amazon_ape_coin_100_sku, R.string.amazon_ape_coin_500_sku, R.string.amazon_ape_coin_1000_sku,
                R.string.amazon_ape_coin_2000_sku, R.string.amazon_ape_coin_5000_sku};
        for (int i = 0; i < coins.length; i++) {
            premiumHelper.addGplayProduct(getString(gplay[i]), coins[i]);
            premiumHelper.addAmazonProduct(getString(amazon[i]), coins[i]);
        }
        // All products are added before the stores start.
        premiumHelper.initStores();
        // a new upgrade: the page reloads so it reads the premium state again
        premiumHelper.setPremiumListener(storeName -> runOnUiThread(() -> {
            refreshPremiumStatus();
            webView.reload();
        }));
        // Each balance update reaches the page as a successful coin callback.
        premiumHelper.setBalanceListener(balance -> tellBalance(true, balance));

        InterstitialManager interstitialManager = new InterstitialManager(this);
        MenuController bannerHolder = new MenuController(null); // the layout has no banner area

        // Read before the interface is built, so a moved workspace is used from the start.
        File appFolder = new File(getWorkspaceInfo());

        Uri launchUri = getIntent().getData();
        // A launch file ending in ".amk" is used here as a key file and not passed on; any other
        // launch data goes to the interface.
        if (launchUri != null && launchUri.getPath() != null && launchUri.getPath().endsWith(".amk")) {
            premiumHelper.activateFromKeyFile(new File(launchUri.getPath()), getString(R.string.ape_market_id),
                    getString(R.string.app_name));
            launchUri = null;
        }

        ArrayList<View> views = new ArrayList<>();
        // The interface gets the WebView's parent first, then the WebView itself.
        views.add((View) webView.getParent());
        views.add(webView);
        iface = new WebAppInterface(this, views, appFolder, launchUri, interstitialManager, premiumHelper, bannerHolder);
        // Added before loadUrl so the bridge is present when the page's scripts first run.
        webView.addJavascriptInterface(iface, "Android");
        webView.loadUrl(APP_URL + "index.html");
    }

    public void loadJavascript(final String js) {
        // The 11-character "javascript:" prefix is stripped so the rest is evaluated as script;
        // runOnUiThread lets callers on other threads use this method.
        runOnUiThread(() -> webView.evaluateJavascript(js.startsWith("javascript:") ? js.substring(11) : js, null));
    }

    public void runJavascript(String js) {
        loadJavascript(js);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The store helper and the interface both see every result, with the same request code.
        premiumHelper.handleActivityResult(requestCode, resultCode, data);
        iface.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        iface.onRequestPermissionsResult(requestCode, permissions, results);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The interface is told after super on the way up and before super on the way down, so it
        // only runs while the activity is started.
        iface.onStartNative();
    }

    @Override
    protected void onStop() {
        iface.onStopNative();
        super.onStop();
    }

    @Override
    protected void onPause() {
        iface.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume asks the store helper to restore purchases before the interface resumes.
        premiumHelper.restorePurchases();
        iface.onResume();
    }

    @Override
    protected void onDestroy() {
        iface.onDestroy();
        // Clears the running mark so the next start does not count as a recovery from a crash.
        setAppRunning(false);
        super.onDestroy();
    }

    public AccountManager getApeAppsSession() {
        return apeAppsSession;
    }

    public boolean isPremium() {
        // A store purchase or the account's premium state is enough.
        return premiumHelper.isPremium() || apeAppsSession.isPremium();
    }

    public void refreshPremiumStatus() {
        // Invalidating rebuilds the menu, so the premium entry disappears once isPremium is true.
        premiumHelper.savePremiumIfOwned();
        invalidateOptionsMenu();
    }

    public void onPremiumRequested() {
        trackEvent("Premium", "requested", null, false);
    }

    // the coin balance goes to the page's coin callback (request 0: not asked for by the page)
    private void tellBalance(boolean success, int balance) {
        // The page's coin callback gets 0, then success and balance, e.g.
        // apeCoinCallbackXfer(0,true,500);.
        loadJavascript("javascript:apeCoinCallbackXfer(0," + success + "," + balance + ");");
    }

    public void refreshCoinSession() {
        // A failed fetch is passed on too, as success false.
        apeAppsSession.fetchBalance((success, balance) -> tellBalance(success, balance));
    }

    public boolean isUpgradeAvailable() {
        return !isPremium();
    }

    // splash: images are the app's assets
    private Drawable assetDrawable(String name) {
        if (name == null) {
            return null;
        }
        // Names are relative to the html5/app asset folder; try-with-resources closes the stream
        // after decoding.
        try (InputStream in = getAssets().open("html5/app/" + name)) {
            return Drawable.createFromStream(in, name);
        } catch (IOException e) {
            // A missing or unreadable asset gives null, which the callers treat as no image.
            return null;
        }
    }

    public void showSplash(String imageName) {
        setSplashImage(imageName);
        splash.setVisibility(View.VISIBLE);
    }

    public void hideSplash() {
        splash.setVisibility(View.GONE);
    }

    public void setSplashImage(String imageName) {
        Drawable image = assetDrawable(imageName);
        // A null image keeps whatever the splash showed before.
        if (image != null) {
            splash.setImageDrawable(image);
        }
    }

    public void setPremiumText(String message) {
        premiumText = message;
        invalidateOptionsMenu();
    }

    public void setCategoryText(String catID, String categoryText) {
        // The subtitle is set only when getActionBar returns a bar.
        if (getActionBar() != null) {
            getActionBar().setSubtitle(categoryText);
        }
    }

    // toolbar: the options menu; a choice runs the item's id as the page's script
    public void resetToolbar() {
        toolbarItems.clear();
        invalidateOptionsMenu();
    }

    public void addToolbarItem(String itemID, String label, String iconName, boolean checkable) {
        toolbarItems.add(new ToolbarItem(itemID, label, iconName, checkable));
        // Each change rebuilds the menu, so onCreateOptionsMenu runs again with the new list.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < toolbarItems.size(); i++) {
            ToolbarItem t = toolbarItems.get(i);
            // The item's id and order are both its list index, which onOptionsItemSelected maps
            // back to the record.
            MenuItem item = menu.add(Menu.NONE, i, i, t.label()).setCheckable(t.checkable());
            Drawable icon = assetDrawable(t.iconName());
            if (icon != null) {
                // Only items with a loadable icon may show in the bar; the others stay in the
                // overflow menu.
                item.setIcon(icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
        // The premium entry appears only after the page has set a text and while premium is not
        // owned.
        if (premiumText != null && !isPremium()) {
            menu.add(Menu.NONE, MENU_PREMIUM, MENU_PREMIUM, premiumText);
        }
        menu.add(Menu.NONE, MENU_ABOUT, MENU_ABOUT, "About");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == MENU_ABOUT) {
            // About passes the theme colour, the app name and a "Version x" subtitle to the
            // account session.
            apeAppsSession.loadAvatarUrl(true, false, themeColor, getString(R.string.app_name), "Version " + getAppVersion());
        } else if (id == MENU_PREMIUM) {
            iface.goPremium();
        } else if (id >= 0 && id < toolbarItems.size()) {
            // A checkable item flips its check mark and a non-checkable one is left unchecked;
            // then the item's id runs as script.
            item.setChecked(item.isCheckable() && !item.isChecked());
            runJavascript(toolbarItems.get(id).id());
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // navbar: a list shown and hidden by toggleNavbar; a choice opens the item's url
    public void addNavbarItem(String itemID, String label, String imagePath, String url, boolean newWindow) {
        // Only the label, url and newWindow are kept; list order is the order shown.
        navItems.add(new NavItem(label, url, newWindow));
    }

    public void clearNavbar() {
        navItems.clear();
    }

    public void toggleNavbar() {
        // A second toggle closes the open list instead of opening another one.
        if (navbar != null && navbar.isShowing()) {
            navbar.dismiss();
            return;
        }
        String[] labels = new String[navItems.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = navItems.get(i).label();
        }
        // which is the tapped row; it is looked up in navItems at tap time by the same index as
        // the labels.
        navbar = new AlertDialog.Builder(this).setItems(labels, (dialog, which) -> openNavItem(navItems.get(which))).show();
    }

    private void openNavItem(NavItem item) {
        String url = item.url().contains(":") ? item.url() : APP_URL + item.url();
        if (item.newWindow()) {
            // New-window items go to whatever app handles the URL; the others replace the page in
            // the WebView.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            webView.loadUrl(url);
        }
    }

    // settings kept in the app's "prefs" as strings, as the page's saveVar keeps them
    private boolean flag(String key, boolean fallback) {
        // Values are stored as strings and parsed here: only "true", ignoring case, reads as true,
        // and a missing key uses the fallback.
        return Boolean.parseBoolean(getSharedPreferences("prefs", 0).getString(key, String.valueOf(fallback)));
    }

    public void refreshSoundSetting() {
        soundEnabled = flag("sound_enabled", true);
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void applyPreferences(SharedPreferences p) {
        // A missing "app_theme" keeps the current colour.
        themeColor = p.getString("app_theme", themeColor);
        refreshSoundSetting();
    }

    public boolean isTvDevice() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // TV is detected from the system UI mode, not from the prefs.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public boolean isKidDevice() {
        return flag("kid_device", false);
    }

    public boolean isKidGloves() {
        return flag("kid_gloves", false);
    }

    public boolean isSystemDark() {
        // Masks the night bits of uiMode; only UI_MODE_NIGHT_YES counts as dark.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    // the window is opaque (the manifest's theme)
    public boolean supportsTransparency() {
        return false;
    }

    // the page marks the app running; still marked at the next start means the last run did not end
    public void setAppRunning(boolean running) {
        // Stored as a "true" or "false" string so that flag can read it back.
        getSharedPreferences("prefs", 0).edit().putString("app_running", String.valueOf(running)).apply();
    }

    public boolean didRecoverFromCrash() {
        return recoveredFromCrash;
    }

    public String getShareUrl() {
        // The app name is lowercased and its spaces become hyphens, so "My App" gives "my-app" in
        // the path.
        return "http://catalog.studio.example/" + getString(R.string.app_name).toLowerCase().replace(" ", "-") + "/";
    }

    public String getExternalParameter() {
        // Null when the launch intent carries no such extra.
        return getIntent().getStringExtra("wac_shortcut_intent");
    }

    // the app folder: the moved workspace, else the app's own files folder
    public String getWorkspaceInfo() {
        // A saved folder path wins; without one, the app's internal files directory is used.
        return getSharedPreferences("prefs", 0).getString("custom_app_folder_location", getFilesDir().getPath());
    }

    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string when the package info cannot be found, so the about subtitle reads
            // "Version ".
            return "";
        }
    }

    public int dpToPx(int dp) {
        // Rounds the same way as ListPickerDialog.dp: 10 dp at density 3 gives 30 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public boolean hasFinished() {
        // Also true while the activity is finishing, before it is destroyed.
        return isFinishing() || isDestroyed();
    }

    // no music of the activity's own plays
    public void onMusicStopped() {
    }

    public void clearLaunchFile() {
        // Clearing the intent data stops getIntent from returning the same launch file again.
        getIntent().setData(null);
    }

    public void exitWithResult(String resultData) {
        // The result text goes back in EXTRA_TEXT with RESULT_OK, and then the activity finishes.
        setResult(RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, resultData));
        finish();
    }

    public void trackEvent(String category, String event, String value, boolean screenview) {
        // Events go only to the debug log, under the tag "WAC".
        Log.d("WAC", (screenview ? "screen: " : "event: ") + category + " / " + event + " / " + value);
    }

    public void logJsError(String message, String url, String lineNumber) {
        Log.e("WAC", "JS error at " + url + ":" + lineNumber + ": " + message);
    }

    // no cloud sync manager here: the account syncs the app folder itself
    public interface SyncManager {
        void setUserId(String userId);
    }

    public SyncManager getSyncManager() {
        // Callers always get null here.
        return null;
    }

    // Plain stand-ins: Facebook, Play Games and chat are sign-in services with no SDK here.
    // Sign-in is refused; scores and achievements are kept in the app's prefs.
    public boolean isFacebookLoggedIn() {
        return false;
    }

    public String getFacebookUserId() {
        return null;
    }

    public String getFacebookUserName() {
        return null;
    }

    public String getFacebookAccessToken() {
        return null;
    }

    public void requestFacebookLogin() {
        Toast.makeText(this, "Facebook sign-in is not available", Toast.LENGTH_SHORT).show();
    }

    public void shareOnFacebook(String message) {
        Log.d("WAC", "Facebook is not available: not shared");
    }

    public void doPlayGamesSignIn() {
        Toast.makeText(this, "Play Games sign-in is not available", Toast.LENGTH_SHORT).show();
    }

    public void checkForPlayGamesButton() {
    }

    public void submitAchievement(String achID, int percentValue, String userId) {
        submitAchievementOffline(achID, percentValue);
    }

    public void submitAchievementOffline(String achID, int percentValue) {
        // Stored as a percentage string under "achievement_" plus the id; each call overwrites the
        // earlier value for that id.
        getSharedPreferences("prefs", 0).edit().putString("achievement_" + achID, String.valueOf(percentValue)).apply();
    }

    public void viewAchievements() {
        Toast.makeText(this, "Play Games is not available", Toast.LENGTH_SHORT).show();
    }

    public void submitHighScore(String leaderboardId, String score, String userId) {
        submitHighScoreOffline(leaderboardId, score, userId);
    }

    public void submitHighScoreOffline(String leaderboardId, String score, String userId) {
        // The score is stored as given under "highscore_" plus the board id, replacing any earlier
        // score.
        getSharedPreferences("prefs", 0).edit().putString("highscore_" + leaderboardId, score).apply();
    }

    public void viewHighScores(String leaderboardId) {
        // Shows the last stored score, or "none" when nothing was stored.
        String score = getSharedPreferences("prefs", 0).getString("highscore_" + leaderboardId, "none");
        Toast.makeText(this, "High score: " + score, Toast.LENGTH_SHORT).show();
    }

    public void loadChat(String avatar, String id, boolean allowChannels) {
        Log.d("WAC", "chat is not available");
    }

    public boolean isChatOpen() {
        return false;
    }

    public void closeChat() {
    }

    public void sendChatMessage(String message) {
        Log.d("WAC", "chat is closed: message not sent");
    }
}
