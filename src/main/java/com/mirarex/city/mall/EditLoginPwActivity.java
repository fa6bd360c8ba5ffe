/*
 * Lets a user change their login password. onCreate reads the stored name and password from the
 * default SharedPreferences, and getData wires up the submit button, the back button and a popup
 * navigation menu. On submit, the old password is checked against the stored copy and the new one
 * is validated locally. Then old and new passwords are posted on a background thread, and the
 * parsed "return" code comes back through handler. On "200", handler stores the new password,
 * clears islogin and finishes with result code 1. The progress dialog pBar is shown before the
 * thread starts and dismissed in handler, so the thread sends a message on both the success and
 * the parse-error path.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EditLoginPwActivity extends Activity {
	private EditText ed_pw, ed_pwnew, ed_pwrepeat;
	private Button but_edit;
	private HttpConn httpget = new HttpConn();
	private String name;
	/**
	 * Password saved in preferences when the activity was created; the old-password check compares
	 * against this copy, not against the server.
	 */
	private String pwd;
	/**
	 * Checked with contains, so any substring of this concatenation counts as too simple: "123456"
	 * and "234567" are rejected, while "1234567890" is accepted because no 0 follows the 9 in this
	 * string.
	 */
	private String simplePasswords = "123456123456789111111520131412345678123123password";
	/**
	 * A new dialog is made for each submit and dismissed by handler when the result arrives.
	 */
	private Dialog pBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.editloginpw);
		ed_pw = (EditText) findViewById(R.id.pw);
		ed_pwnew = (EditText) findViewById(R.id.pwnew);
		ed_pwrepeat = (EditText) findViewById(R.id.pwnew_repeat);
		but_edit = (Button) findViewById(R.id.edit);
		name = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext()).getString(
						"name", "");
		pwd = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("pwd", "");
		((TextView) findViewById(R.id.title)).setText("修改登录密码");
		getData();
	}

	// URL-encodes a query or form parameter value
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Only reached if UTF-8 is unsupported, which every Java platform must support; the
			// raw value would then be sent unchanged.
			return value;
		}
	}

	private void getData() {
		but_edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Computed before any validation; an empty new password also makes contains true,
				// but the emptiness check below rejects it first, so judge only matters once the
				// length and character rules pass.
				boolean judge = simplePasswords.contains(ed_pwnew.getText().toString());
				if (ed_pw.getText().toString().equals(pwd)) {
					// The new password must be 6 to 20 characters, contain no space and not trip
					// UserRegister.hasSpecialCharacter; the repeat field is only required to be
					// non-empty here and is compared below.
					if (!ed_pwnew.getText().toString().equals("")
							&& !ed_pwrepeat.getText().toString().equals("")
							&& ed_pwnew.getText().toString().length() >= 6
							&& ed_pwnew.getText().toString().length() <= 20
							&& !UserRegister.hasSpecialCharacter(ed_pwnew
									.getText().toString())
							&& ed_pwnew.getText().toString().indexOf(" ") == -1) {
						// The order of the checks decides the message: a mismatch is reported
						// before "unchanged", and "unchanged" before "too simple".
						if (!ed_pwnew.getText().toString()
								.equals(ed_pwrepeat.getText().toString())) {
							Toast.makeText(getApplicationContext(),
									"两次输入的密码不一致", Toast.LENGTH_SHORT).show();
						} else if (ed_pwnew.getText().toString().equals(pwd)) {
							Toast.makeText(getApplicationContext(), "密码没有修改哦",
									Toast.LENGTH_SHORT).show();
						} else if (judge) {
							Toast.makeText(getApplicationContext(),
									"密码过于简单,请重试", Toast.LENGTH_SHORT).show();
						} else {
							pBar = new Dialog(EditLoginPwActivity.this,
									R.style.dialog);
							pBar.setContentView(R.layout.progress);
							pBar.show();
							// The network call runs off the UI thread, and its result reaches the
							// UI only through handler.
							new Thread() {

								public void run() {
									// Field values are read at send time and URL-encoded, so
									// characters such as & or = stay inside their own form field.
									StringBuffer result = httpget
											.postArray("/api/updateloginpwd/", "MemLoginID="
													+ encodeParam(name)
													+ "&oldPwd="
													+ encodeParam(ed_pw.getText()
															.toString())
													+ "&newPwd="
													+ encodeParam(ed_pwnew.getText()
															.toString()));
									Log.i("appdebug", result + "");
									try {
										Message msg = Message.obtain();
										JSONObject jasonObject = new JSONObject(
												result.toString());
										// Only the "return" field is forwarded; handler treats
										// "200" as success and any other string as failure.
										msg.obj = jasonObject.getString("return");
										handler.sendMessage(msg);
									} catch (JSONException e) {
										e.printStackTrace();
										// A body that is not JSON or lacks "return" sends an empty
										// string, which handler reports as failure, so the dialog
										// is still dismissed.
										handler.sendMessage(Message.obtain(handler, 0, ""));
									}
								}

							}.start();
						}
					} else {
						Toast.makeText(getApplicationContext(), "新密码不能为空或输入有误",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "旧密码输入有误",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 返回
		((LinearLayout) findViewById(R.id.back))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						EditLoginPwActivity.this.finish();
					}
				});

		// 菜单
		((LinearLayout) findViewById(R.id.more))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						LayoutInflater layoutInflater = LayoutInflater
								.from(getApplicationContext());
						View contentView = layoutInflater.inflate(
								R.layout.window_short, null);
						final PopupWindow p = new PopupWindow(contentView,
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						p.setBackgroundDrawable(new BitmapDrawable());
						p.setFocusable(true);

						// 可见区域顶部（状态栏高度）
						Rect frame = new Rect();
						getWindow().getDecorView().getWindowVisibleDisplayFrame(
								frame);
						int statusBarHeight = frame.top;

						// 页面宽度
						WindowManager manager = getWindowManager();
						Display display = manager.getDefaultDisplay();
						int width = display.getWidth();

						// 布局的长度宽度
						final LinearLayout main = (LinearLayout) contentView
								.findViewById(R.id.linearLayout);
						// This is 50 dp converted to pixels, minus 5 pixels, used as the title bar
						// offset; at density 2.0 it is 95 pixels.
						int noActionBarHeight = (int) (50
								* getResources().getDisplayMetrics().density - 5);
						// The content is not laid out yet, so it is measured explicitly; without
						// this, getMeasuredWidth returns 0 and the popup would not be centered.
						main.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
						int main_width = main.getMeasuredWidth();

						// The x offset centers the popup, for example (1080 - 300) / 2 = 390 on a
						// 1080-pixel screen with a 300-pixel menu; y places it below the status
						// bar plus the title bar offset.
						p.showAtLocation((View) findViewById(R.id.mall_setting),
								Gravity.TOP, (width - main_width) / 2,
								statusBarHeight + noActionBarHeight);// 设置PopupWindow显示的位置

						// 点击首页
						contentView.findViewById(R.id.menu1)
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent intent = new Intent(
												getApplicationContext(),
												MainActivity.class);
										startActivity(intent);
										EditLoginPwActivity.this.finish();
									}
								});

						// 点击我的商城
						contentView.findViewById(R.id.menu2)
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										boolean islogin = PreferenceManager
												.getDefaultSharedPreferences(
														getApplicationContext())
												.getBoolean("islogin", false);
										if (islogin) {
											Intent intent1 = new Intent(
													getApplicationContext(),
													MallActivity.class);
											startActivity(intent1);
										} else {
											Intent intent = new Intent(
													getApplicationContext(),
													UserLogin.class);
											intent.putExtra("mall", "");
											startActivity(intent);
										}
										// The activity finishes in both branches, so choosing this
										// entry always leaves the screen.
										EditLoginPwActivity.this.finish();
									}
								});

						// 点击购物车
						contentView.findViewById(R.id.menu3)
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {

										boolean islogin = PreferenceManager
												.getDefaultSharedPreferences(
														getApplicationContext())
												.getBoolean("islogin", false);
										// 购物车Activity
										if (islogin) {
											Intent intent = new Intent(
													getApplicationContext(),
													CartActivity2.class);
											startActivity(intent);
										} else {
											Intent intent = new Intent(
													getApplicationContext(),
													UserLogin.class);
											intent.putExtra("cart", "");
											startActivity(intent);
										}
										EditLoginPwActivity.this.finish();
									}
								});

						// 点击实体商家
						contentView.findViewById(R.id.menu4)
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(
												getApplicationContext(),
												EntityshopActivity.class);
										startActivity(intent);
										EditLoginPwActivity.this.finish();
									}
								});

					}
				});

	}

	// 修改密码结果
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismisses the dialog before looking at the result so it closes on failure too.
			pBar.dismiss();
			if (msg.obj.toString().equals("200")) {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor PE = settings.edit();
				PE.putString("pwd", ed_pwnew.getText().toString());
				// islogin is cleared even though the new password is saved, so the menu's mall and
				// cart entries will route to UserLogin.
				PE.putBoolean("islogin", false);
				// commit writes synchronously, so both values are stored before the activity
				// finishes.
				PE.commit();
				Toast.makeText(getApplicationContext(), "修改登陆密码成功",
						Toast.LENGTH_SHORT).show();
				// Result code 1 with the launching intent is set only on success; on failure the
				// result is left unset and the screen stays open.
				EditLoginPwActivity.this.setResult(1, getIntent());
				EditLoginPwActivity.this.finish();
			} else {
				Toast.makeText(getApplicationContext(), "修改登陆密码失败",
						Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};

}
