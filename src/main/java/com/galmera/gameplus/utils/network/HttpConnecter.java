/*
 * Blocking HTTP helpers over HttpURLConnection for GET, POST and PUT requests and file downloads.
 * They share the static readTimeout and connectTimeout, each 10 seconds by default, and any caller
 * may change them for later requests. The request methods return a map whose "statusCode" holds
 * the HTTP status as text and whose "data" holds a body, a file path, or null; put adds "putflag"
 * and downloadbyget adds "downflag". Headers go through setHeader, and put and downloadbyget share
 * open and copy. download returns false on URL and I/O errors, while the other public methods let
 * exceptions propagate.
 */
package com.galmera.gameplus.utils.network;

import com.galmera.gameplus.utils.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HttpConnecter {
	private static final String TAG = "HttpConnecter";

	/**
	 * Milliseconds. Because the field is public and static, a change applies to every later
	 * connection this class opens.
	 */
	public static int readTimeout = 10000;
	public static int connectTimeout = 10000;

	/**
	 * Returns true only when the body was fully copied and the temp file was renamed onto
	 * outputfile. An existing directory at that path returns false before any network access.
	 */
	public static boolean download(Map<String, String> headers, File outputfile, String url) {
		int count;
		// Temp file
		boolean ret = true;
		if(outputfile.exists() && outputfile.isDirectory()){
			ret = false;
		} else {
			// Creating the missing parent directories first lets the temp file sit next to the
			// target.
			outputfile.getAbsoluteFile().getParentFile().mkdirs();
			
			// Streaming into "<target>.tmp" and renaming at the end keeps a partial body from ever
			// appearing under the final name.
			File tmpFile = new File(outputfile.getAbsolutePath() + ".tmp");
			try {
				URL downUrl = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) downUrl
						.openConnection();
				// Downloads are fetched with POST and no body.
				urlConnection.setConnectTimeout(connectTimeout);
				urlConnection.setReadTimeout(readTimeout);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Charset", "UTF-8");
				setHeader(urlConnection, headers);
				urlConnection.connect();
				// Input stream 
				InputStream is = new BufferedInputStream(
						urlConnection.getInputStream());
				tmpFile.createNewFile();
				
				OutputStream output = new FileOutputStream(tmpFile);
				// Copies in 1 KB chunks until read returns -1 at end of stream.
				byte data[] = new byte[1024];
				while ((count = is.read(data)) != -1) {
					output.write(data, 0, count);
				}
				is.close();
				output.close();
				// The rename result becomes the return value, so a failed rename reports false
				// even after a full download.
				ret = tmpFile.renameTo(outputfile);
				urlConnection.disconnect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				ret = false;
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
			}
		}

		return ret;
	}
	
	/**
	 * Send get request via url, return the response in the form of data-code set
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> get(String url) throws Exception {
		// An empty header map and an empty body, so only the default properties are sent and no
		// output stream is opened.
		return get(new HashMap<String, String>(), url, "");
	}
	
	public static Map<String, String> get(Map<String, String> headers, String url) throws Exception {
		return get(headers, url, "");
	}
	/**
	 * Send get request via url, return the response in the form of data-code set
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> get(Map<String, String> headers, String actionURL,
			String getString) throws Exception {
		// statusCode is filled for any response. data is the UTF-8 body for 2xx and 3xx codes and
		// null for 400 and above. For example, a 404 yields {statusCode=404, data=null}, which
		// GLGetRequest handles as its no-body case.
		Map<String, String> map = null;
		Log.debug("GHome", "---GET---get---------------actionUrl: " + actionURL);
		URL url = new URL(actionURL);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setDoInput(true);
		// Output is opened only for a body: HttpURLConnection would send a GET with output as POST.
		conn.setDoOutput(getString.length() > 0);
		conn.setUseCaches(false);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Charsert", "UTF-8");
		
		// Set header
		setHeader(conn, headers);
		
		// A non-empty getString is written as the request body, encoded with the platform default
		// charset because getBytes() is given no charset.
		if (getString.length() > 0) {
			BufferedOutputStream bos = new BufferedOutputStream(
					conn.getOutputStream());
			bos.write(getString.getBytes());
			bos.flush();
			bos.close();
		}

		int code = conn.getResponseCode(); // Get return code of connection 
		Log.debug(TAG, "HTTP responseCode:" + code);
		map = new HashMap<String, String>();
		map.put("statusCode", "" + code);
		InputStream instream = null;
		try {
			if (code >= HttpURLConnection.HTTP_OK
					&& code < HttpURLConnection.HTTP_BAD_REQUEST) { // Response if connect success
				instream = conn.getInputStream();
				StringBuilder resp = new StringBuilder();
				Reader reader = new InputStreamReader(instream, "UTF-8");
				// The body is decoded as UTF-8 whatever charset the server declares.
				for (int c; (c = reader.read()) != -1;) {
					resp.append((char) c);
				}
				Log.debug(TAG, "HTTP GET:" + actionURL
						+ "," + "Response string:" + resp.toString());
				map.put("data", resp.toString());
			} else { // No response
				map.put("data", null);
			}
		} finally {
			if (instream != null)
				instream.close();
		}
		return map;
	}

	/**
	 * Send Post request via url, return the response in the form of data-code set
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> post(String url,JSONObject object) throws Exception{
		// Posts the object's JSON text with an empty X-SIGNATURE header.
		return post(new HashMap<String, String>(), url, object.toString(),"");
	}
	
	public static Map<String, String> post(String url,JSONObject object,String signStr) throws Exception{
		return post(new HashMap<String, String>(), url, object.toString(),signStr);
	}
	
	/**
	 * Send Post request via url, return the response in the form of data-code set
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> post(Map<String, String> headers, String actionURL, String postStr,String signStr) throws Exception{
		// The body is always written. X-SIGNATURE is set after the caller's headers, so it
		// replaces any X-SIGNATURE given in headers. The response map follows the same 2xx–3xx
		// rule as get.
		Map<String, String> map = null;
		URL url = new URL(actionURL);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charsert", "UTF-8");
		
		// Set header
		setHeader(conn, headers);
		// Set signature
		conn.setRequestProperty("X-SIGNATURE", signStr);
		
		BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());
		Log.debug(TAG, "HTTP postStr:" + postStr);
		Log.debug(TAG, "HTTP signStr " + signStr);
		// The body bytes use the platform default charset.
		bos.write(postStr.getBytes());
		bos.flush();
		bos.close();
		
		int code = conn.getResponseCode(); // Get return code of connection 
		Log.debug(TAG, "HTTP responseCode:" + code + ",url = " + actionURL);
		map = new HashMap<String, String>();
		map.put("statusCode", "" + code);
		InputStream instream = null;
		try {
			if (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_BAD_REQUEST) { // Response if connect success
				instream = conn.getInputStream();
				StringBuilder resp = new StringBuilder();
				Reader reader = new InputStreamReader(instream, "UTF-8");
				for (int c; (c = reader.read()) != -1;) {
					resp.append((char) c);
				}
				Log.debug(TAG, "HTTP POST:" + actionURL + "," + "Response string:" + resp.toString());
				map.put("data", resp.toString());
			}
			else
			{
				map.put("data", null);
			}
		} finally {
			if (instream != null)
				instream.close();
		}
		return map;
	}
	
	
	/**
	 * Send put request with the file's bytes as body, return the response in the form of data-code set
	 * @param headers
	 * @param actionURL
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> put(Map<String, String> headers, String actionURL, File file) throws Exception {
		// The file stream is closed here whether the upload succeeds or throws.
		InputStream fileStream = new FileInputStream(file);
		try {
			return put(headers, actionURL, fileStream);
		} finally {
			fileStream.close();
		}
	}

	public static Map<String, String> put(Map<String, String> headers, String actionURL, String data) throws Exception {
		// Here the string body is encoded explicitly as UTF-8.
		return put(headers, actionURL, new ByteArrayInputStream(data.getBytes("UTF-8")));
	}

	/**
	 * Success means 2xx only, which is narrower than get and post, which also accept 3xx. On
	 * failure the error stream is read instead, so data holds the server's error body, or "" when
	 * there is none. putflag tells the two cases apart.
	 */
	private static Map<String, String> put(Map<String, String> headers, String actionURL, InputStream body) throws Exception {
		HttpURLConnection conn = open(headers, actionURL, "PUT");
		conn.setDoOutput(true);
		// setDoOutput has to come before getOutputStream, which starts the request with the PUT
		// method chosen in open.
		OutputStream os = new BufferedOutputStream(conn.getOutputStream());
		copy(body, os);
		os.close();

		int code = conn.getResponseCode();
		Log.debug(TAG, "HTTP PUT responseCode:" + code + ",url = " + actionURL);
		Map<String, String> map = new HashMap<String, String>();
		map.put("statusCode", "" + code);
		boolean success = code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE;
		InputStream instream = success ? conn.getInputStream() : conn.getErrorStream();
		map.put("data", instream == null ? "" : readText(instream));
		map.put("putflag", success ? "true" : "false");
		conn.disconnect();
		return map;
	}

	/**
	 * Download the url's body into the file with a GET request; "data" is the file's path
	 * @param headers
	 * @param file
	 * @param actionURL
	 * @return
	 * @throws Exception
	 */
	public static Map<String, String> downloadbyget(Map<String, String> headers, File file, String actionURL) throws Exception {
		// The body is written straight into file only for a 2xx response. data holds the file path
		// even when nothing was written, so callers must check downflag.
		HttpURLConnection conn = open(headers, actionURL, "GET");
		int code = conn.getResponseCode();
		Log.debug(TAG, "HTTP download responseCode:" + code + ",url = " + actionURL);
		Map<String, String> map = new HashMap<String, String>();
		map.put("statusCode", "" + code);
		map.put("data", file.getPath());
		boolean written = false;
		if (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE) {
			InputStream is = conn.getInputStream();
			OutputStream output = new FileOutputStream(file);
			copy(is, output);
			output.close();
			is.close();
			written = true;
		}
		map.put("downflag", written ? "true" : "false");
		conn.disconnect();
		return map;
	}

	/**
	 * Reads the whole stream into memory, closes it, and decodes it as UTF-8.
	 */
	private static String readText(InputStream instream) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		copy(instream, bytes);
		instream.close();
		return bytes.toString("UTF-8");
	}

	/**
	 * Neither stream is closed here; each caller closes its own.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte buffer[] = new byte[1024];
		for (int count; (count = in.read(buffer)) != -1;) {
			out.write(buffer, 0, count);
		}
	}

	/**
	 * Shared setup for put and downloadbyget. It sets the timeouts, caching, method and headers
	 * but does not connect; the connection opens on the first getOutputStream or getResponseCode
	 * call.
	 */
	private static HttpURLConnection open(Map<String, String> headers, String actionURL, String method) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(actionURL).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		conn.setUseCaches(false);
		conn.setRequestMethod(method);
		setHeader(conn, headers);
		return conn;
	}
	
	/** Set http connection header.
	 * @param conn
	 * @param headers
	 */
	private static void setHeader(HttpURLConnection conn, Map<String, String> headers) {
		// Each entry becomes a request property, replacing an earlier value for the same key, and
		// a null map is skipped. The resulting property set is then logged at debug level.
		if(headers != null){
			for (String key : headers.keySet()) {
				conn.setRequestProperty(key, headers.get(key));
			}
		}
		
		Map<String, List<String>> headerFields = conn.getRequestProperties();
		if(headerFields != null){
			Log.debug(TAG, headerFields.toString());
		}
	}

	
}
