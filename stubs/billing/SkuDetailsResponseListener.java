// Stand-in for Google Play Billing's SkuDetailsResponseListener: a() gets the products for sale.
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface SkuDetailsResponseListener {
    void a(BillingResult result, List<SkuDetails> skuDetails);
}
