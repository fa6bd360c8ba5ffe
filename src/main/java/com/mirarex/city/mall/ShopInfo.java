/*
 * Shows one shop's details. onCreate fills counts from intent extras, shows a progress dialog and
 * fetches the shop JSON on a worker thread; the handler then dismisses the dialog and calls
 * initData to fill ratings, address and phone, start two image downloads and wire the collect
 * button. Each network call runs on its own thread and reports to the handler by message code: 1
 * shop loaded, 2 banner, 3 picture, 4 collect reply, 5 collected-status check. onResume reloads
 * the member name and rechecks the collected status each time the screen returns, so the button
 * can reflect a login made in between.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;
import com.mirarex.city.mall.util.LogUtils;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

//商铺信息
public class ShopInfo extends Activity {
	/**
	 * One HttpConn instance serves every worker thread in this activity.
	 */
	private HttpConn httpget = new HttpConn();
	private JSONObject shop;
	private Dialog pBar;
	private String name,shopid;
	/**
	 * Starting as true makes the collect button ignore taps until the status check (message 5)
	 * reports the shop as not collected.
	 */
	private Boolean isCollected = true;
	/**
	 * Created without a Looper argument, the handler is bound to the thread that builds the
	 * activity, so handleMessage runs where views may be changed.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 1:
				// The dialog is dismissed before initData, which reads the shop object stored by
				// the loading thread.
				pBar.dismiss();
				initData();
				break;
			case 2:
				((ImageView)findViewById(R.id.imageView1)).setImageBitmap((Bitmap) msg.obj);
				break;
			case 3:
				((ImageView)findViewById(R.id.imageView2)).setImageBitmap((Bitmap) msg.obj);
				break;
			// The button switches to the collected look on any reply; only the toast text depends
			// on whether "return" is "200".
			case 4:
				((Button)findViewById(R.id.but_colshop)).setText("已收藏");
				((Button)findViewById(R.id.but_colshop)).setBackgroundResource(R.drawable.shopmaingray_on);
				if(msg.obj.toString().equals("200")){
					Toast toast=Toast.makeText(getApplicationContext(), "收藏成功", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}else{
					Toast toast=Toast.makeText(getApplicationContext(), "已收藏", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;
			case 5:
				// Only the exact string "true" counts as collected; any other value shows the
				// plain label and unlocks the collect tap.
				if(msg.obj.toString().equals("true")){
					((Button)findViewById(R.id.but_colshop)).setText("已收藏");
					((Button)findViewById(R.id.but_colshop)).setBackgroundResource(R.drawable.shopmaingray_on);
					isCollected = true;
				}else{
					((Button)findViewById(R.id.but_colshop)).setText("收藏");
					isCollected = false;
				}
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_info2);
		initLayout();
	}

	@Override
	protected void onResume() {
		// The name is reread on every resume, so the collect request in initData uses the member
		// who is logged in now.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		name=sp.getString("name", "");
		( new Thread() {
			public void run() {
				StringBuffer Json = httpget
						.getArray("/api/Shopcollect/Check?memLoginID="+name+"&shopid="+shopid);
				try {
					Message m = Message.obtain();
					JSONObject jo = new JSONObject(
							Json.toString());
					m.obj = jo.getString("return");
					m.what = 5;
					handler.sendMessage(m);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}).start();
		super.onResume();
	}
	
	public void initLayout(){
		((TextView)findViewById(R.id.title)).setText("店铺信息");
		// Stored in a field because onResume and the collect request both build their queries from
		// it.
		this.shopid=getIntent().getStringExtra("shopid");
		((TextView)findViewById(R.id.all)).setText(getIntent().getStringExtra("allnum"));
		((TextView)findViewById(R.id.newgoods)).setText(getIntent().getStringExtra("newgoods"));
		((TextView)findViewById(R.id.youhui)).setText(getIntent().getStringExtra("youhui"));
		
		((LinearLayout)findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ShopInfo.this.finish();
			}
		});
		((LinearLayout)findViewById(R.id.more)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				View view=inflater.inflate(R.layout.window_short, null);
		        PopupWindow pw = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        pw.setBackgroundDrawable(new BitmapDrawable());
		        pw.setFocusable(true);
		        
		        Rect frame = new Rect();
		        ShopInfo.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		        //获取状态栏高度
		        int statusBarHeight = frame.top;
		        float den = getResources().getDisplayMetrics().density;  
		        int titleBarHeight = (int) ((den * 50) - 5);  
		        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		        LinearLayout mainlayout = (LinearLayout) view.findViewById(R.id.linearLayout);
		        mainlayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		        int mainlayoutWidth = mainlayout.getMeasuredWidth();
		        pw.showAtLocation((View) findViewById(R.id.shop_info), Gravity.TOP, (screenWidth-mainlayoutWidth)/2, statusBarHeight+titleBarHeight);
		        
		        LinearLayout menu1 = (LinearLayout) view.findViewById(R.id.menu1);
		        menu1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(getApplicationContext(), MainActivity.class);
						startActivity(it);
						ShopInfo.this.finish();
					}
				});
		        LinearLayout menu2 = (LinearLayout) view.findViewById(R.id.menu2);
		        menu2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						boolean islogin=sp.getBoolean("islogin", false);
						if(islogin){
							Intent it = new Intent(getApplicationContext(), MallActivity.class);
							startActivity(it);
						}else{
							Intent it = new Intent(getApplicationContext(), UserLogin.class);	
							it.putExtra("mall", "");
							startActivity(it);
						}
						finish();
					}
				});
		        LinearLayout menu3 = (LinearLayout) view.findViewById(R.id.menu3);
		        menu3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						boolean islogin=sp.getBoolean("islogin", false);
						if(islogin){
							Intent it = new Intent(getApplicationContext(), CartActivity2.class);
							startActivity(it);
						}else{
							Intent it = new Intent(getApplicationContext(), UserLogin.class);		
							it.putExtra("cart", "");
							startActivity(it);
						}
						finish();
					}
				});
		        LinearLayout menu4 = (LinearLayout) view.findViewById(R.id.menu4);
		        menu4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(getApplicationContext(), EntityshopActivity.class);
						startActivity(it);
						finish();
					}
				});
			}
		});
		// The dialog is shown before the thread starts and is closed either by message 1 or by the
		// JSON catch below.
		this.pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();

		new Thread() {
			public void run() {
				StringBuffer Json = httpget
						.getArray("/api/shopsinfo/"+getIntent().getStringExtra("shopid"));
				try {
					Message m = Message.obtain();
					JSONObject jo = new JSONObject(
							Json.toString());
					// shop is assigned before message 1 is sent, and initData reads it only after
					// handling that message.
					shop=jo.getJSONObject("Shop");
					m.what = 1;
					handler.sendMessage(m);
				} catch (JSONException e) {
					// After a parse failure no message 1 is sent, so initData never runs and only
					// the extras-based fields are filled.
					pBar.dismiss();
					e.printStackTrace();
				}
			}

		}.start();
	}

	
	public void initData(){
		try {
			((TextView)findViewById(R.id.textView1)).setText(shop.getString("ShopName"));
			((TextView)findViewById(R.id.textView2)).setText("好评率："+new DecimalFormat("0.00").format(shop.getDouble("HaoPingLV"))+"%");
			((TextView)findViewById(R.id.textView3)).setText(shop.getString("ShopCharacter")+"   高于同行"+new DecimalFormat("0.00").format(shop.getDouble("CharacterBL"))+"%");
			((TextView)findViewById(R.id.textView4)).setText(shop.getString("ShopAttitude")+"   高于同行"+new DecimalFormat("0.00").format(shop.getDouble("AttitudeBL"))+"%");
			((TextView)findViewById(R.id.textView5)).setText(shop.getString("ShopSpeed")+"   高于同行"+new DecimalFormat("0.00").format(shop.getDouble("SpeedBL"))+"%");
			((TextView)findViewById(R.id.text_name)).setText(shop.getString("ShopName"));
			((TextView)findViewById(R.id.textView7)).setText(shop.getString("Address"));
			// An empty address hides the map row; otherwise tapping it opens the map with address,
			// phones, name and coordinates.
			if(shop.getString("Address").equals("")){
				((LinearLayout)findViewById(R.id.limgmap)).setVisibility(View.GONE);
			}else{
				((ImageButton)findViewById(R.id.imgmap)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.limgmap)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent it =new Intent(ShopInfo.this, MapActivity.class);
						// If one key is missing, the extras after it are skipped but the map
						// screen still starts with those already set.
						try {
							it.putExtra("Address", shop.getString("Address"));
							it.putExtra("Phone", shop.getString("Phone"));
							it.putExtra("Tel", shop.getString("Tel"));
							it.putExtra("ShopName", shop.getString("ShopName"));
							LogUtils.log("Longitude: "+shop.getString("Longitude"));
							LogUtils.log("Latitude: "+shop.getString("Latitude"));
							it.putExtra("Longitude", shop.getString("Longitude"));
							it.putExtra("Latitude", shop.getString("Latitude"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						startActivity(it);
					}
				});
			}
			final String Phone=shop.getString("Phone");
			// The number is shown and made dialable only when it has more than 10 characters; an
			// 11-character number passes, a 10-character one leaves the row as the layout defines
			// it.
			if(Phone.length()>10)
			{
				((TextView)findViewById(R.id.textView9)).setText(Phone+"");
				((ImageButton)findViewById(R.id.imgbtn2)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.limgbtn2)).setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View arg0) {
						// ACTION_DIAL opens the dialer with the number filled in rather than
						// placing the call.
						Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + Phone));
						startActivity(intent);
					}
				});
			}
			// The banner and picture download in parallel and post codes 2 and 3 independently of
			// each other.
			getBanner(shop.getString("Banner"));
			getPic(shop.getString("Pic"));
			((Button)findViewById(R.id.but_colshop)).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The flag is set on the UI thread before the request starts, so repeated taps
					// before the reply arrive send no second Add request.
					if(!isCollected){
						isCollected = true;
						( new Thread() {
							public void run() {
								SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								boolean islogin=sp.getBoolean("islogin", false);
								// Login state is checked on the worker thread; when not logged in,
								// the flag is reset so a later tap can try again, and the login
								// screen is opened.
								if(islogin){
									StringBuffer result = httpget
											.getArray("/api/Shopcollect/Add?memLoginID="+name+"&shopid="+shopid);
									try {
										Message m = Message.obtain();
										JSONObject jo = new JSONObject(
												result.toString());
										m.obj = jo.getString("return");
										m.what = 4;
										handler.sendMessage(m);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}else{
									isCollected = false;
									Intent it = new Intent(getApplicationContext(), UserLogin.class);					
									startActivity(it);
								}

							}

						}).start();
					}
					
				}
			});
			
		} catch (JSONException e) {
			// Any missing key stops the rest of initData; for example a missing "Phone" leaves the
			// images unloaded and the collect button without a listener.
			e.printStackTrace();
		}
	}
	public void getBanner(final String path){
		( new Thread() {
			public void run() {
				// A null image sends no message, so the ImageView keeps whatever the layout gave
				// it.
				Bitmap temp = httpget.getImage(path);
				if (temp != null) {
					float width = temp.getWidth();
					float height = temp.getHeight();
					Matrix matrix = new Matrix();
					// Each axis is scaled to 100 px independently, ignoring aspect ratio; e.g.
					// 400x200 gives factors 0.25 and 0.5, yielding a 100x100 bitmap.
					float scaleWidth = ((float) 100 / width);
					float scaleHeight = ((float) 100 / height);
					matrix.postScale(scaleWidth, scaleHeight);
					Bitmap bitmap = Bitmap.createBitmap(temp, 0, 0,
							(int) width, (int) height, matrix, true);
					Message m = Message.obtain();
					m.what = 2;
					m.obj = bitmap;
					handler.sendMessage(m);
				}
			}

		}).start();
	}
	public void getPic(final String path){
		(new Thread(){
			public void run() {
				// The picture is posted at its downloaded size, unlike the banner, and a null
				// result sends nothing.
				Bitmap temp = httpget.getImage(path);
				if (temp != null) {
					Message m = Message.obtain();
					m.what = 3;
					m.obj =temp;
					handler.sendMessage(m);
				}
			}
		}).start();
	}
}
