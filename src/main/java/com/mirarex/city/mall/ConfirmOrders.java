/*
 * Runs the order confirmation screen for a cart that may span several shops. It loads the buyer's
 * default delivery address, then fetches three shipping rates per shop, and shows the products
 * grouped by shop. Each shop's default fee is added to the cart total passed in by the caller.
 * Background threads do the network work and report back to `handler` through message codes 0 to
 * 4; the handler updates views and moves the flow forward. On submit it requests a shared trade
 * number and one order number per shop, posts each shop's order, and then opens the payment
 * screen.
 */
package com.mirarex.city.mall;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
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
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.CategoryAdapter;
import com.mirarex.city.mall.util.HttpConn;
import com.mirarex.city.mall.util.ImplementDao;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams") public class ConfirmOrders extends ListActivity{
private	Context context = this;
private HttpConn httpget = new HttpConn();
private ImplementDao database = new ImplementDao(this);
/**
 * Parsed from the "ProductList" intent extra in initLayout; every per-shop lookup below filters
 * this array by its "ShopName" field.
 */
private JSONArray ProductList;
/**
 * `code` holds the first three characters of the chosen address code and is sent with every fee
 * request; it stays empty when the buyer has no default address.
 */
private String code = "",TradeID,name,mobile,address,blankPostalcode;
/**
 * Filled by the submit thread with one order number per successfully posted shop, then handed to
 * the payment screen.
 */
private ArrayList<String> OrderNumberList = new ArrayList<>();
private MyAdapter myadapter;
private JSONObject object;
private Double price2;
private String shopID;
private ArrayList<String> listitem = new ArrayList<>();
private ArrayList<String> shopname = new ArrayList<>();
/**
 * Maps keyed by shop name: the buyer's message to the seller, the three shipping rates returned by
 * the server, and the fee currently chosen for each shop.
 */
private HashMap<String, String> msgList = new HashMap<>();
private HashMap<String, Double> postfeeList = new HashMap<>();
private HashMap<String, Double> expressfeeList = new HashMap<>();
private HashMap<String, Double> emsfeeList = new HashMap<>();
private HashMap<String, Double> feeList = new HashMap<>();
/**
 * Set to 1 once an address is known and 0 otherwise; submitting with 0 opens the address picker
 * instead of placing orders.
 */
private int addressList = 0;
/**
 * postOrder blocks a second submit while orders are in flight; showToast limits the
 * duplicate-submit warning to one display; reLoad and first decide whether a reload rebuilds the
 * layout and list or only refreshes fees.
 */
private Boolean postOrder = true,showToast = true,reLoad = true,first = true;
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.confirm_orders);
	// Layout setup waits for the address result: handler case 1 calls initLayout, so fees are only
	// requested after `code` is known.
	getData();
	
}
/**
 * Progress dialog shown during fee loading and order submission and dismissed by the handler.
 */
private Dialog pBar;

/**
 * Called from handler case 1 on the first address load; it wires the buttons, parses the products
 * and starts the first fee request.
 */
