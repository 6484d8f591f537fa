/*
 * Drives the app's store and game-service calls through call with a method name and arguments,
 * then checks what comes back: the last loaded javascript: callback URL, the latest toast, the
 * started intents or the log. Purchases and sign-ins are set up with the test hooks
 * BillingClient.recordPurchase, PurchasingService.recordPurchase and PlayGames.signIn, mostly
 * after start, though playGamesSignedIn signs in before it. The Amazon purchasing stub keeps its
 * receipts in static fields, so what one test records stays there for the next. For that reason
 * the receipt id is matched by pattern.
 */
package com.bravimex.apps.apeappscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.BillingClient;
import com.google.android.gms.games.PlayGames;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

public class StoreAndGamesTest extends AppTestBase {

    @Test
    public void playPurchaseUnpaidByDefault() throws Exception {
        start();
        String before = lastUrl();
        // gems_unpaid was never recorded, so buying it fails quietly: no callback URL is loaded
        // and the status stays '0'.
        call("purchaseSKU", "gems_unpaid", true);
        assertEquals(before, lastUrl());
        call("checkSKU", "gems_unpaid");
        assertEquals("javascript:onSKUStatus('gems_unpaid','0')", lastUrl());
    }

    @Test
    public void playPurchaseAcknowledgedOrConsumed() throws Exception {
        start();
        // The second argument of recordPurchase is the pending flag (true in playPurchasePending),
        // so false records a completed purchase.
        BillingClient.recordPurchase("no_ads", false);
        call("purchaseSKU", "no_ads", false);
        // Only the prefix is checked, because the order id after GPA. is made by the billing stub.
        assertTrue(lastUrl().startsWith("javascript:onSKUPurchased('no_ads','GPA."));
        call("checkSKU", "no_ads");
        assertEquals("javascript:onSKUStatus('no_ads','1')", lastUrl());
        call("purchaseSKU", "no_ads", false); // acknowledged already: nothing more to do
        // The unchanged URL shows that no second onSKUPurchased was sent.
        assertEquals("javascript:onSKUStatus('no_ads','1')", lastUrl());
        BillingClient.recordPurchase("coins", false);
        // With true as the last argument the purchase is consumed rather than kept, so checkSKU
        // then reports '0', unlike no_ads above.
        call("purchaseSKU", "coins", true);
        assertTrue(lastUrl().startsWith("javascript:onSKUPurchased('coins','GPA."));
        call("checkSKU", "coins");
        assertEquals("javascript:onSKUStatus('coins','0')", lastUrl());
    }

    @Test
    public void playPurchasePending() throws Exception {
        start();
        BillingClient.recordPurchase("gold_pending", true);
        call("purchaseSKU", "gold_pending", false);
        assertEquals("Your purchase is pending...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amazonPurchaseAfterRefusedLicence() throws Exception {
        // The stubbed LicensingService always answers NOT_LICENSED, and the purchases below still
        // run after that refusal.
        start(null, R.string.platform_code, "3");
        assertEquals("3", call("getPlatform"));
        call("purchaseSKU", "amz_unpaid", false);
        // amz_unpaid was never recorded, so the PurchasingService stub answers FAILED and the app
        // only shows the ex03 toast.
        assertEquals("Unable to make purchase ex03", ShadowToast.getTextOfLatestToast());
        call("checkSKU", "amz_unpaid");
        assertEquals("javascript:onSKUStatus('amz_unpaid','0')", lastUrl());
        PurchasingService.recordPurchase("amz_level");
        call("purchaseSKU", "amz_level", false);
        // The receipt number is the size of a static map shared by every test in the run plus one
        // (receipt-1-amz_level when it is the first sku recorded), so it is matched with \d+.
        assertTrue(lastUrl().matches("javascript:onSKUPurchased\\('amz_level','receipt-\\d+-amz_level'\\)"));
        call("checkSKU", "amz_level");
        assertEquals("javascript:onSKUStatus('amz_level','1')", lastUrl());
        call("purchaseSKU", "amz_level", false); // already purchased and fulfilled
        // Once a receipt is marked FULFILLED the stub answers ALREADY_PURCHASED, and the app still
        // sends onSKUPurchased for the sku.
        assertTrue(lastUrl().startsWith("javascript:onSKUPurchased('amz_level',"));
    }

    @Test
    public void playGamesSignedIn() throws Exception {
        // Clearing the sign-in in finally keeps a failed start from leaving player-9 signed in for
        // later tests.
        PlayGames.signIn("player-9");
        try {
            start(null, R.string.game_services_project_id, "123");
        } finally {
            PlayGames.signIn(null);
        }
        assertEquals("player-9", call("getPlayGamesId"));
        call("unlockAchievement", "ach_first", 0, false);
        // ach_steps is incremental: 3 then 2 steps add up to the 5 read back below, while
        // ach_first, unlocked at once, gets no steps entry.
        call("unlockAchievement", "ach_steps", 3, true);
        call("unlockAchievement", "ach_steps", 2, true);
        call("showAchievements");
        Intent achievements = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(achievements.getStringArrayListExtra("unlocked").contains("ach_first"));
        assertEquals(5, (int) ((Map<?, ?>) achievements.getSerializableExtra("steps")).get("ach_steps"));
        assertNull(((Map<?, ?>) achievements.getSerializableExtra("steps")).get("ach_first"));
        call("submitHighScore", "lb_main", 120);
        // The lower score 80 is sent after 120, yet the board still shows 120.
        call("submitHighScore", "lb_main", 80);
        call("showLeaderboard", "lb_main");
        Intent board = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(120L, board.getLongExtra("score", 0));
    }

    @Test
    public void noPlayerIdWhenNobodySignedIn() throws Exception {
        start(null, R.string.game_services_project_id, "123");
        assertNull(call("getPlayGamesId"));
        // signed in at the check, but the current-player request then fails
        PlayGames.signIn("player-9");
        create(null, R.string.game_services_project_id, "123");
        PlayGames.signIn(null);
        // The sign-out has to come before idle, so that the work run here finds nobody signed in.
        idle();
        assertNull(call("getPlayGamesId"));
    }

    @Test
    public void rateWindowRequestsReviewFlow() throws Exception {
        start();
        call("presentGplayRateWindow");
        // A non-null reviewManager shows that the rate window built a review manager, even though
        // no review can be shown.
        assertNotNull(ReflectionHelpers.getField(activity, "reviewManager"));
        // no Play Store here: the flow is refused and no review is launched
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The refusal is visible only in the PlayCore log, so the test looks for a
        // requestInAppReview message there.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(log -> log.msg.contains("requestInAppReview")));
    }
}
