package com.galmera.sdk.gameplus.utils;

/**
 * Runs requests off the calling thread.
 */
public class GLRequestExecutor {

    public static final String THREAD_NAME = "GLRequestExecutor";

    public static void doAsync(Runnable request) {
        // A new thread per request, with no pooling and no limit on how many run at once.
        new Thread(request, THREAD_NAME).start();
    }
}
