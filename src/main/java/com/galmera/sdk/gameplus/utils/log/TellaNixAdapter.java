/*
 * Reports each log message that is non-null and at least the configured level as a TellaNix
 * "logReport" event, passing the tag with it and the message in a map under "data"; setLevel
 * changes the threshold for later calls.
 */
package com.galmera.sdk.gameplus.utils.log;

import android.content.Context;

import com.tellanix.TellaNix;

import java.util.HashMap;
import java.util.Map;

/**
 * 向GReport输出
 */
public class TellaNixAdapter implements LogAdapter {

	private Context context;
	private int level;
	
	public TellaNixAdapter(Context context, int level){
		this.context = context;
		this.level = level;
	}
	
	@Override
	public void log(int priority, String tag, String msg) {
		if(msg != null && priority >= this.level){
			Map<String, String> arg = new HashMap<String, String>();
			arg.put("data", msg);
			TellaNix.onEvent(context, "logReport", tag, arg);
		}
	}

	public void setLevel(int level){
		this.level = level;
	}
}
