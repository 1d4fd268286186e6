// Stand-in for Google Play Billing's PurchasesUpdatedListener: a() gets the outcome of a purchase.
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesUpdatedListener {
    void a(BillingResult result, List<Purchase> purchases);
}
