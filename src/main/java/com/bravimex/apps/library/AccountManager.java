/*
 * Keeps one signed-in account for an Android activity. Session ids restored from the "aaah_prefs"
 * preferences are checked with the account server in LoginVerifyTask, whose reply fills the cached
 * profile fields and sets loggedIn; a rejected session reopens LoginDialog or logs out. Coin,
 * inventory and purchase calls build their form with buildParams, answer at once with an empty or
 * failed result when logged out, and otherwise post on worker threads whose callbacks run on those
 * threads. Cloud file calls wrap a CloudRequest in base64 and turn the reply into a CloudResponse.
 * logout resets both the cached fields and the stored preferences.
 */
package com.bravimex.apps.library;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import common.CoinListItem;
import common.DrawableIds;
import common.FormEncoder;
import common.ServerAddress;
import common.StringIds;

public class AccountManager {

    /**
     * Package-visible so AvatarTokenFetcher can post its result to this activity's UI thread; it
     * is also used for preferences, dialogs, intents and connectivity checks.
     */
    androidx.fragment.app.FragmentActivity activity;
    private String apiKey, appId, appName;
    /**
     * The constructor forces showDialogs to true when embedded is set, and menuListener ignores
     * every action when embedded is set.
     */
    private boolean showDialogs, embedded;

    private boolean loggedIn = false;
    private String username, email, birthDate, premiumStatus, avatarId, joinDate, badgeLevel, balance;
    /**
     * "0" in either id means there is no session; the constructor verifies only when both are set,
     * and logout and a failed login reset both to "0".
     */
    private String sessionIdA = "0", sessionIdB = "0";

    /**
     * Handles AboutDialog menu picks by opening a browser view intent with a fixed page for each
     * action string; the checks are separate ifs, but the strings differ, so at most one fires.
     */
    private MenuController.MenuActionListener menuListener = new MenuController.MenuActionListener() {
        @Override
        public void onAction(CoinListItem action) {
            if(action == null) {
                return;
            }

            if(embedded) return;

            // about me
            if(action.getAction().contentEquals("about")) {
                // The app name is lowercased and its spaces are turned into hyphens, so "My App"
                // becomes "my-app" in the path.
                String url = "http://catalog.studio.example/" + appName.toLowerCase().replace(" ", "-") + "/";
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(browserIntent);
            }
            if(action.getAction().contentEquals("developer")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/profile.php?u=devuser"));
                activity.startActivity(browserIntent);
            }

            if(action.getAction().contentEquals("support")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/viewpage.php?p=4"));
                activity.startActivity(browserIntent);
            }
            if(action.getAction().contentEquals("theapeshow")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/viewpage.php?p=the-studio-show"));
                activity.startActivity(browserIntent);
            }

            // social
            if(action.getAction().contentEquals("apetwit")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplestudio"));
                activity.startActivity(browserIntent);
            }
            if(action.getAction().contentEquals("devtwit")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/devuser"));
                activity.startActivity(browserIntent);
            }
            if(action.getAction().contentEquals("youtube")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/user/examplestudio"));
                activity.startActivity(browserIntent);
            }

            // funding
            if(action.getAction().contentEquals("donate")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.studio.example/donation/"));
                activity.startActivity(browserIntent);
            }
            if(action.getAction().contentEquals("patreon")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.patreon.com/examplestudio"));
                activity.startActivity(browserIntent);
            }

            if(action.getAction().contentEquals("hangar")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/UCexamplechannel000000"));
                activity.startActivity(browserIntent);
            }
        }
    };

    /**
     * A false success always comes with 0 as the balance, so callers should read the number only
     * on success.
     */
    public interface BalanceCallback {
        void onBalance(boolean success, int newBalance);
    }

    public interface StringCallback {
        void onResult(String result);
    }

    /**
     * Called with true after a verification reply fills the profile, and with false from logout.
     */
    public interface LoginStateListener {
        void onLoginChanged(boolean loggedIn);
    }

    private PremiumCallback premiumListener = null;
    private LoginStateListener loginListener = null;

    public interface PremiumCallback {
        void onPremium();
    }

    /**
     * Opened in the constructor, or lazily by isPremium when the constructor returned early for
     * api key "0". "sida"/"sidb" hold the session ids, "aasun"/"aaspw" the dialog's username and
     * password, and "aaap" the last premium status.
     */
    private SharedPreferences prefs;

