// Stand-in for Google Play Billing's Purchase: a purchase read from its JSON and signature (the stand-in store itself hands out none).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class AccountIdentifiers {
        private final String obfuscatedAccountId;

        AccountIdentifiers(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        // getObfuscatedAccountId
        public String a() {
            return obfuscatedAccountId;
        }
    }

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids == null) {
            skus.add(json.optString("productId"));
        } else {
            for (int i = 0; i < ids.length(); i++) {
                skus.add(ids.optString(i));
            }
        }
        return skus;
    }

    // the store's state 4 is pending, the rest purchased
    public int getPurchaseState() {
        return json.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", true);
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    // getOrderId
    public String b() {
        return json.optString("orderId");
    }

    // getAccountIdentifiers
    public AccountIdentifiers a() {
        return new AccountIdentifiers(json.optString("obfuscatedAccountId", null));
    }
}
