/*
 * Shows one shop's home page: it reads the shop id from the launching intent, then starts
 * background threads that fetch shop info, banner URLs, product counts, two six-item product grids
 * and the favourite status through HttpConn. Each thread stores its result in a field or message
 * and posts a numbered message to the main-thread handler, whose switch picks the view to update.
 * The banner pager scrolls by itself: run posts code 12, and the handler advances one page and
 * posts run again every 5000 ms until onDestroy removes both. Click listeners open search,
 * product, shop-info and login screens, and the collect button adds the shop to the member's
 * favourites.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopDetails extends Activity {
	/**
	 * name is the logged-in member read in onResume; sellid is the MemLoginID of the shop's first
	 * listed product, compared with name so a member cannot collect their own shop.
	 */
	private String shopid, name, sellid;
	private HttpConn httpget = new HttpConn();
	private JSONObject shop;
	private Dialog pBar;
	/**
	 * Banner image URLs, filled on the getData thread before code 1 is sent; null until then.
	 */
	private String[] url;
	private String allnum;
	/**
	 * Starts true, so the collect button ignores taps until the code-11 check started in onResume
	 * reports anything other than "true".
	 */
	private Boolean isCollected = true;
	private Myadapter adapter;
	private ViewPager pager;
	private DisplayImageOptions options;
	private GridViewAdapter adapter1, adapter2;
	/**
	 * Banner URL list handed to Myadapter by reference, so the adapter reads the entries added
	 * here.
	 */
	private ArrayList<String> view = new ArrayList<String>();
	private Runnable run = new Runnable() {
		public void run() {
			Message msg = handler.obtainMessage();
			msg.what = 12;
			handler.sendMessage(msg);
		}
	};
	private String newgoods;
	private String youhui;
	/**
	 * Created on the main thread when the activity is constructed, so every case runs there: 1
	 * banner and product total, 3 and 5 grid data ready, 4 collect result, 6 and 7 counts, 8 shop
	 * JSON, 9 and 10 bitmaps, 11 favourite status, 12 pager tick.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			TextView tv1;
			switch (msg.what) {
			case 1:
				pBar.dismiss();
				tv1 = (TextView) findViewById(R.id.all);
				tv1.setText(msg.obj.toString());
				if (url.length > 0) {
					for (int i = 0; i < url.length; i++) {
						ImageView img = new ImageView(getApplicationContext());
						img.setScaleType(ImageView.ScaleType.FIT_XY);
						// Copies the URLs in order, so pager page n later shows url[n %
						// url.length].
						view.add(i, url[i]);
					}
					adapter = new Myadapter(view, getApplicationContext());
					pager.setAdapter(adapter);

				}
				// Starts the auto-scroll loop; case 12 keeps it going by posting run again.
				handler.postDelayed(run, 5000);
				break;
			case 3:
				adapter1.notifyDataSetChanged();
				break;
			case 4:
				Button btv = (Button) findViewById(R.id.but_colshop);
				btv.setText("已收藏");
				((Button) findViewById(R.id.but_colshop))
						.setBackgroundResource(R.drawable.shopmaingray_on);

				// A return of "200" means the shop was just added; any other value shows the
				// second toast, and the button has already been switched to the collected look
				// above either way.
				if (msg.obj.toString().equals("200")) {
					Toast toast = Toast.makeText(getApplicationContext(),
							"收藏成功", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							"已收藏", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}

				break;
			case 5:
				adapter2.notifyDataSetChanged();
				break;
			case 6:
				tv1 = (TextView) findViewById(R.id.newgoods);
				tv1.setText(msg.obj.toString());
				break;
			case 7:
				tv1 = (TextView) findViewById(R.id.youhui);
				tv1.setText(msg.obj.toString());
				break;
			case 8:
				pBar.dismiss();
				addShopData();
				break;
			case 9:
				ImageView iv = (ImageView) findViewById(R.id.imageView1);
				iv.setImageBitmap((Bitmap) msg.obj);
				break;
			case 10:
				iv = (ImageView) findViewById(R.id.imageView2);
				iv.setImageBitmap((Bitmap) msg.obj);
				break;
			case 11:
				// Only the exact text "true" marks the shop as collected; any other value clears
				// isCollected, which lets the collect button's click handler run.
				if (msg.obj.toString().equals("true")) {
					Button btn = (Button) findViewById(R.id.but_colshop);
					btn.setText("已收藏");
					((Button) findViewById(R.id.but_colshop))
							.setBackgroundResource(R.drawable.shopmaingray_on);
					isCollected = true;
				} else {
					Button btn = (Button) findViewById(R.id.but_colshop);
					btn.setText("收藏");
					isCollected = false;
				}

				break;
			case 12:
				// Myadapter reports Integer.MAX_VALUE pages, so adding one never runs out; the
				// modulo in instantiateItem wraps the images, e.g. with 3 URLs page 4 shows
				// url[1].
				pager.setCurrentItem(pager.getCurrentItem() + 1);
				handler.postDelayed(run, 5000);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

		;
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede every findViewById call below, since they look up views in this layout.
		setContentView(R.layout.copyshop_details);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("店铺首页");
		shopid = this.getIntent().getStringExtra("shopid");
		// Image loader set to three download threads below normal priority, keeping one size per
		// image in the memory cache; init must run before any displayImage call from the grids or
		// the pager.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.build();
		ImageLoader.getInstance().init(config);
		// Shared by both grids and the pager: pic1 is shown while loading, for an empty URI and on
		// failure, and RGB_565 stores 2 bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1)
				.showImageForEmptyUri(R.drawable.pic1)
				.showImageOnFail(R.drawable.pic1)
				.cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// getData creates pBar, which codes 1 and 8 later dismiss. pager can be assigned last
		// because handler messages from the started threads are only processed on this thread
		// after onCreate returns.
		getData();
		initLayout();
		addData();
		getDatanew();
		getDatayh();
		getDatashop();
		pager = (ViewPager) findViewById(R.id.gallerya);

	}

	@Override
	protected void onDestroy() {
		// Stops the 5-second loop so no tick reaches the pager after the activity is gone.
		handler.removeCallbacks(run);
		handler.removeMessages(12);
		super.onDestroy();
	}

	/**
	 * Re-reads the member name and rechecks favourite status each time the screen becomes visible,
	 * e.g. on returning from the login screen.
	 */
	protected void onResume() {
		SharedPreferences local = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		name = local.getString("name", "");
		new Thread() {
			public void run() {
				StringBuffer result = httpget
						.getArray("/api/Shopcollect/Check" + "?memLoginID="
								+ name + "&shopid=" + shopid);

				try {
					// If the response is not valid JSON no message is sent and the button keeps
					// its previous state.
					JSONObject json = new JSONObject(result.toString());
					Message msg = Message.obtain();
					msg.obj = json.getString("return");
					msg.what = 11;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
		super.onResume();
	}

	/**
	 * Fetches the shop record on its own thread and keeps its "Shop" object in the shop field;
	 * code 8 then has the main thread fill the header through addShopData.
	 */
	private void getDatashop() {
		new Thread() {
			public void run() {

				StringBuffer result = httpget.getArray("/api/shopsinfo" + "/" + shopid);
				try {
					Message msg = Message.obtain();
					shop = new JSONObject(result.toString())
							.getJSONObject("Shop");
					msg.what = 8;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Shows the progress dialog, then on one thread loads the banner list, sends the click-count
	 * update, and reads the shop's product total and first seller, posting code 1 when the banner
	 * URLs are ready.
	 */
	public void getData() {
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		new Thread() {
			public void run() {

				StringBuffer result;
				String listUrl = "/api/ShopGGlistNew/" + shopid+ "/5?CityDomainName=";
				result = httpget.getArray(listUrl);
				// Only the request's side effect matters; the response is not read.
				httpget.getArray("/api/ShopClickCount/UpdateCount/?memloginid="
						+ getIntent().getStringExtra("MemLoginID"));
				// pageCount=1 keeps the reply to one product: only the total "Count" and the first
				// row's MemLoginID are used.
				StringBuffer result2 = httpget.getArray("/api/product/list/-1?sorts=SaleNumber&isASC=true&pageIndex=1&pageCount=1&shopid="
						+ shopid + "&name=");

				String ImageList = null;
				try {
					allnum = new JSONObject(result2.toString())
							.getString("Count");
					JSONArray data = new JSONObject(result2.toString())
							.getJSONArray("Data");
					// With no products, sellid stays null.
					if (data.length() > 0)
						sellid = data.getJSONObject(0).getString("MemLoginID");

					JSONObject json = new JSONObject(result.toString());
					ImageList = json.getJSONArray("ImageList").toString();
					JSONArray imgs = null;
					// ImageList is the array's JSON text, e.g. "[]" for no images, so this holds
					// whenever the key was present; an empty array yields a zero-length url and
					// code 1 still dismisses the dialog.
					if (ImageList.length() > 0) {
						imgs = new JSONArray(ImageList);
						url = new String[imgs.length()];

						for (int i = 0; i < imgs.length(); i++) {
							// 将图片的URL添加进数组中
							url[i] = imgs.getJSONObject(i).getString("Value");
						}
						// chaGe dao zhu xian cheng
						Message msg = Message.obtain();
						msg.obj = allnum;
						msg.what = 1;
						handler.sendMessage(msg);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Loads up to six products of one type on a worker thread. bm only gets one null per product
	 * so getCount has a size; the pictures themselves come through ImageLoader.
	 */
	class GridViewAdapter extends BaseAdapter {
		private JSONArray companyList = new JSONArray();
		private ArrayList<Bitmap> bm = new ArrayList<Bitmap>();

		public GridViewAdapter(final int type) {
			new Thread() {
				public void run() {
					StringBuffer result = httpget
							.getArray("/api/product1/type/?type=" + type
									+ "&select=1" + "&sorts=ModifyTime"
									+ "&isASC=true" + "&pageIndex=1"
									+ "&pageCount=6" + "&shopid=" + shopid);

					try {
						companyList = new JSONObject(result.toString())
								.getJSONArray("Data");
						// companyList is replaced before bm grows, and getCount reads bm, so the
						// grid stays empty until the notify message arrives.
						int len = companyList.length();
						for (int i = 0; i < len; i++) {
							bm.add(null);
						}

						Message message = Message.obtain();
						// Type 4 posts code 3 to refresh adapter1 and type 1 posts code 5 for
						// adapter2; any other type leaves what at 0, which the handler's default
						// case ignores.
						if (type == 4) {
							message.what = 3;
						}
						if (type == 1) {
							message.what = 5;
						}
						handler.sendMessage(message);
					} catch (JSONException e) {

						e.printStackTrace();
					}
				}
			}.start();
		}

		/**
		 * Returns the product row at position, or null when the lookup throws.
		 */
		public JSONObject getInfo(int position) {
			JSONObject result = null;
			try {
				result = companyList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		public int getCount() {
			// Row count comes from bm, which holds as many entries as companyList once loading is
			// done.
			return bm.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given and fills name and price, e.g. ShopPrice 12.5 shows
		 * "￥12.50".
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.main_item2, parent, false);

			}
			try {
				TextView text2 = (TextView) convertView.findViewById(R.id.text2);
				TextView text3 = (TextView) convertView.findViewById(R.id.text3);
				text2.setText(companyList.getJSONObject(position).getString(
						"Name"));
				text3.setText("￥"
						+ new DecimalFormat("0.00")
								.format(companyList.getJSONObject(position)
										.getDouble("ShopPrice")));

				ImageView imageview = (ImageView) convertView
						.findViewById(R.id.img);
				SharedPreferences preference = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				// When the isdown_img preference is true no image is requested and the layout's
				// own image stays.
				boolean isdown_img = preference.getBoolean("isdown_img", false);

				if (!isdown_img) {
					ImageLoader.getInstance().displayImage(
							companyList.getJSONObject(position).getString(
									"OriginalImage"), imageview, options);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	/**
	 * Runs on the main thread after code 8. The rating shows two decimals, e.g. 98.456 becomes
	 * "98.46%". A missing key throws and skips every later step, including the banner and logo
	 * downloads.
	 */
	private void addShopData() {
		try {
			((TextView) findViewById(R.id.textView1)).setText(shop
					.getString("ShopName"));
			((TextView) findViewById(R.id.textView2)).setText("好评率："
					+ new DecimalFormat("0.00").format(shop
							.getDouble("HaoPingLV")) + "%");
			getBanner(shop.getString("Banner"));
			getPic(shop.getString("Pic"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Same query as adapter1 (type 4) but keeps only "Count"; youhui is shown through code 7 and
	 * passed on to ShopInfo.
	 */
	private void getDatayh() {
		new Thread() {
			public void run() {

				StringBuffer resultyh = httpget
						.getArray("/api/product1/type/?type=" + "4" + "&select=1"
								+ "&sorts=ModifyTime" + "&isASC=true"
								+ "&pageIndex=1" + "&pageCount=6" + "&shopid="
								+ shopid);
				try {
					youhui = new JSONObject(resultyh.toString())
							.getString("Count");
					Message msg = Message.obtain();
					msg.obj = youhui;
					msg.what = 7;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Same query as adapter2 (type 1); newgoods is shown through code 6 and passed on to ShopInfo.
	 */
	private void getDatanew() {
		new Thread() {
			public void run() {

				StringBuffer resultnew = httpget
						.getArray("/api/product1/type/?type=" + "1" + "&select=1"
								+ "&sorts=ModifyTime" + "&isASC=true"
								+ "&pageIndex=1" + "&pageCount=6" + "&shopid="
								+ shopid);
				try {
					newgoods = new JSONObject(resultnew.toString()).getString("Count");
					Message msg = Message.obtain();
					msg.obj = newgoods;
					msg.what = 6;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Wires the page's buttons. The search screens get shopid as an "&shopid=" query fragment,
	 * while NewGoodsActivity2 and ShopInfo get the bare id.
	 */
	public void addData() {
		((RelativeLayout) findViewById(R.id.lsearch))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent it = new Intent(getApplicationContext(),
								ShopSearchActivity.class);
						it.putExtra("shopid", "&shopid=" + shopid);
						startActivity(it);
					}
				});
		((LinearLayout) findViewById(R.id.allnew))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent it = new Intent(getApplicationContext(),
								NewGoodsActivity2.class);
						it.putExtra("type", "1");
						it.putExtra("shopid", shopid);
						it.putExtra("title", "新品上架");
						startActivity(it);
					}
				});
		((LinearLayout) findViewById(R.id.allyouhui))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent it = new Intent(getApplicationContext(),
								NewGoodsActivity2.class);
						it.putExtra("type", "4");
						it.putExtra("shopid", shopid);
						it.putExtra("title", "精品推荐");
						startActivity(it);
					}
				});
		((Button) findViewById(R.id.but_tolshop))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						Intent intent = new Intent(getApplicationContext(),
								ShopInfo.class);
						intent.putExtra("shopid", shopid);
						// These three fields stay null if tapped before their loading threads have
						// stored them.
						intent.putExtra("allnum", allnum);
						intent.putExtra("newgoods", newgoods);
						intent.putExtra("youhui", youhui);
						startActivity(intent);
					}
				});
		((Button) findViewById(R.id.allbtn))
				.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						Intent intent = new Intent(getApplicationContext(),
								SearchResult1.class);
						intent.putExtra("type", "list");
						intent.putExtra("shopid", "&shopid=" + shopid);
						intent.putExtra("searchstr", "");
						intent.putExtra("logo", "2");
						startActivity(intent);
					}
				});
		((LinearLayout) findViewById(R.id.allnum))
				.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {

						Intent intent = new Intent(getApplicationContext(),
								SearchResult1.class);
						intent.putExtra("type", "list");
						intent.putExtra("shopid", "&shopid=" + shopid);
						intent.putExtra("searchstr", "");
						intent.putExtra("logo", "2");
						startActivity(intent);
					}
				});
		((Button) findViewById(R.id.but_colshop))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {

						// When already collected, a tap does nothing.
						if (!isCollected) {

							// Set before the request so repeat taps start no second thread; reset
							// below when the member is not logged in.
							isCollected = true;
							// A null sellid (shop with no products) never equals name, so the add
							// request goes ahead.
							if (!name.equals(sellid)) {
								new Thread() {
									public void run() {
										SharedPreferences sharedPreferences = PreferenceManager
												.getDefaultSharedPreferences(getApplicationContext());
										boolean islogin = sharedPreferences
												.getBoolean("islogin", false);

										if (islogin) {
											StringBuffer result = httpget
													.getArray("/api/Shopcollect/Add" + "?memLoginID="
															+ name
															+ "&shopid="
															+ shopid);
											try {
												JSONObject json = new JSONObject(
														result.toString());
												Message msg = Message.obtain();
												msg.obj = json
														.getString("return");
												msg.what = 4;

												handler.sendMessage(msg);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										} else {
											// Cleared so a tap after logging in tries again.
											isCollected = false;
											Intent intent = new Intent(
													getApplicationContext(),
													UserLogin.class);
											startActivity(intent);
										}
									}
								}.start();
							} else {
								Toast.makeText(getApplicationContext(), "不能收藏自家店铺", Toast.LENGTH_SHORT).show();
							}

						}
					}
				});
		((LinearLayout) findViewById(R.id.more1))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent it = new Intent(getApplicationContext(),
								NewGoodsActivity2.class);
						it.putExtra("type", "4");
						it.putExtra("shopid", shopid);
						it.putExtra("title", "推荐商品");
						startActivity(it);

					}
				});

		GridView gridview1 = (GridView) findViewById(R.id.gridview1);
		// A fully transparent selector hides the grid's press highlight.
		gridview1.setSelector(new ColorDrawable(0));

		// Its thread may post code 3 early, but the handler only runs it after this method
		// returns, by which time adapter1 is assigned.
		adapter1 = new GridViewAdapter(4);

		gridview1.setAdapter(adapter1);
		gridview1.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				try {
					Intent intent = new Intent(getApplicationContext(),
							ProductDetails.class);
					// position matches the product's index in companyList because getView fills
					// rows in the same order.
					intent.putExtra("guid", adapter1.getInfo(position)
							.getString("Guid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		((LinearLayout) findViewById(R.id.more2))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent it = new Intent(getApplicationContext(),
								NewGoodsActivity2.class);
						it.putExtra("type", "1");
						it.putExtra("shopid", shopid);
						it.putExtra("title", "新品上架");
						startActivity(it);

					}
				});
		GridView gridview2 = (GridView) findViewById(R.id.gridview2);
		gridview2.setSelector(new ColorDrawable(0));

		// Same pattern as adapter1, with type 1 answered by code 5.
		adapter2 = new GridViewAdapter(1);

		gridview2.setAdapter(adapter2);
		gridview2.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				try {
					Intent intent = new Intent(getApplicationContext(),
							ProductDetails.class);
					intent.putExtra("guid", adapter2.getInfo(position)
							.getString("Guid"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Downloads the banner and scales it to 100 by 100 pixels without keeping its aspect ratio,
	 * e.g. 400 by 200 gets factors 0.25 and 0.5, then posts it as code 9 for imageView1. A null
	 * download sends nothing.
	 */
	public void getBanner(final String path) {
		new Thread() {
			public void run() {
				Bitmap temp = httpget.getImage(path);

				if (temp != null) {
					float width = temp.getWidth();
					float height = temp.getHeight();
					Matrix matrix = new Matrix();
					float scaleWidth = ((float) 100) / width;
					float scaleHeight = ((float) 100) / height;

					matrix.postScale(scaleWidth, scaleHeight);

					Bitmap bitmap = Bitmap.createBitmap(temp, 0, 0, (int) width,
							(int) height, matrix, true);

					Message msg = Message.obtain();
					msg.what = 9;
					msg.obj = bitmap;
					handler.sendMessage(msg);
				}

			}
		}.start();

	}

	/**
	 * Downloads the shop picture unscaled and posts it as code 10 for imageView2; a null download
	 * sends nothing.
	 */
	public void getPic(final String path) {
		new Thread() {
			public void run() {
				Bitmap temp = httpget.getImage(path);

				if (temp != null) {
					Message msg = Message.obtain();
					msg.what = 10;
					msg.obj = temp;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Back closes the page; more opens a popup menu centred under the status bar.
	 */
	private void initLayout() {
		((LinearLayout) findViewById(R.id.back))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						finish();
					}
				});

		((LinearLayout) findViewById(R.id.more))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 加载popupWindow的布局文件
						// 初始popupwindow
						View contentView = LayoutInflater
								.from(getApplicationContext()).inflate(
										R.layout.window_short, null);
						final PopupWindow popupWindow = new PopupWindow(
								contentView, LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);

						// With a background set and focus enabled, the popup closes on an outside
						// touch or back press.
						popupWindow.setBackgroundDrawable(new BitmapDrawable());

						popupWindow.setFocusable(true);
						Rect frame = new Rect();
						getWindow().getDecorView().getWindowVisibleDisplayFrame(
								frame);
						// 弹窗显示在状态栏下方的纵向偏移
						int of_y = (int) (getResources().getDisplayMetrics().density * 50 - 5);
						int measuredWidth = getWindowManager()
								.getDefaultDisplay().getWidth();
						LinearLayout layout_liner = (LinearLayout) contentView
								.findViewById(R.id.linearLayout);
						// Measured with no limits to get the menu's natural width before it is
						// shown.
						layout_liner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
						int PopupWindow_width = layout_liner.getMeasuredWidth();

						// 居中，计算全屏宽，用popwind的宽算居中距离
						int of_x = (measuredWidth - PopupWindow_width) / 2;
						popupWindow.showAtLocation(
								(View) findViewById(R.id.shop_details), Gravity.TOP,
								of_x, frame.top + of_y);
						// 一级菜单，绑定事件：
						LinearLayout mar_menu = (LinearLayout) contentView
								.findViewById(R.id.menu1);
						mar_menu.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(
										getApplicationContext(),
										MainActivity.class));
								// Each menu entry starts its target screen and closes this one.
								finish();
							}
						});
						// 一级菜单，绑定事件：
						mar_menu = (LinearLayout) contentView
								.findViewById(R.id.menu2);
						mar_menu.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								SharedPreferences preference = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext());
								boolean islogin = preference.getBoolean(
										"islogin", false);
								// Logged-in members go straight to their page; others are sent to
								// login with a "mall" extra.
								if (islogin) {
									startActivity(new Intent(
											getApplicationContext(),
											MallActivity.class));
								} else {
									Intent intent = new Intent(
											getApplicationContext(),
											UserLogin.class);
									intent.putExtra("mall", "");
									startActivity(intent);
								}
								finish();
							}
						});
						// 一级菜单，绑定事件：
						mar_menu = (LinearLayout) contentView
								.findViewById(R.id.menu3);
						mar_menu.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								SharedPreferences preference = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext());
								boolean islogin = preference.getBoolean(
										"islogin", false);
								// Same login check as menu2, with a "cart" extra for the login
								// screen.
								if (islogin) {
									startActivity(new Intent(
											getApplicationContext(),
											CartActivity2.class));
								} else {
									Intent intent = new Intent(
											getApplicationContext(),
											UserLogin.class);
									intent.putExtra("cart", "");
									startActivity(intent);
								}
								finish();
							}
						});
						// 一级菜单，绑定事件：
						mar_menu = (LinearLayout) contentView
								.findViewById(R.id.menu4);
						mar_menu.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(
										getApplicationContext(),
										EntityshopActivity.class));
								finish();
							}
						});
					}

				});
	}

	/**
	 * Pager adapter that seems endless: getCount is Integer.MAX_VALUE and instantiateItem maps
	 * each page onto the URL list by modulo.
	 */
	class Myadapter extends PagerAdapter {
		private List<String> view;
		private Context context;

		public Myadapter(List<String> view, Context context) {
			super();
			this.view = view;
			this.context = context;
		}

		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Pages are the inflated views themselves, so identity is the match test; the ""
			// returned for an empty list never matches a view.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			if (view.size() > 0) {
				View v = LayoutInflater.from(context).inflate(
						R.layout.img_zoom2, container, false);
				ImageView img = (ImageView) v.findViewById(R.id.img);
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				ImageLoader.getInstance().displayImage(
						view.get(position % view.size()), img, options);

				container.addView(v);
				return v;
			} else {
				// With no URLs nothing is added to the container; destroyItem's instanceof check
				// skips this placeholder.
				return "";
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (object instanceof View) {

				container.removeView((View) object);

			}
		}

	}

}
