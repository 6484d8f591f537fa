// Stand-in for Meta's Audience Network SDK, which is not served here: a banner view that shows a blank ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View implements Ad {
    private final String placementId;

    /**
     * The size is ignored and the view stays blank; loading only informs the listener.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    public LoadAdConfig<AdListener> buildLoadAdConfig() {
        return new LoadAdConfig<>(this, placementId);
    }

    public void loadAd(LoadAdConfig<AdListener> config) {
        config.load(() -> { });
    }
}
