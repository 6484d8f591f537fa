/*
 * Static pass-throughs that let MainActivity or a Context reach the platform calls for system
 * services, shortcut builders and runtime permissions; each method forwards its arguments and
 * returns the platform result unchanged.
 */
package com.bravimex.apps.apeappscore;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public final /* synthetic */ class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Object m(MainActivity mainActivity, Class cls) {
        return mainActivity.getSystemService(cls);
    }

    public static /* synthetic */ ShortcutInfo.Builder m(Context context, String str) {
        return new ShortcutInfo.Builder(context, str);
    }

    /**
     * The outcome arrives later through the activity's permission-result callback, tagged with the
     * request code i.
     */
    public static /* synthetic */ void m(MainActivity mainActivity, String[] strArr, int i) {
        mainActivity.requestPermissions(strArr, i);
    }

    public static /* synthetic */ boolean m(MainActivity mainActivity, String str) {
        return mainActivity.shouldShowRequestPermissionRationale(str);
    }
}
