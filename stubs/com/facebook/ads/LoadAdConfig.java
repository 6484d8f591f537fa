// Stand-in for Meta's Audience Network SDK, which is not served here: the load config of an ad, built with its
// listener; loading gives a blank ad for any non-empty placement id and an error for an empty one.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdConfig<L extends AdListener> {
    private final Ad ad;
    private final String placementId;
    L listener;

    LoadAdConfig(Ad ad, String placementId) {
        this.ad = ad;
        this.placementId = placementId;
    }

    public LoadAdConfig<L> withAdListener(L listener) {
        this.listener = listener;
        return this;
    }

    public LoadAdConfig<L> build() {
        return this;
    }

    // answers on the main thread: onLoaded runs before the listener hears of the loaded ad
    void load(Runnable onLoaded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Any non-empty id loads here; the SDK can also fail for no fill or network errors.
            if (placementId == null || placementId.isEmpty()) {
                if (listener != null) {
                    listener.onError(ad, new AdError("Invalid placement id"));
                }
                return;
            }
            onLoaded.run();
            if (listener != null) {
                listener.onAdLoaded(ad);
            }
        });
    }
}
