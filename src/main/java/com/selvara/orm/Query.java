package com.selvara.orm;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Query implements Cloneable {
	// ---- Instance Variables -------------------------------------------------
	private Entity entity = null;
	private List<Q> where = new ArrayList<Q>();
	private int limit = -1;
	private int offset = 0;
	private List<String> orderBy = null;
	
	// ---- Constructors/Initializers/Finalizers -------------------------------
	public Query(Entity entity) {
		this.entity = entity;
	}
	
	/**
	 * The where and order-by lists are copied, so conditions and orders added to the clone do not
	 * change this query.
	 */
	@Override public Query clone() {
		Query query = new Query(entity);
		query.where = new ArrayList<Q>(where);
		if (orderBy != null)
			query.orderBy = new ArrayList<String>(orderBy);
		query.limit = limit;
		query.offset = offset;
		return query;
	}

	// ---- Public Methods -----------------------------------------------------
	public void add(Q q) {
		where.add(q);
	}
	
	public void addOrderBy(String order) {
		if (orderBy == null)
			orderBy = new ArrayList<String>();
		orderBy.add(order);
	}
	
	public int getLimit() {
		return limit;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	private Uri getModelUri() {
		Uri modelURI = entity.getDataModel().getUri(entity.getName());
		// A limit of -1 means no limit. Limit and offset travel in the URI query. For example,
		// limit 10 and offset 20 give "limit=10&offset=20", and offset 5 alone gives
		// "limit=-1&offset=5".
		if (limit > -1 || offset > 0) {
			modelURI = modelURI.buildUpon().encodedQuery("limit="+limit+"&offset="+offset).build();
		}
		return modelURI;
	}
	
	/**
	 * Counts by fetching every matching row with all columns. A null cursor counts as 0.
	 */
	public long count(ManagedObjectContext moc) {
		Uri modelURI = getModelUri();
		Q q = (new Q()).combine(where, "AND");
		String selection = q.getSelection();
		String selectionArgs[] = q.getSelectionArgs().toArray(new String[]{});
		ContentResolver cr = moc.getContext().getContentResolver();
		long count = 0;
		Cursor cursor = cr.query(modelURI, null, selection, selectionArgs, null);
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	public Cursor execute(ManagedObjectContext moc) {
		Uri modelURI = getModelUri();
		List<String> projection = new ArrayList<String>(entity.getFields().keySet());
		Q q = (new Q()).combine(where, "AND");
		String selection = q.getSelection();
		String selectionArgs[] = q.getSelectionArgs().toArray(new String[]{});
		String projectionArray[] = projection.toArray(new String[]{});
		String sortOrder = null;
		if (orderBy != null && orderBy.size() > 0) {
			sortOrder = TextUtils.join(",", orderBy);
		}
		// Defaults to ordering by id so result order is stable.
		if (sortOrder == null)
			sortOrder = "id";
		
		ContentResolver cr = moc.getContext().getContentResolver();
		return cr.query(modelURI, projectionArray, selection, selectionArgs, sortOrder);
	}
	
	public Uri insert(ManagedObjectContext moc, ContentValues values) {
		return moc.getContext().getContentResolver().insert(entity.getUri(), values);
	}
	
	public int insert(ManagedObjectContext moc, ContentValues[] listOfcontentValues) {
		return moc.getContext().getContentResolver().bulkInsert(entity.getUri(), listOfcontentValues);
	}

	public int update(ManagedObjectContext moc, ContentValues values) {
		Uri modelURI = getModelUri();
		Q q = (new Q()).combine(where, "AND");
		String selection = q.getSelection();
		String selectionArgs[] = q.getSelectionArgs().toArray(new String[]{});
		
		ContentResolver cr = moc.getContext().getContentResolver();
		// Rows are read before updating, because the new values may no longer match the selection.
		// Values that carry the id (the primary key) update one row at most, which is notified by
		// that id, so nothing is read for them.
		List<Uri> updatedRowURIs = values.containsKey("id") ? Collections.<Uri>emptyList() : selectedRowUris(cr, modelURI, selection, selectionArgs);
		int updatedCount = cr.update(modelURI, values, selection, selectionArgs);
		
		// When the update carries an id and touched at most one row, only that row is notified.
		// Otherwise each row read before the update is notified. The context's own observer is
		// passed as the originator. Since it refuses self notifications, it skips a refresh for
		// its own write.
		if (updatedCount <= 1 && values.containsKey("id")) {
			// get updated id
			long id = values.getAsLong("id");
			
			
			// refresh resolver
			Uri updatedRowURI = ContentUris.withAppendedId(entity.getUri(), id);
			moc.getContext().getContentResolver().notifyChange(updatedRowURI, moc.getObserver(updatedRowURI));
		}
		else {
			// refresh resolver
			for (Uri updatedRowURI : updatedRowURIs)
				moc.getContext().getContentResolver().notifyChange(updatedRowURI, moc.getObserver(updatedRowURI));
		}
		return updatedCount;
	}
	
	/**
	 * Ids are read before deleting, because the rows can no longer be queried afterwards. Each
	 * deleted row is notified after the delete.
	 */
	public void delete(ManagedObjectContext moc) {
		Uri modelURI = getModelUri();
		Q q = (new Q()).combine(where, "AND");
		String selection = q.getSelection();
		String selectionArgs[] = q.getSelectionArgs().toArray(new String[]{});
		ContentResolver cr = moc.getContext().getContentResolver();
		// first get the ids of the objects to delete
		List<Uri> urisToDelete = selectedRowUris(cr, modelURI, selection, selectionArgs);
		{
			cr.delete(modelURI, selection, selectionArgs);
			// refresh resolver
			for (Uri uriToDelete : urisToDelete)
				moc.getContext().getContentResolver().notifyChange(uriToDelete, moc.getObserver(uriToDelete));
		}
	}

	/**
	 * The uris of the rows the selection matches.
	 */
	private List<Uri> selectedRowUris(ContentResolver cr, Uri modelURI, String selection, String[] selectionArgs) {
		List<Uri> rowUris = new ArrayList<Uri>();
		{
			String projectionArray[] = { "id" };
			Cursor cursor = cr.query(modelURI, projectionArray, selection, selectionArgs, null);
			try {
				if (cursor != null) {
					cursor.moveToFirst(); 
					while (!cursor.isAfterLast())
					{
						long id = cursor.getLong(0);
						Uri rowUri = ContentUris.withAppendedId(entity.getUri(), id);
						rowUris.add(rowUri);
						
						cursor.moveToNext(); 
					}
				}
			}
			finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return rowUris;
	}

}