public void initLayout(){
	pBar = new Dialog(this,R.style.dialog);
	pBar.setContentView(R.layout.progress);
    pBar.show();
    ((LinearLayout)findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
		// Result 1 with the launching intent tells the caller the order was not placed;
		// onBackPressed does the same.
		public void onClick(View v) {setResult(1, getIntent());finish();}
	});//取消订单，返回
    ((LinearLayout)findViewById(R.id.more)).setOnClickListener(new OnClickListener() {
		public void onClick(View v) {final View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.window_short,null);
		PopupWindow window = new PopupWindow(view,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		window.setBackgroundDrawable(new BitmapDrawable());
		window.setFocusable(true);
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);		
		float dp = getResources().getDisplayMetrics().density;
		// Vertical offset below the visible frame top, for example density 2 gives 2*50-5 = 95
		// pixels.
		int popHeight = (int)(dp * 50 - 5);
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = ((LinearLayout) view.findViewById(R.id.linearLayout)).getMeasuredWidth();
		// Centres the popup horizontally: with a 1080 pixel screen and a 400 pixel menu, x =
		// (1080-400)/2 = 340.
		window.showAtLocation((View) findViewById(R.id.confirm_orders), Gravity.TOP, (screenWidth - width) / 2, frame.top + popHeight); //popHeight为弹出高度(状态栏+所点击的按钮)
		((LinearLayout) view.findViewById(R.id.menu1)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {startActivity(new Intent(getApplicationContext(),MainActivity.class));ConfirmOrders.this.finish();}});
		((LinearLayout)view.findViewById( R.id.menu2)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The mall and cart entries need a logged-in user; otherwise the login screen
				// opens with an extra naming the target, and this screen closes either way.
				boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin",false);
				if (islogin) {startActivity(new Intent(getApplicationContext(),MallActivity.class));} else {
				Intent intent = new Intent(getApplicationContext(),UserLogin.class);
				intent.putExtra("mall", "");
				startActivity(intent);	}
				finish();}});
		((LinearLayout)view.findViewById(R.id.menu3)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin",false);
				if (islogin) {startActivity(new Intent(getApplicationContext(),CartActivity2.class));}
				else {
				Intent intent = new Intent(getApplicationContext(),UserLogin.class);
				intent.putExtra("cart", "");
				startActivity(intent);	
				}
				finish();
				}});
		((LinearLayout)view.findViewById(R.id.menu4)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {startActivity(new Intent(context,SearchActivity.class));ConfirmOrders.this.finish();}});
		
	}});
    
    ((RelativeLayout)findViewById(R.id.relativeLayout1)).setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			// DeliveryAddress answers with result code 1 or 2, which onActivityResult uses to
			// reload the address and fees.
			startActivityForResult(new Intent(context,DeliveryAddress.class),0);
	}});					//选择送货地址
    
	try {
		// A missing or malformed extra makes this throw, which skips the shop list and the fee
		// request.
		ProductList = new JSONArray(getIntent().getStringExtra("ProductList"));
		for(int i =0;i<ProductList.length();i++){
			shopname.add(ProductList.getJSONObject(i).getString("ShopName"));
		}
		// Removes duplicate shop names through a HashSet, so each shop gets one group and one
		// order; the resulting order follows the set's iteration order, not the product order.
		HashSet<String> hs = new HashSet<>(shopname);
		shopname.clear();
		shopname.addAll(hs);
		// Starts the fee request only after shopname is filled, because getFee loops over it.
		getFee();
	} catch (JSONException e) {
		e.printStackTrace();
	}
	((Button) findViewById(R.id.commit)).setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			// Clearing focus fires the message box's focus listener, which stores the text into
			// msgList before the orders read it.
			getListView().clearFocus();//保存正在输入的买家留言
			if(postOrder){
				// An order is placed only when an address is set; the flag is cleared before the
				// thread starts so further taps fall into the warning branch.
				if(addressList>0){
					postOrder = false;
					pBar.show();
					new Thread() {
					public void run() {
						try {
					        JSONArray array2 = new JSONArray();
						    // The first order number is used only to build the trade ID: its last
						    // two characters are dropped and "000001" appended, so "AB12345678"
						    // becomes "AB123456000001".
						    array2.put(new JSONObject(httpget.getArray("/api/getorderno").toString()));
							String number = array2.getJSONObject(0).getString("OrderNumber");
							TradeID = number.substring(0,number.length()-2) + "000001";
							for(int i=0;i<shopname.size();i++){
								JSONArray array =new JSONArray();
							    array.put(new JSONObject(httpget.getArray("/api/getorderno").toString()));
							    // Each shop gets its own fresh order number with "0002" appended,
							    // and all shops share the same TradeID.
							    String OrderNumber = array.getJSONObject(0).getString("OrderNumber") + "0002";
								postData(OrderNumber, TradeID, msgList.get(shopname.get(i)), getOrderName(shopname.get(i)),shopname.get(i));
								OrderNumberList.add(OrderNumber);
							}
						} catch (JSONException e) {e.printStackTrace();
							// Resubmission is allowed again only if no shop order was recorded;
							// the empty obj makes case 2 show the failure toast.
							pBar.dismiss();postOrder = OrderNumberList.isEmpty();//未下任何订单时可重新提交
							Message msg = Message.obtain();msg.what = 2;msg.obj = "";handler.sendMessage(msg);return;}
						// Reached only when every request parsed, so case 0 opens payment with the
						// full order list.
						Message msg = Message.obtain();
						msg.what = 0;
						handler.sendMessage(msg);}
					}.start();
				}
				else{startActivityForResult(new Intent(context,DeliveryAddress.class),0);}
			}else{if(showToast){
				Toast.makeText(getApplicationContext(), "请勿重复提交", Toast.LENGTH_SHORT).show();showToast = false;
			}}
	}});	//提交订单
}

