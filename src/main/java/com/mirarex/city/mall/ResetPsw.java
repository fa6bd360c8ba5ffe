/*
 * Lets a user choose a new login password. The commit button validates the two typed entries, then
 * commit posts the change on a background thread, and handler reacts to the server's reply on the
 * main thread. The account comes from the "name" Intent extra, and the old password is sent as the
 * fixed value "cancelold" rather than anything typed. A "200" return opens UserLogin and closes
 * this screen; any other return only shows a failure toast. The title bar's more control opens the
 * same four-entry navigation popup, and each entry finishes this activity.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *修改用户密码啊 */public class ResetPsw extends Activity {

	private HttpConn http = new HttpConn();
	/**
	 * Kept as a field because the click listener writes it on the main thread and the worker
	 * thread in commit reads it afterwards.
	 */
	private String psw;
	private String psw_again;
	/**
	 * Checked with String.contains, so a password is rejected when it occurs anywhere inside this
	 * concatenation, not only when it equals a whole entry: "123456", and any other
	 * 6-to-20-character run taken from it, counts as too simple.
	 */
	private String simplePasswords = "123456123456789111111520131412345678123123password";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resetpsw);

		initLayout();
	}

	private void initLayout() {
		findViewById(R.id.back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ResetPsw.this.finish();
			}
		});

		((LinearLayout) findViewById(R.id.more))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						LayoutInflater mLayoutInflater = LayoutInflater
								.from(getApplicationContext());
						View popupview = mLayoutInflater.inflate(
								R.layout.window_short, null);
						final PopupWindow popupWindow = new PopupWindow(
								popupview, LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						popupWindow.setBackgroundDrawable(new BitmapDrawable());
						popupWindow.setFocusable(true);
						Rect frame = new Rect();
						ResetPsw.this.getWindow().getDecorView()
								.getWindowVisibleDisplayFrame(frame);
						// Places the popup about 50 dp below the top of the visible frame, less 5
						// px; density 2.0 gives 95 px, and density 1.5 gives 70 after truncation.
						int yOffset = (int) (-5 + 50 * ResetPsw.this
								.getResources().getDisplayMetrics().density);
						int width = ResetPsw.this.getWindowManager()
								.getDefaultDisplay().getWidth();
						// Without this measure call the inner layout's measured width read next
						// would still be 0, and xPos would become half the screen width.
						popupview.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
						int layoutWidth = ((LinearLayout) popupview
								.findViewById(R.id.linearLayout))
								.getMeasuredWidth();
						int xPos = (width - layoutWidth) / 2;
						popupWindow.showAtLocation(
								(View) ResetPsw.this.findViewById(R.id.user_login),
								Gravity.TOP, xPos, frame.top + yOffset);

						LinearLayout menu1 = (LinearLayout) popupview
								.findViewById(R.id.menu1);
						LinearLayout menu2 = (LinearLayout) popupview
								.findViewById(R.id.menu2);
						LinearLayout menu3 = (LinearLayout) popupview
								.findViewById(R.id.menu3);
						LinearLayout menu4 = (LinearLayout) popupview
								.findViewById(R.id.menu4);

						// 首页
						menu1.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								ResetPsw.this
										.startActivity(new Intent(
												getApplicationContext(),
												MainActivity.class));
								ResetPsw.this.finish();
							}
						});

						// 我的商城
						menu2.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								boolean islogin = PreferenceManager
										.getDefaultSharedPreferences(
												getApplicationContext())
										.getBoolean("islogin", false);
								if (islogin) {
									ResetPsw.this
											.startActivity(new Intent(
													getApplicationContext(),
													MallActivity.class));
								} else {
									Intent intent = new Intent(
											getApplicationContext(),
											UserLogin.class);
									intent.putExtra("mall", "");
									ResetPsw.this.startActivity(intent);
								}
								ResetPsw.this.finish();
							}
						});

						// 购物车
						menu3.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								boolean islogin = PreferenceManager
										.getDefaultSharedPreferences(
												getApplicationContext())
										.getBoolean("islogin", false);
								if (islogin) {
									ResetPsw.this
											.startActivity(new Intent(
													getApplicationContext(),
													CartActivity2.class));
								} else {
									Intent intent = new Intent(
											getApplicationContext(),
											UserLogin.class);
									intent.putExtra("cart", "");
									ResetPsw.this.startActivity(intent);
								}
								ResetPsw.this.finish();
							}
						});

						// 实体商城
						menu4.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								ResetPsw.this
										.startActivity(new Intent(
												getApplicationContext(),
												EntityshopActivity.class));
								ResetPsw.this.finish();
							}
						});
					}
				});
		
		findViewById(R.id.commit).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				psw = ((TextView)findViewById(R.id.psw)).getText().toString();
				psw_again = ((TextView)findViewById(R.id.psw_again)).getText().toString();
				
				// Computed before the emptiness test; an empty psw would also give true, but the
				// branch below reports empty input first.
				boolean judge = simplePasswords.contains(psw);

				// Checks run in a fixed order: both fields non-empty, both 6 to 20 characters, psw
				// not in the simple list, then equality. A short password is therefore reported as
				// a length error even when the two entries also differ. Only psw is checked
				// against the list, which is enough because commit needs both to be equal.
				if (!"".equals(psw)&&!"".equals(psw_again)) {
					if (psw.length()<=20&&psw.length()>=6&&psw_again.length()<=20&&psw_again.length()>=6) {
						if (judge) {
							Toast.makeText(getApplicationContext(), "密码过于简单,请重试", Toast.LENGTH_SHORT).show();
						}else {
							if (psw.equals(psw_again)) {
								commit();
							}else {
								Toast.makeText(getApplicationContext(), "两次输入密码不一致", Toast.LENGTH_SHORT).show();
							}
						}
					}else {
						Toast.makeText(getApplicationContext(), "请输入6-20位密码", Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(getApplicationContext(), "新密码不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Sends the request from a new Thread and reports back only through handler, since views and
	 * toasts must be touched on the main thread.
	 */
	protected void commit() {
		new Thread() {
			public void run() {
				StringBuffer result = http.postArray("/api/updateloginpwd",
						"MemLoginID="
						+ encodeParam(ResetPsw.this.getIntent().getStringExtra("name"))
						+ "&oldPwd=cancelold" + "&newPwd=" + encodeParam(psw));

				Message msg = Message.obtain();
				try {
					// If the body is not JSON with a "return" string, the exception is printed and
					// what stays 0. handler then matches no case, so the user sees no feedback.
					msg.obj = new JSONObject(result.toString()).getString("return");
					msg.what = 1;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				handler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * String.valueOf turns a null into the text "null" before encoding, so a missing "name" extra
	 * is sent as that word. UTF-8 is always supported by the Java platform, so the raw-value
	 * fallback is not reached in practice.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	/**
	 * 来自更新用户登录密码的return,whatis 1
	 */
	Handler handler = new Handler() {
		// Only what 1 is handled. The comparison is called on the "200" literal, so a null obj
		// counts as failure instead of throwing.
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1: {
				if ("200".equals(msg.obj)) {
					Toast.makeText(getApplicationContext(), "密码修改成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(getApplicationContext(), UserLogin.class);
					ResetPsw.this.startActivity(intent);
					ResetPsw.this.finish();
				} else {
					Toast.makeText(getApplicationContext(), "密码修改失败", Toast.LENGTH_SHORT).show();
				}

			}
				break;
			}
		};
	};
}
