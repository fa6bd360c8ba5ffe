/*
 * Runs a password-recovery screen that verifies a user by a code sent to either a phone number or
 * an email address, then opens ResetPsw with the user name. The send button picks the channel by
 * whether the contact field contains '@', requests a code on a worker thread and starts a
 * 60-second countdown that blocks resending. The next button runs a chain of server checks on
 * worker threads, each posting its result to the handler, which starts the next step: checkPhone,
 * then the user-exists check, then checkKey, then the code check that opens ResetPsw. The email
 * path skips the middle steps and goes from checkEmail straight to the code check. A popup menu in
 * the title bar jumps to other screens, sending users who are not logged in to UserLogin first.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ForgetPsw extends Activity {
	private HttpConn http = new HttpConn();
	private String name;
	private String phone;
	private String key;
	private TextView getCode;
	/**
	 * Seconds left before another code may be requested; sendtime counts it down and puts it back
	 * to 60 when it runs out.
	 */
	private int recLen = 60;
	boolean pipei = true;
	/**
	 * Set by the first send attempt, even one whose input fails validation; the next button
	 * refuses to proceed until it is true.
	 */
	private Boolean send = false;
	/**
	 * Guards the send button: cleared when a send starts, restored on invalid input or when the
	 * countdown ends.
	 */
	private boolean sendMessage = true;
	/**
	 * Runs on the main thread and receives worker results by msg.what: 1 user exists, 2 code sent,
	 * 3 code checked, 4 phone bound, 5 email bound.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Compares the "return" field of the user-exists response; any value other than
				// "true" or "false" is ignored.
				if (msg.obj.equals("false")) {
					Toast.makeText(ForgetPsw.this, "用户名不存在", Toast.LENGTH_SHORT).show();
				} else if (msg.obj.equals("true")) {
					checkKey();
				}
				break;
			case 3:
				// Any response text other than "1", for either channel, counts as a wrong code.
				if (msg.obj.equals("1")) {
					Intent it = new Intent(getApplicationContext(), ResetPsw.class);
					it.putExtra("name", name);
					startActivity(it);
					finish();
				} else {
					Toast.makeText(ForgetPsw.this, "验证码输入有误", Toast.LENGTH_SHORT).show();
				}
				break;
			case 4:
				// On "1" the phone belongs to the user, so the chain goes on to check that the
				// user name exists, whose answer comes back as case 1.
				if ("1".equals(msg.obj)) {

					pipei = true;
					new Thread() {
						public void run() {
							Message msg = Message.obtain();
							try {
								StringBuffer str_json = http.getArray("/api/account/userexist/"
										+ name);
								JSONObject jsonObject = new JSONObject(str_json.toString());
								msg.obj = jsonObject.getString("return");
								msg.what = 1;
								handler.sendMessage(msg);
							} catch (Exception e) {
								msg.what = 0;
								e.printStackTrace();
							}
						}
					}.start();

				} else {
					pipei = false;
					Toast.makeText(ForgetPsw.this, "该用户未绑定手机号或者该手机号不是该用户绑定的手机号", Toast.LENGTH_SHORT).show();
				}
				break;
			case 5:
				// Only shows a message on mismatch; the email path's code check is started from
				// the next button, not from here.
				if (msg.obj.toString().equals("1")) {

					pipei = true;

				} else {
					pipei = false;
					Toast.makeText(getApplicationContext(), "该用户未绑定邮箱或者该邮箱不是该用户绑定的邮箱", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				// Only failure is reported; a "1" response is silent because the countdown is
				// already running.
				if (!msg.obj.equals("1")) {
					Toast.makeText(ForgetPsw.this, "验证码发送失败", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgetpsw);
		initLayout();
	}

	private void initLayout() {
		((TextView) findViewById(R.id.title)).setText("忘记密码");
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ForgetPsw.this.finish();
			}
		});
		((LinearLayout) findViewById(R.id.more)).setOnClickListener(new View.OnClickListener() {
			// 点击浮动菜单
			@Override
			public void onClick(View v) {

				LayoutInflater mLayoutInflater = LayoutInflater.from(getApplicationContext());
				View mPopUpView = mLayoutInflater.inflate(R.layout.window_short, null);
				final PopupWindow mPopUpWindow = new PopupWindow(mPopUpView, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				mPopUpWindow.setBackgroundDrawable(new BitmapDrawable());
				mPopUpWindow.setFocusable(true);
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// Vertical offset below the visible frame's top: 50 dp less 5 px, so at density
				// 2.0 this is 95 px.
				int yValue = (int) ((50 * getResources().getDisplayMetrics().density) - 5);
				int phoneWidth = getWindowManager().getDefaultDisplay().getWidth();
				// The popup content is measured with no constraints so the width read next holds a
				// value before the window is shown; it centres the popup, e.g. (1080 - 300) / 2 =
				// 390 px.
				mPopUpView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int width = ((LinearLayout) mPopUpView.findViewById(R.id.linearLayout)).getMeasuredWidth();
				mPopUpWindow.showAtLocation((View) findViewById(R.id.user_login), Gravity.TOP,
						(phoneWidth - width) / 2, frame.top + yValue);

				((LinearLayout) mPopUpView.findViewById(R.id.menu1))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								startActivity(new Intent(getApplicationContext(), MainActivity.class));
								finish();
							}
						});

				((LinearLayout) mPopUpView.findViewById(R.id.menu2))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								SharedPreferences mySharedPreferences = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext());
								// Reads the stored login flag, which defaults to false; without it
								// the user goes to UserLogin with a "mall" extra instead.
								boolean islogin = mySharedPreferences.getBoolean("islogin", false);
								if (islogin) {
									startActivity(new Intent(getApplicationContext(), MallActivity.class));

								} else {
									Intent it = new Intent(getApplicationContext(), UserLogin.class);
									it.putExtra("mall", "");
									startActivity(it);
								}
								finish();
							}
						});
				((LinearLayout) mPopUpView.findViewById(R.id.menu3))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								SharedPreferences mySharedPreferences = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext());
								boolean islogin = mySharedPreferences.getBoolean("islogin", false);
								if (islogin) {

									startActivity(new Intent(getApplicationContext(), CartActivity2.class));

								} else {
									Intent it = new Intent(getApplicationContext(), UserLogin.class);
									it.putExtra("cart", "");
									startActivity(it);
								}
								finish();
							}
						});
				((LinearLayout) mPopUpView.findViewById(R.id.menu4))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startActivity(new Intent(getApplicationContext(), EntityshopActivity.class));
								finish();
							}
						});

			}
		});

		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps made while a request or countdown is running do nothing.
				if(sendMessage){
					send = true;
					sendMessage = false;
					phone = ((TextView) findViewById(R.id.phone)).getText().toString();
					// One field holds either a phone number or an email address; '@' selects the
					// email branch.
					if (!phone.contains("@")) {
						if (BindingPhone.isMobileNO(phone) && !"".equals(phone)) {
							//发送验证码
							new Thread() {
								public void run() {
									StringBuffer str_json = http.getArray("/Api/CheckInfo.ashx?type=2&mobile=" + phone);
									// Called from the worker thread after the request returns, so
									// the countdown starts whatever the server answered.
									sendtime();
									Message msg = Message.obtain();
									msg.obj = str_json.toString();
									msg.what = 2;
									handler.sendMessage(msg);
								}
							}.start();
							
	
						} else {
							sendMessage = true;
							Toast.makeText(getApplicationContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
						}
					} else {
						// Accepts letters, digits, '_', '.' and '-' before '@', then one or more
						// dot-terminated domain labels and an alphanumeric ending.
						String email_zhengze = "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";
						if (phone.matches(email_zhengze) && !"".equals(phone)) {

							// The email request also sends the user name, so it is read here; the
							// phone request needs only the number.
							name = ((TextView) findViewById(R.id.name)).getText().toString();
							new Thread() {
								public void run() {
									StringBuffer str_json2 = http
											.getArray("/Api/CheckInfo.ashx?type=4&Email="
													+ phone + "&mid=" + name);
									sendtime();
									Message msg = Message.obtain();
									msg.obj = str_json2.toString();
									msg.what = 5;
									handler.sendMessage(msg);
								}
							}.start();
						} else {
							sendMessage = true;
							Toast.makeText(getApplicationContext(), "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Name and contact are read again here, so edits made after sending are what get
				// checked.
				if(send){
				name = ((TextView) findViewById(R.id.name)).getText().toString();
				phone = ((TextView) findViewById(R.id.phone)).getText().toString();
				if (!"".equals(name) && !"".equals(phone)) {
					if (!phone.contains("@")) {
						checkPhone();
					} else {
						checkEmail();
					}
				} else
					Toast.makeText(getApplicationContext(), "请输入用户名和手机号", Toast.LENGTH_SHORT).show();
				}else
				Toast.makeText(getApplicationContext(), "请发送验证码", Toast.LENGTH_SHORT).show();
			}
		});

	}


	/**
	 * Sends the typed code with the email and user name to the server; the reply text goes to case
	 * 3. An empty code only shows a prompt.
	 */
	protected void checkEmail() {
		key = ((TextView) findViewById(R.id.check)).getText().toString();
		if (!"".equals(key)) {
			new Thread() {
				public void run() {
					StringBuffer str_json1 = http.getArray("/Api/CheckInfo.ashx?type=5&key=" + key
							+ "&email=" + phone + "&mid=" + name);
					Message msg = Message.obtain();
					msg.what = 3;
					msg.obj = str_json1.toString();
					handler.sendMessage(msg);
				}
			}.start();
		} else
			Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Asks the server whether the phone number is bound to the user name and posts the
	 * "returnstate" field as case 4; on a network or JSON error nothing is posted, so the screen
	 * just stays put.
	 */
	protected void checkPhone() {
		new Thread() {
			public void run() {
				Message msg = Message.obtain();
				try {
					StringBuffer str_json = http.getArray("/api/checkinfomobile.ashx"
							+ "?mobile=" + phone + "&memid=" + name + "&type=mobilecheck");
					JSONObject jsonObject = new JSONObject(str_json.toString());
					msg.obj = jsonObject.getString("returnstate");
					msg.what = 4;
					handler.sendMessage(msg);
				} catch (Exception e) {
					msg.what = 0;
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Last step of the phone chain: sends the typed code with the phone and user name and posts
	 * the server's reply as case 3.
	 */
	protected void checkKey() {
		key = ((TextView) findViewById(R.id.check)).getText().toString();
		if (!"".equals(key)) {
			final Message msg = Message.obtain();
			if (!phone.contains("@")) {
				new Thread() {
					public void run() {
						StringBuffer str_json1 = http.getArray("/Api/CheckInfo.ashx?type=3&key=" + key
								+ "&mobile=" + phone + "&memloginid=" + name);
						msg.obj = str_json1.toString();
						msg.what = 3;
						handler.sendMessage(msg);
					}
				}.start();
			} else {
				msg.obj = 1;
				msg.what = 3;
				handler.sendMessage(msg);
			}
		} else
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
	}
	/**
	 * 等待发送  
	 */
	private void sendtime(){
		// Each call makes a new Timer ticking once a second after a one-second delay; the recLen
		// check only stops it from starting with nothing left to count.
		if (recLen > 0) {

			Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					 getCode = (TextView) findViewById(R.id.send);
					 getCode.setClickable(false);
					runOnUiThread(new Runnable() {
						public void run() {
							// Trace from 60: the first tick shows 59 and the sixtieth shows 0,
							// then the next tick restores the text, cancels the timer and
							// re-enables sending, about 61 seconds after the start.
							if (recLen < 1) {
								getCode.setText("再次获取 ");
								timer.cancel();
								recLen = 60;
								getCode.setClickable(true);
								sendMessage = true;
							} else {

								recLen--;
								getCode.setText( recLen + "秒后可再次获取");
							}

						}
					});

				}
			};
			timer.schedule(task, 1000, 1000);

		}
	}


}
