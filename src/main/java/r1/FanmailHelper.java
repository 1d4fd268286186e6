/*
 * Opens the user's email app with a message to a fixed address, using the app name as the subject.
 * When no installed app handles mailto, nothing happens.
 */
package r1;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an email to the developer about the app.
 */
public class FanmailHelper {
    private static final String ADDRESS = "support@studio.example";

    public static void show(Activity activity, String appName) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + ADDRESS));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ADDRESS});
        intent.putExtra(Intent.EXTRA_SUBJECT, appName);
        if (FileHelper.canHandleIntent(activity, intent)) {
            activity.startActivity(intent);
        }
    }
}
