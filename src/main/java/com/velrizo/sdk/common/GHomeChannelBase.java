/*
 * Runs the shared flow of a channel adapter: the subclass shows the channel's own login, logout
 * and payment screens through the channel* hooks, and this class posts their results to the
 * backend for a user id, session ticket, order, game ticket or product configuration. userid and
 * sessionTicket are set by a successful login and cleared by a successful logout, and pay,
 * getTicket and getProductConfig refuse with ERROR_NOT_LOGIN while userid is null. Every backend
 * call goes through post, which signs the JSON body on its own thread and sends the reply's data
 * to a per-call handler. initialize sets the appId every request sends.
 */
package com.velrizo.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galmera.gameplus.config.Config;
import com.galmera.gameplus.log.LogDebugger;
import com.galmera.gameplus.utils.ResourceUtil;
import com.galmera.gameplus.utils.StringUtils;
import com.galmera.gameplus.utils.network.GLPostRequest;
import com.galmera.gameplus.utils.network.HttpUtil;
import com.tellanix.TellaNix;
import com.velrizo.activity.SplashActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * GHome's part of every channel: the channel signs the user in and takes the payment, the GHome
 * backend turns the channel's sid into a user id and ticket and creates the orders.
 */
public abstract class GHomeChannelBase extends GHomeApiBase {

    /**
     * Paths appended to Config.DOMAIN; the login and order URLs come from the subclass instead.
     */
    private static final String TICKET_URL = "/v1/account/ticket";
    private static final String PRODUCT_CONFIG_URL = "/v1/product/config";
    /**
     * Name given to the thread each post runs on.
     */
    public static final String REQUEST_THREAD = "GHomeRequest";
    /**
     * Serves both as the view tag that finds the icon again and as the drawable name it loads.
     */
    private static final String FLOAT_ICON_TAG = "ghome_float_icon";
    /**
     * Indexed by showFloatIcon's position: 0 top-start, 1 top-end, 2 bottom-start, 3 bottom-end.
     */
    private static final int[] FLOAT_ICON_GRAVITY = {Gravity.TOP | Gravity.START, Gravity.TOP | Gravity.END,
            Gravity.BOTTOM | Gravity.START, Gravity.BOTTOM | Gravity.END};

    /**
     * Set by initialize and sent as appid with login and every session request.
     */
    private String appId;
    /**
     * Non-null from a successful login until a successful logout; checkLogin tests only this
     * field.
     */
    private String userid;
    /**
     * The ticket given at login; the backend asks for it with every later request.
     */
    private String sessionTicket;

    /**
     * Handles the data field of a successful reply; a JSONException it throws is answered as a
     * network error.
     */
    private interface BackendReply {
        void onReply(String data) throws JSONException;
    }

    public void initialize(Activity activity, String appId, IGHomeApi.Callback callback) {
        this.appId = appId;
        Map<String, String> params = new HashMap<String, String>();
        try {
            // Reads gameId and orientation from the application's manifest meta-data;
            // String.valueOf turns an absent entry into the text "null".
            Bundle metaData = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                params.put("gameId", String.valueOf(metaData.get("gameId")));
                params.put("orientation", String.valueOf(metaData.get("orientation")));
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogDebugger.print("no meta-data: " + e.getMessage());
        }
        Intent splash = new Intent(activity, SplashActivity.class);
        // The splash screen takes the orientation as an int, so the meta-data value must be
        // numeric for this parse to succeed.
        splash.putExtra("orientation", Integer.parseInt(params.get("orientation")));
        activity.startActivity(splash);
        // The splash is started first, then the channel gets the same params map and the caller's
        // callback.
        channelInitialUI(activity, params, callback);
    }

