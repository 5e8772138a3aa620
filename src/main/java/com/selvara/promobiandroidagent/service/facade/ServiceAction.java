package com.selvara.promobiandroidagent.service.facade;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A tag plus optional extras. Two actions are equal when their tags and extras are equal.
 */
public class ServiceAction {

    private String tag = null;
    private Map<String, Object> extras = null;

    public ServiceAction(String tag) {
        this.tag = tag;
    }

    public ServiceAction(String tag, String extraKey, Object extraValue) {
        this.tag = tag;
        this.putExtra(extraKey, extraValue);
    }

    @Override
    public boolean equals(Object o) {
        // The same instance is always equal. Otherwise the tags and the extras are compared; a
        // null map and an empty one differ.
        boolean equals = super.equals(o);
        if (!equals && o instanceof ServiceAction) {
            final ServiceAction action = (ServiceAction) o;
            equals = this.tag.equals(action.tag) && (this.extras == null ? action.extras == null : this.extras.equals(action.extras));
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // The identifier is made of the hash codes of the tag and extras that equals compares.
        return this.getActionIdentifier().hashCode();
    }

    public final void putExtra(final String key, final Object value) {
        // Created lazily. A null map and an empty one give different identifiers.
        if (this.extras == null)
            this.extras = new HashMap<String, Object>();
        this.extras.put(key, value);
    }

    public final Object getExtra(final String key) {
        return this.extras == null ? null : this.extras.get(key);
    }

    public final boolean containsExtra(final String key) {
        return this.extras == null ? false : this.extras.containsKey(key);
    }

    public final void removeExtra(final String key) {
        if (this.extras != null) {
            this.extras.remove(key);
        }
    }

    public String getTag() {
        return tag;
    }

    private final String getActionIdentifier() {
        String result = null;
        if (this.extras != null) {
            StringBuilder key = new StringBuilder(this.extras.keySet().size() * 20);
            for (final Map.Entry<String, Object> param : this.extras.entrySet()) {
                // Every extra key must be non-null, since its hashCode is taken.
                key.append(param.getKey().hashCode());
                key.append("/");
                // A null value adds nothing between the separators. For example, key hash 97 gives
                // "97/-".
                if (param.getValue() != null) {
                    key.append(param.getValue().hashCode());
                }
                key.append("-");
            }
            // Tag hash 3 with one extra (key hash 97, value hash 42) gives "3-97/42-". An emptied
            // extras map gives "3-", which differs from "3" for an action that never had extras.
            // The tag must be non-null.
            result = String.format(Locale.ENGLISH, "%d-%s", this.tag.hashCode(), key);
        } else {
            result = String.valueOf(this.tag.hashCode());
        }
        return result;
    }
}
