/*
 * Shows a list of flash-sale products that it downloads for the member and category named in the
 * launching Intent. Every onResume checks connectivity, wires the back and "more" buttons, and
 * builds a new ImageAdapter. That adapter's constructor starts a background thread that fetches
 * the list and posts the result to the handler. The handler stores the array in companyList and
 * refreshes the adapter, or hides the list and shows an empty view. companyList is written only by
 * the handler on the main thread, and read by getView and by the row click listener.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanicResult extends Activity {
	/**
	 * Used by the fetch thread; its getArray result is parsed as a JSON object.
	 */
	private HttpConn httpget = new HttpConn();
	/**
	 * Static and replaced on every addList call, so the handler and the click listener always
	 * reach the newest instance.
	 */
	private static ImageAdapter adapter;
	/**
	 * Starts empty, so getCount returns 0 and no rows draw until the handler stores the fetched
	 * array.
	 */
	private JSONArray companyList = new JSONArray();
	/**
	 * Created in addList, then closed either by getView when the first row draws or by the handler
	 * in the empty case.
	 */
	private Dialog pBar;
	private Dialog dialog;
	private String MemLoginID;
	private String ProductCategoryCode;
	private long curTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.panic_list);
		TextView text = (TextView) findViewById(R.id.title);
		text.setText("抢购列表");
		// These extras are read once here and go URL-encoded into the list request's query.
		MemLoginID = getIntent().getStringExtra("MemLoginID");
		ProductCategoryCode = getIntent().getStringExtra("ProductCategoryCode");
		// ImageLoader is a process-wide singleton, so this configuration (three loader threads at
		// slightly lowered priority, one cached size per image) applies app-wide.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().build();
		ImageLoader.getInstance().init(config);
		// The same placeholder shows while loading, for an empty URI and on failure; RGB_565 uses
		// 2 bytes per pixel instead of the 4 of ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1).showImageForEmptyUri(R.drawable.pic1)
				.showImageOnFail(R.drawable.pic1).cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so returning from the details screen shows a new progress dialog
		// and fetches the list again.
		getNetwork();
		initLayout();
		addList();
		super.onResume();
	}

	private void getNetwork() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// A null active network opens the dialog, while a network that exists but is not connected
		// only gets a toast; the fetch still starts in both cases.
		if (mNetworkInfo != null) {
			// 判断网络是否已连接
			boolean mNetworkConnected = mNetworkInfo.isConnected();
			if (!mNetworkConnected) {
				Toast.makeText(getApplicationContext(), "网络不通", Toast.LENGTH_SHORT).show();
			}
		} else {
			dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(R.layout.dialog_internet);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			Button button = (Button) dialog.findViewById(R.id.ok);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					// Retry reruns the whole onResume sequence, which builds another adapter and
					// starts another fetch.
					onResume();
				}
			});
			Button button2 = (Button) dialog.findViewById(R.id.no);
			button2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Also closes the progress dialog before opening the system settings screen.
					pBar.dismiss();
					dialog.dismiss();
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivity(intent);
				}
			});
			dialog.show();
		}
	}

	private void initLayout() {
		LinearLayout back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Sends result code 1 with the original Intent back to the caller, the same as
				// onBackPressed.
				setResult(1, getIntent());
				finish();
			}
		});
		LinearLayout more = (LinearLayout) findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater mLayoutInflater = LayoutInflater.from(getApplicationContext());
				View contentView = mLayoutInflater.inflate(R.layout.window_short, null);
				final PopupWindow mPopupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				// A non-null background is what lets a focusable PopupWindow close on outside
				// touches and the back key.
				mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
				mPopupWindow.setFocusable(true);
				final Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// Converts 50dp to pixels and subtracts 5 px; at density 2.0 this is 95, so the
				// popup sits 95 px below the top of the visible frame.
				int yoff = (int) (50 * getResources().getDisplayMetrics().density - 5);
				int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
				LinearLayout menuLayout = (LinearLayout) contentView.findViewById(R.id.linearLayout);
				// Measuring with UNSPECIFIED gives the menu's natural width before it is shown.
				// With a 720 px screen and a 300 px menu, the x offset is (720-300)/2 = 210, which
				// centres it.
				menuLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int width = menuLayout.getMeasuredWidth();
				mPopupWindow.showAtLocation((View) findViewById(R.id.search_result), Gravity.TOP,
						(screenWidth - width) / 2, frame.top + yoff);
				LinearLayout menu1 = (LinearLayout) contentView.findViewById(R.id.menu1);
				menu1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each menu item starts another screen and then finishes this one.
						startActivity(new Intent(getApplicationContext(), MainActivity.class));
						finish();
					}
				});
				LinearLayout menu2 = (LinearLayout) contentView.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// An unset flag counts as logged out and routes to UserLogin with an empty
						// "mall" extra; the cart item below differs only in using the key "cart".
						boolean islogin = settings.getBoolean("islogin", false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(), MallActivity.class));
						} else {
							Intent i = new Intent(getApplicationContext(), UserLogin.class);
							i.putExtra("mall", "");
							startActivity(i);
						}
						finish();
					}
				});
				LinearLayout menu3 = (LinearLayout) contentView.findViewById(R.id.menu3);
				menu3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						boolean islogin = settings.getBoolean("islogin", false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(), CartActivity2.class));
						} else {
							Intent i = new Intent(getApplicationContext(), UserLogin.class);
							i.putExtra("cart", "");
							startActivity(i);
						}
						finish();
					}
				});
				LinearLayout menu4 = (LinearLayout) contentView.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(), EntityshopActivity.class));
						finish();
					}
				});
			}
		});
	}

	public void addList() {
		// A new progress dialog is created on each call, before the adapter starts its fetch.
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		// 首先查找到上面定义的listView
		ListView listview = (ListView) findViewById(R.id.listview);
		// 下面开始实例化自定义的适配器
		adapter = new ImageAdapter(PanicResult.this);
		// 下面来设置listView的适配器为我们自己定义的适配器，即显示自己设定的列表项
		listview.setAdapter(adapter);
		// 设置listView各表项点击时的响应
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent i = new Intent(getApplicationContext(), PanicProductDetails.class);
					// Each getInfo call reads the current companyList; a missing key throws a
					// JSONException, which is caught below, so the tap opens nothing.
					i.putExtra("guid", adapter.getInfo(position).getString("Guid"));
					i.putExtra("Introduce", adapter.getInfo(position).getString("Instruction"));
					i.putExtra("num", adapter.getInfo(position).getString("RepertoryCount"));
					i.putExtra("name", "抢购详情");
					startActivity(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public class ImageAdapter extends BaseAdapter {
		/**
		 * Returns null, after printing the stack trace, when position is not an index in
		 * companyList.
		 */
		public JSONObject getInfo(int position) {
			JSONObject jsonObj = null;
			try {
				jsonObj = companyList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObj;
		}

		public ImageAdapter(Context c) {
			// The request asks for page 1 with page size 500, so one response holds up to 500
			// products. The city comes from the "cityName" preference and defaults to empty.
			curTime = System.currentTimeMillis();
			new Thread() {
				public void run() {
					try {
						StringBuffer sb = httpget.getArray("/api/flashsaleproductlist/?" +
								"MemLoginID=" + URLEncoder.encode(MemLoginID, "utf-8") +
								"&ProductCategoryCode=" + URLEncoder.encode(ProductCategoryCode, "utf-8") + "&pageIndex=1&pageSize=500" +
								"&CityDomainName="
								+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("cityName", ""));
						// The response must be a JSON object holding an array under "Data".
						JSONObject json = new JSONObject(sb.toString());
						JSONArray data = json.getJSONArray("Data");
						// An empty Data array posts message 2, which makes the handler show the
						// empty view.
						if (data.length() == 0) {
							Message message = Message.obtain();
							message.what = 2;
							handler.sendMessage(message);
						}
						Message message = Message.obtain();
						message.what = 1;
						message.obj = data;
						handler.sendMessage(message);
					} catch (JSONException e) {
						handler.sendEmptyMessage(2);
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

		public int getCount() {
			return companyList.length();
		}

		public Object getItem(int position) {
			// Returns the position, not the JSON item; callers use getInfo to get the data.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// The first row to draw means data has arrived, so the progress dialog closes here.
			if (pBar.isShowing())
				pBar.dismiss();
			ViewHolder holder;
			// New rows are inflated and their child views cached in a ViewHolder tag; recycled
			// rows reuse that holder instead of looking the views up again.
			if (convertView == null) {
				LayoutInflater mInflater = LayoutInflater.from(getApplicationContext());
				convertView = mInflater.inflate(R.layout.panicresult_item, parent, false);
				convertView.setBackgroundResource(R.drawable.listbg);
				holder = new ViewHolder();
				holder.text1 = (TextView) convertView.findViewById(R.id.textView1);
				holder.text2 = (TextView) convertView.findViewById(R.id.textView2);
				holder.text22 = (TextView) convertView.findViewById(R.id.textView22);
				holder.text3 = (TextView) convertView.findViewById(R.id.textView3);
				holder.imageview = (ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				holder.text22.setVisibility(View.VISIBLE);
				// Prices are formatted to two decimals, so 12.5 becomes "￥12.50". MarketPrice goes
				// to text22 and ShopPrice to text2.
				holder.text22.setText("￥" + new DecimalFormat("0.00").format(companyList.getJSONObject(position).getDouble("MarketPrice")));
				holder.text1.setText(companyList.getJSONObject(position).getString("Name"));
				holder.text3.setText(companyList.getJSONObject(position).getString("RepertoryCount"));
				holder.text2.setText("￥"
						+ new DecimalFormat("0.00").format(companyList.getJSONObject(position).getDouble("ShopPrice")));
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				boolean isdown_img = settings.getBoolean("isdown_img", false);
				// When the isdown_img preference is true, no image request is made for the row.
				if (!isdown_img) {
					// The relative OriginalImage path is appended to a fixed host to form the URL.
					ImageLoader.getInstance().displayImage("http://www.mall-host.example" + companyList.getJSONObject(position).getString("OriginalImage"),
							holder.imageview, options);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

	/**
	 * Holds a row's child views so getView can skip repeated findViewById calls.
	 */
	static class ViewHolder {
		TextView text1;
		TextView text2;
		TextView text22;
		TextView text3;
		TextView text4;
		TextView textview;
		ImageView imageview;
	}

	/**
	 * Created during the activity's construction on the main thread, so handleMessage runs on the
	 * UI thread even though the fetch thread posts to it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Replaces the backing array and then notifies, which makes the ListView query
				// getCount and getView again.
				companyList = (JSONArray) msg.obj;
				adapter.notifyDataSetChanged();
			}
			if (msg.what == 2) {
				// On an empty or failed fetch it closes the progress dialog, hides the list and
				// shows the nocontent layout.
				pBar.dismiss();
				ListView listview = (ListView) findViewById(R.id.listview);
				listview.setVisibility(View.GONE);
				LinearLayout nocontent = (LinearLayout) findViewById(R.id.nocontent);
				nocontent.setVisibility(View.VISIBLE);
			}
			super.handleMessage(msg);
		}
	};

	private DisplayImageOptions options;

	@Override
	public void onBackPressed() {
		// Sets result code 1 with the original Intent before finishing.
		setResult(1, getIntent());
		finish();
		super.onBackPressed();
	}
}
