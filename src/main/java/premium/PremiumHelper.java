/*
 * Unlocks a premium upgrade and sells coin packs through one of three channels chosen by
 * storeType: Google Play Billing, the Amazon Appstore purchasing service, or a browser checkout,
 * plus offline activation from a license key file. Callers register coin products with
 * addGplayProduct or addAmazonProduct, then call initStores, which builds the Play client or
 * registers the Amazon listener only when a premium SKU or coin product is configured;
 * startUpgrade and openPurchase then start purchases. Store callbacks reach processGplayPurchase
 * or AmazonPurchasingListener, which grant premium through notifyPremiumGranted and the
 * "premium_upgrade" preference, or consume coin packs and report them in verifyOrder, which
 * returns a balance through BalanceListener. isPremium combines the stored preferences with the
 * in-memory gplayPremium and amazonPremium flags.
 */
package premium;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.bravimex.apps.library.ItemPickerDialog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import billing.AcknowledgeListener;
import billing.AcknowledgeParams;
import billing.BillingSetupListener;
import billing.ConsumeListener;
import billing.ConsumeParams;
import billing.PurchasesResponseListener;
import billing.PurchasesUpdatedListener;
import billing.SkuDetailsResponseListener;

import androidx.browser.customtabs.CustomTabsIntent;

import common.ServerAddress;

import host.HostActivity;

import common.CoinListItem;

/**
 * In-app upgrade helper for Google Play, Amazon Appstore and license key files.
 */
public class PremiumHelper {

    /**
     * Receives the coin balance parsed from the server reply in verifyOrder; it is called on the
     * UI thread and only when the reply reports success.
     */
    public interface BalanceListener {
        public void onBalanceReceived(int balance);
    }

    /**
     * Called by notifyPremiumGranted with the store that granted premium; when no listener is set,
     * a toast is shown instead.
     */
    public interface PremiumListener {
        public void onPremiumUnlocked(String storeName);
    }

    /**
     * Built in initStores only for storeType "2" with a premium SKU or coin product configured, so
     * Play paths depend on initStores running first.
     */
    private BillingClient billingClient;
    private PurchasesUpdatedListener purchaseListener;

    private HostActivity hostActivity = null;
    private String storeName;

    /**
     * Set by the connection callback in connectBilling; restoreGplayPurchases and
     * startGplayPurchase check it before using the client.
     */
    private boolean billingConnected = false;
    /**
     * Records that startGplayPurchase asked for a connection, so the connection callback can
     * resume the purchase once billing is ready.
     */
    private boolean pendingConnect = false;

    /**
     * In-memory ownership flags, set by restore and purchase callbacks; isPremium reads them, and
     * savePremiumIfOwned copies them into preferences.
     */
    private boolean gplayPremium = false;
    private boolean amazonPremium = false;

    // "2" selects Google Play, "3" selects Amazon Appstore, anything else uses the web checkout
    private String storeType;
    /**
     * Each SKU uses the string "0" to mean not configured; the purchase, restore and init paths
     * test for it with contentEquals.
     */
    private String inappSku;
    private String subsSku;
    private String amazonSku;
    /**
     * Base64 X.509 RSA public key used by verifyPurchaseSignature; if it is null or blank, every
     * Play purchase fails verification.
     */
    private String publicKey;

    /**
     * Coin packs stay null until the first add call; openPurchase picks a direct purchase for one
     * entry and a picker dialog for more.
     */
    private ArrayList<CoinProduct> gplayProducts = null;
    private ArrayList<CoinProduct> amazonProducts = null;

    /**
     * Stored by openPurchase and sent with each coin order; verifyOrder does nothing while either
     * is null.
     */
    private String sidA = null;
    private String sidB = null;

    private PremiumListener premiumListener = null;
    private BalanceListener balanceListener = null;