    /**
     * Receives LoginDialog results. Success stores the new ids and credentials and then asks the
     * server to confirm them, so loggedIn stays false until LoginVerifyTask fills the profile.
     * Failure writes "0" to the same keys.
     */
    private LoginDialog.LoginResultListener loginDialogListener = new LoginDialog.LoginResultListener() {
        @Override
        public void onLoginResult(androidx.fragment.app.DialogFragment dialog, boolean success, String sessionIdA, String sessionIdB,
                                  String username, String pw, String aap) {

            dialog.dismiss();

            // Cleared first so that the getters return null while the new session is being
            // verified.
            loggedIn = false;

            if(success) {
                AccountManager.this.sessionIdA = sessionIdA;
                AccountManager.this.sessionIdB = sessionIdB;

                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("sida", sessionIdA);
                edit.putString("sidb", sessionIdB);
                edit.putString("aasun", username);
                edit.putString("aaspw", pw);
                edit.apply();

                verifyLogin();

            } else {
                AccountManager.this.sessionIdA = "0";
                AccountManager.this.sessionIdB = "0";

                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("aaap", "0");
                edit.putString("aasun", "0");
                edit.putString("aaspw", "0");
                edit.putString("sida", "0");
                edit.putString("sidb", "0");
                edit.apply();
            }
        }
    };

    /**
     * Stores the activity and flags, then restores a saved session. Verification runs
     * asynchronously, so isLoggedIn is still false when the constructor returns.
     */
    public AccountManager(androidx.fragment.app.FragmentActivity activity, String app_name, String app_id, String api_key, boolean embedded, boolean show_dialog) {
        // account menu handler; it is built here but never stored
        new MenuController.MenuActionListener() {
            @Override
            public void onAction(CoinListItem action) {
                if(action == null || action.getAction() == null) return;

                if(action.getAction().contentEquals("signout")) {
                    logout();
                }

                if(action.getAction().contentEquals("manage")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.studio.example"));
                    activity.startActivity(browserIntent);
                }

                if(action.getAction().contentEquals("premium")) {
                    if(isPremium()) return;

                    if(premiumListener != null) {
                        premiumListener.onPremium();
                    }
                }
            }
        };

        this.activity = activity;
        this.showDialogs = show_dialog;
        this.embedded = embedded;

        if(embedded) {
            showDialogs = true;
        }

        // An api key of "0" stops here, leaving appId, apiKey, appName and prefs unset and
        // restoring no session.
        if(api_key.contentEquals("0")) return;

        this.appId = app_id;
        this.apiKey = api_key;
        this.appName = app_name;

        if(prefs == null) {
            prefs = activity.getSharedPreferences("aaah_prefs", Context.MODE_PRIVATE);
        }

        sessionIdA = prefs.getString("sida", "0");
        sessionIdB = prefs.getString("sidb", "0");

        if(!sessionIdA.contentEquals("0") && !sessionIdB.contentEquals("0")) {
            verifyLogin();
        }
    }

    /**
     * True only after the server has confirmed the session in LoginVerifyTask, until logout.
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getUsername() {
        if(!loggedIn) return null;
        return username;
    }

    public String getAvatarUrl() {
        if(!loggedIn) return null;

        // An avatarId of "0" means there is no uploaded picture, so null is returned here, and
        // loadAvatar shows the default drawable instead.
        if(avatarId.contentEquals("0")) return null;

        return ServerAddress.of("https://accounts.studio.example/images/" + avatarId);
    }

    /**
     * A badgeLevel of "0" means no badge.
     */
    public boolean hasBadge() {
        return (loggedIn && !badgeLevel.contentEquals("0"));
    }

    /**
     * The balance is kept as the server's string and parsed on each call.
     */
    public int getBalance() {
        if(!loggedIn) return 0;

        return Integer.parseInt(balance);
    }

    public boolean needsCoinRefresh() {
        return loggedIn && balance == null;
    }

