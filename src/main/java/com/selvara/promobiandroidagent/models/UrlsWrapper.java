/*
 * Converts a key-to-URL map to and from one string, separating entries with one marker and each
 * key from its URL with another. An instance is built either from such a string, which is parsed
 * at once, or from a map held as given, and serializeData turns the map back into the string form.
 */
package com.selvara.promobiandroidagent.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UrlsWrapper {

	private static final String URLS_ENTRIES_SEPARATOR = "==entry==";
	private static final String KEY_URL_SEPARATOR = "==key-url==";

	private Map<String, String> urls = null;

	public UrlsWrapper(String urlsData) {
		deserializeData(urlsData);
	}

	public UrlsWrapper(Map<String, String> values) {
		this.urls = values;
	}

	public final Map<String, String> getUrls() {
		return this.urls;
	}

	/**
	 * Clears the map first, so null input leaves getUrls returning null; otherwise
	 * "a==key-url==u1==entry==b==key-url==u2" gives {a=u1, b=u2}, a piece that does not split into
	 * exactly two parts is dropped, and a repeated key keeps its last URL.
	 */
	public final Map<String, String> deserializeData(String urlsData) {
		this.urls = null;

		if (urlsData != null) {
			this.urls = new HashMap<String, String>();

			String[] entryArray = urlsData.split(URLS_ENTRIES_SEPARATOR);

			if (entryArray != null) {
				for (String entry : entryArray) {
					String[] explodedEntry = entry.split(KEY_URL_SEPARATOR);
					if (explodedEntry.length == 2) {
						String key = explodedEntry[0];
						String url = explodedEntry[1];

						this.urls.put(key, url);
					}
				}
			}
		}

		return this.urls;
	}

	/**
	 * Returns null when there is no map; entry order follows the HashMap, so the same map can
	 * produce differently ordered strings, and a key or URL that itself contains a marker splits
	 * differently when read back.
	 */
	public final String serializeData() {
		if (this.urls != null) {
			List<String> list = new ArrayList<String>();
			for (Map.Entry<String, String> entry : urls.entrySet()) {
				list.add(String.format(Locale.getDefault(), "%s%s%s", entry.getKey(), KEY_URL_SEPARATOR, entry.getValue()));
			}

			return TextUtils.join(URLS_ENTRIES_SEPARATOR, list);
		}

		return null;
	}

}
