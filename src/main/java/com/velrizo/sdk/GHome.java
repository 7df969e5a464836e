/*
 * Adapts a channel game SDK to the GHomeChannelBase contract as a lazily created shared instance.
 * Each UI entry point (init, login, pay, logout, and exit through extend command 1005) first
 * stores its activity and callback in a field pair, then starts the SDK call. The SDK later
 * reports results as numbered events to eventReceiver, whose handlers read those stored pairs and
 * forward codes and data through GHomeApiBase.doCallback. Events only reach the receiver after
 * create has registered it, and destroy unregisters it. Exceptions thrown synchronously by the SDK
 * calls are turned into the same failure callbacks, or swallowed for logout and exit.
 */
package com.velrizo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.velrizo.sdk.common.Constants;
import com.velrizo.sdk.common.GHomeApiBase;
import com.velrizo.sdk.common.GHomeChannelBase;
import com.velrizo.sdk.common.IGHomeApi;
import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.log.LogDebugger;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description:渠道SDK接口
 */
public final class GHome extends GHomeChannelBase {

    /**
     * Each activity/callback pair is overwritten by the next call of its kind, so an event is
     * delivered to whichever caller started that operation most recently.
     */
    private Activity initActivity;
    private IGHomeApi.Callback initCallback;
    private Activity loginActivity;
    private IGHomeApi.Callback loginCallback;
    private Activity payActivity;
    private IGHomeApi.Callback payCallback;
    private Activity logoutActivity;
    private IGHomeApi.Callback logoutCallback;
    private Activity extendActivity;
    private IGHomeApi.Callback extendCallback;

    /**
     * Parsed from the init params; orientation 2 means portrait, anything else landscape.
     */
    private int gameId;
    private int orientation;

    /**
     * Relative paths; getLoginUrl and getOrderUrl prefix them with Config.DOMAIN.
     */
    private static final String LOGIN_URL =
            "/v1/gchannel/third/account/UCdanji/user";
    private static final String PAY_ORDER_URL =
            "/v1/ucpay/order/UCdanji";

    private static GHome instance;
    private static final String GHOME_KEY = "YOUR_CHANNEL_KEY";
    private static final String CHANNEL_SDK_VERSION = "V8.1.0";
    private static final String CHANNEL_MARKET_CODE = "G184";

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static GHome getInstance() {
        if (instance == null) {
            instance = new GHome();
        }
        return instance;
    }
 
