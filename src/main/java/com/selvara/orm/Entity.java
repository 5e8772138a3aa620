/*
 * Turns one ManagedObject subclass into a table description by reflection. The constructor adds
 * the "id" column, then one Field for each directly declared member that carries a marker
 * annotation, and keeps that member, made accessible, under the same name so ManagedObject can
 * read and write it. Once every entity of the DataModel exists, resolveRelationships links each
 * foreign key in both directions, writing into the other entity's relationships map as well as
 * this one's. The provider builds tables from getFields, and ManagedObject builds ContentValues
 * through updateContentValues.
 */
package com.selvara.orm;

import android.content.ContentValues;
import android.net.Uri;

import com.selvara.orm.annotation.BooleanFieldMarker;
import com.selvara.orm.annotation.CharFieldMarker;
import com.selvara.orm.annotation.DateFieldMarker;
import com.selvara.orm.annotation.DateTimeFieldMarker;
import com.selvara.orm.annotation.DecimalFieldMarker;
import com.selvara.orm.annotation.DoubleFieldMarker;
import com.selvara.orm.annotation.ForeignKeyFieldMarker;
import com.selvara.orm.annotation.IntegerFieldMarker;
import com.selvara.orm.annotation.LongIntegerFieldMarker;
import com.selvara.orm.fields.BooleanField;
import com.selvara.orm.fields.CharField;
import com.selvara.orm.fields.DateField;
import com.selvara.orm.fields.DateTimeField;
import com.selvara.orm.fields.DecimalField;
import com.selvara.orm.fields.DoubleField;
import com.selvara.orm.fields.Field;
import com.selvara.orm.fields.ForeignKeyField;
import com.selvara.orm.fields.IntegerField;
import com.selvara.orm.fields.LongIntegerField;
import com.selvara.orm.fields.Relationship;
import com.selvara.orm.models.ManagedObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One table of a data model, built from a ManagedObject subclass: its name is the class's simple
 * name, its columns are "id" (the primary key) and the class's marked fields, by field name.
 */
public class Entity {
	// ---- Instance Variables -------------------------------------------------
	private final DataModel dataModel;
	private final Class<? extends ManagedObject> implementation;
	private final String name;
	private final Uri uri;
	/**
	 * Insertion order is column order, and "id" always goes in first; the provider's CREATE TABLE
	 * relies on that to place its commas.
	 */
	private final Map<String, Field> fields = new LinkedHashMap<String, Field>();
	/**
	 * Filled only by resolveRelationships, including calls made on other entities whose foreign
	 * keys point here.
	 */
	private final Map<String, Relationship> relationships = new HashMap<String, Relationship>();
	/**
	 * Holds every marked column but not "id", which has no Java member, so ManagedObject takes the
	 * id from its URI instead.
	 */
	private final Map<String, java.lang.reflect.Field> properties = new HashMap<String, java.lang.reflect.Field>();

	// ---- Constructors/Initializers/Finalizers -------------------------------
	Entity(DataModel dataModel, Class<? extends ManagedObject> implementation) {
		this.dataModel = dataModel;
		this.implementation = implementation;
		this.name = implementation.getSimpleName();
		this.uri = dataModel.getUri(name);
		// Primary key, with blank, index and unique off; the provider gives it PRIMARY KEY
		// AUTOINCREMENT.
		fields.put("id", new LongIntegerField(Long.class, true, false, false, false, false));
		// getDeclaredFields returns only this class's own members, not a superclass's, in an order
		// the JDK leaves unspecified; members without a marker are ignored.
		for (java.lang.reflect.Field property : implementation.getDeclaredFields()) {
			Field field = toField(property);
			if (field != null) {
				fields.put(property.getName(), field);
				// Lets ManagedObject get and set private members without IllegalAccessException.
				property.setAccessible(true);
				properties.put(property.getName(), property);
			}
		}
	}

