/*
 * Creates and opens the news library's SQLite file through ORMLite and hands out the entry DAO.
 * The table layout comes from NewsEntry's annotations.
 */
package com.selvara.newskit.internal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.selvara.newskit.internal.models.NewsEntry;

import java.sql.SQLException;

/**
 * The news library's SQLite store of entries.
 */
public class NewsKitDatabaseHelper extends OrmLiteSqliteOpenHelper{
	private static final String DATABASE_NAME = "newskit.db";
	/**
	 * onUpgrade runs only when this number rises above that of an existing file.
	 */
	private static final int DATABASE_VERSION = 1;

	public NewsKitDatabaseHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource){
		try{
			// Runs only when the database file is first created, building the table from
			// NewsEntry's annotated fields.
			TableUtils.createTable(connectionSource, NewsEntry.class);
		}catch(SQLException e){
			// Rethrown unchecked, so a failed table creation stops the database from opening.
			throw new IllegalStateException("cannot create the news table", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion){
		// Only version 1 exists: nothing to upgrade.
	}

	/**
	 * The key type is String, matching NewsEntry's identifier column.
	 */
	public Dao<NewsEntry, String> getEntryDao() throws SQLException{
		return getDao(NewsEntry.class);
	}
}
