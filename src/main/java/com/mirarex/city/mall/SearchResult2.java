/*
 * Shows the shops that match a search keyword passed in the launching intent. The shop list comes
 * from the shops API on a background thread, and the images load through the universal image
 * loader. onCreate wires the back button and a popup navigation menu, sets up the image loader,
 * strips spaces from the keyword and then calls addList. addList shows a progress dialog and
 * creates a new ImageAdapter, whose constructor starts the request, and the worker posts its
 * result to handler. Three sort tabs set OderStatus and call addList again, so every tab change
 * sends a fresh request.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult2 extends Activity {
	private ImageAdapter adapter;
	private Dialog pBar;
	private String searchstr;
	private DisplayImageOptions options;
	private HttpConn httpget = new HttpConn();
	String cityName;
	/**
	 * Sort mode sent as the OderStatus query parameter. It starts at 1, and the three sort tabs
	 * set it to 1, 2 or 3. The worker thread reads it when it builds its URL, so it must be set
	 * before addList is called.
	 */
	private int OderStatus = 1;
	/**
	 * Runs on the main thread. what=1 carries the worker's JSONArray and replaces the adapter
	 * data. what=2 marks an empty or unparsable result: it dismisses the progress dialog and swaps
	 * the list area for the no-content view.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				// Assigning a new array and then notifying redraws the rows, and the first getView
				// call closes the progress dialog.
				adapter.companyList = (JSONArray) msg.obj;
				adapter.notifyDataSetChanged();
			}
			if(msg.what==2){
				pBar.dismiss();
				((LinearLayout) findViewById(R.id.linearLayout)).setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result2);
		((TextView) findViewById(R.id.title)).setText("店铺列表");
		//返回页面接口
		((LinearLayout) findViewById(R.id.back))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Returns result code 1 with the launching intent to the caller, the same
						// as a back press.
						setResult(1, getIntent());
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
						View contentView = layoutInflater.inflate(
								R.layout.window_short, null);
						PopupWindow pop = new PopupWindow(contentView,
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);

						// Setting a background drawable together with focus lets the popup close
						// on an outside touch or the back key.
						pop.setBackgroundDrawable(new BitmapDrawable());
						pop.setFocusable(true);

						Rect frame = new Rect();

						getWindow().getDecorView()
								.getWindowVisibleDisplayFrame(frame);

						// Vertical offset is 50dp in pixels minus 5 px. At density 2.0 this is 95
						// px below the top of the visible frame.
						int yPos = (int) (50 * (getResources()
								.getDisplayMetrics().density) - 5);
						int xPos = getWindowManager().getDefaultDisplay()
								.getWidth();
						LinearLayout li = (LinearLayout) contentView
								.findViewById(R.id.linearLayout);
						// Measuring with unspecified specs gives the menu's natural width before
						// it is shown, which is needed to centre it.
						li.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
						int menuWidth = li.getMeasuredWidth();
						// Centres the menu horizontally. For example, a 1080 px screen and a 300
						// px menu give xPos (1080-300)/2 = 390.
						xPos = (xPos - menuWidth) / 2;

						pop.showAtLocation((View) findViewById(R.id.search_result2),
								Gravity.TOP, xPos, frame.top + yPos);

						((LinearLayout) contentView.findViewById(R.id.menu1))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										startActivity(new Intent(getApplicationContext(),
												MainActivity.class));
										finish();
									}
								});

						((LinearLayout) contentView.findViewById(R.id.menu2))
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										SharedPreferences prfs = PreferenceManager
												.getDefaultSharedPreferences(getApplicationContext());

										// The mall and cart screens need login. Without the
										// islogin flag the user goes to UserLogin with an empty
										// extra keyed by the intended destination.
										boolean islogin=prfs.getBoolean("islogin", false);
										if(islogin){
											startActivity(new Intent(getApplicationContext(),
													MallActivity.class));
										}else{
											Intent intent1=new Intent(getApplicationContext(),UserLogin.class);
											intent1.putExtra("mall", "");
											startActivity(intent1);
										}
										
										// This screen finishes whichever branch ran.
										finish();
									}
								});

						((LinearLayout) contentView.findViewById(R.id.menu3))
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

						((LinearLayout) contentView.findViewById(R.id.menu4))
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

		// 初始化图片加载器
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				SearchResult2.this).threadPoolSize(3).threadPriority(
				Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
				.build();

		// Initialises the loader singleton with three threads below normal priority, keeping one
		// cached size per image in memory.
		ImageLoader.getInstance().init(config);
		//将图片缩放至正确大小
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1)
				.showImageForEmptyUri(R.drawable.pic1)
				.showImageOnFail(R.drawable.pic1).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		//读取本次搜索关键字（去掉空格）
		searchstr = getIntent().getStringExtra("searchstr").replace(" ", "");
		// searchstr must be set before addList, because the adapter's worker URL-encodes it. The
		// launching intent must carry a searchstr extra: getStringExtra returns null without it,
		// and replace would then throw.
		addList();
	}

	/**
	 * Rebuilds the list. It shows a new progress dialog and creates a new adapter, which starts a
	 * request using the current OderStatus and searchstr. It then registers the row and sort-tab
	 * listeners again. Called from onCreate and from each sort tab.
	 */
	public void addList() {
		// pBar is replaced on each call, and the handler and getView dismiss whichever dialog is
		// current at that moment.
		pBar = new Dialog(SearchResult2.this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();

		ListView listview = (ListView) findViewById(R.id.listview);
		adapter = new ImageAdapter(SearchResult2.this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position,
					long id) {
				try {
					Intent intent = new Intent(getApplicationContext(),
							ShopDetails.class);
					// Both values come from the tapped row's JSON object. A missing key throws
					// JSONException, which is only logged, and no screen opens.
					intent.putExtra("shopid", adapter.getInfo(position)
							.getString("ShopID"));
					intent.putExtra("MemLoginID", adapter.getInfo(position)
							.getString("MemLoginID"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		( (LinearLayout) findViewById(R.id.linearLayout1)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((ImageView)findViewById(R.id.img1)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.img2)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.img3)).setVisibility(View.INVISIBLE);
				// Only the selected tab's indicator stays visible. The new sort value is picked up
				// by the request that addList starts.
				OderStatus=1;
				addList();
			}
		});
		( (LinearLayout) findViewById(R.id.linearLayout2)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((ImageView)findViewById(R.id.img1)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.img2)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.img3)).setVisibility(View.INVISIBLE);
				OderStatus=2;
				addList();
			}
		});
		( (LinearLayout) findViewById(R.id.linearLayout3)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((ImageView)findViewById(R.id.img1)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.img2)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.img3)).setVisibility(View.VISIBLE);
				OderStatus=3;
				addList();
			}
		});
	}

	/**
	 * Returns result code 1 with the launching intent, like the title-bar back button.
	 */
	@Override
	public void onBackPressed() {
		setResult(1, getIntent());
		finish();
		super.onBackPressed();
	}

	

	/**
	 * Adapter over a JSONArray of shops. The array starts empty, so no rows show until the handler
	 * assigns the fetched data.
	 */
	public class ImageAdapter extends BaseAdapter {

		private JSONArray companyList = new JSONArray();

		public ImageAdapter(Context c) {

			// The request runs off the main thread. Results reach the adapter only through handler
			// messages, so the array is swapped on the UI thread.
			Thread thread = new Thread() {
				public void run() {
					try {
						// Asks for up to 100 shops from page 1, not ascending, filtered by the
						// encoded keyword and by the cityName saved in default preferences (an
						// empty string when unset).
						StringBuffer result = httpget
								.getArray("/api/shops?pageIndex=1&pageCount=100&OderStatus="+OderStatus+"&keyKeyword="
										+ URLEncoder.encode(searchstr, "UTF-8")
										+ "&IsASC=false&CityDomainName="
										+ PreferenceManager
												.getDefaultSharedPreferences(
														getApplicationContext())
												.getString("cityName", ""));

						JSONObject jsonObject = new JSONObject(
								result.toString());

						JSONArray data = jsonObject.getJSONArray("Data");
						// For an empty Data array both messages are sent. Message 2 shows the
						// no-content view, then message 1 sets the empty array, so the list is
						// cleared as well.
						if(data.length()==0){
							Message msg0 = Message.obtain(); // 获取一个msg，最好不要直接new一个
							msg0.what = 2;
							handler.sendMessage(msg0); // 向handler发送消息，更新UI
						}
						
						Message msg = Message.obtain(); // 获取一个msg，最好不要直接new一个
						msg.what = 1;
						msg.obj = data;
						handler.sendMessage(msg); // 向handler发送消息，更新UI

					} catch (JSONException e) {
						// A body that is not JSON, or has no Data array, is handled like an empty
						// result.
						handler.sendEmptyMessage(2);
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				};
			};
			thread.start();

		}
		
		/**
		 * Returns the row's JSON object, or null when the position is out of range or the entry is
		 * not an object.
		 */
		public JSONObject getInfo(int position) {
			JSONObject jsonObject = null;
			try {
				jsonObject = companyList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}
		
		@Override
		public int getCount() {
			return companyList.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row data; getInfo gives the JSON object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			// The first row drawn after data arrives closes the loading dialog.
			if (pBar.isShowing()) {
				pBar.dismiss();
			}

			// Rows are recycled. A view is inflated only when the list has none to reuse, and
			// every text field below is rewritten either way.
			if (convertView == null) {

				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.search_item, parent, false);
				convertView.setBackgroundResource(R.drawable.listbg);
			}

			try {

				TextView t1 = (TextView) convertView
						.findViewById(R.id.textView1);
				TextView t2 = (TextView) convertView
						.findViewById(R.id.textView2);
				TextView t3 = (TextView) convertView
						.findViewById(R.id.textView3);

				t1.setText(companyList.getJSONObject(position).getString(
						"ShopName"));
				t2.setText("掌柜  "
						+ companyList.getJSONObject(position).getString("Name"));

				t3.setText("所在地  "
						+ companyList.getJSONObject(position).getString(
								"AddressValue"));

				t3.setTextColor(Color.BLACK);

				ImageView im = (ImageView) convertView.findViewById(R.id.imageView1);

				
				// When the isdown_img preference is true, no banner load is requested for the row.
				boolean isdown_img = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getBoolean("isdown_img", false);
				if (!isdown_img) {
					// Loading, empty URI and failure all show pic1, and the image is scaled
					// exactly to the ImageView.
					ImageLoader.getInstance().displayImage(
							companyList.getJSONObject(position).getString(
									"Banner"), im, options);
					
				}
				
				
			} catch (JSONException e) {
				// A missing key stops filling at that field, and the row is still returned with
				// whatever was already set.
				e.printStackTrace();
			}

			return convertView;
		}

	}

	

}
