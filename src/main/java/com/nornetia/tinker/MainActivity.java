/*
 * Connects a Unity game to two native SDK singletons and sends every outcome back to Unity through
 * UnityPlayer.UnitySendMessage. GHome handles accounts, payment and numbered extension calls, and
 * GameSDK handles order and award bookkeeping. Each activity lifecycle event is forwarded to GHome
 * after the superclass handles it. Login runs as a chain: a GHome initialize result of 1 calls
 * Login, and its success stores the ticket, logs in to GameSDK and fetches the product config.
 * GameSDK login success then pulls undelivered orders and awards. The ticket and m_areaId fields
 * are the shared state, so GameSDK receives whatever they hold when GHomeAddOnLogin runs.
 */
package com.nornetia.tinker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.velrizo.sdk.GHome;
import com.velrizo.sdk.common.Constants;
import com.velrizo.sdk.common.IGHomeApi;
import com.galmera.sdk.gameplus.callback.GameSDKCallback;
import com.galmera.sdk.singlegame.GameSDK;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends UnityPlayerActivity, so the Unity player runs inside this activity and the GHome calls
 * receive it as their Activity.
 */
public class MainActivity extends UnityPlayerActivity {
    public static final int EVENT_ACCOUNT_LOGOUT = 1;
    public static final int EVENT_GAME_FORCE_CLOSE = 2;
    public static final int EVENT_ACCOUNT_CHANGED = 3;
    public static final int EVENT_ACCOUNT_LOGOUT_ONLY = 4;
    public static final int EVENT_EXIT_GAME = 5;

    private String m_gameId;
    /**
     * Area id that GHomeAddOnLogin sends as the server id. It stays "999" until GetTicket or Pay
     * overwrites it, and the last of those calls wins.
     */
    private String m_areaId = "999";

    // pay args
    private String      m_orderId;
    private String      m_productId;
    private String      m_itemName;
    private String      m_money;
    private String      m_extend;
    private Activity    m_activity;
    /**
     * Application context captured in onCreate and passed to every GameSDK call after initialize,
     * which receives the activity itself.
     */
    private Context     m_context;

