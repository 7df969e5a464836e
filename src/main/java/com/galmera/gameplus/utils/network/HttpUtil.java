/*
 * Sends the outcome and duration of an HTTP call as an "apiStatics" event, unless sandbox mode is
 * on or the URL is null or empty.
 */
package com.galmera.gameplus.utils.network;

import android.content.Context;

import com.tellanix.TellaNix;

import java.util.HashMap;
import java.util.Map;

public class HttpUtil {
	private static boolean isSandbox = false;

	/**
	 * methodName is the last path segment without its query, so "a/b/login?x=1" gives "login".
	 * timeCost is the milliseconds elapsed since startTime. A null codeStr or status code is sent
	 * as "".
	 */
	public static void reportTimeCost(Context context, String urlStr,
			String codeStr, long startTime, String resStatusCode, int exceptionCode) {
		if(isSandbox) return;
		if (urlStr == null || urlStr.length() == 0)
			return;
		String str = urlStr;
		int pos = urlStr.lastIndexOf('/');
		if (pos < 0 || pos >= urlStr.length())
			str = urlStr;
		else {
			str = urlStr.substring(pos + 1);
			pos = str.indexOf('?');
			if (pos >= 0 && pos < str.length())
				str = str.substring(0, pos);
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("methodName", str);
		map.put("bizCode", (codeStr == null) ? "" : ("" + codeStr));
		map.put("timeCost", "" + (System.currentTimeMillis() - startTime));
		map.put("httpCode", (resStatusCode == null) ? "" : ("" + resStatusCode));
		map.put("exceptionCode", exceptionCode+"");
		map.put("url", urlStr);
		TellaNix.onEvent(context, "apiStatics", map);
	}
	
	/**
	 * Static and shared by all callers: turning sandbox on silences every later report.
	 */
	public static void setSandbox(boolean sandbox) {
		HttpUtil.isSandbox = sandbox;
	}
}
