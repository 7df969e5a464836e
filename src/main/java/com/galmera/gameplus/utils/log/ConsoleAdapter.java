/*
 * Writes log messages at or above a threshold to Android's logcat, mapping level 10 to debug, 20
 * to info, 30 to warn, and both 40 and 50 to error. Any other level value prints nothing, even
 * above the threshold.
 */
package com.galmera.gameplus.utils.log;

public class ConsoleAdapter implements LogAdapter {
	
	private int level;
	
	public ConsoleAdapter(int level) {
		this.level = level;
	}

	@Override
	public void log(int level, String tag, String msg) {
		if (msg != null && level >= this.level) {
			if (level == 10)
				android.util.Log.d(tag, msg);
			else if (level == 20)
				android.util.Log.i(tag, msg);
			else if (level == 30)
				android.util.Log.w(tag, msg);
			else if (level == 40)
				android.util.Log.e(tag, msg);
			else if (level == 50)
				android.util.Log.e(tag, msg);
		}
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
}
