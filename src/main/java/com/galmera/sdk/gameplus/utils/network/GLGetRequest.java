/*
 * Runnable that performs an HTTP GET through HttpConnecter, either into memory or into a local
 * file. It then classifies the response and calls onSuccess or onFailure, which subclasses
 * override, on whichever thread executes run(). Timing goes to HttpUtil.reportTimeCost with stage
 * -1 for an exception, -2 for no response, -3 for no data, -4 for unparseable JSON and 0 once a
 * result is built.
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
 * Get方式的请求
 */
public class GLGetRequest implements Runnable {
	
	private static final String TAG = "GLGetRequest";
	public static final String GET = "get";//标示GET
	private Map<String, String> headers;//请求头
	private String uri;//请求地址
	/**
	 * When true, a body not wrapped in braces is a failure; when false, the raw body is returned
	 * in a map.
	 */
	private boolean isjsondata = true;
	private boolean downfile = false;
	private String downfilepath;

	private String method = GET;

	private Context context = null;

	/**
	 * 构造函数
	 * @param context
	 * @param headers
	 * @param uri
     */
	public GLGetRequest(Context context, Map<String, String> headers, String uri){
		this.context = context;
		this.headers = headers;
		this.uri = uri;
		this.isjsondata = true;
	}

	/**
	 * 构造函数
	 * @param context
	 * @param headers
	 * @param uri
	 */
	public GLGetRequest(Context context, Map<String, String> headers, String uri,boolean downLoadFlag,String filepath){
		// Download mode: the request goes through downloadbyget into the file at filepath, and
		// non-JSON content is accepted as raw data.
		this.context = context;
		this.headers = headers;
		this.uri = uri;
		this.isjsondata = false;
		this.downfile = true;
		this.downfilepath = filepath;
	}

	/**
	 * 构造函数
	 * @param context
	 */
	public GLGetRequest(Context context, String uri){
		// Headers stay null and JSON mode stays on.
		this.context = context;
		this.uri = uri;
		this.method = GET;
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
            if (downfile){
                File file = new File(downfilepath);

                // An existing file is deleted and recreated empty before the download; an I/O
                // error here is caught below as stage -1.
                if (file.exists()){
                    file.delete();
                }
                file.createNewFile();
                response = HttpConnecter.downloadbyget(headers, file, uri);
            }
            else {
				response = HttpConnecter.get(headers, uri);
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
		else if(data.startsWith("{") && data.endsWith("}")){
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
					// For example, code "0" succeeds with status 0, and code "1001" succeeds with
					// status 1001 when nextAction is "login". Code "1001" fails when nextAction is
					// "0" or counts as null for StringUtils.isNull. A non-numeric code makes
					// parseInt throw out of run().
					onSuccess(StringUtils.isNull(code) ? 0 : Integer.parseInt(code), resultMap);
				}
				else {
					onFailure(resultMap);
				}
			}
		}
		else {
			// Bodies not wrapped in braces, such as a JSON array, are handled here.
			if (isjsondata){
				Log.warn(TAG, "response data is not json format.");
				onFailure(null);
			}
			else {
				Map<String, String> resultMap = new HashMap<String, String>();
				resultMap.put("data",data);
				resultMap.put("code",statusCode);

				HttpUtil.reportTimeCost(context, uri,statusCode,startTime, statusCode,0 );
				// A downflag other than "true" means failure; without downflag the response is a
				// success whatever the status code.
				if (response.containsKey("downflag")) {
					if (response.get("downflag").equals("true")) {
						onSuccess(Integer.parseInt(statusCode), resultMap);
					} else {
						onFailure(resultMap);
					}
				}
				else
				{
					onSuccess(Integer.parseInt(statusCode),resultMap);
				}
			}
		}
	}
}
