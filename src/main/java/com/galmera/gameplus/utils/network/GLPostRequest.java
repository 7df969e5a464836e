/*
 * Runnable signed POST request. The network call runs on the calling thread, then every onSuccess
 * and onFailure call is posted to the Android main looper. The reply is kept in the response field
 * so the posted Runnable can read it after run() returns. Checks, timing codes and the success
 * rule match the GET request: a code other than "0" with nextAction "0" or null-like fails, and
 * anything else succeeds.
 */
package com.galmera.gameplus.utils.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galmera.gameplus.utils.JsonUtils;
import com.galmera.gameplus.utils.StringUtils;
import com.galmera.gameplus.utils.log.Log;

import java.util.HashMap;
import java.util.Map;

public class GLPostRequest implements Runnable {
	
	private static final String TAG = "GLPostRequest";
	
	public static final String POST = "post";
	
	private String method = POST;
	
	private String postStr = "";
	private String signStr = "";
	
	private Map<String, String> headers;
	private Context context = null;
	private String uri;
	/**
	 * Written on the worker thread in run() and read later by the Runnable posted to the main
	 * thread.
	 */
	private Map<String,String> response = null;
	
	public GLPostRequest(Context context, String url, String postStr,String signStr) {
		this.context = context;
		this.headers = new HashMap<String, String>();
		this.uri = url;
		this.method = POST;
		this.postStr = postStr;
		this.signStr = signStr;
	}
	
	public GLPostRequest(Context context, Map<String, String> headers, String url, String postStr,String signStr) {
		this.context = context;
		this.headers = headers;
		this.uri = url;
		this.method = POST;
		this.postStr = postStr;
		this.signStr = signStr;
	}
	
	protected void onSuccess(final int code, final Map<?, ?> result) {
	}

	protected void onFailure(final Map<?, ?> result) {
	}

	@Override
	public void run() {
		final long startTime = System.currentTimeMillis();
		try {
			// postStr is sent as the raw body and signStr as the X-SIGNATURE header.
			response = HttpConnecter.post(headers, uri, postStr,signStr);
		} catch (Exception e) {
			e.printStackTrace();
			HttpUtil.reportTimeCost(context, uri, "", startTime, "", -1);
			// Even a thrown connection error is delivered on the main thread, so subclasses always
			// receive their hooks on that one thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					onFailure(null);
				}
			});
			return;
		}
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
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
				
				// When this branch reaches onSuccess, the code string must parse as an int. A code
				// that StringUtils.isNull reports as null is passed as 0.
				if (!"0".equals(resultCode) && ("0".equals(nextAction) || StringUtils.isNull(nextAction))) {
					// Failure
					onFailure(data);
				} else {
					// Success or failure, need to handle specially
					onSuccess(StringUtils.isNull(resultCode) ? 0 : Integer.parseInt(resultCode), data);
				}
			}
		});
	}

}
