/*
 * Runs the first step of binding a mobile number. The typed number is checked locally, then the
 * server is asked (type=2) whether it can be bound. On a "1" reply a code request (type=16)
 * follows, and BindingPhone2 opens with the number and that reply. The chain runs click, thread,
 * handler, thread, handler1. Each step re-reads ed_phone, so editing the field between steps
 * changes what later steps send.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BindingPhone extends Activity {
	private HttpConn httpget;
	private EditText ed_phone;
	private Button but_confirm;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_phone);
		httpget = new HttpConn();
		ed_phone = (EditText) findViewById(R.id.ed_phone);
		but_confirm = (Button) findViewById(R.id.confirm);
		// 读取用户id
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());
		// Member id sent as mid in both requests; it is the empty string if nothing is stored.
		name = preferences.getString("name", "");

		but_confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty field and a malformed number each get their own toast; only a number
				// that passes isMobileNO reaches the server.
				if (ed_phone.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), "请填写手机号码",
							Toast.LENGTH_SHORT).show();
				} else if (isMobileNO(ed_phone.getText().toString())) {

					new Thread() {
						public void run() {
							// type=2 checks the number against the member; handler reads the reply
							// on the main thread.
							StringBuffer result = httpget
									.getArray("/Api/CheckInfo.ashx?type=2&mobile="
											+ ed_phone.getText().toString()
											+ "&mid=" + name);
							// Logs the raw reply under the "devlog" tag; "" + result prints "null"
							// if result is null.
							Log.i("devlog", "" + result);
							Message msg = Message.obtain();
							msg.obj = result.toString();
							handler.sendMessage(msg);
						};
					}.start();
				} else {
					Toast.makeText(getApplicationContext(), "请正确填写手机号码",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		LinearLayout back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		LinearLayout more = (LinearLayout) findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// 初始化菜单
				LayoutInflater lay = LayoutInflater
						.from(getApplicationContext());
				final View v = lay.inflate(R.layout.window_short, null);
				PopupWindow menuWindow = new PopupWindow(v,
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				menuWindow.setBackgroundDrawable(new BitmapDrawable());
				menuWindow.setFocusable(true);

				// 获取状态栏高度
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// 状态栏的高度
				final int statusBarHeight = frame.top;
				// Same popup placement as the other screens: 50 dp minus 5 px, for example 95 px
				// at density 2.0.
				int titleBarHeight = (int) (50 * BindingPhone.this.getResources()
						.getDisplayMetrics().density - 5);
				int dftWidth = getWindowManager().getDefaultDisplay().getWidth();
				LinearLayout layout = (LinearLayout) v
						.findViewById(R.id.linearLayout);
				layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int width = layout.getMeasuredWidth();
				menuWindow.showAtLocation(
						(View) findViewById(R.id.mall_setting),
						Gravity.TOP,
						(dftWidth - width) / 2,
						statusBarHeight + titleBarHeight);

				LinearLayout menu1 = (LinearLayout) v.findViewById(R.id.menu1);
				menu1.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),
								MainActivity.class));
						finish();
					}
				});
				LinearLayout menu2 = (LinearLayout) v.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						SharedPreferences preferences = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						boolean islogin = preferences.getBoolean("islogin",
								false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(),
									MallActivity.class));
						} else {
							Intent it = new Intent(getApplicationContext(),
									UserLogin.class);
							it.putExtra("mall", "");
							startActivity(it);
						}
						finish();
					}
				});
				LinearLayout menu3 = (LinearLayout) v.findViewById(R.id.menu3);
				menu3.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						SharedPreferences preferences = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						boolean islogin = preferences.getBoolean("islogin",
								false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(),
									CartActivity2.class));
						} else {
							Intent it = new Intent(getApplicationContext(),
									UserLogin.class);
							it.putExtra("cart", "");
							startActivity(it);
						}
						finish();
					}
				});
				LinearLayout menu4 = (LinearLayout) v.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),
								EntityshopActivity.class));
						finish();
					}
				});
			}
		});
	}

	/** 判断号码格式是否正确 */
	public static boolean isMobileNO(String mobiles) {
		// Requires exactly 11 digits: a 1, then one of 3, 4, 5, 7 or 8, then nine more digits.
		// "13800000000" passes, but "12800000000" and the 12-digit "138000000001" fail because
		// matches() must cover the whole string.
		Pattern p = Pattern.compile("[1][34578]\\d{9}");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	Handler handler = new Handler() {
		/**
		 * 
		 * 在这里处理接收到的消息
		 */
		public void handleMessage(Message msg) {
			// Only a reply of exactly "1" leads on to the code request; anything else shows the
			// failure toast.
			if (msg.obj.toString().equals("1")) {
				new Thread() {
					public void run() {
						// type=16 requests the verification code for the number currently in the
						// field.
						StringBuffer result1 = httpget
								.getArray("/Api/CheckInfo.ashx?type=16&mobile="
										+ ed_phone.getText().toString()
										+ "&mid=" + name);
						Message msg = Message.obtain();
						msg.obj = result1.toString();
						handler1.sendMessage(msg);
					};
				}.start();

			} else {
				Toast.makeText(getApplicationContext(), "获取验证码失败",
						Toast.LENGTH_SHORT).show();
			}

			super.handleMessage(msg);
		}
	};
	Handler handler1 = new Handler() {
		/**
		 * 
		 * 在这里处理接收到的消息
		 */
		public void handleMessage(Message msg) {

			// The reply is not checked here: BindingPhone2 always opens, with the reply passed as
			// "getnum", and this screen stays open underneath.
			Intent it = new Intent(BindingPhone.this, BindingPhone2.class);
			it.putExtra("phonenum", ed_phone.getText().toString());
			it.putExtra("getnum", msg.obj.toString());
			startActivity(it);
			super.handleMessage(msg);
		}
	};
}
