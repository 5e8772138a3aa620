/*
 * Exercises the essence store through ManagedObjectContext: bounding-box queries with limits,
 * picking a station's price by type and age, purging old stations on a provider's first insert,
 * and how changes made in one context reach objects held by another. The helpers insert rows with
 * dates written as text in DateField's format, counted back from the current clock, so ages are
 * whole days. The propagation tests idle the main looper before asserting, and the assertions rely
 * on that looper having run.
 */
package com.selvara.essencemotards.gasprice.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.selvara.orm.DataModelManager;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.Q;
import com.selvara.orm.QuerySet;
import com.selvara.orm.fields.DateField;
import com.selvara.orm.models.ManagedObject;

/**
 * The essence store through EssenceProvider as the manifest registers it.
 */
@RunWith(RobolectricTestRunner.class)
public class EssenceStoreTest{
	private final Context app = RuntimeEnvironment.getApplication();
	private final ManagedObjectContext moc = newContext();

	private ManagedObjectContext newContext(){
		return new ManagedObjectContext(app, DataModelManager.getInstance().getDataModel("essence", app));
	}

	private static String daysAgo(int days){
		// Days times 86400000 ms; 9 gives a date nine days back, formatted as the store expects.
		return DateField.newFormat().format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	/**
	 * Returned as GasStation so tests can read its prices and use its id for price rows.
	 */
	private GasStation station(String name, double latitude, double longitude, int updatedDaysAgo){
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		values.put("updateDate", daysAgo(updatedDaysAgo));
		return (GasStation) moc.insertObject("GasStation", values);
	}

	/**
	 * Every price is 1.659; only type and age vary, which is all the selection tests look at.
	 */
	private GasPrice price(GasStation station, String type, int daysOld){
		ContentValues values = new ContentValues();
		values.put("stationId", station.getId());
		values.put("type", type);
		values.put("price", "1.659");
		values.put("updateDate", daysAgo(daysOld));
		return (GasPrice) moc.insertObject("GasPrice", values);
	}

	private static List<String> names(List<? extends ManagedObject> objects){
		List<String> names = new ArrayList<String>();
		for(ManagedObject mo : objects)
			names.add(mo instanceof GasStation ? ((GasStation) mo).getName() : ((GasPrice) mo).getType());
		Collections.sort(names);
		return names;
	}

	@Test
	public void stationsInTheBoundingBoxComeBackLimitedWithTheirPrices(){
		GasStation centre = station("centre", 47.2184, -1.5536, 1);
		station("north-west", 47.25, -1.60, 1);
		station("south-east", 47.15, -1.45, 1);
		station("west", 47.2184, -1.80, 1);
		station("north", 47.40, -1.5536, 1);
		price(centre, "sp95", 1);
		price(centre, "e10", 1);
		price(station("other", 47.2, -1.5, 1), "sp98", 1);

		// the box of GasPriceListFragment.fetchLocal, 10 km around Nantes
		Q box = new Q("latitude", ">=", 47.1285);
		box = box.combine(new Q("latitude", "<=", 47.3083));
		box = box.combine(new Q("longitude", ">=", -1.6858));
		box = box.combine(new Q("longitude", "<=", -1.4214));
		// west at -1.80 falls below -1.6858 and north at 47.40 lies above 47.3083, so four of the
		// six stations remain.
		assertEquals(List.of("centre", "north-west", "other", "south-east"), names(moc.getObjects("GasStation").filter(box).limit(100).result()));
		// The limit caps the result even though four stations match.
		assertEquals(2, moc.getObjects("GasStation").filter(box).limit(2).result().size());
		assertEquals(List.of("e10", "sp95"), names(centre.getRelatedObjects("gasPriceSet").all().result()));
	}

	@Test
	public void gasPriceIsThePreferredFreshTypeThenItsAlternatives(){
		GasStation station = station("station", 47.2, -1.5, 1);
		price(station, "e10", 2);
		price(station, "sp95", 3);
		price(station, "sp98", 31);
		// The sp98 price is 31 days old, so SP98 falls back to sp95; e10 at two days old is
		// returned as it is for E10.
		assertEquals("sp95", station.getGasPrice(GasTypeEnum.SP98).getType());
		assertEquals("e10", station.getGasPrice(GasTypeEnum.E10).getType());
	}

	@Test
	public void firstInsertOfANewProviderPurgesStationsOlderThanEightDays(){
		// stale is 9 days old, past the eight-day limit; recent, at 8, stays.
		price(station("stale", 47.2, -1.5, 9), "sp95", 9);
		price(station("recent", 47.2, -1.5, 8), "e10", 1);
		// the app restarts: a new provider instance under the same authority
		Robolectric.setupContentProvider(EssenceProvider.class, "com.selvara.essencemotards.essence");
		station("new", 47.2, -1.5, 0);
		assertEquals(List.of("new", "recent"), names(moc.getObjects("GasStation").result()));
		// The stale station's sp95 price goes with it, leaving only e10.
		assertEquals(List.of("e10"), names(moc.getObjects("GasPrice").result()));
	}

	@Test
	public void aChangeThroughOneContextReachesTheObjectCachedInAnother(){
		GasStation cached = station("station", 47.2, -1.5, 1);
		// A second context loads the same row by URI, so the changes below are made outside moc.
		GasStation other = (GasStation) newContext().getObject(cached.getUri());
		other.setName("renamed");
		other.setValue("highway", true);
		other.save();
		// Lets the work posted by the save run before cached is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("renamed", cached.getName());
		assertEquals(true, cached.isOnHighway());

		other.delete();
		shadowOf(Looper.getMainLooper()).idle();
		// After the delete, moc no longer returns an object for that URI.
		assertNull(moc.getFromCache(cached.getUri()));
	}

	@Test
	public void renamingSeveralStationsReachesTheirObjectsCachedInAnotherContext(){
		GasStation first = station("old", 47.2, -1.5, 1), second = station("old", 47.3, -1.5, 1);
		ContentValues values = new ContentValues();
		values.put("name", "new");
		// A bulk update through a new context returns the number of rows it changed: both stations
		// named old.
		assertEquals(2, newContext().getObjects("GasStation").filter("name", "old").update(values));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("new", first.getName());
		assertEquals("new", second.getName());
	}

	@Test
	public void aQuerySetRefreshesSeveralStationsAndKeepsItsFiltersAndOrder(){
		GasStation a = station("a", 47.2, -1.5, 1), b = station("b", 47.2, -1.5, 1);
		QuerySet stations = moc.getObjects("GasStation");
		// The query set is still usable after both refreshes: count and ordering apply as before.
		assertTrue(stations.refreshManagedObject(a));
		assertTrue(stations.refreshManagedObject(b));
		assertEquals(2, stations.count());
		// Descending by name with a limit of 2 puts b before a.
		assertEquals("b", ((GasStation) stations.orderBy("-name").limit(2).result().get(0)).getName());
	}
}
