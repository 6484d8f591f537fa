// Stand-in for the Google Mobile Ads SDK (AdMob), which is not served here: the state after start-up.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
