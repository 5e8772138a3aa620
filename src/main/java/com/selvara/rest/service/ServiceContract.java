/*
 * Describes one command sent to an Android Service as an Intent. Subclasses supply the target
 * service class, the action string, and the parameters as a Bundle, plus parseBundleParams to read
 * those parameters back. toIntent packs the action, a key derived from the action and parameters,
 * and the bundle. configureWithIntent lets the receiving side restore a contract from such an
 * intent.
 */
package com.selvara.rest.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;

public abstract class ServiceContract {

    public static final String EXTRA_PARAMS_BUNDLE = "ServiceContract.EXTRA_PARAM_BUNDLE";

    public static final String EXTRA_COMMAND_KEY = "ServiceContract.EXTRA_COMMAND_HASH_CODE";

    /**
     * Nothing is parsed when the intent has no extras or no params bundle, so parseBundleParams
     * only ever receives a non-null bundle.
     */
    public final void configureWithIntent(Intent intent) {
        Bundle extraBundle = null;
        if (intent.getExtras() != null) {
            extraBundle = intent.getExtras().getBundle(EXTRA_PARAMS_BUNDLE);
        }
        if (extraBundle != null) {
            parseBundleParams(extraBundle);
        }
    }

    public boolean isValid() {
        return true;
    }

    private Bundle bundleParams = null;

    protected abstract Bundle newBundleParams();

    protected abstract void parseBundleParams(Bundle bundle);

    /**
     * newBundleParams runs on first access, and the resulting instance is shared by getContractKey
     * and toIntent. If it returns null, it is called again on every access.
     */
    private final Bundle getBundleParams() {
        if (bundleParams == null) {
            bundleParams = newBundleParams();
        }

        return bundleParams;
    }

    protected abstract Class<? extends Service> getProvider();

    protected abstract String getActionIdentifier();

    /**
     * The key is the action's hash, a dash, then each parameter key's hash followed by its value's
     * hash, with the value hash skipped when the value is null. For example, action hash 42 with
     * one key hashing to 7 and a value hashing to 9 gives "42-79", and with no bundle the key is
     * just "42".
     */
    public String getContractKey() {

        Bundle params = getBundleParams();

        if (params != null) {

            StringBuilder sb = new StringBuilder(params.keySet().size() * 20);

            for (String key : params.keySet()) {
                sb.append(key.hashCode());
                Object obj = params.get(key);
                if (obj != null) {
                    sb.append(obj.hashCode());
                }
            }

            return String.format(Locale.ENGLISH, "%d-%s", getActionIdentifier().hashCode(), sb);
        } else {
            return String.valueOf(getActionIdentifier().hashCode());
        }

    }

    public Intent toIntent(Context context) {

        // isValid returns true unless a subclass overrides it.
        if (!isValid()) {
            throw new RuntimeException("cannot create intent from an invalid contract. ");
        }

        Intent toReturn = new Intent(context, getProvider());

        toReturn.setAction(getActionIdentifier());

        toReturn.putExtra(EXTRA_COMMAND_KEY, getContractKey());

        Bundle params = getBundleParams();
        if (params != null) {
            toReturn.putExtra(EXTRA_PARAMS_BUNDLE, params);
        }

        return toReturn;
    }

}
