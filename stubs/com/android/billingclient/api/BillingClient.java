// Stand-in for Google Play Billing's BillingClient: a store that connects but sells and owns nothing (always unpaid, no switch to paid).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

import billing.AcknowledgeListener;
import billing.AcknowledgeParams;
import billing.BillingSetupListener;
import billing.ConsumeListener;
import billing.ConsumeParams;
import billing.PurchasesResponseListener;
import billing.PurchasesUpdatedListener;
import billing.SkuDetailsResponseListener;

public class BillingClient {
    private final PurchasesUpdatedListener purchasesListener;

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * The context is ignored here, unlike Play Billing's client, which uses it to connect to the
     * store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    // the connection succeeds
    public void startConnection(BillingSetupListener listener) {
        // The listener is called before this returns, unlike Play Billing, which answers later on
        // the main thread; the query methods below behave the same way.
        listener.a(new BillingResult(BillingResponseCode.OK));
    }

    // nothing is owned
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        listener.a(new BillingResult(BillingResponseCode.OK), new ArrayList<Purchase>());
    }

    // nothing is for sale
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        listener.a(new BillingResult(BillingResponseCode.OK), new ArrayList<SkuDetails>());
    }

    // no purchase can be made
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        if (purchasesListener != null) {
            purchasesListener.a(result, null);
        }
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener listener) {
        listener.a(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED), params.token);
    }

    public void acknowledgePurchase(AcknowledgeParams params, AcknowledgeListener listener) {
        listener.a(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED));
    }
}
