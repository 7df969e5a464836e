/*
 * Receives the Throwable behind an application crash.
 */
package com.tellanix;

public interface CrashListener {

    void onAppCrash(Throwable error);
}
