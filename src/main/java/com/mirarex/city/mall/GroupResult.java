/*
 * Shows a list of group-buy products matching a search string passed in the launching intent,
 * fetching it from the server on background threads and drawing it in a ListView. Building an
 * ImageAdapter starts a thread that requests products using the current sorts and isASC fields and
 * posts the resulting JSONArray to handler. The handler swaps companyList and notifies the
 * adapter. ListAdapter does the same for categories, shown in a second list, and picking a
 * category re-runs the product request for it. Each sort tab flips the shared isASC flag and calls
 * addList, which rebuilds the adapter and so starts a fresh request. Handler codes: 1 products
 * found, 2 no products or error, 3 categories loaded, 4 categories empty or error.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

public class GroupResult extends Activity {
	
	/**
	 * Shared by every background request here; each call passes only a path with its query string.
	 */
	private HttpConn httpget = new HttpConn();
	private DisplayImageOptions options;
	/**
	 * Static so the handler and the item-click listener reach whichever ImageAdapter addList built
	 * last; each addList call replaces it.
	 */
	private static  ImageAdapter adapter;
	/**
	 * Replaced on each addList1 call; handler case 3 notifies whichever instance is current.
	 */
	private static  ListAdapter adapterlist;
	private Dialog dialog;
	/**
	 * Each addList or addList1 call makes and shows a new instance; getView of either adapter and
	 * handler cases 2 and 4 dismiss the current one.
	 */
	private Dialog pBar;
	private String searchstr;
	/**
	 * Sent as the sorts query parameter; the three sort tabs set it to salenumber, GroupPrice or
	 * CreateTime.
	 */
	private String sorts = "salenumber";
	/**
	 * One direction flag shared by all three sort tabs, sent as "true" or "false" through
	 * String.valueOf.
	 */
	private Boolean isASC = true;
	/**
	 * Filled by handler case 3; read by ListAdapter and by the category-click thread for each
	 * entry's Code.
	 */
	private JSONArray categories = new JSONArray();
	/**
	 * Replaced whole by handler case 1; ImageAdapter reads rows from it on every call.
	 */
	private JSONArray companyList = new JSONArray();  
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Must run before any findViewById call below.
		this.setContentView(R.layout.group_list);
		//Intent
		searchstr = getIntent().getStringExtra("searchstr");
		//点击返回dianji
		((LinearLayout)findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Hands the launching intent back with result code 1, the same as onBackPressed.
				setResult(1, getIntent());  
				finish();
			}
		});
		//popuMenu
		((LinearLayout)findViewById(R.id.more)).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				View pop = LayoutInflater.from(getApplicationContext()).inflate(R.layout.window_short, null);
				final PopupWindow popu = new PopupWindow(pop, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				// A background drawable together with setFocusable lets the popup receive outside
				// touches and the back key.
				popu.setBackgroundDrawable(new BitmapDrawable());//背景图为null
				popu.setFocusable(true);//获取焦点  
				// yPos is the visible frame's top plus 50 dp minus 5 px; for example frame.top 48
				// at density 2.0 gives 48 + (int)(100 - 5) = 143.
				Rect frame = new Rect();
				//得到程序显示的应用区域
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				//应用区域之上就是称为title的一块  
				int yPos = frame.top+(int) (50 * getResources().getDisplayMetrics().density-5);
				//得到释放屏幕的宽度
				int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
				// Measuring with UNSPECIFIED gives the menu a width before it is shown, used to
				// centre it: screen 1080 and menu 400 give x = 340.
				pop.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				//弹出菜单宽
				int menuWidth = ((LinearLayout)pop.findViewById(R.id.linearLayout)).getMeasuredWidth();
				//开始显示
				popu.showAtLocation((View) findViewById(R.id.search_result), Gravity.TOP,(screenWidth-menuWidth)/2,yPos);
				//返回首页
				((LinearLayout)pop.findViewById(R.id.menu1)).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Goes to the home screen and closes this activity.
						startActivity(new Intent(getApplicationContext(),MainActivity.class));
						finish();													  
					}
				});
				//商城
				((LinearLayout)pop.findViewById(R.id.menu2)).setOnClickListener(new OnClickListener() {
					@SuppressWarnings("static-access")
					public void onClick(View v) {
						final SharedPreferences user_Preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());				
						// Reads the stored login flag; without it the user is sent to UserLogin
						// with an extra whose key is "mall" and whose value is empty.
						boolean islogin = user_Preference.getBoolean("islogin", false);
						if( islogin == true){
							startActivity(new Intent(getApplicationContext(),MallActivity.class));
						}else{
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("mall", "");
							startActivity(intent);
						}
						// Finishes in both branches, so this screen closes whether or not the user
						// was logged in.
						finish();													  
					}
				});
				//购物车
				((LinearLayout)pop.findViewById(R.id.menu3)).setOnClickListener(new OnClickListener() {
					@SuppressWarnings("static-access")
					public void onClick(View v) {
						final SharedPreferences user_Preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// Same login check as the mall item, but the login intent carries a "cart"
						// extra instead.
						boolean islogin = user_Preference.getBoolean("islogin", false);
						if( islogin == true){
							startActivity(new Intent(getApplicationContext(),CartActivity2.class));
						}else{
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("cart", "");
							startActivity(intent);
						}
						finish();													  
					}
				});
				//实体店
				((LinearLayout)pop.findViewById(R.id.menu4)).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Opens the shop screen and closes this activity.
						startActivity(new Intent(getApplicationContext(),EntityshopActivity.class));
						finish();													  
					}
				});
			}														
		});
		//设置ImageLoader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).
			threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 2).
			denyCacheImageMultipleSizesInMemory().build();
		//init
		ImageLoader.getInstance().init(config);
		// Rows use these options: pic1 while loading, for an empty URL and on failure. Images are
		// cached in memory and on disk, and decoded as RGB_565, two bytes per pixel instead of
		// four. The loader above is set up with three download threads below normal priority.
		options = new DisplayImageOptions.Builder().
			imageScaleType(ImageScaleType.EXACTLY).
			showImageOnLoading(R.drawable.pic1).
			showImageForEmptyUri(R.drawable.pic1).
			showImageOnFail(R.drawable.pic1).
			cacheInMemory(true).
			cacheOnDisc(true).
			bitmapConfig(Bitmap.Config.RGB_565).build();  
		//更多按钮
		((LinearLayout)findViewById(R.id.linearLayout4)).setOnClickListener(new OnClickListener() {
			// The fourth tab hides every sort highlight and arrow, shows its own marker and the
			// category overlay lily, and then loads categories.
			public void onClick(View arg0) {
				((ImageView)findViewById(R.id.img1)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.arrow1)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.img2)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.arrow2)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.img3)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.arrow3)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.img4)).setVisibility(View.VISIBLE);
				((RelativeLayout)findViewById(R.id.lily)).setVisibility(View.VISIBLE);
				addList1();  
			}
		});
	}
	
	//查看网络连接
	private void getNetwork(){
		// A null active network opens the no-network dialog, while a network that exists but is
		// not connected only shows a toast.
		ConnectivityManager mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if(mNetworkInfo != null){
			if(mNetworkInfo.isConnected() == false){
				Toast.makeText(getApplicationContext(), "网络不通", Toast.LENGTH_SHORT).show();
			}
		}else{
			dialog = new Dialog(this,R.style.dialog);
			dialog.setContentView(R.layout.dialog_internet);
			dialog.getWindow().setGravity(Gravity.CENTER);
			((Button)dialog.findViewById(R.id.ok)).setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					dialog.dismiss();
					// Calling onResume directly runs addList and this check again, so pressing OK
					// starts a new product request.
					onResume();
				}
			});
			((Button)dialog.findViewById(R.id.no)).setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// pBar is always set here, because onResume calls addList before getNetwork.
					pBar.dismiss();
					dialog.dismiss();
					// Opens the system settings screen so the user can turn a network on.
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					startActivity(intent);
				}
			});
			dialog.show();
		}
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, including a return from the details page, so the list is rebuilt
		// and fetched again each time. addList runs before getNetwork, so the request starts even
		// when the network check fails.
		addList();
		getNetwork();
		super.onResume();
	}

	//添加数据
	public void addList(){
		pBar = new Dialog(this,R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		ListView listview = (ListView)findViewById(R.id.listview);
		// Building the adapter starts the request; the list stays empty until handler case 1 swaps
		// in the data.
		adapter = new ImageAdapter(this);
		listview.setAdapter(adapter);
		//跳转详细页面
		listview.setOnItemClickListener(new OnItemClickListener() {  
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int i, long arg3) {
				try {
					//Intent
					Intent intent = new Intent(getApplicationContext(), GroupProductDetails.class);
					// ProductGuId, GroupCount and Aname come from the tapped row's JSON; a missing
					// key throws JSONException, which is only logged, and no screen opens.
					intent.putExtra("guid", adapter.getInfo(i).getString("ProductGuId"));
					intent.putExtra("issell", adapter.getInfo(i).getString("GroupCount"));
					intent.putExtra("Aname", adapter.getInfo(i).getString("Aname"));
					intent.putExtra("name", "团购详情");
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});	
		//按销量排序
		((LinearLayout)findViewById(R.id.linearLayout1)).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				((ImageView)findViewById(R.id.img1)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.arrow1)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.img2)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.arrow2)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.img3)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.arrow3)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.img4)).setVisibility(View.INVISIBLE);
				((RelativeLayout)findViewById(R.id.lily)).setVisibility(View.GONE);
				((ListView)findViewById(R.id.listview)).setVisibility(View.VISIBLE);
				// Each click flips isASC, even when coming from another tab: from true one click
				// gives false and a down arrow, a second click gives true and an up arrow.
				sorts = "salenumber";
				if(isASC){
					isASC = false;
					((ImageView)findViewById(R.id.arrow1)).setBackgroundResource(R.drawable.down2);
				}else{
					isASC = true;
					((ImageView)findViewById(R.id.arrow1)).setBackgroundResource(R.drawable.up2);
				}
				// addList builds a new adapter and re-registers all three tab listeners, so every
				// sort change re-fetches from page 1.
				addList();	
			}
		});
		//价格排序
		((LinearLayout)findViewById(R.id.linearLayout2)).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				((ImageView)findViewById(R.id.img1)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.arrow1)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.img2)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.arrow2)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.img3)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.arrow3)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.img4)).setVisibility(View.INVISIBLE);
				((RelativeLayout)findViewById(R.id.lily)).setVisibility(View.GONE);
				((ListView)findViewById(R.id.listview)).setVisibility(View.VISIBLE);
				// Same toggle as the sales tab, sorting by GroupPrice and drawing arrow2.
				sorts = "GroupPrice";
				if(isASC){
					isASC = false;
					((ImageView)findViewById(R.id.arrow2)).setBackgroundResource(R.drawable.down2);
				}else{
					isASC = true;
					((ImageView)findViewById(R.id.arrow2)).setBackgroundResource(R.drawable.up2);
				}
				// Rebuilds the adapter so the request goes out with the new sort.
				addList();
			}
		});
		//按时间排序
		((LinearLayout)findViewById(R.id.linearLayout3)).setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				((ImageView)findViewById(R.id.img1)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.arrow1)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.img2)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.arrow2)).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.img3)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.arrow3)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.img4)).setVisibility(View.INVISIBLE);
				((RelativeLayout)findViewById(R.id.lily)).setVisibility(View.GONE);
				((ListView)findViewById(R.id.listview)).setVisibility(View.VISIBLE);
				// Same toggle, sorting by CreateTime and drawing arrow3.
				sorts = "CreateTime";
				if(isASC){
					isASC = false;
					((ImageView)findViewById(R.id.arrow3)).setBackgroundResource(R.drawable.down2);
				}else{
					isASC = true;
					((ImageView)findViewById(R.id.arrow3)).setBackgroundResource(R.drawable.up2);
				}
				// Rebuilds the adapter so the request goes out with the new sort.
				addList();
			}
		});
	}
	
	//添加列表
	private void addList1(){
		pBar = new Dialog(this,R.style.dialog);
		pBar.setContentView(R.layout.progress);
		pBar.show();
		//下拉动画	   
		Animation shakeAnim=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake_x);
		// setFillAfter keeps the list at the animation's end state rather than snapping back.
		shakeAnim.setFillAfter(true);      
		(((ListView)findViewById(R.id.listviewselect))).startAnimation(shakeAnim);
		ListView listviewselect = (ListView)findViewById(R.id.listviewselect);
		// Building the adapter starts the category request; rows appear after handler case 3.
		adapterlist = new ListAdapter(this);
		listviewselect.setAdapter(adapterlist);
		listviewselect.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, final int i,
					long arg3) {
				((RelativeLayout)findViewById(R.id.lily)).setVisibility(View.GONE);
				// Fetches products for the chosen category, passing its Code as ShopName. Unlike
				// ImageAdapter's request, the Code is not URL-encoded and no CityDomainName is
				// sent. Results reach the same main list through handler codes 1 and 2.
				new Thread(){
					public void run(){
						Message message = Message.obtain();
						try {
							StringBuffer result = httpget.getArray("/api/groupproductlist/?ShopName="
									+ categories.getJSONObject(i).getString("Code") + "&pageIndex=1&pageSize=500&sorts="+ sorts 
									+ "&isASC=" + String.valueOf(isASC));
							// A reply without a Data key throws JSONException and is reported as
							// code 2.
							JSONArray data = new JSONObject(result.toString()).getJSONArray("Data");
							message.obj = data;
							if(data.length() == 0){
								message.what = 2;
							}else{
								message.what = 1;
							}
						} catch (JSONException e) {
							message.what = 2;
							e.printStackTrace();
						}
						// handler was created on the main thread with the activity, so
						// handleMessage runs there and can touch views.
						handler.sendMessage(message);
					}
				}.start();
			}
		});
		
	}

	//控制类
	public class ImageAdapter extends BaseAdapter{
		//传参
		@SuppressWarnings("unused")
		public ImageAdapter(Context c){
			// The constructor only starts the request; the Context parameter is not read.
			new Thread(){
				public void run(){
					Message message = Message.obtain();
					try {
						// A search of "tea cup" is sent as ShopName=tea+cup. cityName comes from
						// default preferences with "" as its fallback and is appended without
						// encoding.
						StringBuffer result = httpget.getArray("/api/groupproductlist/?ShopName="
								+ URLEncoder.encode(searchstr,"utf-8")+ "&pageIndex=1&pageSize=500&sorts="+ sorts 
								+ "&isASC=" + String.valueOf(isASC) + "&CityDomainName=" + PreferenceManager.
								getDefaultSharedPreferences(getApplicationContext()).getString("cityName", ""));
						JSONArray data = new JSONObject(result.toString()).getJSONArray("Data");
						message.obj = data;
						// An empty array and a parse failure both end as code 2, the no-content
						// view.
						if(data.length() == 0){
							message.what = 2;
						}else{
							message.what = 1;
						}
					} catch (JSONException e) {
						message.what = 2;
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						message.what = 2;
						e.printStackTrace();
					}
					handler.sendMessage(message);
				}
			}.start();
		
		}
		//返回组数据
		@Override
		public int getCount() {
			// Reads companyList on every call, so swapping the array and calling
			// notifyDataSetChanged shows the new rows.
			return companyList.length();
		}
		//获取组对象
		public JSONObject getInfo(int position){
			// Returns null when position is outside companyList, after logging the JSONException.
			JSONObject jobject = null;
			try {
				jobject = companyList.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jobject;
		}
		@Override
		public Object getItem(int arg0) {
			// Returns the position itself; row data is fetched through getInfo instead.
			return arg0;
		}

		@Override
		public long getItemId(int arg1) {
			return arg1;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			// The first row drawn closes the progress dialog.
			if(pBar.isShowing()){
				pBar.dismiss();
			}	
			ViewHolder viewholder = null;
			// A new row view is inflated only when there is none to recycle; recycled rows reuse
			// the ViewHolder stored in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.
						from(getApplicationContext()).inflate(R.layout.groupresult_item, parent, false);
				convertView.setBackgroundResource(R.drawable.listbg);
				viewholder = new ViewHolder();
				//初始换类	
				viewholder.text1 = (TextView)convertView.findViewById(R.id.textView1);
				viewholder.text2 = (TextView)convertView.findViewById(R.id.textView2);
				viewholder.text22 = (TextView)convertView.findViewById(R.id.textView22);
				viewholder.text3 = (TextView)convertView.findViewById(R.id.textView3);
				viewholder.imageview = (ImageView)convertView.findViewById(R.id.imageView1);
				//放进去
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			
			}
			try {
				// Prices get two decimals: ShopPrice 12.5 shows as "￥12.50" in text22.
				viewholder.text22.setText("￥"+ new DecimalFormat("0.00").format(companyList.getJSONObject(position).getDouble("ShopPrice")));
				viewholder.text1.setText(companyList.getJSONObject(position).getString("Name"));
				// A JSON null GroupCount comes back from getString as the text "null" and is shown
				// as 0.
				if("null".equals(companyList.getJSONObject(position).getString("GroupCount"))){
					viewholder.text3.setText("0");
				}else{
					viewholder.text3.setText(companyList.getJSONObject(position).getString("GroupCount"));
				}
				viewholder.text2.setText("￥"+new DecimalFormat("0.00").format(companyList.getJSONObject(position).getDouble("GroupPrice")));
				final SharedPreferences user_Preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				//判断是否下载图片
				boolean isdown_img = user_Preference.getBoolean("isdown_img", false);
						if(isdown_img == false){
							ImageLoader.getInstance().displayImage(
									companyList.getJSONObject(position).getString("GroupImg"),
									viewholder.imageview,options);
						}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}

						
	}
	//控制类
	public class ListAdapter extends BaseAdapter{
		public ListAdapter(Context c){
			new Thread(){
				public void run(){
					try {
						// Category reply: the array sits under the productcatagory key.
						StringBuffer result = httpget.getArray("/api/productcatagory/0");
						JSONArray data = new JSONObject(result.toString()).getJSONArray("productcatagory");
						// An empty array sends code 4, and the code then goes on to send code 3
						// with that same empty array.
						if(data.length() == 0){
							Message message = Message.obtain();
							message.what = 4;
							handler.sendMessage(message);
						}
						Message message = Message.obtain();
						message.what = 3;
						message.obj = data;
						handler.sendMessage(message);
					} catch (JSONException e) {
						// Any parse failure is reported as code 4.
						handler.sendEmptyMessage(4);
						e.printStackTrace();
					}	
				}
			}.start();
		
		}

		@Override
		public int getCount() {
			// Read live, so handler case 3's swap plus notify refreshes the category list.
			return categories.length();
		}
		
		//获取组对象
		public JSONObject getInfo(int position){
			// Returns null for a position outside categories.
			JSONObject jobject = null;
			try {
				jobject = categories.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jobject;
		}
		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg1) {
			return arg1;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			// As in ImageAdapter, the first category row drawn closes the progress dialog.
			if(pBar.isShowing()){
				pBar.dismiss();
			}	
			ViewHolder viewholder = null;
			if (convertView == null) {
				convertView = LayoutInflater.
						from(getApplicationContext()).inflate(R.layout.selectitem, parent, false);
				convertView.setBackgroundResource(R.drawable.listbackg2);
				viewholder = new ViewHolder();
				// Category rows fill only textview, while product rows use the other five fields.
				viewholder.textview = (TextView)convertView.findViewById(R.id.textview);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();						
			}
			try {
				// Each category row shows its Name; its Code is used only when the row is tapped.
				viewholder.textview.setText(categories.getJSONObject(position).getString("Name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
						
	}
	/**
	 * One holder type serves both adapters, and each fills only the fields it reads.
	 */
	static class ViewHolder {
		protected TextView textview;
		protected TextView text1;
		protected TextView text22;
		protected TextView text2;
		protected ImageView imageview;
		protected TextView text3;
	}
	
	/**
	 * Receives every background result; the code in what picks the view changes.
	 */
	Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {			
			case 1:
				((ListView)findViewById(R.id.listview)).setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.nocontent)).setVisibility(View.GONE);
				// companyList is swapped before notifying, because getCount and getView read it
				// directly.
				companyList = (JSONArray) msg.obj;
				adapter.notifyDataSetChanged();
				break;
			case 2:
				// Hides linearLayout, not the list, and shows the no-content view.
				pBar.dismiss();
				((LinearLayout)findViewById(R.id.linearLayout)).setVisibility(View.GONE);
				((LinearLayout)findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
				break;
				case 3:
					// Categories are replaced whole, then the overlay list is redrawn.
					categories = (JSONArray) msg.obj;
					adapterlist.notifyDataSetChanged();
					break;
				case 4:
					// Hides the main product list and shows the no-content view when categories
					// fail.
					pBar.dismiss();
					((ListView)findViewById(R.id.listview)).setVisibility(View.GONE);
					((LinearLayout)findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
					break;
				}
				super.handleMessage(msg);
			}
		};
		//返回
		@Override
		public void onBackPressed() {
			// Returns result code 1 with the launching intent, matching the header back button.
			setResult(1, getIntent());  
			finish();
			super.onBackPressed();
		}
}
