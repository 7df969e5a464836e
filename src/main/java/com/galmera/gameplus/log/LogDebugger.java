/*
 * Sends each debug text to the shared Log under one fixed tag.
 */
package com.galmera.gameplus.log;

import com.galmera.gameplus.utils.log.Log;

/**
 * GHome's debug lines.
 */
public class LogDebugger {

	private static final String TAG = "GHome";

	public static void print(String msg) {
		Log.debug(TAG, msg);
	}
}
