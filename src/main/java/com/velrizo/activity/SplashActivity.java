/*
 * Shows a full-screen splash image that matches the requested orientation, then closes itself
 * about 2 seconds after creation. The launching intent's "orientation" extra selects portrait when
 * it is 2 or absent, and landscape for any other value. That choice both requests the screen
 * orientation and picks which drawable, looked up by name, fills the image view. A timer thread
 * sends message 1 to a handler created on the main thread, and that handler finishes the activity.
 * The back key is swallowed while the splash shows.
 */
package com.velrizo.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.galmera.gameplus.utils.ResourceUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * UC框架在游戏启动页面的Activity
 *
 */
public class SplashActivity extends Activity {

    /**
     * Static, so it is shared by all instances, but each onCreate overwrites it before reading it.
     */
    private static boolean isPortrait = false;	//判断是否是竖屏，默认是横屏
    private final Timer timer = new Timer();
	TimerTask task;
    Handler handler;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //获取第三方传过来的参数
        Intent intent = getIntent();
        // A missing extra defaults to 2, so a bare launch shows portrait.
        int orientation = intent.getIntExtra("orientation", 2);
        if (orientation == 2) {
        	isPortrait = true;
        } else {
        	isPortrait = false;
        }
        
        
        //设置横屏或竖屏。0：横屏; 1：竖屏
        if(isPortrait) {
        	// An orientation is only requested when the current configuration differs, e.g.
        	// portrait wanted on a landscape device; otherwise nothing is requested.
        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //强制竖屏
	    	} 
        } else {
        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //强制横屏
	    	} 
        }
        
        setContentView(ResourceUtil.getLayoutId(this, "ghome_yxf_splash"));
        
        ImageView mivSplash = findViewById(ResourceUtil.getId(this, "img_yxf_splash"));
        
        //设置图片显示内容
        if(isPortrait) {
        	mivSplash.setImageResource(ResourceUtil.getDrawableId(this, "ghome_yxf_splash_portrait"));
        } else {
        	mivSplash.setImageResource(ResourceUtil.getDrawableId(this, "ghome_yxf_splash_landscape"));
        }
        
        // The task reads the handler field when it runs, not when it is built; the handler is
        // assigned below before schedule, so it is set by the time the timer fires.
        if (task == null) {
			task = new TimerTask() {
				@Override
				public void run() {
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
				}
			};
		}
		
		if (handler == null) {
			// The no-argument Handler binds to the looper of the thread running onCreate, so
			// finish() runs on the main thread, not on the timer's thread.
			handler = new Handler() {
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						finish();
						break;
					default:
						break;
					}
					super.handleMessage(msg);
				}
			};
		}
        // Closes the splash about 2000 ms after creation; the timer is cancelled if the activity
        // goes away first.
        timer.schedule(task, 2000);
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    
    /**
     * 重载函数,监听物理键按下；返回键被拦截
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns true without calling super, which consumes the key; every other key gets
        // the default handling.
        boolean result = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        return result;
    }
}
