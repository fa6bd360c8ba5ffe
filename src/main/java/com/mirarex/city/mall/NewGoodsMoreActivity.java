/*
 * Shows a list of related products fetched from a shop API using the incoming "guid" and "shopid"
 * extras, plus a back button and a popup navigation menu. onCreate calls addList, which builds the
 * image options, shows a progress dialog and creates ImageAdapter, whose constructor starts a
 * background thread to download the JSON array. That thread posts messages to handler: 1 refreshes
 * the list, 2 closes the dialog and shows the empty-state view. The first getView call also closes
 * the dialog, and tapping a row opens ProductDetails with that row's guid.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mirarex.city.mall.util.HttpConn;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//相关商品列表
public class NewGoodsMoreActivity extends Activity{
	/**
	 * Static so the item click listener and handler reach the current adapter; each addList call
	 * replaces it.
	 */
	private static ImageAdapter adapter;
	private HttpConn httpget=new HttpConn();
	private Dialog pBar;
	private DisplayImageOptions options;

	/**
	 * Created on the main thread, so it runs there and may touch views that the loader thread
	 * cannot.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what==1){
				adapter.notifyDataSetChanged();
			}
			// For an empty result the loader sends 2 and then 1, so the dialog closes here before
			// the empty list is refreshed.
			if(msg.what==2){
				pBar.dismiss();
				TextView holderView=(TextView) findViewById(R.id.nocontent);
				holderView.setVisibility(View.VISIBLE);
			}
			// Rebuilds everything addList sets up, including a new dialog and a new adapter that
			// fetches again.
			if(msg.what==3){
				addList();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newgoods_main2);

		// addList must run first, because getView uses options and pBar, which are set there.
		addList();
		addLayout();
	}

	private void addList() {
		options=new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.EXACTLY)
		.showStubImage(R.drawable.pic1)
		.showImageForEmptyUri(R.drawable.pic1)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.showImageOnFail(R.drawable.pic1)
		.cacheInMemory()
		.cacheOnDisc()
		.build();

		TextView title=(TextView) findViewById(R.id.title);
		title.setText("相关商品");

		// Closed either by the first getView call or by message 2.
		pBar = new Dialog(NewGoodsMoreActivity.this,R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();

		ListView listview = (ListView) findViewById(R.id.listview);
		adapter = new ImageAdapter(this);
		listview.setAdapter(adapter);
		registerForContextMenu(listview);

		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent intent =new Intent(getApplicationContext(), ProductDetails.class);
					// A row without a "guid" key throws JSONException, which is logged, and no
					// screen opens.
					intent.putExtra("guid",adapter.getInfo(position).getString("guid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void addLayout() {
		//后退
		LinearLayout llBack= (LinearLayout) findViewById(R.id.back);
		llBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//弹出菜单
		LinearLayout llMore= (LinearLayout) findViewById(R.id.more);
		llMore.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				View layout = inflater.inflate(R.layout.window_short, null);	

				// A new popup is built on each click; a background drawable together with focus
				// lets a touch outside close it.
				PopupWindow pop = new PopupWindow(layout, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				pop.setBackgroundDrawable(new BitmapDrawable());
				pop.setFocusable(true);

				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				float density = getResources().getDisplayMetrics().density;
				// 50 dp minus 6 px below the visible frame top, e.g. density 2.0 and frame.top 50
				// gives 94 + 50 = 144 px.
				int yOffset = (int)(50*density-6);            
				int width = getWindowManager().getDefaultDisplay().getWidth();
				LinearLayout llayout=(LinearLayout) layout.findViewById(R.id.linearLayout);
				// Measured without limits so its natural width centres the popup, e.g. screen 720
				// and w 300 give x = 210.
				llayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int w=llayout.getMeasuredWidth();
				pop.showAtLocation((View) findViewById(R.id.grid), Gravity.TOP,(width-w)/2,yOffset+frame.top);

				LinearLayout menu1= (LinearLayout) layout.findViewById(R.id.menu1);
				menu1.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(), MainActivity.class));
						finish();
					}
				});

				LinearLayout menu2= (LinearLayout) layout.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// Reads "islogin" (false when unset); a user who is not logged in goes to
						// UserLogin, and this screen finishes either way.
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						boolean islogin = settings.getBoolean("islogin", false);
						if(islogin == true){
							startActivity(new Intent(getApplicationContext(), MallActivity.class));
						}else{
							startActivity(new Intent(getApplicationContext(), UserLogin.class));
						}
						finish();
					}
				});

				LinearLayout menu3= (LinearLayout) layout.findViewById(R.id.menu3);
				menu3.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						boolean islogin = settings.getBoolean("islogin", false);
						if(islogin == true){
							startActivity(new Intent(getApplicationContext(), CartActivity2.class));
						}else{
							startActivity(new Intent(getApplicationContext(), UserLogin.class));
						}
						finish();
					}
				});

				LinearLayout menu4= (LinearLayout) layout.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(), EntityshopActivity.class));
						finish();
					}
				});
			}
		});
	}
	public class ImageAdapter extends BaseAdapter {

		/**
		 * Starts empty so getCount is 0 until the loader thread assigns the fetched array.
		 */
		private JSONArray companyList = new JSONArray();
		public ImageAdapter(Context c) {
			// The network call runs off the main thread; companyList is replaced here and the list
			// is refreshed only via the handler.
			new Thread(){
				public void run(){
					try {
						// Both query values come from the intent extras; a missing extra is
						// concatenated as the text "null".
						StringBuffer all=httpget.getArray("/Api/Shop/showloveproduct.ashx?guid="+getIntent().getStringExtra("guid")+"&shopid="+getIntent().getStringExtra("shopid"));
						companyList = new JSONArray(all.toString());

						if(companyList.length()==0){
							Message msg = Message.obtain();  
							msg.what = 2; 
							handler.sendMessage(msg);

						}

						Message msg = Message.obtain();  
						msg.what = 1; 
						handler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}.start();

		}

		/**
		 * Returns null, after logging the exception, when position has no JSON object.
		 */
		public JSONObject getInfo(int position) {
			JSONObject object = null;
			try {
				object = companyList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;
		}

		@Override
		public int getCount() {

			return companyList.length();
		}

		/**
		 * Returns the position rather than the row data; callers use getInfo for the JSON object.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The first row drawn closes the progress dialog, as data has arrived by then.
			if(pBar.isShowing()){
				pBar.dismiss();
			}
			// Recycled rows skip inflation; the background is set only once per new view.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.collect_item, parent, false); 
				convertView.setBackgroundResource(R.drawable.listbg);	
			}
			try {

				TextView title=(TextView) convertView.findViewById(R.id.textView1);
				TextView price=(TextView) convertView.findViewById(R.id.textView2);
				title.setText(companyList.getJSONObject(position).getString("name"));
				DecimalFormat df=new DecimalFormat("0.00");
				// Formats to two decimals, e.g. 12.5 becomes "￥12.50".
				price.setText("￥"+df.format(companyList.getJSONObject(position).getDouble("shopprice")));
				
				ImageView imageview = (ImageView) convertView.findViewById(R.id.imageView1);
				
				//是否無圖模式
				SharedPreferences settings1 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());		
				// "isdown_img" true means no-image mode, so no image is requested.
				boolean isdown_img = settings1.getBoolean("isdown_img", false);
				if(isdown_img == false){
					// The image path from "originalimage" is appended to the host; the options
					// show pic1 while loading, for an empty URI and on failure, and cache in
					// memory and on disk.
					ImageLoader.getInstance().displayImage("http://www.shopserver.example"+companyList.getJSONObject(position).getString("originalimage"), imageview, options);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return convertView;

		}
	}
}
