/*
 * Shows the signed-in member's orders for one filter tab, taken from the "type" intent extra, and
 * offers the next action for each order. initData fetches the list on a background thread, and the
 * Handler brings the result back to the UI thread: what 1 shows the empty view, what 2 runs
 * addList, and what 3 reports a cancel. addList builds one MyAdapter per order and adds it as a
 * titled section of a CategoryAdapter, so each order appears as a title row followed by one row
 * per product. The last product row of each order carries the totals and the status-specific
 * buttons, which open payment, cancel, logistics, receipt, review or refund flows. Tapping a
 * filter tab restarts this activity with a new type and finishes the current one.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.CategoryAdapter;
import com.mirarex.city.mall.util.HttpConn;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderAll extends Activity {
	/**
	 * One connection helper is used both by the list fetch and by the cancel request, each from
	 * its own background thread.
	 */
	private HttpConn httpget = new HttpConn();
	private View view;
	/**
	 * Reassigned for every order in addList, so after the loop it refers only to the last order's
	 * adapter; each section keeps its own instance.
	 */
	private MyAdapter adapter;
	/**
	 * The progress dialog is created in initData and dismissed by the handler on what 1 or 2. A
	 * cancel result (what 3) leaves it alone, because the follow-up initData makes a new one.
	 */
	private Dialog pBar;
	/**
	 * The "Count" value from the server; zero is shown as the empty state even if "Data" has
	 * entries.
	 */
	private int count = 0;
    /**
     * Written on the fetch thread before the message is sent, and read on the UI thread in addList
     * after what 2 arrives, so the handoff goes through the message queue.
     */
    private JSONArray companyList;
    // 定义适配器
    CategoryAdapter mCategoryAdapter;
    /**
     * Reassigned for each order in addList, so once the loop ends it holds the logistics code of
     * the last order.
     */
    private String logistics;
    private String name;
    private Dialog dialog;
    private String password;
    private Boolean toPay = true;
	/**
	 * Built in onCreate and used by every MyAdapter when it loads product images.
	 */
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_all);
		// The section adapter must exist before initData runs, because addList adds sections to
		// it.
		newCategoryAdapter();
		PayPW = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("PayPW", "");
		name = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getString("name", "");

		// All five filter tabs share one listener, which tells them apart by view id.
		findViewById(R.id.linearLayout1).setOnClickListener(mylistener);
		findViewById(R.id.linearLayout2).setOnClickListener(mylistener);
		findViewById(R.id.linearLayout3).setOnClickListener(mylistener);
		findViewById(R.id.linearLayout4).setOnClickListener(mylistener);
		findViewById(R.id.linearLayout5).setOnClickListener(mylistener);

		// The same type string picks the highlighted tab here and is sent to the server as the t
		// parameter. "8" belongs to the fifth tab. A value outside the five cases leaves every tab
		// in its layout default.
		switch (getIntent().getStringExtra("type")) {
		case "0":
			((TextView) findViewById(R.id.textview1)).setTextColor(Color
					.parseColor("#dc2827"));
			findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.img1).setVisibility(View.VISIBLE);
			findViewById(R.id.img2).setVisibility(View.INVISIBLE);
			findViewById(R.id.img3).setVisibility(View.INVISIBLE);
			findViewById(R.id.img4).setVisibility(View.INVISIBLE);
			findViewById(R.id.img5).setVisibility(View.INVISIBLE);
			break;
		case "1":
			((TextView) findViewById(R.id.textview2)).setTextColor(Color
					.parseColor("#dc2827"));
			findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.img2).setVisibility(View.VISIBLE);
			findViewById(R.id.img1).setVisibility(View.INVISIBLE);
			findViewById(R.id.img3).setVisibility(View.INVISIBLE);
			findViewById(R.id.img4).setVisibility(View.INVISIBLE);
			findViewById(R.id.img5).setVisibility(View.INVISIBLE);
			break;
		case "2":
			((TextView) findViewById(R.id.textview3)).setTextColor(Color
					.parseColor("#dc2827"));
			findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.img3).setVisibility(View.VISIBLE);
			findViewById(R.id.img1).setVisibility(View.INVISIBLE);
			findViewById(R.id.img2).setVisibility(View.INVISIBLE);
			findViewById(R.id.img4).setVisibility(View.INVISIBLE);
			findViewById(R.id.img5).setVisibility(View.INVISIBLE);
			break;
		case "3":
			((TextView) findViewById(R.id.textview4)).setTextColor(Color
					.parseColor("#dc2827"));
			findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.img4).setVisibility(View.VISIBLE);
			findViewById(R.id.img1).setVisibility(View.INVISIBLE);
			findViewById(R.id.img2).setVisibility(View.INVISIBLE);
			findViewById(R.id.img3).setVisibility(View.INVISIBLE);
			findViewById(R.id.img5).setVisibility(View.INVISIBLE);
			break;
		case "8":
			((TextView) findViewById(R.id.textview5)).setTextColor(Color
					.parseColor("#dc2827"));
			findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.img5).setVisibility(View.VISIBLE);
			findViewById(R.id.img1).setVisibility(View.INVISIBLE);
			findViewById(R.id.img2).setVisibility(View.INVISIBLE);
			findViewById(R.id.img3).setVisibility(View.INVISIBLE);
			findViewById(R.id.img4).setVisibility(View.INVISIBLE);
			break;
		}

		// The header view is inflated once per activity; addList adds it only when the list has no
		// header yet, so reloads don't stack headers.
		view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.add_heard_line, null);

		((TextView) findViewById(R.id.title)).setText(getIntent()
				.getStringExtra("title"));// 标题
		((LinearLayout) findViewById(R.id.back))// 返回
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});

		((LinearLayout) findViewById(R.id.more)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						View view = LayoutInflater
								.from(getApplicationContext()).inflate(
										R.layout.window_short, null);
						PopupWindow window = new PopupWindow(view,
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						// A PopupWindow needs a background drawable as well as focus before a
						// touch outside it or the back key dismisses it.
						window.setBackgroundDrawable(new BitmapDrawable());
						window.setFocusable(true);
						Rect frame = new Rect();
						getWindow().getDecorView()
								.getWindowVisibleDisplayFrame(frame);

						// Places the menu about 50dp below the top of the visible frame. For
						// example, with density 2.0 the offset is 2.0*50-5 = 95 pixels.
						int yoff = (int) (getResources().getDisplayMetrics().density * 50 - 5);
						int screenWidth = getWindowManager().getDefaultDisplay()
								.getWidth();
						// The menu is centred horizontally. For example, with a 1080-pixel screen
						// and a 400-pixel menu it starts at x = (1080-400)/2 = 340.
						int menuWidth = ((LinearLayout) view
								.findViewById(R.id.linearLayout))
								.getMeasuredWidth();
						window.showAtLocation(
								(View) OrderAll.this.findViewById(R.id.order_all),
								Gravity.TOP, (screenWidth - menuWidth) / 2, frame.top + yoff);

						((LinearLayout) view.findViewById(R.id.menu1))// 首页
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										OrderAll.this.startActivity(new Intent(
												getApplicationContext(),
												MainActivity.class));
										OrderAll.this.finish();
									}
								});
						
						((LinearLayout) view.findViewById(R.id.menu2))// 商城
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										// The mall needs a login. Without one, the login screen
										// opens with an empty "mall" extra instead. This activity
										// finishes in both cases.
										boolean islogin = PreferenceManager.getDefaultSharedPreferences(
												getApplicationContext()).getBoolean("islogin", false); 
										if(islogin){
											// 商城
											OrderAll.this.startActivity(new Intent(
													getApplicationContext(),
													MallActivity.class));
										}
										else{
											Intent intent = new Intent(
													getApplicationContext(),
													UserLogin.class);
											intent.putExtra("mall", "");
											OrderAll.this.startActivity(intent);
										}
										OrderAll.this.finish();
									}
								});

						((LinearLayout) view.findViewById(R.id.menu3))// 我的购物车
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										// Same login check as the mall entry. Logged-out users go
										// to the login screen with an empty "cart" extra.
										boolean islogin = PreferenceManager.getDefaultSharedPreferences(
												getApplicationContext()).getBoolean("islogin", false); 
										if(islogin){
											//购物车
											Intent intent = new Intent(
													getApplicationContext(),
													CartActivity2.class);
											
											OrderAll.this.startActivity(intent);
										}
										else{
											Intent intent = new Intent(
													getApplicationContext(),
													UserLogin.class);
											intent.putExtra("cart", "");
											OrderAll.this.startActivity(intent);
										}
										OrderAll.this.finish();
									}
								});

						((LinearLayout) view.findViewById(R.id.menu4))// 看吃喝
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										OrderAll.this.startActivity(new Intent(
												getApplicationContext(),
												EntityshopActivity.class));
										OrderAll.this.finish();
									}
								});
					}
				});
		// One placeholder covers loading, an empty URI and failure alike. Images are cached in
		// memory and on disc and decoded as RGB_565, which takes two bytes per pixel.
		options = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.EXACTLY)
		.showImageOnLoading(R.drawable.product_details_bg) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.product_details_bg) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.product_details_bg) // 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
		.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
		.build(); // 创建配置过得DisplayImageOption对象
		initData();
	}

	/**
	 * Created during field initialisation on the UI thread, so every message from the worker
	 * threads runs on the UI thread. For what 3, msg.obj is the server's "return" string: "200"
	 * rebuilds the section adapter and reloads, which drops the old sections, and anything else
	 * only shows the failure toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				pBar.dismiss();
				((TextView) findViewById(R.id.nocontent))
						.setVisibility(View.VISIBLE);
				break;
			case 2:
				pBar.dismiss();
				addList();
				break;
			case 3:
			  if(msg.obj.equals("200")){
				 Toast.makeText(getApplicationContext(), "取消成功", Toast.LENGTH_SHORT).show();
				 newCategoryAdapter();
				 initData();
			  }
				else
				 Toast.makeText(getApplicationContext(), "取消失败", Toast.LENGTH_SHORT).show();
			}
			// There is no default case, so any other what value falls through to the base handling
			// without effect.
			super.handleMessage(msg);
		}
	};
	/**
	 * The network check runs every time the activity comes to the front, including on return from
	 * the settings screen opened by the dialog.
	 */
	protected void onResume() {
		getNetwork();
		super.onResume();
	}
	private void getNetwork() {
		//判断是否有网络
		 ConnectivityManager mConnectivityManager=(ConnectivityManager)getSystemService(Service.CONNECTIVITY_SERVICE);
		 NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		 // There are three outcomes. No active network opens the dialog. A network that exists but
		 // is not connected shows a toast. A connected network does nothing.
		 if (mNetworkInfo != null){
			 if(!mNetworkInfo.isConnected()){
				 Toast.makeText(getApplicationContext(), "网络不通", Toast.LENGTH_SHORT).show();
			 }
			 }
		else{
			dialog = new Dialog(this, R.style.dialog);
			dialog.setContentView(R.layout.dialog_internet);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			Button ok = (Button) dialog.findViewById(R.id.ok);
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
					// Calls onResume directly to repeat the check, so the dialog appears again
					// while there is still no network.
					OrderAll.this.onResume();
				}
			});
			Button no = (Button) dialog.findViewById(R.id.no);
			no.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					dialog.dismiss();
					// Opens the system settings screen so the user can turn on a connection.
					Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
					startActivity(intent);
				}
			});
			dialog.show();
		 }
	}
	/**
	 * Shows the progress dialog, then requests page 1 with up to 100 orders, filtered by the type
	 * extra and the stored member name. Exactly one message goes back to the handler per call.
	 */
	public void initData() {// 获取订单列表

		pBar = new Dialog(this, R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		new Thread() {

			public void run() {
				StringBuffer bt = httpget.getArray("/api/order/member/OrderList?pageIndex="
						+ (1) + "&pageCount="
						+ 100 + "&t="
								+getIntent().getStringExtra("type") + "&memLoginID="
								+ PreferenceManager
										.getDefaultSharedPreferences(
												OrderAll.this
														.getApplicationContext())
										.getString("name", ""));
				Message msg = Message.obtain();
				// A response body of exactly four characters is treated as no data and takes the
				// empty-state path without parsing.
				if (bt.toString().length() == 4) {
					msg.what = 1;
				} else {
					try {
						// The body is parsed once for "Count" and again for "Data". A JSON error
						// on either parse also ends in the empty state.
						count = Integer.parseInt(new JSONObject(bt.toString())
								.get("Count").toString());
						// The empty array is replaced at once by the parsed "Data" array.
						companyList = new JSONArray();
						companyList = new JSONObject(bt.toString())
								.getJSONArray("Data");

						if (count == 0) {
							msg.what = 1;
						} else {
							msg.what = 2;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						msg.what = 1;
					}
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

    /**
     * For each order, the numeric OderStatus becomes a display label that drives MyAdapter's
     * buttons. The section title is "ShopName-<numeric status>", which getTitleView splits on "-";
     * for example, "StoreA-1" shows name "StoreA" with the awaiting-shipment label. The list view
     * is then (re)bound to mCategoryAdapter.
     */
    public void addList() {
		for (int i = 0; i < companyList.length(); i++) {
			try {
				// 订单状态
				String OderStatus = "";
				int status = companyList.getJSONObject(i).getInt("OderStatus");
				logistics = companyList.getJSONObject(i).getString("LogisticsCompanyCode");
				// Codes 0 to 6 map to labels. Any other code leaves the label empty, so MyAdapter
				// matches no action branch for that order.
				switch (status) {
				case 0:
					OderStatus = "待付款";
					break;
				case 1:
					OderStatus = "待发货";
					break;
				case 2:
					OderStatus = "待买家确认收货";
					break;
				case 3:
					OderStatus = "交易成功";
					break;
				case 4:
					OderStatus = "订单关闭";
					break;
				case 5:
					OderStatus = "卖家关闭订单";
					break;
				case 6:
					OderStatus = "买家关闭订单";
					break;
				}
				// Each order gets its own adapter over its "ProductList", together with the label,
				// not the number.
				adapter = new MyAdapter(companyList.getJSONObject(i),
						companyList.getJSONObject(i).getJSONArray("ProductList"),
						OderStatus);
				mCategoryAdapter.addCategory(
						companyList.getJSONObject(i).getString("ShopName") + "-"
								+ companyList.getJSONObject(i)
										.getString("OderStatus"), adapter);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

        ListView listview = (ListView) findViewById(R.id.listview);
        // Clearing the adapter first lets the header be added, because older platforms accept
        // addHeaderView only before an adapter is set.
        listview.setAdapter(null);
        if (listview.getHeaderViewsCount() == 0)
        	listview.addHeaderView(view);
        // 设置分类listView的适配器
        listview.setAdapter(mCategoryAdapter);
        // Product rows carry the order number in textView4. The header and section title views
        // have no such view, so a tap on them finds null and does nothing.
        listview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int i, long arg3) {
            	 TextView text4 = ((TextView) view.findViewById(R.id.textView4));
                 if(text4 != null){
                	 Intent intent = new Intent(getApplicationContext(), OrderInfo.class);
                	 intent.putExtra("ordernum", text4.getText().toString());
                	 // Started for a result so that onActivityResult can pass a result code of 1
                	 // back up the chain.
                	 startActivityForResult(intent, 0);
                 }
            }
        });
    }

    /**
     * 初始化CategoryAdapter
     */
    public void newCategoryAdapter() {

        // Each call replaces the adapter with an empty instance, dropping all earlier sections.
        // Only the section title view is customised here.
        mCategoryAdapter = new CategoryAdapter() {
            @Override
            protected View getTitleView(String title, int index, View convertView, ViewGroup parent) {
                
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.order_title, null);
               
                // The part after "-" is the numeric status from addList. A value outside 0 to 6
                // leaves the fee text as the layout defines it.
                if(title.split("-")[1].equals("0")){
                  ((TextView) view.findViewById(R.id.fee)).setText("待付款");
                }else if(title.split("-")[1].equals("1")){
                	((TextView) view.findViewById(R.id.fee)).setText("待发货");
                }else if(title.split("-")[1].equals("2")){
                	((TextView) view.findViewById(R.id.fee)).setText("待买家确认收货");
                }else if(title.split("-")[1].equals("3")){
                	((TextView) view.findViewById(R.id.fee)).setText("交易成功");
                }else if(title.split("-")[1].equals("4")){
                	((TextView) view.findViewById(R.id.fee)).setText("订单关闭");
                }else if(title.split("-")[1].equals("5")){
                	((TextView) view.findViewById(R.id.fee)).setText("卖家关闭订单");
                }else if(title.split("-")[1].equals("6")){
                	((TextView) view.findViewById(R.id.fee)).setText("买家关闭订单");
                }
                ((TextView) view.findViewById(R.id.name)).setText(title.split("-")[0]);
                return view;
            }
        };
    }
 // 点击布局事件
 	View.OnClickListener mylistener = new View.OnClickListener() {

 		@Override
 		public void onClick(View v) {
 			Intent intent = null;
 			switch (v.getId()) {
 			case R.id.linearLayout1:// 全部
 				intent = new Intent(new Intent(
 						OrderAll.this.getApplicationContext(), OrderAll.class));
 				intent.putExtra("type", "0");
 				intent.putExtra("title", "全部订单");
 				OrderAll.this.startActivityForResult(intent, 0);
 				// Called right after starting the activity so the fade applies to this switch
 				// instead of the default animation.
 				OrderAll.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
 				OrderAll.this.finish();
 				break;
 			case R.id.linearLayout2:// 待付款
 				intent = new Intent(new Intent(
 						OrderAll.this.getApplicationContext(), OrderAll.class));
 				intent.putExtra("type", "1");
 				intent.putExtra("title", "待付款订单");
 				OrderAll.this.startActivityForResult(intent, 0);
 				OrderAll.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
 				OrderAll.this.finish();
 				break;
 			case R.id.linearLayout3:// 待发货
 				intent = new Intent(new Intent(
 						OrderAll.this.getApplicationContext(), OrderAll.class));
 				intent.putExtra("type", "2");
 				intent.putExtra("title", "待发货订单");
 				OrderAll.this.startActivityForResult(intent, 0);
 				OrderAll.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
 				OrderAll.this.finish();
 				break;
 			case R.id.linearLayout4:// 待收货
 				intent = new Intent(new Intent(
 						OrderAll.this.getApplicationContext(), OrderAll.class));
 				intent.putExtra("type", "3");
 				intent.putExtra("title", "待收货订单");
 				OrderAll.this.startActivityForResult(intent, 0);
 				OrderAll.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
 				OrderAll.this.finish();
 				break;
 			case R.id.linearLayout5:// 待评价
 				intent = new Intent(new Intent(
 						OrderAll.this.getApplicationContext(), OrderAll.class));
 				intent.putExtra("type", "8");
 				intent.putExtra("title", "待评价订单");
 				OrderAll.this.startActivityForResult(intent, 0);
 				OrderAll.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
 				OrderAll.this.finish();
 				break;
 			}
 		}
    };
    private String PayPW;
	@SuppressWarnings("deprecation")
	class MyAdapter extends BaseAdapter {
    	private JSONObject object;
    	private JSONArray array;
    	private String OderStatus;

		public MyAdapter(JSONObject object, JSONArray array,
				String OderStatus) {
			this.object = object;
			this.array = array;
			this.OderStatus = OderStatus;
		}

		@Override
		public int getCount() {
			return array.length();
		}

		@Override
		public Object getItem(int position) {
			// Rows are built straight from array by position, so no item object or id is supplied.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			 ViewHolder  holder;
			 // Views are recycled through a ViewHolder stored as the tag. Because a recycled row
			 // keeps the visibility set for its last use, both branches below set the summary
			 // views explicitly.
			 if (convertView == null) {
				 holder=new ViewHolder();
					      convertView = LayoutInflater.from(getApplicationContext()).inflate(
								R.layout.order_item, parent, false);
						  holder.textView1 = (TextView)convertView.findViewById(R.id.textView1);
					      holder.textView2 = (TextView)convertView.findViewById(R.id.textView2);
					      holder.textView3 = (TextView)convertView.findViewById(R.id.textView3);
					      holder.textView4 = (TextView)convertView.findViewById(R.id.textView4);
					      holder.specname = (TextView)convertView.findViewById(R.id.specname);
					      holder.textview_money = (TextView)convertView.findViewById(R.id.textview_money);
					      holder.textview_number = (TextView)convertView.findViewById(R.id.textview_number);
					      holder.textview_freight = (TextView)convertView.findViewById(R.id.textview_freight);
					      holder.btn = (Button)convertView.findViewById(R.id.btn);
					      holder.del = (Button)convertView.findViewById(R.id.del);
					      holder.relativeLayout1 = (RelativeLayout)convertView.findViewById(R.id.relativeLayout1);
					      holder.relativeLayout2 = (RelativeLayout)convertView.findViewById(R.id.relativeLayout2);
					      holder.relativeLayout3 = (RelativeLayout)convertView.findViewById(R.id.relativeLayout3);
					      holder.imageview_line2 = (ImageView)convertView.findViewById(R.id.imageview_line2);
					      holder.imageview_line3 = (ImageView)convertView.findViewById(R.id.imageview_line3);
					      holder.imageView1 = (ImageView)convertView.findViewById(R.id.imageView1);
					      convertView.setTag(holder);
				 
			 }else{
				      holder = (ViewHolder)convertView.getTag();
			 }
			int IsBuyComment = 0;
			try {
				if (position == array.length() - 1) {
					holder.relativeLayout3.setVisibility(View.VISIBLE);
					holder.relativeLayout2.setVisibility(View.VISIBLE);
					holder.imageview_line2.setVisibility(View.VISIBLE);
					holder.imageview_line3.setVisibility(View.VISIBLE);
					// Only the last row shows totals. The item count is the sum of BuyNumber over
					// all products. The amount is ShouldPayPrice, or AlreadPayPrice when that is
					// zero: for example, 0.0 and 58.5 show "58.50".
					Double countprice = 0.0;
					int number = 0;
					for(int i = 0; i < array.length(); i++){
						number += array.getJSONObject(i).getInt("BuyNumber");
					}
					countprice = object.getDouble("ShouldPayPrice");
					// BigDecimal.compareTo ignores scale, so any zero price counts as equal to the
					// zero constant.
					BigDecimal data1 = new BigDecimal(countprice);
					BigDecimal data2 = new BigDecimal(0.00);
					if(data1.compareTo(data2)==0){
						countprice =  object.getDouble("AlreadPayPrice");
					}
					holder.textview_money.setText(new DecimalFormat("0.00")
							.format(countprice));
					holder.textview_number
							.setText(number + "件商品");
					holder.textview_freight.setText("运费￥"
							+ new DecimalFormat("0.00").format(object
									.getDouble("DispatchPrice")));
				} else{
					holder.relativeLayout3.setVisibility(View.GONE);
					holder.relativeLayout2.setVisibility(View.GONE);
					holder.imageview_line2.setVisibility(View.GONE);
					holder.imageview_line3.setVisibility(View.GONE);
				}
				holder.textView1.setText(array.getJSONObject(position)
						.getString("ProductName"));
				holder.textView2.setText("￥"
						+ new DecimalFormat("0.00").format(array
								.getJSONObject(position).getDouble("ShopPrice")));
				holder.textView3.setText("x"
						+ array.getJSONObject(position).getString("BuyNumber"));
				// Semicolons and "&nbsp" in the specification text are shown as spaces.
				holder.specname
						.setText(array.getJSONObject(position)
								.getString("SpecificationName")
								.replace(";", " ").replace("&nbsp", " "));
				// Every row carries the order number, which is what the list's item click reads to
				// open the order details.
				holder.textView4.setText(object.getString("OrderNumber"));
				// Read here for the completed-order branch: 0 shows the review button.
				IsBuyComment = Integer
						.parseInt(object.getString("IsBuyComment"));
				// When the stored isdown_img flag is true, the placeholder is shown and no image
				// is fetched from the network.
				boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(OrderAll.this.getApplicationContext())
						.getBoolean("isdown_img", false); 
				if(isdown_img == false){
					if (array.getJSONObject(position).getString("ProductImg") != null)
						ImageLoader.getInstance().displayImage(array.getJSONObject(position).getString("ProductImg"),  holder.imageView1, options);
					else
						holder.imageView1.setImageResource(R.drawable.product_details_bg);
				}
				else{
					holder.imageView1.setImageResource(R.drawable.product_details_bg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				// Buttons are set only on the last row of an order. For an order awaiting payment
				// whose PaymentName starts with "线下", the pay button is hidden.
				if (OderStatus.equals("待付款")
						&& position == array.length() - 1
						&& object.getString("PaymentName").startsWith("线下")) {
					holder.btn.setVisibility(View.GONE);// "线下支付"
				} else if (OderStatus.equals("待付款")
						&& position == array.length() - 1) {
					holder.btn.setVisibility(View.VISIBLE);
					holder.btn
							.setOnClickListener(new OnClickListener() {// "立即支付"

								@Override
								public void onClick(View arg0) {
										try {
											// The payment screen gets the order number and the
											// amount due, formatted to two decimals, for example
											// "12.50".
											Intent intent=new Intent(OrderAll.this,ModePayment.class);
											intent.putExtra("OrderNumber", object.getString("OrderNumber"));
											intent.putExtra("payNumber", new DecimalFormat("0.00").format(object
													.getDouble("ShouldPayPrice")));
											OrderAll.this
													.startActivity(intent);
										} catch (JSONException e) {
											e.printStackTrace();
										}

								}
							});
					holder.del.setVisibility(View.VISIBLE);// "取消订单"
					holder.del.setText("取消订单");
					holder.del.setTextColor(Color.parseColor("#333333"));
					holder.del.setBackgroundResource(R.drawable.btn_white);
					holder.del.setOnClickListener(new OnClickListener() {// "取消订单"

								@Override
								public void onClick(View v) {
									try {
										// Cancels by the order's Guid through the confirmation
										// popup.
										CancelTheOrder(object.getString("Guid"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
				} else if (OderStatus.equals("待买家确认收货")
						&& position == array.length() - 1) {
					// 确认收货
					if(!object.optString("LogisticsCompanyCode").equals("") && !object.optString("LogisticsCompanyCode").equals("000")){
						// The logistics button appears only when the company code is neither empty
						// nor "000". It opens the web screen with that code and the shipment
						// number.
						holder.del.setVisibility(View.VISIBLE);
						holder.del.setText("查看物流");
						holder.del
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								try {
									Intent intent = new Intent(
											getApplicationContext(),
											WebActivity.class); // 物流信息界面
									intent.putExtra("code", object.getString("LogisticsCompanyCode"));
									intent.putExtra("id", object.getString("ShipmentNumber"));
									startActivity(intent);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								}
							});
					}
					holder.btn.setVisibility(View.VISIBLE);
					holder.btn.setText("确认收货");
					holder.btn
							.setOnClickListener(new OnClickListener() {// "确认收货"

								@Override
								public void onClick(View arg0) {
									try {
										Intent intent = new Intent(
												getApplicationContext(),
												ConfirmGoods.class); // 确认收货界面
										intent.putExtra("price", new DecimalFormat("0.00").format(object.getDouble("ShouldPayPrice")));
										intent.putExtra("guid", object.getString("Guid"));
										// The order number is taken from the row's textView4 at
										// the moment of the tap.
										intent.putExtra("OrderNumber",holder.textView4.getText().toString());
										startActivityForResult(intent,0);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
				} else if (OderStatus.equals("交易成功")
						&& position == array.length() - 1) { // "交易成功"
					// A completed order shows the review button only while IsBuyComment is 0. The
					// review screen gets the order and its products as JSON strings.
					if (IsBuyComment == 0) {
						holder.btn.setVisibility(View.VISIBLE);
						holder.btn.setText("立即评价");
						holder.btn.setOnClickListener(new OnClickListener() {// "立即评价"

									@Override
									public void onClick(View arg0) {
										Intent intent = new Intent(
												OrderAll.this
														.getApplicationContext(),
												MyEvaluation.class);
										intent.putExtra("object",
												object.toString());
										intent.putExtra("array",
												array.toString());
										OrderAll.this.startActivityForResult(
												intent, 0);

									}
								});
					} else {
						holder.btn.setVisibility(View.GONE);
					}
				} else if (OderStatus.equals("待发货")
						&& position == array.length() - 1) {
					holder.btn.setVisibility(View.VISIBLE);
					holder.btn.setText("申请退款");
					holder.btn.setTextColor(Color.parseColor("#333333"));
					holder.btn.setBackgroundResource(R.drawable.btn_white);
					holder.btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									getApplicationContext(),
									ReturnMoney.class); // 申请退款
							try {
								// A refund request passes the order Guid, the shop id and the
								// amount due, formatted to two decimals.
								intent.putExtra("OrderID", object
										.getString("Guid"));
								intent.putExtra("ShopID", object
										.getString("ShopID"));
								intent.putExtra("BuyPrice", new DecimalFormat("0.00")
										.format(object
												.getDouble("ShouldPayPrice")));
								OrderAll.this.startActivityForResult(intent,0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} else if (OderStatus.contains("关闭")
						&& position == array.length() - 1) {// 关闭
					holder.del.setVisibility(View.GONE);
					holder.btn.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
    }
    
    /**
     * Holds the row's views so getView looks each one up only when a row is first inflated.
     */
    private class ViewHolder { 
	    TextView textView1;
	    TextView textView2;
	    TextView textView3;
	    TextView textView4;
	    TextView specname;
	    TextView textview_money;
	    TextView textview_number;
	    TextView textview_freight;
	    Button btn;
	    Button del;
	    ImageView imageView1;
	    ImageView imageview_line1;
	    ImageView imageview_line2;
	    ImageView imageview_line3;
	    RelativeLayout relativeLayout1;
	    RelativeLayout relativeLayout2;
	    RelativeLayout relativeLayout3;
      
  } 
    
    /**
     * Shows a bottom confirmation popup whose background alpha is 200 of 255. OK dismisses it and
     * sends the cancel request on a background thread. The reply's "return" field reaches the
     * handler as what 3. If the reply cannot be parsed, no message is sent and no toast appears.
     */
    private void CancelTheOrder(final String guid) {
		View view1 = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.del_order, null);
		view1.getBackground().setAlpha(200);
		final PopupWindow window = new PopupWindow(view1, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setFocusable(true);

		window.showAtLocation((View) OrderAll.this.findViewById(R.id.order_all),
				Gravity.BOTTOM, 0, 0);
		((Button) view1.findViewById(R.id.ok)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				window.dismiss();
					new Thread() {
						public void run() {
							try {
								StringBuffer bf = httpget.getArray("/api/order/OrderUpdate/"+ guid);
									Message msg = Message.obtain();
									msg.obj = new JSONObject(bf.toString()).getString("return");
									
									msg.what = 3;
									handler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						};
					}.start();
			}
       });	
		((Button) view1.findViewById(R.id.no)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
		   }
		 });
	}
	
	/**
	 * A child that returns result code 1 makes this screen return 1 with its own intent and close,
	 * so the code passes on up to whoever started it. Other codes change nothing here.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == 1){
			setResult(1, getIntent());
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
