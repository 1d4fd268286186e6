// Stand-in for Google Play Billing's AcknowledgePurchaseResponseListener: a() gets the result.
package billing;

import com.android.billingclient.api.BillingResult;

public interface AcknowledgeListener {
    void a(BillingResult result);
}
