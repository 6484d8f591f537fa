// Stand-in for the Google Mobile Ads SDK (AdMob), which is not served here: an ad that failed to load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }

    // an ad loads for any non-empty ad unit id; an empty one fails
    public static LoadAdError check(String adUnitId) {
        return (adUnitId == null || adUnitId.isEmpty()) ? new LoadAdError(1, "Invalid ad unit id") : null;
    }
}
