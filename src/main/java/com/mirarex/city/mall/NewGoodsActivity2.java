/*
 * One shop's goods of one kind (extra "type": 1 新品上架, 4 推荐商品/精品推荐) for the raw "shopid",
 * under the extra "title"; each row opens ProductDetails.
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

//店铺商品列表
public class NewGoodsActivity2 extends Activity {
	private ImageAdapter adapter;
	private HttpConn httpget = new HttpConn();
	private Dialog pBar;
	private DisplayImageOptions options;

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				adapter.notifyDataSetChanged();
			}
			if (msg.what == 2) {
				pBar.dismiss();
				TextView holderView = (TextView) findViewById(R.id.nocontent);
				holderView.setVisibility(View.VISIBLE);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newgoods_main2);

		addList();
		addLayout();
	}

	private void addList() {
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1)
				.showImageForEmptyUri(R.drawable.pic1)
				.showImageOnFail(R.drawable.pic1)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getIntent().getStringExtra("title"));

		pBar = new Dialog(NewGoodsActivity2.this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();

		ListView listview = (ListView) findViewById(R.id.listview);
		adapter = new ImageAdapter(this);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent intent = new Intent(getApplicationContext(), ProductDetails.class);
					intent.putExtra("guid", adapter.getInfo(position).getString("Guid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void addLayout() {
		//后退
		LinearLayout llBack = (LinearLayout) findViewById(R.id.back);
		llBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//弹出菜单
		LinearLayout llMore = (LinearLayout) findViewById(R.id.more);
		llMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View layout = LayoutInflater.from(getApplicationContext()).inflate(R.layout.window_short, null);
				PopupWindow pop = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				pop.setBackgroundDrawable(new BitmapDrawable());
				pop.setFocusable(true);

				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				int yOffset = (int) (50 * getResources().getDisplayMetrics().density - 5);
				int width = getWindowManager().getDefaultDisplay().getWidth();
				LinearLayout llayout = (LinearLayout) layout.findViewById(R.id.linearLayout);
				pop.showAtLocation((View) findViewById(R.id.grid), Gravity.TOP, (width - llayout.getMeasuredWidth()) / 2, yOffset + frame.top);

				((LinearLayout) layout.findViewById(R.id.menu1)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(), MainActivity.class));
						finish();
					}
				});
				((LinearLayout) layout.findViewById(R.id.menu2)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						if (settings.getBoolean("islogin", false)) {
							startActivity(new Intent(getApplicationContext(), MallActivity.class));
						} else {
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						finish();
					}
				});
				((LinearLayout) layout.findViewById(R.id.menu3)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						if (settings.getBoolean("islogin", false)) {
							startActivity(new Intent(getApplicationContext(), CartActivity2.class));
						} else {
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						finish();
					}
				});
				((LinearLayout) layout.findViewById(R.id.menu4)).setOnClickListener(new OnClickListener() {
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

		private JSONArray companyList = new JSONArray();

		public ImageAdapter(Context c) {
			new Thread() {
				public void run() {
					try {
						StringBuffer all = httpget.getArray("/api/product1/type/?type=" + getIntent().getStringExtra("type")
								+ "&select=1" + "&sorts=ModifyTime" + "&isASC=true" + "&pageIndex=1"
								+ "&pageCount=100" + "&shopid=" + getIntent().getStringExtra("shopid"));
						companyList = new JSONObject(all.toString()).getJSONArray("Data");
						if (companyList.length() == 0) {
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
			if (pBar.isShowing()) {
				pBar.dismiss();
			}
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.main_item2, parent, false);
				convertView.setBackgroundResource(R.drawable.listbg);
			}
			try {
				TextView text2 = (TextView) convertView.findViewById(R.id.text2);
				TextView text3 = (TextView) convertView.findViewById(R.id.text3);
				text2.setText(companyList.getJSONObject(position).getString("Name"));
				text3.setText("￥" + new DecimalFormat("0.00").format(companyList.getJSONObject(position).getDouble("ShopPrice")));

				ImageView imageview = (ImageView) convertView.findViewById(R.id.img);
				boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false);
				if (!isdown_img) {
					ImageLoader.getInstance().displayImage(companyList.getJSONObject(position).getString("OriginalImage"), imageview, options);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
