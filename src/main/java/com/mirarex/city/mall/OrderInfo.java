/*
 * Shows the detail screen of one order, whose number arrives as the "ordernum" intent extra.
 * addData shows a progress dialog and fetches the order on a worker thread into jsonObject and
 * ProductList, then posts message 1 so the handler runs initLayout on the main thread. initLayout
 * sets the status text and, through delOrPay, RefundMoney, RefundGoods, receiveGoods or
 * MyEvaluation, the labels and click actions of the shared close and pay buttons. It then fills
 * the address, shop and price fields and the product list. A child screen that returns result code
 * 1, or a successful cancel, passes result 1 back to the caller and closes this screen.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.app.Dialog;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;
import com.mirarex.city.mall.util.ImplementDao;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo extends Activity {

	private HttpConn httpget = new HttpConn();
	/**
	 * Local image store: MyAdapter looks up product pictures here under the "proimage" table
	 * before downloading, and saves scaled downloads back into it.
	 */
	private ImplementDao database = new ImplementDao(this);
	private String PayPW;//支付密码
	private String name;//用户名
	private JSONObject jsonObject;
	/**
	 * Product entries of the order, each read for ShopPrice, BuyNumber, ProductName,
	 * SpecificationName and ProductImg; set by addData before message 1 is posted, so the adapter
	 * can rely on it.
	 */
	private JSONArray ProductList;
	private String OrderNumber;//订单号
	private String guid;
	private ArrayList<Map<String, String>> PaymentList;//支付方式列表
	/**
	 * Running sum of ShopPrice times BuyNumber over ProductList, built in addData; e.g. items at
	 * 10.00 x3 and 5.50 x2 give 41.0.
	 */
	private Double ProductPrice = 0.0;//商品总价
	private Boolean toPay = true;
	/**
	 * Raw RefundStatus string from the order; RefundMoney and RefundGoods compare it with "null",
	 * "0" and "2".
	 */
	private String RefundStatus;
	private MyAdapter adapter;
	private int IsBuyComment;
	private String password;
	private int index;
	private Dialog pBar;
	//处理线程发来的消息
	Handler handler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {    
            switch (msg.what) {

			case 1:
				pBar.dismiss();
				// The progress dialog is closed first, then views are filled from jsonObject,
				// which the worker thread has already set.
				initLayout();
				break;
             case 2:
                 // Only the exact string "200" counts as success; any other returned value just
                 // shows the failure toast and keeps the screen open.
                 if(msg.obj.equals("200")){
                 	Toast.makeText(getApplicationContext(), "取消成功", Toast.LENGTH_SHORT).show();
                 	// Result code 1 tells the calling screen the order changed; onActivityResult
                 	// uses the same code when a child screen reports a change.
                 	setResult(1, getIntent());
					finish();
                 }else{
                	 Toast.makeText(getApplicationContext(), "取消失败", Toast.LENGTH_SHORT).show(); 
                 }
                 break;
             case 3:
            	 // Redraws the list so getView picks up a bitmap that addbm or bmdown has just
            	 // stored in the adapter's bm list.
            	 adapter.notifyDataSetChanged();
            	 break;
			}
            super.handleMessage(msg);  
        }        
          
   };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_info);
		
		LinearLayout more= (LinearLayout)findViewById(R.id.more);
		// The menu button starts hidden; its click handler below is wired anyway.
		more.setVisibility(View.INVISIBLE);	
		
		TextView title= (TextView)findViewById(R.id.title);
		title.setText("订单详情");
		// Reads the stored pay password and user name from the default preferences, with empty
		// strings when absent.
		SharedPreferences sp =PreferenceManager.getDefaultSharedPreferences(getApplicationContext());		
		PayPW = sp.getString("PayPW", "");
		name = sp.getString("name", "");
		
		LinearLayout llBack = (LinearLayout) findViewById(R.id.back);
		llBack.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		more.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Builds a short navigation popup with four entries; each entry opens another
				// screen and then finishes this one.
				View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.window_short, null);      

				 final PopupWindow window=new PopupWindow(
							view,LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					// A background drawable plus focusable lets the popup close on an outside
					// touch or the back key.
					window.setBackgroundDrawable(new BitmapDrawable());  

					window.setFocusable(true);	
					
					//计算PopupWindow的偏移量
					Rect visibleFrame = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

					float scale = getResources().getDisplayMetrics().density; 
					// Top margin is 50 dp turned into pixels, minus 5; e.g. density 2.0 gives
					// 2.0*50-5 = 95 px below the visible frame's top.
					int marginTop=(int)((scale * 50 -5));
					
					
					int wid = getWindowManager().getDefaultDisplay().getWidth();
					
				
					LinearLayout LinearLayout = (LinearLayout)view.findViewById(R.id.linearLayout);
                    final int w = LinearLayout.getMeasuredWidth();
					
					
					
					@SuppressWarnings("deprecation")
					int xOffset=(wid -w)/2;
					window.showAtLocation((View) findViewById(R.id.order_info), Gravity.TOP, xOffset, visibleFrame.top+marginTop);
					LinearLayout LinearLayout1 = (LinearLayout)view.findViewById(R.id.menu1);
					LinearLayout1.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								Intent intent=new Intent(getApplicationContext(),MainActivity.class);
								startActivity(intent);
								
								
								finish();
								
							}
						});
						
						LinearLayout LinearLayout2 = (LinearLayout)view.findViewById(R.id.menu2);
						LinearLayout2.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = null;
								SharedPreferences sp1=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());				
								boolean isLogin = sp1.getBoolean("islogin", false);
								// The "islogin" preference decides the target: a logged-in user
								// goes straight to the mall screen, otherwise to login with a
								// "mall" extra.
								if (isLogin) {
									intent=new Intent(getApplicationContext(),MallActivity.class);	
									startActivity(intent);
								} else {
									intent=new Intent(getApplicationContext(),UserLogin.class);
									intent.putExtra("mall", "");
									startActivity(intent);
								}								
								finish();	
							}
						});
						
						LinearLayout LinearLayout3 = (LinearLayout)view.findViewById(R.id.menu3);
						LinearLayout3.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = null;
								SharedPreferences sp1=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());				
								boolean isLogin = sp1.getBoolean("islogin", false);
								// Same login check as the mall entry, here choosing between the
								// cart screen and login with a "cart" extra.
								if (isLogin) {
									intent=new Intent(getApplicationContext(),CartActivity2.class);
									startActivity(intent);
								} else {
									intent=new Intent(getApplicationContext(),UserLogin.class);
									intent.putExtra("cart", "");
									startActivity(intent);
								}

								finish();
							}
						});
						
						LinearLayout LinearLayout4 = (LinearLayout)view.findViewById(R.id.menu4);
						LinearLayout4.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent=new Intent(getApplicationContext(),EntityshopActivity.class);
							
								
								
								startActivity(intent);
								finish();
							}
						});
				
				
			}
		});
		
		addData();
	}

	/*
	 * 添加数据
	 */
	public void addData() {
		// Progress dialog stays up until the handler gets message 1, or until parsing fails in the
		// thread below.
		pBar = new Dialog(this,R.style.dialog);
		pBar.setContentView(R.layout.progress);	
		pBar.show();
		//读取订单详情数据
		new Thread() {
			public void run() {
				// Network call runs off the main thread; the order number comes from the
				// "ordernum" extra and is appended to the order API path.
				StringBuffer result=httpget.getArray("/api/order/"+getIntent().getStringExtra("ordernum"));
				try {
					// The order fields sit under the "Orderinfo" key; a JSONException at any step
					// skips message 1, so initLayout never runs.
					jsonObject = new JSONObject(result.toString())
							.getJSONObject("Orderinfo");
					ProductList = jsonObject.getJSONArray("ProductList");			
					for (int i = 0; i < ProductList.length(); i++) {//累加订单商品总价
						ProductPrice += ProductList.getJSONObject(i).getDouble("ShopPrice") 
								* ProductList.getJSONObject(i).getDouble("BuyNumber") ;
					}					
					Message msg1 = Message.obtain();
					msg1.what = 1;
					handler.sendMessage(msg1);

					
				} catch (JSONException e) {
					e.printStackTrace();
					pBar.dismiss();
				}
			}
		}.start();

	}

	public void initLayout() {
		
		
		
		
		try {
			
			TextView status = (TextView) findViewById(R.id.status);
			// OderStatus selects the action set: 0 unpaid, 1 awaiting shipment, 2 shipped, 3
			// completed, 4 to 6 closed states; any other value leaves the status text and buttons
			// unchanged.
			int OderStatus = Integer.parseInt(jsonObject.getString("OderStatus"));
			IsBuyComment = Integer.parseInt(jsonObject.getString("IsBuyComment"));
			RefundStatus = jsonObject.getString("RefundStatus");
			
			switch (OderStatus) {
			case 0:
				status.setText("等待买家付款");
				delOrPay();
				break;
			case 1:
				status.setText("等待卖家发货");
				RefundMoney();
				break;
			case 2:
				status.setText("等待买家确认收货");
				// For shipped orders RefundGoods sets up the close button and receiveGoods the pay
				// button, so the two do not overwrite each other.
				RefundGoods();
				receiveGoods();
				break;
			case 3:
				status.setText("交易成功");
				MyEvaluation();							
				break;
			case 4:
				status.setText("订单关闭");
				break;
			case 5:
				status.setText("卖家关闭订单");					
				break;
			case 6:
				status.setText("买家关闭订单");
				Button pay1 = (Button)findViewById(R.id.pay);
				// A buyer-closed order hides the pay button so no payment action is shown.
				pay1.setVisibility(View.GONE);
				break;
			}		
		} catch (NumberFormatException e) {
			
			e.printStackTrace();
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		ListView listview=(ListView) findViewById(R.id.listview);	
		// The adapter constructor starts one image-loading thread per product as soon as it is
		// built.
		adapter = new MyAdapter();

		listview.setAdapter(adapter);
		
		try {
		if(jsonObject.getString("PaymentName").equals(null)){
		}else{
			((TextView)findViewById(R.id.address_address)).setText("收货地址:"+jsonObject.getString("Address"));
		}
		((TextView)findViewById(R.id.address_mem)).setText("收货人:"+jsonObject.getString("Name"));
		((TextView)findViewById(R.id.address_mobile)).setText("电话："+jsonObject.getString("Mobile"));
		((TextView)findViewById(R.id.address_Postalcode)).setText("邮编："+jsonObject.getString("Postalcode"));
		((TextView)findViewById(R.id.shop_name)).setText("店名："+jsonObject.getString("ShopName"));
		((TextView)findViewById(R.id.order_pay)).setText("支付方式："+jsonObject.getString("PaymentName"));
		((TextView)findViewById(R.id.sales)).setText("卖家："+jsonObject.getString("ShopID"));
		((TextView)findViewById(R.id.tele)).setText("电话："+jsonObject.getString("shopPhone"));
		((TextView)findViewById(R.id.order_number)).setText("订单号："+jsonObject.getString("OrderNumber"));
		((TextView)findViewById(R.id.order_time)).setText("订单时间："+jsonObject.getString("CreateTime").replace("/", "-"));
		((TextView)findViewById(R.id.order_words)).setText("订单留言："+jsonObject.getString("ClientToSellerMsg"));
		// Shows the amount still due; when it equals zero by BigDecimal comparison the already
		// paid amount is shown instead, e.g. ShouldPayPrice 0 and AlreadPayPrice 38.5 give
		// "38.50".
		Double price1=jsonObject.getDouble("ShouldPayPrice");
		BigDecimal data1 = new BigDecimal(price1);  
		BigDecimal data2 = new BigDecimal(0.00);  
		if (data1.compareTo(data2) == 0) {
			price1=jsonObject.getDouble("AlreadPayPrice");
		}
		((TextView)findViewById(R.id.order_price)).setText("实付款：￥"+new DecimalFormat("0.00").format(price1));
		double price2=0.00;
		for (int i = 0; i < jsonObject.getJSONArray("ProductList").length(); i++) {
			price2+=jsonObject.getJSONArray("ProductList").getJSONObject(i).getDouble("ShopPrice") 
					*jsonObject.getJSONArray("ProductList").getJSONObject(i).getDouble("BuyNumber");				
		}
		double price3=jsonObject.getDouble("ProductPrice") - price2;
		((TextView)findViewById(R.id.order_ems)).setText("运费：￥"+new DecimalFormat("0.00").format(jsonObject.getDouble("DispatchPrice")));
		
		
		
		// Order number and guid are stored last, so a JSONException on any earlier lookup leaves
		// them unset; the button listeners read them only when clicked.
		OrderNumber =jsonObject.getString("OrderNumber");
		guid = jsonObject.getString("Guid");
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Unpaid order: shows the cancel button, and the pay button unless PaymentName starts with the
	 * offline-payment prefix.
	 */
	public void delOrPay(){
		((Button)findViewById(R.id.close)).setVisibility(View.VISIBLE);
		try {
			if (!jsonObject.getString("PaymentName").startsWith("线下")) {
				((Button)findViewById(R.id.pay)).setVisibility(View.VISIBLE);
			}
		} catch (JSONException e1) {			
			e1.printStackTrace();
		}
	
						
		((Button)findViewById(R.id.close)).setOnClickListener(new OnClickListener() {									
			@Override
			public void onClick(View v) {
				

				 // Cancel asks for confirmation in a popup at the bottom of the screen before any
				 // request is sent.
				 View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.del_order, null);  
				 view.getBackground().setAlpha(200);
				 
				final PopupWindow window=new PopupWindow(
							view,LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

				window.setBackgroundDrawable(new BitmapDrawable());  

				window.setFocusable(true);	
					
				window.showAtLocation((View) findViewById(R.id.order_info), Gravity.BOTTOM, 0, 0);
						
				Button ok =(Button)view.findViewById(R.id.ok);
				ok.setOnClickListener(new OnClickListener() {							
					@Override
					public void onClick(View v) {
						window.dismiss();
						new Thread(){
							public void run(){
								
								// Cancel request goes to OrderUpdate with the order guid; the
								// "return" field travels as message 2 to the handler, which
								// decides success.
								StringBuffer result=httpget.getArray("/api/order/OrderUpdate/"+guid);	 								
								try {
									Message msg1 = Message.obtain();
									msg1.obj =new JSONObject(result.toString()).getString("return");
							         msg1.what = 2;
							         handler.sendMessage(msg1);
								} catch (JSONException e) {
									
									e.printStackTrace();
								}		
							}
						}.start();						
					}
				});
				
				
				Button no =(Button)view.findViewById(R.id.no);	
				no.setOnClickListener(new OnClickListener() {		
					@Override
					public void onClick(View v) {
						window.dismiss();							
					}
				});
			}
		});
				
		((Button)findViewById(R.id.pay)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderInfo.this,ModePayment.class);
				intent.putExtra("OrderNumber", OrderNumber);
				// Strips the five-character label prefix from the shown total, e.g. "实付款：￥12.50"
				// becomes "12.50", and passes the bare amount to the payment screen.
				intent.putExtra("payNumber", ((TextView)findViewById(R.id.order_price)).getText().toString().substring(5));
				startActivity(intent);				
			}
		});
}

	/**
	 * Shipped order: turns the pay button into a confirm-receipt action that opens ConfirmGoods
	 * for a result, passing the shown amount, guid and order number.
	 */
	public void receiveGoods() {//待收货
		((Button)findViewById(R.id.pay)).setVisibility(View.VISIBLE);
	((Button)findViewById(R.id.pay)).setText("确认收货");
	((Button)findViewById(R.id.pay)).setOnClickListener(new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Intent intent=new Intent(getApplicationContext(),ConfirmGoods.class);
			intent.putExtra("price", ((TextView)findViewById(R.id.order_price)).getText().toString().substring(5));
			intent.putExtra("guid", guid);
			intent.putExtra("OrderNumber", OrderNumber);
			// Request code 0; onActivityResult acts only on the result code, so every child screen
			// started here is handled alike.
			startActivityForResult(intent, 0);
		}
	});
}
	
	/**
	 * Awaiting shipment: with no refund yet (the string "null", which getString gives for a JSON
	 * null) the pay button requests a refund; status "0" or "2" hides the button row and shows a
	 * refund note instead.
	 */
	public void RefundMoney() {//未发货
		((Button)findViewById(R.id.pay)).setVisibility(View.VISIBLE);
		
		// Refund requests go to ReturnMoney with the order guid, shop id and shown amount; other
		// RefundStatus values fall to the branch below.
		if(RefundStatus.equals("null")){//退款状态申请退款
			
		((Button)findViewById(R.id.pay)).setText("申请退款");
		
		((Button)findViewById(R.id.pay)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Intent intent=new Intent(getApplicationContext(),ReturnMoney.class);
					intent.putExtra("OrderID", jsonObject.getString("Guid"));
					intent.putExtra("ShopID", jsonObject.getString("ShopID"));
					intent.putExtra("BuyPrice", ((TextView)findViewById(R.id.order_price)).getText().toString().substring(5));
					startActivityForResult(intent, 0);
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
		});
		}else{
			if(RefundStatus.equals("0")){
				((LinearLayout)findViewById(R.id.linearLayout1)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.refund_money)).setVisibility(View.VISIBLE);
			}else if(RefundStatus.equals("2")){
				((LinearLayout)findViewById(R.id.linearLayout1)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.refund_money)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.refund_money)).setText("卖家拒绝退款");
				
			}
			
			
		}
		
}
	