    /**
     * 事件处理类
     */
    private SDKEventReceiver eventReceiver = new SDKEventReceiver() {

        /**
         * 初始化成功回调结果
         */
        @Subscribe(event = 1)
        private void onInitSucc() {
            // Success passes 0 where the init failure paths pass Constants.ERROR_INIT_FAILED, with
            // the same leading argument 1.
            GHomeApiBase.doCallback(initActivity, initCallback, 1, "initialize success", "", 0, "初始化成功", new HashMap<String, String>());
        }

        /**
         * 初始化失败回调结果
         */
        @Subscribe(event = 2)
        private void onInitFailed(String msg) {
            // The SDK's message is appended directly to "initialize failed" with no separator, and
            // this path also shows a toast.
            GHomeApiBase.doToastAndCallback(initActivity, initCallback, 1, "initialize failed" + msg, "", Constants.ERROR_INIT_FAILED, Constants.getErrorMsg(Constants.ERROR_INIT_FAILED), new HashMap<String,String>());
        }

        /**
         * 登陆成功回调结果
         */
        @Subscribe(event = 4)
        private void onLoginSucc(String sid) {
            Map<String, String> dataMap = new HashMap<String, String>();
            // The session id from the SDK is forwarded to the login callback under the key "sid".
            dataMap.put("sid", sid);
            GHomeApiBase.doCallback(loginActivity,loginCallback,0, "登录成功", dataMap);
        }

        /**
         * 登录失败回调结果
         */
        @Subscribe(event = 5)
        private void onLoginFailed(String msg) {
            GHomeApiBase.doCallback(loginActivity,loginCallback,2, "login failed:" + msg, "", Constants.ERROR_LOGIN_FAILED, Constants.getErrorMsg(Constants.ERROR_LOGIN_FAILED), new HashMap<String,String>());
        }

        /**
         * 支付成功回调结果
         */
        @Subscribe(event = 7)        
        private void onPaySucc(Bundle data) {
            LogDebugger.print("UCDJ-->支付回调onPaySucc++++++" + data.getString("response"));
            data.putString("result", "00");
            // Only the bundle's "response" string reaches the callback; the "result" entry put
            // into the bundle above is not copied.
            HashMap<String, String> responseData = new HashMap<String, String>();
            responseData.put("response", data.getString("response"));
            GHomeApiBase.doCallback(payActivity,payCallback,0, "支付成功", responseData);
        }

        /**
         * 支付失败回调结果
         */
        @Subscribe(event = 8)
        private void onPayFailed(String error) {
            LogDebugger.print("UCDJ-->支付回调onPayUserExit++++++orderInfo" + error);
            // Unlike the other failures, the SDK's error text goes in the slot the others leave as
            // "", and the map is the base class's EMPTY_MAP.
            GHomeApiBase.doCallback(payActivity,payCallback,3, "pay failed: orderInfo=" + null , error, Constants.ERROR_PAY_FAILED, Constants.getErrorMsg(Constants.ERROR_PAY_FAILED), EMPTY_MAP);
        }

        /**
         * 注销成功回调结果
         */
        @Subscribe(event = 13)
        private void onLogoutSucc() {
            // Goes to the logout pair if a logout was requested; otherwise it goes to the init
            // pair, passing 1 where the logout path passes 0, so a logout event with no prior
            // channelLogoutUI call still reaches the game.
            if (null != logoutActivity) {
                GHomeApiBase.doCallback(logoutActivity,logoutCallback,4,"logout success","",0, "注销成功", new HashMap<String, String>());
            } else if (null != initActivity) {
                GHomeApiBase.doCallback(initActivity,initCallback,4,"logout success","",1, "注销成功", new HashMap<String, String>());
            }
        }

        /**
         * 注销失败回调结果
         */
        @Subscribe(event = 14)
        private void onLogoutFailed() {
        }

        /**
         * 退出成功回调结果
         */
        @Subscribe(event = 15)
        private void onExitSucc() {
            Map<String, String> outMap = new HashMap<String, String>();
            // An exit is reported as the result of extend command 1005, using the same map key
            // that doExtendUI fills in.
            outMap.put("doExtendRequestCommand", String.valueOf(1005));
            GHomeApiBase.doCallback(extendActivity,extendCallback,0,"",outMap);
        }

        /**
         * 取消退出回调结果
         */
        @Subscribe(event = 16)
        private void onExitCanceled() {
        }
    };
    
    /**
     * 注册事件处理类
     */
    public void create(final Activity ghomeActivity) {
        super.create(ghomeActivity);
        // The receiver must be registered before init, login or pay are started, or their result
        // events are not delivered to it.
        UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
    }

    /**
     * This and the following lifecycle hooks only delegate to the base class.
     */
    public void start(Activity ghomeActivity) {
        super.start(ghomeActivity);
    }

    public void restart(Activity ghomeActivity) {
        super.restart(ghomeActivity);
    }

    public void stop(Activity ghomeActivity) {
        super.stop(ghomeActivity);
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public void onActivityResult(Activity ghomeActivity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(ghomeActivity, requestCode, resultCode, data);
    }

    public void resume(Activity ghomeActivity) {
        super.resume(ghomeActivity);
    }

    public void pause(Activity ghomeActivity) {
        super.pause(ghomeActivity);
    }

    public void destroy(Activity ghomeActivity) {
        super.destroy(ghomeActivity);
        LogDebugger.print("UCDJ-->destroy++++++destroy");
        // Unregistered after the base cleanup, so no later event reaches the stored callbacks.
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);
    }