/**
 * Requests the three shipping rates for every shop and ends with handler message 3 on success or 4
 * when a response cannot be parsed.
 */
public void getFee(){
	new Thread(){
		public void run() {
			// The outer thread does nothing but start this inner one, which does the network work.
			new Thread(){
				public void run() {
					for (int i = 0; i < shopname.size(); i++) {
						List<Map<String, Object>> itemlist = getChildName(shopname.get(i));
						String proguidlist = "";
						for (int j = 0; j < itemlist.size(); j++) {//获取子订单的运费
							String proguid = "" + itemlist.get(j).get("proguid");
							String buynum = "" + itemlist.get(j).get("buynum");
							// Builds "guid,count" pairs joined by "|", with no trailing bar; two
							// items give "g1,2|g2,1".
							if (j<itemlist.size()-1) {proguidlist += proguid+","+buynum+"|";}
							else {proguidlist += proguid+","+buynum;}							
						}							
						// The address prefix in `code` lets the server price shipping for the
						// destination region.
						StringBuffer result = httpget.getArray("/api/Appshopfeetemplate.ashx?productguid="+proguidlist+"&code=" + code);								
						Double Post_fee;
						try {
							// All three rates must be present under "WL"; the first failure stops
							// the loop and sends message 4, leaving later shops without rates.
							Post_fee = new JSONObject(result.toString()).getJSONObject("WL").getDouble("Surface");
							Double Express_fee = new JSONObject(result.toString()).getJSONObject("WL").getDouble("Express");
							Double Ems_fee = new JSONObject(result.toString()).getJSONObject("WL").getDouble("Ems");
							postfeeList.put(shopname.get(i), Post_fee);
							expressfeeList.put(shopname.get(i), Express_fee);
							emsfeeList.put(shopname.get(i), Ems_fee);
						} catch (JSONException e) { e.printStackTrace();handler.sendEmptyMessage(4);return;}		
					}
					Message msg = Message.obtain();
					msg.what = 3;
					handler.sendMessage(msg);
				};
			}.start();
		};
	}.start();
}


/**
 * Collects the full product objects of one shop; postData sends them as the order's ProductList.
 */
public JSONArray getOrderName(String shopname){//获取订单名称
	JSONArray array = new JSONArray();
	try {
		for(int i=0;i<ProductList.length();i++){
			if (shopname.equals(ProductList.getJSONObject(i).getString("ShopName"))) {array.put(ProductList.getJSONObject(i));}}	
	} catch (JSONException e) {e.printStackTrace();}
	return array;
}

/**
 * Builds the row maps for one shop's list, with the price formatted to two decimals, for example
 * 12.5 becomes "12.50".
 */
public List<Map<String, Object>> getChildName(String shopname){//获取二级列表
	ArrayList<Map<String, Object>> subname = new ArrayList<>();
	try {
		for(int i=0;i<ProductList.length();i++){
			if (shopname.equals(ProductList.getJSONObject(i).getString("ShopName"))) {
				Map<String, Object> map = new HashMap<>();
				map.put("name", ProductList.getJSONObject(i).getString("Name"));
				map.put("price", new DecimalFormat("0.00").format(ProductList.getJSONObject(i).getDouble("BuyPrice")));
				map.put("buynum", ProductList.getJSONObject(i).getString("BuyNumber"));
				map.put("proguid", ProductList.getJSONObject(i).getString("ProductGuid"));
				map.put("spec", ProductList.getJSONObject(i).getString("SpecificationName"));
				map.put("image", ProductList.getJSONObject(i).getString("OriginalImge"));
				subname.add(map);}}	
	} catch (JSONException e) {e.printStackTrace();}
	return subname;
}

/**
 * Shows the shipping options in listitem; price1 is the fee currently shown for this shop, so the
 * total can be adjusted by the difference.
 */
