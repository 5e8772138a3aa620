package com.selvara.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.selvara.orm.fields.Field;
import com.selvara.orm.models.ManagedObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Entry point for executing a query against the DataModel.
 */
public final class QuerySet implements Cloneable {

	/**
	 * Sentinel meaning no limit was set; clone() copies it together with the offset.
	 */
	private final static int NO_LIMIT=-1;

	private ManagedObjectContext managedObjectContext = null;
    private Entity entity=null;
	private int limit=NO_LIMIT;
	private int offset=0;
    private Query query = null;
	private List<ManagedObject> result=null;

    public QuerySet(ManagedObjectContext context,Entity entity) {
        this.managedObjectContext=context;
        this.entity=entity;
        this.query=new Query(entity);
    }

    public QuerySet(ManagedObjectContext context,String entityName) {
        this(context,context.getDataModel().getEntity(entityName));
    }

	/**
	 * The copy gets its own cloned Query, so filters added to it never reach this QuerySet. The
	 * cached result list is not copied, so the copy runs its query again on first use.
	 */
	@Override
	public QuerySet clone() {
        QuerySet qs = new QuerySet(managedObjectContext,entity);
        qs.query=query.clone();
		qs.limit = this.limit;
		qs.offset = this.offset;
		return qs;
	}

	/**
     * return a new lazy QuerySet which is filtered based on the supplied label value
     */
    public QuerySet filter(String lhs,Object rhs) {
        String operator="=";
        // A Collection right-hand side becomes an IN test, and coerce() converts each element.
        if(rhs instanceof Collection) {
            operator="IN";
        }
        Q q = new Q(lhs,operator,coerce(rhs));
        return filter(q);
    }

    public QuerySet filter(Q q) {
        QuerySet qs = this.clone();
        qs.query.add(q);
        return qs;
    }

    /**
     * return a new lazy QuerySet which excludes the rows matching the supplied label value
     */
    public QuerySet exclude(String lhs,Object rhs) {
        String operator="=";
        if(rhs instanceof Collection) {
            operator="IN";
        }
        Q q = new Q(lhs,operator,coerce(rhs));
        // Builds the same condition as filter() and negates it, so a Collection becomes NOT IN.
        return filter(q.negate());
    }

    /**
     * return a new lazy QuerySet which is extended by this slice (limit)
     */
    public QuerySet limit(int slice) {
        // The limit is kept both here and on the query, so the clone carries it in both places.
        QuerySet qs = this.clone();
        qs.limit = slice;
        qs.query.setLimit(slice);
        return qs;
    }

    /**
     * return a new lazy QuerySet which is extended by this slice (offset)
     */
    public QuerySet offset(int offsetValue) {
        QuerySet qs = this.clone();
        qs.offset = offsetValue;
        qs.query.setOffset(offsetValue);
        return qs;
    }

    /**
     * return a new lazy QuerySet which is extended by this sort clause (using field names prefixed with - to order descending)
     */
    public QuerySet orderBy(String... vars) {
        QuerySet qs = this.clone();
        for(String var:vars) {
            // for the order we need to replace the leading "-" by a "DESC" at the end
            String orderBy;
            // "-name" becomes "name DESC"; names without a leading "-" are passed through
            // unchanged.
            if(var.startsWith("-")) {
                orderBy=var.substring(1,var.length())+" DESC";
            } else {
                orderBy=var;
            }
            qs.query.addOrderBy(orderBy);
        }
        return qs;
    }

