package com.galmera.gameplus.utils;

public class StringUtils {

	/**
	 * True for null or empty text.
	 */
	public static boolean isNull(String str) {
		// Whitespace-only text counts as text here.
		return str == null || str.length() == 0;
	}
}
