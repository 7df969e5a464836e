package com.velrizo.sdk.common;

import java.util.Map;

/**
 * This interface holds only the callback type for GHome results.
 */
public interface IGHomeApi {

    /**
     * Result of a GHome call: code 0 is success.
     */
    interface Callback {
        void callback(int code, String msg, Map<String, String> data);
    }
}
