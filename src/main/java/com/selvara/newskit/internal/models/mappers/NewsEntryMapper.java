/*
 * Turns one JSON object from the service into a NewsEntry, with every field except the id treated
 * as optional.
 */
package com.selvara.newskit.internal.models.mappers;

import com.selvara.newskit.internal.models.NewsEntry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps an entry of the news service's JSON list to a NewsEntry; a missing id throws JSONException,
 * any other field missing or null gives null.
 */
public class NewsEntryMapper{
	public NewsEntry map(JSONObject json) throws JSONException{
		// isNull is true for both a missing key and a JSON null; getLong also accepts a numeric
		// string such as "1700" and throws on text that is not a number.
		Long publishedDate = json.isNull("published_date") ? null : json.getLong("published_date");
		// getString returns a number as text, so an id of 42 becomes "42".
		return new NewsEntry(json.getString("id"), string(json, "title"), publishedDate, string(json, "icon_url"),
				string(json, "content"), string(json, "content_type"));
	}

	private static String string(JSONObject json, String name) throws JSONException{
		return json.isNull(name) ? null : json.getString(name);
	}
}
