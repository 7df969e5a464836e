package com.galmera.sdk.gameplus.utils.network;

import com.galmera.gameplus.utils.network.HttpConnecter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 下载请求
 *
 */
public class GLDownloadRequest implements Runnable {

	public static final String GET = "get";
	private String uri;
	private File file;
	private String method = "get";
	
	public GLDownloadRequest(String uri, File file){
		this.uri = uri;
		this.file = file;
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
	 * @param statusCode
	 * @param data
	 */
	protected void onFailure(int statusCode, Map<?, ?> data){
		//This method should be override..
	}


	/**
	 * 请求处理
	 */
	@Override
	public void run() {

		try
		{
			Map<String, String> headers = new HashMap<String, String>();
			// No headers are sent; only the boolean result decides the callback.
			boolean isDownload = HttpConnecter.download(headers, file, uri);
			if(isDownload) {
				onSuccess(0,null);
			}
			else {
				// Every failure, thrown or reported, is passed on as -100 with no data.
				onFailure(-100,null);
			}
		}
		catch (Exception e){
			onFailure(-100,null);
		}
	}
}
