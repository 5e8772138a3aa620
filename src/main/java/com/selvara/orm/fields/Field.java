/*
 * Base of all column kinds. It keeps the flags the provider turns into PRIMARY KEY, UNIQUE and
 * indexes. It supplies default conversions: toDatabase, which Entity applies before filling
 * ContentValues, and toReceiver for reading a cursor column.
 */
package com.selvara.orm.fields;

import android.database.Cursor;

/**
 * A column of an entity: its Java receiver class, its constraints, and the conversions between
 * the database and the Java value.
 */
public abstract class Field {

	private final Class<? extends Object> receiverClass;
	private final boolean primaryKey;
	private final boolean blank;
	private final boolean dbIndex;
	private final boolean unique;

	public Field(Class<? extends Object> receiverClass,boolean primaryKey,boolean nullable,boolean blank,boolean db_index,boolean unique) {
		this.receiverClass = receiverClass;
		this.primaryKey = primaryKey;
		this.blank = blank;
		this.dbIndex = db_index;
		this.unique = unique;
	}

	public abstract String getType();

	public Class<? extends Object> getReceiverClass() {
		return receiverClass;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public boolean isDbIndex() {
		return dbIndex;
	}

	public boolean isUnique() {
		return unique;
	}

	public boolean isBlank() {
		return blank;
	}

	/**
	 * Reads the column as the receiver class: String, Integer, Long or Double; NULL stays null.
	 */
	public Object toReceiver(Cursor c, int colID) {
		Object result = null;
		if (!c.isNull(colID)) {
			// Chosen by receiver class, not by column type, so any other class, Boolean or Date
			// included, is read as text unless a subclass overrides this.
			if (receiverClass == Integer.class) {
				result = c.getInt(colID);
			} else if (receiverClass == Long.class) {
				result = c.getLong(colID);
			} else if (receiverClass == Double.class) {
				result = c.getDouble(colID);
			} else {
				result = c.getString(colID);
			}
		}
		return result;
	}

	public Object toDatabase(Object value) {
		return value;
	}

	public boolean isRelation() {
		return false;
	}

	public boolean equalsValues(Object readOnlyValue,Object newValue) {
		// Uses equals, so Integer 3 and Long 3 differ, while two nulls are equal.
		return (readOnlyValue == null) ? newValue == null : readOnlyValue.equals(newValue);
	}
}
