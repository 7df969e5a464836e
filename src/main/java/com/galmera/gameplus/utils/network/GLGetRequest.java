/*
 * Runnable GET request that fetches a URL through HttpConnecter, checks the reply and reports its
 * timing through HttpUtil, then calls one of two overridable hooks. Subclasses override onSuccess
 * and onFailure. Both run on whichever thread calls run(). A parsed reply goes to onFailure only
 * when its code is not "0" and nextAction is "0" or null-like. Otherwise onSuccess receives the
 * code as an int.
 */
package com.galmera.gameplus.utils.network;

import android.content.Context;

import com.galmera.gameplus.utils.JsonUtils;
import com.galmera.gameplus.utils.StringUtils;
import com.galmera.gameplus.utils.log.Log;

import java.util.Map;

public class GLGetRequest implements Runnable {
	
	private static final String TAG = "GLGetRequest";
	
	public static final String GET = "get";
	
	private String method = GET;
	
	private Map<String, String> headers;
	private Context context = null;
	private String uri;
	
	public GLGetRequest(Context context, String url) {
		this.context = context;
		this.uri = url;
		this.method = GET;
	}
	
	public GLGetRequest(Context context, Map<String, String> headers, String url) {
		this.context = context;
		this.headers = headers;
		this.uri = url;
	}
	
	protected void onSuccess(final int code, final Map<?, ?> result) {
	}

	protected void onFailure(final Map<?, ?> result) {
	}

	@Override
	public void run() {
		Map<String, String> response = null;
		final long startTime = System.currentTimeMillis();
		try {
			response = HttpConnecter.get(headers, uri);
		} catch (Exception e) {
			// The exceptionCode passed to reportTimeCost marks the stage reached: -1 thrown error,
			// -2 no response, -3 no body, -4 unparsable body, 0 parsed.
			HttpUtil.reportTimeCost(context, uri, "", startTime, "", -1);
			onFailure(null);
			return;
		}
		
		Log.debug("GHome", "---GET---url: " + uri);
		Log.debug("GHome", "---GET---response: " + response);
		
		// No response, network issue
		if (response == null) {
			HttpUtil.reportTimeCost(context, uri, "", startTime, "", -2);
			onFailure(null);
			return;
		}
		
		String dataStr = response.get("data");
		String code = response.get("statusCode");
		if (dataStr == null) {
			HttpUtil.reportTimeCost(context, uri, "", startTime, "", -3);
			onFailure(null);
			return;
		}
		
		// Only a body framed by braces goes on to be parsed; anything else reaches onFailure
		// without a timing report.
		if (dataStr.startsWith("{") && dataStr.endsWith("}")) {
		} else {
			Log.warn(TAG, "response data is not json format.");
			onFailure(null);
			return;
		}
		
		Map<String, String> data = JsonUtils.bindDataToModel(dataStr);
		if (data == null) {
			HttpUtil.reportTimeCost(context, uri, "", startTime, code, -4);
			onFailure(data);
			return;
		}
		
		String resultCode = data.get("code");
		String nextAction = data.get("nextAction");
		
		HttpUtil.reportTimeCost(context, uri, resultCode, startTime, code, 0);
		
		// For example, code "1" with nextAction "2" still reaches onSuccess with 1, so the
		// subclass can act on nextAction. A code that is not numeric makes parseInt throw out of
		// run().
		if (!"0".equals(resultCode) && ("0".equals(nextAction) || StringUtils.isNull(nextAction))) {
			// Failure
			onFailure(data);
		} else {
			// Success or failure, need to handle specially
			onSuccess(StringUtils.isNull(resultCode) ? 0 : Integer.parseInt(resultCode), data);
		}
	}

}
