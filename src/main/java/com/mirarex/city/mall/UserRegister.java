/*
 * Drives the mall's sign-up screen. The register button validates the name, password,
 * confirmation, phone and code locally, then background threads and two Handlers pass control
 * along a chain: exists() asks whether the name is taken, register() has the server verify the SMS
 * code, and register1() posts the new account. The send button runs its own chain: it asks whether
 * the phone number is free, requests a code, then starts a 60-second countdown. The fields name,
 * phone, key and pwd are shared with those threads, so each request uses whatever the last click
 * read.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

public class UserRegister extends Activity{
	private HttpConn httpget = new HttpConn();
	private EditText name_edit,phone_num,key_edit;
	private String name,phone,key,pwd;
	/**
	 * Result of the username check; the password and phone checks run only while it is true.
	 */
	private Boolean check = true;
	/**
	 * Set only by handler1 case 3: true when the server did not answer "0". send() requests a code
	 * only while it is true.
	 */
	private Boolean phone_exists = false;
	private Dialog pBar,dialog;
	private TextView getCode;
	private TextView send;
	/**
	 * Seconds left on the resend countdown; sendtime() puts it back to 60 when it reaches 0.
	 */
	private int recLen = 60;
	/**
	 * contains() tests pwd as a substring of this whole string, not against separate entries. So
	 * "123456", and also "234561", is rejected, while "abc123" passes.
	 */
	private String simplePasswords = "123456123456789111111520131412345678123123password";
	
	/**
	 * Stops repeated code requests. The send click clears it, and it is set again when the number
	 * is bound, the number is invalid, or the countdown ends.
	 */
	private boolean sendMessage = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register);
		initLayout();
		getNetwork();
	}
	/**
	 * A null active network opens the settings dialog; a network that exists but is not connected
	 * only shows a toast.
	 */
	private void getNetwork() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			if (!mNetworkInfo.isConnected()) {
				Toast.makeText(getApplicationContext(), "网络不通", Toast.LENGTH_SHORT).show();
			}
		}else{
			dialog = new Dialog(this,R.style.dialog);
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
					Intent intent = new Intent();
					// Opens the system settings screen so the user can turn on a connection.
					intent.setAction(Settings.ACTION_SETTINGS);
					startActivity(intent);
				}
			});
			dialog.show();
		}
	}
	public void initLayout() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("注册");
		LinearLayout back=(LinearLayout)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		LinearLayout more = (LinearLayout) findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater mLayoutInflater = LayoutInflater.from(getApplicationContext());  
				View popupWindow = mLayoutInflater.inflate(R.layout.window_short, null);
				//加载显示的视图 
				//实例化注册PopupWindow
				PopupWindow popWindow = new PopupWindow(popupWindow,
						 LinearLayout.LayoutParams.WRAP_CONTENT,
					     LinearLayout.LayoutParams.WRAP_CONTENT);
				// With a background drawable and focus, the popup can be closed by touching
				// outside it or pressing back.
				popWindow.setBackgroundDrawable(new BitmapDrawable());
				//使其聚集,要想监听菜单里控件的事件就必须要调用此方法
				popWindow.setFocusable(true);
				Rect frame = new Rect();
				UserRegister.this.getWindow().getDecorView()
						.getWindowVisibleDisplayFrame(frame);
			    // The vertical offset is 50dp less 5px below the top of the visible frame. At
			    // density 2 that is 95px.
			    int px5 = (int)(UserRegister.this.getResources().getDisplayMetrics().density*50-5); 
			    int scwidth = getWindowManager().getDefaultDisplay().getWidth();
			    LinearLayout layout = (LinearLayout) popupWindow.findViewById(R.id.linearLayout);
			    // Measuring with UNSPECIFIED gives the menu's natural width before it is shown.
			    // The x offset then centres it, e.g. (1080-400)/2 = 340.
			    layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			    int scwidth2 = layout.getMeasuredWidth();
				popWindow.showAtLocation((View) findViewById(R.id.user_register), Gravity.TOP, (scwidth-scwidth2)/2, frame.top+px5);
				//菜单中第一个选项
				LinearLayout menu1 = (LinearLayout)popupWindow.findViewById(R.id.menu1);
				menu1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(), 
								MainActivity.class));
						UserRegister.this.finish();
					}
				});
				//菜单中第二个选项
				LinearLayout menu2 = (LinearLayout)popupWindow.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// Without a login, the user is sent to UserLogin with an empty "mall"
						// extra; menu3 does the same with a "cart" extra.
						if(sp.getBoolean("islogin", false)){
							startActivity(new Intent(getApplicationContext(), 
									MallActivity.class));
						}else{
							Intent intent = new Intent(getApplicationContext(),UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						UserRegister.this.finish();
					}
				});
				//菜单中第三个选项
				LinearLayout menu3 = (LinearLayout)popupWindow.findViewById(R.id.menu3);
				menu3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						if(sp.getBoolean("islogin", false)){
							startActivity(new Intent(getApplicationContext(), 
									CartActivity2.class));
						}else{
							Intent intent = new Intent(getApplicationContext(),UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						UserRegister.this.finish();
					}
				});
				//菜单中第四个选项
				LinearLayout menu4 = (LinearLayout)popupWindow.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(), 
								EntityshopActivity.class));
						UserRegister.this.finish();
					}
				});
			}
		});
		TextView agreement = (TextView) findViewById(R.id.agreement);
		//点击查看协议
		agreement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),UserAgreement.class));
			}
		});
		phone_num = (EditText) findViewById(R.id.phone_num);
		key_edit = (EditText)findViewById(R.id.check);
		Button register = (Button) findViewById(R.id.register);
		register.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				name_edit = (EditText) findViewById(R.id.name);
				EditText pwd_edit = (EditText) findViewById(R.id.pwd);
				EditText sure_edit = (EditText)findViewById(R.id.sure);
				name = name_edit.getText().toString();
				// The name must be non-empty, contain no space, be 4 to 12 characters long, and
				// match no character of hasSpecialCharacter.
				if(!"".equals(name) && name.indexOf(" ")==-1){
					if(name.length()<4 || name.length()>12){
						Toast.makeText(getApplicationContext(), "请输入长度4到12位用户名",
								Toast.LENGTH_SHORT).show();
						check=false;
					}else if(hasSpecialCharacter(name)){
						Toast.makeText(getApplicationContext(), "用户名不能包含特殊字符", 
								Toast.LENGTH_SHORT).show();
						check = false;
					}else{
						name = name_edit.getText().toString().trim();
						check = true;
					}
				}else{
					Toast.makeText(getApplicationContext(), "用户名不能为空或包含空格",
							Toast.LENGTH_SHORT).show();
					check=false;
				}
				pwd = pwd_edit.getText().toString();
				String sure = sure_edit.getText().toString();
				phone = phone_num.getText().toString();
				key = key_edit.getText().toString();
				// Computed before the name result is known; it is used only if check is true.
				boolean judge = simplePasswords.contains(pwd);
				// Each rule is tested in order and only the first failure shows a toast. The phone
				// must pass BindingPhone.isMobileNO and the code must be non-empty.
				if(check){
					if(pwd.length()<6 || pwd.length()>20){
						Toast.makeText(getApplicationContext(), "密码长度不能小于6或者大于20",
								Toast.LENGTH_SHORT).show();
					}else if (pwd.indexOf(" ")!=-1 || hasSpecialCharacter(pwd)) {
						Toast.makeText(getApplicationContext(), "密码不能包含空格或者特殊字符",
								Toast.LENGTH_SHORT).show();
					}else if(judge){
						Toast.makeText(getApplicationContext(),"密码过于简单,请重试",
								Toast.LENGTH_SHORT).show();
					}else if(!pwd.equals(sure)){
						Toast.makeText(getApplicationContext(),"两次输入密码不一致",
								Toast.LENGTH_SHORT).show();
					}else if("".equals(phone)){
						Toast.makeText(getApplicationContext(),"请输入手机号码",
								Toast.LENGTH_SHORT).show();
					}else if(!BindingPhone.isMobileNO(phone)){
						Toast.makeText(getApplicationContext(),"请输入正确的手机号码",
								Toast.LENGTH_SHORT).show();
					}else if("".equals(key)){
						Toast.makeText(getApplicationContext(),"请输入验证码",
								Toast.LENGTH_SHORT).show();
					}else{
						// Every local rule passed, so the server chain starts with the username
						// lookup.
						exists();
					}
				}
			}
		});
		send = (TextView)findViewById(R.id.send);
		send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first tap clears the flag, so later taps do nothing until something sets it
				// again.
				if (sendMessage ) {
					sendMessage = false ;
				phone = ((TextView)findViewById(R.id.phone_num)).getText().toString();
					new Thread() {
						public void run() {				
								// A type=1 request asks whether the number is already bound; its
								// raw reply goes to handler1 as what=3.
								StringBuffer result = httpget.getArray("/Api/CheckInfo.ashx?type=1&mobile="+phone+"&memloginid=aaa");	
								Message msg = Message.obtain();
								msg.obj=result.toString();
								msg.what=3;
								handler1.sendMessage(msg);															
						};						
					}.start();
				}
				
			}

	});
	}
	public static boolean hasSpecialCharacter(String str) {  
        // A class of ASCII and full-width punctuation plus whitespace. find() succeeds on any
        // single match, so "user_1" passes (underscore is not listed) but "a.b" fails. An empty
        // string returns false.
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？\\s]+";  
        Pattern p = Pattern.compile(regEx);  
        Matcher m = p.matcher(str);  
        return m.find();  
	} 
	/**
	 * Created on the UI thread, so replies posted from worker threads are handled there. what=1 is
	 * the code-send reply, 2 the code check, 3 the phone lookup.
	 */
	Handler handler1 = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only the exact reply "1" counts as a sent code.
			case 1:
				if(!msg.obj.equals("1"))
					Toast.makeText(UserRegister.this, "验证码发送失败", Toast.LENGTH_SHORT).show();				
				break;
			case 2:
				// pBar was shown in register() before the code check started, so it is always
				// dismissed here first.
				pBar.dismiss();
				if(msg.obj.equals("1")){
					register1();
				}else{
					Toast.makeText(UserRegister.this, "验证码输入有误", Toast.LENGTH_SHORT).show();		
				}
				break;
			case 3:
				// Only "0" means the number is taken; any other reply, including an error body,
				// counts as free and leads to send().
				if(msg.obj.equals("0")){
					phone_exists = false ;
					Toast.makeText(UserRegister.this, "该手机号已被绑定", Toast.LENGTH_SHORT).show();
					sendMessage = true ;
					
				}else{
					phone_exists = true ;
					send();
				}
				break;
			default:
				break;
			}
 		};
	};
	//处理用户名检查及注册的结果
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only "true" or "false" act; any other value of "return" leaves the screen waiting
			// with no message.
			case 1:
				//用户名存在时
				if(msg.obj.equals("true")){
					Toast.makeText(UserRegister.this, "用户已存在", Toast.LENGTH_SHORT).show();
				}else if(msg.obj.equals("false")){
					register();
				}
				break;
			case 2:
				// The exact string "202" means success; any other value hides the progress dialog
				// and reports failure.
				if(msg.obj.equals("202")){
					Toast.makeText(UserRegister.this, "注册成功", Toast.LENGTH_SHORT).show();	
					Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
					editor.putString("name", name);
					// "name" holds the value trimmed during validation and "username" re-reads the
					// field; since spaces were rejected, both match unless the field was edited
					// since.
					editor.putString("username", name_edit.getText().toString());
					editor.putString("pwd", pwd);
					editor.putBoolean("islogin", true);
					editor.commit();
					startActivity(new Intent(getApplicationContext(), 
							MallActivity.class));
					UserRegister.this.finish();
				}else{
					pBar.dismiss();
					Toast.makeText(UserRegister.this, "注册失败", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Reads the "return" field from the JSON reply. Any network or parse exception is only
	 * printed, so no message reaches handler and no toast appears.
	 */
	public void exists(){
		new Thread(){
			public void run() {
			try {
				StringBuffer result=httpget.getArray("/api/account/userexist/"+name);
				Message msg=Message.obtain();
				JSONObject json=new JSONObject(result.toString());
				msg.obj = json.getString("return");
				msg.what=1;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			};
		}.start();
	}
	/**
	 * Called from send()'s worker thread. The timer fires after 1s and then every 1s, and each
	 * tick updates the label on the UI thread. From 60 the first tick shows 59; once recLen is 0,
	 * the next tick resets everything.
	 */
	private void sendtime(){
		if(recLen > 0){
		Timer timer = new Timer();
		TimerTask task = new TimerTask(){
			public void run() {
				getCode = (TextView) findViewById(R.id.send);
				getCode.setClickable(false);
				runOnUiThread(new Runnable(){
					public void run(){
						// Cancelling the timer, restoring 60 and setting sendMessage all happen
						// together, so the next send tap starts a new countdown.
						if(recLen<1){
							getCode.setText("再次获取 ");
							timer.cancel();
							recLen=60;
							getCode.setClickable(true);
							sendMessage = true ;
						}else{			
						recLen--;
						getCode.setText(recLen+"秒后可再次获取");
						}
					}
					
				});
			}
		};
		timer.schedule(task, 1000,1000);
		
	}
	}
	/**
	 * Reached from handler1 case 3 on the UI thread; it checks the phone format again before
	 * asking for a code.
	 */
	protected void send() {
		if(phone_exists){
		if(BindingPhone.isMobileNO(phone) && !"".equals(phone)){
		new Thread(){
			public void run() {
				StringBuffer result = httpget.getArray("/Api/CheckInfo.ashx?type=2&mobile="+phone);
				// The countdown starts once the request returns, before handler1 has looked at the
				// reply, so it runs even if sending failed.
				sendtime();
				Message msg = Message.obtain();
				msg.obj=result.toString();
				msg.what=1;
				handler1.sendMessage(msg);
			};
		}.start();
		}else{
			Toast.makeText(getApplicationContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			sendMessage = true ;
		}
	}else{
		Toast.makeText(this, "该手机号已绑定", Toast.LENGTH_SHORT).show();
	}
	}
	/**
	 * The agreement checkbox must be ticked. The type=3 request sends the typed code, phone and
	 * name for verification, and its reply goes to handler1 as what=2.
	 */
	public void register(){
		CheckBox check = (CheckBox)findViewById(R.id.checkBox);
		if(check.isChecked()){
			pBar = new Dialog(this,R.style.dialog);
			pBar.setContentView(R.layout.progress);
			pBar.show();
		new Thread(){
			public void run() {
				Looper.prepare();
				StringBuffer result = httpget.getArray("/Api/CheckInfo.ashx?type=3&key="+key+"&mobile="+phone+"&memloginid="+name);				
				Message msg = Message.obtain();
				msg.obj=result.toString();
				msg.what=2;
				handler1.sendMessage(msg);
			};
		}.start();
		}else{
			Toast.makeText(this, "请阅读用户注册协议", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 添加用户
	 */
	protected void register1() {
		// Runs only after handler1 accepts the code. Name, password and phone are posted
		// form-encoded, and the reply's "return" value goes to handler as what=2.
		new Thread(){
			public void run() {
				Looper.prepare();
				try {
					Message msg=Message.obtain();
					StringBuffer result=httpget.postArray("/api/account/Regist", 
							"MemLoginID="+name+"&Pwd="+pwd+"&mobile="+phone);
					JSONObject json=new JSONObject(result.toString());
					msg.obj = json.getString("return");
					msg.what=2;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
}