    public void login(final Activity activity, final IGHomeApi.Callback callback) {
        channelLoginUI(activity, new IGHomeApi.Callback() {
            @Override
            public void callback(int code, String msg, Map<String, String> data) {
                // A channel failure or cancel is passed on with the channel's own code, message
                // and data.
                if (code != 0) {
                    doCallback(activity, callback, code, msg, data);
                    return;
                }
                Map<String, String> fields = new HashMap<String, String>();
                fields.put("appid", appId);
                // The channel's sid is exchanged for a backend user id and ticket; the request
                // also names the channel and both SDK versions.
                fields.put("sid", data.get("sid"));
                fields.put("channel", getChannelCode());
                fields.put("channel_sdk_version", getChannelSDKVersion());
                fields.put("sdk_version", getGalmeRaVersion());
                post(activity, getLoginUrl(), fields, 2, callback, new BackendReply() {
                    @Override
                    public void onReply(String data) throws JSONException {
                        JSONObject user = new JSONObject(data);
                        // getString throws JSONException on a missing key, which post answers as a
                        // network error.
                        userid = user.getString("userid");
                        sessionTicket = user.getString("ticket");
                        Map<String, String> result = new HashMap<String, String>();
                        result.put("userid", userid);
                        result.put("ticket", sessionTicket);
                        // isGuest defaults to "false" when the reply lacks it.
                        result.put("isGuest", user.optString("isGuest", "false"));
                        doCallback(activity, callback, 2, "login success", "", 0, "login success", result);
                    }
                });
            }
        });
    }

    public void logout(final Activity activity, final IGHomeApi.Callback callback) {
        channelLogoutUI(activity, new IGHomeApi.Callback() {
            // Per-call flag, so only the first report of this logout reaches the caller.
            private boolean answered;

            @Override
            public void callback(int code, String msg, Map<String, String> data) {
                // The channel may report the same logout more than once.
                if (answered) {
                    return;
                }
                answered = true;
                // Only a successful logout ends the session; on failure the user stays logged in.
                if (code == 0) {
                    userid = null;
                    sessionTicket = null;
                }
                doCallback(activity, callback, 4, "logout", "", code, msg, data);
            }
        });
    }

    public void pay(final Activity activity, String orderId, String areaId, String productId, String extend,
            final IGHomeApi.Callback callback) {
        // Without a session the caller gets ERROR_NOT_LOGIN and no request is sent.
        if (!checkLogin(activity, 3, callback)) {
            return;
        }
        Map<String, String> fields = sessionFields();
        // Order matters: channel order fields may override session fields, and the orderid,
        // areaid, productid and extend below override any channel field of the same name.
        fields.putAll(getPayOrderParams());
        fields.put("orderid", orderId);
        fields.put("areaid", areaId);
        fields.put("productid", productId);
        fields.put("extend", extend);
        // The backend creates its own order, whose gorder_id, money and item_name are then handed
        // to the channel's payment screen.
        post(activity, getOrderUrl(), fields, 3, callback, new BackendReply() {
            @Override
            public void onReply(String data) throws JSONException {
                JSONObject order = new JSONObject(data);
                final String gorderId = order.getString("gorder_id");
                Map<String, String> params = new HashMap<String, String>();
                params.put("gorder_id", gorderId);
                params.put("money", order.getString("money"));
                params.put("item_name", order.getString("item_name"));
                channelPayUI(activity, params, new IGHomeApi.Callback() {
                    @Override
                    public void callback(int code, String msg, Map<String, String> result) {
                        // On success the caller gets only the backend order id under "data", not
                        // the channel's result; on failure the channel's code, message and data
                        // pass through.
                        if (code == 0) {
                            result = new HashMap<String, String>();
                            result.put("data", gorderId);
                        }
                        // This path uses the non-logging doCallback, so the payment outcome is not
                        // written to the debug log.
                        doCallback(activity, callback, code, msg, result);
                    }
                });
            }
        });
    }

