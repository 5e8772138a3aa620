/*
 * Reports to a server which apps from a server-provided list are installed on the device, at most
 * about once a day. A check is tried when the manager starts, when the agent's status changes and
 * when an ad is activated. It runs only if the manager is started, the agent is ready, no check is
 * in flight and the last successful report is more than a day old. A check is two requests in
 * sequence: listing the apps, then reporting installed and uninstalled identifiers.
 * checkingInstalledApps marks the sequence as in flight until it ends or fails.
 */
package com.selvara.promobiandroidagent.agentservices;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvara.logutils.Log;
import com.selvara.orm.DataModel;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.promobiandroidagent.PromobiAgent;
import com.selvara.promobiandroidagent.agentservices.monitor.AdMonitor;
import com.selvara.promobiandroidagent.models.Application;
import com.selvara.promobiandroidagent.service.PromobiServiceHelper;
import com.selvara.promobiandroidagent.service.contracts.ListAppsContract;
import com.selvara.promobiandroidagent.service.contracts.ReportInstalledAppsContract;
import com.selvara.promobiandroidagent.service.facade.PromobiServiceHelperActionFacade;
import com.selvara.promobiandroidagent.service.facade.ServiceAction;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppsManager implements PromobiAgentManager {
    /**
     * One day in seconds, turned into milliseconds at the throttle check. The product is computed
     * in int, so values above 2147483 would overflow before being compared.
     */
    private static final int MIN_DELAY_BETWEEN_REQUESTS = 86400; // in seconds
    private PromobiAgent agent = null;
    private boolean started = false;
    /**
     * Set when the list request is issued and cleared when either request fails, when the report
     * finishes, or when a result arrives after stop.
     */
    private boolean checkingInstalledApps = false;
    /**
     * Handed to the service facade through getManagedObjectContext.
     */
    private ManagedObjectContext moc = null;

    public InstalledAppsManager(PromobiAgent agent) {
        super();
        this.agent = agent;
        DataModel model = DataModelManager.getInstance().getDataModel("promobi", agent.getContext());
        this.moc = new ManagedObjectContext(agent.getContext(), model);
    }

    @Override
    public void start() {
        // Repeated calls are ignored, so observers are registered once.
        if (!this.started) {
            this.started = true;
            this.agent.registerObserver(this.agentObserver);
            AdMonitor.getInstance().registerObserver(adMonitorObserver);
            // Covers the case where the agent is already ready, since no status change may follow.
            if (this.shouldStartChecking()) {
                this.startInstallsCheck();
            }
        }
    }

    @Override
    public void stop() {
        // Requests already in flight are not cancelled; their results are discarded in
        // onCompleteRequest.
        if (this.started) {
            this.started = false;
            this.agent.unregisterObserver(this.agentObserver);
            AdMonitor.getInstance().unregisterObserver(adMonitorObserver);
        }
    }

    @Override
    public PromobiAgent getAgent() {
        return this.agent;
    }

    /*
     * helpers
     */

    private boolean shouldStartChecking() {
        boolean shouldStart = (this.started && this.agent.isReady());
        shouldStart = shouldStart && !this.checkingInstalledApps;
        // see if previous was sent enough time ago
        if (shouldStart) {
            long nowInMillis = System.currentTimeMillis();
            SharedPreferences sharedPreferences = this.agent.getContext().getSharedPreferences("store", Context.MODE_PRIVATE);
            // The default of 0 lets the first check through, since now minus 0 is far beyond one
            // day.
            long lastRequestTime = sharedPreferences.getLong("lastRequestTime", 0);
            long delta = MIN_DELAY_BETWEEN_REQUESTS * 1000;
            // Math.abs also lets a stored time more than a day in the future pass. Example: a
            // report one hour ago gives 3600000, which is not above 86400000, so the check is
            // refused.
            shouldStart = Math.abs(nowInMillis - lastRequestTime) > delta;
            if (!shouldStart) {
                Log.i(this.getClass().getName(), "avoid start checking installed apps because of a too short delay with previous request");
            } else {
                Log.i(this.getClass().getName(), "allow start checking installed apps");
            }
        } else {
            Log.i(this.getClass().getName(), "avoid start checking installed apps because !started or !ready or already checking");
        }
        return shouldStart;
    }

    private void startInstallsCheck() {
        // Set before the request so triggers arriving meanwhile are refused by
        // shouldStartChecking.
        this.checkingInstalledApps = true;
        this.apiService.start(new ServiceAction(ListAppsContract.ACTION));
    }

    /**
     * An empty list still sends a report with both lists empty.
     */
    private void checkApps(List<Application> apps) {
        List<Long> installed = new ArrayList<>();
        List<Long> uninstalled = new ArrayList<>();
        for (Application app : apps) {
            if (app.isInstalled(this.agent.getContext())) {
                installed.add(app.getIdentifier());
            } else {
                uninstalled.add(app.getIdentifier());
            }
        }
        ServiceAction action = new ServiceAction(ReportInstalledAppsContract.ACTION);
        // These keys must match the ones read back in performServiceHelperRequest.
        action.putExtra("installed", installed);
        action.putExtra("uninstalled", uninstalled);
        this.apiService.start(action);
    }

    /*
     * observers
     */

    private final PromobiAgent.PromobiAgentObserver agentObserver = new PromobiAgent.PromobiAgentObserver() {
        // The isReady argument is ignored, because shouldStartChecking reads agent.isReady()
        // itself.
        @Override
        public void onStatusChanged(boolean isReady) {
            if (shouldStartChecking()) {
                InstalledAppsManager.this.startInstallsCheck();
            }
        }
    };
    private final AdMonitor.AdMonitorObserver adMonitorObserver = new AdMonitor.AdMonitorObserver() {
        @Override
        public void didActivateAd() {
            if (shouldStartChecking()) {
                InstalledAppsManager.this.startInstallsCheck();
            }
        }

        @Override
        public void didDeactivateAd() {
        }
    };

    @SuppressWarnings("unchecked")
    private final PromobiServiceHelperActionFacade apiService = new PromobiServiceHelperActionFacade() {
        @Override
        public void onCompleteRequest(ServiceAction action, boolean success, Object result) {
            // Clearing the flag here lets a later start run a fresh check.
            if (!InstalledAppsManager.this.started) {
                Log.e(this.getClass().getName(), "stopped during request, ignore result");
                InstalledAppsManager.this.checkingInstalledApps = false;
            } else if (ListAppsContract.ACTION.equals(action.getTag())) {
                // A null result counts as a failure even when success is true.
                if (success && result != null) {
                    List<Application> apps = (List<Application>) result;
                    InstalledAppsManager.this.checkApps(apps);
                } else {
                    Log.e(this.getClass().getName(), "did fail to list apps: " + result);
                    InstalledAppsManager.this.checkingInstalledApps = false;
                }
            } else if (ReportInstalledAppsContract.ACTION.equals(action.getTag())) {
                if (success && result != null) {
                    Log.i(this.getClass().getName(), "report installed apps successfully");
                    // Only a successful report records the time, so a failed one can be retried on
                    // the next trigger.
                    long now = System.currentTimeMillis();
                    SharedPreferences sharedPreferences = InstalledAppsManager.this.agent.getContext().getSharedPreferences("store", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putLong("lastRequestTime", now);
                    editor.commit();
                } else {
                    Log.e(this.getClass().getName(), "did fail to report intalled apps: " + result);
                }
                // Reached on success and on failure, ending the two-step sequence.
                InstalledAppsManager.this.checkingInstalledApps = false;
            }
        }

        @Override
        public void onResumeRequestDidSucceed(ServiceAction action) {
        }

        @SuppressWarnings("unchecked")
        @Override
        public String performServiceHelperRequest(ServiceAction action) {
            // An unrecognised tag returns null.
            String hash = null;
            if (ListAppsContract.ACTION.equals(action.getTag())) {
                hash = PromobiServiceHelper.getInstance().listApps();
            } else if (ReportInstalledAppsContract.ACTION.equals(action.getTag())) {
                List<Long> installed = (List<Long>) action.getExtra("installed");
                List<Long> uninstalled = (List<Long>) action.getExtra("uninstalled");
                hash = PromobiServiceHelper.getInstance().reportInstalledApps(installed, uninstalled);
            }
            return hash;
        }

        @Override
        public ManagedObjectContext getManagedObjectContext() {
            return InstalledAppsManager.this.moc;
        }
    };

}
