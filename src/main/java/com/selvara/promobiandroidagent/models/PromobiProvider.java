/*
 * Content provider for the "promobi" data model, the name every model class here carries in
 * DataModelMarker. It fetches that model from DataModelManager with the provider's context and
 * reports schema version 2.
 */
package com.selvara.promobiandroidagent.models;

import android.content.Context;

import com.selvara.orm.DataModel;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.sqlite.AtomicSQLiteContentProvider;

public class PromobiProvider extends AtomicSQLiteContentProvider {

	@Override
	protected DataModel getDataModel() {
		Context context = getContext();
        return DataModelManager.getInstance().getDataModel("promobi", context);
	}

	@Override
	protected String getDatabaseFileName() {
		return null;
	}

	@Override
	protected int getDatabaseVersion() {
		return 2;
	}

}
