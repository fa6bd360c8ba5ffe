/*
 * Lets the user enter an email address and checks it against the account before moving to the next
 * binding step. The confirm button validates the input with a regular expression, then a
 * background thread calls the CheckInfo API with type 4, the email and the member name from the
 * "name" preference. The reply reaches handler on the main thread. A reply of exactly "1" triggers
 * a second request, whose reply handler1 forwards with the email to BindingEmail2 before this
 * screen finishes. The back bar and the more popup route as on the about screen.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;
import com.mirarex.city.mall.util.LogUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BindingEmail extends Activity {

	private Button but_confirm;
	private EditText ed_email;
	private String name;
	private String emailStr;

	/**
	 * Shared by both background requests; each request runs on its own new thread so network work
	 * stays off the main thread.
	 */
	private HttpConn httpget = new HttpConn();
	/**
	 * Receives the first reply on the main thread, where showing a Toast is allowed; msg.obj is
	 * the reply text set by the confirm-button thread.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Only the exact reply "1" continues; any other text, including an empty reply, shows
			// the not-bound toast and ends the flow.
			if(msg.obj.toString().equals("1")){
				new Thread(){
					public void run() {
						// Sends a second CheckInfo request for the same email and member name and
						// passes its raw reply text on to handler1.
						StringBuffer result1 = httpget.getArray("/Api/CheckInfo.ashx?type=4&email="+emailStr+"&mid="+name);
						LogUtils.log("result1: "+result1);
						Message msg = Message.obtain();
						msg.obj = result1.toString();
						handler1.sendMessage(msg);

					};
				}.start();
			}else {

				Toast.makeText(getApplicationContext(), "该用户未绑定邮箱或者该邮箱不是该用户绑定的邮箱", Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}

	};
	/**
	 * Runs on the main thread after the second request, then finishes this screen so the back key
	 * does not return here.
	 */
	Handler handler1 = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			Intent it = new Intent(BindingEmail.this, BindingEmail2.class);
			it.putExtra("phonenum", emailStr);
			// The email goes under "phonenum" and the second reply text goes under "getnum".
			it.putExtra("getnum", msg.obj.toString());
			startActivity(it);
			BindingEmail.this.finish();
			super.handleMessage(msg);
		}

	}; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.binding_email);

		initLayout();
	}


	private void initLayout() {

		ed_email = (EditText)findViewById(R.id.ed_phone);
		but_confirm = (Button)findViewById(R.id.confirm);
		
		// Read once at layout time; an absent preference gives an empty member id in both
		// requests.
		name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");

		((TextView)findViewById(R.id.title)).setText("邮箱绑定");

		but_confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Kept in a field so the worker threads and handlers use the address entered at
				// the latest tap.
				emailStr = ed_email.getText().toString();
				String email_zhengze = "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";
				// Empty input is checked first so it gets its own message instead of the format
				// error.
				if(emailStr.equals("")){

					Toast.makeText(getApplicationContext(), "请填写邮箱地址", Toast.LENGTH_SHORT).show();
					return;
				}else if(emailStr.matches(email_zhengze)){
					new Thread(){
						public void run() {

							// Runs off the main thread; the reply text goes to handler, which
							// decides whether to continue.
							StringBuffer result = httpget.getArray("/Api/CheckInfo.ashx?type=4&Email="+emailStr+"&mid="+name);
							Message msg = Message.obtain();
							msg.obj = result.toString();
							handler.sendMessage(msg);

						};
					}.start();
				}else {
					Toast.makeText(getApplicationContext(), "请正确填写邮箱地址", Toast.LENGTH_SHORT).show();
				}

			}
		});

		LinearLayout back = (LinearLayout)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				BindingEmail.this.finish();
			}
		});

		LinearLayout  more = (LinearLayout)findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				View layout = inflater.inflate(R.layout.window_short, null);

				PopupWindow pWindow= new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				pWindow.setBackgroundDrawable(new BitmapDrawable());
				pWindow.setFocusable(true);
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// Places the popup 50 dp minus 5 px below the top of the visible frame, for
				// example 95 px at density 2.0.
				int height= (int) (50*getResources().getDisplayMetrics().density - 5);
				int screenwidth = getWindowManager().getDefaultDisplay().getWidth();
				layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int wid = ((LinearLayout)layout.findViewById(R.id.linearLayout)).getMeasuredWidth();
				// Centres the popup using the width measured just above: (screen width - menu
				// width) / 2.
				pWindow.showAtLocation((View) findViewById(R.id.mall_setting), Gravity.TOP, (screenwidth - wid)/2 , frame.top + height);


				LinearLayout menu1 = (LinearLayout)layout.findViewById(R.id.menu1);
				menu1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						startActivity(new Intent(getApplicationContext(), MainActivity.class));
						BindingEmail.this.finish();
					}
				});

				LinearLayout menu2 = (LinearLayout)layout.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// A missing "islogin" value counts as logged out, so the login screen
						// opens.
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if(islogin){

							startActivity(new Intent(getApplicationContext(), MallActivity.class));
						}else {
							Intent it = new Intent(getApplicationContext(), UserLogin.class);
							it.putExtra("mall", "");

							startActivity(it);
						}
						// Runs on both branches, so this screen closes after either destination
						// starts.
						BindingEmail.this.finish();
					}
				});

				LinearLayout menu3 = (LinearLayout)layout.findViewById(R.id.menu3);
				menu3.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if(islogin){

							startActivity(new Intent(getApplicationContext(), CartActivity2.class));
						}else {
							Intent it = new Intent(getApplicationContext(), UserLogin.class);
							it.putExtra("cart", "");

							startActivity(it);
						}
						BindingEmail.this.finish();
					}
				});

				LinearLayout menu4 = (LinearLayout)layout.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						startActivity(new Intent(getApplicationContext(), EntityshopActivity.class));
						BindingEmail.this.finish();
					}
				});

			}
		});
	}


	/**
	 * 判断邮箱是否符合规则
	 * @param email
	 */
	public static boolean isEmail(String email) 
	{ 
		String regex = "^\\w+@\\w+\\.(\\w{2,3}|\\w{2,3}\\.\\w{2,3})$"; 
		Pattern p = Pattern.compile(regex); 
		Matcher m = p.matcher(email); 
		return m.matches(); 
	}


}
