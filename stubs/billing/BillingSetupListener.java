// Stand-in for Google Play Billing's BillingClientStateListener: a() setup finished, b() disconnected.
package billing;

import com.android.billingclient.api.BillingResult;

public interface BillingSetupListener {
    void a(BillingResult result);

    void b();
}
