/*
 * Runs a one-product checkout screen. A worker thread loads the member's default delivery address
 * and the shipping fee template, and a Handler on the UI thread then fills the form and wires its
 * buttons. Message 1 fills the address and calls initLayout, which works out the goods total and
 * either shows free shipping or sends message 4 to choose a default fee. Submitting first fetches
 * an order number (message 2). postData then posts the order built from the on-screen fields, and
 * message 3 opens payment when the server answers "201". Coming back from the address picker
 * re-runs getData, so the fees follow the new region code.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrder extends Activity {
	/**
	 * Shared by every background request; getArray and postArray return a StringBuffer whose text
	 * is parsed as JSON.
	 */
	private HttpConn httpget = new HttpConn();
	/**
	 * Shown in onCreate and dismissed either in initLayout or on message 5.
	 */
	private Dialog pBar;
	/**
	 * Goods price times quantity, without shipping; set in initLayout and reused for the total and
	 * ProductPrice.
	 */
	private float totalfee = 0;
	/**
	 * postfee holds the fee of the method picked in the dispatch dialog; the other three come from
	 * the template's WL object (Surface, Ems, Express).
	 */
	private Double postfee = 0.0,Post_fee,Ems_fee,Express_fee;
	/**
	 * Set to 1 once an address is known, either the default or a picked one; the commit button
	 * submits only when it is above 0.
	 */
	private int addressList = 0;
	private JSONObject object;
	private ArrayList<String> DispatchList;
	/**
	 * True only when all three template fees are exactly zero; no method choice is offered then.
	 */
	private Boolean baoyou = false;
	/**
	 * First three characters of the address code, sent to the fee template; it stays empty until
	 * an address is known, so the first request may send an empty code.
	 */
	private String code = "";
	/**
	 * postOrder blocks a second submission while one is in flight; getCode tells getData whether
	 * to reload the default address; showToast limits the repeat-submit toast to one showing.
	 */
	private Boolean postOrder = true,getCode=true,showToast=true;
	/**
	 * Written by the getData worker thread and read by message 1 on the UI thread.
	 */
	private String name,address,mobile,OrderNumber,blankPostalcode;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_order);
		/*===开启转圈等待==*/
		pBar = new Dialog(ConfirmOrder.this,R.style.dialog);
		pBar.setContentView(R.layout.progress);
		// The wait dialog stays up until initLayout runs or loading fails.
		pBar.show();
		getData();
	}
	
	/*==获取收货人信息==*/
	public void getData(){
		// Network calls run off the main thread, because Android rejects network access on it.
		new Thread(){
			public void run() {
				try {
					// Skipped after a manual pick, so the picked address is not overwritten by the
					// default.
					if(getCode){
					// The member ID comes from the default preferences key "name"; it is an empty
					// string if none is stored.
					StringBuffer result1 = httpget.getArray("/api/getmemberaddressisdefault/?MemLoginID="+PreferenceManager.getDefaultSharedPreferences(ConfirmOrder.this.getApplicationContext()).getString("name", ""));
					// A return value of 1 means a default address exists.
					if(new JSONObject(result1.toString()).getInt("return")==1){
						JSONObject datalist = new JSONObject(result1.toString()).getJSONObject("Data");
						name = datalist.getString("NAME");
						mobile = datalist.getString("Mobile");
						// Commas in the area are dropped, so "A,B,C" shows as "ABC".
						address = datalist.getString("Area").replace(",", "");
						if("".equals(datalist.getString("Postalcode")) || datalist.getString("Postalcode") == null){//存在邮编为空字符串
							blankPostalcode = "";
						}else{
							blankPostalcode = datalist.getString("Postalcode");
						}
						// Only the prefix goes to the fee template, e.g. "110105" becomes "110".
						code = datalist.getString("AddressCode").substring(0, 3);
						addressList = 1;
					}else{
						// Placeholder texts appear when no default exists; with addressList at 0,
						// commit opens the picker instead.
						name = "填写收货人";
						mobile = "填写电话";
						address = "填写收货地址";
						addressList = 0;
					}
					}
					// Product guid and quantity are joined by a comma, e.g.
					// productguid=G,2&code=110.
					StringBuffer result = httpget.getArray("/api/Appshopfeetemplate.ashx?productguid="+getIntent().getStringExtra("guid")+","+getIntent().getStringExtra("num")+"&code="+code);
					Express_fee = new JSONObject(result.toString()).getJSONObject("WL").getDouble("Express");
					Ems_fee = new JSONObject(result.toString()).getJSONObject("WL").getDouble("Ems");
					Post_fee = new JSONObject(result.toString()).getJSONObject("WL").getDouble("Surface");
					// Any single nonzero fee leaves the choice of shipping method open.
					if(Express_fee==0&&Ems_fee==0&&Post_fee==0)baoyou = true;else baoyou=false;
					Message msg = Message.obtain();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(5);
				}
			};
		}.start();
	}
	
	/**
	 * Called from message 1 each time getData completes, so listeners are re-attached and totals
	 * recomputed after every address change.
	 */
	public void initLayout(){
		((LinearLayout)findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Result code 3 goes back with the original intent, the same as on the back key.
				setResult(3,getIntent());
				finish();
			}
		});
		((LinearLayout)findViewById(R.id.more)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
				View view = inflater.inflate(R.layout.window_short, null);
				/*====设置弹出框属性====*/
				final PopupWindow popupWindow = new PopupWindow(view,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);//前两个值为设置弹出框大小
				// A background drawable lets the popup close on an outside touch or the back key.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setFocusable(true);//获取焦点，影响到back事件、outTounch和menu 事件
				/*=====获取xoff,yoff值===*/
				Rect frame = new Rect();
				ConfirmOrder.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// 50dp converted to pixels, minus 5; at density 2.0 that is 95 px below the top of
				// the visible frame.
				int yOffset = (int) (ConfirmOrder.this.getResources().getDisplayMetrics().density*50-5);//dip转像素
				/*===获取弹出居中位置===*/
				int width = ConfirmOrder.this.getWindowManager().getDefaultDisplay().getWidth();
				// The menu is measured before it is shown so it can be centred; a 720 px screen
				// and a 300 px menu give x = 210.
				view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int measureWidth = ((LinearLayout)view.findViewById(R.id.linearLayout)).getMeasuredWidth();
				popupWindow.showAtLocation((View) findViewById(R.id.confirm_order), Gravity.TOP, (width-measureWidth)/2, frame.top+yOffset);
				/*=====设置菜单点击事件=====*/
				((LinearLayout)view.findViewById(R.id.menu1)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),MainActivity.class);
						startActivity(intent);
						finish();
					}
				});
				
				((LinearLayout)view.findViewById(R.id.menu2)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Menus 2 and 3 send a logged-out user to login, with an extra naming the
						// target; each menu item finishes this screen.
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ConfirmOrder.this.getApplicationContext());
						boolean islogin = sp.getBoolean("islogin", false);
						if(islogin){
							Intent intent = new Intent(getApplicationContext(),MallActivity.class);
							startActivity(intent);
						}else{
							Intent intent = new Intent(getApplicationContext(),UserLogin.class);
							intent.putExtra("mall", "");
							ConfirmOrder.this.startActivity(intent);
						}
						finish();
					}
				});
				
				((LinearLayout)view.findViewById(R.id.menu3)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ConfirmOrder.this.getApplicationContext());
						boolean islogin = sp.getBoolean("islogin", false);
						if(islogin){
							Intent intent = new Intent(getApplicationContext(),CartActivity2.class);
							startActivity(intent);
						}else{
							Intent intent = new Intent(getApplicationContext(),UserLogin.class);
							intent.putExtra("cart", "");
							ConfirmOrder.this.startActivity(intent);
						}
						finish();
					}
				});
				
				((LinearLayout)view.findViewById(R.id.menu4)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(),SearchActivity.class);
						startActivity(intent);
						finish();
					}
				});
			}
		});
		
		/*===选择收货人===*/
		((RelativeLayout)findViewById(R.id.relativeLayout1)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),DeliveryAddress.class);
				// Request code 0; onActivityResult handles the reply.
				startActivityForResult(intent, 0);
			}
		});

		pBar.dismiss();
		/*===根据isdown_img设置决定是否显示商品图片==*/
		boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false);
		// When isdown_img is true, a placeholder replaces the bitmap passed in the intent.
		if (!isdown_img) {
			/*==取intent中的图片==*/
			ImageView imageview = (ImageView) findViewById(R.id.imageView2);
			Bitmap bmp = getIntent().getExtras().getParcelable("bmp");
			imageview.setImageBitmap(bmp);
		}else{
			ImageView imageview = (ImageView) findViewById(R.id.imageView2);
			imageview.setImageResource(R.drawable.product_details_bg);
		}
		((TextView)findViewById(R.id.textview_shopid)).setText(getIntent().getStringExtra("shopname"));
		((TextView)findViewById(R.id.textView4)).setText(getIntent().getStringExtra("name"));
		((TextView)findViewById(R.id.textView5)).setText(getIntent().getStringExtra("price"));
		((TextView)findViewById(R.id.textView6)).setText(getIntent().getStringExtra("num"));
		((TextView)findViewById(R.id.textView7)).setText(getIntent().getStringExtra("specname"));
		// Price and quantity are parsed back from the views: "12.50" × "2" gives totalfee 25.0.
		float price = Float.parseFloat(((TextView)findViewById(R.id.textView5)).getText().toString());
		float buycount = Float.parseFloat(((TextView)findViewById(R.id.textView6)).getText().toString());
		totalfee = price*buycount;
		if(baoyou){
			((TextView)findViewById(R.id.text1)).setText("包邮");
			((ImageView)findViewById(R.id.text11)).setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format(totalfee));
		}else{
			// Message 4 chooses the default fee after this method returns.
			Message msg = Message.obtain();
			msg.what = 4;
			handler.sendMessage(msg);
		}
		/*===选择配送方式==*/
		((RelativeLayout)findViewById(R.id.relativeLayout3)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!baoyou) {
					DispatchList = new ArrayList<String>();
					// Each fee is compared after formatting to two decimals, so a fee that rounds
					// to 0.00 is listed as free. Labels start with the method name so dispatch can
					// match them by prefix.
					if (new DecimalFormat("0.00").format(Post_fee).equals(
							"0.00")) {
						DispatchList.add("平邮 包邮");
					} else {
						DispatchList.add("平邮"
								+ "￥"
								+ new DecimalFormat("0.00").format(Post_fee));
					}
					if (new DecimalFormat("0.00").format(Express_fee).equals(
							"0.00")) {
						DispatchList.add("快递 包邮");
					} else {
						DispatchList.add("快递"
								+ "￥ "
								+ new DecimalFormat("0.00")
										.format(Express_fee));
					}
					if (new DecimalFormat("0.00").format(Ems_fee).equals(
							"0.00")) {
						DispatchList.add("EMS 包邮");
					} else {
						DispatchList.add("EMS"
								+ "￥"
								+ new DecimalFormat("0.00").format(Ems_fee));
					}
					dispatch();
				}
			}
		});
		/*===确认按钮==*/
		((Button)findViewById(R.id.commit)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first tap fetches an order number; later taps while that is in flight show
				// the toast once.
				if (postOrder) {
					if (addressList > 0) {// 选中收货信息才能提交订单
						// Cleared before the thread starts, so a quick second tap cannot start
						// another request.
						postOrder = false;
						new Thread() {
							public void run() {
								StringBuffer result = httpget
										.getArray("/api/getorderno");
								try {
									// The server number gets the suffix "0002", e.g. "12345"
									// becomes "123450002".
									OrderNumber = new JSONObject(result
											.toString())
											.getString("OrderNumber")
											+ "0002";
									Message msg = Message.obtain();
									msg.what = 2;
									handler.sendMessage(msg);
								} catch (JSONException e) {
									e.printStackTrace();
									// A failure goes to message 3 with an empty result, so it is
									// treated like a rejection: a toast is shown and submit is
									// enabled again.
									Message msg = Message.obtain();
									msg.obj = "";
									msg.what = 3;
									handler.sendMessage(msg);
								}
							}
						}.start();
					} else {
						// With no address yet, the picker opens instead of submitting.
						Intent intent = new Intent(
								getApplicationContext(),
								DeliveryAddress.class);
						startActivityForResult(intent, 0);
					}
				} else if (showToast) {
					Toast.makeText(getApplicationContext(), "请勿重复提交",
							Toast.LENGTH_SHORT).show();
					showToast = false;
				}
			}
		});
	}
	/*==配送方式==*/
	public void dispatch(){
		// Shows DispatchList in a dialog; a tap sets postfee by the label's prefix and refreshes
		// the shown total.
		final Dialog dialog = new Dialog(ConfirmOrder.this, R.style.dialog_delete);
		LayoutInflater inflater = LayoutInflater.from(getBaseContext());
		View view = inflater.inflate(R.layout.dialog, null);
		ListView listview = (ListView)view.findViewById(R.id.listview);
		ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(ConfirmOrder.this, R.layout.list_item, DispatchList);
		listview.setAdapter(arrayadapter);
		dialog.setContentView(view);
		dialog.show();
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();
				// Reads the tapped row's text, not the position, to decide the method.
				String title = ((TextView) view.findViewById(R.id.name)).getText().toString();
				if(title.startsWith("平邮")){
					postfee = Post_fee;
				}
				if(title.startsWith("快递")){
					postfee = Express_fee;
				}
				if(title.startsWith("EMS")){
					postfee = Ems_fee;
				}
				// Free labels built in initLayout begin with a method name, so they take that
				// method's fee, which formats to 0.00.
				if(title.startsWith("包邮")){
					postfee = 0.0;
				}
				((TextView)findViewById(R.id.text1)).setText(title);
				((TextView)findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format(totalfee+postfee));
			}
		});
	}
	/*==提交订单==*/
	public void postData(){
		// Runs after message 2 supplies an order number; it gathers the form into one order object
		// and posts it.
		new Thread(){
				public void run() {
					JSONObject Param = new JSONObject();
					JSONArray ProductList = new JSONArray();
					String youfei = ((TextView)findViewById(R.id.text1)).getText().toString();
					try {
						// Strips the "收货地址" label, spaces and both colon forms, leaving only the
						// address.
						Param.put("Address", ((TextView)findViewById(R.id.textView3)).getText().toString().replace("收货地址", "").replaceAll(" ", "").replace("：", "").replace(":", ""));
						Param.put("ClientToSellerMsg", ((EditText)findViewById(R.id.editText)).getText());
						// The dispatch price is the text after ￥ in the shipping label, e.g.
						// "EMS￥20.0" gives "20.0". Labels without ￥ (free shipping) send "0".
						if(youfei.contains("￥")){
							Param.put("DispatchPrice", youfei.substring(youfei.indexOf("￥")).replace("￥", ""));
						}else{
							Param.put("DispatchPrice", "0");
						}
						Param.put("Email", "");
						// The login ID is sent in lower case.
						Param.put("MemLoginID", PreferenceManager.getDefaultSharedPreferences(ConfirmOrder.this.getApplicationContext()).getString("name", "").toLowerCase());
						Param.put("Mobile", ((TextView)findViewById(R.id.textView2)).getText());
						Param.put("Name", ((TextView)findViewById(R.id.textView1)).getText().toString().replace("收货人", "").replaceAll(" ", "").replace("：", "").replace(":", ""));
						Param.put("OrderNumber", OrderNumber);
						Param.put("OutOfStockOperate", "");
						Param.put("PostType", "2");
						Param.put("Postalcode", ((TextView)findViewById(R.id.blank)).getText());
						Param.put("ProductPrice",new DecimalFormat("0.00").format(totalfee));
						Param.put("RegionCode", "");
						// substring(1) drops the leading ￥: "￥33.00" becomes "33.00". The same
						// value is sent as OrderPrice.
						Param.put("ShouldPayPrice", ((TextView)findViewById(R.id.total)).getText().toString().substring(1));
						Param.put("Tel", "");
						Param.put("OrderPrice", ((TextView)findViewById(R.id.total)).getText().toString().substring(1));
						Param.put("OrderType", getIntent().getStringExtra("OrderType"));
						
						// Only the first entry of the "result" extra's shoppingCart is sent, and
						// its SubstationID tags the order.
						JSONArray array = new JSONObject(getIntent().getStringExtra("result")).getJSONArray("shoppingCart");
						
						ProductList.put(array.getJSONObject(0));
						String SubstationID = array.getJSONObject(0).getString("SubstationID");
										
						Param.put("ProductList", ProductList);
						Param.put("SubstationID", SubstationID);
						Param.put("IsBuyNow", 1);
						// The order is wrapped in a one-element array and sent as the form field
						// Data.
						StringBuffer result = httpget.postArray("/api/ordernew/","Data=["+Param.toString()+"]");
						Message msg = Message.obtain();
						// The server's return code is passed on to message 3 to decide between
						// payment and failure.
						msg.obj = new JSONObject(result.toString()).getString("return");
						msg.what = 3;
						handler.sendMessage(msg);
						Double.parseDouble(((TextView)findViewById(R.id.total)).getText().toString().substring(1));
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg = Message.obtain();
						msg.obj = "";
						msg.what = 3;
						handler.sendMessage(msg);
					}
					
				};
		}.start();
	}
	
	/**
	 * Created on the main thread with the class, so handleMessage runs there and may touch views.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 1:/*==获取填入收货地址，==*/
				// Fields are filled here only after a default-address lookup; after a manual pick,
				// onActivityResult has already set them.
				if(getCode){
					((TextView)findViewById(R.id.textView1)).setText(name);
					((TextView)findViewById(R.id.textView2)).setText(mobile);
					((TextView)findViewById(R.id.textView3)).setText(address);
					((TextView)findViewById(R.id.blank)).setText(blankPostalcode);
				}
				initLayout();
				break;
				/*====提交订单===*/
			case 2:
				postData();
				break;
				/*==提交订单成功  进行支付==*/
			case 3:
				// "201" means the order was accepted; the pay amount is the shown total without ￥.
				if(msg.obj.equals("201")){
					Intent intent = new Intent(ConfirmOrder.this,ModePayment.class);
					intent.putExtra("OrderNumber", OrderNumber);
					intent.putExtra("payNumber", ((TextView)findViewById(R.id.total)).getText().toString().substring(1));
					
					startActivity(intent);
				}else{
					Toast.makeText(getApplicationContext(), "下单失败", Toast.LENGTH_SHORT).show();
					// Enables submit again so the user can retry.
					postOrder = true;
				}
				break;
			case 4:
				// The first nonzero fee, checked in the order surface mail, EMS, express, becomes
				// the default. Zero is detected by its string form "0.0".
				if(!(""+Post_fee).equals("0.0")){
					((TextView)findViewById(R.id.text1)).setText("平邮"+"￥"+Post_fee.toString());
					((TextView)findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format(totalfee+Post_fee));
				}else if(!(""+Ems_fee).equals("0.0")){
					((TextView)findViewById(R.id.text1)).setText("EMS"+"￥"+Ems_fee.toString());
					((TextView)findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format(totalfee+Ems_fee));
				}else if(!(""+Express_fee).equals("0.0")){
					((TextView)findViewById(R.id.text1)).setText("快递"+"￥"+Express_fee.toString());
					((TextView)findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format(totalfee+Express_fee));
				}
				break;
			case 5:/*==收货地址或运费获取失败==*/
				// The wait dialog is dismissed here, because initLayout will not run after a
				// failed load.
				pBar.dismiss();
				Toast.makeText(getApplicationContext(), "网络不通", Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 1 means an address was picked in DeliveryAddress; its fields fill the form
		// directly.
		if (resultCode == 1) {
			((TextView)findViewById(R.id.textView1)).setText(data.getExtras().getString("name"));
			((TextView)findViewById(R.id.textView2)).setText(data.getExtras().getString("mobile"));
			((TextView)findViewById(R.id.textView3)).setText(data.getExtras().getString("address"));
			code = data.getExtras().getString("addresscode").substring(0, 3);
			if("".equals(data.getExtras().getString("Postalcode")) || data.getExtras().getString("Postalcode") == null){
				((TextView)findViewById(R.id.blank)).setText("");
			}else{
				((TextView)findViewById(R.id.blank)).setText(data.getExtras().getString("Postalcode"));
			}
			// With getCode false, getData only reloads the fees for the new code.
			getCode = false;
			addressList = 1;
			/*==修改收货人信息之后 重新获取运费模板==*/
			getData();
		}
		/*==获取默认地址==*/
		if(resultCode == 2){
			// Result 2 means the default address changed, so getData reloads it along with the
			// fees.
			getCode = true;
			/*==设置默认收货地址之后 重新获取运费模板==*/
			getData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
/*==后退按键==*/
	@Override
	public void onBackPressed() {
		// Returns code 3 with the original intent, the same as the on-screen back button.
		setResult(3,getIntent());
		finish();
		super.onBackPressed();
	}
}
