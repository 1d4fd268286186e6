// Stand-in for Google Play Billing's PurchasesResponseListener: a() gets the owned purchases.
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesResponseListener {
    void a(BillingResult result, List<Purchase> purchases);
}
