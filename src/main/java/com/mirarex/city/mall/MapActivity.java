/*
 * Shows one shop's name, address, phone and location on a map, reading every value from the
 * launching Intent's extras. onCreate starts the map SDK and inflates the layout, then inint wires
 * the back button, a pop-up navigation menu and the dial row, and turns the coordinate extras into
 * doubles. Those doubles sit in fields that shopRunnable reads on a new thread to centre the map
 * and drop a marker. The lifecycle callbacks pass resume, pause and destroy on to the MapView.
 */
package com.mirarex.city.mall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

@SuppressLint({ "HandlerLeak","InflateParams" })
public class MapActivity extends Activity{

	// Raw coordinate extras; the literal text "null" and the empty string both count as missing.
	private String Longitude;
	private String Latitude;

	private MapView mv_BDMapView = null;
	private BaiduMap baiduMap;

	private Bundle bundleData;

	// Read by shopRunnable; both stay 0.0 when either coordinate is missing.
	double longitudeValue;
	double latitudeValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView so the SDK is ready when the layout's MapView is inflated.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_overlay);
		inint();
	}

	private void inint() {

		((LinearLayout)this.findViewById(R.id.back)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		((LinearLayout)this.findViewById(R.id.more)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				LayoutInflater lif=LayoutInflater.from(getApplicationContext());
				View popwindow=lif.inflate(R.layout.window_short, null);

				PopupWindow popup=new PopupWindow(popwindow,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				// A non-null background together with focus lets a touch outside the pop-up or the
				// back key close it.
				popup.setBackgroundDrawable(new BitmapDrawable());//加入背景图片
				popup.setFocusable(true);//加入焦点

				Rect frame = new Rect();
				MapActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// For example, density 2.0 gives 50 * 2.0 - 5 = 95 px below the top of the visible
				// frame; the cast drops any fraction.
				int yOffset = (int) (50.0F * getResources().getDisplayMetrics().density - 5.0F);  //弹窗距状态栏下沿的纵向偏移
				int screenWidth = MapActivity.this.getWindowManager().getDefaultDisplay().getWidth();//获取手机宽度
				// Measuring with UNSPECIFIED gives the menu a measured width before it is shown,
				// so it can be centred.
				popwindow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int menuWidth = ((LinearLayout)popwindow.findViewById(R.id.linearLayout)).getMeasuredWidth();
				// Centres the menu horizontally, e.g. a 1080 px screen and a 400 px menu give x =
				// 340. The y offset adds frame.top, the bottom of the status bar.
				popup.showAtLocation((View) MapActivity.this.findViewById(R.id.map), Gravity.TOP, (screenWidth-menuWidth)/2, frame.top+yOffset);

				((LinearLayout)popwindow.findViewById(R.id.menu1)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(), MainActivity.class));
						finish();
					}
				});
				((LinearLayout)popwindow.findViewById(R.id.menu2)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reads the login flag from default shared preferences, false if it was
						// never written. When logged out it opens UserLogin with an empty "mall"
						// extra. finish() runs in both branches.
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if(islogin==true){
							startActivity(new Intent(getApplicationContext(), MallActivity.class));
						}else{
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						finish();
					}
				});
				((LinearLayout)popwindow.findViewById(R.id.menu3)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Same login check as the menu2 handler, sending an empty "cart" extra to
						// UserLogin instead.
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if(islogin==true){
							startActivity(new Intent(getApplicationContext(), CartActivity2.class));
						}else{
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						finish();
					}
				});
				((LinearLayout)popwindow.findViewById(R.id.menu4)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(), EntityshopActivity.class));
						finish();
					}
				});
			}
		});
		((TextView)this.findViewById(R.id.title)).setText("店铺地图");

		// An empty phone shows placeholder text and leaves the dial icon as the layout sets it.
		// Otherwise the icon is made visible and the row becomes clickable.
		if(MapActivity.this.getIntent().getStringExtra("Phone").equals("")){
			((TextView)this.findViewById(R.id.text_phone)).setText("暂无联系电话");
		}else{
			((TextView)this.findViewById(R.id.text_phone)).setText(MapActivity.this.getIntent().getStringExtra("Phone"));
			((ImageView)this.findViewById(R.id.text_dial)).setVisibility(View.VISIBLE);
			((LinearLayout)this.findViewById(R.id.linear_dail)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// ACTION_DIAL opens the dialer with the number filled in and does not place
					// the call. The extra is read again at click time.
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+MapActivity.this.getIntent().getStringExtra("Phone"))));

				}
			});
		}
		((TextView)this.findViewById(R.id.text_name)).setText(MapActivity.this.getIntent().getStringExtra("ShopName"));
		((TextView)this.findViewById(R.id.text_adress)).setText(MapActivity.this.getIntent().getStringExtra("Address"));

		Longitude=MapActivity.this.getIntent().getStringExtra("Longitude");
		Latitude=MapActivity.this.getIntent().getStringExtra("Latitude");

		//初始化地图
		mv_BDMapView = (MapView) findViewById(R.id.bmapView);
		baiduMap = mv_BDMapView.getMap();
		//判断当前店铺经纬度
		if (Longitude.equals("null")||"".equals(Longitude)||Latitude.equals("null")||"".equals(Latitude)) {
			// Either coordinate missing shows a toast, and the map is then centred on latitude 0,
			// longitude 0.
			Toast.makeText(getApplicationContext(), "暂无该店铺地图信息", Toast.LENGTH_SHORT).show();
			longitudeValue=0.0;
			latitudeValue=0.0;
		} else {
			// Parses the same extras already tested, e.g. "116.40" becomes 116.40.
			longitudeValue=Double.parseDouble(MapActivity.this.getIntent().getStringExtra("Longitude"));
			latitudeValue=Double.parseDouble(MapActivity.this.getIntent().getStringExtra("Latitude"));
		}
		// Runs the marker setup once per onCreate, after both coordinate fields are set.
		new Thread(shopRunnable).start();
	}
	//设置当前店铺的经纬度（markerOptions）
	private Runnable shopRunnable = new Runnable(){

		@Override
		public void run() {
			//设置当前的位置
			LatLng latLng = new LatLng(latitudeValue, longitudeValue);
			//显示当前的位置的图片
			BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
					.fromResource(R.drawable.mapdingwei);
			// LatLng takes latitude first, so the fields are passed in the reverse of their
			// declaration order.
			OverlayOptions overlayOptions = new MarkerOptions().position(latLng)
					.icon(bitmapDescriptor);

			//移动位置
			MapStatus mMapStatus = new MapStatus.Builder().target(latLng).zoom(18).build();
			MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(mMapStatus);
			// Moves the camera to the shop at zoom level 18 before the marker overlay is added.
			baiduMap.setMapStatus(msu);
			//添加到地图上
			baiduMap.addOverlay(overlayOptions);
		}};
		@Override
		protected void onResume() {
			super.onResume();
			// The MapView must get each activity lifecycle event. Here it is told after the
			// superclass call.
			mv_BDMapView.onResume();
		}

		@Override
		protected void onPause() {
			super.onPause();
			mv_BDMapView.onPause();
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Releases the MapView's resources when the activity is destroyed.
			mv_BDMapView.onDestroy();
		}
	}
