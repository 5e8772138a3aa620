/*
 * Builds SQL WHERE clauses as immutable values: each constructor call yields text with ?
 * placeholders plus a matching list of string arguments, and combine and negate return new
 * instances without touching the old ones. The placeholders are positional, so the argument list
 * always follows the order of ? in the text. getSelection and getSelectionArgs are what a query
 * hands on to the database.
 */
package com.selvara.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An immutable SQL condition: selection text with ? placeholders and its arguments, as text.
 * new Q("type", "IN", list) gives "type IN (?,?)", a null right-hand side "lhs IS NULL" (or IS NOT
 * NULL for any other operator), and a Boolean argument "1" or "0".
 */
public class Q {

	/**
	 * Read-only: add or remove throws UnsupportedOperationException.
	 */
	public static final Set<Class<?>> SUPPORTED_CLASSES = Collections.unmodifiableSet(new HashSet<Class<?>>(Arrays.<Class<?>>asList(
			String.class, Integer.class, Long.class, Double.class, Float.class, Short.class, Byte.class, Boolean.class)));

	private final String selection;
	private final List<String> selectionArgs;

	/**
	 * The empty condition: no selection, every row.
	 */
	public Q() {
		this(null, Collections.<String>emptyList());
	}

	public Q(String lhs, String operator, Object rhs) {
		List<String> args = new ArrayList<String>();
		if (rhs == null) {
			selection = lhs + ("=".equals(operator) ? " IS NULL" : " IS NOT NULL");
		} else if (rhs instanceof Collection) {
			StringBuilder placeholders = new StringBuilder();
			for (Object o : (Collection<?>) rhs) {
				placeholders.append(placeholders.length() == 0 ? "?" : ",?");
				args.add(toArgument(o));
			}
			selection = lhs + " " + operator + " (" + placeholders + ")";
		} else {
			selection = lhs + " " + operator + " ?";
			args.add(toArgument(rhs));
		}
		selectionArgs = args;
	}

	private Q(String selection, List<String> selectionArgs) {
		this.selection = selection;
		this.selectionArgs = selectionArgs;
	}

	/**
	 * Everything but Boolean goes through String.valueOf, so 7L becomes "7" and 2.5 becomes "2.5".
	 */
	private static String toArgument(Object o) {
		if (o instanceof Boolean) {
			return ((Boolean) o) ? "1" : "0";
		}
		return String.valueOf(o);
	}

	/**
	 * This condition AND the other one.
	 */
	public Q combine(Q other) {
		return combine(Collections.singletonList(other), "AND");
	}

	/**
	 * This condition and the components joined by the connector, each in parentheses; empty
	 * conditions are left out.
	 */
	public Q combine(Collection<Q> components, String connector) {
		List<Q> parts = new ArrayList<Q>();
		parts.add(this);
		parts.addAll(components);
		StringBuilder sb = new StringBuilder();
		List<String> args = new ArrayList<String>();
		// Example: new Q("a", "=", 1) combined with new Q() and new Q("b", "<", 2) by "OR" gives
		// "(a = ?) OR (b < ?)" with ["1", "2"]; the empty Q adds nothing. When every part is empty
		// the result is empty again, with a null selection.
		for (Q q : parts) {
			if (q.selection != null) {
				if (sb.length() > 0) {
					sb.append(' ').append(connector).append(' ');
				}
				sb.append('(').append(q.selection).append(')');
				args.addAll(q.selectionArgs);
			}
		}
		return new Q(sb.length() == 0 ? null : sb.toString(), args);
	}

	public Q negate() {
		return new Q("NOT (" + selection + ")", selectionArgs);
	}

	public String getSelection() {
		return selection;
	}

	public List<String> getSelectionArgs() {
		return selectionArgs;
	}

	@Override
	public String toString() {
		// The empty condition prints "null []".
		return selection + " " + selectionArgs;
	}
}
