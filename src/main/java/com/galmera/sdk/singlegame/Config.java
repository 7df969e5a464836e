/*
 * Holds the backend endpoints for login, award and undelivered-order lookups and their result
 * reports; the fields are mutable statics, so they can be repointed at runtime.
 */
package com.galmera.sdk.singlegame;

/**
 * Game backend addresses.
 */
public class Config {

    public static String LOGIN_URL = "http://gamesdk.example/v1/user/login";
    public static String REPORT_AWARD_RESULT_URL = "http://gamesdk.example/v1/award/report";
    public static String REPORT_ORDER_RESULT_URL = "http://gamesdk.example/v1/order/report";
    public static String REQUEST_AWARDINFO_URL = "http://gamesdk.example/v1/award/info";
    public static String REQUEST_UNDELIVERED_ORDERINFO_URL = "http://gamesdk.example/v1/order/undelivered";
}
