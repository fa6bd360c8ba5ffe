/*
 * Lets the user request a refund for one order, either the whole purchase price or part of it. The
 * price comes in with the Intent as "BuyPrice", and the order and shop ids are read from the same
 * Intent when the request is sent. The cancel button's listener checks the form and then posts it
 * from a worker thread. The JSON reply comes back through the handler field on the main thread,
 * which moves on to PayFinished or shows a toast, sets result 1 and closes the screen. The "more"
 * button opens a popup with four shortcuts, and each one finishes this screen after navigating.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnMoney extends Activity {
	
	/**
	 * Shared by every submit thread; only postArray is called on it here.
	 */
	private HttpConn httpget=new HttpConn();
	private EditText ed_price;
	private EditText ed_reson;
	/**
	 * name is the logged-in member id sent as MemLoginID, and BuyPrice is the highest refund
	 * amount allowed, as a numeric string.
	 */
	private String PayPW,name,BuyPrice;
	/**
	 * Cleared just before a request thread starts, so a tap that arrives while that request is
	 * pending is ignored.
	 */
	private Boolean clickable = true;
	private String refund_price; 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.return_money);
		
		// The default preferences are shared with the login screens; a missing key yields an empty
		// string.
		PayPW=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PayPW","");
		
		name=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name","");
		
		// Must parse as a double because both the hint and the submit check call
		// Double.parseDouble on it.
		BuyPrice = getIntent().getStringExtra("BuyPrice");
		
		ed_price=(EditText)findViewById(R.id.ed_price);
		ed_reson=(EditText)findViewById(R.id.ed_reson);
		
		// The pattern forces two decimals, so a BuyPrice of "12.5" gives the hint "小于等于12.50".
		DecimalFormat df = new DecimalFormat("0.00");
		//退款金额hint
		ed_price.setHint("小于等于"+df.format(Double.parseDouble(getIntent().getStringExtra("BuyPrice"))));
		
		((Button)findViewById(R.id.btn_cancel)).setOnClickListener(new on_btn_cancle());
		
		((LinearLayout)findViewById(R.id.back)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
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
				// Vertical offset under the status bar is 50dp minus 5 pixels, e.g. density 2.0
				// gives 95px.
				int yOffset = (int) ((50 * getResources().getDisplayMetrics().density) - 5);
				//获取屏幕宽度
				int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
				int width = ((LinearLayout)contentView.findViewById(R.id.linearLayout)).getMeasuredWidth(); 
				// Centres the popup horizontally using (screen width - measured menu width) / 2,
				// then anchors it below the visible frame's top plus the offset.
				mPopupWindow.showAtLocation((View) findViewById(R.id.return_money), Gravity.TOP, (screenWidth-width)/2, frame.top+yOffset);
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
						// The mall and cart shortcuts send users who are not logged in to
						// UserLogin, with an extra key that names the wanted destination.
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
	
	public class on_btn_cancle implements OnClickListener{
		@Override
		public void onClick(View v) {
			if(!clickable) return;
			// Both the amount and the reason are required.
			if(ed_price.getText().toString().equals("")||ed_reson.getText().toString().equals("")){
				Toast.makeText(getApplicationContext(), "请填写完整信息", Toast.LENGTH_LONG).show();
			}else{
					refund_price = ed_price.getText().toString();
					//判断退款金额有效
					if((isDecimal(refund_price)||isInteger(refund_price))
							&& Double.parseDouble(refund_price)<=Double.parseDouble(BuyPrice)
							&&clickable){
						clickable = false;
						new Thread(){
							@Override
							public void run(){
								try {
									// OrderID and ShopID are appended without encoding, while the
									// amount, reason and member id are URL-encoded as UTF-8. The
									// other refund fields are sent as fixed zeros or empty values.
									StringBuffer sb = httpget.postArray("/api/order/Returnofgoods2","OrderID="+getIntent().getStringExtra("OrderID")+
											"&ProductGuid=0&RefundID=0&RefundType=0&RefundMoney="+URLEncoder.encode(ed_price.getText().toString(),"UTF-8")+"&RefundContent="+URLEncoder.encode(ed_reson.getText().toString(),"UTF-8")+
											"&RefundImg=0&MemLoginID="+URLEncoder.encode(name,"UTF-8")+"&ShopID="+getIntent().getStringExtra("ShopID")+"&LogisticName=&LogisticNumber=");
									Message msg=Message.obtain();
									JSONObject jsonObj;
									try {

										// The reply must be a JSON object with a "return" field;
										// its string value is what the handler compares against
										// "true".
										jsonObj = new JSONObject(sb.toString());
										msg.obj=jsonObj.getString("return");
										msg.what=1;
										// Hands the result to the main thread, because starting
										// activities and finishing happen on the UI thread.
										handler.sendMessage(msg);
										
									} catch (JSONException e) {
										
										// On a parse failure no message is sent, so the screen
										// stays open.
										e.printStackTrace();
									}
									
								} catch (UnsupportedEncodingException e) {
									
									e.printStackTrace();
								}
							}
						}.start();
						
					}else{
						// Reached for bad amounts.
						Toast.makeText(getApplicationContext(), "请输入正确的退款金额", Toast.LENGTH_LONG).show();
					}
			}
			
		}
	}
	
	//判断是否为小数
	public static boolean isDecimal(String str) {
		// Null and empty input return false; "12", "12.5" and "12." match, while ".", "1.2.3" and
		// "-1" do not.
		if(str == null || "".equals(str)) {
		return false;
		}
		Pattern pattern = Pattern.compile("[0-9]+\\.?[0-9]*");
		return pattern.matcher(str).matches();
	}
	
	//判断是否为整数
	public static boolean isInteger(String str) {
		if (str == null) {
		return false;
		}
		// Needs at least one digit, so "" is rejected; signs and dots are not accepted.
		Pattern pattern = Pattern.compile("[0-9]+");
		return pattern.matcher(str).matches();
	}
	
	
	/**
	 * Created as a field on the main thread, so messages posted from the worker thread are handled
	 * on the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				// Either way the result is 1 and the screen finishes; only "true" opens
				// PayFinished, with the "money" extra.
				if(msg.obj.toString().equals("true")){
				Intent it=new Intent(getApplicationContext(),PayFinished.class);
				it.putExtra("money", "money");
				startActivity(it);
				}else{
				Toast.makeText(getApplicationContext(), "已申请", Toast.LENGTH_SHORT).show();
				}
				setResult(1, getIntent());
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};
}
