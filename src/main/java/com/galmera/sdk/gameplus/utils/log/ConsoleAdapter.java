/*
 * Writes a log message to Android logcat when it is non-null and its priority is at least the
 * configured level; Error and Fault both go to the error stream, and priorities other than the
 * five Log constants print nothing.
 */
package com.galmera.sdk.gameplus.utils.log;

/**
 * 
 * ConsoleAdapter输出
 */
public class ConsoleAdapter implements LogAdapter {

	private int level;
	
	public ConsoleAdapter(int level) {
		this.level = level;
	}

	@Override
	public void log(int priority, String tag, String msg) {
		if(msg != null && priority >= this.level){
			if(priority == Log.L_Debug) {
				android.util.Log.d(tag, msg);
			}
			else if (priority == Log.L_Info){
				android.util.Log.i(tag, msg);
			}
			else if (priority == Log.L_Warn){
				android.util.Log.w(tag, msg);
			}
			else if (priority == Log.L_Error){
				android.util.Log.e(tag, msg);
			}
			else if (priority == Log.L_Fault){
				android.util.Log.e(tag, msg);
			}
		}
	}

	public void setLevel(int level){
		this.level = level;
	}
}
