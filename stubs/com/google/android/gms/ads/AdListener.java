// Stand-in for the Google Mobile Ads SDK (AdMob), which is not served here: a banner's listener.
package com.google.android.gms.ads;

/**
 * Only load callbacks; the SDK's listener also has opened, closed, clicked and impression.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }
}