public void choose(final View convertView,final String price1,final String shopName){//选择运费
	final Dialog dialog = new Dialog(this,R.style.dialog_delete);
	View view = LayoutInflater.from(context).inflate(R.layout.dialog, null);
	final ListView listview = (ListView) view.findViewById(R.id.listview);
	ListAdapter adapter = new ArrayAdapter<>(this, R.layout.list_item, listitem);
	listview.setAdapter(adapter);
	dialog.setContentView(view);
	dialog.show();
	
	listview.setOnItemClickListener(new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			dialog.dismiss();
			String text = ((TextView)view.findViewById(R.id.name)).getText().toString();
			Float newfee;
			// Reads the current total from its label, skipping the leading currency sign.
			Float oldfee = Float.parseFloat(((TextView) findViewById(R.id.total)).getText().toString().substring(1));
			if(text.contains("包邮")){
				// A free option removes the old fee: a total of ￥58.00 with a current fee of 10.00
				// becomes ￥48.00.
				newfee =oldfee-Float.parseFloat(price1);
				feeList.put(shopName, 0.0);
				((TextView) convertView.findViewById(R.id.text1)).setText(text);
			}else{
				// A paid option swaps fees using the amount after "￥": ￥58.00 - 10.00 + 6.00 =
				// ￥54.00.
				newfee =oldfee-Float.parseFloat(price1)+Float.parseFloat(text.split("￥")[1]);
				feeList.put(shopName,Double.parseDouble(text.split("￥")[1]));
				((TextView) convertView.findViewById(R.id.text1)).setText(text);
			}
			((TextView) findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format(newfee));
		}
	});
}

/**
 * Fetches the member's default address on a background thread and always reports with message 1
 * unless the JSON fails to parse.
 */
public void getData(){						//获取默认地址
	new Thread() {
		public void run() {
			StringBuffer result = httpget.getArray("/api/getmemberaddressisdefault/?MemLoginID="+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", ""));

			try {
				// A "return" of 1 means a default address exists; otherwise placeholder prompts
				// are shown and submit will open the address picker.
				if(new JSONObject(result.toString()).getInt("return")==1){
					JSONObject datalist = new JSONObject(result.toString()).getJSONObject("Data");
					name = datalist.getString("NAME");
					mobile = datalist.getString("Mobile");
					address = datalist.getString("Area").replace(",", "");
					// Only the first three characters of AddressCode are kept for fee requests, so
					// "123456" sends "123".
					code = datalist.getString("AddressCode").substring(0, 3);
					if(!"".equals(datalist.getString("Postalcode"))&&datalist.getString("Postalcode")!=null){
						blankPostalcode = datalist.getString("Postalcode");
					}else{blankPostalcode = "";}
					addressList = 1;
				}
				else{name="填写收货人";mobile = "填写电话";address="填写收货地址";addressList = 0;}
				Message msg = Message.obtain();msg.what = 1;handler.sendMessage(msg);
			} catch (JSONException e) {	e.printStackTrace();}
		}
	}.start();
}

/**
 * Posts one shop's order on the calling thread and reports the server's "return" value with
 * message 2.
 */
public void postData(String OrderNumber,String TradeID,String SellerMsg,JSONArray array,String shopName){//提交单个店铺的订单
	JSONObject Param = new JSONObject();
	// The chosen fee is read as text, so it is both sent as DispatchPrice and parsed back to add
	// to the order price.
	String youfei = String.valueOf(feeList.get(shopName));
	try {
		Double price1 = 0.0;
		for(int i=0;i<array.length();i++){
			// Sums price times quantity, for example 10.00*2 + 5.50*1 = 25.50; with an 8.00 fee
			// the payable price becomes 33.50.
			price1 = price1 + array.getJSONObject(i).getDouble("BuyPrice") * array.getJSONObject(i).getDouble("BuyNumber");
		}
		// Recipient name and address are read from the labels with their captions, spaces and both
		// colon forms removed.
		Param.put("Address", ((TextView) findViewById(R.id.textView3)).getText().toString().replace("收货地址", "").replaceAll(" ", "").replace("：", "").replace(":", ""));
		Param.put("ClientToSellerMsg", SellerMsg);
		price2 = price1 + Double.parseDouble(youfei);
		Param.put("DispatchPrice", youfei);
		Param.put("Email", "");
		Param.put("MemLoginID", PreferenceManager.getDefaultSharedPreferences(context).getString("name", "").toLowerCase());
		Param.put("Mobile", ((TextView) findViewById(R.id.textView2)).getText());
		Param.put("Name", ((TextView) findViewById(R.id.textView1)).getText().toString().replace("收货人", "").replaceAll(" ", "").replace("：", "").replace(":", ""));
		Param.put("OrderNumber", OrderNumber);
		Param.put("TradeID", TradeID);
		Param.put("OutOfStockOperate", "");
		Param.put("PostType", "2");
		Param.put("Postalcode", ((TextView) findViewById(R.id.blank)).getText());
		Param.put("ProductPrice", new DecimalFormat("0.00").format(price1));
		Param.put("RegionCode", "");
		Param.put("ShouldPayPrice", new DecimalFormat("0.00").format(price2));
		Param.put("Tel", "");
		Param.put("OrderPrice", new DecimalFormat("0.00").format(price2));
		Param.put("ProductList", array);
		// Every array here comes from a shop name found in ProductList, so index 0 exists.
		Param.put("SubstationID", array.getJSONObject(0).getString("SubstationID"));
		// The server expects a form field "Data" holding a one-element JSON array.
		StringBuffer result = httpget.postArray("/api/ordernew/", "Data=[" + Param.toString() + "]");
		Message msg = Message.obtain();
		msg.obj = new JSONObject(result.toString()).getString("return");
		msg.what = 2;
		handler.sendMessage(msg);
	} catch (JSONException e) {e.printStackTrace();}
}

/**
 * Groups the list: each shop name becomes a title row followed by that shop's MyAdapter rows.
 */
private CategoryAdapter mCategoryAdapter = new CategoryAdapter() {//一级列表
	@Override
	protected View getTitleView(String title, int position, View convertView,ViewGroup parent) {
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.title, null);
		((TextView)view.findViewById(R.id.name)).setText(title);
		return view;
	}
};

