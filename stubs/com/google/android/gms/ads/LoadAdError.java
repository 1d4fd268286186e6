// Stand-in for the ad network's LoadAdError: an AdError with its message.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
