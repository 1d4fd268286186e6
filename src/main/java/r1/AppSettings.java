/*
 * Reads the store id, auth key and feature prefix from string resources once, at construction, and
 * returns those same strings afterwards.
 */
package r1;

import android.content.Context;

import com.bravimex.apps.xylophone.R;

/**
 * The app's store settings, read from its resources.
 */
public class AppSettings {
    private final String storeId, authKey, featurePrefix;

    /**
     * The Context's resources must hold all three strings.
     */
    public AppSettings(Context context) {
        storeId = context.getString(R.string.store_id);
        authKey = context.getString(R.string.auth_key);
        featurePrefix = context.getString(R.string.feature_prefix);
    }

    public String getStoreId() { return storeId; }
    public String getAuthKey() { return authKey; }
    public String getFeaturePrefix() { return featurePrefix; }
}
