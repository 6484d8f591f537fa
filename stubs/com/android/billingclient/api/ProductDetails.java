// Stand-in for the Google Play Billing Library, which is not served here: a product's details.
package com.android.billingclient.api;

/**
 * Only the product id; the library's details also give name, type and prices.
 */
public class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
