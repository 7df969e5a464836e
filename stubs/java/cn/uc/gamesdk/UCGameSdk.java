/*
 * Stand-in for the UC game SDK (a channel's sign-in and billing service, not rebuilt). Results
 * go as events to the registered receivers' @Subscribe methods on the main looper: 1 init ok,
 * 2 init failed, 4 login ok (sid), 5 login failed, 7 pay ok (Bundle with "response"), 8 pay
 * failed, 13 logout ok, 15 exit ok. Billing answers unpaid unless a test calls setPaying(true).
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

public class UCGameSdk {

    private static final UCGameSdk sdk = new UCGameSdk();

    private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<SDKEventReceiver>();
    private int gameId;
    private String sid;
    private boolean refuseLogin;
    private boolean paying;

    public static UCGameSdk defaultSdk() {
        return sdk;
    }

    /** For tests: the user turns the next sign-ins down. */
    public void setLoginRefused(boolean refused) {
        refuseLogin = refused;
    }

    /** For tests only: payments go through. */
    public void setPaying(boolean pay) {
        paying = pay;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        checkActivity(activity);
        ParamInfo gameParams = (ParamInfo) params.get("gameParams");
        if (gameParams == null || gameParams.getGameId() <= 0 || gameParams.getOrientation() == null) {
            send(2, "gameParams missing");
            return;
        }
        gameId = gameParams.getGameId();
        send(1, null);
    }

    public void login(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        checkReady(activity);
        if (refuseLogin) {
            send(5, "user refused");
            return;
        }
        // "<account>.<session>": this device signs in with one UC account.
        sid = "uc" + gameId + "." + UUID.randomUUID();
        send(4, sid);
    }

    public void logout(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        checkReady(activity);
        sid = null;
        send(13, null);
    }

    public void pay(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        checkReady(activity);
        if (sid == null) {
            send(8, "not logged in");
        } else if (!paying) {
            send(8, "payment not completed");
        } else {
            Bundle response = new Bundle();
            response.putString("response", "cp_order_id=" + params.get("cp_order_id") + "&amount=" + params.get("order_amount"));
            send(7, response);
        }
    }

    public void exit(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        checkReady(activity);
        send(15, null);
    }

    private void checkActivity(Activity activity) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException();
        }
    }

    private void checkReady(Activity activity) throws AliNotInitException, AliLackActivityException {
        checkActivity(activity);
        if (gameId == 0) {
            throw new AliNotInitException();
        }
    }

    private void send(final int event, final Object arg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (SDKEventReceiver receiver : receivers) {
                    for (Method method : receiver.getClass().getDeclaredMethods()) {
                        Subscribe subscribe = method.getAnnotation(Subscribe.class);
                        if (subscribe == null || subscribe.event() != event) {
                            continue;
                        }
                        try {
                            method.setAccessible(true);
                            if (method.getParameterTypes().length == 0) {
                                method.invoke(receiver);
                            } else {
                                method.invoke(receiver, arg);
                            }
                        } catch (Exception e) {
                            throw new IllegalStateException("event " + event + " failed", e);
                        }
                    }
                }
            }
        });
    }
}
