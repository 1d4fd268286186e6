// Stand-in for Amazon Appstore IAP's PurchasingService: no store here, so it answers unpaid (purchases fail, nothing owned) to the registered listener on the main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.ArrayList;
import java.util.Set;

public class PurchasingService {
    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void purchase(String sku) {
        deliver(() -> listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED)));
    }

    public static void getProductData(Set<String> skus) {
        deliver(() -> listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.FAILED)));
    }

    public static void getPurchaseUpdates(boolean reset) {
        deliver(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<Receipt>())));
    }

    // nothing was sold, so there is nothing to fulfil
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static void deliver(Runnable response) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(response);
        }
    }
}
