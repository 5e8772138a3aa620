/*
 * Background intent service that routes each intent to a processor chosen by its action, runs it
 * against a fresh ORM context for the "promobi" model, and broadcasts the outcome inside the
 * process. Processor factories are built in onCreate, one for list and read actions and one for
 * post and report actions, and newPipeline turns their type names into either a mapping REST
 * pipeline or a plain fetch pipeline. Fetcher defaults are set on create, while OAuth credentials
 * are registered lazily on the first handled intent. Each broadcast carries the request's own
 * extras plus a bundle with the success flag, data and error.
 */
package com.selvara.promobiandroidagent.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.selvara.authentication.account.AccountStore;
import com.selvara.authentication.account.OauthUserAccount;
import com.selvara.authentication.oauth10a.OAuth10ACredentials;
import com.selvara.authentication.oauth10a.OAuth10ASchemeFactory;
import com.selvara.httpfetcher.HttpFetcher;
import com.selvara.httpfetcher.HttpFetcherFactory;
import com.selvara.logutils.Log;
import com.selvara.orm.DataModel;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.promobiandroidagent.PromobiAgent;
import com.selvara.promobiandroidagent.agentservices.account.model.PromobiAccount;
import com.selvara.promobiandroidagent.service.contracts.ListAppsContract;
import com.selvara.promobiandroidagent.service.contracts.ListBannersContract;
import com.selvara.promobiandroidagent.service.contracts.ListInterstitialsContract;
import com.selvara.promobiandroidagent.service.contracts.ListSponsorsContract;
import com.selvara.promobiandroidagent.service.contracts.PostDeviceInfosContract;
import com.selvara.promobiandroidagent.service.contracts.ReadSponsorContract;
import com.selvara.promobiandroidagent.service.contracts.ReadSponsorsInfoContract;
import com.selvara.promobiandroidagent.service.contracts.ReportInstalledAppsContract;
import com.selvara.promobiandroidagent.service.contracts.ReportMediaInteractionContract;
import com.selvara.promobiandroidagent.service.contracts.ReportSponsorInteractionContract;
import com.selvara.promobiandroidagent.service.mappers.ApplicationMapper;
import com.selvara.promobiandroidagent.service.mappers.MediaMapper;
import com.selvara.promobiandroidagent.service.mappers.SponsorMapper;
import com.selvara.promobiandroidagent.service.mappers.SponsorsInfoMapper;
import com.selvara.promobiandroidagent.service.requestbuilders.ListAppsRequestBuilder;
import com.selvara.promobiandroidagent.service.requestbuilders.ListBannersRequestBuilder;
import com.selvara.promobiandroidagent.service.requestbuilders.ListInterstitialsRequestBuilder;
import com.selvara.promobiandroidagent.service.requestbuilders.ListSponsorsRequestBuilder;
import com.selvara.promobiandroidagent.service.requestbuilders.PostDeviceInfosRequestBuilder;
import com.selvara.promobiandroidagent.service.requestbuilders.ReadSponsorRequestBuilder;
import com.selvara.promobiandroidagent.service.requestbuilders.ReadSponsorsInfoRequestBuilder;
import com.selvara.promobiandroidagent.service.requestbuilders.ReportInstalledAppsRequestBuilder;
import com.selvara.promobiandroidagent.service.requestbuilders.ReportMediaInteractionRequestBuilder;
import com.selvara.promobiandroidagent.service.requestbuilders.ReportSponsorInteractionRequestBuilder;
import com.selvara.promobiandroidagent.utils.UDIDGenerator;
import com.selvara.resourceprocessor.fetcher.DefaultFetcherStage;
import com.selvara.resourceprocessor.pipeline.BasicPipeline;
import com.selvara.resourceprocessor.pipeline.Pipeline;
import com.selvara.resourceprocessor.pipeline.stage.Stage;
import com.selvara.rest.pipeline.RestPipeline;
import com.selvara.rest.service.ConcurrentIntentService;
import com.selvara.rest.service.ResourceService;
import com.selvara.rest.service.processor.ResourceServiceProcessor;
import com.selvara.rest.service.processor.ResourceServiceProcessorFactory;
import com.selvara.rest.service.processor.ServiceProcessor;
import com.selvara.rest.service.processor.ServiceProcessorFactory;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;

