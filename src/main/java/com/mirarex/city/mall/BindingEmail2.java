/*
 * Runs the second step of binding an email address. On entry a 60-second countdown starts, and the
 * resend button only works again once it ends. The typed verification code is then checked with
 * the server. Each network call runs on its own background thread and passes its string reply to
 * one of two main-thread Handlers: handler handles the confirm reply and handler1 the resend
 * reply. The countdown value recLen and the send flag are shared between the Timer callback and
 * the resend click.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class BindingEmail2 extends Activity {
	private HttpConn httpget;
	private TextView title;
	private Button getPW, confirm;
	private EditText ed_code;
	private String getnum;
	/**
	 * Seconds left before a resend is allowed; each timer tick lowers it by one, and it is put
	 * back to 60 once it drops below 1.
	 */
	private int recLen = 60;// 记录的剩余时间
	/**
	 * Resend gate: false while a countdown runs, set true by the timer when it ends, and cleared
	 * by the resend click before a new countdown starts.
	 */
	private Boolean send = false;// onCreate 已开始倒计时
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_email2);
		httpget = new HttpConn();
		// The first tick fires after one second, which gives the getData call below time to assign
		// getPW, the button the tick disables.
		sendtime();
		confirm = (Button) findViewById(R.id.confirm);
		ed_code = (EditText) findViewById(R.id.ed_phone);
		// Expected reply to the resend request; handler1 compares the server reply against it.
		getnum = this.getIntent().getStringExtra("getnum");
		// 读取用户id
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this.getApplicationContext());
		// Member id sent as mid; it is the empty string if nothing was stored under "name".
		name = preferences.getString("name", "");
		getData();
	}

	/**
	 * Finds the views and attaches every click listener; handler1 calls it again, which replaces
	 * the same listeners with fresh ones.
	 */
	private void getData() {
		title = (TextView) findViewById(R.id.title);
		title.setText("邮箱绑定");
		TextView text = (TextView) findViewById(R.id.text);
		text.setText(this.getIntent().getStringExtra("phonenum"));
		getPW = (Button) findViewById(R.id.getPW);
		getPW.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread() {
					@Override
					public void run() {
						// Clearing send before restarting the countdown stops a second tap from
						// sending another request while the new countdown runs.
						if (send) {
							send = false;
							sendtime();

							// type=15 asks the server to send a new code to the address passed in
							// the "phonenum" extra.
							StringBuffer result = httpget
									.getArray("/Api/CheckInfo.ashx?type=15&email="
											+ encodeParam(BindingEmail2.this.getIntent()
													.getStringExtra("phonenum"))
											+ "&mid=" + encodeParam(name));
							Message msg = Message.obtain();
							msg.obj = result.toString();
							handler1.sendMessage(msg);
						}
					};
				}.start();
			}

		});
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty code only shows a toast and makes no request.
				if (!ed_code.getText().toString().equals("")) {
					new Thread() {
						public void run() {
							// type=5 submits the code with the address and member id; handler
							// treats a reply of exactly "1" as success.
							StringBuffer result1 = httpget
									.getArray("/Api/CheckInfo.ashx?type=5&key="
											+ encodeParam(ed_code.getText().toString())
											+ "&email="
											+ encodeParam(BindingEmail2.this.getIntent()
													.getStringExtra("phonenum"))
											+ "&mid=" + encodeParam(name));
							Message msg = Message.obtain();
							msg.obj = result1.toString();
							handler.sendMessage(msg);

						};
					}.start();
				} else {
					Toast.makeText(getApplicationContext(), "请输入验证码",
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
				// The title bar is taken as 50 dp minus 5 px, so at density 2.0 it is 95 px; the
				// popup is placed that far below the status bar.
				int titleBarHeight = (int) (50 * BindingEmail2.this.getResources()
						.getDisplayMetrics().density - 5);
				int dftWidth = getWindowManager().getDefaultDisplay().getWidth();
				LinearLayout layout = (LinearLayout) v
						.findViewById(R.id.linearLayout);
				layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int width = layout.getMeasuredWidth();
				// The x offset centres the menu: a 1080 px screen with a 400 px menu gives
				// (1080-400)/2 = 340.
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
						// Without a login flag, the user is sent to UserLogin with a "mall" marker
						// extra instead of opening the target screen.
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

	/**
	 * String.valueOf turns null into the text "null" before encoding. UTF-8 is always supported,
	 * so the raw fallback is not reached in practice.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	/**
	 * Counts down once a second after a one-second delay. From 60, tick 60 shows 0, and tick 61
	 * finds recLen below 1, cancels the timer, resets to 60 and reopens the button.
	 */
	private void sendtime() {
		if (recLen > 0) {
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					getPW.setClickable(false);
					runOnUiThread(new Runnable() { // UI thread
						@Override
						public void run() {
							if (recLen < 1) {

								getPW.setText("再次获取 ");
								timer.cancel();
								recLen = 60;
								send = true;
								getPW.setClickable(true);
							} else {
								recLen--;
								getPW.setText(recLen + "秒后可再次获取");
							}

						}
					});
				}
			};
			timer.schedule(task, 1000, 1000);
		}

	}

	Handler handler = new Handler() {
		/**
		 * 
		 * 在这里处理接收到的消息
		 */
		public void handleMessage(Message msg) {
			// A reply of "1" means the email is bound, and this screen closes. Any other reply
			// also opens SafeManager but leaves this screen open.
			if (msg.obj.equals("1")) {
				Toast.makeText(BindingEmail2.this, "邮箱绑定成功", Toast.LENGTH_SHORT)
						.show();
				startActivity(new Intent(getApplicationContext(),
						SafeManager.class));
				finish();
			} else {
				Toast.makeText(BindingEmail2.this, "输入的验证码有误，邮箱绑定失败",
						Toast.LENGTH_SHORT).show();
				startActivity(new Intent(getApplicationContext(),
						SafeManager.class));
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

			// Only a reply equal to the getnum extra re-runs getData; any other reply changes
			// nothing.
			if (getnum.equals(msg.obj)) {
				getData();
			}

			super.handleMessage(msg);
		}
	};
}