    // chat is for signed-in accounts at least 13 years old (bd as yyyy-MM-dd)
    public boolean isChatRestricted() {
        if(!loggedIn) return true;

        try {
            // The limit is today minus 13 years. A birth date later than the limit means the user
            // is younger than 13, so it is restricted; a date on or before it is not.
            Calendar limit = Calendar.getInstance();
            limit.add(Calendar.YEAR, -13);

            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthDate).after(limit.getTime());
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * When logged out, falls back to the "aaap" flag saved by the last successful verification, so
     * premium status outlives a lost session until logout writes "0"; when logged in, uses the
     * fetched status. Only "1" counts as premium.
     */
    public boolean isPremium() {
        if(!loggedIn) {
            if(prefs == null) {
                if(activity == null) {
                    return false;
                } else {
                    prefs = activity.getSharedPreferences("aaah_prefs", Context.MODE_PRIVATE);
                }
            }

            if(prefs == null) {
                return false;
            }

            String pre = prefs.getString("aaap", "0");

            if(pre.contentEquals("1")) {
                return true;
            } else {
                return false;
            }
        }

        if(premiumStatus.contentEquals("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Packs the two session ids and the api key under "a", "b" and "c"; returns null when logged
     * out or when building the JSON fails.
     */
    public String getSessionJson() {
        if(!loggedIn) return null;

        try {
            JSONObject json = new JSONObject();
            json.put("a", sessionIdA);
            json.put("b", sessionIdB);
            json.put("c", apiKey);

            return json.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Uses the same keys as the verification reply, so the result can be read the same way as the
     * server's profile object.
     */
    public String getAccountJson() {
        if(!loggedIn) return null;

        try {
            JSONObject json = new JSONObject();
            json.put("bd", birthDate);
            json.put("bl", badgeLevel);
            json.put("dt", joinDate);
            json.put("em", email);
            json.put("pp", avatarId);
            json.put("pre", premiumStatus);
            json.put("un", username);
            json.put("bal", balance);

            return json.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getSessionIdA() { return sessionIdA; }
    public String getSessionIdB() { return sessionIdB; }
    public String getApiKey() { return apiKey; }

    /**
     * Resets memory and every stored key to "0", including the saved credentials, so a later
     * failed verification finds no credentials and cannot reopen the login dialog; then tells the
     * login listener.
     */
    public void logout() {
        sessionIdA = "0";
        sessionIdB = "0";
        loggedIn = false;

        username = null;
        email = null;
        birthDate = null;
        premiumStatus = null;
        avatarId = null;
        joinDate = null;
        badgeLevel = null;
        balance = null;


        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("aaap", "0");
        edit.putString("sida", "0");
        edit.putString("sidb", "0");
        edit.putString("aasun", "0");
        edit.putString("aaspw", "0");
        edit.apply();

        notifyLoginChanged(false);
    }

    /**
     * Opens an empty LoginDialog; its result goes through loginDialogListener, the same as the
     * automatic re-login in LoginVerifyTask.
     */
    public void showSignInDialog() {

        LoginDialog inputDialog = LoginDialog.newInstance(appName, appId, apiKey,
                showDialogs, null, null);

        inputDialog.setLoginResultListener(loginDialogListener);
        inputDialog.show(activity.getSupportFragmentManager(), "dialog");
    }

    /**
     * Posts the form to the account API on a new thread and hands back only the first line of the
     * body. The callback runs on that worker thread, or at once on the caller's thread with null
     * when no network is up; any exception also yields null.
     */
    private void postRequest(final List<Pair> params, final StringCallback callback) {

        if(!isNetworkAvailable()) {
            callback.onResult(null);

            return;
        }

        new Thread(new Runnable() {
            public void run() {
                String response = null;

                try {
                    URL url = new URL(ServerAddress.of("https://accounts.studio.example/api.php"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // Only the connect phase has an 8 second limit; no read timeout is set.
                    conn.setConnectTimeout(8000);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));


                    String query = FormEncoder.encode(params);


                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    conn.connect();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    response = reader.readLine();
                    reader.close();
                    conn.disconnect();

                    callback.onResult(response);

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(null);
                }
            }
        }).start();
    }

    /**
     * Same POST as postRequest, but the first line is read as a JSON object. Example:
     * {"success":true,"balance":"75"} stores "75" and reports true, 75; {"success":false} reports
     * false, 0. Network or parse errors also report false, 0.
     */
    private void requestBalance(List<Pair> params, BalanceCallback callback) {
        if(!isNetworkAvailable()) {
            callback.onBalance(false, 0);
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL(ServerAddress.of("https://accounts.studio.example/api.php"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(8000);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));


                    String query = FormEncoder.encode(params);

                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    conn.connect();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String result = reader.readLine();
                    reader.close();
                    conn.disconnect();

                    JSONObject resultObj = new JSONObject(result);

                    if(resultObj.getBoolean("success")) {
                        // Parsed before the reply's value, so a reply without "balance" still
                        // reports the current cached amount.
                        int balance = Integer.parseInt(AccountManager.this.balance);

                        if(resultObj.has("balance")) {
                            AccountManager.this.balance = resultObj.getString("balance");
                            balance = Integer.parseInt(AccountManager.this.balance);
                        }

                        callback.onBalance(true, balance);
                    } else {
                        callback.onBalance(false, 0);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onBalance(false, 0);
                }
            }
        }).start();
    }

    /**
     * When logged out, "[]" is returned synchronously; otherwise the raw first line of the reply,
     * or null on failure, arrives on the worker thread.
     */
    public void fetchInventory(StringCallback callback) {
        List<Pair> params = buildParams("19", false);

        if(params == null) {
            callback.onResult("[]");
        } else {
            postRequest(params, callback);
        }
    }

    /**
     * The reply body itself is the number: it is trimmed, cached in balance and parsed. A null or
     * blank reply means failure.
     */
    public void fetchBalance(BalanceCallback callback) {
        List<Pair> params = buildParams("21", false);

        if(params == null) {
            callback.onBalance(false, 0);
        } else {
            postRequest(params, new StringCallback() {
                @Override
                public void onResult(String result) {
                    if(result == null || result.trim().length() == 0) {
                        callback.onBalance(false, 0);
                    } else {
                        AccountManager.this.balance = result.trim();
                        int balance = Integer.parseInt(AccountManager.this.balance);

                        callback.onBalance(true, balance);
                    }
                }
            });
        }
    }

    /**
     * Adds the amount and the item id to the form. requestBalance handles the reply, so success
     * also refreshes the cached balance when the server sends one.
     */
    public void purchaseItem(int requiredBalance, String itemId, BalanceCallback callback) {
        List<Pair> params = buildParams("18", false);

        if(params == null) {
            callback.onBalance(false, 0);
        } else {
            params.add(new Pair("amt", Integer.toString(requiredBalance)));
            params.add(new Pair("item", itemId));

            requestBalance(params, callback);
        }
    }

    /**
     * Shared form for account API calls: the function code, both session ids, the api key under
     * two names, and the app id. Returns null when logged out unless ignoreLogin is set, which
     * verifyLogin needs because it runs before loggedIn is true.
     */
    private List<Pair> buildParams(String func, boolean ignoreLogin) {
        if(!loggedIn && !ignoreLogin) return null;

        List<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("f", func));
        params.add(new Pair("s1", sessionIdA));
        params.add(new Pair("s2", sessionIdB));
        params.add(new Pair("ak", apiKey));
        params.add(new Pair("apikey", apiKey));
        params.add(new Pair("am", appId));

        return params;
    }

    /**
     * pendingAmount is the slider value chosen in the send-coins dialog and is read when Send is
     * pressed; sendCoinsDialog is the open dialog and is cleared by either button.
     */
    private int pendingAmount = 0;
    private SendCoinsDialog sendCoinsDialog = null;

    /**
     * Shows a slider from 1 to the cached balance and sends the chosen amount to toUsername only
     * if Send is pressed; Dismiss never calls the callback. The start value is 100 capped at the
     * balance: with a balance of 40 it starts at 40, with 250 at 100. A balance under 1 fails at
     * once.
     */
    public void sendCoins(String toUsername, final BalanceCallback callback) {
        final List<Pair> params = buildParams("20", false);

        if(params == null) {
            callback.onBalance(false, 0);
        } else {
            params.add(new Pair("un", toUsername));

            int balance = Integer.parseInt(this.balance);

            if(balance < 1) {
                callback.onBalance(false, 0);

                return;
            }

            int initialAmt = 100;

            if(initialAmt > balance) {
                initialAmt = balance;
            }

            pendingAmount = initialAmt;

            sendCoinsDialog = SendCoinsDialog.newInstance("Send Studio Coins", "Choose how many Studio Coins you want" +
                    " to send to " + toUsername + ":", showDialogs, "#FFA000");

            // Not cancelable, so back presses and outside taps do not dismiss it.
            sendCoinsDialog.setCancelable(false);

            final int initialAmount = initialAmt;

            sendCoinsDialog.setShowListener(new SendCoinsDialog.SendCoinsShowListener() {
                @Override
                public void onShow() {
                    sendCoinsDialog.setSliderValues(1, balance, initialAmount, Integer.toString(initialAmount));

                    sendCoinsDialog.addButton("Dismiss", null, "dismiss");
                    sendCoinsDialog.addButton("Send", "#4CAF50", "send");
                }
            });

            sendCoinsDialog.setActionListener(new SendCoinsDialog.SendCoinsActionListener() {
                @Override
                public void onAction(String action) {
                    try {
                        sendCoinsDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Cleared before sending, so a later sendCoins call builds a fresh dialog.
                    sendCoinsDialog = null;

                    if(action.contentEquals("send")) {
                        if(pendingAmount > 0) {
                            // amt is appended to the params list captured when the dialog was
                            // built, so the request carries the recipient and the last slider
                            // value.
                            params.add(new Pair("amt", Integer.toString(pendingAmount)));

                            requestBalance(params, callback);
                        }
                    }
                }
            });

            sendCoinsDialog.setAmountListener(new SendCoinsDialog.OnCoinAmountListener() {
                @Override
                public void onCoinAmount(int amount) {
                    updateCoinsDisplay(amount);
                }
            });

            // Shown through runOnUiThread, so sendCoins may be called from a worker thread, such
            // as a balance callback.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendCoinsDialog.show(activity.getSupportFragmentManager(), "dialogv4acs");
                }
            });
        }
    }

    /**
     * Keeps the latest slider value for the Send handler and mirrors it in the slider label on the
     * UI thread.
     */
    private void updateCoinsDisplay(int amount) {
        pendingAmount = amount;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendCoinsDialog.setSliderText(Integer.toString(pendingAmount));
            }
        });
    }

