/*
 * Drives MainActivity's ad code through the page bridge, then checks what lands in the adHolder
 * layout and which javascript: callbacks reach the WebView. Each test starts the activity with
 * chosen ad unit strings. An empty string stands for an unset unit, and the tests expect the next
 * network, or the cross-promotion WebView, to take over. Interstitial and rewarded results are
 * read from the last URL loaded into the WebView.
 */
package com.bravimex.apps.apeappscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.FullScreenContentCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class AdsTest extends AppTestBase {

    /**
     * Asserts that the holder is shown with exactly one child and returns that child, so callers
     * can check which kind of banner view won.
     */
    private View banner() {
        RelativeLayout holder = activity.findViewById(R.id.adHolder);
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertEquals(1, holder.getChildCount());
        return holder.getChildAt(0);
    }

    @Test
    public void bannerAsksConsentThenShowsFacebookAndIsRemoved() throws Exception {
        start(null, R.string.facebook_banner, "fb-banner", R.string.admob_banner, "admob-banner");
        activity.showBannerAd();
        RelativeLayout holder = activity.findViewById(R.id.adHolder);
        // showBannerAd is called on the activity directly, so unlike call() nothing has been idled
        // yet; the holder stays empty until idle() runs the queued work.
        assertEquals(0, holder.getChildCount());
        idle();
        assertTrue(banner() instanceof com.facebook.ads.AdView);
        call("removeBanner");
        assertEquals(View.GONE, holder.getVisibility());
        assertEquals(0, holder.getChildCount());
    }

    @Test
    public void failedBannersFallThroughToCrossPromotion() throws Exception {
        start(null, R.string.facebook_banner, "", R.string.admob_banner, "admob-banner", R.string.app_id, "77");
        call("showBanner");
        assertTrue(banner() instanceof com.google.android.gms.ads.AdView);
        // A second start replaces both the activity and the config. With both banner units empty,
        // the test expects a WebView pointed at the cross-promotion page built with app_id 77.
        start(null, R.string.facebook_banner, "", R.string.admob_banner, "", R.string.app_id, "77");
        call("showBanner");
        assertEquals("https://market.vendor.example/app_resources/native_banner_display.php?bc=000000&dt=0&a=77&p=2&kg=0",
                shadowOf((WebView) banner()).getLastLoadedUrl());
    }

    @Test
    public void admobInterstitialCallsBackOnlyWhenAsked() throws Exception {
        start(null, R.string.admob_app_id, "app", R.string.admob_interstitial, "inter");
        assertEquals(true, call("isInterstitialAvailable"));
        call("showInterstitial");
        // A plain show must not call the page back, yet the unit stays available afterwards.
        assertNotEquals("javascript:onAndroidInterstitialDone();", lastUrl());
        assertEquals(true, call("isInterstitialAvailable"));
        call("showInterstitialWithCallback");
        assertEquals("javascript:onAndroidInterstitialDone();", lastUrl());
        assertEquals(true, call("isInterstitialAvailable"));
    }

    @Test
    public void facebookInterstitialWhenNoAdmob() throws Exception {
        // With no config at all, the shipped strings are used and no interstitial is reported.
        start();
        assertEquals(false, call("isInterstitialAvailable"));
        start(null, R.string.facebook_interstitial, "fb-inter");
        assertEquals(true, call("isInterstitialAvailable"));
        call("showInterstitialWithCallback");
        assertEquals("javascript:onAndroidInterstitialDone();", lastUrl());
        assertEquals(true, call("isInterstitialAvailable"));
    }

    @Test
    public void rewardedVideoRewardsAndReloads() throws Exception {
        start(null, R.string.admob_app_id, "app", R.string.admob_rewarded, "reward");
        assertEquals(true, call("isRewardedReady"));
        call("showRewardedVideo");
        assertEquals("javascript:wacRewardDone(true);", lastUrl());
        assertEquals(true, call("isRewardedReady"));
        // the next one is closed before its reward
        FullScreenContentCallback closing = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "admobRewarded"), "callback");
        closing.onAdDismissedFullScreenContent();
        idle();
        assertEquals("javascript:wacRewardDone(false);", lastUrl());
    }

    @Test
    public void noRewardedVideo() throws Exception {
        start(null, R.string.admob_app_id, "app", R.string.admob_rewarded, "");
        assertEquals(false, call("isRewardedReady"));
        call("showRewardedVideo");
        assertEquals("No video available!", ShadowToast.getTextOfLatestToast());
    }
}
