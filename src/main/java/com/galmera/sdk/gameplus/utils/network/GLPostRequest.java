/*
 * Runnable that POSTs a body string and a sign string through HttpConnecter on the thread running
 * run(), then queues every callback onto the Android main looper, so onSuccess and onFailure
 * execute on the main thread. Responses are classified as in the GET request, except that a body
 * not wrapped in braces always fails.
 */
package com.galmera.sdk.gameplus.utils.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galmera.gameplus.utils.network.HttpConnecter;
import com.galmera.sdk.gameplus.utils.JsonUtils;
import com.galmera.sdk.gameplus.utils.StringUtils;
import com.galmera.sdk.gameplus.utils.log.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * POST方式的请求（通常为JSON格式）
 * 
 */
public class GLPostRequest implements Runnable {

	private static final String TAG = "GLPostRequest";
	public static final String POST = "post";
	private Map<String, String> headers;
	private String uri;
	private String postStr = "";
	private String signStr = "";
	private String method = POST;
	private Context context = null;

	/**
	 * Held in a field so the task queued on the main thread can read the result after run()
	 * returns.
	 */
	private Map<String, String> response = null;
	
	/**
	 * 构造函数
	 * 
	 * @param strUri
	 */
	public GLPostRequest(Context c, String strUri, String post,String sign) {
		context = c;
		// Without caller headers an empty map is sent.
		this.headers = new HashMap<String, String>();
		this.uri = strUri;
		this.method = GLPostRequest.POST;
		postStr = post;
		signStr = sign;
		
		
	}

	/**
	 * 构造函数
	 * 
	 * @param headers
	 * @param strUri
	 */
	public GLPostRequest(Context c, Map<String, String> headers, String strUri, String post,String sign) {
		context = c;
		this.headers = headers;
		this.uri = strUri;
		this.method = GLPostRequest.POST;
		postStr = post;
		signStr = sign;
	}

	/**
	 * 成功接口
	 * 
	 * @see onFailure function
	 * @param statusCode
	 * @param data
	 */
	protected void onSuccess(int statusCode, Map<?, ?> data) {
		// This method should be override..
	}

	/**
	 * 失败接口
	 * 
	 * @param data
	 */
	protected void onFailure(Map<?, ?> data) {
		// This method should be override..
	}

	/**
	 * 请求处理
	 */
	@Override
	public void run() {

		// Final so the queued task can capture it; reports on the response path are made inside
		// that task, once the main thread runs it.
		final long startTime = System.currentTimeMillis();
		
		try {
			response = HttpConnecter.post(headers, uri,postStr,signStr);
		} catch (Exception e) {
			e.printStackTrace();

			// On an exception the -1 report is made right away on the calling thread; only
			// onFailure is deferred.
			HttpUtil.reportTimeCost(context, uri, "", startTime,"",-1);
			
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					onFailure(null);
				
				}
				
			});
			
			return;
		}
		
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				
				if(response == null) {
					// -2 when HttpConnecter.post returned null, -3 below when the response has no
					// data.
					HttpUtil.reportTimeCost(context, uri, "", startTime, "",-2);
					onFailure(null);
					return;
				}

				String data = response.get("data");
				String statusCode = response.get("statusCode");
				
				if(data == null) {
					HttpUtil.reportTimeCost(context, uri, "", startTime, "",-3);
						onFailure(null);
					return;
				}
				else if(data.startsWith("{") && data.endsWith("}")){
					//JSON格式
					Map<?, ?> resultMap = JsonUtils.bindDataToModel(data);

					if(resultMap == null) {
						HttpUtil.reportTimeCost(context, uri, "", startTime,statusCode,-4);
						onFailure(resultMap);
					}
					else {
						String code = (String) resultMap.get("code");
						String nextAction = (String) resultMap.get("nextAction");
						HttpUtil.reportTimeCost(context, uri, code, startTime, statusCode,0);
						// a non-zero code still counts as success when the server names a next action
						if("0".equals(code) || !("0".equals(nextAction) || StringUtils.isNull(nextAction))){
							// Example: code "0" gives onSuccess(0, map), while code "2" with
							// nextAction "0" gives onFailure(map).
							onSuccess(StringUtils.isNull(code) ? 0 : Integer.parseInt(code), resultMap);
						}
						else {
							onFailure(resultMap);
						}
					}
				}
				else {
					// No raw-data mode exists here, so non-JSON bodies are not timed and fail with
					// null.
					Log.warn(TAG, "response data is not json format.");
					onFailure(null);
					return;
				}

			}

		});

	}
}