    public void setLoginListener(LoginStateListener loginListener) {
        this.loginListener = loginListener;
    }

    private void notifyLoginChanged(boolean loggedIn) {
        if(loginListener != null) {
            loginListener.onLoginChanged(loggedIn);
        }
    }

    /**
     * Does nothing when logged out. An avatarId of "0" shows the bundled default image; otherwise
     * the image loader fetches getAvatarUrl(), rounded with radius 48 and cached in memory when
     * circle is set.
     */
    public void loadAvatar(ImageView target, boolean circle) {
        if(!loggedIn) return;

        if(avatarId.contentEquals("0")) {
            target.setImageResource(DrawableIds.defaultAvatar);
        } else {
            if(circle) {
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .displayer(new RoundedBitmapDisplayer(48))
                        .cacheInMemory(true)
                        .build();

                ImageLoader.getInstance().displayImage(getAvatarUrl(), target, options);
            } else {
                ImageLoader.getInstance().displayImage(getAvatarUrl(), target);
            }
        }
    }

    /**
     * Returns true when any network from getAllNetworkInfo whose type name is WIFI, MOBILE or
     * Ethernet (case ignored) is connected; other types are only logged.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        boolean haveEthernet = false;

        for (NetworkInfo ni : netInfo) {
            Log.d("NETWORK TYPE", ni.getTypeName());
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
            if (ni.getTypeName().equalsIgnoreCase("Ethernet"))
                if (ni.isConnected())
                    haveEthernet = true;
        }

        return haveConnectedWifi || haveConnectedMobile || haveEthernet;
    }

    /**
     * Fetches the avatar URL on a background thread through AvatarTokenFetcher, which then opens
     * the about dialog on the UI thread, with or without the URL.
     */
    public void loadAvatarUrl(final boolean addLinkButton, final boolean opaque, final String theme,
                              final String title, final String subtitle) {


        new Thread(new AvatarTokenFetcher(this,
                addLinkButton, opaque, theme, title, subtitle)).start();

    }

