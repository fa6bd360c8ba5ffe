/*
 * Builds the settings screen: a checkbox mirrors the "isdown_img" boolean in default shared
 * preferences, and rows open the about screen, clear image caches or close the screen. A "more"
 * button pops up a four-item navigation menu. The mall and cart items read the "islogin"
 * preference at click time and send the user to the login screen when it is false. Every menu
 * choice finishes this activity after starting the next one.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mirarex.city.mall.util.ImplementDao;
import com.nostra13.universalimageloader.core.ImageLoader;

//设置界面
public class Setting extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mall_setting);
		
		//是否显示图片
		CheckBox check = (CheckBox) findViewById(R.id.check);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// An absent key reads as false, so on first run the box shows unchecked.
		boolean isdown=sp.getBoolean("isdown_img", false);
		// The stored value is restored before the listener is attached, so this call does not
		// write the same value back.
		check.setChecked(isdown);
		check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor et =sp.edit();
				et.putBoolean("isdown_img", isChecked);
				// commit writes synchronously, so any later read of "isdown_img" sees the new
				// value at once.
				et.commit();
			}
		});
		//关于
		RelativeLayout about=(RelativeLayout) findViewById(R.id.about);
		about.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(getApplicationContext(), AboutActivity.class);
				startActivity(it);
			}
		});
		//清除缓存
		RelativeLayout clear = (RelativeLayout) findViewById(R.id.clear);
		clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Both image loader caches are cleared first, then the app's own store through
				// ImplementDao; all three calls run on the UI thread before the toast appears.
				ImageLoader.getInstance().clearMemoryCache();
				ImageLoader.getInstance().clearDiskCache();
				new ImplementDao(getApplicationContext()).imgClear();
				Toast.makeText(getApplicationContext(), "清除缓存成功", Toast.LENGTH_SHORT).show();
			}
		});
		//返回
		LinearLayout back=(LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		//点击更多
		LinearLayout more = (LinearLayout) findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				// With a null parent the layout's root parameters are not applied; the popup's
				// size comes from the WRAP_CONTENT values given next.
				View view=inflater.inflate(R.layout.window_short, null);
		        PopupWindow pw = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        // A non-null background together with focus lets a touch outside the popup or the
		        // back key dismiss it.
		        pw.setBackgroundDrawable(new BitmapDrawable());
		        pw.setFocusable(true);
		        
		        Rect frame = new Rect();
		        Setting.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		        //获取状态栏高度
		        int statusBarHeight = frame.top;
		        float den = getResources().getDisplayMetrics().density;  
		        // Title bar height is taken as 50dp minus 5 pixels; for example density 2.0 gives
		        // 2.0*50-5 = 95 px.
		        int titleBarHeight = (int) ((den * 50) - 5);  
		        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		        LinearLayout mainlayout = (LinearLayout) view.findViewById(R.id.linearLayout);
		        // The menu is measured before it is shown so that its natural width is known for
		        // centring.
		        mainlayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		        int mainlayoutWidth = mainlayout.getMeasuredWidth();
		        // The x offset centres the popup, e.g. screen 1080 and menu 400 gives (1080-400)/2
		        // = 340; the y offset puts it just below the status and title bars, e.g. 48+95 =
		        // 143.
		        pw.showAtLocation((View) findViewById(R.id.mall_setting), Gravity.TOP, (screenWidth-mainlayoutWidth)/2, statusBarHeight+titleBarHeight);
		        
		        // A fresh popup is inflated on every tap, so its item listeners are bound again
		        // each time.
		        LinearLayout menu1 = (LinearLayout) view.findViewById(R.id.menu1);
		        menu1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(getApplicationContext(), MainActivity.class);
						startActivity(it);
						finish();
					}
				});
		        LinearLayout menu2 = (LinearLayout) view.findViewById(R.id.menu2);
		        menu2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						boolean islogin=sp.getBoolean("islogin", false);
						// Login state is read at click time, so a login made after this screen
						// opened is honoured.
						if(islogin){
							Intent it = new Intent(getApplicationContext(), MallActivity.class);
							startActivity(it);
						}else{
							Intent it = new Intent(getApplicationContext(), UserLogin.class);
							// This route sets the "mall" key and the cart route sets "cart"; the
							// key tells them apart and the value is empty.
							it.putExtra("mall", "");
							startActivity(it);
						}
						// The activity finishes on both branches, whether the user logs in or goes
						// straight on.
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
	}
}
