/*
 * Shows an item's introduction HTML, passed in through the launching Intent, under a title bar.
 * The back control closes the screen and the more control opens a four-entry navigation popup.
 * onCreate sets the layout and hands off to initLayout, which wires both controls and then either
 * loads the HTML into the WebView or reveals the empty-content label. Each popup entry starts
 * another activity and finishes this one. The middle two entries read the "islogin" preference
 * first and route to UserLogin with a marker extra when it is false.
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
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ProductInfo2 extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_info);
		
		initLayout();
	}

	/**
	 * Expects an "Introduce" string extra; when it equals the empty string the nocontent label is
	 * shown instead of loading the WebView.
	 */
	public void initLayout() {

		//头部appbar
		((TextView)findViewById(R.id.title)).setText("本单详细");
		
		((LinearLayout)findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ProductInfo2.this.finish();
			}
		});
		
		((LinearLayout)findViewById(R.id.more)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				LayoutInflater mLayoutInflater = LayoutInflater.from(getApplicationContext());
				View popupview = mLayoutInflater.inflate(R.layout.window_short, null);
				final PopupWindow popupWindow = new PopupWindow(popupview, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// The background drawable together with setFocusable(true) lets an outside touch
				// or the back key dismiss the popup, since nothing here keeps a reference to it or
				// calls dismiss.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setFocusable(true);
				Rect frame = new Rect();
				ProductInfo2.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// Places the popup about 50 dp below the top of the visible frame, less 5 px; with
				// density 2.0 this is -5 + 100 = 95 px, and the cast truncates fractions, so
				// density 1.5 gives 70.
				int yOffset = (int) (-5+50*ProductInfo2.this.getResources().getDisplayMetrics().density); 
				int width = ProductInfo2.this.getWindowManager().getDefaultDisplay().getWidth();
				// Measuring with UNSPECIFIED fills in the inner layout's measured width before it
				// is read below; a freshly inflated view reports 0 until measured.
				popupview.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int layoutWidth = ((LinearLayout) popupview.findViewById(R.id.linearLayout)).getMeasuredWidth();
				// Centres the popup horizontally: a 1080 px screen and a 400 px menu give (1080 -
				// 400) / 2 = 340.
				int xPos = (width - layoutWidth) / 2; 
				popupWindow.showAtLocation((View) ProductInfo2.this.findViewById(R.id.product_info),
						Gravity.TOP, xPos, frame.top + yOffset);
				
				LinearLayout menu1=(LinearLayout)popupview.findViewById(R.id.menu1);
				LinearLayout menu2=(LinearLayout)popupview.findViewById(R.id.menu2);
				LinearLayout menu3=(LinearLayout)popupview.findViewById(R.id.menu3);
				LinearLayout menu4=(LinearLayout)popupview.findViewById(R.id.menu4);
				
				//首页
				menu1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ProductInfo2.this.startActivity(new Intent(getApplicationContext(), MainActivity.class));
						ProductInfo2.this.finish();
					}
				});
				
				//我的商城
				menu2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Login state comes only from the boolean "islogin" default preference,
						// false when absent; the empty-valued "mall" extra is what separates this
						// login route from the cart one below.
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if (islogin) {
							ProductInfo2.this.startActivity(new Intent(getApplicationContext(), MallActivity.class));
						}else {
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("mall", "");
							ProductInfo2.this.startActivity(intent);
						}
						ProductInfo2.this.finish();
					}
				});
				
				//购物车
				menu3.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if (islogin) {
							ProductInfo2.this.startActivity(new Intent(getApplicationContext(), CartActivity2.class));
						}else {
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("cart", "");
							ProductInfo2.this.startActivity(intent);
						}
						ProductInfo2.this.finish();
					}
				});
				
				//实体商城
				menu4.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ProductInfo2.this.startActivity(new Intent(getApplicationContext(), EntityshopActivity.class));
						ProductInfo2.this.finish();
					}
				});
			}
		});
		
		if (!getIntent().getStringExtra("Introduce").equals("")) {
			WebView wv = (WebView) findViewById(R.id.webview);
			// Turns every "/ImgUpload" path into an absolute address, because loadDataWithBaseURL
			// below gets a null base URL and relative image paths would have nothing to resolve
			// against. replaceAll reads its first argument as a regex, which here has no special
			// characters.
			String html = getIntent().getStringExtra("Introduce").replaceAll("/ImgUpload", "http://www.mall.example/ImgUpload");
			WebSettings ws = wv.getSettings();
			wv.getSettings().setDefaultTextEncodingName("UTF-8");
			ws.setBuiltInZoomControls(false);
			ws.setJavaScriptEnabled(true);
			// The HTML is handed over as data with an explicit text/html type and UTF-8 so
			// non-ASCII text decodes as sent.
			wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		} else {
			((TextView) findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
		}
	}
}
