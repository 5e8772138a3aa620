/*
 * Background service that turns incoming intents into REST work and broadcasts the outcome. Each
 * intent's action selects one of two processor factories, listing stations or posting a user
 * update, and the factory's tag chooses which pipeline newPipeline builds. Before processing,
 * OAuth 1.0a credentials from the stored account are registered once with the shared
 * HttpFetcherFactory. Each processor runs against a fresh ManagedObjectContext, and the result is
 * sent as a local broadcast that copies the input's extras and adds a bundle holding a success
 * flag, the result data and any error, which GasStationServiceHelper reads.
 */
package com.selvara.essencemotards.gasprice.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.selvara.authentication.account.AccountStore;
import com.selvara.authentication.account.OauthUserAccount;
import com.selvara.authentication.oauth10a.OAuth10ACredentials;
import com.selvara.authentication.oauth10a.OAuth10ASchemeFactory;
import com.selvara.environment.Environment;
import com.selvara.essencemotards.EssenceMotardsEntryPoint;
import com.selvara.essencemotards.account.model.EssenceMotardsAccount;
import com.selvara.essencemotards.gasprice.service.contract.ListGasStationBBoxContract;
import com.selvara.essencemotards.gasprice.service.contract.ListNearGasStationContract;
import com.selvara.essencemotards.gasprice.service.contract.UserUpdateContract;
import com.selvara.essencemotards.gasprice.service.requestbuilder.ListGasStationBBoxRequestBuilder;
import com.selvara.essencemotards.gasprice.service.requestbuilder.ListNearGasStationRequestBuilder;
import com.selvara.essencemotards.gasprice.service.requestbuilder.UserUpdateRequestBuilder;
import com.selvara.essencemotards.gasprice.service.worker.GasPriceMapper;
import com.selvara.essencemotards.gasprice.service.worker.GasStationMapper;
import com.selvara.httpfetcher.HttpFetcher;
import com.selvara.httpfetcher.HttpFetcherFactory;
import com.selvara.logutils.Log;
import com.selvara.orm.DataModel;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.resourceprocessor.fetcher.DefaultFetcherStage;
import com.selvara.resourceprocessor.pipeline.BasicPipeline;
import com.selvara.resourceprocessor.pipeline.Pipeline;
import com.selvara.resourceprocessor.pipeline.stage.Stage;
import com.selvara.rest.pipeline.RestPipeline;
import com.selvara.rest.service.ConcurrentIntentService;
import com.selvara.rest.service.ResourceService;
import com.selvara.rest.service.processor.ResourceServiceProcessor;
import com.selvara.rest.service.processor.ResourceServiceProcessorFactory;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;

public class GasStationService extends ConcurrentIntentService implements ResourceService {
    
    public static final String BROADCAST_NAME = "com.selvara.essencemotards.gasprice.service.BROADCAST_NAME";    
    public static final String BROADCAST_EXTRA_RESULT_BUNDLE = "broadcast.extra.result.bundle";
    public static final String BROADCAST_EXTRA_RESULT_BUNDLE_KEY_SUCCESS = "broadcast.extra.result.bundle.key.success";
    public static final String BROADCAST_EXTRA_RESULT_BUNDLE_KEY_DATA = "broadcast.extra.result.bundle.key.data";
    public static final String BROADCAST_EXTRA_RESULT_BUNDLE_KEY_ERROR = "broadcast.extra.result.bundle.key.error";
    
    
    /**
     * The tag strings must equal the ones tested in newPipeline, which returns null for any other
     * tag.
     */
    final ResourceServiceProcessorFactory listFactory = new ResourceServiceProcessorFactory("LIST_DATA");
    final ResourceServiceProcessorFactory updateFactory = new ResourceServiceProcessorFactory("POST_DATA");
    
    /**
     * Set once credentials are registered, so later intents on this instance skip reading the
     * account again.
     */
    private boolean isOauthConfigured = false;

    public GasStationService() {
        super("GasPriceService");

        // list gas station near a location
        listFactory.register(new ListNearGasStationRequestBuilder(),
                ListNearGasStationContract.ACTION);
        // list gas station in a bounding box
        listFactory.register(new ListGasStationBBoxRequestBuilder(),
                ListGasStationBBoxContract.ACTION);
        // user update
        updateFactory.register(new UserUpdateRequestBuilder(),
                UserUpdateContract.ACTION);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The user agent is set on the shared fetcher factory each time the service is created.
        configureHttpFetcherFactory();
    }

    @Override
    public void onDestroy() {
        // Cleared so that credentials are read from the account again if this instance is reused.
        isOauthConfigured = false;
        super.onDestroy();
    }
    
