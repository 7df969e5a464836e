/*
 * Runnable that sends an HTTP PUT through HttpConnecter, either uploading a local file or sending
 * an empty string body, and calls onSuccess or onFailure on whichever thread runs run(). isputfile
 * chooses the upload, and isjsondata chooses between parsing the body as a JSON envelope and
 * returning it raw. Stages reported to HttpUtil.reportTimeCost match the GET request.
 */
package com.galmera.sdk.gameplus.utils.network;

import android.content.Context;

import com.galmera.gameplus.utils.network.HttpConnecter;
import com.galmera.sdk.gameplus.utils.JsonUtils;
import com.galmera.sdk.gameplus.utils.StringUtils;
import com.galmera.sdk.gameplus.utils.log.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Put方式的请求
 * 
 */
public class GLPutRequest implements Runnable {
	
	private static final String TAG = "GLPUTRequest";
	public static final String PUT = "put";//标示PUT
	private Map<String, String> headers;//请求头
	private String uri;//请求地址
	private String method = "PUT";
	private Context context = null;
    private String filepath;
	/**
	 * True parses brace-wrapped bodies as a JSON envelope; false returns the raw body, succeeding
	 * only when the response sets putflag to "true".
	 */
	private boolean isjsondata = true;

	private boolean isputfile = false;

	/**
	 * 构造函数
	 * @param context
	 * @param headers
	 * @param uri
	 */
	public GLPutRequest(Context context, Map<String, String> headers, String uri,String filepath,boolean isJson ){
		// Upload mode; isJson decides whether the reply is parsed as JSON.
		this.context = context;
		this.headers = headers;
		this.uri = uri;
        this.filepath = filepath;
		this.isputfile = true;
		isjsondata = isJson;
	}

	public GLPutRequest(Context context, Map<String, String> headers, String uri,boolean isJson ){
		this.context = context;
		this.headers = headers;
		this.uri = uri;
		// Empty-body mode with a raw reply: isputfile and isjsondata both stay false.
		isjsondata = false;
	}
	
	/**
	 * 构造函数
	 * @param context
	 */
	public GLPutRequest(Context context, String uri){
		// Headers stay null; JSON mode stays on and an empty body is sent.
		this.context = context;
		this.uri = uri;
		this.method = PUT;
	}
	
	/**
	 * 成功接口 @see onFailure function
	 * @param statusCode
	 * @param data
	 */
	protected void onSuccess(int statusCode, Map<?, ?> data){
		//This method should be override..
	}


	/**
	 * 失败接口
	 * @param data
	 */
	protected void onFailure(Map<?, ?> data){
		//This method should be override..
	}


	/**
	 * 请求处理
	 */
	@Override
	public void run() {
		final Map<String, String> response;

		long startTime = System.currentTimeMillis();
		
		try {
			if (isputfile){
				File file = new File(filepath);

				// A missing file fails at once with code "-1", a message and empty data, before
				// any timing report.
				if (!file.exists()){
					Map<String, String> resultMap = new HashMap<String, String>();
					resultMap.put("code","-1");
					resultMap.put("message","Your file is not exists");
					resultMap.put("data","");
					onFailure(resultMap);
					return;
				}
				else {
					response = HttpConnecter.put(headers, uri, file);
				}
			}
			else {
				String data = "";
				response = HttpConnecter.put(headers,uri,data);
			}
		} catch (Exception e) {
			HttpUtil.reportTimeCost(context,uri,"",startTime, "", -1);
			onFailure(null);
			return;
		}

		if(response == null) {
			HttpUtil.reportTimeCost(context,uri,"",startTime, "", -2);
			onFailure(null);
			return;
		}

		String data = response.get("data");
		String statusCode = response.get("statusCode");

		if(data == null) {
			HttpUtil.reportTimeCost(context ,uri,"", startTime,"", -3);
			onFailure(null);
			return;
		}


		else if (isjsondata && data.startsWith("{") && data.endsWith("}")){
			//JSON格式
			Map<?, ?> resultMap = JsonUtils.bindDataToModel(data);

			if(resultMap == null) {
				HttpUtil.reportTimeCost(context ,uri,"", startTime, statusCode,-4);
				onFailure(resultMap);
			}
			else {
				String code = (String) resultMap.get("code");
				String nextAction = (String) resultMap.get("nextAction");

				HttpUtil.reportTimeCost(context, uri,code,startTime, statusCode,0 );

				// a non-zero code still counts as success when the server names a next action
				if("0".equals(code) || !("0".equals(nextAction) || StringUtils.isNull(nextAction))){
					// For example, code "0" succeeds with status 0; code "3" succeeds with status
					// 3 only when nextAction is neither "0" nor null by StringUtils.isNull.
					onSuccess(StringUtils.isNull(code) ? 0 : Integer.parseInt(code), resultMap);
				}
				else {
					onFailure(resultMap);
				}
			}
		}
		else {
			// JSON mode with a body not wrapped in braces fails without a timing report; raw mode
			// reaches the else branch for any body, braces or not.
			if (isjsondata){
				Log.warn(TAG, "response data is not json format.");
				onFailure(null);
			}
			else {
				Map<String, String> resultMap = new HashMap<String, String>();
				resultMap.put("data",data);
				resultMap.put("code",statusCode);

				HttpUtil.reportTimeCost(context, uri,statusCode,startTime, statusCode,0 );
				// Unlike the GET download, a missing putflag is a failure, so raw mode succeeds
				// only on an explicit "true".
				if (response.containsKey("putflag")) {
					if (response.get("putflag").equals("true")) {
						onSuccess(Integer.parseInt(statusCode), resultMap);
					} else {
						onFailure(resultMap);
					}
				}
				else
				{
					onFailure(resultMap);
				}
			}
		}
	}
}
