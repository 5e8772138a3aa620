/*
 * Immutable link from an owner entity to a target entity, built in pairs by
 * Entity.resolveRelationships and read by RelatedManager to pick the filter column.
 */
package com.selvara.orm.fields;

import com.selvara.orm.Entity;

/**
 * A relation from an entity to its target entity through a foreign key column: to-one when the
 * owner holds the column (GasPrice "station"), to-many when the target holds it (GasStation
 * "gasPriceSet").
 */
public class Relationship {

	private final Entity target;
	private final String foreignKeyName;
	private final boolean toMany;

	public Relationship(Entity target,String foreignKeyName,boolean toMany) {
		this.target = target;
		this.foreignKeyName = foreignKeyName;
		this.toMany = toMany;
	}

	public Entity getTarget() {
		return target;
	}

	/**
	 * The foreign key column: the owner's for a to-one relation, the target's for a to-many one.
	 */
	public String getForeignKeyName() {
		return foreignKeyName;
	}

	public boolean isToManyRelationship() {
		return toMany;
	}

	/**
	 * The owner's own foreign key column, or null when the column is on the target.
	 */
	public String getReferenceFieldName() {
		// ManagedObject.setRelatedObject passes this to setValue, so using it there with a to-many
		// relation ends in IllegalArgumentException for field null.
		return toMany ? null : foreignKeyName;
	}
}
