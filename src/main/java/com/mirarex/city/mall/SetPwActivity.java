/*
 * Lets the user set or change a payment password on the server. onCreate reads the login name from
 * default preferences, wires the buttons through getData, and asks the server whether a payment
 * password exists. That reply (what=2) shows or hides the old-password row and sets isPwdNull. On
 * submit with no existing password, the new one is validated and posted directly. Otherwise the
 * old one is checked first, and its reply (what=3) leads to validation and the update post, whose
 * reply (what=1) stores a masked marker on success and closes the screen.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPwActivity extends Activity {
	private EditText ed_pwold,ed_pwnew,ed_pwrepeat;
	private Button but_edit;
	private String name,PayPW;
	private HttpConn httpget = new HttpConn();
	/**
	 * Set by the existence check. It stays false until that reply arrives, so a tap before then
	 * goes through the old-password check.
	 */
	private boolean isPwdNull=false;
	
	/**
	 * Every network reply arrives here on the main thread as the server's "return" string. what
	 * names the request: 1 is the update, 2 the existence check and 3 the old-password check.
	 */
	Handler handler = new Handler() {// 结合子线程的处理UI线程
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String returns = msg.obj.toString();
				// On "200" only a masked placeholder is stored as PayPW, never the entered value.
				// The screen closes whether or not the update succeeded.
				if (returns.equals("200")) {
					SharedPreferences prfs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					Editor editor = prfs.edit();
					editor.putString("PayPW", "******"); //已设置交易密码，同登录时一样不存明文
					editor.commit();
					
					Toast.makeText(getApplicationContext(), "修改交易密码成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "修改交易密码失败", Toast.LENGTH_SHORT).show();
				}

				finish();
				break;

			case 2:
				String returns2 = msg.obj.toString();
				// "not null" shows the old-password row and "is null" hides it. Any other reply
				// leaves the views and isPwdNull as they were.
				if(returns2.equals("not null")){//密码已经存在
					isPwdNull=false;
					((RelativeLayout) findViewById(R.id.oldpw)).setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.img_old)).setVisibility(View.VISIBLE);
				}else{
					if(returns2.equals("is null")){//密码已经为空
						
						isPwdNull=true;
						((RelativeLayout) findViewById(R.id.oldpw)).setVisibility(View.GONE);
						((ImageView) findViewById(R.id.img_old)).setVisibility(View.GONE);
						
					}
				}
				
				break;
				
			case 3:
				String returns3 = msg.obj.toString();
				if(returns3.equals("200")){//输入的旧密码正确
				
					// The new password must be non-empty and 6 to 20 characters long, must pass
					// UserRegister.hasSpecialCharacter as false, and the repeat field must be
					// non-empty. For example, "abc12" fails on length. Unlike the no-old-password
					// path, this check does not test for spaces separately.
					if(!ed_pwnew.getText().toString().equals("")&&!ed_pwrepeat.getText().toString().equals("")&&ed_pwnew.getText().toString().length()>=6&&ed_pwnew.getText().toString().length()<=20&&!UserRegister.hasSpecialCharacter(ed_pwnew.getText().toString())
						){//判断格式是否正确，格式不正确，吐丝提示密码输入有误
						if(ed_pwnew.getText().toString().equals(ed_pwrepeat.getText().toString())){//判断两次密码一致
							//开始提交修改
							Thread thread = new Thread() {
			   	                 // The repeat field is read inside the worker when it runs, so the
			   	                 // value posted is whatever that field holds at that moment.
			   	                 public void run() {
			   	                     // Both parameters go through encodeParam, so characters such
			   	                     // as & or = in a password cannot split the form body.
			   	                     StringBuffer myresult = httpget.postArray("/api/updatepaypwd/", "MemLoginID="+encodeParam(name)+"&PayPwd="+encodeParam(ed_pwrepeat.getText().toString()));
			   	                     try {
										
										JSONObject jsonObject = new JSONObject(myresult.toString());
										
										String returns = jsonObject.getString("return");
										Message msg = Message.obtain();  // 获取一个msg，最好不要直接new一个   
			                            msg.obj = returns;
										msg.what=1;
										handler.sendMessage(msg); // 向handler发送消息，更新UI
			   	                     } catch (JSONException e1) {
			   	                    	  // A reply that is not JSON, or has no "return" key, is
			   	                    	  // only logged. No message reaches the handler and the
			   	                    	  // screen stays open.
			   	                    	  e1.printStackTrace();
									}  
			   	  				};
			   					};
			   					thread.start();
						}else{
							 Toast.makeText(getApplicationContext(), "两次输入密码不一致！", Toast.LENGTH_SHORT).show();
						}
						
					}else{
						 Toast.makeText(getApplicationContext(), "交易密码为空或输入有误！", Toast.LENGTH_SHORT).show();
					}
					
				}else{
					 Toast.makeText(getApplicationContext(), "输入的旧密码有误", Toast.LENGTH_SHORT).show();
				}
				
				break;
				
				
			default:
				break;
			}

			super.handleMessage(msg);
		};

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_pw);
		
		ed_pwold = (EditText) findViewById(R.id.pwold);
		ed_pwold.setFocusable(true);
		ed_pwnew = (EditText) findViewById(R.id.pwnew);
		ed_pwrepeat = (EditText) findViewById(R.id.pwrepeat);
		but_edit = (Button) findViewById(R.id.edit);
		
		// name is the login ID sent with every request. Both preferences default to an empty
		// string.
		name=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		PayPW=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PayPW", "");
		
		((TextView) findViewById(R.id.title)).setText("设置交易密码");
		
		// Listeners are attached before the existence check starts, and isPwdNull is false until
		// it answers.
		getData();
		
		 Thread thread = new Thread() {
   	                 public void run() {
   	                    
   	                     // Asks whether a payment password exists, and forwards the JSON "return"
   	                     // field to the handler as what=2.
   	                     StringBuffer resultexsit = httpget.getArray("/api/checkpaypwdisnull/?MemLoginID="+name);
   	                     try {
							JSONObject jsonObject = new JSONObject(resultexsit.toString());
							String returns2 = jsonObject.getString("return");
							Message msg2 = Message.obtain();  // 获取一个msg，最好不要直接new一个   
                            msg2.obj = returns2;
							msg2.what=2;
							handler.sendMessage(msg2); // 向handler发送消息，更新UI
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
   	                    
   	  				};
   					};
					thread.start();
		
	}

	/**
	 * URL-encodes a form value as UTF-8. A null value becomes the text "null" through
	 * String.valueOf, and the fallback returns the raw text unencoded.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	/**
	 * Attaches the submit, back and more-menu listeners; no data is fetched here.
	 */
	private void getData() {
		but_edit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// With no existing password, the new one is validated locally and posted directly.
				// The rules are: non-empty, no space, 6 to 20 characters, no special characters,
				// and both fields equal.
				if(isPwdNull){//密码为空，直接输入新密码
					if(!ed_pwnew.getText().toString().equals("")&&!ed_pwrepeat.getText().toString().equals("")&&ed_pwnew.getText().toString().indexOf(" ") == -1&&ed_pwnew.getText().toString().length()>=6&&ed_pwnew.getText().toString().length()<=20&&!UserRegister.hasSpecialCharacter(ed_pwnew.getText().toString())
							){//判断格式是否正确，格式不正确，吐丝提示密码输入有误
							if(ed_pwnew.getText().toString().equals(ed_pwrepeat.getText().toString())){//判断两次密码一致
								//开始提交修改
								Thread thread = new Thread() {
				   	                 public void run() {
				   	                     StringBuffer myresult = httpget.postArray("/api/updatepaypwd/", "MemLoginID="+encodeParam(name)+"&PayPwd="+encodeParam(ed_pwrepeat.getText().toString()));
				   	                     try {
											
											JSONObject jsonObject = new JSONObject(myresult.toString());
											
											String returns = jsonObject.getString("return");
											Message msg = Message.obtain();  // 获取一个msg，最好不要直接new一个   
				                            msg.obj = returns;
											msg.what=1;
											handler.sendMessage(msg); // 向handler发送消息，更新UI
				   	                     } catch (JSONException e1) {
				   	                    	  e1.printStackTrace();
										}  
				   	  				};
				   					};
				   					thread.start();
							}else{
								 Toast.makeText(getApplicationContext(), "两次输入密码不一致！", Toast.LENGTH_SHORT).show();
							}
							
						}else{
							 Toast.makeText(getApplicationContext(), "交易密码为空或输入有误！", Toast.LENGTH_SHORT).show();
						}
					
				}else{
					
					// With an existing password, the old one is posted for comparison first. The
					// new password is validated only after that reply, in the handler's case 3.
					final Thread thread = new Thread() {//修改前先判断和原密码是否一致
	   	                 public void run() {
	   	                    
	   	  				           // The old-password text is read in the worker when it runs, and
	   	  				           // both values are form-encoded.
	   	  				           StringBuffer resultpanduan = httpget.postArray("/api/checkequalpaypwd/", "MemLoginID="+encodeParam(name)+"&PayPwd="+encodeParam(ed_pwold.getText().toString()));
		   	                       try {
		   	                    	    JSONObject jsonObject = new JSONObject(resultpanduan.toString());
										String returns3 = jsonObject.getString("return");
										Message msg3 = Message.obtain();  // 获取一个msg，最好不要直接new一个   
			                            msg3.obj = returns3;
										msg3.what=3;
										handler.sendMessage(msg3); // 向handler发送消息，更新UI
										
									} catch (JSONException e) {
										// A reply that cannot be parsed is only logged, so no
										// validation or update follows the tap.
										e.printStackTrace();
									}
		    
	   	                    
	   	  				};
	   					};
   	  				thread.start();
					
				}
				
			}
			
		});
		
		
		((LinearLayout) findViewById(R.id.back))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});

		/* 点击跳转到相应页面 */
		((LinearLayout) findViewById(R.id.more))// 查看更多被点击
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						LayoutInflater layoutInflater = LayoutInflater
								.from(getApplicationContext());
						View popupWindow = layoutInflater.inflate(
								R.layout.window_short, null);
						PopupWindow pop = new PopupWindow(popupWindow,
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);

						pop.setBackgroundDrawable(new BitmapDrawable());
						pop.setFocusable(true);

						Rect frame = new Rect();

						getWindow().getDecorView()
								.getWindowVisibleDisplayFrame(frame);

						// Places the menu 50dp minus 5 px below the top of the visible frame, e.g.
						// 95 px at density 2.0.
						int yPos = (int) (50 * (getResources()
								.getDisplayMetrics().density) - 5);
						int xPos = getWindowManager().getDefaultDisplay()
								.getWidth();
						LinearLayout li = (LinearLayout) popupWindow
								.findViewById(R.id.linearLayout);
						li.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
						int h = li.getMeasuredWidth();
						// h holds the menu's measured width, so xPos centres it: a 720 px screen
						// and a 200 px menu give 260.
						xPos = (xPos - h) / 2;

						// Anchored to the mall_setting view of the set_pw layout.
						pop.showAtLocation((View) findViewById(R.id.mall_setting),
								Gravity.TOP, xPos, frame.top + yPos);
						((LinearLayout) popupWindow.findViewById(R.id.menu1))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Each menu entry finishes this screen after starting its
										// target.
										startActivity(new Intent(getApplicationContext(),
												MainActivity.class));
										finish();
									}
								});

						((LinearLayout) popupWindow.findViewById(R.id.menu2))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										SharedPreferences prfs = PreferenceManager
												.getDefaultSharedPreferences(getApplicationContext());

										// The mall and cart screens need the islogin flag.
										// Otherwise UserLogin opens with an empty extra keyed by
										// the intended destination.
										boolean islogin=prfs.getBoolean("islogin", false);
										if(islogin){
											startActivity(new Intent(getApplicationContext(),
													MallActivity.class));
										}else{
											Intent intent1=new Intent(getApplicationContext(),UserLogin.class);
											intent1.putExtra("mall", "");
											startActivity(intent1);
										}
										
										finish();
									}
								});

						((LinearLayout) popupWindow.findViewById(R.id.menu3))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										SharedPreferences prfs = PreferenceManager
												.getDefaultSharedPreferences(getApplicationContext());

										boolean islogin=prfs.getBoolean("islogin", false);
										if(islogin){
											startActivity(new Intent(getApplicationContext(),
													CartActivity2.class));
										}else{
											Intent intent1=new Intent(getApplicationContext(),UserLogin.class);
											intent1.putExtra("cart", "");
											startActivity(intent1);
										}
										
										
										finish();
									}
								});

						((LinearLayout) popupWindow.findViewById(R.id.menu4))
								.setOnClickListener(new OnClickListener() {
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
	
	

}
