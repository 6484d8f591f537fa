// Stand-in for Meta's Audience Network SDK, which is not served here: its start-up, which needs nothing here.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }
}
