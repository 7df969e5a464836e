package com.galmera.gameplus;

import com.galmera.gameplus.utils.log.ConsoleAdapter;
import com.galmera.gameplus.utils.log.Log;

public class GamePlus {

	/**
	 * One shared instance, so removeAdapter is handed the same object that addAdapter was given;
	 * 10 goes to ConsoleAdapter as is.
	 */
	private static final ConsoleAdapter consoleAdapter = new ConsoleAdapter(10);

	/**
	 * Turns the console output of GHome's log on or off.
	 */
	public static void setLogEnabled(boolean enabled) {
		if (enabled) {
			Log.addAdapter(consoleAdapter);
		} else {
			Log.removeAdapter(consoleAdapter);
		}
	}
}