    // Opens the about dialog; the join date is only passed on when it is set
    final void showAboutDialog(boolean addLinkButton, boolean opaque, String avatarUrl, String theme,
                               String title, String subtitle) {
        String joinDateArg = joinDate == null || joinDate.contentEquals("0") ? null : joinDate;
        // The link button is shown whenever opaque is set, even if addLinkButton is false.
        boolean showLink = opaque || addLinkButton;

        AboutDialog.show(activity, appName, theme, title, menuListener, showLink, joinDateArg, avatarUrl, opaque, subtitle);
    }

    /**
     * Starts verification with the current session ids; the result lands in
     * LoginVerifyTask.onPostExecute on the UI thread.
     */
    private void verifyLogin() {
        Log.d("WAC", "VERIFY LOGIN");
        List<Pair> args = buildParams("1", true);

        if(args == null) return;

        args.add(new Pair("returl", "app"));

        LoginVerifyTask loginVerifyTask = new LoginVerifyTask(ServerAddress.of("https://accounts.studio.example/api.php"));
        loginVerifyTask.execute(args);
    }

    private class LoginVerifyTask extends AsyncTask<List<Pair>, Void, String> {

        private String url;

        public LoginVerifyTask(String url) {
            this.url = url;
        }

        /**
         * Runs on AsyncTask's background thread. Any error becomes "fail", so onPostExecute takes
         * the rejected-session path; no timeouts are set on this connection.
         */
        protected String doInBackground(List<Pair>... args) {
            String response = "fail";

            try {
                URL url = new URL(this.url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                List<Pair> arg = args[0];

                String query = FormEncoder.encode(arg);

                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                response = reader.readLine();
                reader.close();
                conn.disconnect();

            } catch (Exception e) {
                e.printStackTrace();

                response = "fail";
            }

            return response;
        }

        protected void onPostExecute(String response) {

            // Null, "fail" or "-1" means the session was not accepted. With saved credentials, a
            // prefilled LoginDialog is shown so that its listener can store fresh ids; otherwise
            // the account is logged out.
            if(response == null || response.contentEquals("fail") || response.contentEquals("-1")) {
                String username = prefs.getString("aasun", "0");
                String pw = prefs.getString("aaspw", "0");

                if(!username.contentEquals("0") && !pw.contentEquals("0")) {

                    LoginDialog inputDialog = LoginDialog.newInstance(appName, appId, apiKey,
                            showDialogs, username, pw);

                    inputDialog.setLoginResultListener(loginDialogListener);

                    try {
                        // show may throw once the activity state has been saved; the error is only
                        // logged.
                        inputDialog.show(activity.getSupportFragmentManager(), "dialog");
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    return;
                }

                logout();
                return;
            }

            try {
                // A successful reply is a JSON array whose first object carries the profile. A
                // missing key throws, and the catch logs out, which undoes the loggedIn set just
                // below.
                JSONArray responses = new JSONArray(response);
                JSONObject resp = responses.getJSONObject(0);

                loggedIn = true;

                username = resp.getString("un");
                email = resp.getString("em");
                birthDate = resp.getString("bd");
                premiumStatus = resp.getString("pre");
                avatarId = resp.getString("pp");
                joinDate = resp.getString("dt");
                badgeLevel = resp.getString("bl");
                balance = resp.getString("bal");

                SharedPreferences.Editor pref = prefs.edit();
                // Only the premium flag is persisted, so isPremium can answer while logged out.
                pref.putString("aaap", premiumStatus);
                pref.apply();

                notifyLoginChanged(true);

            } catch (Exception e) {
                e.printStackTrace();

                logout();
                return;
            }
        }
    }

    /**
     * Holds one cloud operation as JSON: the action letter under "m", the value under "n" (empty
     * when null) and the extra under "c", base64 encoded from UTF-8. Example: saveFile("k", "hi")
     * gives m "u", n "k" and c "aGk="; getEncodedPayload then base64 encodes the whole object for
     * the "r" form field.
     */
    private class CloudRequest {
        private String action = null, value = null, extra = null;

        public CloudRequest(String action, String value, String extra) {
            this.action = action;
            this.value = value;

            if(value == null) this.value = "";

            if(extra != null) {
                try {
                    this.extra = new String(Base64.encode(extra.getBytes("UTF-8"), Base64.NO_WRAP));
                } catch (Exception e2) {
                    e2.printStackTrace();

                    // An encoding failure sends an empty extra instead of aborting the request.
                    this.extra = "";
                }
            } else {
                this.extra = "";
            }
        }

        public String toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("m", action);
                json.put("n", value);
                json.put("c", extra);

                return json.toString();

            } catch (Exception e) {
                e.printStackTrace();
                return "{}";
            }
        }

