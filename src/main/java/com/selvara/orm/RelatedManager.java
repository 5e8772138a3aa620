/*
 * Wraps one owner and one Relationship to read and rewrite what the owner reaches. all builds a
 * QuerySet on the target entity, filtered by the relation's foreign key column. replaceAll uses
 * all's result to unlink rows, then relinks the given ones, saving each changed ManagedObject.
 */
package com.selvara.orm;

import com.selvara.orm.fields.Relationship;
import com.selvara.orm.models.ManagedObject;

import java.util.Collection;

/**
 * The objects an owner reaches through one of its relations.
 */
public class RelatedManager {
	private final ManagedObject owner;
	private final Relationship relationship;

	public RelatedManager(ManagedObject owner, Relationship relationship) {
		this.owner = owner;
		this.relationship = relationship;
	}

	/**
	 * A new QuerySet on the target: the rows whose foreign key is the owner's id (to-many), or the
	 * row the owner's foreign key names (to-one).
	 */
	public QuerySet all() {
		QuerySet qs = new QuerySet(owner.getManagedObjectContext(), relationship.getTarget());
		if (relationship.isToManyRelationship())
			return qs.filter(relationship.getForeignKeyName(), owner.getId());
		return qs.filter("id", owner.getValue(relationship.getForeignKeyName()));
	}

	/**
	 * Makes the objects the whole of a to-many relation: the owner's other objects lose their link.
	 */
	public void replaceAll(Collection<? extends ManagedObject> objects) {
		String foreignKey = relationship.getForeignKeyName();
		// Unlinking runs first, and every removed object is saved at once.
		for (ManagedObject mo : all().result()) {
			if (!objects.contains(mo)) {
				mo.setValue(foreignKey, null);
				mo.save();
			}
		}
		for (ManagedObject mo : objects) {
			mo.setValue(foreignKey, owner.getId());
			// Objects already pointing at the owner are not saved again, because setValue marks no
			// change for an equal value.
			if (mo.hasChanges())
				mo.save();
		}
	}
}