	/**
	 * Checks the markers in a fixed order and the first one found wins, so a member with both
	 * CharFieldMarker and IntegerFieldMarker becomes a CharField; returns null when no marker is
	 * present. The member's declared type becomes the receiver class.
	 */
	private static Field toField(java.lang.reflect.Field property) {
		Class<?> type = property.getType();
		CharFieldMarker charMarker = property.getAnnotation(CharFieldMarker.class);
		if (charMarker != null)
			return new CharField(type, false, charMarker.nullable(), charMarker.blank(), charMarker.dbIndex(), charMarker.unique(), charMarker.maxLength());
		DoubleFieldMarker doubleMarker = property.getAnnotation(DoubleFieldMarker.class);
		if (doubleMarker != null)
			return new DoubleField(type, false, doubleMarker.nullable(), doubleMarker.blank(), false, false);
		if (property.getAnnotation(BooleanFieldMarker.class) != null)
			return new BooleanField(type, false, false, false, false);
		DateFieldMarker dateMarker = property.getAnnotation(DateFieldMarker.class);
		if (dateMarker != null)
			return new DateField(type, false, dateMarker.nullable(), false, false);
		DateTimeFieldMarker dateTimeMarker = property.getAnnotation(DateTimeFieldMarker.class);
		if (dateTimeMarker != null)
			return new DateTimeField(type, false, dateTimeMarker.nullable(), dateTimeMarker.blank(), false);
		DecimalFieldMarker decimalMarker = property.getAnnotation(DecimalFieldMarker.class);
		if (decimalMarker != null)
			return new DecimalField(type, false, decimalMarker.nullable(), false, false);
		IntegerFieldMarker integerMarker = property.getAnnotation(IntegerFieldMarker.class);
		if (integerMarker != null)
			return new IntegerField(type, false, integerMarker.nullable(), integerMarker.blank(), false, false);
		LongIntegerFieldMarker longMarker = property.getAnnotation(LongIntegerFieldMarker.class);
		// Only dbIndex and unique come from this marker; the column is never a primary key here.
		if (longMarker != null)
			return new LongIntegerField(type, false, false, false, longMarker.dbIndex(), longMarker.unique());
		ForeignKeyFieldMarker foreignKeyMarker = property.getAnnotation(ForeignKeyFieldMarker.class);
		if (foreignKeyMarker != null)
			return new ForeignKeyField(type, foreignKeyMarker.nullable(), foreignKeyMarker.relatedEntityName(), foreignKeyMarker.relationName());
		return null;
	}

	/**
	 * Adds the relations of each foreign key of this entity: the to-one one here and the to-many
	 * one, named after this entity plus "Set", on the related entity.
	 */
	void resolveRelationships() {
		// Must run after every entity exists, since getEntity finds the target by name. Example:
		// GasPrice member "station" with relatedEntityName "GasStation" and relationName "station"
		// gives GasPrice the to-one "station" and GasStation the to-many "gasPriceSet", both on
		// column "station".
		for (Map.Entry<String, Field> entry : fields.entrySet()) {
			if (entry.getValue() instanceof ForeignKeyField) {
				ForeignKeyField foreignKey = (ForeignKeyField) entry.getValue();
				Entity related = dataModel.getEntity(foreignKey.getRelatedEntityName());
				relationships.put(foreignKey.getRelationName(), new Relationship(related, entry.getKey(), false));
				// Lowercases only the first letter: "GasPrice" becomes "gasPriceSet".
				String reverseName = Character.toLowerCase(name.charAt(0)) + name.substring(1) + "Set";
				related.relationships.put(reverseName, new Relationship(this, entry.getKey(), true));
			}
		}
	}

	// ---- Public Methods -----------------------------------------------------
	public String getName() {
		return name;
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	public Uri getUri() {
		return uri;
	}

	public Class<? extends ManagedObject> getImplementation() {
		return implementation;
	}

	public Map<String, Field> getFields() {
		return fields;
	}

	public Map<String, Relationship> getRelationships() {
		return relationships;
	}

	/**
	 * The accessible Java field of a column other than "id", or null.
	 */
	public java.lang.reflect.Field getProperty(String name) {
		return properties.get(name);
	}

	/**
	 * Puts the value, converted by the field when one is given, under fieldName by its type.
	 */
	public void updateContentValues(ContentValues values, Object value, String fieldName, Field field) {
		// toDatabase runs first so a subclass can turn its Java value into one of the kinds
		// handled below; with a null field the value goes in unchanged.
		if (field != null)
			value = field.toDatabase(value);
		if (value == null) {
			values.putNull(fieldName);
		} else if (value instanceof String) {
			values.put(fieldName, (String) value);
		} else if (value instanceof Integer) {
			values.put(fieldName, (Integer) value);
		} else if (value instanceof Long) {
			values.put(fieldName, (Long) value);
		} else if (value instanceof Double) {
			values.put(fieldName, (Double) value);
		} else {
			// Anything still not null, String, Integer, Long or Double here, such as an
			// unconverted Boolean or Float, throws.
			throw new IllegalArgumentException("Cant map object to db type:" + value);
		}
	}
}