        public String getEncodedPayload() {
            try {
                String json = toJson();

                return new String(Base64.encode(json.getBytes("UTF-8"), Base64.NO_WRAP));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public interface ResponseCallback {
        void onResponse(CloudResponse response);
    }

    /**
     * Result of a cloud call. On success, data holds a string reply, or files holds the names from
     * an array reply. On failure, result is "fail", data holds the reason text and files is null.
     */
    public class CloudResponse {
        private String result, data;
        private Long time;
        private String[] files;

        public CloudResponse(String result, String data, Long time, String[] files) {
            this.result = result;
            this.data = data;
            this.time = time;
            this.files = files;
        }

        public boolean isSuccess() {
            return result.contentEquals("success");
        }

        public String getData() {
            return data;
        }

        public String[] getFiles() {
            return files;
        }

        /**
         * Reverses the base64 on data; returns null when decoding throws.
         */
        public String decodeData() {
            try {
                return new String(Base64.decode(data, Base64.NO_WRAP), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();

                return null;
            }
        }

        /**
         * Tries data as base64-encoded JSON first and then as plain JSON, so both reply forms
         * work; returns null if neither parses.
         */
        private JSONObject parseJsonData() {
            try {
                String decoded = decodeData();
                return new JSONObject(decoded);
            } catch (Exception e) {
                e.printStackTrace();

            }

            try {
                return new JSONObject(data);
            } catch (Exception e2) {
                e2.printStackTrace();
                return null;
            }
        }

        /**
         * Reads the "c" field and base64 decodes it, the inverse of CloudRequest's extra encoding;
         * returns null when the field is missing or invalid.
         */
        public String getDecodedPayload() {
            JSONObject json = parseJsonData();

            if(json == null) {
                return null;
            } else {
                try {
                    String c = json.getString("c");

                    return new String(Base64.decode(c, Base64.NO_WRAP), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }

        /**
         * time is never null for responses built here: parseCloudResponse takes the reply's time,
         * and deliverFailure takes the current clock.
         */
        public long getTime() { return time; }

        public String getFileName() {
            JSONObject json = parseJsonData();

            return json == null ? null : json.optString("n", null);
        }
    }

    /**
     * Checks login and encoding first and reports a failure through the callback synchronously.
     * Otherwise it posts the session ids, api key, app id, app name (this manager's when app_name
     * is null) and the encoded request to the cloud server.
     */
    private void sendCloudRequest(final CloudRequest cloudRequest, ResponseCallback responseCallback,
                                  String app_name) {

        if(!isLoggedIn()) {
            deliverFailure(responseCallback, "You are not logged in!");

            return;
        }

        String encoded_request = cloudRequest.getEncodedPayload();

        if(encoded_request == null) {
            deliverFailure(responseCallback, "Error parsing request!");

            return;
        }

        if(app_name == null) {
            app_name = appName;
        }

        List<Pair> params = new ArrayList<>();

        params.add(new Pair("newaccount", "1"));
        params.add(new Pair("a", sessionIdA));
        params.add(new Pair("b", sessionIdB));
        params.add(new Pair("c", apiKey));
        params.add(new Pair("m", appId));
        params.add(new Pair("n", app_name));
        params.add(new Pair("r", encoded_request));

        postCloudRequest(params, responseCallback);
    }

    /**
     * The public cloud calls differ only in action letter, value and extra; only requestSignIn and
     * saveFile send an extra, which CloudRequest base64 encodes.
     */
    public void requestDownload(final String key, final ResponseCallback callback, String app_name) {
        sendCloudRequest(new CloudRequest("d", key, null), callback, app_name);
    }

    public void requestSignIn(String username, String pw, ResponseCallback callback, String app_name) {
        sendCloudRequest(new CloudRequest("s", username, pw), callback, app_name);
    }

    public void requestList(ResponseCallback callback, String app_name) {
        sendCloudRequest(new CloudRequest("l", null, null), callback, app_name);
    }

    public void requestOwnership(String key, ResponseCallback callback, String app_name) {
        sendCloudRequest(new CloudRequest("o", key, null), callback, app_name);
    }

    public void saveFile(String key, String data, ResponseCallback callback, String app_name) {
        sendCloudRequest(new CloudRequest("u", key, data), callback, app_name);
    }

    public void deleteFile(String key, ResponseCallback callback, String app_name) {
        sendCloudRequest(new CloudRequest("x", key, null), callback, app_name);
    }

    /**
     * Like postRequest, but against the cloud server. Every outcome, including no network, goes
     * through parseCloudResponse; the callback runs on the worker thread unless the device is
     * offline.
     */
    private void postCloudRequest(final List<Pair> params, final ResponseCallback callback) {
        if(!isNetworkAvailable()) {
            parseCloudResponse(null, callback);
            return;
        }

        new Thread(new Runnable() {
            public void run() {
                String result = null;

                try {
                    URL url = new URL(ServerAddress.of("https://cloud.studio.example:2728"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(8000);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                    String formEncoded = FormEncoder.encode(params);
                    writer.write(formEncoded);

                    writer.flush();
                    writer.close();
                    os.close();

                    conn.connect();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    result = reader.readLine();
                    reader.close();
                    conn.disconnect();

                    parseCloudResponse(result, callback);

                } catch (Exception e) {
                    e.printStackTrace();

                    parseCloudResponse(null, callback);
                    return;
                }
            }
        }).start();
    }

    /**
     * Success replies carry "time" and a "data" that is either a string or an array of file names;
     * a reply whose "result" is not "success" passes on its "reason". Null input, bad JSON or
     * missing keys become a "fail" response with a fixed message. Example:
     * {"result":"success","data":["a.sav"],"time":5} gives files ["a.sav"] and empty data.
     */
    private void parseCloudResponse(String result, ResponseCallback callback) {
        if(result != null) {
            Log.d("CloudResponse", result);
            try {
                JSONObject json = new JSONObject(result);

                String status = json.getString("result");

                if(status.contentEquals("success")) {
                    String data = "";
                    String[] files = new String[0];

                    Object dataObject = json.get("data");

                    if(dataObject instanceof JSONArray) {
                        Log.d("CloudResponse", "array result");
                        JSONArray dataArray = json.getJSONArray("data");

                        files = new String[dataArray.length()];

                        for(int i = 0; i < dataArray.length(); i++) {
                            files[i] = dataArray.getString(i);
                        }
                    } else {
                        data = json.getString("data");
                    }

                    Long time = json.getLong("time");

                    CloudResponse response = new CloudResponse(status, data, time, files);

                    if(callback != null) {
                        Log.d("CloudResponse", "calling it back");
                        callback.onResponse(response);
                    }
                } else {
                    String reason = json.getString("reason");

                    deliverFailure(callback, reason);

                }

                // Returns here, so a parsed reply, success or not, reaches the callback only once.
                return;
            } catch (Exception e) {
                e.printStackTrace();

                result = "Could not parse cloud response!";
            }
        } else {
            result = "Bad response from cloud server!";
        }

        deliverFailure(callback, result);
    }

    private void deliverFailure(ResponseCallback callback, String reason) {

        CloudResponse response = new CloudResponse("fail", reason, new Date().getTime(), null);

        if(callback != null) {
            callback.onResponse(response);
        }
    }

    /**
     * Lists this app's cloud files and creates an empty local file for each name that is not
     * already present; a failed listing has null files, so nothing is created.
     */
    public void syncCloudFolder(final File localFolder) {
        if(localFolder == null) {
            Log.d("Cloud Listing", "NULL LOCAL FOLDER!!!");
            return;
        }

        Log.d("Cloud Listing", "LETS SYNC THIS");

        sendCloudRequest(new CloudRequest("l", null, null), new ResponseCallback() {
            @Override
            public void onResponse(CloudResponse response) {
                Log.d("Cloud Listing", response.getData());

                createPlaceholderFiles(localFolder, response.getFiles());
            }
        }, null);
    }

    /**
     * Resolves each name under localFolder and skips it unless its canonical path stays inside the
     * folder; existing files are left untouched.
     */
    private void createPlaceholderFiles(File localFolder, String[] files) {

        if(files == null || files.length == 0) return;

        for(String fileName : files) {
            File file = new File(localFolder + "/" + fileName);

            try {
                if(!isInsideFolder(localFolder, file)) {
                    Log.e(activity.getString(StringIds.appTag), "Placeholder save error!");
                    continue;
                }

                if(!file.exists()) {
                    file.createNewFile();

                    OutputStream out = new FileOutputStream(file);

                    out.write("".getBytes());

                    out.flush();
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();

                Log.e(activity.getString(StringIds.appTag), "Placeholder save error!");
            }
        }
    }

    /**
     * Compares canonical paths with a trailing separator, so a sibling such as "/saves2/x" does
     * not pass for folder "/saves". ".." segments are resolved first: "/saves" with the name
     * "../x" gives "/x" and is rejected. The folder itself also fails.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();

        String prefix = base.endsWith(File.separator) ? base : base + File.separator;

        return target.startsWith(prefix);
    }
}
