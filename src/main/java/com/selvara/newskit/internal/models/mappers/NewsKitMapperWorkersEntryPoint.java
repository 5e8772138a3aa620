/*
 * Holds the single shared NewsEntryMapper, created lazily by init and read by NewsClient.
 */
package com.selvara.newskit.internal.models.mappers;

/**
 * Registers the workers that map the news service's JSON to models. init() registers them once,
 * however often it is called.
 */
public final class NewsKitMapperWorkersEntryPoint{
	private NewsEntryMapper entryMapper = null;

	private NewsKitMapperWorkersEntryPoint(){
	}

	public static NewsKitMapperWorkersEntryPoint getInstance(){
		return SingletonHolder.instance;
	}

	public synchronized void init(){
		// The null check keeps repeated init calls from replacing the mapper.
		if(entryMapper == null){
			entryMapper = new NewsEntryMapper();
		}
	}

	public synchronized NewsEntryMapper getEntryMapper(){
		// Null until init has run, so NewsClient.listEntries depends on init having been called.
		return entryMapper;
	}

	private static class SingletonHolder{
		private final static NewsKitMapperWorkersEntryPoint instance = new NewsKitMapperWorkersEntryPoint();
	}
}