    /**
     * Rows are fetched once and the list is cached. Later calls return the same list even if the
     * database has changed since.
     */
    @SuppressWarnings ("TryFinallyCanBeTryWithResources")
	public List<? extends ManagedObject> result() {
        if(result==null) {
            // Filled aside and cached only once complete, so a failure leaves the query to run
            // again.
            List<ManagedObject> fetched=new ArrayList<>();
            Cursor c = null;
            try {
                c = query.execute(managedObjectContext);
                // A null cursor leaves the result as an empty list, which is cached like any other
                // result.
                if (c != null) {
                    // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop never
                    // runs.
                    c.moveToFirst();
                    List<String> columns = Arrays.asList(c.getColumnNames());
                    while (!c.isAfterLast()) {
                        ManagedObject obj = getOrCreateManagedObject(c, columns);
                        fetched.add(obj);
                        c.moveToNext();
                    }
                } else {
                    Log.e(getClass().getName(), "unable to get a cursor to fetch data");
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            result=fetched;
        }
        return(result);
    }

	/**
	 * Reloads mo's columns from its row and returns false when no row has mo's id or no cursor
	 * comes back. The id condition is added to a clone of this QuerySet's query, which stays as
	 * it was.
	 */
	@SuppressWarnings ("TryFinallyCanBeTryWithResources")
	public boolean refreshManagedObject(ManagedObject mo) {
        boolean rc = false;
        Query query = this.query.clone();
        query.add(new Q("id","=",mo.getId().longValue()));
        Cursor c = null;
        try {

            c = query.execute(managedObjectContext);
            if (c == null) {
                return rc;
            }
            c.moveToFirst();

            List<String> columns = Arrays.asList(c.getColumnNames());
            if (!c.isAfterLast()) {
                int idIdx= columns.indexOf("id");
                mapFields(mo, c, idIdx);
                rc = true;
            }
        } finally {
            if(c!=null) {
                c.close();
            }
        }
		return rc;
	}

    /**
     * Copies every column except id into mo. Each other column name must be a key of
     * entity.getFields(); otherwise f is null.
     */
    private void mapFields(ManagedObject mo, Cursor c, int idIdx) {
        for(int i=0;i<c.getColumnCount();i++) {
            // skip id field
            if(i!=idIdx) {
                String colName = c.getColumnName(i);
                Field f = entity.getFields().get(colName);
                Object value = f.toReceiver(c, i);
                mo.setValue(colName, value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private ManagedObject getOrCreateManagedObject(Cursor c,List<String> columns) {
        // find the id field in the row
        int idIdx= columns.indexOf("id");
        // The row must contain an "id" column, because indexOf returns -1 when it is missing.
        long id = c.getLong(idIdx);

        // try to find it in the cache first...
        Uri objectUri = managedObjectContext.getDataModel().getUri(entity.getName(),id);
        // A cached object is returned as is and is not remapped from this row, so there is one
        // instance per object URI.
        ManagedObject mo = managedObjectContext.getFromCache(objectUri);
        if(mo==null) {
            // not in cache, build a new ManagedObject...
            try {
                Class<? extends ManagedObject> implementor = entity.getImplementation();
                Constructor<? extends ManagedObject> constructor = implementor.getConstructor(ManagedObjectContext.class, Uri.class);
                // The implementation class needs a public (ManagedObjectContext, Uri) constructor.
                // awakeFromFetch runs before any field is set, and hasChanges is cleared after
                // mapping so the values just read do not count as edits. The object is cached only
                // once it is filled, and any failure in these steps is rethrown with the
                // constructor message.
                mo = constructor.newInstance(managedObjectContext, objectUri);
                
                
                // and fill it...
                // hook before mapping fields
                mo.awakeFromFetch();
                // mapping
                mapFields(mo,c,idIdx);
                // and put in the cache manager
                mo.setHasChanges(false);

                managedObjectContext.cache(mo);

            } catch(Exception e) {
                throw new RuntimeException("Unable to find a suitable constructor for entity "+entity.getName(),e);
            }
        }
        return(mo);
    }

    /**
     * Values already in Q.SUPPORTED_CLASSES pass through. Collections are converted element by
     * element, Dates become epoch milliseconds, and managed objects become their id. A Uri ending
     * in "/42" becomes 42L, and a non-numeric last segment throws NumberFormatException. Anything
     * else becomes toString().
     */
    public Object coerce(Object v) {
        Object result=v;
        if(result != null) {
            if(result instanceof Collection) {
                Collection c = (Collection) result;
                List values = new ArrayList(c.size());
                for(Object o : c) {
                    values.add(coerce(o));
                }
                result=values;
            } else {
                if(!Q.SUPPORTED_CLASSES.contains(result.getClass())) {
                    if(result instanceof Date) {
                        result=((Date)result).getTime();
                    } else if(result instanceof java.sql.Date) {
                        result=((java.sql.Date)result).getTime();
                    } else if(result instanceof Uri) {
                        Uri u = (Uri)result;
                        String id = u.getLastPathSegment();
                        if(id!=null) {
                            result = Long.parseLong(id);
                        } else {
                            result=result.toString();
                        }
                    } else if(result.getClass()==ManagedObject.class || ManagedObject.class.isAssignableFrom(result.getClass())) {
                        result = ((ManagedObject)result).getId();
                    } else {
                        result=result.toString();
                    }
                }
            }
        }
        return result;
    }
    /**
     * get managed object given by primary key
     */
    public ManagedObject get(long id) {
        Q q = new Q("id","=",id);
        return(get(q));
    }
    /**
     * lookup for a single object based on a Dict
     */
    public ManagedObject get(Map<String,Object> criterias) {
        // Criteria values are not passed through coerce(); every entry must match, since the
        // components are joined with AND.
        List<Q> components = new ArrayList<>();
        for(Map.Entry<String,Object> e : criterias.entrySet()) {
            components.add(new Q(e.getKey(),"=",e.getValue()));
        }
        Q q = new Q().combine(components,"AND");
        return(get(q));
    }

    /**
     * lookup for a single object based on criterias
     */
    public ManagedObject get(Q q) {
        // Filters a clone, so this QuerySet's cached result is untouched. No row returns null, and
        // more than one row throws.
        QuerySet qs = this.filter(q);
        int size = qs.result().size();
        if(size>1) {
            throw new RuntimeException(String.format(Locale.ENGLISH,"Too many rows returned for entity %s with query %s",entity.getName(),q));
        }
        return (size==1) ? qs.result().get(0) : null;
    }

    public GetOrCreateResult getOrCreate(Map<String,Object> criterias,ContentValues defaults) {
        boolean created=false;
        // A criteria value wins over a default, and a null or missing criterion falls back to
        // defaults, which therefore must not be null. Every field of the entity gets a column, and
        // a field with no value is written as NULL.
        ManagedObject mo = this.get(criterias);
        if(mo==null) {
            created=true;
            // not found, we have to create a new object
            ContentValues newValues=new ContentValues();
            for(Map.Entry<String,Field> e : entity.getFields().entrySet()) {
                Field field = e.getValue();
                String name = e.getKey();
                // lookup the value in the criterias
                Object value = criterias.get(name);
                if(value==null) {
                    // or in the default
                    value = defaults.get(name);
                }
                // The field converts the value first, so a Boolean reaches the checks below as
                // Integer 1 or 0.
                value=field.toDatabase(value);
                if(value==null) {
                    newValues.putNull(name);
                } else {
                    if(value instanceof String) {
                        newValues.put(name,(String)value);
                    } else if(value instanceof Byte) {
                        newValues.put(name,(Byte)value);
                    } else if(value instanceof Integer) {
                        newValues.put(name,(Integer)value);
                    } else if(value instanceof Double) {
                        newValues.put(name,(Double)value);
                    } else if(value instanceof Short) {
                        newValues.put(name,(Short)value);
                    } else if(value instanceof Long) {
                        newValues.put(name,(Long)value);
                    } else {
                        // Only String, Byte, Integer, Double, Short and Long are accepted; for
                        // example, a Float or a byte[] throws here.
                        throw new RuntimeException("Cant map object to db type:"+value);
                    }
                }
            }
            mo = managedObjectContext.insertObject(entity,newValues);
        }
        return (new GetOrCreateResult(created,mo));
    }

	/**
	 * created is true only when getOrCreate inserted a new row.
	 */
	class GetOrCreateResult {

        private boolean created=false;
		private ManagedObject managedObject=null;

		protected GetOrCreateResult(boolean created,ManagedObject mo) {
			this.created=created;
			this.managedObject=mo;
		}
		public boolean isCreated() {
			return(created);
		}
		public ManagedObject getManagedObject() {
			return(managedObject);
		}
	}

    public ManagedObject latest(String label) {
        throw new RuntimeException("Not Implemented");
    }

    public ManagedObject latest() {
        throw new RuntimeException("Not Implemented");
    }

    /**
     * be very careful when update a queryset....
     */
    public int update(ContentValues values) {
        // Changes every row matching this QuerySet's filters; a result list already cached here is
        // not refreshed.
        return query.update(managedObjectContext, values);
    }
    
    /**
     * a convenience function for inserting one entry in the database.
     * Constraint : There is no managed objects associated with that operation
     * @param values - the values to insert
     * @return the uri of the new inserted item
     */
    public Uri insert(ContentValues values) {
    	return query.insert(managedObjectContext, values);
    }
    
    /**
     * a convenience function for inserting more than one entry in the database.
     * Constraint : There is no managed objects associated with that operation
     * @param listOfcontentValues - the list of values to insert
     * @return the number of rows inserted
     */
    public int insert(ContentValues [] listOfcontentValues) {
    	return query.insert(managedObjectContext, listOfcontentValues);
    }
    
    
    public void delete() {
    	// Deletes every row matching the filters; a result list already cached here is kept.
    	query.delete(managedObjectContext);
    }
    
    /**
     * @return the total number of records matching the query
     */
    public long count() {
    	// Counted by the query itself, without loading rows or using the cached result.
    	return query.count(managedObjectContext);
    }
}
