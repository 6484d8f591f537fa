// Stand-in for Meta's Audience Network SDK, which is not served here: a blank interstitial ad.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private final String placementId;
    private LoadAdConfig<InterstitialAdListener> config;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public LoadAdConfig<InterstitialAdListener> buildLoadAdConfig() {
        return new LoadAdConfig<>(this, placementId);
    }

    public void loadAd(LoadAdConfig<InterstitialAdListener> config) {
        this.config = config;
        config.load(() -> loaded = true);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    // shown to the end: displayed, then dismissed
    public boolean show() {
        if (!loaded) {
            return false;
        }
        // One show per load, because isAdLoaded is false afterwards, so another loadAd is needed.
        loaded = false;
        if (config.listener != null) {
            // Both callbacks run at once inside show; in the SDK, dismissal waits until the user
            // closes the ad.
            config.listener.onInterstitialDisplayed(this);
            config.listener.onInterstitialDismissed(this);
        }
        return true;
    }
}
