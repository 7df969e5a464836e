/*
 * Robolectric tests of three activities. The demo screen GalmeRaActivity is driven through
 * UnityHost's text commands ("start <class>", "click <label>") and checked through the toasts and
 * views it produces. SplashActivity is built directly with an orientation extra, and
 * WXEntryActivity is only set up and checked for finishing.
 */
package com.velrizo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.nornetia.tinker.R;
import com.nornetia.tinker.wdj.wxapi.WXEntryActivity;
import com.velrizo.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.UnityHost;

/** The demo screen, the splash and the WeChat entry. */
@RunWith(RobolectricTestRunner.class)
public class GHomeScreensTest {

    @Test
    public void demoScreenButtonsDoTheirJobsWithTheirToasts() throws Exception {
        UnityHost host = new UnityHost();
        host.start();
        // Starting the demo shows the initialization toast carrying code 0 and opens a splash
        // screen in front of it.
        host.line("start com.velrizo.sdk.GalmeRaActivity");
        assertTrue(ShadowToast.showedToast("初始化成功(0)"));
        // The splash started by initialize is in front; close it to reach the buttons.
        host.front().finish();
        host.settle();
        Activity demo = host.front();
        assertEquals(GalmeRaActivity.class, demo.getClass());

        // Buttons are found by their label text, and the clicks run in this order within one
        // session.
        host.line("click uc账号登录");
        assertTrue(ShadowToast.showedToast("登录成功，可以开始支付。"));
        host.line("click uc账号支付");
        // In this setup the pay click ends in the "pay failed" toast.
        assertEquals("pay failed", ShadowToast.getTextOfLatestToast());
        host.line("click GetTicket");
        // Backend issues tickets as "T" followed by a UUID without dashes, which the \w+ pattern
        // matches.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("ticket=T\\w+"));
        host.line("click uc悬浮窗显示");
        // The float icon is looked up by tag in the window's decor view only once; the hide check
        // reads the same View.
        View icon = demo.getWindow().getDecorView().findViewWithTag("ghome_float_icon");
        assertEquals(View.VISIBLE, icon.getVisibility());
        host.line("click uc悬浮窗隐藏");
        assertEquals(View.GONE, icon.getVisibility());
        host.line("click uc账号登出");
        assertEquals("注销成功。", ShadowToast.getTextOfLatestToast());
    }

    /**
     * setup() takes the activity through create, start and resume with the orientation extra in
     * its intent.
     */
    private SplashActivity splash(int orientation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        intent.putExtra("orientation", orientation);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /**
     * Returns the resource id the drawable was created from, read from its Robolectric shadow, for
     * comparison with R.drawable values.
     */
    private int imageOf(Activity splash) {
        ImageView image = splash.findViewById(R.id.img_yxf_splash);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void splashShowsTheOrientationsImageConsumesBackAndClosesAfterTwoSeconds() throws Exception {
        // Orientation 1 picks the landscape image and orientation 2 the portrait one.
        assertEquals(R.drawable.ghome_yxf_splash_landscape, imageOf(splash(1)));
        SplashActivity portrait = splash(2);
        assertEquals(R.drawable.ghome_yxf_splash_portrait, imageOf(portrait));

        // Back is consumed: onKeyDown returns true and the splash does not finish.
        assertTrue(portrait.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(portrait.isFinishing());
        // Waits 300 ms past the two seconds in real time, then idles the main looper so the
        // delayed close can run.
        Thread.sleep(2300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(portrait.isFinishing());
    }

    @Test
    public void weChatEntryHandsItsIntentOnAndFinishes() {
        // The entry activity is already finishing once setup() returns.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }
}