    public void getTicket(final Activity activity, String gameId, String areaId, final IGHomeApi.Callback callback) {
        if (!checkLogin(activity, 0, callback)) {
            return;
        }
        Map<String, String> fields = sessionFields();
        fields.put("gameid", gameId);
        fields.put("areaid", areaId);
        // Asks the backend for a ticket for the given game and area on behalf of the logged-in
        // user; type 0 logs it as "request".
        post(activity, Config.DOMAIN + TICKET_URL, fields, 0, callback, new BackendReply() {
            @Override
            public void onReply(String data) throws JSONException {
                Map<String, String> result = new HashMap<String, String>();
                result.put("ticket", new JSONObject(data).getString("ticket"));
                doCallback(activity, callback, 0, "ticket", "", 0, "success", result);
            }
        });
    }

    public void getProductConfig(final Activity activity, final IGHomeApi.Callback callback) {
        if (!checkLogin(activity, 0, callback)) {
            return;
        }
        post(activity, Config.DOMAIN + PRODUCT_CONFIG_URL, sessionFields(), 0, callback, new BackendReply() {
            @Override
            public void onReply(String data) {
                Map<String, String> result = new HashMap<String, String>();
                // The data field is returned as raw text, not parsed.
                result.put("data", data);
                doCallback(activity, callback, 0, "product config", "", 0, "success", result);
            }
        });
    }

    public void doExtend(Activity activity, int command, Map<String, String> params, IGHomeApi.Callback callback) {
        // Goes through doExtendUI, so a channel overriding it changes what doExtend does too.
        doExtendUI(activity, command, params, callback);
    }

    /**
     * Records the command and its parameters; the channel answers the caller.
     */
    public void doExtendUI(Activity activity, int command, Map<String, String> params, IGHomeApi.Callback callback) {
        // The command number becomes the event tag as text; e.g. command 3 is tagged "3".
        TellaNix.onEvent(activity, "doExtend", String.valueOf(command), params);
    }

    public void showFloatIcon(final Activity activity, final boolean show, final int position) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The icon is found by its tag in the activity's content frame, so repeated calls
                // reuse one view rather than adding another.
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                View icon = content.findViewWithTag(FLOAT_ICON_TAG);
                if (icon == null) {
                    // Hiding when no icon exists does nothing.
                    if (!show) {
                        return;
                    }
                    ImageView image = new ImageView(activity);
                    image.setTag(FLOAT_ICON_TAG);
                    image.setImageResource(ResourceUtil.getDrawableId(activity, FLOAT_ICON_TAG));
                    // An out-of-range position falls back to 0; e.g. position 9 places the icon
                    // top-start.
                    int gravity = FLOAT_ICON_GRAVITY[position >= 0 && position < FLOAT_ICON_GRAVITY.length ? position : 0];
                    content.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
                    // Position only applies when the view is first made; later calls change its
                    // visibility alone.
                    icon = image;
                }
                // GONE also frees the space the icon took in the layout.
                icon.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * false: the sandbox, where no request timing is reported.
     */
    public void setReleaseEnvironment(boolean release) {
        HttpUtil.setSandbox(!release);
    }

    // Lifecycle hooks for the channels; the base keeps no state per activity.
    public void create(Activity activity) {
    }

    public void start(Activity activity) {
    }

    public void restart(Activity activity) {
    }

    public void stop(Activity activity) {
    }

    public void resume(Activity activity) {
    }

    public void pause(Activity activity) {
    }

    public void destroy(Activity activity) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    /**
     * On refusal the caller is answered with ERROR_NOT_LOGIN and EMPTY_MAP, and the false return
     * tells the caller to stop.
     */
    private boolean checkLogin(Activity activity, int type, IGHomeApi.Callback callback) {
        if (userid != null) {
            return true;
        }
        doCallback(activity, callback, type, "not logged in", "", Constants.ERROR_NOT_LOGIN,
                Constants.getErrorMsg(Constants.ERROR_NOT_LOGIN), EMPTY_MAP);
        return false;
    }

