/*
 * Carries two lists of long identifiers, one for installed and one for uninstalled apps, as a
 * ServiceContract sent to PromobiService under ACTION. The list constructor fills the fields
 * directly, while the Intent constructor hands the intent to the inherited configureWithIntent.
 * newBundleParams flattens each list into a long[] under its own key, and parseBundleParams
 * rebuilds ArrayLists from those arrays, so both methods must use the same pair of keys.
 */
package com.selvara.promobiandroidagent.service.contracts;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.selvara.promobiandroidagent.service.PromobiService;
import com.selvara.rest.service.ServiceContract;

import java.util.ArrayList;
import java.util.List;

public class ReportInstalledAppsContract extends ServiceContract {
    public static final String ACTION = "com.selvara.promobiandroidagent.services.contracts.ReportInstalledApps.ACTION";

    private static final String PARAM_INSTALLED = "com.selvara.promobiandroidagent.services.contracts.ReportInstalledApps.PARAM_INSTALLED";

    private static final String PARAM_UNINSTALLED = "com.selvara.promobiandroidagent.services.contracts.ReportInstalledApps.PARAM_UNINSTALLED";

    /**
     * Both lists start null, so isValid reports false until a constructor or parseBundleParams has
     * set both.
     */
    private List<Long> installed = null;
    private List<Long> uninstalled = null;

    public ReportInstalledAppsContract(Intent intent)
    {
        configureWithIntent(intent);
    }

    public ReportInstalledAppsContract(List<Long> installed, List<Long> uninstalled)
    {
        this.installed = installed;
        this.uninstalled = uninstalled;
    }

    @Override
    protected final String getActionIdentifier() {
        return ACTION;
    }

    @Override
    protected final Class<? extends Service> getProvider() {
        return PromobiService.class;
    }

    @Override
    protected final Bundle newBundleParams() {
        // Both lists must be non-null here, and a null element throws when it is unboxed into the
        // primitive array; for example [3, 7] becomes {3, 7}, and an empty list becomes an empty
        // array.
        long[] installedArray = new long[installed.size()];
        int idx;
        for (idx = 0; idx<installed.size(); idx++)
        {
            installedArray[idx] = installed.get(idx);
        }

        long[] uninstalledArray = new long[uninstalled.size()];
        for (idx = 0; idx<uninstalled.size(); idx++)
        {
            uninstalledArray[idx] = uninstalled.get(idx);
        }

        Bundle params = new Bundle();
        params.putLongArray(PARAM_INSTALLED, installedArray);
        params.putLongArray(PARAM_UNINSTALLED, uninstalledArray);

        return params;
    }

    @Override
    protected final void parseBundleParams(Bundle paramsBundle) {
        long[] installedArray = paramsBundle.getLongArray(PARAM_INSTALLED);
        // Expects both keys to be present: Bundle.getLongArray returns null for an absent key, and
        // reading length would then throw.
        installed = new ArrayList<Long>(installedArray.length);
        for (long identifier : installedArray)
        {
            installed.add(identifier);
        }
        long[] uninstalledArray = paramsBundle.getLongArray(PARAM_UNINSTALLED);
        uninstalled = new ArrayList<Long>(uninstalledArray.length);
        for (long identifier : uninstalledArray)
        {
            uninstalled.add(identifier);
        }
    }

    @Override
    public final boolean isValid() {
        // Empty lists count as valid; only a null list fails.
        return (installed != null && uninstalled != null);
    }

    public final List<Long> getInstalled() {
        return installed;
    }

    public final List<Long> getUninstalled() {
        return uninstalled;
    }
}
