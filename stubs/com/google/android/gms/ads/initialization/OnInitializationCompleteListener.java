// Stand-in for the Google Mobile Ads SDK (AdMob), which is not served here: told when start-up is done.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
