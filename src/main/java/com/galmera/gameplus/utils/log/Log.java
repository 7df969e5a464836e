package com.galmera.gameplus.utils.log;

import java.util.ArrayList;

public class Log {
	
	/**
	 * Log adapter list.
	 */
	private static ArrayList<LogAdapter> listAdapter = new ArrayList<LogAdapter>();

	/**
	 * Add a log adapter to this log output.
	 * @param adapter
	 */
	public static void addAdapter(LogAdapter adapter) {
		// At most one adapter per class is kept; adding a second of the same class replaces the
		// first.
		if (adapter != null) {
			for (int index = 0; index < listAdapter.size(); index ++) {
				LogAdapter item = listAdapter.get(index);
				if (adapter.getClass() == item.getClass()) {
					listAdapter.remove(index);
					break;
				}
			}
			listAdapter.add(adapter);
		}
	}

	/**
	 * Output debug log.
	 * @param tag
	 * @param msg
	 */
	public static void debug(String tag, String msg) {
		// Each adapter filters by its own level, so every call is handed to all of them.
		for (int index = 0; index < listAdapter.size(); index ++) {
			LogAdapter logAdapter = listAdapter.get(index);
			logAdapter.log(10, tag, msg);
		}
	}
	
	/**
	 * Output error log.
	 * @param tag
	 * @param msg
	 */
	public static void error(String tag, String msg) {
		for (int index = 0; index < listAdapter.size(); index ++) {
			LogAdapter logAdapter = listAdapter.get(index);
			// Level 40; fault uses 50, warn 30, info 20 and debug 10.
			logAdapter.log(40, tag, msg);
		}
	}
	
	/**
	 * Output fault log.
	 * @param tag
	 * @param msg
	 */
	public static void fault(String tag, String msg) {
		for (int index = 0; index < listAdapter.size(); index ++) {
			LogAdapter logAdapter = listAdapter.get(index);
			logAdapter.log(50, tag, msg);
		}
	}

	/**
	 * Output info log.
	 * @param tag
	 * @param msg
	 */
	public static void info(String tag, String msg) {
		for (int index = 0; index < listAdapter.size(); index ++) {
			LogAdapter logAdapter = listAdapter.get(index);
			logAdapter.log(20, tag, msg);
		}
	}
	
	/**
	 * Remove log adapter from this log object.
	 * @param adapter
	 */
	public static void removeAdapter(LogAdapter adapter) {
		for (int index = 0; index < listAdapter.size(); index ++) {
			LogAdapter item = listAdapter.get(index);
			// Matching is by identity, unlike addAdapter which matches by class.
			if (adapter == item) {
				listAdapter.remove(index);
				break;
			}
		}
	}

	/**
	 * Output warn log.
	 * @param tag
	 * @param msg
	 */
	public static void warn(String tag, String msg) {
		for (int index = 0; index < listAdapter.size(); index ++) {
			LogAdapter logAdapter = listAdapter.get(index);
			logAdapter.log(30, tag, msg);
		}
	}
}
