/*
 * Stands for one row. The constructor takes the entity name from the URI's first path segment, and
 * the id comes from its last. getValue and setValue reach the subclass's members through the
 * fields Entity prepared. setValue raises hasChanges only on a real change, save hands the object
 * to the context and clears the flag, and getValues converts every column, id included, for the
 * database.
 */
package com.selvara.orm.models;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.selvara.orm.Entity;
import com.selvara.orm.ManagedObjectContext;
import com.selvara.orm.RelatedManager;
import com.selvara.orm.fields.Field;

import java.util.Map;

/**
 * A row of an entity, held by a ManagedObjectContext under its row URI. Columns are the
 * subclass's marked fields, read and written by name; setValue tracks changes, and save writes
 * every column back.
 */
public class ManagedObject {
	// ---- Instance Variables -------------------------------------------------
	private ManagedObjectContext managedObjectContext = null;
	private final Uri uri;
	private final Entity entity;
	private boolean hasChanges = false;

	// ---- Constructors/Initializers/Finalizers -------------------------------
	public ManagedObject(ManagedObjectContext managedObjectContext, Uri uri) {
		this.managedObjectContext = managedObjectContext;
		this.uri = uri;
		// For a URI with path GasPrice/7 the entity is "GasPrice".
		this.entity = managedObjectContext.getDataModel().getEntity(uri.getPathSegments().get(0));
	}

	// ---- Public Methods -----------------------------------------------------
	public Uri getUri() {
		return uri;
	}

	public Long getId() {
		// ContentUris.parseId reads the last path segment, so path GasPrice/7 gives 7.
		return ContentUris.parseId(uri);
	}

	public Entity getEntity() {
		return entity;
	}

	public ManagedObjectContext getManagedObjectContext() {
		return managedObjectContext;
	}

	/**
	 * The id and every column, converted for the database.
	 */
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, Field> entry : entity.getFields().entrySet()) {
			String name = entry.getKey();
			entity.updateContentValues(values, "id".equals(name) ? getId() : getValue(name), name, entry.getValue());
		}
		return values;
	}

	public Object getValue(String fieldName) {
		try {
			// Unknown names, "id" among them, throw IllegalArgumentException from property.
			return property(fieldName).get(this);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets the column's field; a value the field holds equal to the current one is no change.
	 */
	public void setValue(String fieldName, Object value) {
		Object current = getValue(fieldName);
		// Example: current 3 and new value 3 leave hasChanges as it was; 3 and 4 set the member
		// and mark a change.
		if (!entity.getFields().get(fieldName).equalsValues(current, value)) {
			try {
				property(fieldName).set(this, value);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			hasChanges = true;
		}
	}

	private java.lang.reflect.Field property(String fieldName) {
		java.lang.reflect.Field property = entity.getProperty(fieldName);
		if (property == null)
			throw new IllegalArgumentException("No field " + fieldName + " in entity " + entity.getName());
		return property;
	}

	/**
	 * Called on a new object before its columns are read.
	 */
	public void awakeFromFetch() {
	}

	public boolean hasChanges() {
		return hasChanges;
	}

	public void setHasChanges(boolean hasChanges) {
		this.hasChanges = hasChanges;
	}

	public void save() {
		managedObjectContext.updateObject(this);
		// Cleared only after updateObject returns; if it throws, the flag stays set.
		hasChanges = false;
	}

	public void delete() {
		managedObjectContext.deleteObject(this);
	}

	/**
	 * Drops the context: the object was deleted or left the context's cache.
	 */
	public void detach() {
		// After this, save and delete have no context and throw NullPointerException.
		managedObjectContext = null;
	}

	public RelatedManager getRelatedObjects(String relationName) {
		return new RelatedManager(this, entity.getRelationships().get(relationName));
	}

	/**
	 * Points a to-one relation at the related object, or at nothing.
	 */
	public void setRelatedObject(String relationName, ManagedObject related) {
		// A to-many relation has no reference field, so this throws IllegalArgumentException; only
		// to-one relations work here.
		setValue(entity.getRelationships().get(relationName).getReferenceFieldName(), related == null ? null : related.getId());
	}
}