    /**
     * Login ticket written by the Login callback and the GetTicket callback when their result is
     * 0. GHomeAddOnLogin sends whichever was stored last, or null if neither has succeeded.
     */
    public String ticket;
    // --------------- life cycle -----------------
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files as soon as the base context exists, so classes held
        // there can load before onCreate runs.
        MultiDex.install(this);
    }

    public void hideFloatIcon(){
        // Same call as showFloatIcon, with the visibility flag set to false.
        GHome.getInstance().showFloatIcon(this, false, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to GHome, so screens the SDK starts for a result get their
        // reply.
        GHome.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        m_context = this.getApplicationContext();
        // A result code of 1 starts Login. Every other code is ignored, so no login begins
        // automatically in those cases.
        GHome.getInstance().initialize(this, "YOUR_GHOME_APP_ID", new IGHomeApi.Callback() {
            @Override
            public void callback(final int iResultCode, final String errMsg, final Map<String, String> data) {
                switch (iResultCode) {
                    case 1:
                        Login();
                        break;
                    default:
                        break;
                }
            }
        });
        // Runs after initialize, so the callback above is already registered when create starts.
        GHome.getInstance().create(this);

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });

        // GameSDK is initialized with the activity, and its callback ignores the result.
        GameSDK.getInstance().initialize(this, "YOUR_GHOME_APP_ID", new GameSDKCallback() {
            @Override
            public void callback(int iResultCode, String errMsg, Map<String, String> data) {
            }
        });
    }

    /**
     * onNewIntent, onPause, onResume, onStart and onStop all call super first and then forward the
     * same event to GHome with this activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GHome.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GHome.getInstance().pause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GHome.getInstance().resume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GHome.getInstance().start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GHome.getInstance().stop(this);
    }
    // ------------ GalmeRa callback begin
    public void GetTicket(String gameId, String areaId) {
        // Stores both ids. The area id then also becomes the server id for any later
        // GHomeAddOnLogin.
        m_gameId = gameId;
        m_areaId = areaId;
        GHome.getInstance().getTicket(this, m_gameId, m_areaId, new IGHomeApi.Callback() {
            @Override
            public void callback(int i, String s, Map<String, String> map) {
                // Only result 0 stores the ticket, and it replaces any ticket saved by Login.
                if (0 == i) {
                    System.out.println("ticket=" + map.get("ticket"));
                    ticket = map.get("ticket");
                }

            }
        });
    }

    public void showFloatIcon(){
        GHome.getInstance().showFloatIcon(this, true, 0);
    }

    /**
     * Second step of the login chain, called from Login's success path. It logs in to GameSDK
     * using the last stored ticket and m_areaId.
     */
    public void GHomeAddOnLogin(){
        System.out.println("GHomeAddOn Login Start");
        String gameId = "YOUR_GHOME_APP_ID";
        String serverId = m_areaId;
        String common = "0";
        GameSDK.getInstance().login(m_context, gameId, serverId, common, ticket, new GameSDKCallback() {
            @Override
            public void callback(int iResultCode, String errMsg, Map<String, String> data) {
                if (0 == iResultCode) {
                    System.out.println("GameSDK Login Succ");
                    // String.valueOf turns a missing key into the text "null", so Unity always
                    // receives a string.
                    UnityPlayer.UnitySendMessage("GHomeManager", "SetUserid", String.valueOf(data.get("userid")));
                    UnityPlayer.UnitySendMessage("GHomeManager", "CreateRole", String.valueOf(data.get("isNewUser")));
                    // Both requests start only after GameSDK login succeeds. A failed login sends
                    // nothing to Unity.
                    RequestUndeliveredOrderInfo();
                    RequestAwardInfo();
                }
            }
        });
    }

    /**
     * Sends the role JSON under the key "data" with ucAction loginGameRole through extension code
     * 1003.
     */
    public void ReportData(String json){
        System.out.println("ReportData");
        Map<String, String> map = new HashMap<String, String>();
        map.put("ucAction", "loginGameRole");
        map.put("data", json.toString());
        GHome.getInstance().doExtend(this, 1003, map, new IGHomeApi.Callback() {
            @Override
            public void callback(int iResultCode, String errMsg,
                                 Map<String, String> mapExtension) {
                // ERROR_NOT_SUPPORTED is treated the same as 0. Either way the result is only
                // logged, and nothing reaches Unity.
                if(0 == iResultCode || Constants.ERROR_NOT_SUPPORTED == iResultCode){
                    System.out.println("loginGameRole SUCCESS");
                }
            }
        });
    }

    /**
     * Asks GHome to handle extension 1005 and sends EndGame to Unity only when the result is 0 or
     * ERROR_NOT_SUPPORTED. Any other code sends nothing.
     */
    public void KeyDownEscapeGame() {
        GHome.getInstance().doExtend(this, 1005, null, new IGHomeApi.Callback() {
            public void callback(int iResultCode, String errMsg, Map<String, String> mapExtension) {
                if (iResultCode == Constants.ERROR_NOT_SUPPORTED) {
                    UnityPlayer.UnitySendMessage("GHomeManager", "EndGame", String.valueOf(iResultCode));
                } else if (iResultCode == 0) {
                    UnityPlayer.UnitySendMessage("GHomeManager", "EndGame", String.valueOf(iResultCode));
                }
            }
        });
    }

    /**
     * Extension 1008 is only logged, and 0 and ERROR_NOT_SUPPORTED both count as success.
     * GamePause below does the same with 1004.
     */
    public void GameEnter() {
        System.out.println("GameEnter");
        GHome.getInstance().doExtend(this, 1008, null, new IGHomeApi.Callback() {
            public void callback(int iResultCode, String errMsg, Map<String, String> mapExtension) {
                if (iResultCode == 0 || iResultCode == Constants.ERROR_NOT_SUPPORTED) {
                    System.out.println("GameEnter SUCCESS");
                }
            }
        });
    }

    public void GamePause() {
        System.out.println("GamePause");
        GHome.getInstance().doExtend(this, 1004, null, new IGHomeApi.Callback() {
            public void callback(int iResultCode, String errMsg, Map<String, String> mapExtension) {
                if (iResultCode == 0 || iResultCode == Constants.ERROR_NOT_SUPPORTED) {
                    System.out.println("GamePause SUCCESS");
                }
            }
        });
    }

    /**
     * On result 0 it stores the ticket, reports the code to Unity and starts both GHomeAddOnLogin
     * and GetProductConfig. Any other code is sent to Unity as LoginFailed.
     */
    public void Login() {
        GHome.getInstance().login(MainActivity.this, new IGHomeApi.Callback() {
            @Override
            public void callback(int resultCode, String errMsg, Map<String, String> data) {
                if (0 == resultCode) {
                    System.out.println("userid=" + data.get("userid"));
                    System.out.println("after Ghome login ticket=" + data.get("ticket"));
                    ticket = data.get("ticket");
                    // A missing isGuest value is compared as an empty string, so it prints false.
                    System.out.println("isGuest=" + "true".equals(data.get("isGuest") == null ? "" :data.get("isGuest")));
                    UnityPlayer.UnitySendMessage("GHomeManager", "loginresultcallback", String.valueOf(resultCode));
                    // Both calls are asynchronous, so the order in which their replies reach Unity
                    // is not fixed.
                    GHomeAddOnLogin();
                    GetProductConfig();
                } else {
                    UnityPlayer.UnitySendMessage("GHomeManager","LoginFailed", String.valueOf(resultCode));
                }
            }
        });
    }

    /**
     * Forwards the "data" string unchanged to the DaoyuSDKManager object, not GHomeManager. A
     * non-zero result sends nothing.
     */
    public void GetProductConfig() {
        GHome.getInstance().getProductConfig(this, new IGHomeApi.Callback() {
            @Override
            public void callback(int iResultCode, String errMsg, Map<String, String> mapExtension) {
                if (iResultCode == 0) {
                    String content = mapExtension.get("data");
                    Log.d("Unity", content);
                    UnityPlayer.UnitySendMessage("DaoyuSDKManager", "ReceiveProductConfig" , content);
                }
            }
        });
    }

    /**
     * A successful logout calls Login straight away, so the user is asked to sign in again. A
     * failed logout does nothing.
     */
    public void Logout() {
        GHome.getInstance().logout(this, new IGHomeApi.Callback() {
            @Override
            public void callback(int resultCode, String errMsg, Map<String, String> map) {
                if (resultCode == 0) {
                    Login();
                }
            }
        });
    }

    /**
     * The area id given here replaces m_areaId, so it also becomes the server id for any later
     * GHomeAddOnLogin.
     */
    public void Pay(String orderId, String areaId, String product, String extend) {
        this.m_orderId = orderId;
        this.m_areaId = areaId;
        this.m_productId = product;
        this.m_extend = extend;
        Log.d("MainActivity", "Pay Invoke: m_orderId: " + m_orderId + ", m_areaId: " + m_areaId + ", " + "m_productId: " + m_productId + ", m_extend: " + m_extend);
        GHome.getInstance().pay(this, this.m_orderId, this.m_areaId, this.m_productId, this.m_extend,
                new IGHomeApi.Callback() {
                    public void callback(int resultCode, String errMsg,
                                         Map<String, String> map) {
                        // Every result code, success or failure, is forwarded to Unity, which has
                        // to interpret it.
                        UnityPlayer.UnitySendMessage("GHomeManager", "payresultcallback", String.valueOf(resultCode));
                    }
                });
    }

    /**
     * Wraps the single order id in a one-element list. Results are only logged; code 67 is logged
     * as an invalid token.
     */
    public void ReportOrderResult(String orderId){
        List<String> list = new ArrayList<String>();
        list.add(orderId);
        Log.d("Unity", "ReportOrderResult: " + orderId);
        GameSDK.getInstance().reportOrderResult(m_context,list,new GameSDKCallback() {
            @Override
            public void callback(int iResultCode, String errMsg, Map<String, String> data) {
                if(iResultCode == 0){
                    Log.i("Unity" ,"code == ERROR_OK");
                }
                else if(iResultCode == 67){
                    Log.i("Unity" ,"code == ERROR_GTOKEN_INVALID");
                }
                else{
                    Log.i("Unity" ,"fail==");
                }
            }
        });
    }

    /**
     * Not tied to the activity lifecycle: GHome is destroyed only when this method is called.
     */
    public void Destroy(){
        GHome.getInstance().destroy(MainActivity.this);
    }

    /**
     * Called after GameSDK login. It sends the raw "orderList" string to Unity only on result 0
     * when both the map and the key are present; other cases are logged.
     */
    public void RequestUndeliveredOrderInfo(){
        GameSDK.getInstance().requestUndeliveredOrderInfo(m_context , new GameSDKCallback() {
            @Override
            public void callback(int iResultCode, String errMsg, Map<String, String> data) {
                if(iResultCode == 0){
                    if(data == null){
                        Log.i("Unity" ,"RequestUndeliveredOrderInfo data is null");
                        return;
                    }
                    String strData = data.get("orderList");
                    if(strData == null){
                        Log.i("Unity" ,"RequestUndeliveredOrderInfo orderList is null");
                        return;
                    }
                    UnityPlayer.UnitySendMessage("DaoyuSDKManager", "UndeliveredOrderInfoResult" , strData);
                }
                else if(iResultCode == 67){
                    Log.i("Unity" ,"code == ERROR_GTOKEN_INVALID");
                }
                else{
                    Log.i("Unity" ,"fail==");
                }
            }
        });
    }

    /**
     * Reads the same "orderList" key as the undelivered-order request but delivers it to
     * UndeliveredAwardInfoResult.
     */
    public void RequestAwardInfo(){
        GameSDK.getInstance().requestAwardInfo(m_context,new GameSDKCallback() {
            @Override
            public void callback(int iResultCode, String errMsg, Map<String, String> data) {
                if(iResultCode == 0){
                    if(data == null){
                        Log.i("Unity" ,"RequestAwardInfo data is null");
                        return;
                    }
                    String strData = data.get("orderList");
                    if(strData == null){
                        Log.i("Unity" ,"RequestAwardInfo orderList is null");
                        return;
                    }
                    UnityPlayer.UnitySendMessage("DaoyuSDKManager", "UndeliveredAwardInfoResult" , strData);
                }
                else if(iResultCode == 67){
                    Log.i("Unity" ,"code == ERROR_GTOKEN_INVALID");
                }
                else{
                    Log.i("Unity" ,"fail==");
                }
            }
        });
    }

    /**
     * Reports one award id as a one-element list. Its result codes are logged exactly as in
     * ReportOrderResult.
     */
    public void ReportAwardResult(String orderId){
        List<String> list = new ArrayList<String>();
        list.add(orderId);
        GameSDK.getInstance().reportAwardResult(m_context, list, new GameSDKCallback() {
            @Override
            public void callback(int iResultCode, String errMsg, Map<String, String> data) {
                if(iResultCode == 0){
                    Log.i("Unity" ,"code == ERROR_OK");
                }
                else if(iResultCode == 67){
                    Log.i("Unity" ,"code == ERROR_GTOKEN_INVALID");
                }
                else{
                    Log.i("Unity" ,"fail==");
                }
            }
        });
    }
}
