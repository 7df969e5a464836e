/*
 * Demo screen that drives the GHome instance from a column of buttons. On create it goes full
 * screen, switches GHome to the release environment, turns logging on, and calls initialize with
 * "1000", toasting the result. It then builds a scrolling column of six buttons. The buttons log
 * in, pay, fetch a ticket, log out, and hide or show the float icon, and each shows its outcome as
 * a toast. A successful login also submits a sample role through extend command 1003. onResume and
 * onPause forward to GHome so the channel side follows the activity lifecycle.
 */
package com.velrizo.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.velrizo.sdk.common.IGHomeApi;
import com.galmera.gameplus.GamePlus;
import com.galmera.gameplus.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GalmeRaActivity extends Activity{

	protected GHome gHome;

	protected LinearLayout mLinearLayout;
	protected ScrollView mScroll;
	protected Button mLogin;
	protected Button mPay;
	protected Button mGetTicket;
	protected Button mLogout;
	protected Button mHide;
	protected Button mShow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//设置全屏显示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		gHome = GHome.getInstance();
		// Set before initialize so initialization runs against the release environment.
		gHome.setReleaseEnvironment(true);
		GamePlus.setLogEnabled(true);
		
		gHome.initialize(GalmeRaActivity.this, "1000", new IGHomeApi.Callback() {
			@Override
			public void callback(int code, String message, Map<String, String> params) {
				// The code is shown in parentheses after the message, e.g. message "ok" with code
				// 0 shows "ok(0)".
				ToastUtil.showMessage(GalmeRaActivity.this, message + "(" + code + ")");
			}
		});
		// initUI calls setContentView, which must come after requestWindowFeature above.
		initUI();
	}

	protected void initUI() {
		mScroll = new ScrollView(this);
		mScroll.setBackgroundColor(Color.WHITE);
		mLinearLayout = new LinearLayout(this);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.setBackgroundColor(Color.WHITE);
		mLinearLayout.setPadding(50, 50, 50, 50);
		// One width-filling, content-height layout is shared by all six buttons.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		mLogin = new Button(this);
		mLogin.setText("uc账号登录 ");
		mLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gHome.login(GalmeRaActivity.this, new IGHomeApi.Callback() {
					@Override
					public void callback(int code, String message,
							Map<String, String> params) {
						// Non-zero codes return silently, so a failed login shows nothing.
						if (code != 0) {
							return;
						}
						System.out.println("userid=" + params.get("userid"));
						System.out.println("ticket=" + params.get("ticket"));
						ToastUtil.showMessage(GalmeRaActivity.this, "登录成功，可以开始支付。");
						
						try {
	                        JSONObject jsonExData = new JSONObject();
	                        jsonExData.put("roleId", "R0010");								//roleId: 角色ID
	                        jsonExData.put("roleName", "令狐一冲");							//roleName:角色昵称
	                        jsonExData.put("roleLevel", "99");								//roleLevel:角色级别
	                        // zoneId is stored as a JSON number while the other fields are
	                        // strings. The whole object travels as a string under "data",
	                        // alongside "ucAction".
	                        jsonExData.put("zoneId", 192825);								//zoneId:游戏区ID		
	                        jsonExData.put("zoneName", "游戏一区-逍遥谷");					//zoneName:游戏区名
	                        Map<String, String> param = new HashMap<String, String>();
	                        param.put("ucAction", "loginGameRole");
	                        param.put("data", jsonExData.toString());
	                        gHome.doExtend(GalmeRaActivity.this,1003, param, new IGHomeApi.Callback() {
								@Override
								public void callback(int code, String message, Map<String, String> params) {
									ToastUtil.showMessage(GalmeRaActivity.this, 
                                    		"扩展数据提交结果："+ code + "[" + message + "]"
                                    		);
								}
							});
	                    } catch (JSONException e) {
	                        e.printStackTrace();
	                    }
					}
				});
			}
		});

		mPay = new Button(this);
		mPay.setText("uc账号支付");
		mPay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The outcome is toasted by MyPayCallback.
				gHome.pay(GalmeRaActivity.this,"com.meiyugames.gc.100","1", "p0001", "",new MyPayCallback());
			}

		});
		
		mGetTicket = new Button(this);
		mGetTicket.setText("GetTicket");
		mGetTicket.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gHome.getTicket(GalmeRaActivity.this, "1000", "1", new IGHomeApi.Callback() {
					@Override
					public void callback(int code, String msg, Map<String, String> map) {
						if(code == 0){
							String ticket = "";
							// A success without a "ticket" entry shows "ticket=" with an empty
							// value.
							if(map.get("ticket") != null){
								ticket = map.get("ticket");
							}
							Toast.makeText(GalmeRaActivity.this, "ticket=" + ticket, Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(GalmeRaActivity.this, msg, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});

		mLogout = new Button(this);
		mLogout.setText("uc账号登出");
		mLogout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gHome.logout(GalmeRaActivity.this, new IGHomeApi.Callback() {
					@Override
					public void callback(int code, String msg, Map<String, String> map) {
						// Only code 0 shows a toast; a failed logout stays silent.
						if (code == 0) {
							Toast.makeText(GalmeRaActivity.this, "注销成功。", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		
		mHide = new Button(this);
		mHide.setText("uc悬浮窗隐藏");
		mHide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// false hides the float icon here, and the Show button passes true.
				gHome.showFloatIcon(GalmeRaActivity.this, false, 0);
			}
		});
		
		mShow = new Button(this);
		mShow.setText("uc悬浮窗显示");
		mShow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gHome.showFloatIcon(GalmeRaActivity.this, true, 0);
			}
		});

		// The order of addView sets the top-to-bottom order of the buttons.
		mLinearLayout.addView(mLogin, param);
		mLinearLayout.addView(mPay, param);
		mLinearLayout.addView(mGetTicket,param);
		mLinearLayout.addView(mLogout, param);
		mLinearLayout.addView(mHide, param);
		mLinearLayout.addView(mShow, param);

		mScroll.addView(mLinearLayout);

		setContentView(mScroll);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Forwarded after super, so GHome sees the activity already resumed or paused.
		gHome.resume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		gHome.pause(this);
	}

	private class MyPayCallback implements IGHomeApi.Callback {
		@Override
		public void callback(int code, String message, Map<String, String> params) {
			// Code 0 shows a fixed success text; any other code shows the callback's message.
			if (code == 0)
				Toast.makeText(GalmeRaActivity.this, "购买成功。", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(GalmeRaActivity.this, message, Toast.LENGTH_SHORT).show();
		}
	}
}
