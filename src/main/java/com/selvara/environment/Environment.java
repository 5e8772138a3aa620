/*
 * Holds one process-wide table of string properties per environment mode and answers lookups from
 * the table of the mode in force. The mode starts as PRODUCTION and is either read once from the
 * environment.properties asset by loadCurrentMode or forced by setCurrentMode. Property sets are
 * merged in through registerProperties, and a map for the active mode must be registered before
 * valueForProperty is called.
 */
package com.selvara.environment;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public final class Environment{
	public enum EnvironmentMode{DEVELOPMENT, INTEGRATION, PRODUCTION};

	private EnvironmentMode currentMode = EnvironmentMode.PRODUCTION;
	private final Map<EnvironmentMode, Map<String,String>> properties = new HashMap<EnvironmentMode, Map<String,String>>();
	/**
	 * Guards loadCurrentMode so the asset is read at most once; setCurrentMode also sets it, so a
	 * later load cannot override a forced mode.
	 */
	private boolean loaded = false;

	private Environment(){
	}

	public final static Environment getInstance(){
		return SingletonHolder.instance;
	}

	/**
	 * The result of the outer lookup is dereferenced directly, so the current mode needs a
	 * registered map; a name that map lacks gives null.
	 */
	public final String valueForProperty(String propertyName){
		return properties.get(currentMode).get(propertyName);
	}

	public final void loadCurrentMode(Context context){
		if(loaded == false){
			// Set before reading, so a failed or missing asset is not retried on the next call.
			loaded = true;
			EnvironmentMode currentModeToSet = EnvironmentMode.PRODUCTION;
			// A null context skips the asset and keeps PRODUCTION.
			if(context != null){
				Resources resources = context.getResources();
				AssetManager assetManager = resources.getAssets();
				Properties propertiesFile = new Properties();						
				try{
					InputStream inputStream = assetManager.open("environment.properties");
					propertiesFile.load(inputStream);
					inputStream.close();
					String environment = propertiesFile.getProperty("environment");
					// Matching ignores case. Any value other than Integration or Development, a
					// missing key, or an IOException, leaves PRODUCTION.
					if("Integration".equalsIgnoreCase(environment)){
						currentModeToSet = EnvironmentMode.INTEGRATION;
					}else if("Development".equalsIgnoreCase(environment)){
						currentModeToSet = EnvironmentMode.DEVELOPMENT;
					}
				}catch(IOException e){						
				}
			}
			currentMode = currentModeToSet;
		}
	}

	public final void registerProperties(Map<EnvironmentMode, Map<String, String>> propertiesToSet){
		Iterator<EnvironmentMode> iteratorOnModes = propertiesToSet.keySet().iterator();
		while(iteratorOnModes.hasNext()){
			EnvironmentMode modeToSet = iteratorOnModes.next();
			Map<String, String> propsToSetForMode = propertiesToSet.get(modeToSet);
			Map<String, String> registeredPropsForMode = properties.get(modeToSet);
			// Merging keeps earlier names and overwrites duplicates, e.g. registering {url:a} and
			// then {url:b, key:c} for one mode leaves url=b and key=c.
			if(registeredPropsForMode == null){
				registeredPropsForMode = new HashMap<String, String>();
				properties.put(modeToSet, registeredPropsForMode);
			}
			Iterator<String> iteratorOnPropNames = propsToSetForMode.keySet().iterator();
			while(iteratorOnPropNames.hasNext()){
				String propName = iteratorOnPropNames.next();
				registeredPropsForMode.put(propName, propsToSetForMode.get(propName));
			}
		}
	}

	public final void setCurrentMode(EnvironmentMode currentMode){
		this.currentMode = currentMode;
		loaded = true;
	}

	public final EnvironmentMode getCurrentMode(){
		return currentMode;
	}

	private static class SingletonHolder{
		private final static Environment instance = new Environment();
	}
}
