// Stand-in for the Amazon Appstore In-App Purchasing SDK, which is not served here: the answer about products, which the app does not ask for.
package com.amazon.device.iap.model;

/**
 * Empty here; the SDK's answer carries a status, product data and unavailable skus.
 */
public class ProductDataResponse {
}
