package com.velrizo.sdk.common;

import android.app.Activity;
import android.os.Bundle;

import com.velrizo.sdk.GHome;

/**
 * WeChat entry: hands its intent to GHome and closes.
 */
public class GHomeWXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // GHome takes the launching intent before this activity finishes.
        GHome.getInstance().onNewIntent(getIntent());
        // The activity only relays the intent, so it closes at once and never stays open.
        finish();
    }
}
