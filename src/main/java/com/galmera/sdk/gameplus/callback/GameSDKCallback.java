package com.galmera.sdk.gameplus.callback;

import java.util.Map;

/**
 * Result of a GameSDK call: code 0 is success.
 */
public interface GameSDKCallback {

    /**
     * Any code other than 0 is a failure, with msg saying why.
     */
    void callback(int code, String msg, Map<String, String> data);
}
