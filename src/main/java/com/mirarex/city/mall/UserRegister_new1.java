/*
 * Runs a phone-number sign-up screen. The send link first asks the server whether the typed mobile
 * number may be used, then requests an SMS code and starts a 60-second countdown that blocks
 * resending. The register button asks the server to check the code against the phone and login
 * name; on a "1" reply, register1() posts the login name, password and phone to the registration
 * endpoint. Worker threads make every HTTP call and pass each reply as a Message to one of the two
 * Handlers, which run on the main thread and trigger the next step. A "202" registration reply
 * stores the credentials and a login flag in default preferences and opens MallActivity.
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
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class UserRegister_new1 extends Activity {
	private EditText edittext1;
	private EditText edittext2;
	private Button button;
	private String name;
	private HttpConn httpget = new HttpConn();
	private String pwd;
	private Dialog dialog;
	private String key;
	private String phone;
	private Boolean check = true;
	private CheckBox checkBox;
	private Dialog pBar;
	private TextView send;
	private TextView getCode;
	// 剩余时间
	private int recLen = 60;
	private String simplePasswords = "123456123456789111111520131412345678123123password";
	/**
	 * 是否可以发送短信
	 */
	private boolean sendMessage = true;

	/**
	 * Receives the CheckInfo replies: what=1 is the SMS send result, what=2 is the code check from
	 * the register button or register(), and what=3 is the phone availability check. The Handler
	 * is created on the main thread, so its cases can touch views and show toasts.
	 */
	Handler handler1 = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 验证码是否发送成功
			case 1:
				// Any reply other than "1" counts as a failure. sendMessage is not reset here, so
				// a failed send still waits for the countdown that send() already started.
				if (!msg.obj.equals("1")) {
					// 发送失败

					Toast.makeText(UserRegister_new1.this, "验证码发送失败", Toast.LENGTH_SHORT).show();

				}

				break;
			// 注册
			case 2:
				// 直接点击注册按钮时进度框未创建
				if (pBar != null) {
					pBar.dismiss();
				}
				if (msg.obj.equals("1")) {
					// 验证正确

					register1();

				} else {
					// 验证错误
					Toast.makeText(UserRegister_new1.this, "验证码输入有误", Toast.LENGTH_SHORT).show();
				}
				break;
			// 发送验证码
			case 3:
				// "0" means the number is already bound; resetting sendMessage lets the link be
				// tapped again at once, and any other reply goes on to request the SMS.
				if (msg.obj.equals("0")) {
					Toast.makeText(UserRegister_new1.this, "该手机号已被绑定", Toast.LENGTH_SHORT).show();
					sendMessage = true;

				} else {

					send();

				}
				break;
			default:
				break;
			}

		};
	};

	// 验证是否注册了呵护，及注册的结果
	Handler handler = new Handler() {
		// what=1 carries the "return" field from exists() and what=2 carries the one from
		// register1(); both hold the reply text as a String.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 注册
			case 1:
				// Only the exact strings "true" and "false" act; any other value is dropped with
				// no message to the user.
				if (msg.obj.equals("true")) {
					// 注册了使用

					Toast.makeText(UserRegister_new1.this, "用户已存在", Toast.LENGTH_SHORT).show();

				} else if (msg.obj.equals("false")) {
					// 没有注册
					register();

				}
				break;
			// 注册结果
			case 2:
				// "202" is the only success value. commit() writes synchronously, so the name,
				// password and islogin=true are stored before MallActivity is started and this
				// screen finishes.
				if (msg.obj.equals("202")) {
					Toast.makeText(UserRegister_new1.this, "注册成功", Toast.LENGTH_SHORT).show();
					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext()).edit();
					editor.putString("name", name);
					editor.putString("pwd", pwd);
					editor.putBoolean("islogin", true);
					editor.commit();
					startActivity(new Intent(getApplicationContext(),
							MallActivity.class));
					finish();
				} else {
					Toast.makeText(UserRegister_new1.this, "注册失败", Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Layout and listeners are set up before the network check, which only warns and never blocks
	 * the form.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register_new1);
		initLayout();
		getNetwork();

	}

	/**
	 * 网络是否连通
	 */
	private void getNetwork() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// A null active network means no connection; the dialog offers to close and stay, or to
		// open the system settings.
		if (info == null) {
			// 没有网络，提示打开设置
			dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(R.layout.dialog_internet);
			dialog.getWindow().setGravity(Gravity.CENTER);
			Button button = (Button) dialog.findViewById(R.id.ok);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					onResume();
				}
			});
			Button button1 = (Button) dialog.findViewById(R.id.no);
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivity(intent);
				}
			});
			dialog.show();
		} else {

			// A network that exists but is not connected only gets a toast; a connected one needs
			// no action.
			if (info.isConnected()) {
				// 网络通

			} else {
				// 网络不通
				Toast.makeText(getApplicationContext(), "网络不通", Toast.LENGTH_SHORT).show();

			}
		}
	}

	public void initLayout() {
		edittext1 = (EditText) findViewById(R.id.edittext1);

		edittext2 = (EditText) findViewById(R.id.edittext2);
		button = (Button) findViewById(R.id.button);

		checkBox = (CheckBox) findViewById(R.id.checkBox);

		button.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The agreement checkbox gates the code check. phone holds the number read by the
				// last tap on the send link, so it is still null if that link was never used.
				if (checkBox.isChecked()) {

					new Thread() {
						@SuppressWarnings("deprecation")
						public void run() {

							// Prepares a Looper for this worker thread so that code on it which
							// needs one, such as creating a Handler, does not throw.
							Looper.prepare();
							StringBuffer result = httpget
									.getArray("/Api/CheckInfo.ashx?type=3&key="
											+ key + "&mobile=" + phone
											+ "&memloginid=" + name);

							Message msg = Message.obtain();
							msg.obj = result.toString();
							msg.what = 2;
							handler1.sendMessage(msg);

						}

					}.start();

				} else {
					Toast.makeText(UserRegister_new1.this, "请阅读用户注册协议", Toast.LENGTH_SHORT)
							.show();

				}

			}
		});

		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new OnClickListener()

		{
			@Override
			public void onClick(View arg0) {
				finish();

			}
		});

		((LinearLayout) findViewById(R.id.more)).setOnClickListener(new OnClickListener()

		{
			@Override
			public void onClick(View arg0) {
				LayoutInflater inflater = LayoutInflater
						.from(getApplicationContext());
				View v = inflater.inflate(R.layout.window_short, null);
				final PopupWindow window = new PopupWindow(v,
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT);
				window.setBackgroundDrawable(new BitmapDrawable());

				window.setFocusable(true);

				Rect frame = new Rect();
				getWindow().getDecorView()
						.getWindowVisibleDisplayFrame(frame);

				// The top of the visible frame is the status bar height, so the popup is placed
				// just below it.
				int statusHeight = frame.top;

				float scale = getResources().getDisplayMetrics().density;
				// Converts a 50dp offset to pixels minus 5, e.g. a density of 2.0 gives 95 px, so
				// the popup opens at y = status bar + 95.
				int height = (int) (50 * scale - 5);
				v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				// Measuring with UNSPECIFIED fills in the measured width before the popup is
				// shown. Example: a 1080 px screen and a 400 px menu give a distance of 680, so
				// the x offset of 340 centres the menu horizontally.
				int distance = getWindowManager().getDefaultDisplay()
						.getWidth()
						- ((LinearLayout) v.findViewById(R.id.linearLayout))
						.getMeasuredWidth();

				// 显示窗口
				window.showAtLocation(
						(View) UserRegister_new1.this
								.findViewById(R.id.user_register),
						Gravity.TOP, distance / 2, statusHeight + height);

				((LinearLayout) v.findViewById(R.id.menu1))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(
										getApplicationContext(),
										MainActivity.class));
								
								finish();
							}
						});

				((LinearLayout) v.findViewById(R.id.menu2))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// 检查登陆
								boolean islogin = PreferenceManager
										.getDefaultSharedPreferences(
												getApplicationContext())
										.getBoolean("islogin", false);
								// The stored islogin flag picks the target; without it UserLogin
								// is opened with an empty "mall" extra. Every menu entry finishes
								// this screen after starting its target.
								if (islogin) {
									startActivity(new Intent(
											getApplicationContext(),
											MallActivity.class));
									
									
								} else {
									Intent intent = new Intent(
											getApplicationContext(),
											UserLogin.class);

									intent.putExtra("mall", "");
									startActivity(intent);

								}
								finish();
							}
						});
				((LinearLayout) v.findViewById(R.id.menu3))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// 检查登陆
								boolean islogin = PreferenceManager
										.getDefaultSharedPreferences(
												getApplicationContext())
										.getBoolean("islogin", false);
								if (islogin) {
									startActivity(new Intent(
											getApplicationContext(),
											CartActivity2.class));
									
									
								} else {
									Intent intent = new Intent(
											getApplicationContext(),
											UserLogin.class);
									intent.putExtra("cart", "");
									startActivity(intent);

								}
								finish();
							}
						});
				((LinearLayout) v.findViewById(R.id.menu4))
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(
										getApplicationContext(),
										EntityshopActivity.class));
								
								finish();
							}
						});

			}
		});

		((TextView) findViewById(R.id.agreement))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						startActivity(new Intent(getApplicationContext(),
								UserAgreement.class));

					}
				});


		send = (TextView) findViewById(R.id.send);
		send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// sendMessage is cleared before the thread starts, so extra taps do nothing until
				// a "0" reply, a rejected number or the end of the countdown sets it again.
				if (sendMessage) {
					sendMessage = false;

					// Read on the UI thread and kept in the field; send() and the registration
					// requests use this same value later.
					phone = ((TextView) findViewById(R.id.phone_num)).getText()
							.toString();

					new Thread() {
						public void run() {
							// 验证是否可以发送
							StringBuffer result = httpget
									.getArray("/Api/CheckInfo.ashx?type=1&mobile="
											+ phone + "&memloginid=aaa");
							Message msg = Message.obtain();
							msg.obj = result.toString();
							msg.what = 3;
							handler1.sendMessage(msg);

						}
					}.start();
				}

			}
		});

	}

	/**
	 * 是否含有特殊字符
	 */
	public static boolean hasSpecialCharacter(String str) {
		// find() returns true if at least one character from the class is present, whitespace
		// included. For example, "abc d" gives true and "abc_d" gives false, since the underscore
		// is not in the class.
		String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？\\s]+";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.find();// true 含有特殊字符
	}

	/**
	 * 判断用户是否存在
	 */
	public void exists() {
		// name is appended to the URL path, and the JSON "return" field goes to handler what=1. On
		// any exception, such as a non-JSON reply, no message is sent, so the screen shows
		// nothing.
		new Thread() {
			public void run() {
				try {
					StringBuffer result = httpget.getArray("/api/account/userexist/"
							+ name);
					// 判断用户是否存在,得到是否存在的状态
					JSONObject o = new JSONObject(result.toString());

					Message msg = Message.obtain();
					msg.obj = o.getString("return");
					msg.what = 1;
					handler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();

				}

			};
		}.start();

	}

	/**
	 * 发送验证时间
	 */
	private void sendtime() {

		// Runs on send()'s worker thread after the SMS request; the countdown itself only counts
		// down recLen and shows the text.
		if (recLen > 0) {
			// 操作发送按钮
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer thread; the text changes and the recLen updates are posted
					// to the UI thread.
					getCode = (TextView) findViewById(R.id.send);
					getCode.setClickable(false);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Starting from 60, ticks 1 to 60 show 59 down to 0, and the 61st tick
							// resets recLen to 60, cancels the timer and re-enables sending, about
							// 61 seconds after the start.
							if (recLen < 1) {
								getCode.setText("再次获取 ");
								timer.cancel();
								recLen = 60;
								getCode.setClickable(true);
								sendMessage = true;
							} else {
								recLen--;

								getCode.setText(recLen + "秒后可再次获取");
							}
						}
					});
				}
			};
			// First tick after one second, then one tick every second until it is cancelled.
			timer.schedule(task, 1000, 1000);

		}

	}

	protected void send() {

		// A number that fails BindingPhone.isMobileNO or is empty is rejected, and sendMessage is
		// reset so the link works again.
		if (!BindingPhone.isMobileNO(phone) || "".equals(phone)) {
			// 验证不通过提示错误消息(简单写了个Toast)
			Toast.makeText(getApplicationContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			sendMessage = true;
		} else {

			new Thread() {

				public void run() {
					// 发送验证码
					StringBuffer result = httpget
							.getArray("/Api/CheckInfo.ashx?type=2&mobile="
									+ phone);

					// The countdown starts once the request returns, whatever the reply; the reply
					// is then checked in handler1 case 1.
					sendtime();

					Message msg = Message.obtain();
					msg.obj = result.toString();
					msg.what = 1;
					handler1.sendMessage(msg);

				}
			}.start();

		}

	}

	/**
	 * Called when exists() reports that the name is free. It repeats the button's code check, but
	 * first shows the progress dialog, which handler1 case 2 dismisses.
	 */
	public void register() {

		CheckBox check = (CheckBox) findViewById(R.id.checkBox);
		if (check.isChecked()) {

			pBar = new Dialog(this, R.style.dialog);
			pBar.setContentView(R.layout.progress);
			pBar.show();

			new Thread() {
				public void run() {

					Looper.prepare();
					StringBuffer result = httpget
							.getArray("/Api/CheckInfo.ashx?type=3&key=" + key
									+ "&mobile=" + phone + "&memloginid="
									+ name);

					Message msg = Message.obtain();
					msg.obj = result.toString();
					msg.what = 2;
					handler1.sendMessage(msg);

				}
			}.start();

		} else {
			Toast.makeText(this, "请阅读用户注册协议", Toast.LENGTH_SHORT).show();

		}

	}

	/**
	 * 注册
	 */
	protected void register1() {

		// Sends name, pwd and phone as a form body and forwards the "return" field to handler
		// what=2. An exception only prints a stack trace, so no failure toast appears.
		new Thread() {
			public void run() {

				Looper.prepare();

				try {

					Message msg = Message.obtain();

					StringBuffer result = httpget.postArray(
							"/api/account/Regist",
							"MemLoginID=" + name + "&" + "Pwd=" + pwd + "&"
									+ "mobile=" + phone);
					JSONObject json = new JSONObject(result.toString());
					msg.obj = json.getString("return");
					msg.what = 2;
					handler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();

				}

			}

		}.start();

	}
}
