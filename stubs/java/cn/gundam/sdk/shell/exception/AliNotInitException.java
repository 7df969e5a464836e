/*
 * Stand-in for the UC game SDK's not-initialised error (sign-in and billing service, not rebuilt).
 */
package cn.gundam.sdk.shell.exception;

public class AliNotInitException extends Exception {

    public AliNotInitException() {
        super("sdk not initialized");
    }
}
