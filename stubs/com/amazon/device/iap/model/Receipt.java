// Stand-in for the Amazon Appstore In-App Purchasing SDK, which is not served here: the receipt of a bought sku.
package com.amazon.device.iap.model;

/**
 * Holds only the sku and receipt id; the SDK's receipt also carries product type, dates and a
 * cancelled flag.
 */
public class Receipt {
    private final String sku;
    private final String receiptId;

    public Receipt(String sku, String receiptId) {
        this.sku = sku;
        this.receiptId = receiptId;
    }

    public String getSku() {
        return sku;
    }

    public String getReceiptId() {
        return receiptId;
    }
}
