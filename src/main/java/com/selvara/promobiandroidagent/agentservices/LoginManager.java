/*
 * Drives login through a string-keyed state machine. It is fed by connectivity broadcasts, by ad
 * activation and deactivation from AdMonitor, and by the outcome of account authentication. After
 * start passes in the current reachability, init moves to ifup on reachability up. ifup looks up
 * the stored account and then either reports it already authenticated or authenticates it.
 * Entering loggedIn authenticates again and notifies observers of login, while entering loggedOut
 * notifies them of logout. Failures end in idleForSession, which only ad activation leaves,
 * returning to init so that reachability is re-evaluated.
 */
package com.selvara.promobiandroidagent.agentservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.selvara.authentication.account.AccountStore;
import com.selvara.authentication.account.AccountStoreCallback;
import com.selvara.logutils.Log;
import com.selvara.promobiandroidagent.PromobiAgent;
import com.selvara.promobiandroidagent.R;
import com.selvara.promobiandroidagent.agentservices.account.model.PromobiAccount;
import com.selvara.promobiandroidagent.agentservices.account.service.PromobiAuthenticationService;
import com.selvara.promobiandroidagent.agentservices.monitor.AdMonitor;
import com.selvara.promobiandroidagent.internal.statemachine.StateMachine;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LoginManager implements PromobiAgentManager {
    /*
     * states for state machine
     */
    private final static String LOGIN_STATE_INIT = "init";
    private final static String LOGIN_STATE_IFUP = "ifup";
    private final static String LOGIN_STATE_LOGGED_IN = "loggedIn";
    private final static String LOGIN_STATE_LOGGED_OUT = "loggedOut";
    /**
     * Reached on failed API calls or an invalid token. It is left only by willEnterForeground.
     */
    private final static String LOGIN_STATE_IDLE = "idleForSession";
    /*
     *  events for state machine
     */
    private final static String LOGIN_EVENT_ACCESS_TOKEN_CREATED = "tokenCreated";
    private final static String LOGIN_EVENT_ACCESS_TOKEN_INVALID = "tokenInvalid";
    private final static String LOGIN_EVENT_HAS_ACCESS_TOKEN = "hasToken";
    private final static String LOGIN_EVENT_REACHABILITY_DOWN = "reachability -wan";
    private final static String LOGIN_EVENT_REACHABILITY_UP = "reachability +wan";
    private final static String LOGIN_EVENT_API_CALL_FAILED = "APICallFailed";
    private final static String LOGIN_EVENT_WILL_ENTER_FOREGROUND = "willEnterForeground";
    private final static String LOGIN_EVENT_DID_ENTER_BACKGROUND = "didEnterBackground";
    /**
     * Key for the authentication error text sent with tokenInvalid. The listener in this class
     * does not read it.
     */
    private final static String EXTRA_ERROR_MESSAGE = "errorMessage";
    private PromobiAgent agent = null;
    private PromobiAccount promobiAccount = null;
    private boolean started = false;
    private StateMachine stateMachine = null;
    /**
     * Being a HashSet, it ignores duplicate observers and notifies them in no set order.
     */
    private final Set<LoginManagerObserver> observers = new HashSet<>();

    public LoginManager(PromobiAgent agent) {
        super();
        this.agent = agent;
        // The machine stays in init until start processes the first reachability event.
        this.stateMachine = new StateMachine(LOGIN_STATE_INIT);
        this.registerTransitions();
    }


    private void registerTransitions() {
        // Only didChangeStateTo acts. It calls processEvent again from inside the callback, so
        // each state's entry action can chain into the next transition.
        this.stateMachine.setListener(new StateMachine.StateMachineListener() {
            @Override
            public final void willChangeStateTo(StateMachine stateMachine, String trgState, String event, Map<String, Object> extras) {
            }

            @Override
            public final void didChangeStateTo(StateMachine stateMachine, String trgState, String event, Map<String, Object> extras) {
                if (trgState.equals(LOGIN_STATE_INIT)) {
                    // The only transition registered out of init is on reachability up. When
                    // reachability is down, the machine waits in init for a connectivity
                    // broadcast.
                    stateMachine.processEvent(LoginManager.this.isReachable() ? LOGIN_EVENT_REACHABILITY_UP : LOGIN_EVENT_REACHABILITY_DOWN, null);
                } else if (trgState.equals(LOGIN_STATE_IFUP)) {
                    LoginManager.this.checkHasAccount();
                } else if (trgState.equals(LOGIN_STATE_LOGGED_IN)) {
                    // didLogin runs right after authenticate is called, not after its callback. A
                    // later failure sends tokenInvalid, moving to loggedOut and calling didLogout.
                    LoginManager.this.checkAccessToken();
                    LoginManager.this.didLogin();
                } else if (trgState.equals(LOGIN_STATE_LOGGED_OUT)) {
                    LoginManager.this.didLogout();
                }
            }

            @Override
            public final void didChangeStateFrom(StateMachine stateMachine, String srcState, String event, Map<String, Object> extras) {
            }
        });
        // Only these pairs are registered. didEnterBackground appears in none of them; tokenInvalid
        // leads to idle from ifup and to loggedOut from loggedIn.
        this.stateMachine.addTransition(LOGIN_STATE_INIT, LOGIN_STATE_IFUP, LOGIN_EVENT_REACHABILITY_UP, null);
        this.stateMachine.addTransition(LOGIN_STATE_IFUP, LOGIN_STATE_IDLE, LOGIN_EVENT_API_CALL_FAILED, null);
        this.stateMachine.addTransition(LOGIN_STATE_IFUP, LOGIN_STATE_INIT, LOGIN_EVENT_REACHABILITY_DOWN, null);
        this.stateMachine.addTransition(LOGIN_STATE_IFUP, LOGIN_STATE_LOGGED_IN, LOGIN_EVENT_ACCESS_TOKEN_CREATED, null);
        this.stateMachine.addTransition(LOGIN_STATE_IFUP, LOGIN_STATE_LOGGED_IN, LOGIN_EVENT_HAS_ACCESS_TOKEN, null);
        this.stateMachine.addTransition(LOGIN_STATE_IFUP, LOGIN_STATE_IDLE, LOGIN_EVENT_ACCESS_TOKEN_INVALID, null);
        this.stateMachine.addTransition(LOGIN_STATE_LOGGED_IN, LOGIN_STATE_LOGGED_OUT, LOGIN_EVENT_ACCESS_TOKEN_INVALID, null);

        // Once logged out, the machine returns to loggedIn on tokenCreated, which only
        // checkAccessToken's callback sends, or falls to idle.
        this.stateMachine.addTransition(LOGIN_STATE_LOGGED_OUT, LOGIN_STATE_LOGGED_IN, LOGIN_EVENT_ACCESS_TOKEN_CREATED, null);
        this.stateMachine.addTransition(LOGIN_STATE_LOGGED_OUT, LOGIN_STATE_IDLE, LOGIN_EVENT_API_CALL_FAILED, null);

        this.stateMachine.addTransition(LOGIN_STATE_IDLE, LOGIN_STATE_INIT, LOGIN_EVENT_WILL_ENTER_FOREGROUND, null);
    }

    @Override
    public void start() {
        if (!this.started) {
            this.started = true;
            // Connectivity changes are turned into reachability events by connectivityReceiver.
            this.agent.getContext().registerReceiver(this.connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            AdMonitor.getInstance().registerObserver(this.adMonitorObserver);
            // Passes the current reachability into whatever state the machine is in.
            this.stateMachine.processEvent(this.isReachable() ? LOGIN_EVENT_REACHABILITY_UP : LOGIN_EVENT_REACHABILITY_DOWN, null);
        }
    }

    @Override
    public void stop() {
        // The machine keeps its state, so a later start feeds reachability into that state rather
        // than init.
        if (this.started) {
            this.started = false;
            this.agent.getContext().unregisterReceiver(this.connectivityReceiver);
            AdMonitor.getInstance().unregisterObserver(this.adMonitorObserver);
        }
    }

    private boolean isReachable() {
        boolean hasAccess = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) this.agent.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null active network means no access.
        hasAccess = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return hasAccess;
    }

    @Override
    public PromobiAgent getAgent() {
        return this.agent;
    }

    /*
     * public
     */

    public boolean isLoggedIn() {
        // Both a loaded account and the account's own authentication check are required.
        return (this.promobiAccount != null) && this.promobiAccount.isAuthenticated(this.agent.getContext());
    }

    public void registerObserver(LoginManagerObserver observer) {
        this.observers.add(observer);
    }

    public void unregisterObserver(LoginManagerObserver observer) {
        this.observers.remove(observer);
    }

    /*
     * notification observers
     */
    public interface LoginManagerObserver {
        void didLogin();

        void didLogout();
    }

    private void didLogin() {
        Log.i(this.getClass().getName(), "user did login");
        // Observers are copied to an array so one can register or unregister during the callback
        // without disturbing the iteration.
        LoginManagerObserver[] observers = this.observers.toArray(new LoginManagerObserver[0]);
        for (LoginManagerObserver observer : observers) {
            observer.didLogin();
        }
    }

    private void didLogout() {
        Log.i(this.getClass().getName(), "user did logout");
        LoginManagerObserver[] observers = this.observers.toArray(new LoginManagerObserver[0]);
        for (LoginManagerObserver observer : observers) {
            observer.didLogout();
        }
    }

    /*
     * Observers
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A missing extra defaults to false and is treated as reachable.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            LoginManager.this.stateMachine.processEvent(!noConnectivity ? LOGIN_EVENT_REACHABILITY_UP : LOGIN_EVENT_REACHABILITY_DOWN, null);
        }
    };

    private final AdMonitor.AdMonitorObserver adMonitorObserver = new AdMonitor.AdMonitorObserver() {

        @Override
        public void didActivateAd() {
            // Ad activation serves as the foreground signal. Only idleForSession has a transition
            // on it.
            LoginManager.this.stateMachine.processEvent(LOGIN_EVENT_WILL_ENTER_FOREGROUND, null);
        }

        @Override
        public void didDeactivateAd() {
            // No transition is registered for this event.
            LoginManager.this.stateMachine.processEvent(LOGIN_EVENT_DID_ENTER_BACKGROUND, null);
        }
    };

    private final void checkHasAccount() {
        // The account is fetched again each time ifup is entered. If it is already authenticated,
        // hasToken leads to loggedIn, whose entry authenticates once more.
        this.promobiAccount = PromobiAccount.getOauthUserAccount(this.getAgent().getContext());
        if (this.isLoggedIn()) {
            this.stateMachine.processEvent(LOGIN_EVENT_HAS_ACCESS_TOKEN, null);
        } else {
            this.createAccount();
        }
    }

    private final void createAccount() {
        // A null account signals apiCallFailed, which moves ifup to idle.
        this.promobiAccount = PromobiAccount.getOauthUserAccount(this.getAgent().getContext());
        if (this.promobiAccount != null) {
            this.checkAccessToken();
        } else {
            this.stateMachine.processEvent(LOGIN_EVENT_API_CALL_FAILED, null);
        }
    }

    /**
     * Requires promobiAccount to be non-null. Both callers reach this only after a non-null
     * account was loaded.
     */
    private final void checkAccessToken() {
        final Context context = this.agent.getContext();
        this.promobiAccount.authenticate(context, PromobiAuthenticationService.class, new AccountStoreCallback() {
            @Override
            public void onReceiveResult(boolean succeed, Bundle result, String errorMessage) {
                if (!succeed) {
                    // With no message from the account store, a string resource is used instead.
                    errorMessage = errorMessage == null ? context.getString(R.string.server_auth_error) : errorMessage;
                    AccountStore accountStore = AccountStore.get(context);
                    // The failed account is removed from the store before tokenInvalid is
                    // signalled.
                    accountStore.removeAccount(LoginManager.this.promobiAccount.getAccount());
                    Map<String, Object> extras = new HashMap<>(1);
                    extras.put(EXTRA_ERROR_MESSAGE, errorMessage);
                    // From ifup this leads to idle, and from loggedIn to loggedOut.
                    LoginManager.this.stateMachine.processEvent(LOGIN_EVENT_ACCESS_TOKEN_INVALID, extras);
                } else {
                    LoginManager.this.stateMachine.processEvent(LOGIN_EVENT_ACCESS_TOKEN_CREATED, null);
                }
            }
        });
    }

}
