/*
 * Reads a model definition from a raw resource and builds an Entity for each listed class, then
 * lets each entity resolve its relationships in a second pass. The instance then answers authority
 * and entity lookups and builds and matches content URIs for the provider. DataModelManager is the
 * only shown creator and keeps one per name.
 */
package com.selvara.orm;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.selvara.orm.models.ManagedObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named set of entities served by one content provider. The raw resource of the model's name
 * holds, one per line, the provider's authority and then the entity classes, each marked with
 * this model's DataModelMarker. URIs are content://authority/Entity and .../Entity/id.
 */
public class DataModel {
	// ---- Instance Variables -------------------------------------------------
	private final String name;
	private final String authority;
	/**
	 * Keyed by simple class name, in file order.
	 */
	private final Map<String, Entity> entities = new LinkedHashMap<String, Entity>();

	// ---- Constructors/Initializers/Finalizers -------------------------------
	DataModel(String name, Context context) {
		this.name = name;
		// getIdentifier returns 0 when no raw resource has this name, and opening it then throws.
		int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		List<String> lines = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(id), "UTF-8"))) {
			// Lines are kept as read, untrimmed, so each line after the first must be exactly a
			// class name.
			for (String line = reader.readLine(); line != null; line = reader.readLine())
				lines.add(line);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read data model " + name, e);
		}
		// An empty resource throws IndexOutOfBoundsException here.
		this.authority = lines.get(0);
		for (String className : lines.subList(1, lines.size()))
			addEntity(className);
		// Runs only after every listed class is registered, so all entities are in the map when
		// resolution starts.
		for (Entity entity : entities.values())
			entity.resolveRelationships();
	}

	private void addEntity(String className) {
		Class<?> implementation;
		try {
			implementation = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("No entity class " + className + " for data model " + name, e);
		}
		// asSubclass throws ClassCastException for a class that is not a ManagedObject; a later
		// class with the same simple name replaces the earlier entry.
		entities.put(implementation.getSimpleName(), new Entity(this, implementation.asSubclass(ManagedObject.class)));
	}

	// ---- Public Methods -----------------------------------------------------
	public String getAuthority() {
		return authority;
	}

	public Collection<Entity> getEntities() {
		// A view of the map's values in file order.
		return entities.values();
	}

	public Entity getEntity(String entityName) {
		// Null for a name the model does not list.
		return entities.get(entityName);
	}

	public Uri getUri(String entityName) {
		return Uri.parse("content://" + authority + "/" + entityName);
	}

	public Uri getUri(String entityName, long id) {
		// Appends the id as a path segment: id 42 gives .../Note/42.
		return ContentUris.withAppendedId(getUri(entityName), id);
	}

	/**
	 * True for a URI of this model's authority whose first segment names one of its entities.
	 */
	public boolean canHandle(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return "content".equals(uri.getScheme()) && authority.equals(uri.getAuthority())
				&& !segments.isEmpty() && entities.containsKey(segments.get(0));
	}
}
