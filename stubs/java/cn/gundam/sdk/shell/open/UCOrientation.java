/*
 * Stand-in for the UC game SDK's screen orientation (sign-in and billing service, not rebuilt).
 */
package cn.gundam.sdk.shell.open;

public enum UCOrientation {
    PORTRAIT, LANDSCAPE
}