    @Override
    public String getChannelCode() {
        return CHANNEL_MARKET_CODE;
    }

    /**
     * 根据指定的参数和和回调函数进行初始化工作。
     * 参数：
     * 1、屏幕方向；
     * 2、游戏ID
     */
    protected void channelInitialUI(Activity ghomeActivity, Map<String, String> params,
            IGHomeApi.Callback callback) {
        this.initActivity = ghomeActivity;
        this.initCallback = callback;
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric "gameId" or
        // "orientation"; that exception propagates and no callback is made.
        this.gameId = Integer.parseInt(params.get("gameId"));
        this.orientation = Integer.parseInt(params.get("orientation"));
        ucInitGame(ghomeActivity, callback, gameId, orientation);      
    }

    /**
     * UC渠道SDK初始化方法
     */
    private void ucInitGame(Activity ghomeActivity, IGHomeApi.Callback callback, int gameId, int orientation) {
        boolean isPortrait = false;	//判断是否是竖屏，默认是横屏
        if (orientation == 2) {
            isPortrait = true;
        } 
        ParamInfo gameParamInfo = new ParamInfo();
        if (isPortrait) {
            //竖屏显示
            gameParamInfo.setOrientation(UCOrientation.PORTRAIT);
        } else {
            //横屏显示
            gameParamInfo.setOrientation(UCOrientation.LANDSCAPE);
        }
        gameParamInfo.setGameId(gameId);
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("gameParams", gameParamInfo);
        try {
            // The outcome arrives as event 1 or 2. Only AliLackActivityException is converted here
            // into a failure callback; any other exception propagates to the caller.
            UCGameSdk.defaultSdk().initSdk(ghomeActivity, sdkParams);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
            doCallback(ghomeActivity,callback,1, "initialize failed:"+e.getMessage(), "", Constants.ERROR_INIT_FAILED, Constants.getErrorMsg(Constants.ERROR_INIT_FAILED), new HashMap<String,String>());
        }
    }

    @Override
    protected String getChannelKey() {
        return GHOME_KEY;
    }

    @Override
    protected String getChannelSDKVersion() {
        return CHANNEL_SDK_VERSION;
    }

    @Override
    protected Map<String, String> getPayOrderParams() {
        // Returned to the base class for its order request, with MD5 as the signature type.
        Map<String, String> payParams = new HashMap<String, String>();
        payParams.put("notifyurl", "http://pay.example/sdk/uc/notify");
        payParams.put("signtype", "MD5");
        return payParams;
    }

    @Override
    protected String getGalmeRaVersion() {
        return Version.VERSION;
    }

    /**
     * UC渠道登录方法
     */
    protected void channelLoginUI(Activity ghomeActivity, IGHomeApi.Callback callback) {
        this.loginActivity = ghomeActivity;
        this.loginCallback = callback;
        SDKParams params = new SDKParams();
        // Passes offline_login as false to the SDK.
        params.put("offline_login", false);
        try {
            // The outcome arrives as event 4 or 5. Both exceptions map to the same failure
            // callback, type 2 with ERROR_LOGIN_FAILED, and differ only in the log line.
            UCGameSdk.defaultSdk().login(ghomeActivity, params);
        } catch (AliNotInitException e) {
            LogDebugger.print("登录时渠道未初始化");
            doCallback(ghomeActivity,callback,2, "login failed:" + e.getMessage(), "", Constants.ERROR_LOGIN_FAILED, Constants.getErrorMsg(Constants.ERROR_LOGIN_FAILED), new HashMap<String,String>());
        } catch (AliLackActivityException e) {
            LogDebugger.print("登录时Activity为空");
            doCallback(ghomeActivity,callback,2, "login failed:" + e.getMessage(), "", Constants.ERROR_LOGIN_FAILED, Constants.getErrorMsg(Constants.ERROR_LOGIN_FAILED), new HashMap<String,String>());
        }
    }

    @Override
    protected String getLoginUrl() {
        return Config.DOMAIN + LOGIN_URL;
    }

