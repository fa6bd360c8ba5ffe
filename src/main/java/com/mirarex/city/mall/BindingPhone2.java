/*
 * Binds a phone number to the member account through a verification code: the screen shows the
 * number passed in the intent, asks the server to send a code, and submits the typed code for
 * checking. Both network calls run on background threads and pass their raw reply strings to one
 * of two Handlers on the main thread. The recLen and send fields are shared by sendtime and the
 * button listeners, and they gate code requests so a new one can start only after the running
 * 60-second countdown ends. A popup menu offers jumps to the home, mall, cart and shop screens.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;

import java.util.Timer;
import java.util.TimerTask;

/*
 * 绑定手机
 */
public class BindingPhone2 extends Activity {

	/**
	 * The code-request button; its label shows the countdown and its clickable state follows the
	 * timer.
	 */
	private Button getPW;
	private EditText ed_code;
	/**
	 * getnum comes from the launching intent and is compared with the code-request reply; name is
	 * the stored "name" preference (empty string when absent), sent as the member id in both
	 * requests.
	 */
	private String getnum,name;
	private HttpConn httpget = new HttpConn();
	
	/**
	 * Seconds left in the current countdown, reset to 60 when a countdown ends.
	 */
	private int recLen = 60;
	/**
	 * True only while no countdown is running; sendtime clears it at once, so a second call cannot
	 * start an overlapping timer.
	 */
	private Boolean send = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_phone2);
		// Starts the first countdown right away, so the code button stays disabled for about a
		// minute after the screen opens; the first tick comes a second later, after getData below
		// has assigned getPW.
		sendtime();
		ed_code = (EditText) findViewById(R.id.ed_phone);
		getnum = getIntent().getStringExtra("getnum");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		name = sp.getString("name", "");
		getData();
	}
	
	private void getData() {
		TextView telephone = (TextView) findViewById(R.id.text);
		telephone.setText(getIntent().getStringExtra("phonenum"));
		getPW = (Button) findViewById(R.id.getPW);
		getPW.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread(){
					public void run() {
						// While a countdown runs the tap does nothing; otherwise a new countdown
						// starts before the request, so repeated taps are ignored.
						if(send){
						sendtime();
						// A type 16 request asks the server to send a code to the intent's phone
						// number, tagged with the member id.
						StringBuffer str = httpget.getArray(
								"/Api/CheckInfo.ashx?type=16&mobile="+getIntent().getStringExtra("phonenum")+
								"&mid="+name);
						Message m = Message.obtain();
						m.obj = str.toString();
						// handler1 compares this reply with getnum on the main thread.
						handler1.sendMessage(m);
						}
					}
				}.start();
			}
		});
		Button confirm = (Button) findViewById(R.id.confirm);
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input never reaches the server; a toast asks for the code instead.
				if(!ed_code.getText().toString().equals("")){
					new Thread(){
						@Override
						public void run() {
								// A type 13 request sends the phone number, member id and typed
								// code for checking; handler reads the reply.
								StringBuffer str = httpget.getArray(
										"/Api/CheckInfo.ashx?type=13"+
										"&mobile="+getIntent().getStringExtra("phonenum")+
										"&MemID="+name+
										"&key="+ed_code.getText().toString());
								// This starts a countdown only if none is running, because
								// sendtime does nothing while send is false.
								sendtime();
								Message m = Message.obtain();
								m.obj = str.toString();
								handler.sendMessage(m);
						}
					}.start();
				}else{
					Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT)
					.show();
				}
			}
		});
		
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
				View v_popupwindow = LayoutInflater.from(
						getApplicationContext()).inflate(
						R.layout.window_short, null);
				PopupWindow p = new PopupWindow(v_popupwindow,
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// A background drawable plus focus lets a touch outside the popup, or the back
				// key, dismiss it.
				p.setBackgroundDrawable(new BitmapDrawable());
				p.setFocusable(true);
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// The popup sits 50 density-independent pixels less 5 pixels below frame.top, the
				// bottom of the status bar; at density 2 this gives 95.
				int yPos = (int) ((50 * getResources().getDisplayMetrics().density) - 5);
				// 获取屏幕的宽度
				int width = getWindowManager().getDefaultDisplay().getWidth();
				// 获取xoff
				LinearLayout ll = (LinearLayout) v_popupwindow
						.findViewById(R.id.linearLayout);
				// Measuring with unspecified specs gives the menu's natural width before it is
				// shown; xoff then centres it, e.g. a 1080-pixel screen and a 400-pixel menu give
				// (1080-400)/2 = 340.
				ll.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int w = ll.getMeasuredWidth();
				int xoff = (width - w) / 2;
				p.showAtLocation((View) findViewById(R.id.mall_setting),
						Gravity.TOP, xoff, frame.top + yPos);

				// 首页
				LinearLayout ll_main = (LinearLayout) v_popupwindow
						.findViewById(R.id.menu1);
				ll_main.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),
								MainActivity.class));
						finish();
					}
				});

				// 购物
				LinearLayout ll_mall = (LinearLayout) v_popupwindow
						.findViewById(R.id.menu2);
				ll_mall.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						// Login state is read at tap time, and it counts as logged out when the
						// flag is missing.
						boolean islogin = sp.getBoolean("islogin", false);

						if (islogin) {
							startActivity(new Intent(getApplicationContext(),
									MallActivity.class));
						} else {
							Intent intent = new Intent(getApplicationContext(),
									UserLogin.class);
							// When logged out, the login screen opens with an empty "mall" extra
							// as a marker; this screen finishes in both branches.
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						finish();
					}
				});

				// 购物车
				LinearLayout ll_cart = (LinearLayout) v_popupwindow
						.findViewById(R.id.menu3);
				ll_cart.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						boolean islogin = sp.getBoolean("islogin", false);

						if (islogin) {
							startActivity(new Intent(getApplicationContext(),
									CartActivity2.class));
						} else {
							Intent intent = new Intent(getApplicationContext(),
									UserLogin.class);
							// Same routing as the mall item, with a "cart" marker extra.
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						finish();
					}
				});

				// 实体商铺
				LinearLayout ll_shop = (LinearLayout) v_popupwindow
						.findViewById(R.id.menu4);
				ll_shop.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),
								EntityshopActivity.class));
						finish();
					}
				});
			}
		});
		
	}
	
	
	private void sendtime() {	
		// Starts a one-second repeating timer only when recLen is positive and no countdown is
		// already running.
		if (recLen > 0 && send) {
			send = false;
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					getPW.setClickable(false);
					runOnUiThread(new Runnable() { // UI thread
						@Override
						public void run() {
							// Each tick runs on the UI thread and decrements recLen to show the
							// seconds left. Once recLen reaches 0, the next tick restores the
							// label, cancels the timer, resets recLen to 60 and sets send. From 60
							// this takes 61 ticks, about 61 seconds.
							if (recLen<1) {	
								getPW.setText("再次获取 ");
								timer.cancel();
								recLen = 60;
								send = true;
								getPW.setClickable(true);
							} else {
								--recLen;
								getPW.setText(recLen+ "秒后可再次获取");
								send = false;
							}
						}
					});
				}
			};
			// The first tick comes after one second, then one every second.
			timer.schedule(task, 1000, 1000);
		}
	}

	// 处理绑定结果
	   Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only the exact reply "1" counts as success; any other reply shows the wrong-code
				// toast, and both cases open SafeManager.
				if(msg.obj.equals("1")){
					Toast.makeText(BindingPhone2.this, "手机绑定成功", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(getApplicationContext(), SafeManager.class));
				}else{
					Toast.makeText(BindingPhone2.this, "输入的验证码有误，手机绑定失败", Toast.LENGTH_SHORT).show();
					startActivity(new Intent(getApplicationContext(), SafeManager.class));
				}
				super.handleMessage(msg);
			}
	    };
	    Handler handler1 = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// When the code-request reply equals the getnum extra, getData runs again, which
				// reloads the phone text and attaches fresh listeners to every button.
				if(getnum.equals(msg.obj)){
					getData();
				}
				super.handleMessage(msg);
			}
	    };
	
}
