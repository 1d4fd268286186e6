// Stand-in for Google Play Billing's ConsumeResponseListener: a() gets the result and the purchase token.
package billing;

import com.android.billingclient.api.BillingResult;

public interface ConsumeListener {
    void a(BillingResult result, String purchaseToken);
}
