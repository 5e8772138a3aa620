/*
 * Wires up the app's shared services once at process start and tears down news handling at the
 * end. init stores the Application context, starts logging, the gas station, image and news
 * services, resolves the environment mode, and then configures and starts PromobiAgent with keys
 * chosen by that mode. getContext returns null until init has run.
 */
package com.selvara.essencemotards;

import android.content.Context;

import com.selvara.environment.Environment;
import com.selvara.essencemotards.commons.EssenceMotardsEnvironment;
import com.selvara.essencemotards.gasprice.service.GasStationServiceHelper;
import com.selvara.essencemotards.news.EssenceNewsPushHandler;
import com.selvara.logutils.Log;
import com.selvara.newskit.NewsKitEntryPoint;
import com.selvara.newskit.remote.NewsClient;
import com.selvara.promobiandroidagent.PromobiAgent;
import com.selvara.promobiandroidagent.PromobiEnvironmentMode;
import com.selvara.remoteimageloader.ImageLoader;

public class EssenceMotardsEntryPoint{
	private static final String newskitEssenceMotardsBundleId = "com.selvara.android.essencemotards";
	private static final String newskitEssenceMotardsPushProjectId = "YOUR_GCM_SENDER_ID";

	private Context context = null;

	private EssenceMotardsEntryPoint(){
		
	}
	
	public Context getContext(){
		return context;
	}
	
    public final static EssenceMotardsEntryPoint getInstance(){
    	return SingletonHolder.instance;
    }
	
	public final void init(Context context){
		this.context = context;
		
		Log.initialize(context);

		GasStationServiceHelper.getInstance().init(context);

		ImageLoader.getInstance().init(context);
		
		NewsClient.pushMode = NewsClient.PushMode.GCM;
		NewsKitEntryPoint.getInstance().init(context, newskitEssenceMotardsBundleId, newskitEssenceMotardsPushProjectId, new EssenceNewsPushHandler());		
		
		// The mode has to be resolved here, before the branch below reads getCurrentMode; it stays
		// PRODUCTION unless the asset selects another mode.
		Environment.getInstance().loadCurrentMode(context);
		new EssenceMotardsEnvironment().init(context);
		
		PromobiAgent.getInstance().init(context);
		// Each mode gets matching agent settings; INTEGRATION and DEVELOPMENT share one key pair
		// and differ only in the mode they pass.
		if(Environment.getInstance().getCurrentMode() == Environment.EnvironmentMode.PRODUCTION){
			PromobiAgent.getInstance().setEnvironmentMode(PromobiEnvironmentMode.PRODUCTION);
			PromobiAgent.getInstance().setApiKeyAndSecret("YOUR_PROMOBI_API_KEY", "YOUR_PROMOBI_API_SECRET");
		}else if(Environment.getInstance().getCurrentMode() == Environment.EnvironmentMode.INTEGRATION){
			PromobiAgent.getInstance().setEnvironmentMode(PromobiEnvironmentMode.INTEGRATION);
			PromobiAgent.getInstance().setApiKeyAndSecret("YOUR_PROMOBI_TEST_API_KEY", "YOUR_PROMOBI_TEST_API_SECRET");
		}else if(Environment.getInstance().getCurrentMode() == Environment.EnvironmentMode.DEVELOPMENT){
			PromobiAgent.getInstance().setEnvironmentMode(PromobiEnvironmentMode.DEVELOPMENT);
			PromobiAgent.getInstance().setApiKeyAndSecret("YOUR_PROMOBI_TEST_API_KEY", "YOUR_PROMOBI_TEST_API_SECRET");			
		}
		PromobiAgent.getInstance().setAdmobUnitId("YOUR_ADMOB_UNIT_ID");
		PromobiAgent.getInstance().setAdmobInterstitialUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");	
		PromobiAgent.getInstance().setAdmobInterstitialThrottlingDuration(86400);		
		// start is called last, after the mode, keys and ad unit settings have all been applied.
		PromobiAgent.getInstance().start();
	}


	public final void destroy(){
		// Only NewsKit is released; the other services started in init are left running.
		NewsKitEntryPoint.getInstance().destroy();
	}


    private static class SingletonHolder{
		private final static EssenceMotardsEntryPoint instance = new EssenceMotardsEntryPoint();
    }
}