/**
 * PromobiService
 * <p/>
 * This service is the "model" of the library. therefore, the application should never interact with.
 * if it is in a position where the service needs to be instancied (for inner use), the ServiceProcessor provided by ServiceProcessorFactories can be used.
 * it is usually not necessary to do so, as Contracts should provide everything you would need for gathering datas on the server.
 */
public final class PromobiService extends ConcurrentIntentService implements ResourceService {

    /**
     * Receivers filter on this action and read the nested result bundle stored under
     * BROADCAST_EXTRA_RESULT_BUNDLE.
     */
    public static final String BROADCAST_NAME = "com.selvara.promobiandroidagent.services.PromobiService.BROADCAST_NAME";
    public static final String BROADCAST_EXTRA_RESULT_BUNDLE = "broadcast.extra.result.bundle";
    public static final String BROADCAST_EXTRA_RESULT_BUNDLE_KEY_SUCCESS = "broadcast.extra.result.bundle.key.success";
    public static final String BROADCAST_EXTRA_RESULT_BUNDLE_KEY_DATA = "broadcast.extra.result.bundle.key.data";
    public static final String BROADCAST_EXTRA_RESULT_BUNDLE_KEY_ERROR = "broadcast.extra.result.bundle.key.error";

    /**
     * Passed to the fetcher factory in configureHttpFetcherFactory to switch its logging off.
     */
    private static final boolean LOGGING = false;

    /**
     * Static, so shared by every instance; it stays null until onCreate runs and is rebuilt on
     * each onCreate.
     */
    private static List<ServiceProcessorFactory> processorFactories = null;

    // banner, interstitial, sponsor, app list and report requests
    private void initProcessorFactories() {
        processorFactories = new ArrayList<ServiceProcessorFactory>();

        // add 2 factories to process all resource requests
        final ResourceServiceProcessorFactory listRequestFactory = new ResourceServiceProcessorFactory("LIST_DATA");
        // These type names are the same two strings newPipeline recognizes.
        final ResourceServiceProcessorFactory postRequestFactory = new ResourceServiceProcessorFactory("POST_DATA");

        // Each action is registered with exactly one builder; an action left unregistered here
        // makes onHandleIntent throw.
        listRequestFactory.register(new ListBannersRequestBuilder(), ListBannersContract.ACTION);
        listRequestFactory.register(new ListInterstitialsRequestBuilder(), ListInterstitialsContract.ACTION);
        listRequestFactory.register(new ListSponsorsRequestBuilder(), ListSponsorsContract.ACTION);
        listRequestFactory.register(new ReadSponsorRequestBuilder(), ReadSponsorContract.ACTION);
        listRequestFactory.register(new ReadSponsorsInfoRequestBuilder(), ReadSponsorsInfoContract.ACTION);
        listRequestFactory.register(new ListAppsRequestBuilder(), ListAppsContract.ACTION);

        postRequestFactory.register(new PostDeviceInfosRequestBuilder(), PostDeviceInfosContract.ACTION);
        postRequestFactory.register(new ReportMediaInteractionRequestBuilder(), ReportMediaInteractionContract.ACTION);
        postRequestFactory.register(new ReportSponsorInteractionRequestBuilder(), ReportSponsorInteractionContract.ACTION);
        postRequestFactory.register(new ReportInstalledAppsRequestBuilder(), ReportInstalledAppsContract.ACTION);

        // Order matters: getProcessorForIntent keeps the last factory that can handle an intent.
        processorFactories.add(listRequestFactory);
        processorFactories.add(postRequestFactory);
    }

    //region Construct

    public PromobiService() {
        super("PromobiService");
    }

    //endregion

    //region Service lifecycle

