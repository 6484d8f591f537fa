// Stand-in for the Google Mobile Ads SDK (AdMob), which is not served here: a full-screen ad's load callback.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    // answers on the main thread, as the SDK does: the ad for a valid ad unit id, else the error
    public void answer(String adUnitId, AdT ad) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            LoadAdError error = LoadAdError.check(adUnitId);
            if (error != null) {
                onAdFailedToLoad(error);
            } else {
                onAdLoaded(ad);
            }
        });
    }
}