    /**
     * A fresh mutable map on each call, so callers can add their request fields to it.
     */
    private Map<String, String> sessionFields() {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("appid", appId);
        fields.put("userid", userid);
        fields.put("ticket", sessionTicket);
        return fields;
    }

    /**
     * Posts the fields as JSON, signed with the channel key, off the UI thread; the reply's data
     * goes to the reply handler, a refusal or failure straight to the caller.
     */
    private void post(final Activity activity, final String url, Map<String, String> fields, final int type,
            final IGHomeApi.Callback callback, final BackendReply reply) {
        // The signature is the MD5 of the exact body text followed by the channel key; e.g. body
        // {"a":"1"} with key k is signed as md5 of {"a":"1"}k, so the body must not change after
        // signing.
        String body = new JSONObject(fields).toString();
        // The request runs on a new thread named REQUEST_THREAD, never on the caller's.
        new Thread(new GLPostRequest(activity, url, body, md5(body + getChannelKey())) {
            @Override
            protected void onSuccess(int code, Map<?, ?> result) {
                try {
                    // The reply's data field is cast to String; a JSONException from the handler
                    // becomes onFailure(null), a network error.
                    reply.onReply((String) result.get("data"));
                } catch (JSONException e) {
                    onFailure(null);
                }
            }

            @Override
            protected void onFailure(Map<?, ?> result) {
                // With no reply map the answer is ERROR_NETWORK and its message.
                int code = Constants.ERROR_NETWORK;
                String msg = Constants.getErrorMsg(code);
                if (result != null) {
                    try {
                        // A missing or non-numeric code makes parseInt throw, which keeps
                        // ERROR_NETWORK and logs the value.
                        code = Integer.parseInt((String) result.get("code"));
                    } catch (NumberFormatException e) {
                        LogDebugger.print("code is not a number: " + result.get("code"));
                    }
                    // The backend's message replaces the default only when it is non-empty.
                    if (!StringUtils.isNull((String) result.get("message"))) {
                        msg = (String) result.get("message");
                    }
                }
                // Failure answers always carry EMPTY_MAP, and the log line names the URL.
                doCallback(activity, callback, type, url + " failed", "", code, msg, EMPTY_MAP);
            }
        }, REQUEST_THREAD).start();
    }

    static String md5(String text) {
        try {
            // BigInteger with signum 1 reads the digest as unsigned, and %032x restores the
            // leading zeros it drops, so the result is always 32 lower-case hex digits.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // MD5 and UTF-8 must be present on every Java platform, so this is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sent as channel with the login request.
     */
    public abstract String getChannelCode();

    /**
     * Appended to the body before hashing; in this class it is used only in the signature.
     */
    protected abstract String getChannelKey();

    protected abstract String getChannelSDKVersion();

    protected abstract String getGalmeRaVersion();

    /**
     * Merged into every pay request after the session fields.
     */
    protected abstract Map<String, String> getPayOrderParams();

    /**
     * A full URL, unlike the DOMAIN-relative ticket and product paths.
     */
    protected abstract String getLoginUrl();

    protected abstract String getOrderUrl();

    /**
     * Given the manifest params and the caller's callback by initialize.
     */
    protected abstract void channelInitialUI(Activity activity, Map<String, String> params, IGHomeApi.Callback callback);

    /**
     * On success it must answer code 0 with a data map holding "sid".
     */
    protected abstract void channelLoginUI(Activity activity, IGHomeApi.Callback callback);

    /**
     * May answer more than once; only the first answer is used.
     */
    protected abstract void channelLogoutUI(Activity activity, IGHomeApi.Callback callback);

    /**
     * Receives gorder_id, money and item_name; its answer's code and message go to the caller.
     */
    protected abstract void channelPayUI(Activity activity, Map<String, String> params, IGHomeApi.Callback callback);

    public abstract void scanQRCode(Activity activity, String extend, IGHomeApi.Callback callback);
}
