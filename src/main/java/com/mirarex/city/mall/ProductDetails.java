/*
 * Shows one product, loaded by its "guid" extra, and lets a logged-in member add it to the cart,
 * buy it or collect it. onCreate shows a progress dialog and fetches /api/product/<guid> on a
 * worker thread. Handler case 1 stores the product and calls initData, which fills the views,
 * builds one radio group per spec and only then wires the buttons that need the product. Member
 * actions go through send, which posts the server reply to the same handler under what 2, 3 or 4.
 * Subclasses change the order type by setting OrderType before super.onCreate, and the price by
 * overriding price.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//商品详情
public class ProductDetails extends Activity {
	private HttpConn httpget = new HttpConn();
	private Dialog pBar;
	private JSONObject product;
	/**
	 * guid comes from the intent. price is the formatted string made in initData and later passed
	 * to ConfirmOrder.
	 */
	private String guid, price;
	/**
	 * Sent as OrderType when buying and forwarded to ConfirmOrder; subclasses assign it before
	 * calling super.onCreate.
	 */
	protected String OrderType = "0";
	/**
	 * Assigned in initLayout, so a subclass can only set its text after super.onCreate returns.
	 */
	protected TextView title;
	private TextView productname, newprice, oldprice, stock, store_name, collect_textview, number;
	private ImageView image;
	/**
	 * Set only when the image finishes loading. It stays null in no-image mode or if buying
	 * happens before the load ends.
	 */
	private Bitmap bmp;
	/**
	 * Parallel arrays: index i pairs the label view for a spec with its radio group, so at most
	 * four specs are shown.
	 */
	private static final int[] SPEC_NAMES = {R.id.name1, R.id.name2, R.id.name3, R.id.name4};
	private static final int[] SPEC_GRIDS = {R.id.grid1, R.id.grid2, R.id.grid3, R.id.grid4};

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Closed only here, once the product has parsed.
				pBar.dismiss();
				product = (JSONObject) msg.obj;
				try {
					initData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				// For add-to-cart, "200" and "409" each get their own toast, and any other code
				// gets the failure toast.
				if (msg.obj.toString().equals("200")) {
					Toast.makeText(getApplicationContext(), "加入购物车成功", Toast.LENGTH_SHORT).show();
				} else if (msg.obj.toString().equals("409")) {
					Toast.makeText(getApplicationContext(), "库存不足", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "加入购物车失败", Toast.LENGTH_SHORT).show();
				}
				break;
			case 3:
				// For buy now, on "200" the whole reply goes on to ConfirmOrder as "result",
				// together with the quantity, formatted price, chosen spec and image.
				try {
					JSONObject json = (JSONObject) msg.obj;
					if (json.getString("return").equals("200")) {
						Intent intent = new Intent(getApplicationContext(), ConfirmOrder.class);
						intent.putExtra("OrderType", OrderType);
						intent.putExtra("guid", guid);
						intent.putExtra("name", product.getString("Name"));
						intent.putExtra("num", number.getText().toString());
						intent.putExtra("price", price);
						intent.putExtra("shopname", product.getString("ShopName"));
						intent.putExtra("specname", spec());
						intent.putExtra("bmp", bmp);
						intent.putExtra("result", json.toString());
						startActivity(intent);
					} else if (json.getString("return").equals("409")) {
						Toast.makeText(getApplicationContext(), "库存不足", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(), "购买失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 4:
				// The label reads 已收藏 after any reply; only "200" gets the success toast.
				collect_textview.setText("已收藏");
				if (msg.obj.toString().equals("200")) {
					Toast.makeText(getApplicationContext(), "收藏成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "已收藏", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_details);
		guid = getIntent().getStringExtra("guid");
		initLayout();

		// Shown before the fetch starts and dismissed by handler case 1.
		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray("/api/product/" + guid);
				try {
					Message msg = Message.obtain();
					// A reply without a Product object is only logged, so case 1 never runs and
					// the progress dialog stays up.
					msg.obj = new JSONObject(result.toString()).getJSONObject("Product");
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void initLayout() {
		title = (TextView) findViewById(R.id.title);
		title.setText("商品详情");
		productname = (TextView) findViewById(R.id.productname);
		newprice = (TextView) findViewById(R.id.newprice);
		oldprice = (TextView) findViewById(R.id.oldprice);
		stock = (TextView) findViewById(R.id.new_textview1);
		store_name = (TextView) findViewById(R.id.store_name);
		collect_textview = (TextView) findViewById(R.id.collect_textview);
		image = (ImageView) findViewById(R.id.imageView1);
		number = (TextView) findViewById(R.id.dialog_edit);

		//购买数量：至少1件
		((Button) findViewById(R.id.dialog_jian)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Minus stops at 1. Plus adds with no local bound, and stock is checked by the
				// server, whose 409 reply shows the 库存不足 toast.
				int n = Integer.parseInt(number.getText().toString());
				if (n > 1) {
					number.setText(String.valueOf(n - 1));
				}
			}
		});
		((Button) findViewById(R.id.dialog_jia)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				number.setText(String.valueOf(Integer.parseInt(number.getText().toString()) + 1));
			}
		});

		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((LinearLayout) findViewById(R.id.more)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View popupview = LayoutInflater.from(getApplicationContext()).inflate(R.layout.window_short, null);
				PopupWindow popupWindow = new PopupWindow(popupview, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// A background drawable together with setFocusable(true) lets a touch outside the
				// popup close it.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setFocusable(true);
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// Places the popup 50 dp minus 5 px below the top of the visible frame, centred
				// horizontally. At density 2 on a 720-pixel-wide screen with a 300-pixel menu,
				// yOffset is 95 and x is (720 - 300) / 2 = 210.
				int yOffset = (int) (50 * getResources().getDisplayMetrics().density - 5);
				int width = getWindowManager().getDefaultDisplay().getWidth();
				// The popup view is not laid out yet, so it must be measured before
				// getMeasuredWidth can return its width instead of 0.
				popupview.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int layoutWidth = ((LinearLayout) popupview.findViewById(R.id.linearLayout)).getMeasuredWidth();
				popupWindow.showAtLocation((View) findViewById(R.id.product_details), Gravity.TOP, (width - layoutWidth) / 2, frame.top + yOffset);

				//首页
				((LinearLayout) popupview.findViewById(R.id.menu1)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(), MainActivity.class));
						// Each menu entry finishes this screen after starting its target, so the
						// product page does not stay on the back stack.
						finish();
					}
				});
				//我的商城
				((LinearLayout) popupview.findViewById(R.id.menu2)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false)) {
							startActivity(new Intent(getApplicationContext(), MallActivity.class));
						} else {
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						finish();
					}
				});
				//购物车
				((LinearLayout) popupview.findViewById(R.id.menu3)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false)) {
							startActivity(new Intent(getApplicationContext(), CartActivity2.class));
						} else {
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						finish();
					}
				});
				//实体商铺
				((LinearLayout) popupview.findViewById(R.id.menu4)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(), EntityshopActivity.class));
						finish();
					}
				});
			}
		});
	}

	private void initData() throws JSONException {
		DecimalFormat df = new DecimalFormat("0.00");
		// price() can be overridden, so subclasses change both the shown price and the price sent
		// to ConfirmOrder; for example, 59.9 is formatted as 59.90.
		price = df.format(price(product));
		productname.setText(product.getString("Name"));
		newprice.setText("￥" + price);
		oldprice.setText("￥" + df.format(product.getDouble("MarketPrice")));
		stock.setText("库存：" + product.getString("RepertoryCount"));
		store_name.setText(product.getString("ShopName"));
		//商品图片：无图模式不加载
		if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false)) {
			ImageLoader.getInstance().displayImage(product.getString("OriginalImage"), image, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					bmp = loadedImage;
				}
			});
		}
		//商品规格：每项选一个值，默认第一个
		JSONArray specs = product.getJSONArray("Specs");
		// Shows at most as many specs as there are grids, which is four. Labels and groups beyond
		// the product's specs stay as the layout left them.
		for (int i = 0; i < specs.length() && i < SPEC_GRIDS.length; i++) {
			TextView name = (TextView) findViewById(SPEC_NAMES[i]);
			name.setText(specs.getJSONObject(i).getString("Name"));
			name.setVisibility(View.VISIBLE);
			RadioGroup grid = (RadioGroup) findViewById(SPEC_GRIDS[i]);
			JSONArray values = specs.getJSONObject(i).getJSONArray("Values");
			for (int j = 0; j < values.length(); j++) {
				RadioButton value = new RadioButton(this);
				value.setText(values.getString(j));
				grid.addView(value);
				// The first value of each spec starts checked, so spec() finds a selection in
				// every shown group that has values.
				value.setChecked(j == 0);
			}
		}

		//商品描述
		((LinearLayout) findViewById(R.id.productinfo)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ProductInfo2.class);
				intent.putExtra("Introduce", product.optString("Introduce"));
				startActivity(intent);
			}
		});
		//相关商品
		((LinearLayout) findViewById(R.id.moreinfo)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), NewGoodsMoreActivity.class);
				intent.putExtra("guid", guid);
				intent.putExtra("shopid", product.optString("ShopID"));
				startActivity(intent);
			}
		});
		//收藏
		((LinearLayout) findViewById(R.id.collect)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				send("/api/mycollect/add?MemLoginID=" + name() + "&ProductGuid=" + guid, 4);
			}
		});
		//加入购物车
		((Button) findViewById(R.id.add)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				send("/api/shoppingcart/add?MemLoginID=" + name() + "&ProductGuid=" + guid + "&BuyNumber=" + number.getText() + "&SpecificationName=" + spec(), 2);
			}
		});
		//立即购买
		((Button) findViewById(R.id.buy)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				send("/api/shoppingcart/buynow?MemLoginID=" + name() + "&ProductGuid=" + guid + "&BuyNumber=" + number.getText() + "&SpecificationName=" + spec() + "&OrderType=" + OrderType, 3);
			}
		});
	}

	//商品价格
	protected double price(JSONObject product) throws JSONException {
		// The base price is ShopPrice; the group-buy and flash-sale screens override this.
		return product.getDouble("ShopPrice");
	}

	//所选规格，如"颜色:黑色;尺码:M"；无规格时为空
	private String spec() {
		StringBuilder spec = new StringBuilder();
		// Checks all four groups. A group with no checked button gives id -1, which findViewById
		// resolves to null, so unused groups add nothing.
		for (int i = 0; i < SPEC_GRIDS.length; i++) {
			RadioButton value = (RadioButton) findViewById(((RadioGroup) findViewById(SPEC_GRIDS[i])).getCheckedRadioButtonId());
			if (value != null) {
				// A ";" goes in only before the second and later pairs: two specs give "A:x;B:y"
				// and one gives "A:x".
				spec.append(spec.length() > 0 ? ";" : "").append(((TextView) findViewById(SPEC_NAMES[i])).getText()).append(":").append(value.getText());
			}
		}
		return spec.toString();
	}

	private String name() {
		// The member name saved in default preferences, or an empty string.
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
	}

	//会员操作：未登录时先登录
	private void send(final String path, final int what) {
		// Without the login flag the request is skipped, and UserLogin opens with no extra.
		if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false)) {
			startActivity(new Intent(getApplicationContext(), UserLogin.class));
			return;
		}
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray(path);
				try {
					JSONObject json = new JSONObject(result.toString());
					Message msg = Message.obtain();
					// Case 3 needs the full reply to hand on to ConfirmOrder; the other cases get
					// only the "return" code.
					msg.obj = what == 3 ? json : json.getString("return");
					msg.what = what;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
