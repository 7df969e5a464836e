/*
 * Defines negative result codes for failures and maps each to a fixed English message for
 * callbacks.
 */
package com.velrizo.sdk.common;

/**
 * GHome result codes and their messages.
 */
public class Constants {

    public static final int ERROR_NOT_LOGIN = -10869601;
    public static final int ERROR_NETWORK = -10869602;
    public static final int ERROR_PAY_FAILED = -10869604;
    public static final int ERROR_LOGIN_FAILED = -10869608;
    public static final int ERROR_INIT_FAILED = -10869610;
    public static final int ERROR_NOT_SUPPORTED = -10869613;

    /**
     * Any other code, success code 0 included, falls to the default; e.g. 5 gives "unknown
     * error(5)".
     */
    public static String getErrorMsg(int code) {
        switch (code) {
            case ERROR_NOT_LOGIN:
                return "not logged in";
            case ERROR_NETWORK:
                return "network error";
            case ERROR_PAY_FAILED:
                return "pay failed";
            case ERROR_LOGIN_FAILED:
                return "login failed";
            case ERROR_INIT_FAILED:
                return "initialize failed";
            case ERROR_NOT_SUPPORTED:
                return "command not supported";
            default:
                return "unknown error(" + code + ")";
        }
    }
}
