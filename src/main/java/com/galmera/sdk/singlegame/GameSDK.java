/*
 * Keeps one shared login session for a game client and turns each SDK call into either an
 * immediate callback or an asynchronous HTTP request. login stores appId, areaId and groupId, then
 * fills userid, gtoken and docurl from the server reply, and logout clears them. Until login
 * succeeds, award and order calls refuse with -1 by checking gtoken, and save data calls do the
 * same by checking docurl. Requests go to GLRequestExecutor.doAsync, and their onSuccess and
 * onFailure overrides turn the reply map into a code, a message and a map for GameSDKCallback.
 */
package com.galmera.sdk.singlegame;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.galmera.sdk.gameplus.callback.GameSDKCallback;
import com.galmera.sdk.gameplus.utils.CacheDirectoryUtils;
import com.galmera.sdk.gameplus.utils.GLRequestExecutor;
import com.galmera.sdk.gameplus.utils.IMEIUtil;
import com.galmera.sdk.gameplus.utils.JsonUtils;
import com.galmera.sdk.gameplus.utils.ManifestUtil;
import com.galmera.sdk.gameplus.utils.log.ConsoleAdapter;
import com.galmera.sdk.gameplus.utils.log.Log;
import com.galmera.sdk.gameplus.utils.network.GLGetRequest;
import com.galmera.sdk.gameplus.utils.network.GLPostRequest;
import com.galmera.sdk.gameplus.utils.network.GLPutRequest;
import com.galmera.sdk.gameplus.utils.network.Http;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GameSDK implements GameSDKInterface {

    private static String TAG = "GameSDK";

    /**
     * Created lazily by getInstance and then kept for the process, so the session fields below
     * carry over from login to every later call.
     */
    private static GameSDK instance;
    public static GameSDK getInstance() {
        if (instance == null) {
            instance = new GameSDK();
        }
        return instance;
    }

    private String userid; // 用户id，登陆成功后存在
    private String appId; // 游戏id
    /**
     * Game area sent with login and with the award and undelivered order queries; logout sets it
     * to null.
     */
    private String areaId;
    private String groupId;
    /**
     * Set only from a successful login reply. A non-empty value is what the award and order
     * methods accept as logged in, and the save data methods send it as X-Auth-Token.
     */
    private String gtoken; // 通行证（token）
    /**
     * Set from the login reply. A non-empty value is the login check for both save data methods,
     * which also use it as their request URL.
     */
    private String docurl; // 云存档Url
    /**
     * Read from the manifest during login and sent in the login query string together with
     * version_sdk.
     */
    private String version_gameapp; // 游戏版本号
    private String version_sdk; // sdk版本号
    @Override
    public void downloadSavedata(final Context context, final GameSDKCallback callback){
        Log.info(TAG, "downloadSavedata start ");
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", gtoken);
        final String downfilepath = CacheDirectoryUtils.getCacheDirectory(context,"data").getPath();
        if (null != docurl && !docurl.equals("")){
            // Only header names are logged, so the token value does not reach the log.
            Log.info(TAG,"downloadSavedata start run GLGetRequest-> header="+headers.keySet()
                    +",docurl="+docurl+",downfilepath="+downfilepath);
            // The outcome reaches callback only from the onSuccess or onFailure override below,
            // not from this method.
            GLRequestExecutor.doAsync(
                    new GLGetRequest(
                            context,
                            headers,
                            docurl,
                            false,
                            downfilepath
                    ) {
                        @Override
                        protected void onSuccess(int code, Map<?, ?> data) {
                            super.onSuccess(code, data);
                            // The reply is treated as a mutable String map so filePath can be
                            // added next to the server's own entries. callback gets code 0 here,
                            // not the code passed to onSuccess.
                            Map<String, String> downdata =(HashMap)data;
                            downdata.put("filePath",downfilepath);
                            callback.callback(0,"down success",downdata);
                            Log.info(TAG,"downloadSavedata  GLGetRequest success callback->" +
                                    "code="+code+",data="+(data!=null?data.toString():"null"));
                        }

                        @Override
                        protected void onFailure(Map<?, ?> data) {
                            super.onFailure(data);
                            // The defaults hold when data is null or lacks a key. A "code" of
                            // "404" becomes 404 and a "message" value replaces the default text;
                            // the code value has to be a numeric String for parseInt.
                            int code = -1;
                            String msg = "down fail";
                            if (data != null) {
                                if (data.containsKey("code")) {
                                    code = Integer.parseInt((String) data.get("code"));
                                }
                                if (data.containsKey("message")) {
                                    msg = (String) data.get("message");
                                }
                            }
                            // The failure map is passed on as it is, or null when the request
                            // produced none.
                            callback.callback(
                                    code,
                                    msg,
                                    data == null ? null : (Map<String, String>) data
                            );
                            Log.info(TAG,"downloadSavedata  GLGetRequest onFailure callback->" +
                                    "errorCode="+code+",errorMsg="+msg);
                        }
                    });
            Log.info(TAG, "downloadSavedata finished");
        }else {
            // Without docurl nothing is sent and the caller gets -1 at once.
            callback.callback(-1,"user not login,please login before any operation",null);
            Log.info(TAG, "downloadSavedata -> user not login,please login before any operation");
        }
    }

    @Override
    public void initialize(Activity activity, String appId, GameSDKCallback callback) {
        Log.addAdapter(new ConsoleAdapter(0));
        Log.info(TAG, "initialize start");
        if (null == appId || appId.equals("")) {
            Log.info(TAG, "initialize -> appId do not exit.");
            callback.callback(-1, "appId do not exit.", null);

        } else {
            this.appId = appId;
            callback.callback(0, "initialize success.", null);
            Log.info(TAG, "initialize success");
        }

    }

    @Override
    public void isNetworkAvailable(Context context,  GameSDKCallback callback){
        Log.info(TAG, "isNetworkAvailable start");
        Map<String, String> map = new HashMap<>();
        ConnectivityManager cService = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (null != cService) {
            info = cService.getActiveNetworkInfo();
            // Both checks must pass, so a network that is still connecting is reported as
            // noNetwork.
            if (null != info && info.isConnected()
                    && NetworkInfo.State.CONNECTED == info.getState()) {
                // Every connected type other than Wi-Fi, such as mobile data, is reported as WWAN.
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    map.put("networkState", "WiFi");
                } else {
                    map.put("networkState", "WWAN");
                }
                callback.callback(0,"Network Is Available",map);
                Log.info(TAG, "isNetworkAvailable networkState->" + map);
                return;
            }
        }
        map.put("networkState", "noNetwork");
        callback.callback(-1, "Network Is Not Available", map);
        Log.info(TAG, "isNetworkAvailable networkState->Network Is Not Available");
    }

    @Override
    public void login(Context context, final String appId, String areaId, String groupId, String ticket, final GameSDKCallback callback) {
        Log.info(TAG, "login start");
        if (null == appId || appId.equals("")) {
            callback.callback(-2, "appid is empty,please initialize appid",null);
            Log.info(TAG, "login ->appid is empty,please initialize appid");

        } else {
            this.appId = appId;
            this.areaId = areaId;
            this.groupId = groupId;
            version_gameapp = ManifestUtil.getApkVersionCode(context);
            version_sdk = "1.0.0.1";
            String deviceId = IMEIUtil.getDeviceIdAndroidId(context);
            // ticket, appid, areaid and deviceid go through Uri.encode, so a ticket "a b" is sent
            // as "a%20b". The two version values are appended unencoded, and groupId is not part
            // of the query.
            String urlStr = Config.LOGIN_URL + "?ticket=" + Uri.encode(ticket) + "&appid=" + Uri.encode(appId) + "&areaid=" + Uri.encode(areaId) + "&deviceid=" + Uri.encode(deviceId) + "&version_gameapp=" + version_gameapp + "&version_sdk=" + version_sdk;
            // Only the base URL is logged, which keeps the ticket and device id out of the log.
            Log.info(TAG, "login url->" + Config.LOGIN_URL);
            // The login request carries no extra headers.
            GLRequestExecutor.doAsync(new GLGetRequest(context, null, urlStr) {
                @Override
                protected void onFailure(Map<?, ?> data) {
                    super.onFailure(data);
                    // Uses the same code and message extraction as the other failure handlers; the
                    // raw map goes to callback even when it is null.
                    int code = -1;
                    String msg = "login fail";
                    if (data != null) {
                        if (data.containsKey("code")) {
                            code = Integer.parseInt((String) data.get("code"));
                        }
                        if (data.containsKey("message")) {
                            msg = (String) data.get("message");
                        }
                    }
                    callback.callback(
                            code,
                            msg,
                            (Map<String,String>)data
                    );
                    Log.info(TAG, "login success callback->" +
                            "errorCode = " + code + "errorMsg = " + msg + ",data=" + (data != null ? data.toString() : "null"));
                }

                @Override
                protected void onSuccess(int code, Map<?, ?> data) {
                    super.onSuccess(code, data);
                    Log.info(TAG, "login success callback->code = " + code + "data = " + data.toString());
                    Map<String,String> map = (HashMap<String,String>)data;
                    // The reply's "data" entry is a JSON string. Its userid, gtoken and docurl
                    // become the session, and callback receives that parsed map, not the outer
                    // reply, along with the code passed to onSuccess.
                    Map<String, String> newdata = JsonUtils.getMapFromJsonString(map.get("data"));
                    userid = newdata.get("userid");
                    gtoken = newdata.get("gtoken");
                    docurl = newdata.get("docurl");
                    callback.callback(code, "login success", newdata);
                }
            });
        }
    }

    @Override
    public void logout(GameSDKCallback callback){
        userid = null;
        areaId = null;
        appId = null;
        gtoken = null;
        docurl = null;
        callback.callback(0,"logout success!",null);
        Log.info(TAG, "logout success ");
    }

    @Override
    public void reportAwardResult(Context context, List<String> orderId, final GameSDKCallback callback){
        Log.info(TAG, "reportAwardResult start ");
        if (null == gtoken || gtoken.equals("")) {
            callback.callback(-1,"user not login,please login before any operation",null);
            Log.info(TAG, "reportAwardResult ->appid is empty,please initialize appid");

        }else {
            String orderlist = JsonUtils.getJsonFromList("orderId",orderId);
            // TreeMap keeps keys in String order, so the map iterates as appId, gtoken, orderList
            // whatever the insertion order.
            TreeMap<String, String> params = new TreeMap<>();
            params.put("gtoken", gtoken);
            params.put("appId", appId);
            params.put("orderList", orderlist);
            String postStr = Http.getHttpPostStr(params);
            Log.info(TAG,"reportAwardResult start run GLPostRequest-> url="+
                    Config.REPORT_AWARD_RESULT_URL+",postStr="+(params!=null?params.keySet().toString():"null"));
            GLRequestExecutor.doAsync(new GLPostRequest(context, Config.REPORT_AWARD_RESULT_URL, postStr, null) {
                @Override
                protected void onFailure(Map<?, ?> data) {
                    super.onFailure(data);
                    int code = -1;
                    String msg = "request failed";
                    if (data != null) {
                        if (data.containsKey("code")) {
                            code = Integer.parseInt((String) data.get("code"));
                        }
                        if (data.containsKey("message")) {
                            msg = (String) data.get("message");
                        }
                    }
                    callback.callback(
                            code,
                            msg,
                            (Map<String,String>)data
                    );
                    Log.info(TAG,"reportAwardResult GLPostRequest failed callback->" +
                            "data="+(data != null ? data.toString() : "null"));
                }

                @Override
                protected void onSuccess(int code, Map<?, ?> data) {
                    super.onSuccess(code, data);
                    Log.info(TAG,"reportAwardResult GLPostRequest success callback->" +
                            "code="+code+",data="+(data != null ? data.toString() : "null"));
                    // On success the code given to onSuccess and the reply map are handed on
                    // unchanged.
                    callback.callback(code,"request success",(Map<String,String>)data);
                }
            });
            Log.info(TAG,"reportAwardResult finished");
        }
    }

    @Override
    public void reportOrderResult(Context context, List<String> orderId, final GameSDKCallback callback){
        Log.info(TAG, "reportOrderResult start ");
        if (null == gtoken || gtoken.equals("")) {
            callback.callback(-1,"user not login,please login before any operation",null);
            Log.info(TAG, "reportOrderResult ->appid is empty,please initialize appid");
        }else {
            String orderIdstr = JsonUtils.getJsonFromList("orderId",orderId);
            TreeMap<String, String> params = new TreeMap<>();
            params.put("gtoken", gtoken);
            params.put("appId", appId);
            params.put("orderList", orderIdstr);
            String postStr = Http.getHttpPostStr(params);
            // Only the parameter names are logged, keeping gtoken out of the log.
            Log.info(TAG, "reportOrderResult start run GLPostRequest-> url=" + Config.REPORT_ORDER_RESULT_URL + ",postStr=" + params.keySet());
            GLRequestExecutor.doAsync(new GLPostRequest(context, null,
                    Config.REPORT_ORDER_RESULT_URL, postStr, null) {
                @Override
                protected void onFailure(Map<?, ?> data) {
                    super.onFailure(data);
                    int code = -1;
                    String msg = "request failed";
                    if (data != null) {
                        if (data.containsKey("code")) {
                            code = Integer.parseInt((String) data.get("code"));
                        }

                        if (data.containsKey("message")) {
                            msg = (String) data.get("message");
                        }
                    }
                    callback.callback(
                            code,
                            msg,
                            (Map<String,String>)data
                    );
                    Log.info(TAG,"reportOrderResult GLPostRequest failed callback->" +
                            "data="+(data != null ? data.toString() : "null"));
                }

                @Override
                protected void onSuccess(int code, Map<?, ?> data) {
                    super.onSuccess(code, data);
                    // The reply is passed on with the code given to onSuccess; unlike the two
                    // query methods below, no field is extracted.
                    callback.callback(code,"request success",(Map<String,String>)data);
                    Log.info(TAG,"reportOrderResult GLPostRequest success callback->" +
                            "code="+code+",data="+(data != null ? data.toString() : "null"));
                }
            });
            Log.info(TAG,"reportOrderResult finished");
        }
    }

    @Override
    public void requestAwardInfo(Context context, final GameSDKCallback callback) {
        Log.info(TAG, "requestAwardInfo start ");
        if (null == gtoken || gtoken.equals("")) {
            callback.callback(-1,"user not login,please login before any operation",null);
            Log.info(TAG, "requestAwardInfo ->appid is empty,please initialize appid");

        }else {
            // Sorted keys make the map iterate as appId, areaId, gtoken, platform when
            // Http.getHttpPostStr builds the query from it.
            TreeMap<String, String> params = new TreeMap<>();
            params.put("gtoken", gtoken);
            params.put("appId", appId);
            params.put("areaId", areaId);
            params.put("platform", "1");
            String urlString = Config.REQUEST_AWARDINFO_URL + "?" + Http.getHttpPostStr(params);
            // Only the base URL is logged, so the gtoken inside the query string stays out of the
            // log.
            Log.info(TAG, "requestAwardInfo start run GLGetRequest-> url=" + Config.REQUEST_AWARDINFO_URL);
            GLRequestExecutor.doAsync(new GLGetRequest(context, urlString) {

                @Override
                protected void onFailure(Map<?, ?> data) {
                    super.onFailure(data);
                    int code = -1;
                    String msg = "request failed";
                    if (data != null) {
                        if (data.containsKey("code")) {
                            code = Integer.parseInt((String) data.get("code"));
                        }
                        if (data.containsKey("message")) {
                            msg = (String) data.get("message");
                        }
                    }
                    callback.callback(
                            code,
                            msg,
                            (Map<String,String>)data
                    );
                    Log.info(TAG,"requestAwardInfo GLGetRequest failed callback->" +
                            "data="+(data != null ? data.toString() : "null"));
                }

                @Override
                protected void onSuccess(int code, Map<?, ?> data) {
                    super.onSuccess(code, data);
                    Log.info(TAG,"requestAwardInfo GLGetRequest success callback->" +
                            "code="+code+",data="+(data != null ? data.toString() : "null"));
                    // The answer is a fresh map whose only entry, orderList, holds the productList
                    // field of the JSON in the reply's "data" entry; without "data" the map is
                    // empty. Code 0 is sent whatever code onSuccess received.
                    Map<String, String> orderListmap = new HashMap<>();
                    if (null != data && data.containsKey("data")) {
                        String orderListStr = JsonUtils.getValue((String) data.get("data"), "productList");
                        orderListmap.put("orderList", orderListStr);
                    }
                    callback.callback(0,"request success",orderListmap);
                }
            });
            Log.info(TAG,"requestAwardInfo finished");
        }
    }

    @Override
    public void requestUndeliveredOrderInfo(Context context, final GameSDKCallback callback) {
        Log.info(TAG, "requestUndeliveredOrderInfo start ");
        if (null == gtoken || gtoken.equals("")) {
            callback.callback(-1,"user not login,please login before any operation",null);
            Log.info(TAG, "requestUndeliveredOrderInfo -> user not login,please login before any operation");

        }else {
            TreeMap<String, String> params = new TreeMap<>();
            params.put("gtoken", gtoken);
            params.put("appId", appId);
            params.put("areaId", areaId);
            params.put("platform", "1");
            String urlString = Config.REQUEST_UNDELIVERED_ORDERINFO_URL + "?" + Http.getHttpPostStr(params);
            Log.info(TAG, "requestUndeliveredOrderInfo start run GLGetRequest-> url=" + Config.REQUEST_UNDELIVERED_ORDERINFO_URL);
            GLRequestExecutor.doAsync(new GLGetRequest(context, urlString) {
                @Override
                protected void onFailure(Map<?, ?> data) {
                    super.onFailure(data);
                    int code = -1;
                    String msg = "request failed";
                    if (data != null) {
                        if (data.containsKey("code")) {
                            code = Integer.parseInt((String) data.get("code"));
                        }
                        if (data.containsKey("message")) {
                            msg = (String) data.get("message");
                        }
                    }
                    callback.callback(
                            code,
                            msg,
                            (Map<String,String>)data
                    );
                    Log.info(TAG,"requestUndeliveredOrderInfo GLGetRequest onFailure callback->" +
                            "errorCode="+code+",errorMsg="+msg+",data="+(data != null ? data.toString() : "null"));
                }

                @Override
                protected void onSuccess(int code, Map<?, ?> data) {
                    super.onSuccess(code, data);
                    // As in requestAwardInfo, a reply with no "data" entry still yields code 0
                    // with an empty map.
                    Map<String, String> orderListmap = new HashMap<>();
                    if (null != data && data.containsKey("data")) {
                        String orderListStr = JsonUtils.getValue((String) data.get("data"), "productList");
                        orderListmap.put("orderList", orderListStr);
                    }
                    callback.callback(0,"request success",orderListmap);
                    Log.info(TAG,"requestUndeliveredOrderInfo GLGetRequest success callback->" +
                            "code="+code+",data="+(data != null ? data.toString() : "null"));
                }
            });
            Log.info(TAG,"requestUndeliveredOrderInfo finished");
        }
    }

    @Override
    public void uploadSavedata(final Context context, String filepath, final GameSDKCallback callback){
        Log.info(TAG, "uploadSavedata start ");
        if (null == docurl || docurl.equals("")) {
            callback.callback(-1,"user not login,please login before any operation",null);
            Log.info(TAG, "uploadSavedata -> user not login,please login before any operation");

        }else {
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", gtoken);
            // Only header names are logged here, so the token value never reaches the log.
            Log.info(TAG,"uploadSavedata start run GLGetRequest-> header="+headers.keySet()
                    +",docurl="+docurl+",filePath="+filepath);
            GLRequestExecutor.doAsync(
                    new GLPutRequest(
                            context,
                            headers,
                            docurl,
                            filepath,
                            false
                    ) {
                        @Override
                        protected void onFailure(Map<?, ?> data) {
                            super.onFailure(data);
                            int code = -1;
                            String msg = "file upload failed";
                            if (data != null) {
                                if (data.containsKey("code")) {
                                    code = Integer.parseInt((String) data.get("code"));
                                }
                                if (data.containsKey("message")) {
                                    msg = (String) data.get("message");
                                }
                            }
                            callback.callback(
                                    code,
                                    msg,
                                    data == null ? null : (Map<String, String>) data
                            );
                            Log.info(TAG,"uploadSavedata  GLPutRequest onFailure callback->" +
                                    "errorCode="+code+",errorMsg="+msg);
                        }

                        @Override
                        protected void onSuccess(int code, Map<?, ?> data) {
                            super.onSuccess(code, data);
                            callback.callback(0,"file upload success",(Map<String,String>)data);
                            Log.info(TAG,"uploadSavedata  GLPutRequest success callback->" +
                                    "code="+code+",data="+(data!=null?data.toString():"null"));
                        }
                    });
            Log.info(TAG,"uploadSavedata finished");
        }
    }
}
