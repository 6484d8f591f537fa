// Stand-in for the Google Play Billing Library, which is not served here: a call's result.
package com.android.billingclient.api;

/**
 * No debug message here; Play Billing's result also carries one.
 */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
