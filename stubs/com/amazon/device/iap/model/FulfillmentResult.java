// Stand-in for the Amazon Appstore In-App Purchasing SDK, which is not served here: how a purchase was fulfilled.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
