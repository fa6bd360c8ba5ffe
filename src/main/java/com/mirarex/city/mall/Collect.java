/*
 * Shows the member's saved items in two swipeable pages, goods on page 0 and shops on page 1,
 * inside a ViewPager fed by the inner PagerAdapter. Two radio buttons and the page-change listener
 * keep each other in step: tapping a button moves the pager, and selecting a page checks the
 * matching button and sets the title. A popup menu behind the more button jumps to the home, mall,
 * cart or search screens, going to login first for mall and cart when no login flag is stored.
 * getNetwork shows a toast or a dialog depending on connectivity.
 */
package com.mirarex.city.mall;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 我的收藏
 */
public class Collect extends FragmentActivity {
	private ViewPager mypager;
	private PagerAdapter pa; 
	private RadioButton rbtn1,rbtn2;
	private TextView title;
	/**
	 * Held in a field so the dialog's own button listeners can dismiss it.
	 */
	private Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collect);
		initLayout();
	}

	public void initLayout(){
		title = (TextView) findViewById(R.id.title);;
		rbtn1 = (RadioButton) findViewById(R.id.rbtn1);
		rbtn2 = (RadioButton) findViewById(R.id.rbtn2);
		mypager = (ViewPager) findViewById(R.id.mypager);

		//更多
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
				// The offset is 50 density-independent pixels less 5 pixels, added below
				// frame.top; at density 3 this gives 145.
				int yPos = (int) ((50 * getResources().getDisplayMetrics().density) - 5);
				// 获取屏幕的宽度
				int width = getWindowManager().getDefaultDisplay().getWidth();
				// 获取xoff
				LinearLayout ll = (LinearLayout) v_popupwindow
						.findViewById(R.id.linearLayout);
				// Measuring the whole popup view also measures the inner linearLayout, whose width
				// then centres the popup; e.g. a 720-pixel screen and a 300-pixel menu give xoff
				// (720-300)/2 = 210.
				v_popupwindow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int w = ll.getMeasuredWidth();
				int xoff = (width - w) / 2;
				p.showAtLocation((View) findViewById(R.id.relativelayout),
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

						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// Login state is read at tap time, and it counts as logged out when the
						// flag is missing.
						boolean islogin = sp.getBoolean("islogin", false);

						if (islogin) {
							startActivity(new Intent(getApplicationContext(),
									MallActivity.class));
						} else {
							Intent intent = new Intent(getApplicationContext(),
									UserLogin.class);
							// When logged out, login opens with an empty "mall" extra as a marker;
							// this screen finishes either way.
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
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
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

				// 搜索
				LinearLayout ll_shop = (LinearLayout) v_popupwindow
						.findViewById(R.id.menu4);
				ll_shop.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),
								SearchActivity.class));
						finish();
					}
				});
			}
		});
		
		// Uses the support fragment manager because this activity extends the support
		// FragmentActivity.
		pa = new PagerAdapter(getSupportFragmentManager());
		mypager.setAdapter(pa);

		mypager.setOnPageChangeListener(new OnPageChangeListener() {

			// Keeps the radio buttons and title in step with swipes; only positions 0 and 1 occur,
			// because getCount returns 2.
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					rbtn1.setChecked(true);
					title.setText("商品收藏");
					break;
				case 1:
					rbtn2.setChecked(true);
					title.setText("店铺收藏");
					break;
				}
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		LinearLayout back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		rbtn1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switching pages fires onPageSelected, which then sets the title for the new
				// page.
				mypager.setCurrentItem(0);
			}
		});
		rbtn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mypager.setCurrentItem(1);
			}
		});
	}
	
	class PagerAdapter extends FragmentPagerAdapter {

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int arg0) {
			// FragmentPagerAdapter calls getItem only when no fragment exists yet for a position,
			// then reuses it; since there are two pages, null is never returned.
			Fragment f = null;
			switch (arg0) {
			case 0:
				f = new GoodsCollection();
				break;
			case 1:
				f = new StoreCollection();
				break;
			}
			return f;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
	
	//没网络
	private void getNetwork(){
		// getActiveNetworkInfo returns null when no default network is up, which leads to the
		// dialog; a network that exists but is not connected only gets a toast.
		ConnectivityManager mConnectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			if(!mNetworkInfo.isConnected()){
				Toast.makeText(this, "网络不通", Toast.LENGTH_SHORT).show();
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
					// Calls onResume directly to rerun the resume steps after the dialog closes.
					onResume();
				}
			});
	        Button no = (Button) dialog.findViewById(R.id.no);
	        no.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The other button opens the system settings screen so the user can turn on a
					// connection.
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivity(intent);
					
				}
			});
	        dialog.show();
		}
	}
}