    public PremiumHelper(HostActivity hostActivity, String storeType, String publicKey, String subsSku, String inappSku, String amazonSku) {
        this.hostActivity = hostActivity;
        this.inappSku = inappSku;
        this.subsSku = subsSku;
        this.storeType = storeType;
        this.amazonSku = amazonSku;
        this.publicKey = publicKey;
    }
    /**
     * Checks the Play purchase against publicKey with SHA1withRSA over the UTF-8 bytes of the
     * purchase's original JSON. A bad key, malformed Base64 signature or any other exception
     * yields false rather than an error.
     */
    private boolean verifyPurchaseSignature(Purchase purchase) {
        if (publicKey == null || publicKey.trim().length() == 0) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Sets storeName first so notifyPremiumGranted can report the store when the Amazon response
     * arrives; an amazonSku of "0" only shows an error toast.
     */
    private void startAmazonPurchase() {
        storeName = "Amazon Appstore";
        if (!amazonSku.contentEquals("0")) {
            PurchasingService.purchase(this.amazonSku);
        } else {
            Toast.makeText(hostActivity, "Unable to make purchase ex04", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The listener replaces the toast; it is called before callers set gplayPremium or
     * amazonPremium, so isPremium() inside it may still return false on a first purchase.
     */
    private void notifyPremiumGranted() {
        if (premiumListener == null) {
            Toast.makeText(hostActivity, "Thank you for your support!  You may need to restart the app for your settings to take effect.", Toast.LENGTH_LONG).show();
        } else {
            premiumListener.onPremiumUnlocked(storeName);
        }
    }
    /**
     * Re-checks owned Play purchases; without a live connection and a built client it returns
     * without doing anything.
     */
    private void restoreGplayPurchases() {
        Log.d("PremiumHelper", "hmm 9");
        if (billingConnected) {
            if (billingClient != null) {

                Log.d("PremiumHelper", "hmm 10");

                // Results arrive asynchronously, so gplayPremium changes after this method
                // returns. A match needs the premium SKU, the PURCHASED state and a valid
                // signature; it is then acknowledged but not saved to preferences here.
                billingClient.queryPurchasesAsync("inapp", new PurchasesResponseListener() {
                    public void a(BillingResult result, List<Purchase> purchaseList) {
                        if (purchaseList != null) {
                            for (Purchase purchase : purchaseList) {
                                ArrayList<String> skuList = purchase.getSkus();
                                for (String sku : skuList) {

                                    if (sku.trim().contentEquals(inappSku.trim()) || sku.trim().contentEquals(subsSku.trim())) {
                                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && verifyPurchaseSignature(purchase)) {
                                            gplayPremium = true;
                                            handlePurchase(purchase, false, 0);
                                        }
                                    }

                                }

                            }
                        }
                    }
                });

                // Same matching as the in-app query, run against subscriptions so either kind of
                // premium purchase restores ownership.
                billingClient.queryPurchasesAsync("subs", new PurchasesResponseListener() {
                    public void a(BillingResult result, List<Purchase> purchaseList) {
                        if (purchaseList != null) {
                            for (Purchase purchase : purchaseList) {
                                ArrayList<String> skuList = purchase.getSkus();
                                for (String sku : skuList) {

                                    if (sku.trim().contentEquals(inappSku.trim()) || sku.trim().contentEquals(subsSku.trim())) {
                                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && verifyPurchaseSignature(purchase)) {
                                            gplayPremium = true;
                                            handlePurchase(purchase, false, 0);
                                        }
                                    }

                                }

                            }
                        }
                    }
                });

            }
        }
    }
    /**
     * Writes the flag isPremium reads; apply() saves asynchronously, while the in-memory
     * preferences see the value at once.
     */
    private void savePremiumFlag() {
        SharedPreferences meta = hostActivity.getSharedPreferences("prefs", 0);
        SharedPreferences.Editor editor = meta.edit();
        editor.putBoolean("premium_upgrade", true);
        editor.apply();
    }
    /**
     * Joins lines with a trailing newline after each, including the last; the reader uses the
     * platform default charset and closes the stream.
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }
        br.close();
        return sb.toString();
    }
    /**
     * Purchases already acknowledged are skipped. A coin pack (consume true) is consumed so it can
     * be bought again, and a positive quantity is then reported to verifyOrder tagged "gplay"; a
     * premium purchase is only acknowledged so ownership stays on the account.
     */
    private void handlePurchase(final Purchase purchase, boolean consume, final int quantity) {
        if (purchase == null) {
            return;
        }
        if (!purchase.isAcknowledged()) {

            if (consume) {

                ConsumeParams consumeParams = ConsumeParams.b().b(purchase.getPurchaseToken()).a();
                billingClient.consumeAsync(consumeParams, new ConsumeListener() {
                    public void a(BillingResult result, String outToken) {

                        Log.d("PremiumHelper", "gPlay Purchase was consumed");
                        if (quantity > 0) {
                            PremiumHelper.this.verifyOrder(purchase.b(), quantity, "gplay", purchase.a().a());
                        }

                    }
                });

            } else {

                AcknowledgeParams acknowledgeParams = AcknowledgeParams.b().b(purchase.getPurchaseToken()).a();
                billingClient.acknowledgePurchase(acknowledgeParams, new AcknowledgeListener() {
                    public void a(BillingResult result) {
                        Log.d("PremiumHelper", "gPlay Purchase was Acknowledged");
                    }
                });
            }

        }
    }
    /**
     * Queries details for a single SKU and opens the Play purchase screen for the entry whose SKU
     * matches; a non-OK result or null list ends the flow with no message.
     */
    private void launchBillingFlow(String sku, String type) {

        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        final String skuChecked = sku;

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(type);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void a(BillingResult result, List<SkuDetails> skuDetailsList) {

                if (result.getResponseCode() == BillingResponseCode.OK && skuDetailsList != null) {

                    for (SkuDetails skuDetails : skuDetailsList) {
                        String sku = skuDetails.getSku();
                        if (sku.contentEquals(skuChecked)) {
                            BillingFlowParams params =
                                    BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();
                            billingClient.launchBillingFlow(hostActivity, params);
                        }
                    }
                }
            }
        });
    }
    /**
     * Without a connection it sets pendingConnect and connects, and the connection callback calls
     * this method again. Once connected, the in-app SKU wins over the subscription SKU; with both
     * "0" nothing happens.
     */
    private void startGplayPurchase() {
        if (!billingConnected) {
            pendingConnect = true;
            connectBilling();
        } else {
            storeName = "Google Play";
            if (!inappSku.contentEquals("0")) {
                launchBillingFlow(inappSku, BillingClient.SkuType.INAPP);
            } else if (!subsSku.contentEquals("0")) {
                launchBillingFlow(subsSku, BillingClient.SkuType.SUBS);
            }
        }
    }

