// Stand-in for the interstitial ad manager: ads are not rebuilt and there is no ad inventory, so popInterstitial takes its fallback path.
package r1;

import android.app.Activity;
import android.util.Log;

public class InterstitialManager {
    private boolean forced;

    public InterstitialManager(Activity activity) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public void show() {
        Log.d("InterstitialManager", "no interstitial to show (forced: " + forced + ")");
    }

    public void showTv() {
        show();
    }

    // the page shows its own interstitial; there is nothing to add to it
    public void showFallback() {
    }
}
