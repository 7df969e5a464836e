/*
 * Stand-in for the UC game SDK's missing-activity error (sign-in and billing service, not rebuilt).
 */
package cn.gundam.sdk.shell.exception;

public class AliLackActivityException extends Exception {

    public AliLackActivityException() {
        super("activity is null");
    }
}
