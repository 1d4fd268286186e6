// Stand-in for the ad network's RewardedAd: no ad network here, so a load always answers "no ad".
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {
    private FullScreenContentCallback callback;

    // the listener told when the user earns the reward
    public interface OnUserEarnedRewardListener {
        void onUserEarnedReward(RewardItem reward);
    }

    private RewardedAd() {
    }

    // there is no ad inventory
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        loadCallback.onAdFailedToLoad(new LoadAdError("No ad to show (no ad network in this build)."));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    // nothing to show
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (callback != null) {
            callback.onAdFailedToShowFullScreenContent(new AdError("No ad to show."));
        }
    }
}
