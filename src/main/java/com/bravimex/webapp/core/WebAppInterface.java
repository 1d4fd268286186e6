/*
 * Bridges a WebView page to native Android features. Page script calls the @JavascriptInterface
 * methods, which do native work (sound, files, location, sensors, ads, dialogs, sockets, printing,
 * account calls) and answer by building javascript: strings for activity.loadJavascript or
 * runJavascript, mostly posted to the UI thread. Larger or slower results wait in fields such as
 * importContent, openedFileData or installedAppsJson until the page calls the matching getter
 * after a notify callback. Permission and picker flows resume in onRequestPermissionsResult and
 * onActivityResult, matched by numeric request codes, so the host must forward those and its
 * lifecycle calls here. Imported and save-as documents become ImportFile objects addressed by id.
 */
package com.bravimex.webapp.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bravimex.apps.library.AccountManager;
import com.bravimex.apps.library.ListPickerDialog;
import com.bravimex.apps.library.SendCoinsDialog;
import com.bravimex.apps.xylophone.R;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import r1.AppSettings;
import common.CoinListItem;
import r1.ColorPickerDialog;
import r1.FanmailHelper;
import r1.FileHelper;
import r1.InterstitialManager;
import com.bravimex.apps.library.MenuController;
import r1.MimeTypes;
import r1.OverflowItem;
import r1.PortScanner;
import r1.PrinterService;
import r1.TcpClient;
import r1.TcpServer;
import r1.ThemeHelper;

import s1.ImagePicker;

import premium.PremiumHelper;

/**
 * Also serves as the TextToSpeech init listener, so onInit attaches the utterance listener only
 * after the engine is ready. Most fields are state shared between a bridge call and a later
 * callback, so they usually carry a value only between a request and the page fetching it.
 */
public class WebAppInterface implements TextToSpeech.OnInitListener {
    //sound stuff
    private TextToSpeech textToSpeech;
    /**
     * SoundPool holding short asset clips for low-latency replay. The constructor builds it for up
     * to 12 simultaneous streams, and onDestroy releases it, after which the field is null.
     */
    private SoundPool soundPool;
    /**
     * Maps clip names to SoundPool ids. playSoundClip and playRemoteSoundClip append entries and
     * nothing removes them, so a name is loaded into the pool once and then reused.
     */
    private ArrayList<SoundClip> soundClips;
    /**
     * The single background loop. loopAudio, loopAudioFromUri and loopRemoteAudio replace it after
     * calling stopLoop, and onPause and onResume pause and restart it.
     */
    private MediaPlayer loopPlayer;
    /**
     * The single MIDI player. Each play call stops and releases the previous player before
     * creating a new one.
     */
    private MediaPlayer midiPlayer;

    private String logTag = "WACInterface";

    //rewarded stuff
    private String rewardAdUnitId = null;
    //installed app data
    private String installedAppsJson = null;

    //photo editing
    private boolean shareAfterEdit = false;

    /**
     * Set by the reward callback and reported to the page on dismissal. It is cleared before each
     * show and after each report.
     */
    private boolean rewardEarned = false;
    /**
     * True only from onAdLoaded until the ad is shown or fails to show; isRewardedReady returns
     * it.
     */
    private boolean rewardedReady = false;
    private RewardedAd rewardedAd;

    /**
     * Per-clip pools of MediaPlayers used by playCachedSound. Completion pauses a player instead
     * of releasing it so it can be rewound and reused, and a clip's list grows when all of its
     * players are busy.
     */
    private Map<String, ArrayList<MediaPlayer>> soundPlayersByName = new HashMap<>();
    /**
     * One-shot players from playAudio, keyed by the page's key. An entry exists only while that
     * sound is preparing or playing, and releasePlayer removes it.
     */
    private Map<String, MediaPlayer> audioPlayers = new HashMap<>();

    //tcp socket
    private Map<Integer, TcpClient> tcpClients = new HashMap<>();
    /**
     * Open sockets keyed by the id returned to the page. Clients and servers both take ids from
     * tcpSocketCounter, so an id names at most one socket across the two maps.
     */
    private Map<Integer, TcpServer> tcpServers = new HashMap<>();

    //webview stuff
    private WebAppActivity activity;
    /**
     * Views whose background applyTheme repaints. When this is null, only the system bars are
     * themed.
     */
    private ArrayList<View> views;
    private AppSettings appSettings;
    private InstallReceiver installReceiver;
    private MenuController bannerHolder;
    private InterstitialManager interstitialManager;
    private PremiumHelper billingHelper;

    private Vibrator vibrator;

    //apps paths
    private File appFolder;
    private File audioFolder;
    private String ringtoneName;
    /**
     * Asset path chosen by setRingtone. It is read later, when the user picks ringtone or
     * notification in the dialog.
     */
    private String ringtoneAssetPath;
    /**
     * May be null at construction. The page-facing account methods fetch it again from the
     * activity while it is still null and register the login listener when they get one.
     */
    private AccountManager apeAppsSession;

    //launch file
    private ImportFile launchFile;

    private PrinterService printerService;
    private String printHtml;

    //sensors
    private SensorManager sensorManager;
    private float lastAccelX = 0;
    private float lastAccelY = 0;
    private float lastAccelZ = 0;
    /**
     * The rounded shake score must exceed this value to fire the page callback. The page sets it
     * through setSensorActivation.
     */
    private int sensorThreshold = 3;
    /**
     * While this is false, readings still update the last-sample fields, so turning detection on
     * does not compare against a stale sample.
     */
    private boolean sensorEnabled = false;

    /**
     * Current theme colour as a # colour string, used for dialogs, toasts and banners. It starts
     * as black and setTheme replaces it.
     */
    private String themeColor;

    //photo editor
    private boolean photoEditorSupported = false;

    /**
     * Last socket id handed out. It is pre-incremented, so the first id is 1.
     */
    private int tcpSocketCounter = 0;

    //flash stuff
    private boolean flashOn = false;
    /**
     * Set once a camera lookup or torch switch throws. From then on the flash calls do nothing and
     * report flash as unsupported.
     */
    private boolean flashUnsupported = false;
    private CameraManager cameraManager;
    private String cameraId;

    /**
     * Wires the bridge to its activity and prepares long-lived resources in order: the launch
     * file, the audio cache folder, photo-editor detection, app settings, speech, the sound pool,
     * the accelerometer listener, the rewarded ad and the account listener. When openFileUri is
     * present it becomes the launch file the page can read and write. A uri that cannot be wrapped
     * leaves launchFile null, so the page sees no launch file.
     */
    WebAppInterface(WebAppActivity activity, ArrayList<View> views, File appFolder, Uri openFileUri, InterstitialManager interstitialManager, PremiumHelper billingHelper, MenuController bannerHolder) {
        this.activity = activity;
        this.views = views;
        this.appFolder = appFolder;

        this.interstitialManager = interstitialManager;
        this.billingHelper = billingHelper;
        this.bannerHolder = bannerHolder;

        themeColor = "#000000";

        //check for a launch file
        if(openFileUri != null){
            try {
                launchFile = new ImportFile(openFileUri);
            } catch (Exception e) {
                e.printStackTrace();
                launchFile = null;
            }
        }else{
            launchFile = null;
        }

        //make sure we have the audio folder
        audioFolder = new File(appFolder.getPath() + "/audio");
        // Downloaded remote sounds are looked up in this folder by their last path segment.
        // playRemoteSoundClip, loadSoundClip and loopRemoteAudio play a cached copy when one
        // exists.
        if(!audioFolder.exists()){
            audioFolder.mkdirs();
        }

        //check for photo editor support
        Intent editIntent = new Intent();
        editIntent.setAction(Intent.ACTION_EDIT);
        editIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        editIntent.setType("image/*");
        // supportsPhotoEditor reports this flag. It is computed once here, so an editor installed
        // later is not detected until the bridge is rebuilt.
        if(FileHelper.canHandleIntent(activity, editIntent)){
            photoEditorSupported = true;
        }

        appSettings = ((WebAppApplication)activity.getApplication()).getAppSettings();

        //text to speech
        textToSpeech = new TextToSpeech(activity, this);
        // onInit runs once the engine is ready and attaches the listener that reports finished
        // utterances to the page. The language is set to US English.
        textToSpeech.setLanguage(Locale.US);
        //sounds
        AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
        attrBuilder.setUsage(AudioAttributes.USAGE_GAME);
        attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);

        SoundPool.Builder pBuilder = new SoundPool.Builder();
        // Up to 12 pooled streams can sound at once. SoundPool.play returns 0 when a stream cannot
        // start, and playSoundClip then falls back to MediaPlayer.
        pBuilder.setMaxStreams(12);
        pBuilder.setAudioAttributes(attrBuilder.build());

        soundPool = pBuilder.build();
        soundClips = new ArrayList<SoundClip>();

        //sensors setup
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The listener stays registered for the bridge's whole lifetime and is removed only in
        // onDestroy. sensorEnabled decides whether readings reach the page.
        sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        //preload ad system
        String adKey = activity.getString(R.string.admob_rewarded);
        // A resource value of "0" disables rewarded ads, and TV devices also skip loading. In both
        // cases rewardAdUnitId stays null and no ad is loaded, so showRewardedVideo only shows the
        // no-video toast.
        if(!adKey.contentEquals("0")){
            if(!activity.isTvDevice()){
                rewardAdUnitId = adKey;
                loadRewardedAd();
            }
        }

        apeAppsSession = activity.getApeAppsSession();
        // Registered here, before any page call, so login changes still reach the page and the
        // sync manager.
        registerLoginListener();

