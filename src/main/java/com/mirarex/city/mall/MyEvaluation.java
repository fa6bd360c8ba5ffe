/*
 * Shows a form for reviewing every product of one order. The intent supplies a JSON array of
 * products and a JSON order object, and the inner adapter shows one row per product with a comment
 * box and a good/mid/bad choice. Row inputs go into two maps keyed by row position, so they
 * outlive view recycling; the three store rating bars are read only at submit time. Submit checks
 * that every row is filled, then a worker thread posts one comment per product and hands the
 * combined result to the handler. Product images load per row on worker threads, and each one
 * posts message 2 so the list redraws.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;
import com.mirarex.city.mall.util.ImplementDao;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyEvaluation extends Activity {
	
	/**
	 * Products of the order, parsed from the "array" extra; element i matches list row i, key i in
	 * both maps and slot i of the adapter's bitmap list.
	 */
	private JSONArray ProductList;
	/**
	 * Order object from the "object" extra; the submit step reads MemLoginID, ShopID2, ShopID,
	 * ShopName and Guid from it.
	 */
	private JSONObject object;
	private HttpConn httpget = new HttpConn();
	private MyAdapter adapter;
	private ImplementDao database = new ImplementDao(this);
	/**
	 * Row position to grade (5 good, 3 mid, 1 bad); an entry appears only once a radio is checked,
	 * so the map's size counts rated rows.
	 */
	private HashMap<Integer, Integer> radioList = new HashMap<Integer, Integer>();
	/**
	 * Row position to comment text, written by the row's text watcher on each edit and read back
	 * when a recycled row is rebuilt.
	 */
	private HashMap<Integer, String> msgList = new HashMap<Integer, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_evaluation);
		// initLayout parses the intent data and builds the adapter; getData only wires the
		// buttons, whose submit handler reads that data later.
		initLayout();
		getData();
	}
	
	public void initLayout() {
		
		LinearLayout back=(LinearLayout)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener( ) {

			@Override
			public void onClick(View arg0) {
				MyEvaluation.this.finish();
			}
			
		});
		
		LinearLayout more = (LinearLayout) findViewById(R.id.more);
		
		more.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				
				View view = LayoutInflater.from(MyEvaluation.this.getApplicationContext()).inflate(R.layout.window_short, null);
				PopupWindow popup = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				
				// A background drawable together with focusable lets a tap outside the popup or
				// the back key dismiss it.
				popup.setBackgroundDrawable(new BitmapDrawable());
				
				popup.setFocusable(true);
				
				Rect frame = new Rect(); 
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				float scale = getResources().getDisplayMetrics().density;
				int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
				// Places the popup 50 dp below the top of the visible frame, less 5 px; with
				// density 2 and frame.top 50 this gives 50 + 100 - 5 = 145.
				int ypos = (int) (frame.top + 50*scale - 5); //ypos : Offset y for the window (in pixels)
				int shortWidth = ((LinearLayout)view.findViewById(R.id.linearLayout)).getMeasuredWidth();
				// Horizontal offset centres the popup: a 1080 px screen and a 400 px menu give
				// (1080 - 400) / 2 = 340.
				popup.showAtLocation((View) findViewById(R.id.my_evaluation), Gravity.TOP, (screenWidth-shortWidth)/2, ypos);
				
				((LinearLayout)view.findViewById(R.id.menu1)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each menu entry starts another screen and then finishes this one, so it
						// is not left on the back stack.
						MyEvaluation.this.startActivity(new Intent(MyEvaluation.this.getApplicationContext(),MainActivity.class));
						MyEvaluation.this.finish();
					}
				});
				
				((LinearLayout)view.findViewById(R.id.menu2)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyEvaluation.this.getApplicationContext());
						// Menus 2 and 3 read the stored login flag; when it is false they open the
						// login screen with an extra ("mall" or "cart") naming where the user was
						// headed.
						boolean islogin = sharedPreferences.getBoolean("islogin", false);
						
						if(islogin){
							MyEvaluation.this.startActivity(new Intent(MyEvaluation.this.getApplicationContext(),MallActivity.class));
						}else{
							Intent intent = new Intent(MyEvaluation.this.getApplicationContext(),UserLogin.class);
							intent.putExtra("mall", "");
							MyEvaluation.this.startActivity(intent);
						}
						
						MyEvaluation.this.finish();
					}
					
				});
				
				((LinearLayout)view.findViewById(R.id.menu3)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyEvaluation.this.getApplicationContext());
						boolean islogin = sharedPreferences.getBoolean("islogin", false);
						
						if(islogin){
							MyEvaluation.this.startActivity(new Intent(MyEvaluation.this.getApplicationContext(),CartActivity2.class));
						}else{
							Intent intent = new Intent(MyEvaluation.this.getApplicationContext(),UserLogin.class);
							intent.putExtra("cart", "");
							MyEvaluation.this.startActivity(intent);
						}
						
						MyEvaluation.this.finish();
					}
				});
				
				((LinearLayout)view.findViewById(R.id.menu4)).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MyEvaluation.this.startActivity(new Intent(MyEvaluation.this.getApplicationContext(),EntityshopActivity.class));
						MyEvaluation.this.finish();
					}
				});
				
			}
			
		});
		
		try {
			// If either extra fails to parse, the catch leaves the list without an adapter.
			ProductList = new JSONArray(getIntent().getStringExtra("array"));
			object = new JSONObject(getIntent().getStringExtra("object"));
			ListView listview = (ListView) findViewById(R.id.listview);
			// The adapter's constructor starts image loading at once, so ProductList must already
			// be set here.
			adapter = new MyAdapter();
			listview.setAdapter(adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void getData() {

		((Button)findViewById(R.id.no)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				MyEvaluation.this.finish();
			}
			
		});
		
		((Button)findViewById(R.id.ok)).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Checks run in order: every row graded, every row commented, then all three store
				// ratings set; the first failure shows a toast and nothing is sent.
				if(radioList.size()<ProductList.length()){
					Toast.makeText(getApplicationContext(), "请对商品进行评价", Toast.LENGTH_SHORT).show();
				}else if(msgList.size()<ProductList.length()){
					Toast.makeText(getApplicationContext(), "说几句吧", Toast.LENGTH_SHORT).show();
				}else if(((RatingBar)findViewById(R.id.rbar1)).getRating() == 0 || ((RatingBar)findViewById(R.id.rbar2)).getRating() == 0 || ((RatingBar)findViewById(R.id.rbar3)).getRating() == 0){
					Toast.makeText(getApplicationContext(), "请选择店铺动态评分", Toast.LENGTH_SHORT).show();
				}else{
					
					new Thread(){
						
						public void run(){
							
							Log.i("fly", radioList.toString());
							Log.i("fly", msgList.toString());
							
							try {
								
								String MemLoginID;
								
								// When the checkbox is ticked, a fixed anonymous label is sent
								// instead of the member login id.
								if(((CheckBox)findViewById(R.id.checkBox)).isChecked()){
									MemLoginID = "匿名";
								}else{
									MemLoginID = object.getString("MemLoginID");
								}
								
								// ret starts at "200", and each response's "return" replaces it
								// only while it is still "200", so the first non-200 value sticks;
								// returns 200, 500, 200 end as 500.
								String ret = "200";
								for(int i=0;i<ProductList.length();i++){
									
									// One form-encoded post per product. Free-text fields are
									// URL-encoded as UTF-8, while guids, ShopID2 and the price go
									// in raw. The three store ratings are the same in every post.
									StringBuffer str = httpget.postArray("/api/ProductComment/Add", 
											"CommentType="+radioList.get(i) +
											"&Speed="+String.valueOf(((RatingBar)findViewById(R.id.rbar1)).getRating()) +
											"&Attitude="+String.valueOf(((RatingBar)findViewById(R.id.rbar2)).getRating()) +
											"&Character="+String.valueOf(((RatingBar)findViewById(R.id.rbar3)).getRating()) +
											"&Comment="+URLEncoder.encode(msgList.get(i), "UTF-8") +
											"&ProductGuid="+ProductList.getJSONObject(i).getString("ProductGuid") +
											"&ShopID="+object.getString("ShopID2") +
											"&MemLoginID="+URLEncoder.encode(MemLoginID, "UTF-8") +
											"&ShopLoginid="+URLEncoder.encode(object.getString("ShopID"), "UTF-8") +
											"&ShopName="+URLEncoder.encode(object.getString("ShopName"), "UTF-8") +
											"&OrderGuid="+object.getString("Guid") +
											"&ProductName="+URLEncoder.encode(ProductList.getJSONObject(i).getString("ProductName"), "UTF-8") +
											"&ProductPrice="+ProductList.getJSONObject(i).getString("BuyPrice"));
									
									if(ret.equals("200")) ret = new JSONObject(str.toString()).getString("return");
									// Only after the last product is a result sent to the handler.
									if(i==ProductList.length()-1){
										Message msg = Message.obtain();
										msg.obj = ret;
										msg.what = 1;
										handler.sendMessage(msg);
									}
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							
						}
						
					}.start();
					
				}
			}
			
		});
	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs on
	 * the UI thread. Worker threads send what 1 for the submit result and what 2 when an image is
	 * ready.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				if(msg.obj.equals("200")){
					Toast.makeText(getApplicationContext(), "评价成功", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getApplicationContext(), "评价失败", Toast.LENGTH_SHORT).show();
				}
				// The caller gets result code 1 with the original intent whether or not the server
				// reported success.
				setResult(1, getIntent());
				MyEvaluation.this.finish();
				break;
				
			case 2:
				adapter.notifyDataSetChanged();
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	class MyAdapter extends BaseAdapter{
		
		/**
		 * One bitmap slot per product, null until loaded; the constructor fills every slot first
		 * so set(position) is in range.
		 */
		private ArrayList<Bitmap> bm = new ArrayList<Bitmap>();
		
		public MyAdapter(){
			for(int i=0;i<ProductList.length();i++){
				// The null slot is added before the load starts, so bm.size() > position already
				// holds when the thread checks it.
				bm.add(null);
				addbm(i);
			}
		}
		
		/**
		 * Looks up the image path in the local "proimage" store on a worker thread. A hit fills
		 * the slot and asks for a redraw; a miss falls through to a download.
		 */
		private void addbm(final int position){
			
			new Thread(){
				public void run(){
					
					Bitmap photo;
					try {
						String path=ProductList.getJSONObject(position).getString("ProductImg");
						photo = database.imgQuery("proimage",path);
						
						// If the slot no longer exists, the found bitmap is recycled instead of
						// stored.
						if(bm.size()>position){
							if(photo!=null){
								bm.set(position, photo);
								Message message=Message.obtain();
								message.what=2;
								handler.sendMessage(message);
							}else{
								bmdown(position);
							}
						}else{
							if(photo!=null&&!photo.isRecycled()){
								photo.recycle();
							}
						}
						
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
				}
				}.start();
				
		}
		
		/**
		 * Downloads the image, scales it to exactly 150 x 150 whatever its aspect ratio, stores it
		 * in the slot, asks for a redraw, then saves the scaled copy in the local store for later
		 * lookups.
		 */
		private void bmdown(final int position){
			
			new Thread(){
				
				public void run(){
					
					try {
						String path = ProductList.getJSONObject(position).getString("ProductImg");
						Bitmap temp=httpget.getImage(path);
						if(temp!=null&&bm.size()>position){
							Bitmap lphoto = null;
							int width =temp.getWidth();
							int height = temp.getHeight();
							Matrix matrix = new Matrix();
							// Width and height scale on their own; a 300 x 600 image gets factors
							// 0.5 and 0.25.
							float scalewidth = ((float)150)/width;
							float scaleheight = ((float)150)/height;
							matrix.postScale(scalewidth, scaleheight);
							lphoto=Bitmap.createBitmap(temp, 0, 0,width , height,matrix, true);
							bm.set(position, lphoto);
							Message message=Message.obtain();
							message.what=2;
							handler.sendMessage(message);
							database.imgInsert("proimage",path,lphoto);
						}else{
							if(temp!=null&&!temp.isRecycled()){
								temp.recycle();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				
			}.start();
			
		}
		
		@Override
		public int getCount() {
			return ProductList.length();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			if(convertView == null){
				// Inflates a row only when there is no recycled view; every field below is then
				// reset for this position.
				convertView = LayoutInflater.from(MyEvaluation.this.getApplicationContext()).inflate(R.layout.evaluation_item, parent, false);
			}
			
			final TextView text1 = (TextView) convertView.findViewById(R.id.textView1);
			final TextView text2 = (TextView) convertView.findViewById(R.id.textView2);
			TextView text3 = (TextView) convertView.findViewById(R.id.textView3);
			final TextView text4 = (TextView) convertView.findViewById(R.id.textView4);
			text4.setVisibility(View.VISIBLE);
			
			try {
				
				final String ProductName = ProductList.getJSONObject(position).getString("ProductName");
				text1.setText(ProductName);
				// Semicolons in the specification name are shown as spaces.
				text2.setText(ProductList.getJSONObject(position).getString("SpecificationName").replace(";", " "));
				text3.setText("订单金额  ");
				// Shows the line total as price times quantity with two decimals; 12.5 x 3 is
				// shown as 37.50.
				text4.setText("￥"+new DecimalFormat("0.00").format(ProductList.getJSONObject(position).getDouble("BuyPrice")*ProductList.getJSONObject(position).getInt("BuyNumber")));
				
				final EditText msgText = (EditText) convertView.findViewById(R.id.editText);
				// The previous watcher is kept in the tag and removed first, so restoring this
				// position's text does not overwrite the map entry of the row the view last
				// showed.
				if(msgText.getTag() != null) msgText.removeTextChangedListener((TextWatcher) msgText.getTag());
				String msg = msgList.get(position) == null ? "" : msgList.get(position);
				// Sets the text only when it differs, so an unchanged field keeps its cursor.
				if(!msg.equals(msgText.getText().toString())) msgText.setText(msg);
				
				TextWatcher watcher = new TextWatcher(){

					@Override
					public void onTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
						
					}

					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3) {
						
					}
					
					@Override
					public void afterTextChanged(Editable arg0) {
						msgList.put(position, msgText.getText().toString());
					}
					
				};
				msgText.addTextChangedListener(watcher);
				msgText.setTag(watcher);
				
				final RadioButton good = (RadioButton) convertView.findViewById(R.id.good);
				RadioButton mid = (RadioButton) convertView.findViewById(R.id.mid);
				RadioButton bad = (RadioButton) convertView.findViewById(R.id.bad);
				
				// The listeners are replaced before the group is checked below, so check() writes
				// only to this position's entry.
				good.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if(isChecked){
							radioList.put(position, 5);
						}
					}
					
				});
				
				mid.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if(isChecked){
							radioList.put(position, 3);
						}
					}
					
				});
				
				bad.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean isChecked) {
						if(isChecked){
							radioList.put(position, 1);
						}
					}
					
				});
				Integer type = radioList.get(position);
				((RadioGroup) good.getParent()).check(type == null ? -1 : type == 5 ? R.id.good : type == 3 ? R.id.mid : R.id.bad);
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			ImageView imageview = (ImageView) convertView.findViewById(R.id.imageView1);
			
			// Until the bitmap arrives, the image view is left as it is; message 2 redraws the
			// list once the slot is filled.
			if(bm.get(position)!=null){
				imageview.setImageBitmap(bm.get(position));
			}
			
			return convertView;
		}		
	}
}
