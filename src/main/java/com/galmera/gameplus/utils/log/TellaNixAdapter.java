/*
 * Forwards each log message at or above its threshold as a "logReport" event tagged with the log
 * tag. The message goes under "data" with every double quote removed.
 */
package com.galmera.gameplus.utils.log;

import android.content.Context;

import com.tellanix.TellaNix;

import java.util.HashMap;
import java.util.Map;

public class TellaNixAdapter implements LogAdapter {
	
	private int level;
	private Context context;
	
	public TellaNixAdapter(Context context, int level) {
		this.context = context;
		this.level = level;
	}

	@Override
	public void log(int level, String tag, String msg) {
		if (msg != null && level >= this.level) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("data", msg.replaceAll("\"", ""));
			TellaNix.onEvent(this.context, "logReport", tag, data);
		}
	}

	@Override
	public void setLevel(int level) {
		this.level = level;
	}
}
