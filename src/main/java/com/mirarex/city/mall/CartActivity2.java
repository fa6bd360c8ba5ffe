/*
 * Shows the signed-in user's shopping cart as an expandable list of shop groups with item rows.
 * The user can tick items, change quantities, delete the ticked items or send them to checkout.
 * Each onResume rebuilds the screen: it wires the buttons, checks connectivity and calls getData,
 * whose worker thread fetches the cart JSON and posts a what-code to handler. On the main thread,
 * handler installs the adapter, recomputes totals, redraws for new images, restarts the activity
 * or shows the empty-cart layout. Selection lives in both dataHolder (model flags) and viewholder
 * (visible check boxes), and every check callback updates both so they stay in step.
 */
package com.mirarex.city.mall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mirarex.city.mall.expandlistview.ChildData;
import com.mirarex.city.mall.expandlistview.ChildView;
import com.mirarex.city.mall.expandlistview.DataHolder;
import com.mirarex.city.mall.expandlistview.GroupData;
import com.mirarex.city.mall.expandlistview.GroupView;
import com.mirarex.city.mall.expandlistview.ViewHolder;
import com.mirarex.city.mall.util.HttpConn;
import com.mirarex.city.mall.util.ImplementDao;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity2 extends Activity implements GroupView.OnGroupClickListener,ChildView.OnChildClickListener{

	/**
	 * Shows the formatted total of the ticked items. The edit and checkout clicks compare its text
	 * with "￥0.00" to decide whether anything is ticked.
	 */
	private TextView zj_tv;
	/**
	 * Shared by the cart fetch, the deletions and the image downloads, all of which run on worker
	 * threads.
	 */
	private HttpConn httpget = new HttpConn();
	private ExpandableListView listView;
	/**
	 * Model for groups, children and their selection flags; the adapter and the total computation
	 * both read from it.
	 */
	private DataHolder dataHolder = new DataHolder();
	/**
	 * Tracks the row views by position so selection changes also reach the check boxes on screen.
	 */
	private ViewHolder viewholder = new ViewHolder();
	private CheckBox btn_del;

	/**
	 * Local image cache, table "proimage", read by addbm and written by bmdown.
	 */
	private ImplementDao database = new ImplementDao(this);  
	private boolean is_down = false;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Maps image URL to bitmap. Worker threads write it and getChildView reads it on the main
	 * thread, hence the synchronized wrapper.
	 */
	private Map<String, Bitmap> map = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private Dialog dialog;
	private Dialog pBar;
	/**
	 * Sum of buyNumber times shopPrice over the ticked children, set in handler case 2 and passed
	 * to ConfirmOrders as "total"; null until case 2 first runs.
	 */
	private Double All_Price;
	/**
	 * Stock-check flag: checkout resets it to true and clears it when a ticked child fails the
	 * stock test.
	 */
	private Boolean isconfirm = true;
	private int checknum = 0;
	/**
	 * Groups parsed from the server's "DATA" array on the fetch thread, then read by handler and
	 * the adapter.
	 */
	private ArrayList<GroupData> contentData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
			setContentView(R.layout.activity_cart2);	
	}
	
	@Override
	protected void onResume() {
		((CheckBox) findViewById(R.id.btn_del)).setChecked(false);
		pBar = new Dialog(this,R.style.dialog);
    	pBar.setContentView(R.layout.progress);
    	pBar.show();
		initLayout();
		// Only shows a toast or a dialog; loading carries on whatever the network state.
		getNetwork();
		final SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Read once per onResume and captured by the delete thread, which UTF-8 URL-encodes it as
		// a path segment.
		final String name = prefs.getString("name", "");
		((LinearLayout) findViewById(R.id.edit)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Tests the selection through the total text: with nothing ticked, case 2 formats
				// 0.0 as "￥0.00".
				if(zj_tv.getText().toString().trim().equals("￥0.00")){
					Toast.makeText(getApplicationContext(), "请选择商品", Toast.LENGTH_SHORT).show();
				}else{
					final Dialog dialog = new Dialog(CartActivity2.this, R.style.dialog_delete);  
					dialog.setContentView(R.layout.dialog_delete);  
					  
					Window window = dialog.getWindow();  
	                window.setGravity(Gravity.CENTER);  
	                  
					Button btnyes = (Button) dialog.findViewById(R.id.yes);  
					btnyes.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {							
							// Deletion runs on a worker thread because HttpConn calls block; it
							// sends one request per ticked child to
							// /api/shoppingcart/<name>/<guid>.
							new Thread(){
								public void run() {								
								for(int i=0;i<dataHolder.getCheckedDataList().size();i++){
			        				for(int j=0;j<dataHolder.getCheckedDataList().get(i).getData().size();j++){
										try {
											httpget.getArray("/api/shoppingcart/"+URLEncoder.encode(name,"UTF-8")+"/"+dataHolder.getCheckedDataList().get(i).getData().get(j).getGuid());
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
										}
			        				}  								
			        			}				
								// What-code 4 makes handler finish and restart this activity,
								// which reloads the cart from the server after the deletions.
								Message msg = Message.obtain();
								msg.what = 4;
								handler.sendMessage(msg);
							};
							}.start();
							dialog.dismiss();
						}
					});  
					
					Button btnno = (Button) dialog.findViewById(R.id.no);  
					btnno.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});  
					
					dialog.show();  
				}
				
			}
		});
	// Resets the total before the reload so a stale value cannot pass the selection test.
	zj_tv = (TextView) findViewById(R.id.zj);
	zj_tv.setText("￥0.00");
	listView = (ExpandableListView) findViewById(R.id.listview_group_list);
	listView.setGroupIndicator(null);
	// Returning true consumes group clicks, so the groups stay expanded as case 1 left them.
	listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			return true;
		}
	});
	// Runs after listView is assigned, because case 1 sets the adapter on it.
	getData();

	Button btn_js = (Button) findViewById(R.id.btn_select_js);
	btn_js.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(zj_tv.getText().toString().trim().equals("￥0.00")){
				Toast.makeText(getApplicationContext(), "请选择商品", Toast.LENGTH_SHORT).show();
			}else{
			isconfirm=true;//只看选中商品的库存
			for(int i=0;i<dataHolder.getCheckedDataList().size();i++){
				for(ChildData childData : dataHolder.getCheckedDataList().get(i).getData()){
					String RepertoryCountStr=childData.getRepertoryCount();
					// A child fails if its stock count is null, empty or the text "null", or if it
					// is below buyNumber. For example, buying 3 with stock "2" fails. Non-numeric
					// text would make parseInt throw.
					if(RepertoryCountStr==null || "".equals(RepertoryCountStr)|| "null".equals(RepertoryCountStr) || childData.getBuyNumber()>Integer.parseInt(RepertoryCountStr)){
						isconfirm=false;
					}
				}
			}
			if(isconfirm){
				pBar.show();
				// With UPPER_CAMEL_CASE, Gson writes each field name with its first letter
				// upper-cased.
				Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();				
				String ProductList="[";
				for(int i=0;i<dataHolder.getCheckedDataList().size();i++){
					for(int j=0;j<dataHolder.getCheckedDataList().get(i).getData().size();j++){
						dataHolder.getCheckedDataList().get(i).getData().get(j).getGuid();
						ProductList=ProductList+gson.toJson(dataHolder.getCheckedDataList().get(i).getData().get(j))+",";
					}
				}
				String newStr=ProductList.substring(0,ProductList.length()-1)+"]";
				final Intent it = new Intent(getApplicationContext(),ConfirmOrders.class);
				it.putExtra("total", All_Price);
				it.putExtra("ProductList", newStr);
				// Request code 0; onActivityResult restarts the cart when ConfirmOrders returns
				// result code 1.
				startActivityForResult(it, 0);
				pBar.dismiss();
			}else{
				Toast.makeText(getApplicationContext(), "有商品库存不足", Toast.LENGTH_SHORT).show();
				// On a stock failure, a new instance of this activity is started on top to reload
				// the cart with fresh stock counts; this one is not finished.
				startActivity(new Intent(getApplicationContext(), CartActivity2.class));
				pBar.dismiss();
			}
		}
		}
	});

	btn_del = (CheckBox) findViewById(R.id.btn_del);
	btn_del.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The box's state after the click decides whether every group and child is ticked or
			// unticked in both holders.
			if(btn_del.isChecked()){
				dataHolder.setAllGroupAndChildChecked();	
				viewholder.setAllGroupAndChildChecked();
			}else{
				dataHolder.setAllGroupAndChildUnChecked();	
				viewholder.setAllGroupAndChildUnChecked();		
			}
			// What-code 2 recomputes the total, the count and the select-all box.
			Message msg = Message.obtain();
			msg.what = 2;
			handler.sendMessage(msg);
		}
	});
	super.onResume();
}

	private void getNetwork() {
		// With no active network, shows a dialog: one button dismisses it and reruns onResume, the
		// other opens system settings. With a network that is not connected, shows only a toast.
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			if(!mNetworkInfo.isConnected()){
				Toast.makeText(getApplicationContext(), "网络不通", Toast.LENGTH_SHORT).show();
			}
		} else {
			dialog = new Dialog(this,R.style.dialog);
			dialog.setContentView(R.layout.dialog_internet);
			dialog.getWindow().setGravity(Gravity.CENTER);
			final Button ok = (Button) dialog.findViewById(R.id.ok);
			ok.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
						pBar.dismiss();
						dialog.dismiss();
						// Calling onResume directly repeats the whole setup, including another
						// getData.
						onResume();
				}
			});
			Button no = (Button) dialog.findViewById(R.id.no);
			no.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {						
						pBar.dismiss();
						dialog.dismiss();
						Intent intent = new Intent(
								android.provider.Settings.ACTION_SETTINGS);
						startActivity(intent);
				}
			});
			dialog.show();
		}
	}
	 /**
	  * The no-argument Handler binds to the looper of the thread that builds this activity, the
	  * main thread, so handleMessage runs on the UI thread. Worker threads only post what-codes to
	  * it, and every message first dismisses pBar.
	  */
	 @SuppressLint("HandlerLeak")
	 Handler handler = new Handler() {
			@SuppressWarnings("deprecation")
			@Override
    		public void handleMessage(Message msg) {
    			pBar.dismiss();
    			switch (msg.what) {
				// Cart loaded: hands contentData to dataHolder, builds a new adapter (which
				// unticks everything and starts image loads) and expands every group.
				case 1:
						((LinearLayout) findViewById(R.id.edit)).setVisibility(View.VISIBLE);
						dataHolder.setContentData(contentData);
						adapter=new ExpandableListAdapter(CartActivity2.this);
						listView.setAdapter(adapter);
						for (int i = 0; contentData != null && i < contentData.size(); i++) {
							listView.expandGroup(i);
						}
					break;
				// Recompute: ticked children of 2 × 10.00 and 1 × 5.50 give allCount 2 and
				// All_Price 25.5, shown as "￥25.50". allCount counts ticked rows, not units.
				case 2:
					All_Price=0.0;
					int allCount=0;
					for(int i=0;i<dataHolder.getCheckedDataList().size();i++){
						allCount +=dataHolder.getCheckedDataList().get(i).getData().size();
						for(int j=0;j<dataHolder.getCheckedDataList().get(i).getData().size();j++){
							All_Price =All_Price+dataHolder.getCheckedDataList().get(i).getData().get(j).getBuyNumber()*dataHolder.getCheckedDataList().get(i).getData().get(j).getShopPrice();
						}
					}
					Button btn_js = (Button) findViewById(R.id.btn_select_js);
					btn_js.setText("结算("+allCount+")");
					zj_tv.setText("￥"+new DecimalFormat("0.00").format(All_Price));
					if(All_Price!=0){
						((LinearLayout) findViewById(R.id.edit)).setVisibility(View.VISIBLE);
					}
					// Keeps the select-all box in line with whether viewholder reports every group
					// and child ticked.
					if(viewholder.isAllGroupandChildChecked()){
						btn_del.setChecked(true);
					}else{
						btn_del.setChecked(false);
					}
					break;
				// An image has arrived; redrawing makes getChildView pick up the bitmap from map.
				// The adapter already exists because case 1 creates it before any image load
				// starts.
				case 3:
					is_down = true;
		    		adapter.notifyDataSetChanged(); 
		    		break;
				case 4:
					finish();
					startActivity(new Intent(getApplicationContext(), CartActivity2.class));
					break;
				// Empty cart: shows the nogoods panel, hides the list, the bottom bar and the
				// badge, and asks MainActivity.instance to refresh its layout.
				case 5:
					pBar.dismiss();
					((RelativeLayout) findViewById(R.id.nogoods)).setVisibility(View.VISIBLE);
					
					((RelativeLayout) findViewById(R.id.relativelayout)).setVisibility(View.GONE);
					((ExpandableListView) findViewById(R.id.listview_group_list)).setVisibility(View.GONE);
					TextView cartnum = (TextView) findViewById(R.id.num);
					cartnum.setVisibility(View.GONE);
					MainActivity.instance.initLayout();
					break;
				// Sent when the cart response cannot be parsed as JSON.
				case 6:
					Toast.makeText(getApplicationContext(), "网络不通", Toast.LENGTH_SHORT).show();
					break;
				}
    			super.handleMessage(msg);
	   		}
	   		
	   		// Created in case 1 and used by case 3 for redraws.
	   		private ExpandableListAdapter adapter; 
	};
	public void initLayout(){
		// Wires the bottom navigation buttons, each starting another activity with a fade.
		ImageButton btn1 = (ImageButton) findViewById(R.id.imagebutton1);
		btn1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),
						MainActivity.class));
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});
		ImageButton btn2 = (ImageButton) findViewById(R.id.imagebutton2);
		btn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),
						EntityshopActivity.class));
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});

		ImageButton btn3 = (ImageButton) findViewById(R.id.imagebutton3);
		btn3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),
						MallActivity.class));
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});
		Button btn_tonext = (Button) findViewById(R.id.btn_tonext);
		btn_tonext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent it = new Intent(getApplicationContext(),
						MainActivity.class);
				startActivity(it);
			}
		});

		// Hides the cart badge when the last fetch found no groups.
		if (HttpConn.cartNum <=0) {
			TextView cartnum = (TextView) findViewById(R.id.num);
			cartnum.setVisibility(View.GONE);
		} 
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativelayout);
		// An alpha of 150 out of 255 makes the bottom bar's background partly transparent.
		rl.getBackground().setAlpha(150);
	}


	
	/**
	 * Runs on a worker thread and reports back only through handler: 5 for an empty "DATA" array,
	 * 1 after a successful parse, 6 on JSONException.
	 */
	public void getData(){
		new Thread() {
			public void run() {
				SharedPreferences prefs =
						PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String name = prefs.getString("name", "");
				StringBuffer result2 = httpget.getArray("/api/shoppingcart2/"+name);
				try {
					// The badge count is the number of groups in "DATA", stored before the empty
					// check so it also becomes 0 for an empty cart.
					HttpConn.cartNum = new JSONObject(result2.toString()).getJSONArray("DATA").length();
					if(new JSONObject(result2.toString()).getString("DATA").equals("[]")){
						Message msg = Message.obtain();					
						msg.what = 5;
						handler.sendMessage(msg);
					}else{
					Gson gsonList = new Gson();
					
					Type type = new TypeToken<List<GroupData>>() {}.getType();
					contentData = new ArrayList<GroupData>();
					// Gson maps each "DATA" element onto GroupData through the type token; this
					// replaces the empty list from the line above.
					contentData = gsonList.fromJson(new JSONObject(result2.toString()).getJSONArray("DATA").toString(), type);
					Message msg = Message.obtain();					
					msg.what = 1;
					handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = Message.obtain();
					msg.what = 6;
					handler.sendMessage(msg);
				}

				
			};
		}.start();
	}
	
	/**
	 * Each of these four callbacks mirrors one selection change into dataHolder and then
	 * viewholder. They do not recompute totals; the row click listeners post what-code 2 for that.
	 */
	@Override
	public void onChildChecked(int groupPosition, int childPosition) {
		dataHolder.setChildChecked(groupPosition, childPosition);
		viewholder.setChildChecked(groupPosition, childPosition);
	}

	@Override
	public void onChildUnChecked(int groupPosition, int childPosition) {
		dataHolder.setChildUnChecked(groupPosition, childPosition);
		viewholder.setChildUnChecked(groupPosition, childPosition);
	}

	@Override
	public void onGroupChecked(int groupPosition) {
		dataHolder.setGroupChecked(groupPosition);
		viewholder.setGroupChecked(groupPosition);
	}

	@Override
	public void onGroupUnChecked(int groupPosition) {
		dataHolder.setGroupUnChecked(groupPosition);
		viewholder.setGroupUnChecked(groupPosition);

	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Result code 1 from ConfirmOrders finishes this activity and starts a new one,
            // reloading the cart.
            if(resultCode==1){
            	finish();
				startActivity(new Intent(getApplicationContext(), CartActivity2.class));
            	
            }
            super.onActivityResult(requestCode, resultCode, data);			
    }

	/**
	 * Reads all structure from dataHolder. Ids are the positions themselves, which is why
	 * hasStableIds can return true.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter {
		private Activity activity;

		public ExpandableListAdapter(Activity a) {
			activity = a;
			// Unticks every ticked child and starts one image load per child as soon as the
			// adapter is built.
			ALLnoselect();
		}
		public void ALLnoselect(){
			for(int i=0;i<dataHolder.getCheckedDataList().size();i++){
				for(int j=0;j<dataHolder.getCheckedDataList().get(i).getData().size();j++){
					((CartActivity2) activity).onChildUnChecked(i, j);
				}					
			}
			for(int i=0;i<contentData.size();i++){
				for(int j=0;j<contentData.get(i).getData().size();j++){
					// Concatenating with "" turns a null image URL into the text "null" rather
					// than passing null on.
					addbm(contentData.get(i).getData().get(j).getOriginalImge()+"");
				}					
			}
		}	
		// Loads the image from the local cache, downloading it if missing
		private void addbm(final String url){
			new Thread(){
	        public void run() {		
				// On a cache hit, the bitmap goes into map and a redraw is posted; on a miss,
				// bmdown starts another thread to download it.
				Bitmap photo = database.imgQuery("proimage",url);
				if(photo!=null){
					map.put(url,photo);
					Message message = Message.obtain();						
					message.what = 3;
					handler.sendMessage(message);
				}else{
					bmdown(url);
				}
		}}.start();
		}
		/**
		 * Downloads the image and scales it to exactly 150 × 150 px whatever its aspect; a 300 ×
		 * 600 source uses scales 0.5 and 0.25. It fills map and posts a redraw before writing the
		 * cache. A null download leaves the row without an image.
		 */
		private void bmdown(final String path) {
				new Thread() {
					public void run() {
						Bitmap temp = httpget.getImage(path);
						if (temp != null) {
							float width = temp.getWidth();
							float height = temp.getHeight();
							Matrix matrix = new Matrix();
							float scaleWidth = ((float) 150) / width;
							float scaleHeight = ((float) 150) / height;
							matrix.postScale(scaleWidth, scaleHeight);
							Bitmap lphoto = Bitmap.createBitmap(temp, 0, 0, (int) width,
									(int) height, matrix, true);
							map.put(path, lphoto);
							Message message = Message.obtain();						
							message.what = 3;
							handler.sendMessage(message);
							database.imgInsert("proimage",path, lphoto);
					}
				}
			}.start();
		}
		@Override
		public Object getGroup(int groupPosition) {
			return dataHolder.getGroupData(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return dataHolder.getGroupCount();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return dataHolder.getChildData(groupPosition, childPosition);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return dataHolder.getChildCount(groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			// A new group row is built on every call, without reusing convertView, and registered
			// in viewholder so selection changes reach its check box.
			final GroupView groupView = new GroupView((CartActivity2) activity,CartActivity2.this.getBaseContext());
			groupView.setGroupPosition(groupPosition);
			GroupData groupData = (GroupData) getGroup(groupPosition);
			groupView.getSelectGroup().setChecked(groupData.isGroupSelected());
			groupView.getGroupName().setText(groupData.getShop());
			viewholder.setGroupView(groupPosition, groupView);
			groupView.getCount_tv().setText(groupData.getCount()+"");
			groupView.getSelectGroup().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Toggles from the model's current flag, then posts what-code 2 to refresh the
					// totals.
					if (dataHolder.isGroupSelected(groupPosition)) {
						((CartActivity2) activity).onGroupUnChecked(groupPosition);
					} else {
						((CartActivity2) activity).onGroupChecked(groupPosition);
					}
					Message msg = Message.obtain();					
					msg.what = 2;
					handler.sendMessage(msg);

				}
			});

			return groupView;
		}


		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ImageHolder holder;
			if(convertView==null){
				holder=new ImageHolder();
				View view=new ChildView((CartActivity2) activity, CartActivity2.this.getBaseContext());
				holder.childView=(ChildView)view;
				view.setTag(holder);
				convertView=view;
			}else{
				holder=(ImageHolder) convertView.getTag();
			}
			final ChildView childView=holder.childView;
			childView.setGroupPosition(groupPosition);
			childView.setChildPosition(childPosition);
			
			final ChildData childData = (ChildData) getChild(groupPosition, childPosition);
			childView.getSelectChild().setChecked(childData.isChildSelected());
			childView.getChildName().setText(childData.getName());
			childView.getNumber().setText(childData.getBuyNumber()+"");
			String RepertoryCountStr=childData.getRepertoryCount();
			// Changes isconfirm while drawing; the checkout click sets it back to true before
			// doing its own check.
			if(RepertoryCountStr==null || "".equals(RepertoryCountStr)|| "null".equals(RepertoryCountStr)){
				isconfirm=false;
			}else{
				if(childData.getBuyNumber()>Integer.parseInt(RepertoryCountStr)){
					isconfirm=false;
				}
			}
			childView.getBuyPrice().setText("￥"+new DecimalFormat("0.00").format(childData.getShopPrice()));
			childView.getMarketPrice().setText("￥"+new DecimalFormat("0.00").format(childData.getMarketPrice()));
			// Semicolons in the specification name are shown as spaces, so "Red;XL" appears as
			// "Red XL".
			childView.getS_N().setText(childData.getSpecificationName().replace(";", " "));
			SharedPreferences prefs =
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The image is set only while "isdown_img" is false. map.get returns null until the
			// bitmap arrives, which leaves the image empty.
			boolean isdown = prefs.getBoolean("isdown_img", false);
			if(!isdown){
				childView.getChildImage().setImageBitmap(map.get(childData.getOriginalImge()));
			}
			childView.getChildImage().setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					final Intent it = new Intent(getApplicationContext(),ProductDetails.class);
					it.putExtra("guid", contentData.get(groupPosition).getData().get(childPosition).getProductGuid());
					startActivity(it);
				}
			});
			childView.getAdd().setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int buyNum=childData.getBuyNumber();
					// Stock is read from contentData by position. The +"" turns null into "null",
					// which counts as 0 stock, so the increase is refused. With buyNum 2 and stock
					// "5" the count becomes 3; with buyNum 5 and stock "5" a toast quotes 5.
					String RepertoryCountStr=contentData.get(groupPosition).getData().get(childPosition).getRepertoryCount()+"";
					int RepertoryCount="".equals(RepertoryCountStr)||"null".equals(RepertoryCountStr)?0:Integer.parseInt(RepertoryCountStr);
					if(buyNum<RepertoryCount){
					childData.setBuyNumber(buyNum+1);
					childView.getNumber().setText((buyNum+1)+"");
					Message msg = Message.obtain();					
					msg.what = 2;
					handler.sendMessage(msg);
					}else{
						Toast.makeText(getApplicationContext(), "最多只能购买"+buyNum+"件", Toast.LENGTH_SHORT).show();
					}
				}
			});
			childView.getJian().setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Reads the count from the row's text and never goes below 1.
					int buyNum=Integer.parseInt(childView.getNumber().getText().toString());
					if(buyNum>1){
					childData.setBuyNumber(buyNum-1);
					childView.getNumber().setText((buyNum-1)+"");
					Message msg = Message.obtain();					
					msg.what = 2;
					handler.sendMessage(msg);
					}
				}
			});
			viewholder.setChildView(groupPosition, childPosition, childView);
			childView.getSelectChild().setOnClickListener(new OnClickListener() {
				@SuppressWarnings("static-access")
				public void onClick(final View v) {
					// sendMessage only queues the message, so handleMessage runs after this
					// listener returns. By then the toggle below has been applied and the totals
					// reflect the new state.
					Message msg = Message.obtain();					
					msg.what = 2;
					handler.sendMessage(msg);

					if (dataHolder.isChildSelected(groupPosition, childPosition)) {
						((CartActivity2) activity).onChildUnChecked(groupPosition, childPosition);
					} else {
						((CartActivity2) activity).onChildChecked(groupPosition, childPosition);
					}

				}
			});


			return childView;
		}


		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		/**
		 * Carries the ChildView through the row's tag so getChildView can reuse it.
		 */
		class ImageHolder {
			private ChildView childView;
		}

	}

}
