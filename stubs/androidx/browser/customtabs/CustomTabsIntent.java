// Stand-in for AndroidX's CustomTabsIntent and its Builder: hands the Uri on to an android.content.Intent ACTION_VIEW.
package androidx.browser.customtabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CustomTabsIntent {

    private CustomTabsIntent() {
    }

    public static class Builder {
        public CustomTabsIntent build() {
            return new CustomTabsIntent();
        }
    }

    public void launchUrl(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
