/*
 * Product list: type "search" lists the products whose name holds "searchstr", type "list" all
 * products of one shop. "shopid" is "" (every shop) or the query part "&shopid=<id>". Each row
 * opens ProductDetails; leaving returns result 1 with the Intent it was started with.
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
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its constructor starts the fetch, and its rows supply each product's Guid when a row is clicked.
 */
public class SearchResult1 extends Activity {
	private ImageAdapter adapter;
	/**
	 * Progress dialog shown by addList and dismissed either by the first row drawn or by the
	 * empty-result message.
	 */
	private Dialog pBar;
	private String type, shopid, searchstr;
	private DisplayImageOptions options;
	private HttpConn httpget = new HttpConn();
	/**
	 * Created with the activity on the main thread, so messages from the worker thread run here: 1
	 * redraws the list, 2 hides the progress dialog and shows the no-content view.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				adapter.notifyDataSetChanged();
			}
			if (msg.what == 2) {
				pBar.dismiss();
				((LinearLayout) findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_result1);
		type = getIntent().getStringExtra("type");
		shopid = getIntent().getStringExtra("shopid");
		// type must be present, since title() calls equals on it; shopid and searchstr are put
		// into the query by listPath as they stand.
		searchstr = getIntent().getStringExtra("searchstr");
		((TextView) findViewById(R.id.title)).setText(title());
		//返回页面接口
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Result code 1 carries back the Intent this screen was started with, so the
				// caller gets its own extras again; onBackPressed does the same.
				setResult(1, getIntent());
				finish();
			}
		});

		((LinearLayout) findViewById(R.id.more)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.window_short, null);
				PopupWindow pop = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// A background drawable on a focusable popup lets a touch outside it or the back
				// key dismiss it.
				pop.setBackgroundDrawable(new BitmapDrawable());
				pop.setFocusable(true);

				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// The popup sits 50dp minus 5px below the top of the visible frame; at density 2
				// that is 95px.
				int yPos = (int) (50 * getResources().getDisplayMetrics().density - 5);
				int xPos = getWindowManager().getDefaultDisplay().getWidth();
				LinearLayout li = (LinearLayout) contentView.findViewById(R.id.linearLayout);
				// Measuring with no constraint gives the menu's width before it is shown, so it
				// can be centred: a 1080px screen and a 400px menu give x = 340.
				li.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				xPos = (xPos - li.getMeasuredWidth()) / 2;
				pop.showAtLocation((View) findViewById(R.id.search_result), Gravity.TOP, xPos, frame.top + yPos);

				((LinearLayout) contentView.findViewById(R.id.menu1)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each menu entry finishes this screen after starting its target.
						startActivity(new Intent(getApplicationContext(), MainActivity.class));
						finish();
					}
				});
				((LinearLayout) contentView.findViewById(R.id.menu2)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// The mall and cart entries open their screens only when the "islogin"
						// preference is true; otherwise they open UserLogin with an empty extra
						// named after the entry.
						if (prfs.getBoolean("islogin", false)) {
							startActivity(new Intent(getApplicationContext(), MallActivity.class));
						} else {
							Intent intent1 = new Intent(getApplicationContext(), UserLogin.class);
							intent1.putExtra("mall", "");
							startActivity(intent1);
						}
						finish();
					}
				});
				((LinearLayout) contentView.findViewById(R.id.menu3)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						if (prfs.getBoolean("islogin", false)) {
							startActivity(new Intent(getApplicationContext(), CartActivity2.class));
						} else {
							Intent intent1 = new Intent(getApplicationContext(), UserLogin.class);
							intent1.putExtra("cart", "");
							startActivity(intent1);
						}
						finish();
					}
				});
				((LinearLayout) contentView.findViewById(R.id.menu4)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(), EntityshopActivity.class));
						finish();
					}
				});
			}
		});

		// 初始化图片加载器
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(SearchResult1.this)
				.threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().build();
		// The shared ImageLoader is set up here with three lowered-priority threads and one cached
		// size per image.
		ImageLoader.getInstance().init(config);
		// pic1 stands in while loading, for an empty URI and on failure; RGB_565 uses two bytes
		// per pixel instead of four.
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1)
				.showImageForEmptyUri(R.drawable.pic1)
				.showImageOnFail(R.drawable.pic1).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// Called last because the adapter it builds starts the fetch, whose rows need options and
		// the handler.
		addList();
	}

	// 页面标题
	protected String title() {
		// Any type other than "list", "search" included, gets the search-result title.
		return type.equals("list") ? "全部商品" : "搜索结果";
	}

	// 商品列表接口
	protected String listPath() {
		// First page of at most 100 products by SaleNumber ascending; shopid "&shopid=7" and
		// searchstr "tea" give "...pageCount=100&shopid=7&name=tea".
		return "/api/product/list/-1?sorts=SaleNumber&isASC=true&pageIndex=1&pageCount=100" + shopid + "&name=" + searchstr;
	}

	public void addList() {
		pBar = new Dialog(SearchResult1.this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();

		ListView listview = (ListView) findViewById(R.id.listview);
		// Building the adapter starts the fetch; the list stays empty until it returns.
		adapter = new ImageAdapter(SearchResult1.this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
				try {
					Intent intent = new Intent(getApplicationContext(), ProductDetails.class);
					// getInfo gives the row's JSON; a row without "Guid" is logged and nothing
					// opens.
					intent.putExtra("guid", adapter.getInfo(position).getString("Guid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(1, getIntent());
		finish();
		super.onBackPressed();
	}

	public class ImageAdapter extends BaseAdapter {

		/**
		 * Starts empty so getCount is 0 until the worker thread replaces it with the fetched
		 * "Data" array.
		 */
		private JSONArray companyList = new JSONArray();