/**
 * Runs on the main thread and performs every view update requested by the worker threads.
 */
Handler handler = new Handler(){
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:pBar.dismiss();Intent intent = new Intent(ConfirmOrders.this,ModePayment.class);
		intent.putStringArrayListExtra("OrderNumberList", OrderNumberList);
		// The payable amount is the total label without its currency sign, so it already includes
		// any fee changes made in choose.
		intent.putExtra("payNumber", ((TextView) findViewById(R.id.total)).getText().toString().substring(1));
		intent.putExtra("PaymentAmount", "A");
		intent.putStringArrayListExtra("shopname", shopname);
		intent.putExtra("TradeID", TradeID);
		startActivity(intent);			          // 进入支付选择界面
				break;
		case 1:
			((TextView) findViewById(R.id.textView1)).setText(name);
			((TextView) findViewById(R.id.textView2)).setText(mobile);
			((TextView) findViewById(R.id.textView3)).setText(address);
			((TextView) findViewById(R.id.blank)).setText(blankPostalcode);
			// The first address load builds the layout; a reload after an address change only
			// refreshes the fees.
			if(reLoad){
				initLayout();
			}else{getFee();}
			break;
		// The server answers "201" on success; any other value, including the empty one from a
		// failed submit, shows an order failure toast.
		case 2:if (!msg.obj.equals("201")) {Toast.makeText(context, "下单失败", Toast.LENGTH_SHORT).show();}
				break;
		case 3:
			((RelativeLayout)findViewById(R.id.relativeLayout1)).setVisibility(View.VISIBLE);
				// Resets every shop to its default fee: express if not zero, else surface mail,
				// else EMS. A shop with 0, 5 and 12 gets 5, which drops earlier choices after an
				// address change.
				feeList.clear();
				for (String shop : shopname) {//按新运费取每个店铺的默认运费，未显示的店铺也计入
					feeList.put(shop, expressfeeList.get(shop) != 0 ? expressfeeList.get(shop) : postfeeList.get(shop) != 0 ? postfeeList.get(shop) : emsfeeList.get(shop));
				}
				// The shop groups are added only once; later fee reloads just redraw the rows so
				// the new fees are shown.
				if (first) {
					for (int i = 0; i < shopname.size(); i++) {
						myadapter = new MyAdapter(getChildName(shopname.get(i)),shopname.get(i));
						mCategoryAdapter.addCategory(shopname.get(i), myadapter);
					}
					getListView().setAdapter(mCategoryAdapter);

				}
				else{
					mCategoryAdapter.notifyDataSetChanged();
				}
				((RelativeLayout)findViewById(R.id.relativeLayout2)).setVisibility(View.VISIBLE);
				pBar.dismiss();
				break;
		case 4:pBar.dismiss();//运费获取失败，不能按旧运费提交
			((RelativeLayout)findViewById(R.id.relativeLayout2)).setVisibility(View.GONE);
			Toast.makeText(context, "网络不通", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
		super.handleMessage(msg);
	}
	
};
/**
 * Lists one shop's products; the last row also holds that shop's message box and shipping fee
 * selector.
 */