        //printer setup
        if(activity.getResources().getBoolean(R.bool.supports_launcher_resource_sharing)){
            // Raw printing depends on this resource. When it is false, printerService stays null
            // and supportsRawPrinting, printRaw and getEncodedPrinterConfig take their fallback
            // paths.
            printerService = new PrinterService();
        }
    }

    /**
     * Replaces the ad controllers after construction. popInterstitial and applyTheme read these
     * fields on every call, so the new controllers take effect immediately.
     */
    public void setAdControllers(MenuController bannerHolder, InterstitialManager interstitialManager) {
        this.interstitialManager = interstitialManager;
        this.bannerHolder = bannerHolder;
    }

    /**
     * Renders printHtml in an off-screen WebView and starts the print job only from
     * onPageFinished, so the print adapter is created from the fully loaded page. Returning false
     * from shouldOverrideUrlLoading keeps any navigation inside this WebView.
     */
    private void printHtmlDocument(){
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                printWebView(view);
            }
        });
        webView.loadDataWithBaseURL(null, printHtml, "text/HTML", "UTF-8", null);
    }

    /**
     * The job name is the app name plus " Document". Default print attributes leave paper and
     * layout to the system print dialog.
     */
    private void printWebView(WebView webView) {
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        printManager.print(activity.getString(R.string.app_name) + " Document", printAdapter, new PrintAttributes.Builder().build());
    }

    /**
     * Serialises bytes for the page as comma-separated decimals. Java bytes are signed, so {72,
     * -1, 0} becomes "72,-1,0", and an empty array becomes "". The argument must not be null.
     */
    private String bytesToCsv(byte[] data){
        Log.d("WAC", "making string");
        StringBuilder sb = new StringBuilder("");
        for(int i = 0; i < data.length; i++){
            if(i > 0){
                sb.append(",");
            }
            sb.append(data[i]);
        }
        Log.d("WAC", "string made");
        return sb.toString();
    }

    // escapes text placed inside a single-quoted javascript string
    private static String escapeJs(String text) {
        if (text == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the added backslashes are not
        // doubled again: it's C:\x becomes it\'s C:\\x. Only these two characters change; newlines
        // pass through unchanged. A null input returns null, which string concatenation turns into
        // the text null.
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Second step of setting a ringtone. Below Android M, or once the app may write system
     * settings, the choice dialog opens at once. Otherwise the system write-settings screen opens
     * for this package, and onActivityResult re-checks canWrite for request 152 before showing the
     * dialog.
     */
    private void checkWriteSettings(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(activity)) {
            setRingtoneAfterPermission();
        } else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 152);
        }
    }

    /**
     * Keeps the sync manager and the page in step with the account session. On login it syncs
     * appFolder and passes the username to the sync manager; on logout it clears the sync user.
     * The page notification is posted with runOnUiThread.
     */
    private AccountManager.LoginStateListener loginListener = new AccountManager.LoginStateListener() {

        @Override
        public void onLoginChanged(final boolean isLoggedIn) {
            String status;
            if(isLoggedIn){
                Log.d("WAC", "NOW LOGGED IN!!! :-)e");
                apeAppsSession.syncCloudFolder(appFolder);
                if(activity.getSyncManager() != null){
                    activity.getSyncManager().setUserId(apeAppsSession.getUsername());
                }
                status = "true";
            }else{
                Log.d("Cloud Sync", "NOT LOGGED IN!!!");
                if(activity.getSyncManager() != null){
                    activity.getSyncManager().setUserId(null);
                }
                status = "false";
            }
            activity.runOnUiThread(() -> notifyLoginStatus(status));
        }

        // status is inserted as a bare JavaScript boolean literal. Afterwards the coin session is
        // refreshed, but only when the session reports that it needs a refresh.
        private void notifyLoginStatus(String status){
            activity.loadJavascript("javascript:wacApeAppsLoginStatusChange(" + status + ");");
            if(apeAppsSession != null && apeAppsSession.needsCoinRefresh()){
                activity.refreshCoinSession();
            }
        }
    };

    /**
     * Called each time apeAppsSession is obtained, here and in the lazy getters below, so the
     * listener is attached to whichever session object is current.
     */
    private void registerLoginListener(){
        if(apeAppsSession != null) {
            apeAppsSession.setLoginListener(loginListener);
        }
    }

    //image dialogs
    private String preparedFinalImageData = null;
    /**
     * Image data waiting for storage permission request 156. onRequestPermissionsResult passes it
     * to EditImageTask once the permission is granted.
     */
    private String editImageData;
    /**
     * Image data waiting for storage permission request 151. SaveImageTask saves it when the
     * permission is granted.
     */
    private String pendingSaveImageData;

    /**
     * onPause sets this only when the loop really was looping, so onResume does not start a loop
     * the page had stopped.
     */
    private boolean loopWasPlaying = false;
    private boolean midiWasPlaying = false;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        // Turns accelerometer samples into a shake score. Z loses one standard gravity when its
        // magnitude exceeds g. The absolute changes of the three axes since the last sample are
        // summed and rounded, then scaled by 0.1 and rounded again. Example: previous (0,0,0),
        // current (12,10,19.81). Z becomes about 10.0, the sum rounds to 32, 3.2 rounds to 3, and
        // with threshold 3 nothing fires. A sum of 35 gives 3.5, which rounds to 4 and calls
        // sakeEventCallback.
        @Override
        public void onSensorChanged(SensorEvent event) {
            float currentAccelX = event.values[0];
            float currentAccelY = event.values[1];
            float currentAccelZ = event.values[2];
            //subtract gravity
            if(currentAccelZ > SensorManager.STANDARD_GRAVITY){
                // Only Z is adjusted, and only beyond ±g. A reading of 9.7 stays 9.7, while 10.3
                // becomes about 0.49, so crossing g itself produces a large delta.
                currentAccelZ = currentAccelZ - SensorManager.STANDARD_GRAVITY;
            }
            if(currentAccelZ < -SensorManager.STANDARD_GRAVITY){
                currentAccelZ = currentAccelZ + SensorManager.STANDARD_GRAVITY;
            }

            float deltaX = Math.abs(lastAccelX - currentAccelX);
            float deltaY = Math.abs(lastAccelY - currentAccelY);
            float deltaZ = Math.abs(lastAccelZ - currentAccelZ);

            float shake = Math.round(deltaX + deltaY + deltaZ);
            float shakeAmount = Math.round((shake * 0.1));
            // The last sample is stored before the enabled check, so turning detection on later
            // compares against a fresh reading.
            lastAccelX = currentAccelX;
            lastAccelY = currentAccelY;
            lastAccelZ = currentAccelZ;

            if(!sensorEnabled){
                return;
            }

            if(shakeAmount > sensorThreshold){
                activity.runOnUiThread(() -> notifyShake());
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        private void notifyShake(){
            activity.loadJavascript("javascript:sakeEventCallback();");
        }
    };

    /**
     * Result of openFile, which the page reads through getOpenedFile after onOpenFileReady.
     * openedFileName carries the requested name across the cloud callback. openedFileFallback
     * holds a cloud copy to use when the local file is missing or empty.
     */
    private String openedFileData = null;
    private String openedFileName = null;
    private String openedFileFallback = null;

    //output uri for saved images
    Uri saveUri = null;

    /**
     * Last value reported by the slider dialog, sent along with wacChoice1 or wacChoice2. It is
     * reset to 0 whenever a dialog opens.
     */
    private int sliderValue = 0;
    /**
     * The open slider dialog. While it is non-null, further showDialogV4 calls are ignored until a
     * result arrives.
     */
    private SendCoinsDialog sliderDialog = null;

    /**
     * Completes work started elsewhere in the bridge, by request code: 152 write-settings, 44
     * share to app, 43 export document, 157 song pick, 9412 workspace folder, 9411 save-as, 9413
     * and 42 imports, 206 image editor, 140 camera or picker. Each block tests its own code, so at
     * most one runs per call. The 152 block ignores resCode and decides by re-reading the
     * permission.
     */
    public void onActivityResult(final int reqCode, int resCode, Intent data) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && reqCode == 152 && Settings.System.canWrite(activity)){
            setRingtoneAfterPermission();
        }

        //share it
        if(reqCode == 44){
            // Reply from an app started by launchApplication with text to share. Any EXTRA_TEXT it
            // returned is stored for getActivityResultData, which hands it out once.
            if(data != null){
                String eData = data.getStringExtra(Intent.EXTRA_TEXT);
                if(eData != null){
                    activityResultData = eData;
                    activity.runOnUiThread(() -> notifyActivityResultReady());
                }
            }
        }

        //save non helios file
        if(reqCode == 43){
            // Location chosen in the create-document picker opened by exportFileBytes.
            // writeNonHeliosFile writes the stored exportBytes there.
            if(data != null){
                Uri mainSaveUri = data.getData();
                if(mainSaveUri != null){
                    writeNonHeliosFile(mainSaveUri);
                }
            }
        }

        //pick song
        if (reqCode == 157 && data != null && data.getData() != null) {
            // Starts the picked song as the background loop, then reads its title tag for the
            // page. A missing title reaches the page as the text null, because escapeJs returns
            // null.
            try {
                pickedSongUri = data.getData();
                new File(pickedSongUri.getPath()).getName();
                loopAudioFromUri(pickedSongUri);
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(activity, data.getData());
                final String songName = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                activity.runOnUiThread(() -> notifyCustomSongPicked(songName));
            } catch (Exception e) {
                e.printStackTrace();
                if (e.getMessage() != null) {
                    trackEvent("Android WAC Error", "onActivityResult BX", e.getMessage(), false);
                }
            }
        }

        //move workspace
        if (reqCode == 9412) {
            // Stores the chosen folder path in prefs and switches appFolder at once, so later
            // saves, listings and opens use it. The page gets workspaceChangeCallback(true), or
            // false when the picker was cancelled.
            if (resCode == Activity.RESULT_OK) {
                Uri treeUri = data.getData();

                SharedPreferences p = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = p.edit();
                editor.putString("custom_app_folder_location", treeUri.getPath());
                editor.apply();

                appFolder = new File(treeUri.getPath());
                if (!appFolder.exists()) {
                    appFolder.mkdirs();
                }

                activity.runOnUiThread(() -> notifyWorkspaceChanged());
            } else {
                activity.runOnUiThread(() -> notifyWorkspaceUnchanged());
            }
        }

        // A save-as location is registered as an ImportFile so the page can later write to it by
        // id.
        if (reqCode == 9411 && resCode == Activity.RESULT_OK) {
            Uri importUri = data.getData();
            handleSaveAsUri(importUri);
        }
        if (reqCode == 9413 && resCode == Activity.RESULT_OK) {
            handleImportUri(data.getData());
        }

        if (reqCode == 42 && resCode == Activity.RESULT_OK) {
            Uri itemUri = data.getData();
            if (itemUri != null) {
                handleImportUri(itemUri);
            }
        }

        // Reads back tmp_edit.png, the file EditImageTask gave the editor as its output, rather
        // than data.getData(); the returned uri only gates this block. The PNG is re-encoded as a
        // URL-encoded base64 data URL in editedImageData, and the page is told through
        // wacInformEditDone.
        if (reqCode == 206 && data != null && (data.getData() != null)) {

            File outFile = new File(activity.getExternalCacheDir(),
                    "tmp_edit.png");
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap editBitmap = BitmapFactory.decodeFile(outFile.getPath(), options);

            if (editBitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                editBitmap
                        .compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] imageByteArray = stream.toByteArray();
                String encodePhoto = Base64.encodeToString(
                        imageByteArray, Base64.DEFAULT);
                // URLEncoder turns base64's '+', '/' and '=' into %2B, %2F and %3D, and the
                // newlines Base64.DEFAULT inserts every 76 characters into %0A. The page must
                // decode the payload before using it.
                try {
                    editedImageData = "data:image/png;base64,"
                            + URLEncoder.encode(encodePhoto,
                            "UTF-8");
                    activity.runOnUiThread(() -> notifyEditDone());
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        trackEvent("Android WAC Error", "onActivityResult", e.getMessage(), false);
                    }
                }
            }
        }

        // Request 140 is the image picker started by pickImageFromCamera. Result code 1336 shows
        // the scanning overlay. 1337 hides it and passes the 'data-from-server' extra to
        // wacImageBackParseFirst. Any other code is treated as a captured image.
        if (reqCode == 140) {

            if (resCode == 1336) {
                activity.runOnUiThread(() -> showScanningWait());
            } else if (resCode == 1337) {
                activity.runOnUiThread(() -> hideScanningWait());
                try {
                    final String progData = "wacImageBackParseFirst('"
                            + escapeJs(data.getExtras().getString("data-from-server")) + "');";

                    activity.runOnUiThread(() -> evalJs(progData));

                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        trackEvent("Android WAC Error", "onActivityResult XX", e.getMessage(), false);
                    }
                }
            } else {
                // A captured image is encoded the same way as the editor result but lands in
                // preparedFinalImageData and is announced with wacImageBack. A null bitmap shows
                // the retry toast instead.
                Bitmap photo = ImagePicker.getBitmapFromResult(activity, resCode, data);
                if (photo != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] imageByteArray = stream.toByteArray();
                    String encodePhoto = Base64.encodeToString(
                            imageByteArray, Base64.DEFAULT);
                    try {
                        preparedFinalImageData = "data:image/png;base64,"
                                + URLEncoder.encode(encodePhoto,
                                "UTF-8");
                        activity.runOnUiThread(() -> notifyImageBack());
                    } catch (Exception e) {
                        if (e.getMessage() != null) {
                            trackEvent("Android WAC Error", "onActivityResult B", e.getMessage(), false);
                        }
                    }
                } else {
                    showToast("Error capturing image, please try again", null, null);
                }
            }
        }
    }

    /**
     * Runs script through the activity's runJavascript, whereas most notifications in this class
     * use loadJavascript.
     */
    private void evalJs(String js) {
        activity.runJavascript(js);
    }

    /**
     * Releases what the constructor and later calls acquired: speech, vibration, the sensor
     * listener, the install receiver and the loop player, then the sound pool. soundPool is null
     * afterwards, so no sound call may run after this.
     */
    public void onDestroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    trackEvent("Android WAC Error", "onDestroy", e.getMessage(), false);
                }
            }
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        if (installReceiver != null) {
            activity.unregisterReceiver(installReceiver);
        }

        //release sound pools
        stopLoop();
        soundPool.release();
        soundPool = null;
    }

    /**
     * Pauses only players that are actually running and records that in the was-playing flags.
     * Location updates are removed, but locationListening stays true so onResume restarts them.
     */
    public void onPause() {
        if (loopPlayer != null) {
            try {
                // Only a player with looping on counts as playing here. If the check throws, the
                // player is treated as unusable and dropped.
                if (loopPlayer.isLooping()) {
                    loopPlayer.pause();
                    loopWasPlaying = true;
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    trackEvent("Android WAC Error", "onPause", e.getMessage(), false);
                }
                loopPlayer = null;
            }
        }
        if (midiPlayer != null) {
            if (midiPlayer.isLooping() || midiPlayer.isPlaying()) {
                midiPlayer.pause();
                midiWasPlaying = true;
            }
        }

        if (locationListening) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Restarts only what onPause paused and clears the flags either way, so a later resume does
     * not restart a loop the page stopped in between.
     */
    public void onResume() {

        if (loopPlayer != null) {
            if (loopWasPlaying) {
                try {
                    loopPlayer.start();
                    loopPlayer.setLooping(true);
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        trackEvent("Android WAC Error", "onResume", e.getMessage(), false);
                    }
                }
            }
            loopWasPlaying = false;
        }
        if (midiPlayer != null) {
            if (midiWasPlaying) {
                try {
                    midiPlayer.start();
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        trackEvent("Android WAC Error", "onResume B", e.getMessage(), false);
                    }
                }
            }
            midiWasPlaying = false;
        }

        if (locationListening) {
            startLocationUpdates();
        }
    }

    /**
     * Requests high-accuracy fixes every second, each forwarded to recieveIntervalLocationData.
     * locationListening is set before the request, so onPause and onResume still cycle updates
     * even if this call throws. Callers must run ensureLocationClient first.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        try {
            locationListening = true;
            LocationRequest request = new LocationRequest();
            request.setInterval(1000);
            request.setFastestInterval(1000);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            locationClient.requestLocationUpdates(request, locationCallback, null);
        } catch (SecurityException ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "startLocationListening", ex.getMessage(), false);
            }
        }
    }

    private void showScanningWait() {
        activity.findViewById(R.id.rlScanningWaitHolder)
                .setVisibility(View.VISIBLE);
    }

    /**
     * Resumes whichever action asked for a permission, by request code: 151 saves
     * pendingSaveImageData, 152 continues setRingtone, 153 reads the last location, 154 starts
     * updates, 142 opens the camera picker, 155 notifies gotCameraPermission, 156 edits
     * editImageData. Only the first result is checked, which for 153 and 154 is coarse location. A
     * denial only logs, for 155, and the page hears nothing back.
     */
    public void onRequestPermissionsResult(final int reqCode, String[] permissions, int[] results) {
        if (reqCode == 151 && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            new SaveImageTask().execute(new String[]{pendingSaveImageData});
        }
        if (reqCode == 152 && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            checkWriteSettings();
        }
        if (reqCode == 153 && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            grabLastLocation();
        }
        if (reqCode == 154 && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
        if (reqCode == 142 && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            pickImageFromCamera();
        }
        if (reqCode == 155) {
            Log.d("WAC", "PERM RESULT");
            if (results.length > 0
                    && results[0] == PackageManager.PERMISSION_GRANTED) {
                notifyCameraPermission();
            } else {
                Log.d("WAC", "DENIED?");
            }
        }
        if (reqCode == 156 && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            new EditImageTask()
                    .execute(new String[]{editImageData});
        }
    }

    private void hideScanningWait() {
        activity.findViewById(R.id.rlScanningWaitHolder)
                .setVisibility(View.GONE);
    }

    /**
     * Delegates to the picker with request code 140, whose result onActivityResult decodes.
     * printerService is passed through as is and may be null.
     */
    public void pickImageFromCamera() {
        ImagePicker.start(activity, printerService, 140);
    }

    public void onStartNative() {

    }

    public void onStopNative() {

    }

    /**
     * Source of ImportFile ids. It starts at 1, so id 0 means an untracked import, and the
     * getImport* methods answer id 0 from the last-import fields.
     */
    private int importIdCounter = 1;
    /**
     * Every tracked import and save-as target, created lazily. Entries are never removed, so an id
     * stays valid for the bridge's lifetime.
     */
    private ArrayList<ImportFile> imports = null;

    /**
     * A document uri the page can read and overwrite by id. The display name is resolved once; if
     * the lookup throws, the text after the last '/' of the uri path is used instead.
     */
    private class ImportFile {
        private ParcelFileDescriptor fileDescriptor;
        private int importId = 0;
        private String importName = null;
        private Uri importUri = null;

        public ImportFile(Uri importUri) {
            this.importUri = importUri;
            importId = importIdCounter++;
            try {
                importName = getFileName(this.importUri);
            } catch (Exception e) {
                e.printStackTrace();
                importName = importUri.getPath().substring(importUri.getPath().lastIndexOf("/") + 1);
            }
        }

        /**
         * Reads the whole document into memory, opening a fresh stream on each call so the bytes
         * reflect the current content.
         */
        public byte[] readBytes() throws IOException {
            InputStream inputStream = activity.getContentResolver().openInputStream(importUri);
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int nextByte;
            while ((nextByte = inputStream.read()) != -1) {
                byteBuffer.write(nextByte);
            }
            inputStream.close();

            return byteBuffer.toByteArray();
        }

        /**
         * Reads text through readStream, which ends every line with \n, so content without a
         * trailing newline gains one.
         */
        public String readText() throws IOException {
            return readStream(activity.getContentResolver().openInputStream(importUri));
        }

        public int getId() {
            return importId;
        }

        public String getName() {
            return importName;
        }

        /**
         * Opens with mode "wt", which truncates the document before writing, so shorter content
         * leaves no old tail. The text is encoded with the platform default charset.
         */
        public void write(final String data) throws IOException {
            fileDescriptor = activity.getContentResolver().openFileDescriptor(importUri, "wt");
            FileOutputStream fileOutputStream = new FileOutputStream(fileDescriptor.getFileDescriptor());
            fileOutputStream.write(data.getBytes());
            fileOutputStream.close();
            fileDescriptor.close();
        }
    }

    //EDIT IMAGE DATA
    private class EditImageTask extends
            AsyncTask<String, Void, File> {
        private String imageData;

        /**
         * Strips the PNG data-URL prefix and turns spaces back into '+', so base64 whose plus
         * signs became spaces still decodes. It then draws the image over white and writes
         * tmp_edit.png to the external cache. Returns null when the file cannot be written.
         */
        @Override
        protected File doInBackground(String... params) {
            imageData = params[0];

            // remove image data tag
            imageData = imageData.replace("data:image/png;base64,", "").replace(" ", "+");

            Bitmap unflattenedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(
                    Base64.decode(imageData.getBytes(), Base64.DEFAULT)));

            Bitmap flattenedBitmap = Bitmap.createBitmap(
                    unflattenedBitmap.getWidth(),
                    unflattenedBitmap.getHeight(), unflattenedBitmap.getConfig());
            // Transparent pixels become white in the saved file, because the source is drawn over
            // a white fill.
            flattenedBitmap.eraseColor(Color.WHITE);
            Canvas canvas = new Canvas(flattenedBitmap);
            File outFile = null;
            canvas.drawBitmap(unflattenedBitmap, 0, 0, null);

            unflattenedBitmap.recycle();

            // save the canvas to a temp file which will be read by the image editor
            File tempFile = new File(activity.getExternalCacheDir(),
                    "tmp_edit.png");
            try {
                FileOutputStream fOut = new FileOutputStream(tempFile);
                flattenedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
                fOut.close();
                outFile = tempFile;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return outFile;
        }

        /**
         * Opens an editor on the temp file for request 206. From Android N onward it passes a
         * FileProvider uri and grants read and write to every matching app, because the editor is
         * given the same file as EXTRA_OUTPUT. Without any handler, only a toast appears.
         */
        @Override
        protected void onPostExecute(File outFile) {

            if (outFile == null) {
                return;
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_EDIT);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri photoURI = FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), outFile);
                intent.setDataAndType(photoURI, "image/*");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    activity.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else {
                intent.setDataAndType(Uri.fromFile(outFile), "image/*");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
            }

            if (FileHelper.canHandleIntent(activity, intent)) {
                activity.startActivityForResult(intent, 206);
            } else {
                if (activity.getString(R.string.current_platform).contentEquals("2")) {
                    showToast("No Image Editor Found!  Try Installing Google Photos.", null, null);
                } else {
                    showToast("No Image Editor Found!", null, null);
                }
            }
        }
    }

    private void notifyEditDone() {
        activity.runJavascript("wacInformEditDone();");
    }

    private void notifyImageBack() {
        activity.runJavascript("wacImageBack()");
    }

    /**
     * Last edited image as a data URL. onActivityResult fills it for request 206, and the page
     * reads it after wacInformEditDone.
     */
    private String editedImageData;

    @JavascriptInterface
    public String getEditedImageData() {
        return editedImageData;
    }

    /**
     * Opens the camera picker at once when camera permission is held, which is always the case
     * below M. Otherwise it requests permission with code 142, and onRequestPermissionsResult
     * opens the picker on grant.
     */
    @JavascriptInterface
    public void pickImage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(activity,
                "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            pickImageFromCamera();
        } else {
            Log.d("WAC", "DO CAM PERMISSION ASK");
            activity.requestPermissions(
                    new String[]{"android.permission.CAMERA"},
                    142);
        }
    }

    /**
     * Returns the current permission state synchronously. When it returns false it has also
     * started request 155, whose grant is reported later through gotCameraPermission.
     */
    @JavascriptInterface
    public boolean checkCameraPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        activity.requestPermissions(new String[]{"android.permission.CAMERA"}, 155);
        return false;
    }

    /**
     * Runs EditImageTask directly when storage writing is allowed. Otherwise the data waits in
     * editImageData until request 156 is granted.
     */
    @JavascriptInterface
    public void editImageFromData(final String imageData) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            new EditImageTask()
                    .execute(new String[]{imageData});
        } else if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            new EditImageTask()
                    .execute(new String[]{imageData});
        } else {
            editImageData = imageData;

            activity.requestPermissions(
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    156);
        }
    }

    @JavascriptInterface
    public String getPlatform() {
        return activity.getString(R.string.current_platform);
    }

    @JavascriptInterface
    public String getFacebookLoggedId() {
        return activity.getFacebookUserId();
    }

    @JavascriptInterface
    public String getFacebookLoggedName() {
        return activity.getFacebookUserName();
    }

    @JavascriptInterface
    public String getFacebookAccessToken() {
        return activity.getFacebookAccessToken();
    }

    /**
     * Legacy-storage devices get a folder dialog. Others get the workspace mover, given the store
     * id, app name and workspace info.
     */
    @JavascriptInterface
    public void moveWorkspace() {
        if (FileHelper.usesLegacyStorage(activity)) {
            FileHelper.showMoveWorkspaceDialog(activity, themeColor);
        } else {
            FileHelper.showWorkspaceMover(activity, appSettings.getStoreId(), activity.getString(R.string.app_name), "Move Workspace", activity.getWorkspaceInfo());
        }
    }

    /**
     * A null directory means the app folder: the local file is deleted and its stored cloud save
     * time is reset to 0, so a later openFile prefers any cloud copy. The cloud delete runs
     * whenever the session is logged in, whatever the directory.
     */
    @JavascriptInterface
    public void deleteFile(String filename, String directory) {
        //delete it locally
        if (directory == null) {
            new File(appFolder + "/" + filename).delete();
            SharedPreferences p = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = p.edit();
            editor.putLong("wac-save-time-" + filename + "-boosh", 0);
            editor.apply();
        }

        //delete it from cloud if possible
        if (apeAppsSession != null && apeAppsSession.isLoggedIn()) {
            apeAppsSession.deleteFile(filename, null, directory);
        }
    }

    /**
     * Null messages are ignored. <br /> tags become line breaks, and the single Ok button only
     * closes the dialog.
     */
    @JavascriptInterface
    public void showAlertWithTitle(String message, String title) {
        if (message == null) {
            return;
        }

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setMessage(message.replace("<br />", "\n"));
        b.setPositiveButton("Ok", null);
        if (title != null) {
            b.setTitle(title);
        }
        b.create().show();
    }

    /**
     * Clears the reward flag before any show, so a dismissal without the reward callback reports
     * false. With no loaded ad the page gets only a toast and no wacRewardDone.
     */
    @JavascriptInterface
    public void showRewardedVideo() {
        rewardEarned = false;
        if (rewardedAd == null) {
            showToast("No video available.", null, null);
            return;
        }
        activity.runOnUiThread(() -> showRewardedAd());
    }

    @JavascriptInterface
    public boolean isRewardedReady() {
        return rewardedReady;
    }

    /**
     * Reads the field once into a local, so the ad that is shown is the one that was checked, even
     * if a callback clears the field in between.
     */
    private void showRewardedAd() {
        RewardedAd ad = rewardedAd;
        if (ad == null) {
            showToast("No video available.", null, null);
            return;
        }
        ad.show(activity, (rewardItem) -> onRewardEarned(rewardItem));
    }

    /**
     * Marks the reward as earned. The page learns of it only after dismissal, through
     * notifyRewardedResult.
     */
    private void onRewardEarned(RewardItem rewardItem){
        Log.d(logTag, "The user earned the reward.");
        rewardEarned = true;
        rewardedReady = false;
    }

    /**
     * Loads the next rewarded ad for rewardAdUnitId. Readiness becomes true only in onAdLoaded,
     * and after a failed load no ad exists until this method runs again, which happens after a
     * dismissal.
     */
    private void loadRewardedAd() {
        rewardEarned = false;
        rewardedReady = false;
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(activity, rewardAdUnitId,
                adRequest, new RewardedAdLoadCallback() {

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(logTag, loadAdError.getMessage());
                        rewardedAd = null;
                        rewardedReady = false;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd loadedAd) {
                        rewardedAd = loadedAd;
                        Log.d(logTag, "onAdLoaded");
                        rewardedReady = true;
                        setAdCallbacks();
                    }
                });
    }

    /**
     * Showing, failing to show and dismissal all clear rewardedAd and readiness, since each ad
     * object is shown once. Only dismissal reports to the page and triggers the next load, through
     * notifyRewardDone.
     */
    private void setAdCallbacks() {
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d(logTag, "Ad was dismissed.");
                rewardedAd = null;
                rewardedReady = false;
                notifyRewardDone();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                Log.d(logTag, "Ad failed to show.");
                rewardedAd = null;
                rewardedReady = false;
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d(logTag, "Ad was shown.");
                rewardedAd = null;
                rewardedReady = false;
            }
        });
    }

    private void notifyRewardDone() {
        activity.runOnUiThread(() -> notifyRewardedResult());
    }

    /**
     * Reports wacRewardDone(true or false) from rewardEarned, resets both flags, then loads a
     * fresh ad.
     */
    private void notifyRewardedResult() {
        if (rewardEarned) {
            activity.loadJavascript("javascript:wacRewardDone(true);");
        } else {
            activity.loadJavascript("javascript:wacRewardDone(false);");
        }

        rewardEarned = false;
        rewardedReady = false;

        loadRewardedAd();
    }

    /**
     * Returns the last scan result from onPortsScanned without clearing it. It is null until a
     * scan has finished.
     */
    @JavascriptInterface
    public String returnAllPorts() {
        return allPortsJson;
    }

    @JavascriptInterface
    public void setWallpaper(final String imageData) {
        new SetWallpaperTask().execute(new String[]{imageData});
    }

    @JavascriptInterface
    public String getPreparedFinalImageData() {
        return preparedFinalImageData;
    }

    //non helios export
    byte[] exportBytes;

    /**
     * Writes exportBytes to the chosen uri, then registers that uri as an ImportFile and reports
     * notifySaveAsDone(id, name) so the page can keep saving to it. A write failure returns
     * without notifying the page.
     */
    private void writeNonHeliosFile(Uri saveAsUri) {
        if (exportBytes == null) {
            return;
        }

        try {
            OutputStream outputStream = activity.getContentResolver().openOutputStream(saveAsUri);
            outputStream.write(exportBytes);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (imports == null) {
            imports = new ArrayList<>();
        }

        Log.d("WAC", "NON-HELIOS SAVE AS DONE!");

        try {
            final ImportFile importFile = new ImportFile(saveAsUri);
            final int importId = importFile.getId();
            imports.add(importFile);
            Log.d("WAC", importFile.getName());
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        activity.runJavascript(
                                "javascript:notifySaveAsDone("
                                        + importId + ",'" + escapeJs(importFile.getName()) + "');");
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast("Import Failed ex9", null, null);
                    }
                }
            });
        } catch (Exception e) {
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "finishNonHeliosExportFromUri", e.getMessage(), false);
            }
            e.printStackTrace();
        }
    }

    /**
     * Without shareText, the package's launch intent is started as is. With it, the intent becomes
     * a text/plain ACTION_SEND started for request 44; any EXTRA_TEXT returned comes back through
     * getActivityResultData.
     */
    @JavascriptInterface
    public void launchApplication(final String packageName, final String shareText) {
        final Intent appStartIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (shareText == null) {
            activity.startActivity(appStartIntent);
        } else {
            appStartIntent.setAction(Intent.ACTION_SEND);
            appStartIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            appStartIntent.setType("text/plain");
            activity.startActivityForResult(appStartIntent, 44);
        }
    }

    private String activityResultData;

    /**
     * Hands out the stored result once. A second call returns null until another result arrives.
     */
    @JavascriptInterface
    public String getActivityResultData() {
        String resultData = activityResultData;
        activityResultData = null;
        return resultData;
    }

    private void notifyActivityResultReady() {
        activity.loadJavascript("javascript:onActivityResultDataReady();");
    }

    @JavascriptInterface
    public boolean supportsTransparency() {
        return activity.supportsTransparency();
    }

    /**
     * True while the page wants location updates. onPause and onResume use it to stop and restart
     * updates without the page's involvement.
     */
    private boolean locationListening = false;
    private FusedLocationProviderClient locationClient;
    /**
     * Receives periodic fixes from startLocationUpdates and forwards each non-null one to
     * recieveIntervalLocationData as latitude, longitude, altitude, bearing and speed.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                if (location != null) {
                    final double latitude = location.getLatitude();
                    final double longitude = location.getLongitude();
                    final double altitude = location.getAltitude();
                    final double bearing = location.getBearing();
                    final double velocity = location.getSpeed();

                    activity.runOnUiThread(() -> notifyIntervalLocation(latitude, longitude, altitude, bearing, velocity));
                }
            }
        }

        private void notifyIntervalLocation(double latitude, double longitude, double altitude, double bearing, double velocity) {
            activity.loadJavascript("javascript:recieveIntervalLocationData("
                    + latitude + "," + longitude + "," + altitude
                    + "," + bearing + "," + velocity + ");");
        }
    };

    /**
     * Creates the fused location client lazily. Every location entry point calls this first, and
     * onPause relies on the client existing whenever locationListening is true.
     */
    private void ensureLocationClient() {
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(activity);
        }
    }

    /**
     * Asks for the cached last fix, with the success listener bound to the activity.
     * onLocationReceived answers with recieveLocationData, or with tryLocationOneMoreTime when no
     * fix is cached.
     */
    @SuppressLint("MissingPermission")
    private void grabLastLocation() {
        try {
            locationClient.getLastLocation().addOnSuccessListener(activity, location -> onLocationReceived(location));
        } catch (SecurityException securityException) {
            if (securityException.getMessage() != null) {
                trackEvent("Android WAC Error", "grabLastLocation", securityException.getMessage(), false);
            }
        }
    }

    private void onLocationReceived(Location location) {
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            double altitude = location.getAltitude();
            double bearing = location.getBearing();
            double velocity = location.getSpeed();

            activity.runOnUiThread(() -> notifyLocation(latitude, longitude, altitude, bearing, velocity));
        } else {
            activity.runOnUiThread(() -> notifyLocationRetry());
        }
    }

    private void notifyLocation(double latitude, double longitude, double altitude, double bearing, double velocity) {
        activity.loadJavascript("javascript:recieveLocationData("
                + latitude + "," + longitude + "," + altitude
                + "," + bearing + "," + velocity + ");");
    }

    private void notifyLocationRetry() {
        activity.loadJavascript("javascript:tryLocationOneMoreTime();");
    }

    /**
     * Extension string from the last legacy-path importFile call, used by handleImportUri to name
     * imports. It is stored exactly as the page passed it, which may be a comma-separated list.
     */
    private String importExtension;

    /**
     * Linear search by id. Returns null when nothing is tracked or the id is unknown.
     */
    private ImportFile findImport(int importId) {
        if (imports == null) {
            return null;
        }
        for (ImportFile importFile : imports) {
            if (importFile.getId() == importId) {
                return importFile;
            }
        }
        return null;
    }

    /**
     * For a tracked id, the document is read fresh and returned as comma-separated bytes. Id 0, an
     * unknown id or a read failure falls back to importBytes from the last content-scheme import.
     */
    @JavascriptInterface
    public String getImportContentBinary(int importId) {
        Log.d("WAC", "BINARY IMPORT BACK");

        if (importId > 0) {
            try {
                ImportFile importFile = findImport(importId);
                if (importFile == null) {
                    Log.d("WAC", "ret a");
                    return bytesToCsv(importBytes);
                }
                Log.d("WAC", "ret b");
                return bytesToCsv(importFile.readBytes());
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    trackEvent("Android WAC Error", "getImportContentBinary", e.getMessage(), false);
                    showToast(e.getMessage(), null, null);
                }
                e.printStackTrace();
            }
        }
        Log.d("WAC", "ret c");
        return bytesToCsv(importBytes);
    }

    /**
     * Same lookup as getImportContentBinary but returns text. The fallback is importContent from
     * the last import.
     */
    @JavascriptInterface
    public String getImportContent(int importId) {
        if (importId > 0) {
            try {
                ImportFile importFile = findImport(importId);
                if (importFile == null) {
                    return importContent;
                }
                return importFile.readText();
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    trackEvent("Android WAC Error", "getImportContent", e.getMessage(), false);
                    showToast(e.getMessage(), null, null);
                }
                e.printStackTrace();
            }
        }
        return importContent;
    }

    @JavascriptInterface
    public String getImportName(int importId) {
        if (importId > 0) {
            try {
                ImportFile importFile = findImport(importId);
                if (importFile == null) {
                    return importName;
                }
                return importFile.getName();
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    trackEvent("Android WAC Error", "getImportName", e.getMessage(), false);
                }
                e.printStackTrace();
            }
        }
        return importName;
    }

    /**
     * Overwrites a tracked document and reports notifySaveImportDataDone(id). An unknown id
     * reports false, ids of 0 or below do nothing, and a write failure is only tracked.
     */
    @JavascriptInterface
    public void saveImportFileData(final String data, final int importId) {
        if (importId > 0) {
            try {
                ImportFile importFile = findImport(importId);
                if (importFile == null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                activity.runJavascript("javascript:notifySaveImportDataDone(false);");
                            } catch (Exception e) {
                                e.printStackTrace();
                                e.printStackTrace();
                            }
                        }
                    });
                    return;
                }
                importFile.write(data);

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            activity.runJavascript("javascript:notifySaveImportDataDone(" + importId + ");");
                        } catch (Exception e) {
                            e.printStackTrace();
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    trackEvent("Android WAC Error", "saveImportFileData", e.getMessage(), false);
                }
            }
        }
    }

    /**
     * The save paths report through here so the page's onSaveDone(callbackID) fires. Posting to
     * the UI thread lets this be called from any thread.
     */
    private void notifySaveDone(final int saveId) {
        activity.runOnUiThread(() -> notifySaveDoneJs(saveId));
    }

    private void notifySaveDoneJs(int saveId) {
        activity.loadJavascript("javascript:onSaveDone(" + saveId + ");");
    }

    /**
     * Requests both coarse and fine location under code 153. Holding coarse permission is enough
     * to read the last location directly.
     */
    @JavascriptInterface
    public void getCurrentLocation() {
        ensureLocationClient();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            grabLastLocation();
        } else {
            activity.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 153);
        }
    }

    /**
     * Same permission rule as getCurrentLocation, but grants under code 154 start continuous
     * updates.
     */
    @JavascriptInterface
    public void listenForLocation() {
        ensureLocationClient();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        } else {
            activity.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 154);
        }
    }

    /**
     * Clears the flag before removing updates, so onResume does not restart them.
     */
    @JavascriptInterface
    public void stopLocationListening() {
        if (locationListening) {
            locationListening = false;
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * The threshold is compared against the rounded score in the sensor listener, so a threshold
     * of 3 needs a score of 4 or more.
     */
    @JavascriptInterface
    public void setSensorActivation(boolean enabled, int threshold) {
        sensorEnabled = enabled;
        sensorThreshold = threshold;
        activity.refreshPremiumStatus();
    }

    @JavascriptInterface
    public void exportFileBytes(String filename, byte[] fileData) {
        Log.d("WAC Interface", "GOT BYTE CONTENT");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P && FileHelper.usesLegacyStorage(activity)) {
            //older - save it to app folder and notify user of file location
            try {
                // The same temp file is reused and overwritten on every export.
                File f = new File(appFolder + "/tmpexport.tmp");
                if (!f.exists()) {
                    f.createNewFile();
                }
                FileOutputStream fo = new FileOutputStream(f);
                fo.write(fileData);
                fo.flush();
                fo.close();

                FileHelper.exportFile(activity, filename, themeColor, null, f, activity
                        .getString(R.string.wac_file_provider));

            } catch (Exception e) {
                if (e.getMessage() != null) {
                    trackEvent("Android WAC Error", "exportFileBytes", e.getMessage(), false);
                }
                showToast("Unable to save file!", null, null);
            }
            return;
        }
        try {
            exportBytes = fileData;
            Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            if (filename == null) {
                saveIntent.setType("*/*");
            } else {
                saveIntent.setType(MimeTypes.getMimeType(filename));
                saveIntent.putExtra(Intent.EXTRA_TITLE, filename);
            }
            saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(saveIntent, 43);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * String content is encoded with the platform default charset, then exported through the byte
     * route.
     */
    @JavascriptInterface
    public void exportFile(String filename, String content) {
        exportFileBytes(filename, content.getBytes());
    }

    /**
     * With legacy storage below Android P, the extension list is split on commas, trimmed and
     * stripped of dots for FileHelper's dialog, so ".txt, .csv" gives txt and csv. Newer devices
     * use the system document picker, which completes through request 42.
     */
    @JavascriptInterface
    public void importFile(String extension, boolean strict) {
        if (FileHelper.usesLegacyStorage(activity)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

            importExtension = extension;

            ArrayList<String> formats = new ArrayList<>();

            String[] typeParts = extension.split(",");

            for (String typePart : typeParts) {
                formats.add(typePart.trim().replace(".", ""));
            }

            FileHelper.showImportDialog(activity, themeColor, formats);
        } else {
            openDocumentPicker(extension, strict);
        }
    }

    /**
     * Gets the session lazily. Without a session the page gets
     * apeCoinCallbackXfer(requestID,false,0) at once; otherwise the answer comes when the balance
     * fetch calls back.
     */
    @JavascriptInterface
    public void refreshCoinBalance(final int requestID){
        if (apeAppsSession == null) {
            apeAppsSession = activity.getApeAppsSession();
            registerLoginListener();
        }
        if (apeAppsSession == null) {
            sendCoinResult(requestID, false, 0);
            return;
        }
        apeAppsSession.fetchBalance((success, totalCoins) -> sendCoinResult(requestID, success, totalCoins));
    }

    /**
     * Posts every coin reply to the UI thread as apeCoinCallbackXfer(requestID, true or false,
     * totalCoins).
     */
    private void sendCoinResult(int requestID, boolean success, final int totalCoins){
        final String successStr = success ? "true" : "false";
        activity.runOnUiThread(() -> notifyCoinCallbackXfer(requestID, successStr, totalCoins));
    }

    private void notifyCoinCallbackXfer(int requestID, final String result, final int totalCoins){
        activity.loadJavascript("javascript:apeCoinCallbackXfer(" + requestID + "," + result + "," + totalCoins + ");");
    }

    @JavascriptInterface
    public void spendApeCoins(final int amount, final String productID, final int requestID) {
        if (apeAppsSession == null) {
            apeAppsSession = activity.getApeAppsSession();
            registerLoginListener();
        }
        if (apeAppsSession == null) {
            sendCoinResult(requestID, false, 0);
            return;
        }
        apeAppsSession.purchaseItem(amount, productID, (success, totalCoins) -> sendCoinResult(requestID, success, totalCoins));
    }

    @JavascriptInterface
    public void sendApeCoins(final String productID, final int requestID) {
        if (apeAppsSession == null) {
            apeAppsSession = activity.getApeAppsSession();
            registerLoginListener();
        }
        if (apeAppsSession == null) {
            sendCoinResult(requestID, false, 0);
            return;
        }
        apeAppsSession.sendCoins(productID, (success, totalCoins) -> sendCoinResult(requestID, success, totalCoins));
    }

    /**
     * Inventory replies use the same JS callback but carry a quoted string: the fetched data with
     * true when it is non-blank, otherwise '[]' with false.
     */
    @JavascriptInterface
    public void queryCoinPurchases(final int requestID){
        if (apeAppsSession == null) {
            apeAppsSession = activity.getApeAppsSession();
            registerLoginListener();
        }
        if (apeAppsSession == null) {
            activity.runOnUiThread(() -> notifyCoinsFailed(requestID));
            return;
        }
        apeAppsSession.fetchInventory(new AccountManager.StringCallback() {
            @Override
            public void onResult(String data) {
                if(data != null && data.trim().length() != 0){
                    activity.runOnUiThread(() -> notifyData(requestID, data));
                    return;
                }
                activity.runOnUiThread(() -> notifyEmpty(requestID));
            }

            private void notifyEmpty(int requestID){
               activity.loadJavascript("javascript:apeCoinCallbackXfer(" + requestID + ",false,'[]');");
            }

            private void notifyData(int requestID, String data){
                activity.loadJavascript("javascript:apeCoinCallbackXfer(" + requestID + ",true,'" + data + "');");
            }
        });
    }

    private void notifyCoinsFailed(int requestID){
        activity.loadJavascript("javascript:apeCoinCallbackXfer(" + requestID + ",false,'[]');");
    }

    /**
     * Opens the coin purchase flow with the session's two id strings. It does nothing when there
     * is no session or no billing helper.
     */
    @JavascriptInterface
    public void presentApeCoinPurchaseFlow() {
        if (apeAppsSession == null) {
            apeAppsSession = activity.getApeAppsSession();
            registerLoginListener();
        }
        if (apeAppsSession == null) {
            return;
        }
        if (billingHelper == null) {
            return;
        }
        String accountId = apeAppsSession.getSessionIdA();
        String accountToken = apeAppsSession.getSessionIdB();
        billingHelper.openPurchase(accountId, accountToken);
    }

    @JavascriptInterface
    public boolean isApeAppsLoggedIn() {
        if (apeAppsSession == null) {
            apeAppsSession = activity.getApeAppsSession();
            registerLoginListener();
        }
        if (apeAppsSession == null) {
            return false;
        }
        return apeAppsSession.isLoggedIn();
    }

    @JavascriptInterface
    public String getApeAppsCreds() {
        if (apeAppsSession == null) {
            apeAppsSession = activity.getApeAppsSession();
            registerLoginListener();
        }
        if (apeAppsSession == null) {
            return null;
        }
        return apeAppsSession.getSessionJson();
    }

    @JavascriptInterface
    public String getApeAppsProfile() {
        if (apeAppsSession == null) {
            apeAppsSession = activity.getApeAppsSession();
            registerLoginListener();
        }
        if (apeAppsSession == null) {
            return null;
        }
        return apeAppsSession.getAccountJson();
    }

    @JavascriptInterface
    public void exitWithResult(String resultData) {
        activity.exitWithResult(resultData);
    }

    /**
     * A missing launch file reads as an empty name; doesLaunchFileExist tells that case apart.
     */
    @JavascriptInterface
    public String getLaunchFileName() {
        if (launchFile == null) {
            return "";
        }
        Log.d("Web App Core", "Returning launch file name: " + launchFile.getName());
        return launchFile.getName();
    }

    @JavascriptInterface
    public String openLaunchFile() {
        if (launchFile == null) {
            return "";
        }

        String content = "";

        try {
            content = launchFile.readText();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "openLaunchFile", e.getMessage(), false);
            }
        }

        return content;
    }

    /**
     * Any failure while reading, including having no launch file, yields an empty string.
     */
    @JavascriptInterface
    public String openLaunchFileBinary() {
        String content;
        try {
            content = bytesToCsv(launchFile.readBytes());
        } catch (Exception e) {
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "openLaunchFileBinary", e.getMessage(), false);
            }
            content = "";
        }
        return content;
    }

    /**
     * Overwrites the launch document in place through ImportFile.write, which truncates it first.
     */
    @JavascriptInterface
    public void saveLaunchFile(String data) {
        if (launchFile == null) {
            Log.d("WebAppCore", "NO LAUNCH FILE!");
            return;
        }
        try {
            launchFile.write(data);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "saveLaunchFile", e.getMessage(), false);
            }
            e.printStackTrace();
        }
    }

    /**
     * Drops the launch file both here and in the activity, so later launch-file calls find none.
     */
    @JavascriptInterface
    public void clearOutLaunchFile() {
        launchFile = null;
        activity.clearLaunchFile();
    }

    @JavascriptInterface
    public boolean doesLaunchFileExist() {
        if (launchFile != null) {
            Log.d("Web App Core", "Returning launch file exists!");
            return true;
        }
        Log.d("Web App Core", "Returning launch file DOES NOT exist!");
        return false;
    }

    @JavascriptInterface
    public boolean isChatOpen() {
        boolean status = false;

        try {
            status = activity.isChatOpen();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "isChatOpen", e.getMessage(), false);
            }
        }

        return status;
    }

    @JavascriptInterface
    public boolean supportsPhotoEditor() {
        return photoEditorSupported;
    }

    @JavascriptInterface
    public String getWebAppId() {
        return activity.getString(R.string.web_app_server_id);
    }

    @JavascriptInterface
    public String getWacVersion() {
        return activity.getString(R.string.web_app_core);
    }

    @JavascriptInterface
    public String getApeMarketId() {
        return activity.getString(R.string.ape_market_id);
    }

    @JavascriptInterface
    public String getDeviceName() {
        return Build.MODEL;
    }

    @JavascriptInterface
    public boolean getIsTvDevice() {
        return activity.isTvDevice();
    }

    @JavascriptInterface
    public String getAppThemeStyle() {
        return activity.getString(R.string.app_theme_style);
    }

    @JavascriptInterface
    public String getExternalParameter() {
        return activity.getExternalParameter();
    }

    /**
     * Returns false once a torch error has occurred, or below Android M where setTorchMode is
     * unavailable. Otherwise it reports the camera-flash system feature.
     */
    @JavascriptInterface
    public boolean isFlashSupported() {
        if (flashUnsupported) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @JavascriptInterface
    public boolean isFlashOn() {
        return flashOn;
    }

    /**
     * Uses the first camera id and switches the torch only when the requested state differs from
     * flashOn, so repeated calls do nothing. Any failure, in the lookup or the switch, marks flash
     * unsupported permanently and resets flashOn.
     */
    @JavascriptInterface
    public void setFlash(boolean flashOn) {
        if (flashUnsupported) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (cameraManager == null) {
            cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            try {
                // Takes index 0. A device with no cameras throws here and ends up in the catch.
                cameraId = cameraManager.getCameraIdList()[0];
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    trackEvent("Android WAC Error", "setFlash", e.getMessage(), false);
                }
                flashUnsupported = true;
                cameraManager = null;
                this.flashOn = false;
            }
        }
        try {
            if (flashOn && !this.flashOn) {
                cameraManager.setTorchMode(cameraId, true);
                this.flashOn = true;
            }

            if (!flashOn && this.flashOn) {
                cameraManager.setTorchMode(cameraId, false);
                this.flashOn = false;
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "setFlash B", e.getMessage(), false);
            }
            flashUnsupported = true;
            cameraManager = null;
            this.flashOn = false;
        }
    }

    @JavascriptInterface
    public int getHostVersion() {
        return 7;
    }

    @JavascriptInterface
    public boolean getUsesToolbar() {
        if (activity.getResources().getString(R.string.use_toolbar).contentEquals("1")) {
            return true;
        }
        return false;
    }

    @JavascriptInterface
    public boolean getAllowInlineMenu() {
        if (activity.getResources().getString(R.string.allow_inline_menu).contentEquals("1")) {
            return true;
        }
        return false;
    }

    /**
     * A toolbar build always hides the menu; otherwise the native_hide_menu resource decides.
     */
    @JavascriptInterface
    public boolean getHidesMenu() {
        Resources resources = activity.getResources();
        String useToolbar = resources.getString(R.string.use_toolbar);
        if (useToolbar.contentEquals("1")) {
            return true;
        }
        return resources.getBoolean(R.bool.native_hide_menu);
    }

    /**
     * Looks up a string resource by name at runtime. An unknown name resolves to id 0, and
     * getString then throws.
     */
    @JavascriptInterface
    public String getPackageString(String stringName) {
        String packageName = activity.getPackageName();
        int resId = activity.getResources()
                .getIdentifier(stringName, "string", packageName);
        return activity.getString(resId);
    }

    private void runJs(String js) {
        activity.loadJavascript(js);
    }

    private void applyPrefs(SharedPreferences p) {
        activity.applyPreferences(p);
    }

    /**
     * Colours the system bars unless the device is a TV or the app is transparent, then paints the
     * views. Transparent mode clears them and sets a black banner; opaque mode uses ThemeHelper's
     * background for themeColor and a themeColor banner. Banners are recoloured only for
     * non-premium builds whose demo_mode and disable_banners resources are both "N", and only when
     * bannerHolder exists.
     */
    private void applyTheme(String themeColor) {
        if (!activity.isTvDevice() && !activity.supportsTransparency()) {
            ThemeHelper.applySystemBars(activity, themeColor);
        }

        if (views == null) {
            return;
        }

        if (activity.supportsTransparency()) {
            for (int x = 0; x < views.size(); x++) {
                views.get(x).setBackgroundColor(Color.TRANSPARENT);
            }
            if (!getIsPremium()
                    && activity.getString(R.string.demo_mode).contentEquals("N")
                    && activity.getString(R.string.disable_banners).contentEquals("N")) {
                if (bannerHolder != null) {
                    bannerHolder.setBannerColor("#000000");
                }
            }
        } else {
            for (int x = 0; x < views.size(); x++) {
                views.get(x).setBackgroundColor(Color.parseColor(ThemeHelper.getBackgroundColor(themeColor)));
            }
            if (!getIsPremium()
                    && activity.getString(R.string.demo_mode).contentEquals("N")
                    && activity.getString(R.string.disable_banners).contentEquals("N")) {
                if (bannerHolder != null) {
                    bannerHolder.setBannerColor(themeColor);
                }
            }
        }
    }

    /**
     * Sends a legacy launcher shortcut broadcast. The shortcut reopens WebAppActivity with the
     * page's data in the wac_shortcut_intent extra. It uses the asset icon when that loads,
     * otherwise the app's launcher icon.
     */
    @JavascriptInterface
    public void createShortcut(String shortcutName, String data, String iconPath) {
        Intent shortcutIntent = new Intent(activity, WebAppActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        Intent actionIntent = new Intent();

        actionIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutName);
        Bitmap iconBitmap = loadAssetIcon(iconPath);

        if (iconBitmap == null) {
            actionIntent
                    .putExtra(
                            Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                            Intent.ShortcutIconResource
                                    .fromContext(
                                            activity,
                                            R.mipmap.ic_launcher));
            Log.d("Web App Core", "using normal icon");
        } else {
            actionIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, iconBitmap);
        }
        shortcutIntent.putExtra("wac_shortcut_intent", data);

        actionIntent
                .setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        actionIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

        activity.sendBroadcast(actionIntent);
    }

    /**
     * Loads html5/app/<assetPath> from assets and scales it to a square of the system app-icon
     * size. A missing or undecodable asset returns null, and createShortcut then uses the launcher
     * icon.
     */
    private Bitmap loadAssetIcon(String assetPath) {
        AssetManager assetManager = activity.getAssets();
        try {
            InputStream istr = assetManager.open("html5/app/" + assetPath);
            if (istr != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(istr);

                if (bitmap != null) {
                    int launcherSize = (int) activity.getResources()
                            .getDimension(android.R.dimen.app_icon_size);
                    return Bitmap.createScaledBitmap(bitmap,
                            launcherSize, launcherSize, true);
                }
            }
            return null;
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "getAssetIcon", ex.getMessage(), false);
            }
            return null;
        }
    }

    /**
     * A package counts as installed when getPackageInfo succeeds; NameNotFoundException is the
     * not-installed answer.
     */
    @JavascriptInterface
    public boolean isPackageInstalled(String packageName) {
        PackageManager pm = activity.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @JavascriptInterface
    public void uninstallApplication(String packageName) {
        Uri uri = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(
                Intent.ACTION_DELETE, uri);
        activity.startActivity(uninstallIntent);
    }

    @JavascriptInterface
    public String getLocalIp() {
        return PortScanner.getLocalIp();
    }

    /**
     * Opens a server socket and, unless it reports an error, assigns the next id, stores it and
     * starts TcpMessageTask to listen in the background. On error nothing is stored and the page
     * gets no callback.
     */
    @JavascriptInterface
    public void createTcpSocket(int port) {
        TcpServer tcpServer = new TcpServer(port);
        if (!tcpServer.hasError()) {
            tcpServer.setId(++tcpSocketCounter);

            tcpServers.put(tcpSocketCounter, tcpServer);

            new TcpMessageTask().execute(new TcpServer[]{tcpServer});

            activity.runOnUiThread(() -> notifyTcpCreated());
        }
    }

    /**
     * Sends tcpSocketCounter, the last id assigned.
     */
    private void notifyTcpCreated() {
        activity.loadJavascript("javascript:wacTcpSocketCreated(" + tcpSocketCounter + ");");
    }

    /**
     * Connects a client, assigns the next shared id and starts a reader thread. The page's
     * clientCallbackPort is echoed back with the id so the page can match the reply to its
     * request. Received messages go to wacRecieveSocketMessage.
     */
    @JavascriptInterface
    public void connectToTcpServer(String ip, int port, int clientCallbackPort) {
        TcpClient tcpClient = new TcpClient(ip, port);
        if (!tcpClient.hasError()) {
            tcpClient.setId(++tcpSocketCounter);
            tcpClients.put(tcpSocketCounter, tcpClient);
            tcpClient.setMessageListener((id, message, serverIp) -> sendSocketMessageToJs(id, message, serverIp));
            new TcpServer.ClientThread(tcpClient).start();
            activity.runOnUiThread(() -> notifyTcpConnected(clientCallbackPort));
        }
    }

    private void notifyTcpConnected(int clientCallbackPort) {
        activity.loadJavascript("javascript:wacTcpSocketConnected(" + tcpSocketCounter + "," + clientCallbackPort + ");");
    }

    /**
     * Both strings are escaped because they go inside single-quoted JS literals. The callback can
     * arrive on the reader thread, hence the post to the UI thread.
     */
    private void sendSocketMessageToJs(int socketId, String message, String serverIp) {
        final String js = "javascript:wacRecieveSocketMessage(" + socketId + ",'" + escapeJs(message) + "','" + escapeJs(serverIp) + "');";
        activity.runOnUiThread(() -> runJs(js));
    }

    /**
     * Runs a server's blocking listen loop in the background. Each message is published as
     * progress and delivered to the page with the server's id and the sending client's id.
     */
    private class TcpMessageTask extends AsyncTask<TcpServer, String, TcpServer> {

        private TcpServer socket;

        @Override
        protected TcpServer doInBackground(TcpServer... params) {
            socket = params[0];
            socket.setMessageListener((message, clientId) -> publishMessage(message, clientId));
            socket.listen();

            return socket;
        }

        private void publishMessage(String message, String clientId) {
            publishProgress(new String[]{message, clientId});
        }

        @Override
        protected void onProgressUpdate(final String... values) {
            super.onProgressUpdate(values);

            activity.runOnUiThread(() -> sendSocketMessage(values));
        }

        private void sendSocketMessage(String[] values) {
            String message = escapeJs(values[0]);
            String clientId = escapeJs(values[1]);
            String exec = "javascript:wacRecieveSocketMessage(" + socket.getId() + ",'" + message + "','" + clientId + "');";
            activity.loadJavascript(exec);
        }
    }

    /**
     * Clients are checked first. An id found in neither map is ignored.
     */
    @JavascriptInterface
    public void closeTcpSocket(int socketId) {
        if (tcpClients.containsKey(socketId)) {
            tcpClients.get(socketId).close();
            tcpClients.remove(socketId);
        } else if (tcpServers.containsKey(socketId)) {
            tcpServers.get(socketId).close();
            tcpServers.remove(socketId);
        }
    }

    /**
     * For a server, the message is sent with sender "server" to targetId. Unknown ids are ignored.
     */
    @JavascriptInterface
    public void sendTcpSocketMessage(int socketId, String message, String targetId) {
        if (tcpClients.containsKey(socketId)) {
            tcpClients.get(socketId).send(message);
        } else if (tcpServers.containsKey(socketId)) {
            tcpServers.get(socketId).send(message, "server", targetId);
        }
    }

    /**
     * Only toolbar builds that are not running on a TV have an action-bar title to set.
     */
    @JavascriptInterface
    public void setTitle(final String title) {
        if (activity.getString(R.string.use_toolbar).contentEquals("1")
                && !activity.isTvDevice()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.getSupportActionBar().setTitle(title);
                }
            });
        }
    }

    /**
     * Shows the action bar again on toolbar builds, then hides the splash; showSplash does the
     * reverse.
     */
    @JavascriptInterface
    public void clearSplash() {
        Log.d("WAC", "CLEAR SPLASH!");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (activity.getString(R.string.use_toolbar).contentEquals("1")) {
                    ActionBar actionBar = activity.getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.show();
                    }
                }
                activity.hideSplash();
            }
        });
    }

    @JavascriptInterface
    public void showSplash(final String imageName) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (activity.getString(R.string.use_toolbar).contentEquals("1")) {
                    ActionBar actionBar = activity.getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.hide();
                    }
                }
                activity.showSplash(imageName);
            }
        });
    }

    @JavascriptInterface
    public void setSplashImage(final String imageName) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.setSplashImage(imageName);
            }
        });
    }

    @JavascriptInterface
    public void setPremiumText(final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.setPremiumText(message);
            }
        });
    }

    @JavascriptInterface
    public void setCategoryText(final String catID, final String categoryText) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.setCategoryText(catID, categoryText);
            }
        });
    }

    /**
     * Refreshes premium status first, since applyTheme reads it. On toolbar builds not running on
     * a TV with theme style "1", the page's colour is replaced by #222222 in system dark mode or
     * #ffffff otherwise. The colour is applied on the UI thread. Prefs are written and re-applied
     * only when the colour differs from the stored app_theme, which defaults to #000000.
     */
    @JavascriptInterface
    public void setTheme(String themeColor) {
        //double checks for premium status
        activity.refreshPremiumStatus();

        //handle transparent theme extra
        if (activity.getString(R.string.use_toolbar).contentEquals("1") && !activity.isTvDevice()
                && getAppThemeStyle().contentEquals("1")) {
            if (getSystemDark()) {
                themeColor = "#222222";
            } else {
                themeColor = "#ffffff";
            }
        }

        this.themeColor = themeColor;

        // The activity keeps its own copy of the colour for its UI.
        activity.themeColor = themeColor;
        final String appliedColor = themeColor;
        activity.runOnUiThread(() -> applyTheme(appliedColor));

        //load the prefs
        SharedPreferences p = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        if (appliedColor.contentEquals(p.getString("app_theme", "#000000"))) {
            return;
        }

        SharedPreferences.Editor editor = p.edit();
        editor.putString("app_theme", appliedColor);
        editor.apply();

        activity.runOnUiThread(() -> applyPrefs(p));
    }

    @JavascriptInterface
    public void resetToolbar() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.resetToolbar();
            }
        });
    }

    @JavascriptInterface
    public void addToolbarItem(final String itemID, final String label, final String iconName, final boolean checkable) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.addToolbarItem(itemID, label, iconName, checkable);
            }
        });
    }

    @JavascriptInterface
    public void addNavbarItem(final String itemID, final String label, final String imagePath, final String url) {
        addNavbarItem(itemID, label, imagePath, url, false);
    }

    @JavascriptInterface
    public void addNavbarItem(final String itemID, final String label, final String imagePath, final String url, final boolean newWindow) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.addNavbarItem(itemID, label, imagePath, url, newWindow);
            }
        });
    }

    @JavascriptInterface
    public void clearNavbar() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.clearNavbar();
            }
        });
    }

    @JavascriptInterface
    public boolean getDidRecoverFromCrash() {
        return activity.didRecoverFromCrash();
    }

    @JavascriptInterface
    public void logError(String message, String url, String lineNumber) {
        activity.logJsError(message, url, lineNumber);
    }

    @JavascriptInterface
    public boolean getIsPremium() {
        return activity.isPremium();
    }

    @JavascriptInterface
    public boolean getIsKidGloves() {
        return activity.isKidGloves();
    }

    @JavascriptInterface
    public void aleartAppIsRunning() {
        activity.setAppRunning(true);
    }

    /**
     * Starts the upgrade at the premium price. When settings exist and the user is logged in, the
     * auth key and session credentials are passed too; otherwise all four are null.
     */
    @JavascriptInterface
    public void goPremium() {
        activity.onPremiumRequested();
        if(appSettings != null){
            if(apeAppsSession != null && apeAppsSession.isLoggedIn()){
                billingHelper.startUpgrade(activity.getString(R.string.premium_price), appSettings.getAuthKey(),
                        apeAppsSession.getSessionIdA(), apeAppsSession.getSessionIdB(), apeAppsSession.getApiKey());
                return;
            }
        }
        billingHelper.startUpgrade(activity.getString(R.string.premium_price), null, null, null, null);
    }

    @JavascriptInterface
    public String getAppName() {
        return activity.getString(R.string.app_name);
    }

    @JavascriptInterface
    public String getAppVersion() {
        return activity.getAppVersion();
    }

    /**
     * The message doubles as the utterance id, so wacOnTtsDone gets the spoken text back.
     * QUEUE_FLUSH cuts off anything still being spoken.
     */
    @JavascriptInterface
    public void doTTS(String message) {
        try {
            textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null, message);
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void stopTTS() {
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
    }

    /**
     * Shows a single slider-capable dialog and ignores calls while one is open. Buttons, icon and
     * slider are configured in the show listener, once the dialog exists. The slider appears only
     * when sliderMax > 0. Its moves go to wacSliderCallback, and the final value is sent with the
     * chosen button.
     */
    @JavascriptInterface
    public void showDialogV4(String message, String title, String button1Label, String button2Label,
                             String button1Extra, String button2Extra, String iconName, int sliderMin, int sliderMax,
                             int sliderStep, String sliderFormat) {
        if (sliderDialog != null) {
            return;
        }
        if (iconName != null) {
            Log.d("THEICON", iconName);
        }
        if (message != null) {
            message = message.replaceAll("<br />", "\n");
        }
        sliderValue = 0;

        sliderDialog = SendCoinsDialog.newInstance(title, message, activity.isSystemDark(), themeColor);
        sliderDialog.setCancelable(false);
        sliderDialog.setActionListener(result -> onDialogSliderResult(result));
        sliderDialog.setAmountListener(value -> onSliderChanged(value));
        sliderDialog.setShowListener(() -> configureSliderDialog(button1Label, button1Extra, button2Label, button2Extra,
                iconName, sliderMax, sliderMin, sliderStep, sliderFormat));

        sliderDialog.show(activity.getSupportFragmentManager(), "dialogv4");
    }

    /**
     * With no labels, a plain Ok button tagged "ok" is added, and onDialogSliderResult sends no JS
     * callback for it. An icon name is used only when it is longer than one character after
     * trimming.
     */
    private void configureSliderDialog(String button1Label, String button1Extra, String button2Label, String button2Extra,
                                       String iconName, int sliderMax, int sliderMin, int sliderStep, String sliderFormat){
        if (button1Label != null) {
            sliderDialog.addButton(button1Label, button1Extra, "op1");
        }
        if (button2Label != null) {
            sliderDialog.addButton(button2Label, button2Extra, "op2");
        }
        if (button1Label == null && button2Label == null) {
            sliderDialog.addButton("Ok", null, "ok");
        }
        if (iconName != null && iconName.trim().length() > 1) {
            sliderDialog.setIcon(iconName);
        }
        if (sliderMax > 0) {
            sliderDialog.setupSlider(sliderMin, sliderMax, sliderStep, sliderFormat);
        }
    }

    /**
     * Clears sliderDialog before reporting, so the page can open the next dialog from its
     * callback. "op1" and "op2" map to wacChoice1 and wacChoice2 with sliderValue; null and "ok"
     * report nothing.
     */
    private void onDialogSliderResult(String result) {
        //dialog is done!
        try {
            sliderDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        sliderDialog = null;

        if (result == null) {
            return;
        }
        if (result.contentEquals("op1")) {
            activity.loadJavascript("javascript:wacChoice1(" + sliderValue + ");");
        }
        if (result.contentEquals("op2")) {
            activity.loadJavascript("javascript:wacChoice2(" + sliderValue + ");");
        }
    }

    private void onSliderChanged(int value) {
        sliderValue = value;
        activity.loadJavascript("javascript:wacSliderCallback(" + value + ");");
    }

    /**
     * Ignored when no dialog is open or the text is null. The dialog update runs on the UI thread.
     */
    @JavascriptInterface
    public void setDialogSliderText(final String newSliderText) {
        if(newSliderText == null || sliderDialog == null){
            return;
        }

        activity.runOnUiThread(new Runnable() {
            public void run() {
                try{
                    sliderDialog.setSliderText(newSliderText);
                } catch (Exception ex){
                    if(ex.getMessage() != null) {
                        trackEvent("Android WAC Error", "setDialogSliderText", ex.getMessage(), false);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void addNativeListItem(String image, String label, String subLabel, String description, String action1, String action2, String tag) {
        if (image != null) {
            if (!image.startsWith("http") && !image.startsWith("data")) {
                image = "assets://html5/app/" + image;
            }
        }

        if (description != null) {
            description = description.replace("<br />", "\n");
        }

        lastListItem = new CoinListItem(image, label, subLabel, description, action1, action2, null, tag);

        nativeListItems.add(lastListItem);
    }

    private CoinListItem lastListItem;

    /**
     * Same as addNativeListItem, plus an indent level on the item.
     */
    @JavascriptInterface
    public void addNativeListItemV4(String image, String label, String subLabel, String description, String action1,
                                    String action2, String tag, int indentLevel) {
        if (image != null) {
            if (!image.startsWith("http") && !image.startsWith("data")) {
                image = "assets://html5/app/" + image;
            }
        }

        if (description != null) {
            description = description.replace("<br />", "\n");
        }

        CoinListItem coinListItem = new CoinListItem(image, label, subLabel, description, action1, action2, null, tag);

        coinListItem.setIndentLevel(indentLevel);
        lastListItem = coinListItem;

        nativeListItems.add(coinListItem);
    }

    /**
     * Ignored until an item has been added. Icon paths follow the same assets-prefix rule as list
     * images.
     */
    @JavascriptInterface
    public void addOverflowToLastListItem(String label, String action, String actionTag, String iconName) {
        if (lastListItem == null) {
            return;
        }
        if (iconName != null) {
            if (!iconName.startsWith("http") && !iconName.startsWith("data")) {
                iconName = "assets://html5/app/" + iconName;
            }
        }
        OverflowItem overflowItem = new OverflowItem(label, action, actionTag, iconName);
        lastListItem.addOverflowItem(overflowItem);
    }

    private ArrayList<CoinListItem> nativeListItems;

    @JavascriptInterface
    public void beginNativeListDump() {
        nativeListItems = new ArrayList<>();
    }

    /**
     * Shows the collected items. A selection calls wacListCallback with the item's tag inserted
     * unquoted, so tags are read as JS expressions such as numbers; dismissal sends -1.
     */
    @JavascriptInterface
    public void showNativeList(String title, String description) {
        ListPickerDialog menu = ListPickerDialog
                .newInstance(title, description, activity.isSystemDark(),
                        themeColor, Boolean.FALSE);
        menu.setItems(nativeListItems);
        menu.setOnItemSelectedListener(new ListPickerDialog.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final CoinListItem item) {
                if (item == null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            activity.loadJavascript("javascript:wacListCallback(-1);");
                        }
                    });
                    return;
                }
                final String selectedTag = item.getTag();
                activity.runOnUiThread(new Runnable() {

                    public void run() {
                        activity
                                .loadJavascript("javascript:wacListCallback("
                                        + selectedTag + ");");
                    }
                });
            }
        });
        menu.show(activity.getSupportFragmentManager(), "dialog");
    }

    // reads a stream line by line into a string
    private static String readStream(InputStream stream) throws IOException {
        // Each line gets \n appended, so "a\r\nb" comes back as "a\nb\n" and an empty stream as
        // "". Bytes are decoded with the default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        String nextLine;
        while ((nextLine = reader.readLine()) != null) {
            builder.append(nextLine);
            builder.append("\n");
        }
        reader.close();
        return builder.toString();
    }

    @JavascriptInterface
    public void showAlert(String message) {
        showAlertWithTitle(message, null);
    }

    /**
     * Prompt field and dialog of the current inputBox, read by its callbacks. A second inputBox
     * replaces both.
     */
    private EditText inputEditText;
    private AlertDialog dialog;

    /**
     * Shows a modal text prompt. The page gets trimmed text in wacInputReturn from Ok or the
     * keyboard Done/Enter action, and null from Cancel. secureText masks the input.
     */
    @JavascriptInterface
    public void inputBox(String message, String title, boolean secureText) {
        inputEditText = new EditText(activity);
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setMessage(message.replace("<br />", "\n"));
        b.setView(inputEditText);
        if (title != null && title.length() > 0) {
            b.setTitle(title);
        }
        b.setPositiveButton("Ok", (dialog, which) -> onInputOkClicked(dialog, which))
                .setNegativeButton("Cancel", (dialog, which) -> onInputCancelClicked(dialog, which));

        inputEditText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        inputEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (secureText) {
            inputEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            inputEditText.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());
        }

        dialog = b.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void onInputOkClicked(DialogInterface dialog, int which) {
        activity.runOnUiThread(() -> sendInputReturn());
        if (inputEditText != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputEditText.getWindowToken(),
                    0);
        }
        dialog.dismiss();
    }

    private void sendInputReturn(){
        activity.loadJavascript("javascript:wacInputReturn('"
                + escapeJs(inputEditText.getText().toString().trim()) + "')");
    }

    private void onInputCancelClicked(DialogInterface dialog, int which) {
        activity.runOnUiThread(() -> sendInputCancelled());
    }

    private void sendInputCancelled(){
        activity.loadJavascript("javascript:wacInputReturn(null)");
    }

    /**
     * Passes on actions that are neither IME Done (when there is no key event) nor the Enter key.
     * Otherwise it sends the text, hides the keyboard, dismisses the dialog and consumes the
     * event.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event){
        if (event == null) {
            if (actionId != EditorInfo.IME_ACTION_DONE) {
                return false; // pass on to other listeners.
            }
        } else if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        activity.runOnUiThread(() -> sendInputReturn(v));

        if (inputEditText != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputEditText.getWindowToken(),
                    0);
        }
        if (dialog != null) {
            dialog.dismiss();
        }

        return true;
    }

    private void sendInputReturn(TextView v){
        activity.loadJavascript("javascript:wacInputReturn('"
                + escapeJs(v.getText().toString().trim()) + "')");
    }

    /**
     * Forces the soft keyboard open, and does so only on TV devices.
     */
    @JavascriptInterface
    public void showKeyboardOnTv() {
        if (!activity.isTvDevice()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Hands printing back to the page's printContent. Only single quotes are escaped here.
     */
    private void printContentJs(String htmlData, String title) {
        activity.loadJavascript("javascript:printContent('"
                + htmlData.replace("'", "\\'") + "','" + title.replace("'", "\\'") + "')");
    }

    /**
     * The SYSTEMPRINTER tag, from printRaw's extra entry, routes to the page's system print; any
     * other tag is a printer id for printerService. A dismissed picker (null item) does nothing.
     */
    private void handlePrintSelection(String htmlData, String title, String content, CoinListItem item) {
        if (item == null) {
            return;
        }
        String tag = item.getTag();
        if (tag.contentEquals("SYSTEMPRINTER")) {
            printContentAsync(htmlData, title);
        } else {
            printerService.print(tag, content);
        }
    }

    private void notifyToastAction() {
        activity.loadJavascript("javascript:onToastActionPressed();");
    }

    private String toastImageUrl;
    private ImageView toastImage;

    /**
     * Builds the custom toast. Non-premium builds raise it 56 dp from the bottom. An action label
     * makes the toast long and shows the label in upper case in themeColor; tapping it calls
     * onToastActionPressed. An image path is resolved like list images: data URLs are decoded
     * locally, others load through ImageLoader. Must run on the UI thread, which showToast
     * ensures.
     */
    private void showCustomToast(String message, String actionText, String imagePath) {
        View layout = activity.getLayoutInflater().inflate(R.layout.wac_custom_toast,
                activity.findViewById(R.id.ll_wac_custom_toast_container));

        // set a message
        ((TextView) layout.findViewById(R.id.wac_custom_toast_text)).setText(message);

        Toast toast = new Toast(activity.getApplicationContext());

        if(!getIsPremium()){
            toast.setGravity(Gravity.BOTTOM, 0, activity.dpToPx(56));
        }

        TextView action = layout.findViewById(R.id.wac_custom_toast_action);
        if(actionText == null){
            toast.setDuration(Toast.LENGTH_SHORT);
            action.setVisibility(View.GONE);
        }else{
            toast.setDuration(Toast.LENGTH_LONG);
            action.setVisibility(View.VISIBLE);
            action.setText(actionText.toUpperCase());
            action.setTextColor(Color.parseColor(themeColor));

            action.setOnClickListener(view -> onToastActionClicked(view));
        }

        toastImage = layout.findViewById(R.id.wac_custom_toast_image);
        if(imagePath == null){
            toastImage.setVisibility(View.GONE);
        }else{
            toastImage.setVisibility(View.VISIBLE);
            if(!imagePath.startsWith("http") && !imagePath.startsWith("data")){
                toastImageUrl = "assets://html5/app/"+imagePath;
            }else{
                toastImageUrl = imagePath;
            }

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Only the PNG prefix is stripped, and spaces become '+' as in the image
                    // tasks.
                    if(toastImageUrl.startsWith("data")){
                        String base64Photo = toastImageUrl.replace(
                                "data:image/png;base64,", "").replace(" ", "+");

                        Bitmap decodedImage = BitmapFactory.decodeStream(new ByteArrayInputStream(
                                Base64.decode(base64Photo.getBytes(), Base64.DEFAULT)));
                        toastImage.setImageBitmap(decodedImage);
                    }else{
                        ImageLoader.getInstance().displayImage(toastImageUrl, toastImage);
                    }
                }
            });
        }

        toast.setView(layout);
        toast.show();
    }

    private void onToastActionClicked(View view){
        activity.runOnUiThread(() -> notifyToastAction());
    }

    /**
     * The page passes the image path before the action text; this call reorders them for
     * showCustomToast.
     */
    @JavascriptInterface
    public void showToast(String message, String imagePath, String actionText) {
        activity.runOnUiThread(() -> showCustomToast(message, actionText, imagePath));
    }

    /**
     * Plays html5/app/audio/mp3/<key>.mp3 once per key, ignoring repeat calls while a player for
     * the key exists. On completion the player is released and removed, and
     * wacSoundInstanceDone(key) is sent, after which the key can play again.
     */
    @JavascriptInterface
    public void playAudio(final String key, final float volume) {
        try {
            if (!audioPlayers.containsKey(key)) {
                String audioFile = key + ".mp3";
                String source = "html5/app/audio/mp3/" + audioFile;
                AssetFileDescriptor descriptor = activity.getAssets().openFd(source);
                MediaPlayer player = new MediaPlayer();
                player.setVolume(volume, volume);

                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                player.setOnPreparedListener(player1 -> startPlayerSafely(player1));
                player.setOnCompletionListener(player1 -> releaseMediaPlayer(player1));
                player.prepareAsync();
                audioPlayers.put(key, player);
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "playAudio", e.getMessage(), false);
            }
        }
    }

    private void startPlayerSafely(MediaPlayer player) {
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "tmpPlayer onPrepared", e.getMessage(), false);
            }
        }
    }

    private void notifySoundInstanceDone(final String key) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.loadJavascript("javascript:wacSoundInstanceDone('" + key + "');");
            }
        });
    }

    /**
     * Stops a player that is still playing before releasePlayer looks it up.
     */
    private void releaseMediaPlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        releasePlayer(mediaPlayer);
    }

    /**
     * Finds the map key by identity. key is reset to null after each non-matching entry, so it is
     * non-null after the loop only on a match. A player not in the map is left unreleased.
     */
    private void releasePlayer(MediaPlayer mediaPlayer) {
        Iterator<String> keys = audioPlayers.keySet().iterator();
        String key = null;
        while (keys.hasNext()) {
            key = keys.next();
            if (audioPlayers.get(key) == mediaPlayer) {
                if (mediaPlayer.isPlaying() || mediaPlayer.isLooping()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
                mediaPlayer.release();
                break;
            }
            key = null;
        }
        if (key != null) {
            audioPlayers.remove(key);
            notifySoundInstanceDone(key);
        }
    }

    /**
     * Stopping releases the player and reports wacSoundInstanceDone, just as natural completion
     * does.
     */
    @JavascriptInterface
    public void stopAudio(String key) {
        if (audioPlayers.containsKey(key)) {
            if (audioPlayers.get(key).isPlaying()) {
                audioPlayers.get(key).stop();
            }
            releasePlayer(audioPlayers.get(key));
        } else {
            Log.d("WAC", "Sound " + key + " does not exist yet");
        }
    }

    /**
     * Picks a playback route for short effects. Builds with mediaplayer_audio_only "1" always use
     * the MediaPlayer pools. A clip already in the SoundPool plays there, and a remote clip goes
     * to playRemoteSoundClip. An asset clip is loaded into the pool, but this first play uses
     * MediaPlayer, since pool loading is asynchronous. Example: "boom" maps to
     * html5/app/audio/mp3/boom.mp3, and a URL ending /boom.mp3 is named boom.mp3.
     */
    @JavascriptInterface
    public void playSoundClip(final String audioClip, float volume) {

        if (activity.getString(R.string.mediaplayer_audio_only).contentEquals("1")) {
            playCachedSound(audioClip, volume);
            return;
        }

        String audioFile = audioClip + ".mp3";
        String nameAudioFile;
        if (audioClip.startsWith("http")) {
            audioFile = audioClip.substring(audioClip.lastIndexOf("/"));
            nameAudioFile = audioFile.replace("/", "");
        } else {
            nameAudioFile = audioClip;
        }

        String source = "html5/app/audio/mp3/" + audioFile;

        for (SoundClip clip : soundClips) {
            if (clip.soundName.contentEquals(nameAudioFile)) {
                Log.d("Web App Core", "interface: playing sound effect!");
                // SoundPool.play returns 0 when no stream started, for instance before the load
                // has completed; the clip then plays through the MediaPlayer pool instead.
                if (soundPool.play(clip.soundId, volume, volume, 99, 0, 1f) == 0) {
                    //fall back to media player playback
                    playCachedSound(audioClip, volume);
                }
                return;
            }
        }

        if (audioClip.startsWith("http")) {
            playRemoteSoundClip(audioClip, volume);
            return;
        }
        try {
            AssetFileDescriptor descriptor = activity.getAssets().openFd(source);
            int soundClipId = soundPool.load(descriptor, 99);
            SoundClip newClip = new SoundClip();
            newClip.soundName = nameAudioFile;
            newClip.soundId = soundClipId;
            soundClips.add(newClip);
            playCachedSound(audioClip, volume);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "playSoundClip", e.getMessage(), false);
            }
        }
    }

    /**
     * Reuses the first idle player of the clip: rewinds it, sets the volume and starts it. When
     * all are busy, or the clip has none, loadSoundClip adds one, so three overlapping plays of
     * one clip leave three players. A player whose start throws is skipped and the loop tries the
     * next.
     */
    public void playCachedSound(String audioClip, float volume) {

        if (!soundPlayersByName.containsKey(audioClip)) {
            loadSoundClip(audioClip, volume);
            return;
        }

        for (MediaPlayer clip : soundPlayersByName.get(audioClip)) {
            if (clip.isPlaying()) {
                continue;
            }
            try {
                clip.seekTo(0);
                clip.setVolume(volume, volume);
                clip.start();
                return;
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    trackEvent("Android WAC Error", "playSoundClipMediaPlayer", e.getMessage(), false);
                }
                e.printStackTrace();
            }
        }

        loadSoundClip(audioClip, volume);
    }

    // creates a new media player for the clip and plays it once prepared
    private void loadSoundClip(String audioClip, float volume) {
        if (!soundPlayersByName.containsKey(audioClip)) {
            soundPlayersByName.put(audioClip, new ArrayList<>());
        }
        // Remote clips use the cached copy in audioFolder when present and stream from the URL
        // otherwise; asset clips come from html5/app/audio/mp3. Completion pauses rather than
        // releases, which keeps the player in the pool for reuse.
        MediaPlayer player = new MediaPlayer();
        try {
            Log.d("WAC", "New Player");
            String audioFile = audioClip + ".mp3";
            String source = "html5/app/audio/mp3/" + audioFile;
            if (audioClip.startsWith("http")) {
                String remoteFile = audioClip.substring(audioClip.lastIndexOf("/"));
                File local = new File(audioFolder.getPath() + remoteFile);
                if (local.exists()) {
                    Log.d("WAC", "setting source from local");
                    player.setDataSource(local.getPath());
                } else {
                    Log.d("WAC", "setting source from server");
                    player.setDataSource(audioClip);
                }
            } else {
                AssetFileDescriptor descriptor = activity.getAssets().openFd(source);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            }
            player.setVolume(volume, volume);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    try {
                        mp.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (e.getMessage() != null) {
                            trackEvent("Android WAC Error", "tmpPlayer onPrepared X", e.getMessage(), false);
                        }
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (mp.isPlaying()) {
                        mp.pause();
                    }
                }
            });
            player.prepareAsync();
            soundPlayersByName.get(audioClip).add(player);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A remote clip already cached in audioFolder is loaded into the SoundPool for later calls and
     * played now through the MediaPlayer pool. An uncached clip is streamed by a one-shot player
     * that is released on completion; nothing here adds it to the cache.
     */
    private void playRemoteSoundClip(final String soundUrl, final float volume) {
        String audioFile = soundUrl.substring(soundUrl.lastIndexOf("/"));
        String nameAudioFile = audioFile.replace("/", "");

        File local = new File(audioFolder.getPath() + audioFile);

        if (local.exists()) {
            try {
                int soundClipId = soundPool.load(local.getPath(), 99);
                SoundClip newClip = new SoundClip();
                newClip.soundName = nameAudioFile;
                newClip.soundId = soundClipId;
                soundClips.add(newClip);
                playCachedSound(soundUrl, volume);
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    trackEvent("Android WAC Error", "playRemoteSoundClip", ex.getMessage(), false);
                }
            }
        } else {
            try {
                MediaPlayer tmpPlayer = new MediaPlayer();
                tmpPlayer.setDataSource(soundUrl);
                tmpPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer mp) {
                        try {
                            mp.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (e.getMessage() != null) {
                                trackEvent("Android WAC Error", "tmpPlayer onPrepared X2", e.getMessage(), false);
                            }
                        }
                    }
                });
                tmpPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                tmpPlayer.prepareAsync();
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    trackEvent("Android WAC Error", "playRemoteSoundClip B", e.getMessage(), false);
                }
            }
        }
    }

    /**
     * Pairs a SoundPool id with the name playSoundClip matches on: the asset key, or the last path
     * segment for remote clips.
     */
    private class SoundClip {
        public int soundId;
        public String soundName;
    }

    @JavascriptInterface
    public void sendChatMessage(String message) {
        activity.sendChatMessage(message);
    }

    /**
     * Two-button modal dialog. The buttons call wacChoice1 and wacChoice2 with no arguments, and a
     * failure to show is only tracked.
     */
    @JavascriptInterface
    public void showChoice(String message, String button1, String button2) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setMessage(message.replace("<br />", "\n"));
        b.setPositiveButton(button1, (dialog, which) -> onChoice1Clicked(dialog, which));
        b.setNegativeButton(button2, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.runOnUiThread(new Runnable() {

                    public void run() {
                        activity.loadJavascript("javascript:wacChoice2();");
                    }
                });
                dialog.dismiss();
            }
        });

        Dialog dialog = b.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "showChoice", e.getMessage(), false);
            }
        }
    }

    private void onChoice1Clicked(DialogInterface dialog, int which) {
        activity.runOnUiThread(() -> sendChoice1());
        dialog.dismiss();
    }

    private void sendChoice1() {
        activity.loadJavascript("javascript:wacChoice1();");
    }

    /**
     * Code 0 vibrates with pattern {0,100,0} repeating from index 0, which continues until
     * stopVibration or onDestroy. Any other code is a one-shot duration in milliseconds. The
     * Vibrator is kept in a field so those calls can cancel it.
     */
    @JavascriptInterface
    public void vibratePhone(int code) {
        try {
            vibrator = (Vibrator) activity
                    .getSystemService(Context.VIBRATOR_SERVICE);
            if (code == 0) {
                vibrator.vibrate(new long[]{0, 100, 0}, 0);
            } else {
                vibrator.vibrate(code);
            }
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void stopVibration() {
        try {
            vibrator.cancel();
        } catch (Exception e) {
        }
    }

    /**
     * First step of setting a ringtone. It remembers the sound and its asset path for the dialog.
     * With storage permission, or below M, it moves straight to the write-settings check;
     * otherwise it requests storage under code 152, and a grant resumes checkWriteSettings.
     */
    @JavascriptInterface
    public void setRingtone(String soundName) {
        ringtoneName = soundName;
        String ringtoneAudioFile = soundName + ".mp3";
        ringtoneAssetPath = "html5/app/audio/mp3/" + ringtoneAudioFile;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(activity,
                "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            //step 1 see if we have permissions to write
            checkWriteSettings();
        } else {
            activity.requestPermissions(
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"},
                    152);
        }
    }

    private void setRingtoneAfterPermission() {
        showRingtoneDialog();
    }

    /**
     * Lets the user choose ringtone or notification. Cancelling, including by touching outside the
     * dialog, sets nothing.
     */
    private void showRingtoneDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);

        b.setMessage("Do you want to set the sound as a Ringtone or Notification?");

        b.setTitle(ringtoneName);
        b.setPositiveButton("Ringtone",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                saveRingtone(RingtoneManager.TYPE_RINGTONE);
                            }
                        });
                        dialog.dismiss();
                    }
                });
        b.setNegativeButton("Notification",
                (dialog, which) -> onNotificationChoice(dialog, which));
        Dialog dialog = b.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void onNotificationChoice(DialogInterface dialog, int which) {
        activity.runOnUiThread(() -> setRingtoneNotification());
        dialog.dismiss();
    }

    private void setRingtoneNotification() {
        saveRingtone(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Copies the asset to <external files>/<app name>/<name>.mp3, inserts a MediaStore audio row
     * flagged as ringtone, notification and alarm, copies the file's bytes into that row, and sets
     * the row as the default for ringtoneType. If the default cannot be set, an alert says the
     * sound was added but must be chosen manually.
     */
    private void saveRingtone(int ringtoneType) {
        String path = activity.getExternalFilesDir(null).getAbsolutePath() + File.separator + activity.getString(R.string.app_name) + File.separator + ringtoneName + ".mp3";
        File ringtoneFile = new File(path);
        ringtoneFile.getParentFile().mkdirs();

        try {
            InputStream is = activity.getAssets().open(ringtoneAssetPath);
            // The whole asset is read in one call into a buffer sized by available().
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            FileOutputStream fos = new FileOutputStream(path);
            fos.write(buffer);
            fos.close();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "saveRingtoneFile", e.getMessage(), false);
            }
        }

        ContentResolver contentResolver = activity.getContentResolver();
        ContentValues content = new ContentValues();

        content.put(MediaStore.MediaColumns.DISPLAY_NAME, ringtoneFile.getName());
        content.put(MediaStore.MediaColumns.TITLE, ringtoneName);
        content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        content.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
        content.put(MediaStore.Audio.Media.ARTIST, activity.getString(R.string.app_name));
        content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        content.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        content.put(MediaStore.Audio.Media.IS_ALARM, true);
        content.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri newUri = contentResolver.insert(MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath()), content);
        try (OutputStream out = contentResolver.openOutputStream(newUri)) {
            out.write(java.nio.file.Files.readAllBytes(ringtoneFile.toPath()));
        } catch (Exception e) {
            Log.d("WAC", "ringtone not copied: " + e);
        }

        try {
            RingtoneManager.setActualDefaultRingtoneUri(activity, ringtoneType,
                    newUri);
            if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                showToast("Notification Set!", null, null);
            } else {
                showToast("Ringtone Set!", null, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showAlert("Sound has been added to your notification library, but "
                    + activity.getString(R.string.app_name) + " was unable to set it as the default sound.  You may have to change it manually in system settings.");
        }
    }

    /**
     * Re-reads the user's sound setting and returns if sound is off, then calls stopLoop so only
     * one loop plays. URLs go to loopRemoteAudio; other names load html5/app/audio/mp3/<clip>.mp3.
     * Looping is switched on in onPrepared, together with start.
     */
    @JavascriptInterface
    public void loopAudio(String audioClip, final float volume) {

        activity.refreshSoundSetting();

        if (!activity.isSoundEnabled()) {
            return;
        }

        stopLoop();

        if (audioClip.startsWith("http")) {
            loopRemoteAudio(audioClip);
            return;
        }

        String audioFile = audioClip + ".mp3";
        String source = "html5/app/audio/mp3/" + audioFile;

        Log.d("Loop Audio", source);

        try {
            loopPlayer = new MediaPlayer();
            loopPlayer.setVolume(volume, volume);
            AssetFileDescriptor descriptor = activity.getAssets().openFd(source);
            loopPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            loopPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    try {
                        mp.start();
                        mp.setLooping(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (e.getMessage() != null) {
                            trackEvent("Android WAC Error", "loopingMP onPrepared B", e.getMessage(), false);
                        }
                    }
                }
            });
            loopPlayer.prepareAsync();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "loopAudio", e.getMessage(), false);
            }
            e.printStackTrace();
        }
    }

    /**
     * Loops a picked content uri, such as the song from request 157. With sound enabled, a null
     * uri only stops the current loop.
     */
    @JavascriptInterface
    public void loopAudioFromUri(Uri uri) {
        activity.refreshSoundSetting();
        if (!activity.isSoundEnabled()) {
            return;
        }
        stopLoop();
        if (uri == null) {
            return;
        }

        try {
            loopPlayer = MediaPlayer.create(activity, uri);
            if (loopPlayer == null) {
                return;
            }
            loopPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    try {
                        mp.start();
                        mp.setLooping(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (e.getMessage() != null) {
                            trackEvent("Android WAC Error", "loopingMP onPrepared", e.getMessage(), false);
                        }
                    }
                }
            });
            loopPlayer.prepareAsync();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "loopAudioFromUri", e.getMessage(), false);
            }
            e.printStackTrace();
        }
    }

    /**
     * Plays the cached copy in audioFolder when one exists, and otherwise streams the URL.
     */
    private void loopRemoteAudio(String soundUrl) {
        String audioFile = soundUrl.substring(soundUrl.lastIndexOf("/"));
        File local = new File(audioFolder.getPath() + audioFile);
        if (local.exists()) {
            try {
                Log.d("Web App Core", "interface: looping from local!");
                loopPlayer = new MediaPlayer();
                loopPlayer.setDataSource(local.getPath());
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        } else {
            try {
                Log.d("Web App Core", "interface: looping from server!");
                loopPlayer = new MediaPlayer();
                loopPlayer.setDataSource(soundUrl);
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    trackEvent("Android WAC Error", "loopRemoteAudio", ex.getMessage(), false);
                }
                return;
            }
        }
        loopPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                try {
                    mp.start();
                    mp.setLooping(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage() != null) {
                        trackEvent("Android WAC Error", "loopingMP onPrepared C", e.getMessage(), false);
                    }
                }
            }
        });
        loopPlayer.prepareAsync();
    }

    /**
     * Imports a picked document. A content uri becomes a tracked ImportFile whose text, bytes and
     * name are read at once; a file uri is read directly and gets id 0. The name falls back to
     * importfile.<ext> and gains .<ext> when it lacks one, so notes with extension txt becomes
     * notes.txt. Results go to importContent and importName and are announced with
     * notifyImportReady(id).
     */
    private void handleImportUri(Uri importUri) {
        if (imports == null) {
            imports = new ArrayList<>();
        }

        Log.d("Import File", importUri.getPath());

        boolean usesContent = importUri.getScheme().contentEquals(
                "content");
        int importId = 0;
        String data;
        String filename;
        if (usesContent) {
            Log.d("Import File", "content");
            try {
                ImportFile importFile = new ImportFile(importUri);
                data = importFile.readText();
                importBytes = importFile.readBytes();
                filename = importFile.getName();
                importId = importFile.getId();
                imports.add(importFile);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    trackEvent("Android WAC Error", "completeImport", e.getMessage(), false);
                }
                e.printStackTrace();
                showToast("Import Failed ex2", null, null);
                return;
            }
        } else {
            Log.d("Import File", "file");
            try {
                data = readFileText(new File(importUri.getPath()));
                filename = new File(importUri.getPath()).getName();
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    trackEvent("Android WAC Error", "completeImport B", e.getMessage(), false);
                }
                showToast("Import Failed ex3", null, null);
                return;
            }
        }
        if (filename == null || filename.trim().length() == 0) {
            filename = "importfile." + importExtension;
        }

        // Uses contains rather than endsWith, so notes.txt.bak with extension txt is left
        // unchanged.
        if (importExtension != null && !filename.contains("." + importExtension)) {
            filename = filename + "." + importExtension;
        }

        //set content data
        importContent = data;
        importName = filename;

        final int readyId = importId;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    activity.runJavascript(
                            "javascript:notifyImportReady("
                                    + readyId + ");");
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("Import Failed ex4", null, null);
                }
            }
        });
    }

    /**
     * Registers a chosen save-as uri for later writes and reports its id and escaped name through
     * notifySaveAsDone.
     */
    private void handleSaveAsUri(Uri chosenSaveUri) {
        if (imports == null) {
            imports = new ArrayList<>();
        }

        Log.d("WAC", "SAVE AS DONE!");

        try {
            final ImportFile importFile = new ImportFile(chosenSaveUri);
            final int importId = importFile.getId();
            imports.add(importFile);
            Log.d("WAC", importFile.getName());
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        activity.runJavascript(
                                "javascript:notifySaveAsDone("
                                        + importId + ",'" + escapeJs(importFile.getName()) + "');");
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast("Import Failed ex4", null, null);
                    }
                }
            });
        } catch (Exception e) {
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "notifyExportDone", e.getMessage(), false);
            }
            e.printStackTrace();
        }
    }

    private void notifyCustomSongPicked(final String songName) {
        activity.loadJavascript("javascript:wacCustomSongPicked('" + escapeJs(songName) + "');");
    }

    private void notifyCameraPermission() {
        activity.runOnUiThread(() -> notifyCameraPermissionGranted());
    }

    private void notifyCameraPermissionGranted() {
        activity.loadJavascript("javascript:gotCameraPermission();");
    }

    /**
     * Last import's content, kept so the getImport* methods can answer for id 0 or an unknown id.
     */
    private byte[] importBytes;
    private String importContent;
    private String importName;

    /**
     * All three ready notifications send the same onOpenFileReady, after which the page fetches
     * the text with getOpenedFile.
     */
    private void notifyOpenFileReady() {
        activity.loadJavascript("javascript:onOpenFileReady();");
    }

    private void notifyCloudFileReady() {
        activity.loadJavascript("javascript:onOpenFileReady();");
    }

    private void notifyLocalFileReady() {
        activity.loadJavascript("javascript:onOpenFileReady();");
    }

    private void notifyColorSelected(String colorValue) {
        activity.loadJavascript("javascript:colorSelected('" + colorValue + "');");
    }

    private void notifyColorSelectedAsync(final String colorData) {
        activity.runOnUiThread(() -> notifyColorSelected(colorData));
    }

    private void notifyWorkspaceChanged() {
        activity.loadJavascript("javascript:workspaceChangeCallback(true);");
    }

    private void notifyWorkspaceUnchanged() {
        activity.loadJavascript("javascript:workspaceChangeCallback(false);");
    }

    Uri pickedSongUri;

    /**
     * Works in two modes. A non-blank filter lists cloud files asynchronously, only when logged
     * in, and returns "" at once; the list arrives at handleCompleteFileListingBack. Otherwise the
     * app folder's names are returned joined with '|', so files a, b and c give "a|b|c". When
     * file_listing_order is "1", the newest file comes first. An unreadable folder gives "".
     */
    @JavascriptInterface
    public String getFileListing(String filter) {
        String filePart = "";

        if (filter != null && filter.trim().length() > 0) {
            if (apeAppsSession != null && apeAppsSession.isLoggedIn()) {
                apeAppsSession.requestList((response) -> onFileListingLoaded(response), filter);
            }
            return "";
        }

        File[] appFiles = appFolder.listFiles();

        if(appFiles == null){
            Log.d("LISTING BACK", "NULL LISTING");
            return "";
        }

        if (activity.getString(R.string.file_listing_order).contentEquals("1")) {
            Arrays.sort(appFiles, (f1, f2) -> compareByModifiedDesc(f1, f2));
        }
        for (int f = 0; f < appFiles.length; f++) {
            if (filePart.length() == 0) {
                filePart = appFiles[f].getName();
            } else {
                filePart += "|" + appFiles[f].getName();
            }
        }
        return filePart;
    }

    /**
     * Compares b to a, so files with later modification times sort first.
     */
    private static int compareByModifiedDesc(File a, File b){
        return Long.valueOf(b.lastModified()).compareTo(Long.valueOf(a.lastModified()));
    }

    /**
     * A failed or missing response sends an empty listing; otherwise names are joined with '|' as
     * in the local listing.
     */
    private void onFileListingLoaded(final AccountManager.CloudResponse response){
        if(response == null || !response.isSuccess()){
            activity.runOnUiThread(() -> notifyEmptyFileListing());
        }else{
            String[] names = response.getFiles();
            StringBuilder b = new StringBuilder();
            int x = 0;
            for (String n : names) {
                if (x > 0) {
                    b.append("|");
                }
                b.append(n);
                x++;
            }
            final String listing = b.toString();
            activity.runOnUiThread(() -> notifyFileListing(listing));
        }
    }

    private void notifyFileListing(final String listing){
        activity.loadJavascript("javascript:handleCompleteFileListingBack('" + listing + "');");
    }

    private void notifyEmptyFileListing(){
        activity.loadJavascript("javascript:handleCompleteFileListingBack('');");
    }

    /**
     * Uses callback id -1 and no directory, so the file can go to the cloud as well as being
     * written locally.
     */
    @JavascriptInterface
    public void saveFile(final String localFileName, String data, boolean isSecured) {
        saveFileWithCallbackid(localFileName, data, isSecured, -1, null);
    }

    /**
     * Always a local write, with callback id 0 and no directory.
     */
    @JavascriptInterface
    public void saveFileBytes(String filename, byte[] content) {
        saveFileBytesWithCallbackid(filename, content, 0, null);
    }

    /**
     * Writes bytes into the app folder and ends with notifySaveDone in every case: a blank name, a
     * non-null baseDir, which skips the write, or a write error.
     */
    @JavascriptInterface
    public void saveFileBytesWithCallbackid(final String localFileName, byte[] data,
                                            final int callbackID, String baseDir) {
        if (localFileName == null || localFileName.trim().length() == 0) {
            Log.d("EAC", "NO NAME!");
            notifySaveDone(callbackID);
            return;
        }

        if (baseDir != null) {
            notifySaveDone(callbackID);
            Log.d("EAC", "YES DIR DONE?!");
            return;
        }

        File savefile = new File(appFolder + "/" + localFileName);
        Log.d("EAC", savefile.getPath());
        Log.d("EAC", data.length + " bytes");
        try {
            if (!savefile.exists()) {
                savefile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(savefile);
            fos.write(data);
            fos.flush();
            fos.close();

            notifySaveDone(callbackID);

        } catch (Exception error) {
            error.printStackTrace();
            if (error.getMessage() != null) {
                trackEvent("Android WAC Error", "saveFileBytesWithCallbackid", error.getMessage(), false);
            }
            notifySaveDone(callbackID);
        }
    }

    /**
     * Saves text so that each path reaches onSaveDone. Unsecured saves by a logged-in user go to
     * the cloud, whose callback records the save time and notifies. With a directory that is all;
     * without one the file is also written locally, and the local write does not notify. Secured
     * or logged-out saves with a directory are refused at once; otherwise the local write
     * notifies. A no-space error shows a toast, and other errors are tracked.
     */
    @JavascriptInterface
    public void saveFileWithCallbackid(final String localFileName,
                                       final String data, boolean isSecured,
                                       final int callbackID, final String baseDir) {

        if (localFileName == null || localFileName.trim().length() == 0) {
            Log.d("SAVE ERR", "NO NAME");
            notifySaveDone(callbackID);
            return;
        }

        boolean savedToCloud;
        if (!isSecured && apeAppsSession != null && apeAppsSession.isLoggedIn()) {
            //save remote
            apeAppsSession.saveFile(localFileName, data, (result) -> onCloudSaveDone(callbackID, result), baseDir);
            savedToCloud = true;
        } else {
            if (baseDir != null) {
                Log.d("SAVE ERR", "A DIR");
                notifySaveDone(callbackID);
                return;
            }
            savedToCloud = false;
        }

        // Reached with a directory only after a cloud save, whose callback does the notifying.
        if (baseDir != null) {
            Log.d("SAVE ERR", "NO DIR");
            return;
        }

        Log.d("APP FOLDER", appFolder.getAbsolutePath());

        File savefile = new File(appFolder + "/" + localFileName);
        try {
            if (!savefile.exists()) {
                savefile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(savefile);
            fos.write(data.getBytes());
            fos.flush();
            fos.close();

            if (!savedToCloud) {
                notifySaveDone(callbackID);
            }

        } catch (Exception error) {
            error.printStackTrace();
            if (error.getMessage() != null) {
                boolean spaceIssue = error.getMessage().toLowerCase().contains("no space left");
                String errMsg = error.getMessage();
                if (spaceIssue) {
                    showToast(errMsg, null, null);
                } else {
                    trackEvent("Android WAC Error", "saveFileWithCallbackid", errMsg, false);
                }
            }
            Log.d("SAVE ERR", "GOOD SAVE");
            notifySaveDone(callbackID);
        }
    }

    /**
     * A cloud completion records the server's save time before notifying the page.
     */
    private void onCloudSaveDone(int callbackID, AccountManager.CloudResponse result) {
        saveSaveTime(result);
        Log.d("SAVE ERR", "TO CLOUD");
        notifySaveDone(callbackID);
    }

    /**
     * Stores the cloud time under wac-save-time-<name>-boosh. loadFileFromCloud compares it with
     * the cloud copy's time, so a file last saved from this device loads locally, while a newer
     * save from elsewhere wins.
     */
    private void saveSaveTime(AccountManager.CloudResponse response) {
        if (!response.isSuccess()) {
            return;
        }
        long saveTime = response.getTime();
        SharedPreferences p = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putLong("wac-save-time-" + response.getFileName() + "-boosh", saveTime);
        editor.apply();
    }

    /**
     * Goes through readStream, so every line gains a trailing newline.
     */
    private static String readFileText(File f) throws IOException {
        InputStream is = new FileInputStream(f);
        String s = readStream(is);
        is.close();
        return s;
    }

    /**
     * Reads a string stored by saveVar in the prefs file. An unknown name returns null.
     */
    @JavascriptInterface
    public String returnVar(String varName) {
        SharedPreferences p = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return p.getString(varName, null);
    }

    @JavascriptInterface
    public void prepareInstalledApps(boolean retrieveIcons, boolean encodeImages) {
        new InstalledAppsTask().execute(new Boolean[]{retrieveIcons, encodeImages});
    }

    /**
     * Builds a JSON array of launcher apps sorted by display name; each entry has name, icon (a
     * URL-encoded PNG data URL), package, fullbleed and regIcon. On Android O and later, with
     * icons requested, adaptive icons are redrawn from their background and foreground layers and
     * marked fullbleed true. regIcon carries the original icon when encoding is also requested,
     * otherwise the encoded icon or the string "null". The result waits in installedAppsJson.
     */
    private class InstalledAppsTask extends AsyncTask<Boolean, String, String> {

        @Override
        protected String doInBackground(Boolean... params) {
            boolean retrieveIcons = params[0];
            boolean encodeIcons = params[1];

            PackageManager packageManager = activity.getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> appList = packageManager.queryIntentActivities(mainIntent, 0);
            Collections.sort(appList, new ResolveInfo.DisplayNameComparator(packageManager));
            String appsJson = "[";
            int appCount = 0;
            for (ResolveInfo r : appList) {
                if (appCount > 0) {
                    appsJson = appsJson + ",";
                }
                String label = r.loadLabel(packageManager).toString();

                Drawable icon = r.loadIcon(packageManager);
                String packageName = r.activityInfo.packageName;

                String fullBleed = "false";
                String regIcon = null;

                if (retrieveIcons && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (encodeIcons) {
                        Bitmap photo = drawableToBitmap(icon);
                        if (photo != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] imageByteArray = stream.toByteArray();
                            String encodePhoto = Base64.encodeToString(
                                    imageByteArray, Base64.DEFAULT);
                            try {
                                regIcon = "\"data:image/png;base64,"
                                        + URLEncoder.encode(encodePhoto,
                                        "UTF-8") + "\"";
                            } catch (Exception e) {
                                if (e.getMessage() != null) {
                                    trackEvent("Android WAC Error", "prepareInstalledApps B", e.getMessage(), false);
                                }
                                regIcon = null;
                            }
                        }
                    }

                    if (icon instanceof AdaptiveIconDrawable) {
                        AdaptiveIconDrawable adaptiveIcon = (AdaptiveIconDrawable) icon;
                        Drawable[] layers = new Drawable[2];
                        layers[0] = adaptiveIcon.getBackground();
                        layers[1] = adaptiveIcon.getForeground();

                        icon = new LayerDrawable(layers);
                        Bitmap result = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(result);
                        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                        icon.draw(canvas);

                        fullBleed = "true";
                    }
                }

                Bitmap photo = drawableToBitmap(icon);
                String preparedImage = "";
                if (photo != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] imageByteArray = stream.toByteArray();
                    String encodePhoto = Base64.encodeToString(
                            imageByteArray, Base64.DEFAULT);
                    try {
                        preparedImage = "data:image/png;base64,"
                                + URLEncoder.encode(encodePhoto,
                                "UTF-8");
                    } catch (Exception e) {
                        if (e.getMessage() != null) {
                            trackEvent("Android WAC Error", "prepareInstalledApps", e.getMessage(), false);
                        }
                        preparedImage = "";
                    }
                }
                if (regIcon == null) {
                    if (encodeIcons) {
                        regIcon = "\"" + preparedImage + "\"";
                    } else {
                        regIcon = "\"null\"";
                    }
                }

                appCount++;
                String appJson = "{ \"name\":\"" + label + "\", \"icon\":\"" + preparedImage + "\", \"package\":\"" + packageName
                        + "\", \"fullbleed\": " + fullBleed + ", \"regIcon\": " + regIcon + " }";

                appsJson = appsJson + appJson;
            }

            return appsJson + "]";
        }

        private void notifyInstalledAppsReady(){
            activity.loadJavascript("javascript:wacPackagedDataReturnReady();");
        }

        @Override
        protected void onPostExecute(String result) {
            installedAppsJson = result;
            activity.runOnUiThread(() -> notifyInstalledAppsReady());
        }
    }

    /**
     * Returns a BitmapDrawable's own bitmap directly. Other drawables are drawn onto a new ARGB
     * bitmap of their intrinsic size, or 1x1 when either dimension is 0 or less.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private class SaveImageTask extends
            AsyncTask<String, Void, Uri> {
        private String imageData;

        /**
         * Decodes the PNG data URL, draws it over white, and writes it either into saveUri or to
         * <external files>/Pictures/<app name>/capture_<millis>.png. Returns the uri to share, or
         * null when no output stream could be opened.
         */
        @Override
        protected Uri doInBackground(String... params) {
            imageData = params[0];

            // remove image data tag
            imageData = imageData.replace("data:image/png;base64,", "").replace(" ", "+");

            Bitmap unflattenedBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(
                    Base64.decode(imageData.getBytes(), Base64.DEFAULT)));

            Bitmap flattenedBitmap = Bitmap.createBitmap(
                    unflattenedBitmap.getWidth(),
                    unflattenedBitmap.getHeight(), unflattenedBitmap.getConfig());
            flattenedBitmap.eraseColor(Color.WHITE);
            new Canvas(flattenedBitmap).drawBitmap(unflattenedBitmap, 0, 0, null);

            unflattenedBitmap.recycle();

            OutputStream fOut;
            Uri url;
            // saveUri is the MediaStore row inserted by saveScreenFromData on Android Q and later.
            // It is reset to null at the start of every save, so older versions always take the
            // file branch.
            if (saveUri != null) {
                ContentResolver resolver = activity.getContentResolver();
                try {
                    fOut = resolver.openOutputStream(saveUri);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    fOut = null;
                }
                url = saveUri;
            } else {
                File folder = new File(activity.getExternalFilesDir(null).getAbsolutePath() + "/Pictures/" + activity.getString(R.string.app_name) + "/");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                String name = Long.toString((new Date()).getTime());
                String path = activity.getExternalFilesDir(null).getAbsolutePath() + "/Pictures/" + activity.getString(R.string.app_name) + "/capture_" + name + ".png";
                File file = new File(path);
                // The FileProvider uri, not the file path, is returned and handed to the share
                // intent.
                url = FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), file);
                try {
                    fOut = new FileOutputStream(file);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    fOut = null;
                }
            }

            if (fOut == null) {
                return null;
            }

            try {
                flattenedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
                fOut.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return url;
        }

        /**
         * Shares only when the save asked for it, and clears the flag so the next save does not
         * share by default.
         */
        @Override
        protected void onPostExecute(Uri imageUrl) {

            if (imageUrl == null) {
                return;
            }

            if (shareAfterEdit) {
                shareAfterEdit = false;

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUrl);
                shareIntent.setType("image/png");
                activity.startActivity(Intent.createChooser(shareIntent, "Share Image"));
            }
        }
    }

    /**
     * On Android Q and later, a MediaStore image row named by the current time is inserted under
     * Pictures and filled without any permission request; the extension is jpg when the data
     * mentions image/jpeg, else png. Earlier versions need storage write permission. If granted,
     * or below M, it saves at once; after an earlier denial an explanation dialog comes first;
     * otherwise request 151 is made, and the pending data is saved on grant.
     */
    @JavascriptInterface
    public void saveScreenFromData(String data, boolean shareAfter) {
        shareAfterEdit = shareAfter;
        pendingSaveImageData = data;
        saveUri = null;
        Log.d("Save Image Data", data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d("Save Image Data New Way", data);
            ContentResolver contentResolver = activity.getContentResolver();
            Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String extension;
            if (data != null && data.contains("image/jpeg")) {
                extension = "jpg";
            } else {
                extension = "png";
            }
            String name = System.currentTimeMillis() + "." + extension;
            ContentValues newImageDetails = new ContentValues();
            newImageDetails.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            newImageDetails.put(MediaStore.Images.Media.MIME_TYPE, "image/" + extension);
            newImageDetails.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

            saveUri = contentResolver.insert(collection, newImageDetails);

            new SaveImageTask().execute(new String[]{data});
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            new SaveImageTask().execute(new String[]{data});
        } else if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            new SaveImageTask().execute(new String[]{data});
        } else if (activity.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {

            AlertDialog.Builder b = new AlertDialog.Builder(activity);
            b.setTitle("External Storage");
            b.setCancelable(true);
            b.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        activity.requestPermissions(
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"},
                                151);
                    }
                }
            });
            b.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            b.setMessage(activity.getString(R.string.app_name)
                    + " requires storage permissions in order to save pictures to your device.");
            b.create().show();

        } else {
            activity.requestPermissions(
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"},
                    151);
        }
    }

    /**
     * Stores a string in the shared prefs file that returnVar reads. The same file also holds the
     * app_theme and save-time keys.
     */
    @JavascriptInterface
    public void saveVar(String varName, String varValue) {
        SharedPreferences p = activity
                .getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p
                .edit();
        editor.putString(varName, varValue);
        editor.apply();
    }

    /**
     * Returns the config of the first enabled printer only, or null when none is enabled.
     */
    @JavascriptInterface
    public String getEncodedPrinterConfig(){
        if (printerService == null) {
            return null;
        }
        ArrayList<PrinterService.Printer> printers = printerService.getPrinters();
        for(int x = 0; x < printers.size(); x++){
            PrinterService.Printer p = printers.get(x);
            if(p.isEnabled()){
                return p.getEncodedConfig();
            }
        }
        return null;
    }

    /**
     * Registers one receiver for package added, install and removed broadcasts. Repeat calls do
     * nothing, and onDestroy unregisters it.
     */
    @JavascriptInterface
    public void registerInstallationWatchers() {
        if (installReceiver != null) {
            return;
        }
        installReceiver = new InstallReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_INSTALL_PACKAGE);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        activity.registerReceiver(installReceiver, intentFilter);
    }

    /**
     * Reports package changes to wacInstallActionHappened(mode, label, package): added and install
     * map to install, removed maps to uninstall. The package name comes from the broadcast's data
     * uri and the label from the package manager. When the lookup throws, as it does for a package
     * no longer installed, both are sent as unknown.
     */
    public class InstallReceiver extends BroadcastReceiver {

        private void notifyInstallAction(String installMode, String label, String packageName) {
            activity.loadJavascript("javascript:wacInstallActionHappened('"
                    + installMode + "','" + escapeJs(label) + "','" + packageName + "');");
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            String installMode = "unknown";
            if (intent.getAction().contentEquals(Intent.ACTION_PACKAGE_ADDED)) {
                installMode = "install";
            }
            if (intent.getAction().contentEquals(Intent.ACTION_INSTALL_PACKAGE)) {
                installMode = "install";
            }
            if (intent.getAction().contentEquals(Intent.ACTION_PACKAGE_REMOVED)) {
                installMode = "uninstall";
            }

            String encodedPart;
            try {
                encodedPart = intent.getData().getEncodedSchemeSpecificPart();
            } catch (Exception pe) {
                pe.printStackTrace();
                encodedPart = "unknown";
            }

            String pack = "unknown";
            String label;
            try {
                PackageManager packageManager = activity.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(encodedPart, 0);
                label = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "unknown");
                pack = encodedPart;
            } catch (Exception pe) {
                pe.printStackTrace();
                label = "unknown";
            }

            final String installMode2 = installMode;
            final String label2 = label;
            final String pack2 = pack;
            activity.runOnUiThread(() -> notifyInstallAction(installMode2, label2, pack2));
        }
    }

    @JavascriptInterface
    public String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Opens chat only for a logged-in session whose chat is not restricted.
     */
    @JavascriptInterface
    public void loadChat(final String avatar, final String id, final boolean allowChannels) {
        if (apeAppsSession != null && apeAppsSession.isLoggedIn() && !apeAppsSession.isChatRestricted()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.loadChat(avatar, id, allowChannels);
                }
            });
        }
    }

    /**
     * Handles three message types. xfercred sends the session ids, API key and auth key to
     * androidCredXferForChat when logged in. newmessage forwards escaped data to
     * onChatMessageReciever when logged in. loadprofile strips double quotes from data and calls
     * wacChatLoadProfile. Other types are ignored.
     */
    @JavascriptInterface
    public void postMessage(String type, final String data) {
        if (type == null) {
            return;
        }
        if (type.contentEquals("xfercred")) {
            if (apeAppsSession != null && apeAppsSession.isLoggedIn()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.loadJavascript("javascript:androidCredXferForChat('" + apeAppsSession.getSessionIdA() + "','"
                                + apeAppsSession.getSessionIdB() + "','" + apeAppsSession.getApiKey() + "','"
                                + appSettings.getAuthKey() + "')");
                    }
                });
            }
        }
        if (type.contentEquals("newmessage")) {
            if (apeAppsSession != null && apeAppsSession.isLoggedIn()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.loadJavascript("javascript:onChatMessageReciever('" + escapeJs(data) + "')");
                    }
                });
            }
        }
        if (type.contentEquals("loadprofile")) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.loadJavascript("javascript:wacChatLoadProfile('" + data.replaceAll("\"", "") + "')");
                }
            });
        }
    }

    @JavascriptInterface
    public void showApeLogin(){
        if(apeAppsSession == null){
            apeAppsSession = activity.getApeAppsSession();
            registerLoginListener();
        }
        if(apeAppsSession == null){
            return;
        }

        apeAppsSession.showSignInDialog();
    }

    @JavascriptInterface
    public void doPlayGamesSignIn() {
        activity.doPlayGamesSignIn();
    }

    @JavascriptInterface
    public void checkForPlayGamesButtion() {
        activity.checkForPlayGamesButton();
    }

    /**
     * Logged-in users submit under their username, others offline. Both run on the UI thread, and
     * failures are tracked.
     */
    @JavascriptInterface
    public void submitAchievement(String achID, int percentValue) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (apeAppsSession != null && apeAppsSession.isLoggedIn()) {
                        activity.submitAchievement(achID, percentValue, apeAppsSession.getUsername());
                    } else {
                        activity.submitAchievementOffline(achID, percentValue);
                    }
                } catch (Exception e) {
                    if(e.getMessage() != null) {
                        trackEvent("Android WAC Error", "submitAchievement", e.getMessage(), false);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void viewAchievements() {
        activity.viewAchievements();
    }

    /**
     * Logged-in users submit under their username; otherwise the score goes through the offline
     * path with no name.
     */
    @JavascriptInterface
    public void submitHighScore(String leaderboardId, String score) {
        if (apeAppsSession != null && apeAppsSession.isLoggedIn()) {
            activity.submitHighScore(leaderboardId, score, apeAppsSession.getUsername());
        } else {
            activity.submitHighScoreOffline(leaderboardId, score, null);
        }
    }

    @JavascriptInterface
    public void viewHighScores(String leaderboardId) {
        activity.viewHighScores(leaderboardId);
    }

    @JavascriptInterface
    public void signOutOfApeApps() {
        if (apeAppsSession != null) {
            apeAppsSession.logout();
        }
    }

    @JavascriptInterface
    public void showWallpaperPicker() {
        Intent setWall = new Intent(Intent.ACTION_SET_WALLPAPER);
        activity.startActivity(setWall);
    }

    @JavascriptInterface
    public void toggleMenu() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("Web App Core", "interface: opening navbar!");
                activity.toggleNavbar();
            }
        });
    }

    @JavascriptInterface
    public void toggleToolbar() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.openOptionsMenu();
            }
        });
    }

    @JavascriptInterface
    public void nativeShare(final String text) {
        activity.runOnUiThread(() -> shareText(text));
    }

    /**
     * Uses the activity's own share when isFacebookLoggedIn is true. Otherwise it opens a
     * plain-text chooser with the app name as subject.
     */
    private void shareText(String msg) {
        if (activity.isFacebookLoggedIn()) {
            activity.shareOnFacebook(msg);
        } else {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, activity.
                    getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
            sharingIntent.setType("text/plain");
            activity.startActivity(Intent
                    .createChooser(sharingIntent, "Share"));
        }
    }

    @JavascriptInterface
    public void showFanmail() {
        FanmailHelper.show(activity, activity
                .getString(R.string.app_name));
    }

    @JavascriptInterface
    public String getShareUrl() {
        return activity.getShareUrl();
    }

    /**
     * Hides coins only when the store id is "2" or "3" and all five coin sku strings for that
     * store are "0". Missing settings or any other store id shows them.
     */
    @JavascriptInterface
    public boolean shouldShowApeCoins() {
        if (appSettings != null) {
            if(appSettings.getStoreId().contentEquals("2")
                    && activity.getString(R.string.gplay_ape_coin_100_sku).contentEquals("0")
                    && activity.getString(R.string.gplay_ape_coin_500_sku).contentEquals("0")
                    && activity.getString(R.string.gplay_ape_coin_1000_sku).contentEquals("0")
                    && activity.getString(R.string.gplay_ape_coin_2000_sku).contentEquals("0")
                    && activity.getString(R.string.gplay_ape_coin_5000_sku).contentEquals("0")) {
                return false;
            }
            if(appSettings.getStoreId().contentEquals("3")
                    && activity.getString(R.string.amazon_ape_coin_100_sku).contentEquals("0")
                    && activity.getString(R.string.amazon_ape_coin_500_sku).contentEquals("0")
                    && activity.getString(R.string.amazon_ape_coin_1000_sku).contentEquals("0")
                    && activity.getString(R.string.amazon_ape_coin_2000_sku).contentEquals("0")
                    && activity.getString(R.string.amazon_ape_coin_5000_sku).contentEquals("0")) {
                return false;
            }
        }
        return true;
    }

    @JavascriptInterface
    public void copyText(String copiedText) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(activity.getString(R.string.app_name), copiedText);
        clipboard.setPrimaryClip(clip);
    }

    @JavascriptInterface
    public void navigateExternal(String url) {
        try {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(viewIntent);
        } catch (Exception e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "navigateExternal", e.getMessage(), false);
            }
        }
    }

    @JavascriptInterface
    public boolean checkIfUpgradeAvailable() {
        return activity.isUpgradeAvailable();
    }

    /**
     * Shows an interstitial unless the manager is missing, the user is premium and force is false,
     * or store "2" runs on a kid device or in kid-gloves mode (forced or not). A loaded ad shows
     * on the UI thread, using the TV variant on TVs. Otherwise the page's
     * showApeMarketInterstitial runs and the manager's fallback is shown.
     */
    @JavascriptInterface
    public void popInterstitial(final boolean force) {
        Log.d(activity.getString(R.string.app_name), "interface: popInterstitial()");

        if (interstitialManager == null) {
            return;
        }
        if (!force && getIsPremium()) {
            return;
        }

        if (appSettings.getStoreId().contentEquals("2")
                && (activity.isKidDevice() || activity.isKidGloves())) {
            Log.d(activity.getString(R.string.app_name), "iKID GLOVES");
            return;
        }
        if (interstitialManager.isLoaded()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    interstitialManager.setForced(force);
                    if (activity.isTvDevice()) {
                        interstitialManager.showTv();
                    } else {
                        Log.d(activity.getString(R.string.app_name), "SEND SHOW");
                        interstitialManager.show();
                    }
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.loadJavascript("javascript:showApeMarketInterstitial()");
                }
            });
            if (interstitialManager != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        interstitialManager.showFallback();
                    }
                });
            }
        }
    }

    @JavascriptInterface
    public void trackEvent(final String category, final String event,
                           final String value, boolean screenview) {
        activity.trackEvent(category, event, value, screenview);
    }

    @JavascriptInterface
    public void log(final String message) {
        Log.d(activity.getString(R.string.app_name), "interface:" + message);
    }

    @JavascriptInterface
    public boolean fileDialogsSupported(boolean enableLocalFiles) {
        return true;
    }

    @JavascriptInterface
    public boolean getSystemDark() {
        return activity.isSystemDark();
    }

    private void openDocumentPicker(String type, boolean allowMultiSelect) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        try {
            activity.startActivityForResult(intent, 42);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the audio picker for request 157. When no picker exists or it fails to start, the page
     * still gets wacCustomSongPicked(null) so it can continue.
     */
    @JavascriptInterface
    public void pickSong() {
        Intent openSong = new Intent(Intent.ACTION_PICK,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        if (openSong.resolveActivity(activity.getPackageManager()) != null) {
            try {
                activity.startActivityForResult(openSong, 157);
            } catch (Exception e) {
                e.printStackTrace();
                if (e.getMessage() != null) {
                    trackEvent("Android WAC Error", "pickSong", e.getMessage(), false);
                }
                // need to tell js to continue still (hide modals)
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        activity.loadJavascript("javascript:wacCustomSongPicked(null);");
                    }
                });
            }
        } else {
            // need to tell js to continue still (hide modals)
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.loadJavascript("javascript:wacCustomSongPicked(null);");
                }
            });
        }
    }

    /**
     * The chosen colour arrives asynchronously and is passed to the page's colorSelected on the UI
     * thread.
     */
    @JavascriptInterface
    public void pickColor(String color) {
        ColorPickerDialog colorDialog = new ColorPickerDialog();
        colorDialog
                .setOnColorSelectedListener(colorValue -> notifyColorSelectedAsync(colorValue));
        colorDialog
                .show(activity.getSupportFragmentManager(),
                        "dialog");
    }

    @JavascriptInterface
    public String getOpenedFile() {
        return openedFileData;
    }

    @JavascriptInterface
    public int getApeCoinBalance() {
        if (apeAppsSession == null) {
            apeAppsSession = activity.getApeAppsSession();
            registerLoginListener();
        }
        if (apeAppsSession == null) {
            return 0;
        }
        return apeAppsSession.getBalance();
    }

    //openfile with loading stuff
    @JavascriptInterface
    public void openFile(final String file, final String baseDir) {
        // Opens a file for the page, which reads it with getOpenedFile after onOpenFileReady. A
        // null name reports at once with empty data. Names ending in .wvp, in any letter case,
        // always load locally. Other names, when logged in, are downloaded from the cloud first
        // and compared with the local save time.
        openedFileData = "";
        if (file == null) {
            activity.runOnUiThread(() -> notifyOpenFileReady());
            return;
        }

        openedFileFallback = null;

        if (!file.toLowerCase().endsWith(".wvp")) {
            if (apeAppsSession != null && apeAppsSession.isLoggedIn()) {
                openedFileName = file;

                apeAppsSession.requestDownload(file, (response) -> onCloudFileDownloaded(baseDir, response), baseDir);
                return;
            }
        }

        loadLocalFile(file, baseDir);
    }

    private void onCloudFileDownloaded(String baseDir, AccountManager.CloudResponse response) {
        loadFileFromCloud(response, baseDir);
    }

    /**
     * Prefers the cloud copy when its time is newer than the stored local save time: local 1000
     * and cloud 2000 uses the cloud. Otherwise the cloud data becomes the fallback and the local
     * file is read. A failed download reads the local file with no fallback.
     */
    private void loadFileFromCloud(AccountManager.CloudResponse response, String baseDir) {
        if (response.isSuccess()) {
            long cloudTime = response.getTime();
            SharedPreferences p = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            long saveTime = p.getLong("wac-save-time-" + openedFileName + "-boosh", 0);

            String data = response.getData();

            // prefer the cloud copy when it is newer than the local save
            if (saveTime < cloudTime) {
                openedFileData = data;
                activity.runOnUiThread(() -> notifyCloudFileReady());
                return;
            }
            openedFileFallback = data;
        }
        loadLocalFile(openedFileName, baseDir);
    }

    private void loadLocalFile(String file, String baseDir) {
        File f = new File(appFolder + "/" + file);
        if (f.exists() && baseDir == null) {
            try {
                openedFileData = readFileText(f);
            } catch (Exception exfile) {
                if(exfile.getMessage() != null){
                    trackEvent("Android WAC Error", "conductLocalFileLoad", exfile.getMessage(), false);
                }
            }
        } else {
            openedFileData = "";
        }
        if (openedFileData == null || openedFileData.contentEquals("")) {
            if (openedFileFallback != null) {
                openedFileData = openedFileFallback;
            }
        }
        activity.runOnUiThread(() -> notifyLocalFileReady());
    }

    @JavascriptInterface
    public String getFeaturePrefix() {
        return appSettings.getFeaturePrefix();
    }

    /**
     * True when printerService exists and at least one printer is enabled.
     */
    @JavascriptInterface
    public boolean supportsRawPrinting() {
        if (printerService == null) {
            return false;
        }

        ArrayList<PrinterService.Printer> printers = printerService.getPrinters();
        for(int x = 0; x < printers.size(); x++){
            if(printers.get(x).isEnabled()){
                return true;
            }
        }
        return false;
    }

    /**
     * Prints raw content. A single printer is used directly unless system printing is allowed;
     * otherwise a picker lists the enabled printers, plus an Android System entry when allowed.
     * Without raw support it falls back to the page's printContent, but only when both HTML and
     * title are given.
     */
    @JavascriptInterface
    public void printRaw(String content, boolean allowSystemPrinting, String htmlData, String title) {
        if (supportsRawPrinting() && printerService != null) {
            ArrayList<PrinterService.Printer> printers = printerService.getPrinters();
            if (printers.size() == 0) {
                if (htmlData != null && title != null) {
                    printContentAsync(htmlData, title);
                }
                return;
            }
            if (printers.size() == 1 && !allowSystemPrinting) {
                printerService.print(printers.get(0).getId(), content);
                return;
            }
            ArrayList<CoinListItem> items = new ArrayList<CoinListItem>();
            for (int i = 0; i < printers.size(); i++) {
                PrinterService.Printer printer = printers.get(i);
                if (printer.isEnabled()) {
                    items.add(new CoinListItem(
                            0,
                            printer.getName(),
                            null,
                            printer.getDescription(),
                            printer.getId(),
                            null,
                            null,
                            printer.getId()));
                }
            }

            if (allowSystemPrinting) {
                //add a system printer item
                items.add(new CoinListItem(
                        0,
                        "Android System",
                        null,
                        "Print using your devices native system printing dialog.",
                        null,
                        null,
                        null,
                        "SYSTEMPRINTER"));
            }

            ListPickerDialog menu = ListPickerDialog
                    .newInstance(
                            "Print Text", "Dismiss",
                            activity.isSystemDark(),
                            themeColor, Boolean.FALSE);

            menu.setItems(items);
            menu.setOnItemSelectedListener(item -> handlePrintSelection(htmlData, title, content, item));
            menu.show(activity.getSupportFragmentManager(), "dialog");
            return;
        }
        if (htmlData != null && title != null) {
            printContentAsync(htmlData, title);
        }
    }

    /**
     * Stores the HTML for printHtmlDocument, which builds its WebView on the UI thread.
     */
    @JavascriptInterface
    public void printDocument(String htmlData) {
        printHtml = htmlData;
        activity.runOnUiThread(() -> printHtmlDocument());
    }

    private void printContentAsync(final String htmlData, final String title) {
        activity.runOnUiThread(() -> printContentJs(htmlData, title));
    }

    @JavascriptInterface
    public void closeChat() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.closeChat();
            }
        });
    }

    private void onDialogChoice1Clicked(DialogInterface dialog, int which) {
        activity.runOnUiThread(() -> sendChoice1());
        dialog.dismiss();
    }

    /**
     * Modal dialog with up to two buttons. A null primary label shows an Ok button that only
     * closes; a given label calls wacChoice1, and the alternative button calls wacChoice2. Button
     * colours are applied in the show listener, because the dialog's buttons exist only once it is
     * shown.
     */
    @JavascriptInterface
    public void showDialog(String message, String title, String buttonLabel,
                           String buttonLabelAlt, String positiveButtonColor, String negativeButtonColor) {

        final AlertDialog.Builder b = new AlertDialog.Builder(
                activity);
        b.setMessage(message.replace("<br />", "\n"));
        DialogInterface.OnClickListener onOkListener;
        if (buttonLabel == null) {
            onOkListener = null;
            buttonLabel = "Ok";
        } else {
            onOkListener = (dialog, which) -> onDialogChoice1Clicked(dialog, which);
        }
        b.setPositiveButton(buttonLabel, onOkListener);
        if (buttonLabelAlt != null) {
            b.setNegativeButton(buttonLabelAlt, (dialog, which) -> onDialogChoice2Clicked(dialog, which));
        }
        if (title != null) {
            b.setTitle(title);
        }
        final AlertDialog dialog = b.create();
        dialog.setOnShowListener((dialogInterface) -> applyDialogColors(positiveButtonColor, dialog, negativeButtonColor, dialogInterface));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Colours must be strings Color.parseColor accepts, such as #ff0000.
     */
    private static void applyDialogColors(String positiveButtonColor, AlertDialog dialog, String negativeButtonColor, DialogInterface dialogInterface){
        if (positiveButtonColor != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(positiveButtonColor));
        }
        if (negativeButtonColor != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor(negativeButtonColor));
        }
    }

    private void onDialogChoice2Clicked(DialogInterface dialog, int which) {
        activity.runOnUiThread(() -> sendChoice2());
        dialog.dismiss();
    }

    private void sendChoice2() {
        activity.loadJavascript("javascript:wacChoice2();");
    }

    /**
     * Runs once the speech engine is ready. It attaches progress callbacks that report both
     * completion and errors as wacOnTtsDone with the utterance id, which doTTS sets to the spoken
     * text.
     */
    @Override
    public void onInit(int status) {

        if (textToSpeech != null) {

            textToSpeech
                    .setOnUtteranceProgressListener(new UtteranceProgressListener() {

                        @Override
                        public void onStart(String utteranceID) {

                        }

                        private void notifyTtsDone(String utteranceID){
                            activity.loadJavascript("javascript:wacOnTtsDone('"
                                    + escapeJs(utteranceID) + "');");
                        }

                        @Override
                        public void onDone(final String utteranceID) {
                            activity.runOnUiThread(() -> notifyTtsDone(utteranceID));
                        }

                        private void notifyTtsError(String utteranceID){
                            activity.loadJavascript("javascript:wacOnTtsDone('"
                                    + escapeJs(utteranceID) + "');");
                        }

                        @Override
                        public void onError(final String utteranceID) {
                            activity.runOnUiThread(() -> notifyTtsError(utteranceID));
                        }
                    });
        }
    }

    private void notifyShareFailed(){
        activity.loadJavascript("javascript:showAlert(\"Unable to share this file!  You might need to save your changes first.\");");
    }

    /**
     * Shares appFolder/<filename> through a chooser, with a mime type guessed from the name. From
     * Android N onward it uses a FileProvider uri and a read grant. A missing file is only logged.
     */
    @JavascriptInterface
    public void sendFile(String filename) {
        Log.d("WAC", "send: " + filename);
        final File file = new File(appFolder.getPath() + "/" + filename);
        Log.d("WAC", "send: " + file.getPath());

        if (!file.exists()) {
            Log.d("WAC", "FILE DOESNT EXIST!");
            Log.d("WAC", file.getPath());
            return;
        }

        final String mimeType = MimeTypes.getMimeType(filename);

        if (file.exists()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Intent emailIntent = new Intent();
                    emailIntent.setAction(Intent.ACTION_SEND);
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        uri = FileProvider.getUriForFile(activity, activity.getString(R.string.wac_file_provider), file);
                        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    emailIntent.setDataAndType(uri, mimeType);

                    if (FileHelper.canHandleIntent(activity, emailIntent)) {
                        activity.startActivity(Intent.createChooser(emailIntent, "Send File"));
                    }
                }
            });
            return;
        }

        activity.runOnUiThread(() -> notifyShareFailed());
    }

    @JavascriptInterface
    public boolean getFacebookLogged() {
        return activity.isFacebookLoggedIn();
    }

    @JavascriptInterface
    public void requestFacebookLogin() {
        activity.runOnUiThread(() -> startFacebookLogin());
    }

    private void startFacebookLogin(){
        activity.requestFacebookLogin();
    }

    /**
     * Finishes the activity, then checks again after 4 seconds and finishes once more if the
     * activity reports it has not finished.
     */
    @JavascriptInterface
    public void doFinish() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d(activity.getString(R.string.app_name), "interface: doFinish()");
                if (activity.hasWindowFocus()) {
                    Log.d(activity.getString(R.string.app_name), "yes focus)");
                } else {
                    Log.d(activity.getString(R.string.app_name), "no focus");
                }
                activity.finish();
                // finish again in case the first request was ignored
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (activity != null && !activity.hasFinished()) {
                            activity.finish();
                        }
                    }
                }, 4000L);
            }
        });
    }

    /**
     * Fetches a URL in the background and passes only its first line to
     * wacNativeGetBack(callbackId, text). Errors, empty bodies and blank first lines all yield an
     * empty string.
     */
    @JavascriptInterface
    public void nativeGet(String callbackId, String url) {
        new NativeGetTask().execute(new String[]{url, callbackId});
    }

    private class NativeGetTask extends AsyncTask<String, Void, String> {
        private String url;
        private String callbackId;

        @Override
        protected String doInBackground(String... params) {
            url = params[0];
            callbackId = params[1];
            try {
                URLConnection connection = new URL(url).openConnection();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    return reader.readLine();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "fail";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            activity.getSharedPreferences("aap_prefs", Context.MODE_PRIVATE).edit().apply();
            if (result == null) {
                activity.loadJavascript("javascript:wacNativeGetBack('" + callbackId + "','');");
                return;
            }
            if (result.contentEquals("fail")) {
                activity.loadJavascript("javascript:wacNativeGetBack('" + callbackId + "','');");
                return;
            }
            if (result.trim().length() < 1) {
                activity.loadJavascript("javascript:wacNativeGetBack('" + callbackId + "','');");
                return;
            }
            // The line is escaped for the single-quoted JS string; callbackId is inserted as
            // given.
            activity.loadJavascript("javascript:wacNativeGetBack('" + callbackId + "','" + escapeJs(result) + "');");
        }
    }

    private void startMidiPlayer(MediaPlayer mp) {
        try{
            mp.start();
        }catch (Exception e){
            e.printStackTrace();
            if(e.getMessage() != null) {
                trackEvent("Android WAC Error", "midiMediaPlayer onPrepared B", e.getMessage(), false);
            }
        }
    }

    private void onMidiComplete(MediaPlayer mp) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.loadJavascript("javascript:wacMidiPlaybackComplete();");
            }
        });
    }

    private void startMidiPlayback(MediaPlayer mp) {
        try{
            mp.start();
        }catch (Exception e){
            e.printStackTrace();
            if(e.getMessage() != null) {
                trackEvent("Android WAC Error", "midiMediaPlayer onPrepared C", e.getMessage(), false);
            }
        }
    }

    private void onMidiCompleteAlt(MediaPlayer mp) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.loadJavascript("javascript:wacMidiPlaybackComplete();");
            }
        });
    }

    /**
     * Plays MIDI bytes by writing them to musicfile.mid in the cache and replacing any current
     * MIDI player. Completion is reported as wacMidiPlaybackComplete.
     */
    @JavascriptInterface
    public void playMidiBytes(byte[] midiData, float volume)
    {
        Log.d("WAC", "PLAY FROM MIDI DATA");
        Log.d("WAC", "length: "+midiData.length);
        try {
            File tempMidi = new File(activity.getCacheDir()+"/musicfile.mid");
            FileOutputStream fos = new FileOutputStream(tempMidi);
            fos.write(midiData);
            fos.flush();
            fos.close();
            // The completion listener is detached before stopping, so the replaced track does not
            // report completion.
            if(midiPlayer != null && (midiPlayer.isPlaying() || midiPlayer.isLooping())){
                midiPlayer.setOnCompletionListener(null);
                midiPlayer.stop();
            }
            if(midiPlayer != null){
                midiPlayer.release();
                midiPlayer = null;
            }
            midiPlayer = new MediaPlayer();
            midiPlayer.setVolume(volume, volume);
            midiPlayer.setDataSource(activity, Uri.fromFile(tempMidi));
            midiPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    try{
                        mp.start();
                    }catch (Exception e){
                        e.printStackTrace();
                        if(e.getMessage() != null) {
                            trackEvent("Android WAC Error", "midiMediaPlayer onPrepared", e.getMessage(), false);
                        }
                    }
                }
            });

            midiPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d("WAC", "COMPLETE");
                            activity.loadJavascript("javascript:wacMidiPlaybackComplete();");
                        }
                    });
                }
            });

            midiPlayer.prepareAsync();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Re-reads the sound setting and returns if sound is off, then releases the old player. URLs
     * are streamed; other keys load html5/app/audio/midi/<key>.mid from assets. Both routes start
     * in onPrepared and report wacMidiPlaybackComplete.
     */
    @JavascriptInterface
    public void playMidi(String midiKey, float volume) {

        activity.refreshSoundSetting();

        if (!activity.isSoundEnabled()) {
            return;
        }

        try {
            if(midiPlayer != null && (midiPlayer.isPlaying() || midiPlayer.isLooping())){
                midiPlayer.setOnCompletionListener(null);
                midiPlayer.stop();
            }
            if(midiPlayer != null){
                midiPlayer.release();
                midiPlayer = null;
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "playMidi", e.getMessage(), false);
            }
        }

        if(midiKey.startsWith("http")){
            try
            {
                midiPlayer = new MediaPlayer();
                midiPlayer.setVolume(volume, volume);
                midiPlayer.setDataSource(midiKey);
                midiPlayer.setOnPreparedListener((mp) -> startMidiPlayer(mp));
                midiPlayer.setOnCompletionListener((mp) -> onMidiComplete(mp));
                midiPlayer.prepareAsync();
            }
            catch (Exception ex)
            {
                if(ex.getMessage() != null) {
                    trackEvent("Android WAC Error", "playMidi B", ex.getMessage(), false);
                }
            }
            return;
        }

        String midiName = midiKey + ".mid";
        String midiSource = "html5/app/audio/midi/" + midiName;

        try {
            midiPlayer = new MediaPlayer();
            midiPlayer.setVolume(volume, volume);
            AssetFileDescriptor descriptor = activity.getAssets().openFd(midiSource);
            midiPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            midiPlayer.setOnPreparedListener((mp) -> startMidiPlayback(mp));
            midiPlayer.setOnCompletionListener((mp) -> onMidiCompleteAlt(mp));
            midiPlayer.prepareAsync();
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                trackEvent("Android WAC Error", "playMidi V", ex.getMessage(), false);
            }
        }
    }

    /**
     * Tells the activity that music stopped, then stops and releases the MIDI player. Stop errors
     * are tracked, and release still runs afterwards.
     */
    @JavascriptInterface
    public void stopMidi() {

        activity.onMusicStopped();

        if (midiPlayer != null) {
            try {
                midiPlayer.stop();
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    trackEvent("Android WAC Error", "stopMidi", e.getMessage(), false);
                }
            }
            midiPlayer.release();
            midiPlayer = null;
        }
    }

    /**
     * Does the same for the loop player. The loop methods call this before starting, so only one
     * loop player exists.
     */
    @JavascriptInterface
    public void stopLoop() {
        activity.onMusicStopped();
        if (loopPlayer != null) {
            try {
                loopPlayer.stop();
            } catch (Exception e) {
            }
            loopPlayer.release();
            loopPlayer = null;
        }
    }

    /**
     * Uses the DISPLAY_NAME column for content uris. When that is missing or the uri is not a
     * content uri, the part of the path after the last '/' is used, so /docs/a/b.txt gives b.txt.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Lists asset names under path as a JSON array of quoted names, such as ["a.png","b.png"]. An
     * empty directory gives [] and a tracked event; an IOException gives [].
     */
    @JavascriptInterface
    public String openPackageListing(String path) {
        String listing = "[";
        AssetManager assets = activity.getApplicationContext().getAssets();
        String assetPath = path.replace("/", File.separator);
        try {
            String[] names = assets.list(assetPath);
            if (names.length > 0) {
                int count = 0;
                for (String name : names) {
                    if (count > 0) {
                        listing = listing + ",";
                    }
                    listing = listing + "\"" + name + "\"";
                    count++;
                }
            } else {
                trackEvent("Android WAC Error", "EMPTY openPackageListing", assetPath, false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                trackEvent("Android WAC Error", "openPackageListing", e.getMessage(), false);
            }
            trackEvent("Android WAC Error", "FAILED openPackageListing", listing, false);
            return "[]";
        }
        return listing + "]";
    }

    /**
     * Starts a LAN scan for port. The results arrive in onPortsScanned.
     */
    @JavascriptInterface
    public void scanLanForPorts(int port) {
        new PortScanner(port, 7000,
                (ports) -> onPortsScanned(ports));
    }

    /**
     * Builds a JSON array of the returned strings, stores it for returnAllPorts and tells the page
     * through wacAllPortsScanDone. An empty result gives [].
     */
    private void onPortsScanned(ArrayList<String> ports){
        //produce json result
        String portsJson = "[";
        int x = 0;
        for(String n: ports){
            if(x > 0){
                portsJson += ",";
            }
            x++;
            portsJson += "\"" + n + "\"";
        }

        allPortsJson = portsJson + "]";

        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.loadJavascript("javascript:wacAllPortsScanDone();");
            }
        });
    }

    private String allPortsJson = null;

    /**
     * Hands out the installed-apps JSON once. Later calls return null until prepareInstalledApps
     * runs again.
     */
    @JavascriptInterface
    public String returnInstalledAppsString() {
        if(installedAppsJson != null){
            String appsJson = installedAppsJson;
            installedAppsJson = null;
            return appsJson;
        }
        return null;
    }

    private class SetWallpaperTask extends AsyncTask<String, Void, Bitmap> {
        private String imageData;

        /**
         * Accepts PNG, JPEG and JPG data URLs and draws the image over black, so transparency
         * becomes black. onPostExecute sets the result as the wallpaper, and a failure there is
         * only printed.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            imageData = params[0];
            Log.d("GOT BG DATA", imageData);
            imageData = imageData.replace("data:image/png;base64,", "")
                    .replace("data:image/jpeg;base64,", "")
                    .replace("data:image/jpg;base64,", "")
                    .replace(" ", "+");
            Bitmap decoded = BitmapFactory.decodeStream(new ByteArrayInputStream(Base64.decode(imageData.getBytes(), Base64.DEFAULT)));
            Bitmap flattened = Bitmap.createBitmap(decoded.getWidth(), decoded.getHeight(), decoded.getConfig());
            flattened.eraseColor(Color.BLACK);
            new Canvas(flattened).drawBitmap(decoded, 0, 0, null);
            decoded.recycle();
            return flattened;
        }

        @Override
        @SuppressLint("MissingPermission")
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
            try {
                wallpaperManager.setBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