    @Override
    public Pipeline newPipeline(String pipelineTag) {
        Pipeline p = null;
        // LIST_DATA gets a REST pipeline whose mapper stage turns "essence.station" and
        // "essence.gasprice" data into model objects; POST_DATA gets only a fetcher stage, with no
        // mapping of the response.
        if ("LIST_DATA".equals(pipelineTag)) {
            p = new RestPipeline();
            Stage mapperStage = p.getStage("DefaultPipeline.MAPPER_TAG");
            mapperStage.register(new GasStationMapper(), "essence.station");
            mapperStage.register(new GasPriceMapper(), "essence.gasprice");
        } else if ("POST_DATA".equals(pipelineTag)) {
            p = new BasicPipeline();
            p.add(new DefaultFetcherStage(this));
        }
        
        return p;
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.v(getClass().getName(), ">> onHandleIntent: " + intent.getAction());
        ResourceServiceProcessorFactory factory = null;
        // listFactory is tested first, so an action both factories accept is handled as a list
        // request.
        if (listFactory.canHandle(intent)) {
            Log.v(getClass().getName(), ">> found factory: " + listFactory.getClass().getName() + " for intent " + intent.getAction());
            factory = listFactory;
        } else if (updateFactory.canHandle(intent)) {
            Log.v(getClass().getName(), ">> found factory: " + updateFactory.getClass().getName() + " for intent " + intent.getAction());
            factory = updateFactory;
        }
        ResourceServiceProcessor p = factory != null ? factory.getProcessor(intent, this) : null;
        
        if (p != null) {
            // Done before processing so the fetcher can authenticate with the stored account's
            // credentials.
            configureHttpFetcherFactoryForOAuth();
            
            DataModel dataModel =  DataModelManager.getInstance().getDataModel("essence", getApplicationContext());
            // A new context per intent, destroyed only after the broadcast has been sent.
            ManagedObjectContext moc = new ManagedObjectContext(this, dataModel);
            
            
            p.process(moc);
            Intent broadcastIntent = new Intent(GasStationService.BROADCAST_NAME);
            // Copying the input extras carries the contract's command key, which the helper uses
            // to find the waiting request ids.
            broadcastIntent.putExtras(intent.getExtras()); // recopie des extra de l input
            Bundle b = new Bundle();
            
            b.putBoolean(GasStationService.BROADCAST_EXTRA_RESULT_BUNDLE_KEY_SUCCESS, p.isSuccess());
            // A null result or error is left out of the bundle, so the receiver reads null for
            // that key.
            addComplexParamIntoBundle(b, GasStationService.BROADCAST_EXTRA_RESULT_BUNDLE_KEY_DATA, p.getLastResult() );
            addComplexParamIntoBundle(b, GasStationService.BROADCAST_EXTRA_RESULT_BUNDLE_KEY_ERROR, p.getLastError() );
            
            broadcastIntent.putExtra(GasStationService.BROADCAST_EXTRA_RESULT_BUNDLE, b);
            
            // LocalBroadcastManager delivers only to receivers in this process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            moc.destroy();
        } else {
            Log.v(getClass().getName(), ">> no factory registered for this intent " + intent);
            // Reached when no factory accepts the action or the chosen factory returns no
            // processor.
            throw new IllegalArgumentException("Unhandled intent received: " + intent);
        }
    }
    
    private final void addComplexParamIntoBundle(Bundle bundle, String key, Object toAddIntoBundle) {
        // Serializable is tested first, so an object that is both Serializable and Parcelable is
        // stored as Serializable.
        if (toAddIntoBundle instanceof Serializable) {
            bundle.putSerializable(key, (Serializable)toAddIntoBundle);
        } else if (toAddIntoBundle instanceof Parcelable) {
            bundle.putParcelable(key, (Parcelable)toAddIntoBundle);
        } else if (toAddIntoBundle != null) {
            // Any other non-null value aborts the intent before the broadcast is sent.
            throw new IllegalArgumentException("cannot serialize/parcelize param: " + key + " " + toAddIntoBundle);
        }
    }

    
    private void configureHttpFetcherFactory() {
        HttpFetcherFactory.getInstance().setUserAgent(HttpFetcher.buildUserAgent(EssenceMotardsEntryPoint.getInstance().getContext()));
    }

    private void configureHttpFetcherFactoryForOAuth() {
        if (!isOauthConfigured) {
            EssenceMotardsAccount account = EssenceMotardsAccount.getOauthUserAccount(this);
            AccountStore accountStore = AccountStore.get(this);
            String accountTokenSecret = accountStore.getUserData(account.getAccount(), OauthUserAccount.ACCOUNT_USER_DATA_TOKEN_SECRET);
            String accountToken = accountStore.getUserData(account.getAccount(), OauthUserAccount.ACCOUNT_USER_DATA_TOKEN);
            // If either token is missing, the flag stays false and the account is checked again on
            // the next intent.
            if (accountToken != null && accountTokenSecret != null) {
                String consumerKey = Environment.getInstance().valueForProperty("em.api_key");
                String consumerSecret = Environment.getInstance().valueForProperty("em.api_secret");

                try {
                    String emHostname = Environment.getInstance().valueForProperty("em.hostname");
                    URL url = new URL(emHostname);
                    // URL.getPort is -1 when the hostname property names no port, so an https URL
                    // without one gives 443.
                    int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                    String host = url.getHost();
                    Credentials credentials = new OAuth10ACredentials(consumerKey, consumerSecret, accountToken, accountTokenSecret);
                    // The credentials apply only to requests sent to this exact host and port.
                    HttpFetcherFactory.getInstance().registerCredentials(new AuthScope(host, port), credentials);
                    HttpFetcherFactory.getInstance().registerAuthScheme("oauth", new OAuth10ASchemeFactory());
                    // Limits the schemes the fetcher tries to "oauth".
                    HttpFetcherFactory.getInstance().registerAuthSchemesOrder(new String[] { "oauth" });
                } catch (MalformedURLException e) {
                    Log.e(getClass().getName(), "cannot parse essence motards hostname as url: " + e.getLocalizedMessage());
                    throw new RuntimeException(e);
                }
                finally {
                    // Set even when the URL is malformed, so that error is thrown once and later
                    // intents skip this block.
                    isOauthConfigured = true;
                }
            }
        }
    } 

   
}
