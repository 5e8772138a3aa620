/*
 * Exposes the entities as a ContentProvider backed by SQLite. Subclasses supply the model, file
 * name and version. The first call that needs the database builds the SQLiteOpenHelper, which
 * creates every table from the entities' fields, or drops and recreates them on a new version.
 * Each URI's first path segment picks the table, and query, update and delete pass selection and
 * arguments straight to SQLiteDatabase.
 */
package com.selvara.orm.sqlite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.selvara.orm.DataModel;
import com.selvara.orm.Entity;
import com.selvara.orm.fields.BooleanField;
import com.selvara.orm.fields.CharField;
import com.selvara.orm.fields.DoubleField;
import com.selvara.orm.fields.Field;
import com.selvara.orm.fields.ForeignKeyField;
import com.selvara.orm.fields.IntegerField;
import com.selvara.orm.fields.LongIntegerField;

import java.util.Map;

/**
 * Serves a data model from SQLite: one table per entity, named after it, with "id" as primary
 * key. The URI path's first segment names the entity; a query reads limit and offset from the
 * URI's query. Inserts notify the new row's URI; updates and deletes are notified row by row by
 * their caller (Query). A null database file name keeps the database in memory, and a new version
 * drops and recreates the tables.
 */
public abstract class AtomicSQLiteContentProvider extends ContentProvider {

	private SQLiteOpenHelper openHelper = null;

	protected abstract DataModel getDataModel();

	protected abstract String getDatabaseFileName();

	protected abstract int getDatabaseVersion();

	@Override
	public boolean onCreate() {
		// the data model and the database are opened on first use
		return true;
	}

	/**
	 * synchronized so concurrent first calls build only one helper; later calls reuse it, and
	 * getWritableDatabase returns the helper's open database.
	 */
	private synchronized SQLiteDatabase getDatabase() {
		if (openHelper == null) {
			openHelper = new SQLiteOpenHelper(getContext(), getDatabaseFileName(), null, getDatabaseVersion()) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					createTables(db);
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					// The upgrade discards every row of every entity, whatever oldVersion was.
					for (Entity entity : getDataModel().getEntities())
						db.execSQL("DROP TABLE IF EXISTS " + entity.getName());
					createTables(db);
				}
			};
		}
		return openHelper.getWritableDatabase();
	}

	private void createTables(SQLiteDatabase db) {
		for (Entity entity : getDataModel().getEntities()) {
			StringBuilder sql = new StringBuilder("CREATE TABLE ").append(entity.getName()).append(" (");
			for (Map.Entry<String, Field> entry : entity.getFields().entrySet()) {
				Field field = entry.getValue();
				// Only "id" gets no leading comma, which works because it is always the first
				// entry. Example: id, price (DoubleField) and station (foreign key) give "CREATE
				// TABLE GasPrice (id INTEGER PRIMARY KEY AUTOINCREMENT, price REAL, station
				// INTEGER)".
				if (!"id".equals(entry.getKey()))
					sql.append(", ");
				sql.append(entry.getKey()).append(' ').append(columnType(field));
				if (field.isPrimaryKey())
					sql.append(" PRIMARY KEY AUTOINCREMENT");
				else if (field.isUnique())
					sql.append(" UNIQUE");
			}
			db.execSQL(sql.append(')').toString());
			for (Map.Entry<String, Field> entry : entity.getFields().entrySet()) {
				// UNIQUE columns already get an index from SQLite, so they are skipped. Example:
				// foreign key station gives "CREATE INDEX GasPrice_station ON GasPrice (station)".
				if (entry.getValue().isDbIndex() && !entry.getValue().isUnique())
					db.execSQL("CREATE INDEX " + entity.getName() + "_" + entry.getKey() + " ON " + entity.getName() + " (" + entry.getKey() + ")");
			}
		}
	}

	/**
	 * Numbers get numeric affinity, so that text arguments compare as numbers; dates, date-times
	 * and decimals are text.
	 */
	private static String columnType(Field field) {
		if (field instanceof CharField)
			return "VARCHAR(" + ((CharField) field).getMaxLength() + ")";
		if (field instanceof DoubleField)
			return "REAL";
		if (field instanceof BooleanField || field instanceof IntegerField || field instanceof LongIntegerField || field instanceof ForeignKeyField)
			return "INTEGER";
		return "TEXT";
	}

	private String table(Uri uri) {
		return getDataModel().getEntity(uri.getPathSegments().get(0)).getName();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * limit=L&offset=O from the URI; a limit of -1 means no limit.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String limit = null;
		String limitParameter = uri.getQueryParameter("limit");
		if (limitParameter != null) {
			long rows = Long.parseLong(limitParameter);
			String offset = uri.getQueryParameter("offset");
			// SQLite reads "a,b" after LIMIT as offset a and count b. Example: limit=10&offset=20
			// gives "20,10"; limit=-1 without offset gives "0," followed by Long.MAX_VALUE. A
			// non-numeric value throws NumberFormatException.
			limit = (offset == null ? 0 : Long.parseLong(offset)) + "," + (rows < 0 ? Long.MAX_VALUE : rows);
		}
		// With no limit parameter the limit stays null, so every matching row is returned.
		return getDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder, limit);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		// insertOrThrow throws SQLException instead of returning -1, so rowUri always carries a
		// real id.
		Uri rowUri = getDataModel().getUri(table, getDatabase().insertOrThrow(table, null, values));
		getContext().getContentResolver().notifyChange(rowUri, null);
		return rowUri;
	}

	/**
	 * Every row is inserted through insert, in one transaction.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		SQLiteDatabase db = getDatabase();
		// If any insert throws, endTransaction runs without setTransactionSuccessful, so every row
		// of the batch is rolled back and no count is returned.
		db.beginTransaction();
		try {
			for (ContentValues rowValues : values)
				insert(uri, rowValues);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return values.length;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Returns the number of rows changed; no change notification is sent here.
		return getDatabase().update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return getDatabase().delete(table(uri), selection, selectionArgs);
	}
}
