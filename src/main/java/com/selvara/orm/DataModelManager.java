/*
 * Caches data models by name for the life of the process, building each the first time it is asked
 * for.
 */
package com.selvara.orm;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds each data model once, by name, and keeps it for the process.
 */
public class DataModelManager {
	private static final DataModelManager INSTANCE = new DataModelManager();

	private final Map<String, DataModel> dataModels = new HashMap<String, DataModel>();

	public static DataModelManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Synchronized so concurrent callers get one model per name; only the first caller's context
	 * is used. A failed build stores nothing, so the next call tries again.
	 */
	public synchronized DataModel getDataModel(String name, Context context) {
		DataModel dataModel = dataModels.get(name);
		if (dataModel == null) {
			dataModel = new DataModel(name, context);
			dataModels.put(name, dataModel);
		}
		return dataModel;
	}
}
