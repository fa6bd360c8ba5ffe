/*
 * Shows the about screen, whose back bar closes it and whose more bar opens a popup menu of four
 * entries. Each menu entry starts another screen and then finishes this one, so the about screen
 * does not stay on the back stack. The mall and cart entries first read the shared "islogin" flag
 * from default preferences. When that flag is false or unset, they open the login screen instead
 * and pass it an empty extra named after the intended target.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		LinearLayout back = (LinearLayout)findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AboutActivity.this.finish();
			}
		});
		
		LinearLayout  more = (LinearLayout)findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				View layout = inflater.inflate(R.layout.window_short, null);
			
				// A new popup and layout are built on every tap of the more bar. The empty
				// BitmapDrawable background, together with focusability, lets a touch outside the
				// popup dismiss it.
				PopupWindow pWindow= new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				pWindow.setBackgroundDrawable(new BitmapDrawable());
				pWindow.setFocusable(true);
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// Vertical offset below the top of the visible frame is 50 dp converted to pixels,
				// minus 5 pixels; for example, density 2.0 gives 100 - 5 = 95 px.
				int height= (int) (50*getResources().getDisplayMetrics().density - 5);
				int screenwidth = getWindowManager().getDefaultDisplay().getWidth();
				// Measuring with unspecified specs makes the inner layout report its natural width
				// before the popup is shown, so the centring below can use it.
				layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int wid = ((LinearLayout)layout.findViewById(R.id.linearLayout)).getMeasuredWidth();
				// Centres the popup horizontally; for example, a screen width of 1080 and a menu
				// width of 400 give x = 340.
				pWindow.showAtLocation((View) findViewById(R.id.mall_setting), Gravity.TOP, (screenwidth - wid)/2 , frame.top + height);
			
				
				LinearLayout menu1 = (LinearLayout)layout.findViewById(R.id.menu1);
				menu1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
					
						startActivity(new Intent(getApplicationContext(), MainActivity.class));
						AboutActivity.this.finish();
					}
				});
				
				LinearLayout menu2 = (LinearLayout)layout.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A missing "islogin" value counts as logged out.
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if(islogin){
							
							startActivity(new Intent(getApplicationContext(), MallActivity.class));
						}else {
							Intent it = new Intent(getApplicationContext(), UserLogin.class);
							it.putExtra("mall", "");
							
							startActivity(it);
						}
						// Runs on both branches, so this screen closes whether the user goes to
						// the mall or to the login screen.
						AboutActivity.this.finish();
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
						// Like the mall entry, finishes this screen after either the cart screen
						// or the login screen is started.
						AboutActivity.this.finish();
					}
				});
				
				LinearLayout menu4 = (LinearLayout)layout.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
					
						// Opens without any login check, unlike the mall and cart entries.
						startActivity(new Intent(getApplicationContext(), EntityshopActivity.class));
						AboutActivity.this.finish();
					}
				});
				
			}
		});
		
	}

	
}
