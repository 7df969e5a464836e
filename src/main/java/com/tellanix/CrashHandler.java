/*
 * Takes over as the default uncaught-exception handler when constructed and keeps the one it
 * replaced; each crash goes first to the listener set by init, which must run beforehand, then to
 * that earlier handler.
 */
package com.tellanix;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private CrashListener crashListener;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler() {

        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    private void handleError(Throwable e) {
        crashListener.onAppCrash(e);
    }

    void init(CrashListener crashListener) {
        this.crashListener = crashListener;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        handleError(e);

        // Forwarding is skipped when there was no earlier handler or when that handler has since
        // been made the default again.
        if (defaultHandler != null && defaultHandler != Thread.getDefaultUncaughtExceptionHandler()) {
            defaultHandler.uncaughtException(t, e);
        }
    }

}
