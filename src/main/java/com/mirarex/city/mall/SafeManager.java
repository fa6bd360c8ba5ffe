/*
 * Shows the account-security screen: login-password links plus the bound phone and e-mail.
 * initLayout reads the member id and wires the static rows. getUserInfo then shows a progress
 * dialog and fetches the account on a worker thread. The thread stores the "AccoutInfo" object in
 * userObject and signals the handler with what 0 or 1. The handler then fills in or hides the
 * phone and e-mail values and, for whichever one is unbound, attaches a click listener that opens
 * its binding screen.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirarex.city.mall.util.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeManager extends Activity {
	
	private HttpConn httpget=new HttpConn();
	private TextView phoneVal,emailVal;
	private ImageView bangdingImg,email_img;
	private String name,email;
	/**
	 * Written by the fetch thread before it sends its message, and read only by the handler's case
	 * 1 afterwards.
	 */
	private JSONObject userObject=null;
    /**
     * Shown before the fetch starts and dismissed in both handler cases.
     */
    private Dialog pBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_safe);
		// initLayout must run first, because getUserInfo builds its URL from name and the handler
		// uses the views it finds.
		initLayout();
		getUserInfo();

	}
	
	public void initLayout(){
		((TextView)findViewById(R.id.title)).setText("账号安全管理");
		// The member id read from the default preferences; it becomes the last path segment of the
		// account request.
		name=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name","");
		phoneVal=(TextView)findViewById(R.id.phoneVal);
		bangdingImg=(ImageView)findViewById(R.id.bangdingImg);
		emailVal=(TextView)findViewById(R.id.emailVal);
		email_img=(ImageView)findViewById(R.id.email_img);

		((LinearLayout)findViewById(R.id.back)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((RelativeLayout)findViewById(R.id.set_pw)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),SetPwActivity.class));
			}
		});
		
		((RelativeLayout)findViewById(R.id.edit_pw)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent it=new Intent(getApplicationContext(),EditLoginPwActivity.class);
				// Request code 1; onActivityResult reacts only to result code 1 from this screen.
				SafeManager.this.startActivityForResult(it, 1);
			}
		});

		((LinearLayout)findViewById(R.id.more)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				LayoutInflater mLayoutInflater = LayoutInflater.from(getApplicationContext());
				View contentView = mLayoutInflater.inflate(R.layout.window_short, null); 
				PopupWindow mPopupWindow = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);						
				mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
				mPopupWindow.setFocusable(true);
				//获取状态栏高度
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// 50dp minus 5 pixels below the status bar, e.g. 95px at density 2.0; the same
				// popup placement is used on the other screens.
				int yOffset = (int) ((50 * getResources().getDisplayMetrics().density) - 5);
				//获取屏幕宽度
				int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
				contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int measuredWidth = ((LinearLayout)contentView.findViewById(R.id.linearLayout)).getMeasuredWidth(); 
				mPopupWindow.showAtLocation((View) findViewById(R.id.mall_setting), Gravity.TOP, (screenWidth-measuredWidth)/2, frame.top+yOffset);
				((LinearLayout)contentView.findViewById(R.id.menu1)).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						startActivity(new Intent(getApplicationContext(),MainActivity.class));
						finish();
					}
				});
				((LinearLayout)contentView.findViewById(R.id.menu2)).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						Boolean islogin=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if(islogin){
						startActivity(new Intent(getApplicationContext(),MallActivity.class));
						}else{
							Intent it=new Intent(getApplicationContext(),UserLogin.class);
							it.putExtra("mall", "");
							startActivity(it);
						}
						finish();
					}
				});
				((LinearLayout)contentView.findViewById(R.id.menu3)).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						Boolean islogin=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if(islogin){
						startActivity(new Intent(getApplicationContext(),CartActivity2.class));
						}else{
							Intent it=new Intent(getApplicationContext(),UserLogin.class);
							it.putExtra("cart", "");
							startActivity(it);
						}
						finish();
					}
				});
				((LinearLayout)contentView.findViewById(R.id.menu4)).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						startActivity(new Intent(getApplicationContext(),EntityshopActivity.class));
						finish();
					}
				});
			}
		});
	}
	
	//获取用户信息,并进行绑定
    public void getUserInfo(){
        // A modal progress dialog using the app's dialog style; only the handler closes it.
        pBar = new Dialog(SafeManager.this, R.style.dialog);
        pBar.setContentView(R.layout.progress);
       	pBar.show();
		new Thread(){
			@Override
			public void run(){
				Message msg=Message.obtain();
				// GET on /api/account/ followed by the member id; the reply is expected to be a
				// JSON object.
				StringBuffer sb=httpget.getArray("/api/account/"+name);
				try {

					// If the "AccoutInfo" key is missing or not an object, JSONException is thrown
					// and the catch chooses what = 0.
					userObject = new JSONObject(sb.toString()).getJSONObject("AccoutInfo");
					if(userObject==null){
						msg.what=0;
					}else{
						msg.what=1;
					}
				}catch (JSONException e) {
					msg.what=0;
					e.printStackTrace();
				}
				// The message is sent after both paths, so the dialog is always dismissed by the
				// handler.
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// Failure only resets the phone row to its unbound state; the e-mail row keeps its
			// layout defaults.
			case 0:			
				bangdingImg.setVisibility(View.VISIBLE);
				phoneVal.setText("");
				phoneVal.setVisibility(View.GONE);
				pBar.dismiss();
				break;
			case 1:				
				String userPhone="";
				try {
					// If either key is missing, both values are cleared in the catch, so both rows
					// show as unbound.
					userPhone= userObject.getString("Mobile");
					email= userObject.getString("Email");
				} catch (JSONException e) {
					userPhone="";
					email="";
					e.printStackTrace();
				}
				//绑定邮箱
				if(email==null||"null".equals(email)||"".equals(email)){
					// An empty value, a null value, or the literal text "null" all count as
					// unbound; only then does the row get a listener to BindingEmail.
					email_img.setVisibility(View.VISIBLE);
					emailVal.setText("");
					emailVal.setVisibility(View.GONE);
					((RelativeLayout)findViewById(R.id.email)).setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// This screen is finished before the binding screen opens, so it is
							// not in the back stack when the user returns.
							SafeManager.this.finish();
							Intent it=new Intent(getApplicationContext(),BindingEmail.class);
							startActivity(it);
						}
					});
				}else{
					// INVISIBLE keeps the icon's space in the layout, while the phone icon below
					// uses GONE.
					email_img.setVisibility(View.INVISIBLE);
					emailVal.setText(email);
					emailVal.setVisibility(View.VISIBLE);
				}
				//绑定手机
				if(userPhone==null||"null".equals(userPhone)||"".equals(userPhone)){
					bangdingImg.setVisibility(View.VISIBLE);
					phoneVal.setText("");
					phoneVal.setVisibility(View.GONE);
					((RelativeLayout)findViewById(R.id.phone)).setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							SafeManager.this.finish();
							startActivity(new Intent(getApplicationContext(),BindingPhone.class));
						}
					});
				}else{
					bangdingImg.setVisibility(View.GONE);
					phoneVal.setText(userPhone);
					phoneVal.setVisibility(View.VISIBLE);
				}
				pBar.dismiss();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Result code 1 from EditLoginPwActivity means the user must log in again: this opens
	 * UserLogin, reports 2 to the caller and closes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==1){
			startActivity(new Intent(getApplicationContext(),UserLogin.class));
			setResult(2);
			finish();	
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
