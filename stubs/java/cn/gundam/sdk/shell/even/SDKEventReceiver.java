/*
 * Stand-in for the UC game SDK's event receiver base (sign-in and billing service, not rebuilt):
 * its @Subscribe methods receive the SDK's events.
 */
package cn.gundam.sdk.shell.even;

public abstract class SDKEventReceiver {
}
