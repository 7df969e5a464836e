/*
 * Holds package-wide reporting settings: the interval and batch-size limits, upload endpoints, app
 * ids, SDK version and log tag.
 */
package com.tellanix;

public class TellaNixConfig {
    /**
     * Five minutes in milliseconds: 1000 × 60 × 5 = 300000.
     */
    static final int MAX_REPORT_INTERVAL = 1000 * 60 * 5;

    /**
     * Can be changed at runtime through setMaxReportSize.
     */
    static int MAX_REPORT_SIZE = 10; // 单位：条

    static String UPLOAD_URL = "http://reports.example/report/ge/batch";
    static String UPLOAD_ERROR_URL_PREFIX = "http://reports.example/report/ge/crash/";
    static String UPLOAD_URL_ANR = "http://reports.example/report/other/anr/";

    static String RAPP_ID = "";
    static String GAPP_ID = "";
    public static final String rsdk_version = "1.0.1";

    public static final String TAG = "TellaNix";

    public static int getMaxReportSize() {
        return MAX_REPORT_SIZE;
    }

    public static void setMaxReportSize(int size) {
        MAX_REPORT_SIZE = size;
    }
}
