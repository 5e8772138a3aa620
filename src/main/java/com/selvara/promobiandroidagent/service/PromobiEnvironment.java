/*
 * Process-wide registry of string settings kept per environment mode, with one mode current at a
 * time. The single instance is created lazily and seeded with a hostname for each of the three
 * modes. Reads always go through the current mode's map, while registrations target either the
 * current mode or a given one and create that mode's map on demand. The service reads the hostname
 * from here to build its OAuth scope.
 */
package com.selvara.promobiandroidagent.service;

import com.selvara.promobiandroidagent.PromobiEnvironmentMode;

import java.util.HashMap;
import java.util.Map;

public final class PromobiEnvironment {

    public static final String PROMOBI_HOSTNAME = "promobi.hostname";
    public static final String PROMOBI_API_KEY = "promobi.api_key";
    public static final String PROMOBI_API_SECRET = "promobi.api_secret";

    public static final PromobiEnvironment getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The JVM initializes this holder class only on the first getInstance call, so the instance
     * and its seeded hostnames are built once, on demand.
     */
    private static class SingletonHolder {
        private static final PromobiEnvironment instance = new PromobiEnvironment();
    }

    /**
     * Reads use PRODUCTION until setCurrentMode is called; switching mode changes what every later
     * read returns.
     */
    private PromobiEnvironmentMode currentMode = PromobiEnvironmentMode.PRODUCTION;
    private final Map<PromobiEnvironmentMode, Map<String, String>> properties = new HashMap<PromobiEnvironmentMode, Map<String, String>>();

    private PromobiEnvironment() {
        init();
    }

    /**
     * Returns null for a name never registered in the current mode; API key and secret are not
     * seeded, so they read null until registered.
     */
    public final String valueForProperty(final String propertyName) {
        return properties.get(currentMode).get(propertyName);
    }

    public final void registerProperty(final String propertyName, final String value) {
        registerProperty(currentMode, propertyName, value);
    }

    public final void registerProperty(final PromobiEnvironmentMode mode, final String propertyName, final String value) {
        // get properties for environment Mode
        Map<String, String> modeProperties = properties.get(mode);
        if (modeProperties == null) {
            // create one if null
            modeProperties = new HashMap<String, String>();
            properties.put(mode, modeProperties);
        }
        // set property with name, value
        modeProperties.put(propertyName, value);
    }

    /**
     * Merges rather than replaces: names already set for a mode are kept unless the incoming map
     * overwrites them.
     */
    public final void registerProperties(final Map<PromobiEnvironmentMode, Map<String, String>> propertiesToSet) {
        for (final PromobiEnvironmentMode modeToSet : propertiesToSet.keySet()) {
            final Map<String, String> propsToSetForMode = propertiesToSet.get(modeToSet);
            for (final String propName : propsToSetForMode.keySet()) {
                registerProperty(modeToSet, propName, propsToSetForMode.get(propName));
            }
        }
    }

    public final void setCurrentMode(PromobiEnvironmentMode currentMode) {
        this.currentMode = currentMode;
    }

    /**
     * Only the hostname is seeded per mode; each map is sized for the three property names.
     */
    private final void init() {
        final Map<String, String> productionProps = new HashMap<String, String>(3);
        productionProps.put(PROMOBI_HOSTNAME, "http://api.adservice.example");

        final Map<String, String> integrationProps = new HashMap<String, String>(3);
        integrationProps.put(PROMOBI_HOSTNAME, "http://api.dev.adservice.example:8001");

        final Map<String, String> developmentProps = new HashMap<String, String>(3);
        developmentProps.put(PROMOBI_HOSTNAME, "http://localhost:8000");

        properties.put(PromobiEnvironmentMode.PRODUCTION, productionProps);
        properties.put(PromobiEnvironmentMode.INTEGRATION, integrationProps);
        properties.put(PromobiEnvironmentMode.DEVELOPMENT, developmentProps);
    }

}
