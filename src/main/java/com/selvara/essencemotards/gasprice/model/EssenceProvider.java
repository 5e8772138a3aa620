/*
 * Serves the "essence" data model through an SQLite-backed content provider and, on the first
 * insert or update handled by an instance, deletes gas stations whose update date is more than
 * eight days old together with their gas prices. The purge flag is per instance and is raised
 * before the purge runs, so the purge happens at most once per provider instance whether or not it
 * finishes. Only the insert and update overrides call it.
 */
package com.selvara.essencemotards.gasprice.model;

import android.content.ContentValues;
import android.net.Uri;

import com.selvara.logutils.Log;
import com.selvara.orm.DataModel;
import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.QuerySet;
import com.selvara.orm.RelatedManager;
import com.selvara.orm.models.ManagedObject;
import com.selvara.orm.sqlite.AtomicSQLiteContentProvider;

import hirondelle.date4j.DateTime;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class EssenceProvider extends AtomicSQLiteContentProvider {

    @Override
    protected DataModel getDataModel() {
        return DataModelManager.getInstance().getDataModel("essence", getContext());
    }

    @Override
    protected String getDatabaseFileName() {
        // The database file is named after this class, so renaming the class points the provider
        // at a different file.
        return getClass().getSimpleName();
    }

    @Override
    protected int getDatabaseVersion() {
        return 5;
    }


    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // The purge runs before the write is delegated, so the incoming row is not subject to it.
        if (!this.isDataPurged)
            this.purgeOldData();

        return super.insert(uri, initialValues);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!this.isDataPurged)
            this.purgeOldData();

        return super.update(uri, values, selection, selectionArgs);
    }

    /**
     * We prevent expired gas station from being stored.
     */
    private void purgeOldData() {
        this.isDataPurged = true;

        // We retrieve all stations
        ManagedObjectContext moc = new ManagedObjectContext(getContext(),
                this.getDataModel());

        QuerySet qs = new QuerySet(moc, this.getDataModel().getEntity("GasStation"));
        List<? extends ManagedObject> stations = qs.result();

        // We compute the expiration date
        DateTime now = DateTime.today(TimeZone.getTimeZone("UTC"));
        // The cutoff is today's UTC midnight minus eight days: a write on day D removes stations
        // last updated before midnight of day D-8, while a station updated exactly at that
        // midnight, or with no update date, is kept.
        DateTime someTimeAgo = now.minusDays(8);
        Date expirationdate = new Date(someTimeAgo.getMilliseconds(TimeZone.getTimeZone("UTC")));

        for (ManagedObject moStation : stations) {
            GasStation gasStation = (GasStation) moStation;

            if (gasStation.getUpdateDate() != null &&
                    gasStation.getUpdateDate().before(expirationdate)) {
                Log.i(getClass().getName(), "Deleting old station " + gasStation);
                // We delete all dependencies
                RelatedManager relatedManager = gasStation.getRelatedObjects("gasPriceSet");
                List<? extends ManagedObject> gasPrices = relatedManager.all().result();
                for (ManagedObject moGasPrice : gasPrices)
                    moGasPrice.delete();

                gasStation.delete();
            }
        }

        // And destroy the MOC
        moc.destroy();
    }

    private boolean isDataPurged = false;

}