/**
 * Shipped order: with no refund yet the close button asks for a return through ReturnGoods; status
 * "0" relabels it as a return in progress and "2" hides it.
 */
public void RefundGoods() {//已发货
	((Button)findViewById(R.id.close)).setVisibility(View.VISIBLE);

		if(RefundStatus.equals("null")){//退款状态申请退货
			
	((Button)findViewById(R.id.close)).setText("申请退货");	

	((Button)findViewById(R.id.close)).setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				Intent intent=new Intent(getApplicationContext(),ReturnGoods.class);
				intent.putExtra("OrderID", jsonObject.getString("Guid"));
				intent.putExtra("ShopID", jsonObject.getString("ShopID"));
				intent.putExtra("BuyPrice", ((TextView)findViewById(R.id.order_price)).getText().toString().substring(5));
				startActivityForResult(intent, 0);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
	});
		}else{
			if(RefundStatus.equals("0")){
				((Button)findViewById(R.id.close)).setText("正在退货");	
			}else if(RefundStatus.equals("2")){
				((Button)findViewById(R.id.close)).setVisibility(View.GONE);				
			}	
		}
}

/**
 * Completed order: the close button opens logistics tracking with the carrier code and shipment
 * number, and the pay button offers a review only while IsBuyComment is 0.
 */
