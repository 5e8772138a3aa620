/*
 * Field subclass that keeps the names resolveRelationships needs to find the related entity and to
 * name the to-one relation; it also reports itself as a relation.
 */
package com.selvara.orm.fields;

/**
 * A Long column holding the id of a row of the related entity; indexed. The data model turns it
 * into a to-one relation on its entity and a to-many relation on the related one.
 */
public class ForeignKeyField extends Field {

	public static final String FOREIGNKEYFIELD_TYPE = "ForeignKeyField";

	private final String relatedEntityName;
	private final String relationName;

	public ForeignKeyField(Class<? extends Object> receiverClass,boolean nullable,String relatedEntityName,String relationName) {
		// Fixed flags: never a primary key, never blank or unique, always indexed, so the provider
		// creates a separate index on the column.
		super(receiverClass,false,nullable,false,true,false);
		this.relatedEntityName = relatedEntityName;
		this.relationName = relationName;
	}

	@Override
	public String getType() {
		return FOREIGNKEYFIELD_TYPE;
	}

	@Override
	public boolean isRelation() {
		return true;
	}

	public String getRelatedEntityName() {
		return relatedEntityName;
	}

	public String getRelationName() {
		return relationName;
	}
}