    /**
     * Collects coin SKUs into a set, so duplicates are sent once; the reply arrives in
     * AmazonPurchasingListener.onProductDataResponse, which builds the picker.
     */
    private void fetchAmazonProducts() {
        Set<String> skuSet = new HashSet<String>();
        for (CoinProduct product : amazonProducts) {
            skuSet.add(product.sku);
        }
        PurchasingService.getProductData(skuSet);
    }
    /**
     * Fetches titles and prices for all Play coin SKUs and shows them in a picker; a choice is
     * matched back to its CoinProduct by SKU and bought with purchaseGplayProduct.
     */
    private void showGplayCoinDialog() {
        List<String> skuList = new ArrayList<>();
        for (CoinProduct product : gplayProducts) {
            skuList.add(product.sku);
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void a(BillingResult result, List<SkuDetails> skuDetailsList) {
                ArrayList<CoinListItem> coins = new ArrayList<>();
                for (SkuDetails skuDetails : skuDetailsList) {
                    skuDetails.b();
                    String title = skuDetails.getTitle();
                    String desc = skuDetails.getDescription();
                    String price = skuDetails.getPrice();
                    String sku = skuDetails.getSku();
                    CoinListItem item = new CoinListItem(ListItemType.TYPE_NORMAL, title, null, desc, price, null, null, sku);
                    coins.add(item);
                }
                final ItemPickerDialog dialog = ItemPickerDialog.newInstance("Purchase Example Coins", "Cancel", false, "#FFA000", false);
                dialog.setItems(coins);
                dialog.setOnItemSelectedListener(new ItemPickerDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(CoinListItem item) {
                        if (item == null) {
                            return;
                        } else {
                            String skuChecked = item.getSku();
                            CoinProduct selectedProduct = null;
                            for (CoinProduct product : gplayProducts) {
                                if (skuChecked.contentEquals(product.sku)) {
                                    selectedProduct = product;
                                    break;
                                }
                            }
                            if (selectedProduct != null) {
                                purchaseGplayProduct(selectedProduct);
                            }
                        }
                    }
                });

                // The details callback is not guaranteed to run on the main thread, and dialog
                // fragments must be shown there.
                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show(hostActivity.getSupportFragmentManager(), "apecoinlist");
                    }
                });
            }
        });
    }

    /**
     * Reads a whole file through readStream, so the result ends with a newline per line.
     */
    private static String readFile(File file) throws IOException {
        FileInputStream stream = new FileInputStream(file);
        String result = readStream(stream);
        stream.close();
        return result;
    }

    /**
     * Only SUCCESSFUL builds the picker; FAILED is logged, and any other status falls through the
     * switch with no effect. Item order follows the map's key iteration, not the order the
     * products were added.
     */
    private void handleAmazonProductData(ProductDataResponse pdResponse) {
        switch (pdResponse.getRequestStatus()) {
            case SUCCESSFUL: {
                ArrayList<CoinListItem> coins = new ArrayList<>();
                Map<String, Product> products = pdResponse.getProductData();
                for (String key : products.keySet()) {
                    Product product = products.get(key);
                    String title = product.getTitle();
                    String desc = product.getDescription();
                    String price = product.getPrice();
                    String sku = product.getSku();
                    CoinListItem item = new CoinListItem(ListItemType.TYPE_NORMAL, title, null, desc, price, null, null, sku);
                    coins.add(item);
                }
                final ItemPickerDialog dialog = ItemPickerDialog.newInstance("Purchase Example Coins", "Cancel", false, "#FFA000", false);
                dialog.setItems(coins);
                dialog.setOnItemSelectedListener(new ItemPickerDialog.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(CoinListItem item) {
                        if (item == null) {
                            return;
                        } else {
                            // Maps the picked row back to its CoinProduct by SKU; an unmatched SKU
                            // buys nothing.
                            String skuChecked = item.getSku();
                            CoinProduct selectedProduct = null;
                            for (CoinProduct product : amazonProducts) {
                                if (skuChecked.contentEquals(product.sku)) {
                                    selectedProduct = product;
                                    break;
                                }
                            }
                            if (selectedProduct != null) {
                                purchaseAmazonProduct(selectedProduct);
                            }
                        }
                    }
                });

                hostActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show(hostActivity.getSupportFragmentManager(), "apecoinlist");
                    }
                });

            }
            break;
            case FAILED:

                Log.v("PremiumHelper", "ProductDataRequestStatus: FAILED");
                break;

        }
    }

    /**
     * Handles each purchase reported by the Play listener. The signature is checked first, and a
     * premium SKU match is tested before coin packs, so a SKU set both ways counts as premium.
     * Non-PURCHASED states only show a pending toast.
     */
    private void processGplayPurchase(Purchase purchase) {
        if (!verifyPurchaseSignature(purchase)) {
            Log.d("PremiumHelper", "gPlay Purchase signature could not be verified");
            return;
        }
        ArrayList<String> skuList = purchase.getSkus();
        for (String sku : skuList) {

            if (sku.trim().contentEquals(inappSku.trim()) || sku.trim().contentEquals(subsSku.trim())) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // Acknowledges with consume false, notifies, then sets the in-memory and
                    // stored flags.
                    handlePurchase(purchase, false, 0);
                    notifyPremiumGranted();
                    gplayPremium = true;
                    savePremiumFlag();
                } else {
                    Toast.makeText(hostActivity, "Your purchase is pending...", Toast.LENGTH_LONG).show();
                }
            } else if (gplayProducts != null) {

                // A coin SKU is consumed with its configured quantity, which drives the
                // verifyOrder report after consumption.
                for (CoinProduct product : gplayProducts) {
                    if (sku.trim().contentEquals(product.sku.trim())) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            handlePurchase(purchase, true, product.quantity);
                        } else {
                            Toast.makeText(hostActivity, "Your purchase is pending...", Toast.LENGTH_LONG).show();
                        }
                    }
                }

            }

        }
    }

    private void purchaseAmazonProduct(CoinProduct product) {
        PurchasingService.purchase(product.sku);
    }
    /**
     * Dispatches by storeType; values other than "2" and "3" do nothing.
     */
    private void purchaseProduct(CoinProduct product) {

        if (storeType.contentEquals("2")) {
            purchaseGplayProduct(product);
        }
        if (storeType.contentEquals("3")) {
            purchaseAmazonProduct(product);
        }

    }
    private void purchaseGplayProduct(CoinProduct product) {
        launchBillingFlow(product.sku, BillingClient.SkuType.INAPP);
    }

    /**
     * Builds a one-button alert; a null title leaves the title out. It must be called on the UI
     * thread, as the alert is shown immediately.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", null);
        if (title != null) {
            builder.setTitle(title);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reports a coin order from a background thread only when both sid values are set and quantity
     * is non-zero. It posts form-encoded fields, waiting up to 15 s to connect and 10 s to read.
     * On success the balance goes to balanceListener on the UI thread; for a reply
     * {"success":true,"balance":120} the listener gets 120.
     */
    private void verifyOrder(final String orderId, final int quantity, final String orderType, final String email) {
        if (sidA != null && sidB != null) {
            if (quantity != 0) {
                new Thread(new Runnable() {
                    public void run() {

                        boolean success = false;
                        int balance = 0;

                        String result = "";

                        try {

                            String orderUrl = "https://accounts.examplestudio.example/verifyorder.php";
                            URL url = new URL(ServerAddress.of(orderUrl));
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setReadTimeout(10000);
                            conn.setConnectTimeout(15000);
                            conn.setRequestMethod("POST");
                            conn.setDoInput(true);
                            conn.setDoOutput(true);

                            Uri.Builder builder = new Uri.Builder().appendQueryParameter("transid", orderId).appendQueryParameter("email", email).appendQueryParameter("sida", sidA).appendQueryParameter("sidb", sidB).appendQueryParameter("os", orderType).appendQueryParameter("quantity", Integer.toString(quantity));
                            String query = builder.build().getEncodedQuery();

                            OutputStream os = conn.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(
                                    new OutputStreamWriter(os, "UTF-8"));
                            writer.write(query);
                            writer.flush();
                            writer.close();
                            os.close();

                            int responseCode = conn.getResponseCode();

                            // A non-200 status is replaced by a failure JSON so the parse below
                            // yields success false and balance 0.
                            if (responseCode == HttpsURLConnection.HTTP_OK) {
                                String line;
                                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                while ((line = br.readLine()) != null) {
                                    result += line;
                                }
                            } else {
                                result = "{\"success\": false,\"balance\": 0}";
                            }

                            JSONObject jsonResult = new JSONObject(result);

                            success = jsonResult.getBoolean("success");
                            balance = jsonResult.getInt("balance");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        final boolean resultSuccess = success;
                        final int resultBalance = balance;

                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (resultSuccess) {
                                    if (balanceListener != null) {
                                        balanceListener.onBalanceReceived(resultBalance);
                                    }
                                }
                            }
                        });

                    }
                }).start();
            }
        }
    }


    /**
     * Requires billingClient from initStores. On an OK result it marks the client connected,
     * restores owned purchases and resumes a purchase requested while disconnected; other results
     * leave both flags as they were.
     */
    private void connectBilling() {
        billingClient.startConnection(new BillingSetupListener() {
            @Override
            public void a(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {

                    billingConnected = true;
                    restoreGplayPurchases();

                    if (pendingConnect) {
                        startGplayPurchase();
                    }
                    // Cleared after the resumed call, so the nested startGplayPurchase sees
                    // billingConnected true and does not reconnect.
                    pendingConnect = false;

                }
            }
            // Resets both flags so the next startGplayPurchase reconnects instead of using the
            // client.
            @Override
            public void b() {
                billingConnected = false;
                pendingConnect = false;
            }
        });
    }

    /**
     * Ignores null, "0" and zero-quantity entries and keeps duplicates. It must run before
     * initStores, which uses the list size to decide whether to register the Amazon listener.
     */
    public void addAmazonProduct(String sku, int quantity) {
        if (sku != null && !sku.contentEquals("0") && quantity != 0) {
            if (amazonProducts == null) {
                amazonProducts = new ArrayList<>();
            }

            CoinProduct newProduct = new CoinProduct(sku, quantity);
            amazonProducts.add(newProduct);
        }
    }
    /**
     * Same rules as addAmazonProduct for the Play list, which initStores checks before building
     * the billing client.
     */
    public void addGplayProduct(String sku, int quantity) {
        if (sku != null && !sku.contentEquals("0") && quantity != 0) {
            if (gplayProducts == null) {
                gplayProducts = new ArrayList<>();
            }

            CoinProduct newProduct = new CoinProduct(sku, quantity);
            gplayProducts.add(newProduct);
        }
    }

    /**
     * Any one of four sources is enough: the purchase flag, the license flag, or the in-memory
     * Play and Amazon flags.
     */
    public boolean isPremium() {

        SharedPreferences meta = hostActivity.getSharedPreferences("prefs", 0);
        boolean regActive = meta.getBoolean("premium_upgrade", false);
        boolean licenActive = meta.getBoolean("license-activated", false);

        if (regActive || licenActive || gplayPremium || amazonPremium) {

            if (regActive) Log.d("PremiumHelper", "regActive");
            if (licenActive) Log.d("PremiumHelper", "licenActive");
            if (gplayPremium) Log.d("PremiumHelper", "isGplayPremium");
            if (amazonPremium) Log.d("PremiumHelper", "isAmazonPremium");

            return true;
        }

        return false;
    }

    /**
     * A missing file returns with no message. The file is Base64 JSON with "keyid", "appid" and
     * either "license" or "vlicense" plus "phraseid"; "license" wins when both exist. A matching
     * appid starts ActivationTask, and any read, decode or missing-field error shows the
     * unreadable-key alert.
     */
    public void activateFromKeyFile(File keyFile, String productId, String productName) {
        if (keyFile.exists()) {
            String errorMessage;
            if (!isPremium()) {

                errorMessage = "This .amk key file cannot be read!  Make sure that it is a valid key file from Example Studio.";
                try {
                    String keyFileData = PremiumHelper.readFile(keyFile);
                    byte[] data = Base64.decode(keyFileData, Base64.DEFAULT);
                    String jsonKeyData = new String(data);
                    Log.d("Premium Helper", "Got Key Data");
                    JSONObject jData = new JSONObject(jsonKeyData);
                    String key = jData.getString("keyid");
                    String aid = jData.getString("appid");
                    String license = null;
                    String phrase = null;

                    if (jData.has("license")) {
                        license = jData.getString("license");
                    } else if (jData.has("vlicense")) {
                        license = jData.getString("vlicense");
                        phrase = jData.getString("phraseid");
                    }

                    // A key with neither license field is reported as belonging to another
                    // product, like an appid mismatch.
                    if (license == null || !aid.contentEquals(productId)) {
                        showAlert("Incorrect License Key", "This license key is not for " + productName + ".  Example Market License Keys can only be used with the product that they were generated for.");
                        return;
                    } else {
                        // Parameter order matters: ActivationTask reads id, key, license and the
                        // optional phrase by position.
                        new ActivationTask().execute(aid, key, license, phrase);
                        return;
                    }

                } catch (Exception e) {
                }

            } else {
                errorMessage = "This product has already been activated.  There is no need to use your license key right now.  Each time you activate your product using this key, you use up one of your activation allowances!";
            }
            showAlert("Activation Error", errorMessage);
        }
    }

    /**
     * Ignores its arguments and has no effect.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Call after the add*Product methods. For storeType "2" it builds the Play client with the
     * purchase listener and pending purchases enabled, then connects; for "3" it registers the
     * Amazon listener on the application context.
     */
    public void initStores() {

        Log.d("PremiumHelper", "Create for " + storeType + ":" + inappSku + ":" + subsSku);

        if (storeType.contentEquals("2")) {
            if ((!inappSku.contentEquals("0") || !subsSku.contentEquals("0")) || (gplayProducts != null && gplayProducts.size() > 0)) {

                purchaseListener = new PurchasesUpdatedListener () {
                    @Override
                    public void a(BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                            for (Purchase purchase : purchases) {
                                processGplayPurchase(purchase);
                            }
                        }
                    }
                };

                BillingClient.Builder builder = BillingClient.newBuilder(hostActivity);
                builder.setListener(purchaseListener);
                builder.enablePendingPurchases();

                billingClient = builder.build();

                connectBilling();
            }
        }

        if (storeType.contentEquals("3")) {
            if (!amazonSku.contentEquals("0") || (amazonProducts != null && amazonProducts.size() > 0)) {
                AmazonPurchasingListener purchasingListener = new AmazonPurchasingListener();
                PurchasingService.registerListener(hostActivity.getApplicationContext(), purchasingListener);
            }
        }

    }

    /**
     * Persists ownership found by restore paths, which set the in-memory flags without always
     * writing preferences.
     */
    public void savePremiumIfOwned() {
        if (gplayPremium || amazonPremium) {
            savePremiumFlag();
        }
    }

    /**
     * Amazon restore runs only when amazonSku is configured, and its results arrive in
     * onPurchaseUpdatesResponse; Play restore needs an established connection.
     */
    public void restorePurchases() {
        if (storeType.contentEquals("3")) {
            if (!amazonSku.contentEquals("0")) {
                PurchasingService.getPurchaseUpdates(false);
            }
        }
        if (storeType.contentEquals("2")) {
            restoreGplayPurchases();
        }
    }

    /**
     * Stores the sid values for verifyOrder, then buys a single coin pack directly or shows a
     * picker for several. With no coin packs for the active store, it opens the account web page
     * in a Custom Tab.
     */
    public void openPurchase(String s_a, String s_b) {

        sidA = s_a;
        sidB = s_b;

        if (storeType.contentEquals("2")) {
            if (gplayProducts != null) {
                if (gplayProducts.size() == 1) {
                    purchaseProduct(gplayProducts.get(0));
                    return;
                } else if (gplayProducts.size() > 1) {
                    showGplayCoinDialog();
                    return;
                }
            }
        }

        if (storeType.contentEquals("3")) {
            if (amazonProducts != null) {
                if (amazonProducts.size() == 1) {
                    purchaseProduct(amazonProducts.get(0));
                    return;
                } else if (amazonProducts.size() > 1) {
                    fetchAmazonProducts();
                    return;
                }
            }
        }

        CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
        intent.launchUrl(hostActivity, Uri.parse("https://accounts.examplestudio.example"));

    }

    /**
     * Chooses Play or Amazon when that store has a premium SKU, an error toast when the store is
     * set but has no SKU, and otherwise the browser checkout, which needs email and all three of
     * a, b and c.
     */
    public void startUpgrade(String demoUrl, String email, String a, String b, String c) {

        if (storeType.contentEquals("2") && (!inappSku.contentEquals("0") || !subsSku.contentEquals("0"))) {
            startGplayPurchase();
        } else if (storeType.contentEquals("3") && !amazonSku.contentEquals("0")) {
            startAmazonPurchase();
        } else if (storeType.contentEquals("2") || storeType.contentEquals("3")) {
            Toast.makeText(hostActivity, "Unable to make purchase ex01", Toast.LENGTH_LONG).show();
        } else {
            if (email == null || a == null || b == null || c == null) {
                showAlert("Example Studio Account", "You must be signed in to your Example Studio Account to upgrade.");
            } else {
                String paramURL = "https://web.examplestudio.example/awastripepurchase.php?id=" + email + "&a=" + a + "&b=" + b + "&c=" + c;
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(paramURL));
                hostActivity.startActivity(browserIntent);
            }
        }

    }

    public void setBalanceListener(BalanceListener listener) {
        balanceListener = listener;
    }

    public void setPremiumListener(PremiumListener listener) {
        premiumListener = listener;
    }

    /**
     * Sends a license activation request off the UI thread and applies the reply on it. Arguments
     * are id, key, license and an optional phrase.
     */
    private class ActivationTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try {

                // Set before any network work so exceptions and non-200 replies both leave "fail"
                // as the result.
                result = "fail";
                String directCall = "https://market.examplestudio.example/app_resources/activate_product.php";
                String voluteCall = "https://market.examplestudio.example/app_resources/volume_activation.php";
                String postURL = directCall;

                String phrase = null;

                // A non-null phrase selects the volume endpoint and adds a "phrase" field;
                // otherwise the direct endpoint is used.
                if (params.length > 3) {
                    phrase = params[3];
                    if (phrase != null) {
                        postURL = voluteCall;
                    }
                }

                URL url = new URL(ServerAddress.of(postURL));

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id", params[0])
                        .appendQueryParameter("key", params[1])
                        .appendQueryParameter("license", params[2]);
                if (phrase != null) {
                    builder.appendQueryParameter("phrase", phrase);
                }
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                int responseCode = conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    String line;
                    result = "";
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        result += line;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (e.getMessage() != null) {
                    Log.e("Premium Helper", e.getMessage());
                }
                return "fail";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("Premium Helper", "Server Response: " + result);
            if (result != null && result.trim().length() != 0 && !result.contentEquals("fail")) {
                if (result.trim().contentEquals("success")) {
                    showAlert("Activation Successful!", "Your product has been activated.  Thank you for your support!");
                    storeName = "Example Market";
                    notifyPremiumGranted();
                    savePremiumFlag();
                    SharedPreferences meta = hostActivity.getSharedPreferences("prefs", 0);
                    SharedPreferences.Editor editor = meta.edit();
                    editor.putBoolean("license-activated", true);
                    editor.apply();
                } else {
                    showAlert("Activation Error", result);
                }
            } else {
                showAlert("Activation Error", "There was an error connecting to the activation server.  Please try again later.");
            }

        }

    }

    /**
     * Receives Amazon responses registered by initStores. Purchases of amazonSku grant premium,
     * coin pack purchases are fulfilled and reported through verifyOrder, and purchase updates
     * restore ownership.
     */
    public class AmazonPurchasingListener implements PurchasingListener {
        boolean handled = false;
        @Override
        public void onUserDataResponse(UserDataResponse userDataResponse) {

        }
        @Override
        public void onProductDataResponse(ProductDataResponse pdResponse) {
            handleAmazonProductData(pdResponse);
        }
        @Override
        public void onPurchaseResponse(PurchaseResponse pResponse) {
            Log.d("PremiumHelper", "Amazon Purchase Response");
            switch (pResponse.getRequestStatus()) {
                case SUCCESSFUL: {

                    Receipt receipt = pResponse.getReceipt();
                    String sku = receipt.getSku();

                    if (sku.contentEquals(amazonSku)) {
                        notifyPremiumGranted();
                        amazonPremium = true;
                        savePremiumFlag();
                        Log.d("PremiumHelper", "Purchase Response Success");
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                        return;
                    } else {
                        CoinProduct selectedProduct = null;
                        for (CoinProduct product : amazonProducts) {
                            if (sku.contentEquals(product.sku)) {
                                selectedProduct = product;
                                break;
                            }
                        }
                        if (selectedProduct != null) {
                            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                            verifyOrder(receipt.getReceiptId(), selectedProduct.quantity, "amazon", pResponse.getUserData().getUserId());
                        }
                    }

                    break;
                }

                case ALREADY_PURCHASED: {
                    notifyPremiumGranted();
                    amazonPremium = true;
                    savePremiumFlag();
                    return;
                }

                default:
                    Toast.makeText(hostActivity, "Unable to make purchase ex03", Toast.LENGTH_LONG).show();
            }

            Log.d("PremiumHelper", "Purchase Response Fail");

        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse puResponse) {
            Log.d("PremiumHelper", "Purchase Updates Response");
            switch (puResponse.getRequestStatus()) {
                case SUCCESSFUL:

                    for (Receipt receipt : puResponse.getReceipts()) {
                        Log.d("PremiumHelper", "Checking owned amazon sku: " + receipt.getSku());
                        if (receipt.getSku().contentEquals(amazonSku)) {
                            amazonPremium = true;
                            savePremiumFlag();
                            Log.d("PremiumHelper", "Amazon premium purchase on account!");
                        }
                    }

                    if (puResponse.hasMore()) {
                        PurchasingService.getPurchaseUpdates(handled);
                    }

                    Log.d("PremiumHelper", "Purchase Updates Success");
                    break;

                default:

                    Log.d("PremiumHelper", "Purchase Updates Failed");
                    break;

            }
        }
    }

    /**
     * Pairs a store SKU with the coin amount sent to the server when that SKU is bought.
     */
    public class CoinProduct {

        public String sku = null;
        public int quantity = 0;

        public CoinProduct(String sku, int quantity) {
            this.sku = sku;
            this.quantity = quantity;
        }

    }
}