    @Override
    public void onCreate() {
        // Factories and fetcher defaults must be in place before any intent is handled, since
        // onHandleIntent relies on both.
        super.onCreate();

        // Init processors
        this.initProcessorFactories();

        // fetcher factory configuration
        this.configureHttpFetcherFactory();
    }

    @Override
    public void onDestroy() {
        // force oAuth to be set again on next onHandleIntent
        isOauthConfigured = false;
        super.onDestroy();
    }

    //endregion

    //region handle actions

    @Override
    protected final void onHandleIntent(final Intent intent) {
        Log.v(getClass().getName(), ">> promobi service: onHandleIntent: " + intent.getAction());

        // Intent routing
        ServiceProcessor serviceProcessor = getProcessorForIntent(intent);

        // An action no factory handles ends the work with an exception and sends no broadcast.
        if (serviceProcessor == null) {
            throw new IllegalArgumentException("Unhandled intent received: " + intent);
        }

        // finalize fetcher configuration
        this.configureHttpFetcherFactoryForOAuth();

        // get datamodel for promobi API
        final DataModel model = DataModelManager.getInstance().getDataModel("promobi", getApplicationContext());
        // A new context per intent, destroyed after the broadcast so processing and result
        // building can still use it.
        final ManagedObjectContext moc = new ManagedObjectContext(this, model);

        // logic!
        if (serviceProcessor instanceof ResourceServiceProcessor) {
            ((ResourceServiceProcessor)serviceProcessor).process(moc);
        } else {
            // Processors that are not resource processors run without the ORM context.
            serviceProcessor.process();
        }

        // broadcast results
        final Intent broadcastIntent = new Intent(BROADCAST_NAME);
        // Copying the request's extras lets a receiver match the broadcast to the request it made.
        broadcastIntent.putExtras(intent.getExtras());
        final Bundle broadcastExtras = new Bundle();
        // The success flag is always present; data and error are added only when non-null.
        broadcastExtras.putBoolean(BROADCAST_EXTRA_RESULT_BUNDLE_KEY_SUCCESS, serviceProcessor.isSuccess());
        // Result and error must be Serializable or Parcelable, otherwise addComplexParamIntoBundle
        // throws before anything is broadcast.
        this.addComplexParamIntoBundle(broadcastExtras, BROADCAST_EXTRA_RESULT_BUNDLE_KEY_DATA, serviceProcessor.getLastResult());
        this.addComplexParamIntoBundle(broadcastExtras, BROADCAST_EXTRA_RESULT_BUNDLE_KEY_ERROR, serviceProcessor.getLastError());
        broadcastIntent.putExtra(BROADCAST_EXTRA_RESULT_BUNDLE, broadcastExtras);

        // Local broadcasts only reach receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        moc.destroy();
    }

    //endregion

    //region Utils
    public ServiceProcessor getProcessorForIntent(final Intent intent) {
        // Stays null when no factory matches, which onHandleIntent turns into an exception.
        ServiceProcessor toReturn = null;

        // Every factory is asked without stopping early, so when two can handle an intent the
        // later one's processor wins.
        for (ServiceProcessorFactory factory : processorFactories) {
            if (factory.canHandle(intent)) {
                Log.v(getClass().getName(), ">> found factory: " + factory.getClass().getName() + " for intent " + intent.getAction());
                toReturn = factory.getProcessor(intent, this);
            }
        }

        return toReturn;
    }

    /**
     * Serializable is checked first, so an object implementing both interfaces is stored as
     * Serializable; null is skipped and any other type throws.
     */
    private final void addComplexParamIntoBundle(final Bundle bundle, final String paramName, final Object param) {
        if (param instanceof Serializable) {
            bundle.putSerializable(paramName, (Serializable)param);
        } else if (param instanceof Parcelable) {
            bundle.putParcelable(paramName, (Parcelable)param);
        } else {
            if (param != null) {
                throw new IllegalArgumentException("cannot serialize/parcelize param: " + paramName + " " + param);
            }
        }
    }
    //endregion

