/*
 * Inherits all of its behavior from GHomeWXEntryActivity and adds nothing.
 */
package com.nornetia.tinker.wdj.wxapi;

import com.velrizo.sdk.common.GHomeWXEntryActivity;

public class WXEntryActivity extends GHomeWXEntryActivity {
	
}