class MyAdapter extends BaseAdapter{private List<Map<String,Object>> childlist;
	/**
	 * baoyou becomes true when all three rates are zero and then disables the fee selector for
	 * this shop.
	 */
	private String shopName;String proguidlist = "";Boolean baoyou = false;
	public MyAdapter(List<Map<String,Object>> childlist,String shopName){this.childlist = childlist;this.shopName = shopName;}public int getCount() {return childlist.size();}
	public Object getItem(int position) {return shopName;}public long getItemId(int position) {return position;}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_cart, parent, false);
		}
		final View view = convertView;
		LinearLayout linear = (LinearLayout)convertView.findViewById(R.id.linearLayout1);
		final EditText msgText = (EditText)convertView.findViewById(R.id.edit);
		// Only the last product row of a shop carries the message and fee section; other rows hide
		// it.
		if(position==childlist.size()-1){
			linear.setVisibility(View.VISIBLE);
			// Stores the message whenever focus changes, so the latest text is saved when submit
			// clears focus.
			msgText.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {		
					msgList.put(shopName,msgText.getText().toString());
				}
			});
        
        // All three rates at zero means free shipping: the fee is fixed at 0 and the selector
        // arrow hidden.
        if (postfeeList.get(shopName)==0&&expressfeeList.get(shopName)==0&&emsfeeList.get(shopName)==0) {
			
        		double totalfee = 0 ;baoyou = true;
			feeList .put(shopName, 0.0);
			((TextView) convertView.findViewById(R.id.text1)).setText("包邮");
			((ImageView) convertView.findViewById(R.id.text11)).setVisibility(View.GONE);;
			// The total is recomputed from the cart total extra plus the fees of shops by position
			// in shopname, e.g. 50.00 + 8.00 + 0.00 = ￥58.00.
			for(int i=0;i<feeList.size();i++){
				totalfee+= feeList.get(shopname.get(i));
			}
			((TextView) findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format((Float.parseFloat(getIntent().getExtras().get("total").toString())+totalfee)));
		}else{
			double totalfee = 0 ;
			Float oldfee = Float.parseFloat(getIntent().getExtras().get("total").toString());
		// The label shows the same default the handler chose (express, then surface mail, then
		// EMS), comparing the formatted value with "0.00".
		if(!new DecimalFormat("0.00").format(expressfeeList.get(shopName)).equals("0.00")){
			((TextView) convertView.findViewById(R.id.text1)).setText("快递￥"+new DecimalFormat("0.00").format(expressfeeList.get(shopName)));
			// The fee is only set if absent, so a choice made through choose is kept when the row
			// is redrawn.
			if(feeList.get(shopName)==null){
				feeList .put(shopName, expressfeeList.get(shopName));
			}
			for(int i=0;i<feeList.size();i++){
				totalfee+= feeList.get(shopname.get(i));
			}
			((TextView) findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format((Float.parseFloat(getIntent().getExtras().get("total").toString())+totalfee)));
		}else if(!new DecimalFormat("0.00").format(postfeeList.get(shopName)).equals("0.00")){
			((TextView) convertView.findViewById(R.id.text1)).setText("平邮￥"+new DecimalFormat("0.00").format(postfeeList.get(shopName)));
				if(feeList.get(shopName)==null){
					feeList.put(shopName, postfeeList.get(shopName));
				}
			for(int i=0;i<feeList.size();i++){
				totalfee+= feeList.get(shopname.get(i));
			}
			((TextView) findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format(Float.parseFloat(getIntent().getExtras().get("total").toString())+totalfee));
		}else {
			((TextView) convertView.findViewById(R.id.text1)).setText("EMS￥"+new DecimalFormat("0.00").format(emsfeeList.get(shopName)));
			if(feeList.get(shopName)==null){
				feeList .put(shopName, emsfeeList.get(shopName));
			}
			for(int i=0;i<feeList.size();i++){
				totalfee+= feeList.get(shopname.get(i));
			}
			((TextView) findViewById(R.id.total)).setText("￥"+new DecimalFormat("0.00").format(Float.parseFloat(getIntent().getExtras().get("total").toString())+totalfee));
			}
			((RelativeLayout) convertView.findViewById(R.id.relativeLayout1)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Builds the three options; a zero rate is listed as free shipping for that
				// method.
				if(!baoyou){
				listitem = new ArrayList<String>();
				if (new DecimalFormat("0.00").format(postfeeList.get(shopName)).equals("0.00")) {listitem.add("平邮 包邮");} 
				else {listitem.add("平邮￥" + new DecimalFormat("0.00").format(postfeeList.get(shopName)));}
				if (new DecimalFormat("0.00").format(expressfeeList.get(shopName)).equals("0.00")){listitem.add("快递 包邮");} 
				else {listitem.add("快递￥" +" "+ new DecimalFormat("0.00").format(expressfeeList.get(shopName)));}
				if (new DecimalFormat("0.00").format(emsfeeList.get(shopName)).equals("0.00")) {listitem.add("EMS 包邮");} 
				else {listitem.add("EMS￥" + new DecimalFormat("0.00").format(emsfeeList.get(shopName)));}
				// Passes the currently shown fee so choose can subtract it; a free label counts as
				// "0.00".
				if (((TextView) view.findViewById(R.id.text1)).getText().toString().contains("包邮")) {choose(view,"0.00", shopName);}
				else {choose(view,((TextView) view.findViewById(R.id.text1)).getText().toString().split("￥")[1], shopName);}}}});}}
		else{
			linear.setVisibility(View.GONE);
		}
		((CheckBox)convertView.findViewById(R.id.check)).setVisibility(View.GONE);
		((TextView)convertView.findViewById(R.id.textView1)).setText(""+childlist.get(position).get("name"));//返回item标题
		((TextView)convertView.findViewById(R.id.textView2)).setText("￥"+childlist.get(position).get("price"));
		((TextView)convertView.findViewById(R.id.textView4)).setText(""+childlist.get(position).get("buynum"));
		((TextView)convertView.findViewById(R.id.textView5)).setText(childlist.get(position).get("spec").toString().replace(";"," "));
		// Thumbnails come only from the local image store; nothing is downloaded here.
		Bitmap photo = database.imgQuery("proimage", ""+childlist.get(position).get("image"));
		final ImageView imageview = (ImageView)convertView.findViewById(R.id.imageView1);
		boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img", false);
		// When the "isdown_img" preference is true, a fixed placeholder image is shown; otherwise
		// the stored image, if any.
		if (!isdown_img) {
        	
			if(photo!=null){
				imageview.setImageBitmap(photo);
			}
		}else 
		{	imageview.setImageResource(R.drawable.product_details_bg);
		}
		return convertView;		
	}
}

protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Result 1 carries the chosen address directly, so the views are set from the extras and only
	// the fees are refetched.
	if(resultCode == 1){														//重新加载地址和运费信息
		((TextView) findViewById(R.id.textView1)).setText(data.getExtras().getString("name"));
		((TextView) findViewById(R.id.textView2)).setText(data.getExtras().getString("mobile"));
		((TextView) findViewById(R.id.textView3)).setText(data.getExtras().getString("address"));
		// Same three-character prefix rule as in getData, applied to the picked address code.
		code = data.getExtras().getString("addresscode").substring(0, 3);
		if(!"".equals(data.getExtras().getString("Postalcode"))&&data.getExtras().getString("Postalcode")!=null){
			((TextView) findViewById(R.id.blank)).setText(data.getExtras().getString("Postalcode"));
		}else{((TextView) findViewById(R.id.blank)).setText("");}
		// Marks the list as built so the fee reload redraws it instead of adding shop groups
		// again.
		first = false;addressList=1;
		getFee();
		
	}
	if(resultCode==2){													//刷新地址和运费信息
		// Result 2 reloads the default address from the server; with reLoad false, handler case 1
		// calls getFee instead of initLayout.
		reLoad = false;first = false;
		getData();
	}
	
	super.onActivityResult(requestCode, resultCode, data);
}
/**
 * Reports result 1 to the caller, as the back button in the title bar does.
 */
public void onBackPressed() {setResult(1, getIntent());finish();super.onBackPressed();}
}
