// Stand-in for the Amazon Appstore In-App Purchasing SDK, which is not served here: the answer to a purchase.
package com.amazon.device.iap.model;

public class PurchaseResponse {
    private final RequestStatus requestStatus;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt) {
        this.requestStatus = requestStatus;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    /**
     * Only three statuses here; the Amazon SDK also has INVALID_SKU and NOT_SUPPORTED.
     */
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED,
        ALREADY_PURCHASED
    }
}
