/*
 * Builds a form-encoded request body from a map of string pairs.
 */
package com.galmera.sdk.gameplus.utils.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class Http {

	/**
	 * k=v&k=v with keys and values URL-encoded, in the map's order.
	 */
	public static String getHttpPostStr(Map<String, String> params) {
		StringBuilder builder = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// The separator goes before every pair but the first; e.g. {a=1, b=x y} gives
				// a=1&b=x+y, since URLEncoder writes a space as '+'.
				if (builder.length() > 0) {
					builder.append('&');
				}
				builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
				// A null value still writes its key and '=', so {a=null} gives "a=".
				if (entry.getValue() != null) {
					builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java runtime must support UTF-8, so this is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		return builder.toString();
	}
}
