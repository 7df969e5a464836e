/*
 * Stand-in for the UC game SDK's call parameters (sign-in and billing service, not rebuilt).
 */
package cn.gundam.sdk.shell.param;

import java.util.HashMap;

public class SDKParams extends HashMap<String, Object> {
}
