/*
 * Builds one map of property names to values for each of the three EnvironmentMode values and
 * hands them all to the Environment singleton at once. Which set applies is left to Environment's
 * own mode. Other classes read the values through Environment.valueForProperty with the same keys,
 * as the authentication service does with "em.hostname".
 */
package com.selvara.essencemotards.commons;

import android.content.Context;

import com.selvara.environment.Environment;
import com.selvara.environment.Environment.EnvironmentMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers the app's hosts and API keys for each environment mode. Development points at this
 * machine: the app's server on port 8001, the news service on port 8002.
 */
public final class EssenceMotardsEnvironment {

    /**
     * EssenceMotardsAuthenticationService reads these keys by their literal text, so renaming one
     * here means changing it there too.
     */
    private static final String EM_HOSTNAME = "em.hostname";
    private static final String EM_API_KEY = "em.api_key";
    private static final String EM_API_SECRET = "em.api_secret";
    private static final String NEWSKIT_HOSTNAME = "newskit.hostname";

    /**
     * Each call builds new maps and registers them again.
     */
    public final void init(Context context) {
        final Map<EnvironmentMode, Map<String, String>> properties = new HashMap<EnvironmentMode, Map<String, String>>(3);
        properties.put(EnvironmentMode.PRODUCTION, modeProperties("http://api.essence.example", "http://news.essence.example",
                "YOUR_EM_API_KEY", "YOUR_EM_API_SECRET"));
        properties.put(EnvironmentMode.INTEGRATION, modeProperties("http://api.dev.essence.example", "http://news.dev.essence.example",
                "YOUR_EM_TEST_API_KEY", "YOUR_EM_TEST_API_SECRET"));
        properties.put(EnvironmentMode.DEVELOPMENT, modeProperties("http://localhost:8001", "http://localhost:8002",
                "YOUR_EM_TEST_API_KEY", "YOUR_EM_TEST_API_SECRET"));
        Environment.getInstance().registerProperties(properties);
    }

    /**
     * Every mode gets the same four keys; integration and development share the test key and
     * secret and differ only in their hosts.
     */
    private static Map<String, String> modeProperties(String hostname, String newsHostname, String apiKey, String apiSecret) {
        final Map<String, String> modeProperties = new HashMap<String, String>(4);
        modeProperties.put(EM_HOSTNAME, hostname);
        modeProperties.put(NEWSKIT_HOSTNAME, newsHostname);
        modeProperties.put(EM_API_KEY, apiKey);
        modeProperties.put(EM_API_SECRET, apiSecret);
        return modeProperties;
    }
}
