/*
 * Callback supplying the replacement text for a single regex match.
 */
package com.selvara.promobiandroidagent.utils.markdown;

import java.util.regex.Matcher;

public interface Replacement {

	String replacement(Matcher match);
}