public void MyEvaluation() {//交易成功
	((Button)findViewById(R.id.close)).setVisibility(View.VISIBLE);
	((Button)findViewById(R.id.close)).setText("查看物流");
	((Button)findViewById(R.id.close)).setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				Intent intent=new Intent(getApplicationContext(),WebActivity.class);
				intent.putExtra("code", jsonObject.getString("LogisticsCompanyCode"));
				intent.putExtra("id", jsonObject.getString("ShipmentNumber"));
				startActivity(intent);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
	});
	if(IsBuyComment==0){
		((Button)findViewById(R.id.pay)).setVisibility(View.VISIBLE);
		((Button)findViewById(R.id.pay)).setText("我要评价");
		((Button)findViewById(R.id.pay)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(),MyEvaluation.class);
				// The review screen receives the whole order and its product list as JSON strings
				// instead of parsed objects.
				intent.putExtra("object", jsonObject.toString());
				intent.putExtra("array", ProductList.toString());
				startActivityForResult(intent, 0);
			}
		});
	}
		
	
	
}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 from any child screen means the order changed, so this screen forwards
		// code 1 to its caller and closes.
		if(resultCode==1){
			setResult(1, getIntent());
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Lists the order's products; bm holds one bitmap slot per product, null until a picture
	 * arrives from the local store or the network.
	 */
	class MyAdapter extends BaseAdapter {
		private  ArrayList<Bitmap> bm =new ArrayList<Bitmap>();//商品图片
		
		public MyAdapter(){
			for (int i = 0; i < ProductList.length(); i++) {	
				 // A null placeholder is added before loading starts, so the set call in the
				 // loader always finds its slot.
				 bm.add(null);
				 
				 addbm(i);
			}
		}
		
		private void addbm(final int position){
			//查询本地图片
			new Thread(){
				public void run(){
					try {
						String path = ProductList.getJSONObject(position).getString("ProductImg");
						Bitmap photo=database.imgQuery("proimage", path);	
						// Stores the picture only while the list still has a slot for this
						// position; otherwise the fetched bitmap is recycled at once.
						if (bm.size() > position) {
							if(photo !=null){	
								 bm.set(position,photo);
								 Message msg1 = Message.obtain();
								 msg1.what = 3;
								 handler.sendMessage(msg1);								
							}else{
								//从网上下载图片
								 bmdown(position);
							}
						}else{
							if(photo !=null&&!photo.isRecycled()){//回收
								 photo.recycle();
							}
					}		 			
					} catch (JSONException e) {
						e.printStackTrace();
					}
				 }
				}.start();
		}
			
		private void bmdown(final int position){
			new Thread(){
				public void run(){
					try {
						String path = ProductList.getJSONObject(position).getString("ProductImg");
						Bitmap temp = httpget.getImage(path);
						if(temp !=null&&bm.size()>position){
							//尺寸调整								
							float bmwidth = (float)temp.getWidth();
							float bmheight = (float)temp.getHeight();
							Matrix matrix = new Matrix();
							// Width and height are scaled separately to 150 px, so the aspect
							// ratio is not kept; e.g. a 300x600 picture gets factors 0.5 and 0.25
							// and ends 150x150.
							float scalewidth =(float) 150 / bmwidth;
							float scaleheight =(float) 150 / bmheight;
							matrix.postScale(scalewidth, scaleheight);
							
							Bitmap lphoto = Bitmap.createBitmap(temp, 0, 0, (int)bmwidth, (int)bmheight, matrix, true);
							
							// The list is updated and redrawn before the local store insert, so
							// the picture shows without waiting for the write.
							bm.set(position,lphoto);									
							Message msg1 = Message.obtain();
							msg1.what = 3;
							handler.sendMessage(msg1);
							//写入本地图像库
							database.imgInsert("proimage",path, lphoto);
						}else{
							// A failed download or a missing slot leaves nothing to show; a
							// downloaded bitmap is recycled.
							if(temp !=null&&!temp.isRecycled()){//回收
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
		public Object getItem(int position) {
		
			return null;
		}

		@Override
		public long getItemId(int position) {
			
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated only when no recycled view is given, so every field below must
				// be set on each call.
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.search_item, parent,false);
			}
			TextView textView1=(TextView)convertView.findViewById(R.id.textView1);
			TextView textView2=(TextView)convertView.findViewById(R.id.textView2);
			TextView textView3=(TextView)convertView.findViewById(R.id.textView3);
			try {
				textView1.setText(ProductList.getJSONObject(position).getString("ProductName"));
				textView2.setTextColor(0xff888888);
				textView2.setTextSize(12);
				// Semicolons and "&nbsp" in the specification become spaces, e.g. "Red;XL" shows
				// as "Red XL".
				textView2.setText(ProductList.getJSONObject(position).getString("SpecificationName").replace(";", " ").replace("&nbsp", " "));
				// Shows the unit price with two decimals and the quantity, e.g. ShopPrice 10 and
				// BuyNumber 3 give "订单金额  ￥10.00  x3".
				textView3.setText("订单金额  ￥"+new DecimalFormat("0.00").format(ProductList.getJSONObject(position).getDouble("ShopPrice"))+"  x"+ProductList.getJSONObject(position).getString("BuyNumber"));
			} catch (JSONException e) {			
				e.printStackTrace();
			}
			
			
			
			
			ImageView imageview =(ImageView) convertView.findViewById(R.id.imageView1);
			boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("isdown_img",false); 
			// When the "isdown_img" preference is true the placeholder is always shown, even if a
			// picture has been loaded.
			if(!isdown_img){
				if(bm.get(position)!=null){
					imageview.setImageBitmap(bm.get(position));
				}else{
					imageview.setImageResource(R.drawable.product_details_bg);
				}
			}else{
				imageview.setImageResource(R.drawable.product_details_bg);
			}
			
			
			return convertView;
		}

	}

}
