// Stand-in for the Google Play Billing Library, which is not served here: a purchase of one product.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String product;
    private final int purchaseState;
    private final String orderId;
    boolean acknowledged;

    Purchase(String product, int purchaseState, String orderId) {
        this.product = product;
        this.purchaseState = purchaseState;
        this.orderId = orderId;
    }

    public List<String> getProducts() {
        return Collections.singletonList(product);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * In this stub the token is made from the order id (GPA.1 gives token-GPA.1), whereas the
     * library reads it from the purchase data.
     */
    public String getPurchaseToken() {
        return "token-" + orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public static class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