		public ImageAdapter(Context c) {
			new Thread() {
				public void run() {
					try {
						// Runs on the worker thread because the request blocks; only the handler
						// touches views.
						StringBuffer result = httpget.getArray(listPath());
						JSONArray list = new JSONObject(result.toString()).getJSONArray("Data");
						// An empty array sends 2 and then still 1, so the no-content view shows
						// over an empty list.
						if (list.length() == 0) {
							Message msg0 = Message.obtain();
							msg0.what = 2;
							handler.sendMessage(msg0);
						}
						companyList = list;
						Message msg = Message.obtain();
						msg.what = 1;
						handler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				};
			}.start();
		}

		/**
		 * Returns null when the position holds no JSON object.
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
			// The position stands in for the item; getInfo gives the row's JSON.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// The first row drawn means data has arrived, so the progress dialog goes.
			if (pBar.isShowing()) {
				pBar.dismiss();
			}
			// Recycled rows are reused; a new row is inflated against the parent without
			// attaching, so the list's layout params apply.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.search_itemgoods, parent, false);
				convertView.setBackgroundResource(R.drawable.listbg);
			}
			try {
				TextView t1 = (TextView) convertView.findViewById(R.id.textView1);
				TextView t2 = (TextView) convertView.findViewById(R.id.textView2);
				t1.setText(companyList.getJSONObject(position).getString("Name"));
				// ShopPrice is shown with two decimals: 12.5 becomes "￥12.50".
				t2.setText("￥" + new DecimalFormat("0.00").format(companyList.getJSONObject(position).getDouble("ShopPrice")));

				ImageView im = (ImageView) convertView.findViewById(R.id.imageView1);
				boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false);
				// When the "isdown_img" preference is true, no image is requested for the row.
				if (!isdown_img) {
					ImageLoader.getInstance().displayImage(companyList.getJSONObject(position).getString("OriginalImage"), im, options);
				}
			} catch (JSONException e) {
				// A missing field stops binding the row at that field, but the row is still
				// returned.
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