    //region DefaultPipelineFactory

    @Override
    public final Pipeline newPipeline(final String pipelineType) {
        // Any type other than the two known names returns null.
        Pipeline returned = null;
        if ("LIST_DATA".equals(pipelineType)) {
            returned = new RestPipeline();
            // URL Mapper datamodel initialization
            final Stage mapperStage = returned.getStage("DefaultPipeline.MAPPER_TAG");
            // Each mapper is registered under its key in the REST pipeline's mapper stage, so list
            // responses can be mapped into model objects.
            mapperStage.register(new MediaMapper(), "promobi.media");
            mapperStage.register(new SponsorsInfoMapper(), "promobi.sponsors_info");
            mapperStage.register(new SponsorMapper(), "promobi.sponsor_page");
            mapperStage.register(new ApplicationMapper(), "promobi.app");
        } else if ("POST_DATA".equals(pipelineType)) {
            // Post requests get only a fetcher stage, so their responses go through no mapper.
            returned = new BasicPipeline();
            returned.add(new DefaultFetcherStage(this));
        }
        return returned;
    }

    //endregion

    private boolean isOauthConfigured = false;

    /**
     * Reads the agent's context, so the agent must be set up before this service is created.
     */
    private void configureHttpFetcherFactory() {
        // Default headers to send in the requests
        HttpFetcherFactory.getInstance().registerHeader("Promobi-Device-Identifier", UDIDGenerator.getUdid(PromobiAgent.getInstance().getContext()));
        // Default User-Agent to send in the requests
        HttpFetcherFactory.getInstance().setUserAgent(HttpFetcher.buildUserAgent(PromobiAgent.getInstance().getContext()));
        // disable logging
        HttpFetcherFactory.getInstance().setEnableLogger(LOGGING);
    }

    private void configureHttpFetcherFactoryForOAuth() {
        final PromobiAccount authAccount;
        // The flag makes credential setup run once per service instance.
        if (!isOauthConfigured) {
            // Oauth configuration
            authAccount = PromobiAccount.getOauthUserAccount(this);
            final AccountStore accountStore = AccountStore.get(this);
            final String tokenSecret = accountStore.getUserData(authAccount.getAccount(), OauthUserAccount.ACCOUNT_USER_DATA_TOKEN_SECRET);
            final String token = accountStore.getUserData(authAccount.getAccount(), OauthUserAccount.ACCOUNT_USER_DATA_TOKEN);

            // set oauth if credentials are ok
            if ((token != null) && (tokenSecret != null)) {
                final String apiKey = PromobiAgent.getInstance().getApiKey();
                final String apiSecret = PromobiAgent.getInstance().getApiSecret();

                try {
                    // The hostname follows the current environment mode at the moment of the first
                    // successful setup.
                    final URL url = new URL(PromobiEnvironment.getInstance().valueForProperty(PromobiEnvironment.PROMOBI_HOSTNAME));
                    // Default scopes to use for Oauth configuration
                    final int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                    final String host = url.getHost();

                    final Credentials credentials = new OAuth10ACredentials(apiKey, apiSecret, token, tokenSecret);
                    // Credentials are bound to this host and port, so only requests to the
                    // service's host get them.
                    HttpFetcherFactory.getInstance().registerCredentials(new AuthScope(host, port), credentials);
                    HttpFetcherFactory.getInstance().registerAuthScheme("oauth", new OAuth10ASchemeFactory());
                    // OAuth is made the only scheme in the preferred order.
                    HttpFetcherFactory.getInstance().registerAuthSchemesOrder(new String[] { "oauth" });
                } catch (MalformedURLException e) {
                    Log.e(getClass().getName(), "cannot parse hostname as url: " + e.getLocalizedMessage());
                    // A hostname that cannot be parsed as a URL stops the intent with a runtime
                    // error.
                    throw new RuntimeException(e);
                } finally {
                    // Set even when parsing failed, so setup is not attempted again in this
                    // service instance.
                    isOauthConfigured = true;
                }
            }
        }
    }


}
