// Stand-in for the ad network's FullScreenContentCallback: dismissed, failed to show, shown.
package com.google.android.gms.ads;

public interface FullScreenContentCallback {
    void onAdDismissedFullScreenContent();

    void onAdFailedToShowFullScreenContent(AdError error);

    void onAdShowedFullScreenContent();
}
