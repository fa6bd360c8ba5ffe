/*
 * Logs a user in to the mall, either with a username and password posted to the server or through
 * QQ, Wechat or Sina Weibo via ShareSDK. It records the outcome in the default SharedPreferences
 * and then forwards to the cart or mall screen named by an intent extra. With a password, the
 * login thread posts the credentials and, on return code 200 or 201, starts getUserInfo with kind
 * 1 and finishes; any other outcome reaches `handler`. For a third-party login, the listener
 * callbacks post codes to handler1, and onComplete calls update, which leads to getUserInfo with
 * kind 2 and code 5 or 6. The fields pBar, type and name carry state between the click handlers,
 * the callbacks and the handlers.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.mirarex.city.mall.util.HttpConn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLogin extends Activity implements PlatformActionListener {
	/**
	 * A single connection helper shared by the login thread, update and every getUserInfo thread.
	 */
	private HttpConn httpget = new HttpConn();
	/**
	 * Progress dialog, created by the login click or by handler1 code 3; `handler` and code 6
	 * dismiss it.
	 */
	private Dialog pBar;
	/**
	 * Holds the account's "PayPwd" value, which is mirrored into preferences under "PayPW"; it is
	 * set to an empty string when the lookup fails.
	 */
	private String PayPW = "";
	private Dialog dialog;
	private String name;
	/**
	 * Stays -1 until a third-party button is pressed; then it is 0 for QQ, 1 for Wechat or 2 for
	 * Sina, and update sends it as the type query parameter.
	 */
	private int type = -1;

	/**
	 * Handles only password-login failures: a return code other than 200 or 201, or a response
	 * that is not valid JSON. It ignores msg.what.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			pBar.dismiss();
			Toast.makeText(UserLogin.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
			super.handleMessage(msg);

		}

	};

	/**
	 * Main-thread dispatcher for the codes sent by getUserInfo (0, 1, 5, 6), onCancel (2),
	 * onComplete (3) and onError (4).
	 */
	Handler handler1 = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				// Code 0 means the account lookup after a password login failed, so any stored pay
				// password is cleared.
				PayPW = "";
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editor.putString("PayPW", PayPW);
				editor.commit();

				break;

			case 1:
				try {
					// Code 1 carries the account JSON from a password login; only the pay password
					// is saved here, because the login thread already stored name and islogin.
					PayPW = ((JSONObject) msg.obj).getString("PayPwd");
				} catch (JSONException e) {
					PayPW = "";
					e.printStackTrace();
				}

				SharedPreferences.Editor editor1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

				editor1.putString("PayPW", PayPW);
				editor1.commit();
				break;
			case 2:
				Toast.makeText(UserLogin.this, "取消授权！", Toast.LENGTH_SHORT).show();
				break;

			case 3:
				// Code 3 arrives as soon as a platform returns user info, so the progress dialog
				// shows while update talks to the server.
				pBar = new Dialog(UserLogin.this, R.style.dialog);
				pBar.setContentView(R.layout.progress);
				pBar.show();
				break;
			case 4:
				Toast.makeText(UserLogin.this, "授权出错！", Toast.LENGTH_SHORT).show();
				break;
			case 5:
				try {
					// Code 5 finishes a third-party login; the stored name is the member ID that
					// update read from the server, not the platform nickname.
					PayPW = ((JSONObject) msg.obj).getString("PayPwd");
				} catch (JSONException e) {
					PayPW = "";
					e.printStackTrace();
				}

				SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

				editor2.putString("PayPW", PayPW);
				editor2.putBoolean("islogin", true);
				editor2.putString("name", name);
				editor2.commit();

				// The "cart" and "mall" extras are set by the menu entries when the user is not
				// logged in. Both are checked independently, and the caller receives result code
				// 3.
				if (getIntent().getStringExtra("cart") != null) {
					startActivity(new Intent(getApplicationContext(), CartActivity2.class));
				}

				if (getIntent().getStringExtra("mall") != null) {
					startActivity(new Intent(getApplicationContext(), MallActivity.class));
				}

				setResult(3, getIntent());
				finish();
				break;
			case 6:
				// Code 6 dismisses the dialog opened by code 3 and reports a failed third-party
				// login.
				pBar.dismiss();
				Toast.makeText(UserLogin.this, "登录失败", Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.userlogin);

		// Initialises ShareSDK before any button listener calls getPlatform.
		ShareSDK.initSDK(this);
	}

	protected void onResume() {
		// Listeners are rebuilt and the network is rechecked on every resume; the retry button in
		// getNetwork calls onResume again to repeat both.
		initLayout();
		getNetwork();
		super.onResume();
	}

	private void getNetwork() {
		// With no active network at all, a retry/settings dialog is shown; an inactive but present
		// network only produces a toast.
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			if (!mNetworkInfo.isConnected()) {
				Toast.makeText(getApplicationContext(), "网络不通", Toast.LENGTH_SHORT).show();
			}
		} else {
			dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(R.layout.dialog_internet);
			dialog.getWindow().setGravity(Gravity.CENTER);
			Button ok = (Button) dialog.findViewById(R.id.ok);
			ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					onResume();
				}

			});
			Button no = (Button) dialog.findViewById(R.id.no);
			no.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivity(intent);
				}

			});
			dialog.show();
		}
	}

	/**
	 * Sets the title, back and menu popup, the three third-party buttons, and the forget, register
	 * and login actions.
	 */
	public void initLayout() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("登录");
		LinearLayout back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		LinearLayout more = (LinearLayout) findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
				View toolBar = layoutInflater.inflate(R.layout.window_short, null);
				final PopupWindow window = new PopupWindow(toolBar, WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT);
				window.setBackgroundDrawable(new BitmapDrawable());
				window.setFocusable(true);
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// The popup is placed 50dp minus 5px below the top of the visible frame; for
				// example, with density 2.0 and frame.top 50 this gives 50 + (int)(100 - 5) = 145.
				int yPos = frame.top
						+ (int) ((50 * getResources().getDisplayMetrics().density) - 5);
				int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
				// Measuring the unattached view first gives getMeasuredWidth a value, so the popup
				// can be centred: with a 1080 screen and a 400 popup, x = (1080 - 400) / 2 = 340.
				toolBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int pop_width = ((LinearLayout) toolBar.findViewById(R.id.linearLayout)).getMeasuredWidth();
				window.showAtLocation((View) findViewById(R.id.user_login), Gravity.TOP, (screenWidth - pop_width) / 2, yPos);
				LinearLayout menu1 = (LinearLayout) toolBar.findViewById(R.id.menu1);
				menu1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						startActivity(new Intent(getApplicationContext(), MainActivity.class));
						finish();
					}
				});
				LinearLayout menu2 = (LinearLayout) toolBar.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						SharedPreferences userInfo = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						boolean isLogin = userInfo.getBoolean("islogin", false);
						if (isLogin) {
							startActivity(new Intent(getApplicationContext(), MallActivity.class));
						} else {
							// When not logged in, this screen is reopened with the "mall" extra,
							// so a successful login forwards to the mall.
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						finish();
					}
				});
				LinearLayout menu3 = (LinearLayout) toolBar.findViewById(R.id.menu3);
				menu3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						SharedPreferences userInfo = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						boolean isLogin = userInfo.getBoolean("islogin", false);
						if (isLogin) {
							startActivity(new Intent(getApplicationContext(), CartActivity2.class));
						} else {
							// Same as the mall entry, but the "cart" extra sends the user on to
							// the cart after login.
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						finish();
					}
				});
				LinearLayout menu4 = (LinearLayout) toolBar.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						startActivity(new Intent(getApplicationContext(), EntityshopActivity.class));
						finish();
					}
				});
			}
		});

		ImageButton imagebutton1 = (ImageButton) findViewById(R.id.imagebutton1);
		imagebutton1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Platform qq = ShareSDK.getPlatform(QQ.NAME);
				qq.SSOSetting(false);
				qq.setPlatformActionListener(UserLogin.this);
				// Requests the current user's info; only the ACTION_USER_INFOR completion in
				// onComplete goes on to the server check.
				qq.showUser(null);
				type = 0;
			}

		});
		ImageButton imagebutton2 = (ImageButton) findViewById(R.id.imagebutton2);
		imagebutton2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
				wechat.SSOSetting(false);
				wechat.setPlatformActionListener(UserLogin.this);
				// Wechat is authorised and then asked for user info, so onComplete is called for
				// both, and the authorisation result is dropped there.
				wechat.authorize();
				wechat.showUser(null);
				type = 1;
			}

		});
		ImageButton imagebutton3 = (ImageButton) findViewById(R.id.imagebutton3);
		imagebutton3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
				sina.SSOSetting(true);
				sina.setPlatformActionListener(UserLogin.this);
				sina.showUser(null);
				type = 2;
			}

		});

		findViewById(R.id.forget).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), ForgetPsw.class));
				finish();
			}
		});
		findViewById(R.id.register).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), UserRegister.class));
			}
		});
		final EditText name = (EditText) findViewById(R.id.name);
		final EditText pwd = (EditText) findViewById(R.id.pwd);
		Button login = (Button) findViewById(R.id.login);
		login.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String username = name.getText().toString();
				final String password = pwd.getText().toString();
				// Blocks the request when either field is empty; whitespace-only input still
				// passes.
				if (username.equals("") || password.equals("")) {
					Toast.makeText(getApplicationContext(), "请输入用户名和密码", Toast.LENGTH_SHORT).show();
				} else {
					pBar = new Dialog(UserLogin.this, R.style.dialog);
					pBar.setContentView(R.layout.progress);
					pBar.show();
					Thread thread = new Thread() {
						public void run() {
							// Form body with both fields URL-encoded; RememberMe is always sent as
							// true.
							String str = "MemLoginID=" + encodeParam(username) + "&Pwd=" + encodeParam(password) + "&RememberMe=true";
							StringBuffer result = httpget.postArray("/api/account/login", str);
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(result.toString());
								if (jsonObject.getString("return").equals("200") || jsonObject.getString("return").equals("201")) {
									// The account lookup runs on its own thread; its code 1 or 0
									// only updates the pay password and does not hold up the
									// finish below.
									getUserInfo(username, 1);
									SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
											.edit();
									editor.putString("name", username);
									editor.putString("pwd", password);
									editor.putBoolean("islogin", true); // 是否登陆
									editor.commit();
									if (getIntent().getStringExtra("cart") != null) {
										startActivity(new Intent(getApplicationContext(), CartActivity2.class));
									}

									if (getIntent().getStringExtra("mall") != null) {
										startActivity(new Intent(getApplicationContext(), MallActivity.class));
									}

									setResult(3, getIntent());
									finish();
								} else {
									Message msg = Message.obtain();
									// Any other return code (for example "401") is treated as a
									// wrong username or password.
									handler.sendMessage(msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// A response body that is not JSON is also reported as a wrong
								// username or password.
								handler.sendMessage(Message.obtain());
							}
						}
					};
					thread.start();
				}
			}
		});
	}

	/**
	 * 第三方 登录
	 * 
	 * @param openId
	 * @param usename
	 */
	public void update(final String openId, final String usename, final int type) {
		// The server returns either "417" for failure or the member login ID in "return"; for
		// example, openId "a b" is sent as "a+b".
		StringBuffer result = httpget.getArray("/api/ThreeLoginCheck2?LogingId=" + encodeParam(openId) + "&type=" + type + "&nickName=" + encodeParam(usename));
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(result.toString());
			name = jsonObject.getString("return");
			if (name.equals("417")) {
				handler1.sendEmptyMessage(6);
			} else {
				// Kind 2 makes getUserInfo report through code 5 (success) or 6 (failure).
				getUserInfo(name, 2);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler1.sendEmptyMessage(6);
		}
	}

	/**
	 * 获取数据
	 * 
	 * @param name
	 */
	public void getUserInfo(final String name, final int kind) {
		// Fetches the account object under "AccoutInfo" on a new thread and reports to handler1;
		// the message code depends on kind and success.
		Thread thread = new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray("/api/account/" + name);
				JSONObject jsonObject;
				Message msg = Message.obtain();
				try {
					jsonObject = new JSONObject(result.toString());
					jsonObject = jsonObject.getJSONObject("AccoutInfo");
					if (kind == 1) {
						msg.obj = jsonObject;
						msg.what = 1;
					} else {
						msg.obj = jsonObject;
						msg.what = 5;
					}
				} catch (JSONException e) {
					msg.obj = "";
					// On failure, kind 1 maps to 0 (clear the pay password) and kind 2 maps to 6
					// (dismiss progress and show an error).
					msg.what = kind == 1 ? 0 : 6;
					e.printStackTrace();
				}
				handler1.sendMessage(msg);
			}
		};
		thread.start();
	}

	/**
	 * UTF-8 URL-encodes a query value, for example "a&b" becomes "a%26b"; null becomes the text
	 * "null", and the raw value is returned if the encoding is unsupported.
	 */
	private static String encodeParam(String value) {
		if (value == null) {
			return String.valueOf(value);
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Sets islogin and autologin, then forwards by the same "cart" and "mall" extras with result
	 * code 3.
	 */
	public void loginSuccess() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		editor.putBoolean("islogin", true);
		editor.putBoolean("autologin", true);
		editor.commit();
		if (getIntent().getStringExtra("cart") != null) {
			startActivity(new Intent(getApplicationContext(), CartActivity2.class));
		}

		if (getIntent().getStringExtra("mall") != null) {
			startActivity(new Intent(getApplicationContext(), MallActivity.class));
		}

		setResult(3, getIntent());
		finish();
	}

	/**
	 * Called when the user cancels platform authorisation; code 2 shows a toast on the main
	 * thread.
	 */
	@Override
	public void onCancel(Platform plat, int action) {
		Message message = Message.obtain();
		message.what = 2;
		handler1.sendMessage(message);
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> hashmap) {
		if (action != Platform.ACTION_USER_INFOR) {// 微信授权后还会返回用户信息，只登录一次
			return;
		}
		Message message = Message.obtain();
		message.what = 3;
		handler1.sendMessage(message);
		// The platform's stored user ID and name become the openId and nickname sent to the
		// server.
		String openId = plat.getDb().getUserId();
		String usename = plat.getDb().getUserName();
		update(openId, usename, type);
		// Runs only after update returns, clearing the platform's stored authorisation.
		plat.removeAccount();
	}

	/**
	 * Any platform error is reported only as code 4; the Throwable is not used.
	 */
	@Override
	public void onError(Platform plat, int action, Throwable t) {
		Message message = Message.obtain();
		message.what = 4;
		handler1.sendMessage(message);
	}
}