    /**
     * UC渠道登出方法
     */
    protected void channelLogoutUI(Activity ghomeActivity, IGHomeApi.Callback callback) {
        this.logoutActivity = ghomeActivity;
        this.logoutCallback = callback;
        try {
            // Success is reported once, by event 13; any exception is swallowed with no callback.
            UCGameSdk.defaultSdk().logout(ghomeActivity, null);
        } catch (Exception e) {
        	
        }
    }

    /**
     * UC渠道支付方法
     */
    protected void channelPayUI(Activity ghomeActivity, Map<String, String> params, IGHomeApi.Callback callback) {
        this.payActivity = ghomeActivity;
        this.payCallback = callback;
        try {
            // Key mapping: gorder_id becomes cp_order_id, money becomes order_amount, item_name
            // becomes product_name. A missing key yields null in the SDK params.
            String customInfo = params.get("gorder_id");
            String amount = params.get("money");
            String itemName = params.get("item_name");
            SDKParams sdkParams = new SDKParams();
            PackageManager packageManager = ghomeActivity.getPackageManager();
            // NameNotFoundException from this lookup, like any exception in this block, ends in
            // the type-3 failure callback below.
            PackageInfo packageInfo = packageManager.getPackageInfo(ghomeActivity.getPackageName(), 0);
            // labelRes is 0 when the app label is a literal string, which the package manager loads.
            int labelRes = packageInfo.applicationInfo .labelRes;
            sdkParams.put("app_name", labelRes == 0 ? packageInfo.applicationInfo.loadLabel(packageManager).toString()
                    : ghomeActivity.getResources().getString(labelRes));
            sdkParams.put("product_name", itemName);
            sdkParams.put("order_amount", amount);
            sdkParams.put("notify_url",
                    "http://pay.example/sdk/ucdj/notify");
            sdkParams.put("cp_order_id", customInfo);
            // The outcome arrives as event 7 or 8.
            UCGameSdk.defaultSdk().pay(ghomeActivity, sdkParams);
        } catch (Exception e) {
            e.printStackTrace();
            doCallback(ghomeActivity,callback,3, "pay failed:" + e.getMessage(), "", Constants.ERROR_PAY_FAILED, Constants.getErrorMsg(Constants.ERROR_PAY_FAILED), new HashMap<String,String>());
        }
    }

	/**
	 * UC渠道扩展指令处理
	 */
    public void doExtendUI(Activity ghomeActivity, int command,
            Map<String, String> params, IGHomeApi.Callback callback) {
        // The base receives a null callback, so only this method decides what is reported to the
        // caller.
        super.doExtendUI(ghomeActivity, command, params, null);
        Map<String, String> outMap = new HashMap<String, String>();
        
        // Every callback from this method carries the command number, e.g. command 1010 gives
        // {"doExtendRequestCommand":"1010"}.
        outMap.put("doExtendRequestCommand", String.valueOf(command));
        switch (command) {
        	/**
        	 * 角色信息上报与角色多语言信息，UC渠道无需处理
        	 */
            case 1003:
            case 1007:
                break;
            /**
             * UC渠道的退出平台SDK方法
             */
            case 1005:
                // Stored for the event 15 handler. Exceptions from exit are swallowed, and a
                // cancelled exit (event 16) also produces no callback.
                extendActivity = ghomeActivity;
                extendCallback = callback;
                try {
	                UCGameSdk.defaultSdk().exit(ghomeActivity, null);
                } catch (Exception e) {
                	
                }
                break;
            default:
                // Any other command gets ERROR_NOT_SUPPORTED as the code, together with its
                // message and outMap.
                doCallback(ghomeActivity,callback,Constants.ERROR_NOT_SUPPORTED, Constants.getErrorMsg(Constants.ERROR_NOT_SUPPORTED), outMap);
                break;
        }
    }

    @Override
    protected String getOrderUrl() {
        return Config.DOMAIN + PAY_ORDER_URL;
    }

	@Override
	public void scanQRCode(Activity act, String extend, IGHomeApi.Callback callback) {
		
	}

}
