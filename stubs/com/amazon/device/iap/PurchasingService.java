// Stand-in for the Amazon Appstore In-App Purchasing SDK, which is not served here: the store. Nothing is bought here: a purchase fails unless a test's own call to
// recordPurchase has recorded the sku as bought. Answers come on the main thread to the registered listener.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PurchasingService {
    private static final Map<String, Receipt> owned = new LinkedHashMap<>();
    private static final Set<String> fulfilled = new HashSet<>();
    private static PurchasingListener listener;

    // for tests only: the store records the sku as bought
    public static void recordPurchase(String sku) {
        owned.put(sku, new Receipt(sku, "receipt-" + (owned.size() + 1) + "-" + sku));
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        answer(() -> listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL)));
    }

    public static void purchase(String sku) {
        Receipt receipt = owned.get(sku);
        PurchaseResponse.RequestStatus status = receipt == null ? PurchaseResponse.RequestStatus.FAILED
                : fulfilled.contains(receipt.getReceiptId()) ? PurchaseResponse.RequestStatus.ALREADY_PURCHASED
                : PurchaseResponse.RequestStatus.SUCCESSFUL;
        answer(() -> listener.onPurchaseResponse(new PurchaseResponse(status, receipt)));
    }

    public static void getPurchaseUpdates(boolean reset) {
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<>(owned.values()), false);
        answer(() -> listener.onPurchaseUpdatesResponse(response));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            fulfilled.add(receiptId);
        }
    }

    private static void answer(Runnable call) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(call);
        }
    }
}
