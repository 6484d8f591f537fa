// Stand-in for the Play Games Services v2 SDK, which is not served here: its start-up, which needs nothing here.
package com.google.android.gms.games;

import android.content.Context;

public class PlayGamesSdk {
    public static void initialize(Context context) {
    }
}
