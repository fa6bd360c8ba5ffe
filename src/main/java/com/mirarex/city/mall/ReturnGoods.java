/*
 * Collects a return-and-refund request for one order. The request holds a refund amount no greater
 * than the purchase price, an explanation, the trade password, and, when the received toggle is
 * on, a logistics company and tracking number. Submission is two server round trips chained
 * through handler: the button's worker thread verifies the trade password (what 2), and only a
 * "200" reply leads handler to validate the form and start a second thread that posts the refund
 * (what 1). Order, shop and price come from Intent extras; the account name and stored trade
 * password come from default shared preferences. The final reply opens PayFinished or shows a
 * toast, then sets result code 1 and finishes.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnGoods extends Activity{

	//交易密码
	private String PayPW;
	private EditText ed_pw;
	private EditText ed_number;
	private EditText ed_kuaidi;
	private EditText ed_price;
	private EditText ed_explain;
	private String OrderID;
	private HttpConn httpget=new HttpConn();
	private String BuyPrice;
	private String ShopID;
	private String name;
	/**
	 * Flipped by tapping the img toggle; when true the two logistics fields become mandatory
	 * before a refund is posted.
	 */
	private Boolean isReceived=false;
	/**
	 * Recomputed on every what 2 message; true means the logistics rule for the current isReceived
	 * state was met.
	 */
	private Boolean toRefund=false;
	/**
	 * Blocks duplicate refund posts: it is set to false just before the refund thread starts and
	 * never set back in this class, so each screen instance sends at most one refund request.
	 */
	private Boolean clickable=true;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.return_goods);
		
		// An empty stored PayPW means no trade password has been set, and the submit listener
		// stops with a toast before contacting the server. The typed password is verified by the
		// server, not compared with this value.
		PayPW= PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("PayPW", "");
		name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		BuyPrice=getIntent().getStringExtra("BuyPrice");
		OrderID=getIntent().getStringExtra("OrderID");
		ShopID=getIntent().getStringExtra("ShopID");
		
		ed_number=(EditText)findViewById(R.id.ed_number);
		ed_kuaidi=(EditText)findViewById(R.id.ed_kuaidi);
		ed_price=(EditText)findViewById(R.id.ed_price);
		ed_pw=(EditText)findViewById(R.id.ed_pw);
		ed_explain=(EditText)findViewById(R.id.ed_explain);
		
		DecimalFormat df = new DecimalFormat("0.00");
		// BuyPrice must be numeric or parseDouble throws here; a "12.5" price shows the hint
		// 小于等于12.50.
		ed_price.setHint("小于等于"+df.format(Double.parseDouble(getIntent().getStringExtra("BuyPrice"))));

		
		
		Button btn_cancle=(Button)findViewById(R.id.btn_cancle);
		btn_cancle.setOnClickListener(new on_btn_cancle());

		//返回按钮
		((LinearLayout)findViewById(R.id.back)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ReturnGoods.this.finish();
			}
		});

		//菜单按钮
		((LinearLayout)findViewById(R.id.more)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				LayoutInflater mLayoutInflater = LayoutInflater.from(getApplicationContext());
				View popupview = mLayoutInflater.inflate(R.layout.window_short, null);
				final PopupWindow popupWindow = new PopupWindow(popupview, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.setFocusable(true);
				Rect frame = new Rect();
				ReturnGoods.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				int yOffset = (int) (-5+50*ReturnGoods.this.getResources().getDisplayMetrics().density); 
				int width = ReturnGoods.this.getWindowManager().getDefaultDisplay().getWidth();
				int layoutWidth = ((LinearLayout) popupview.findViewById(R.id.linearLayout)).getMeasuredWidth();
				int xPos = (width - layoutWidth) / 2; 
				popupWindow.showAtLocation((View) ReturnGoods.this.findViewById(R.id.return_goods),
						Gravity.TOP, xPos, frame.top + yOffset);

				LinearLayout menu1=(LinearLayout)popupview.findViewById(R.id.menu1);
				LinearLayout menu2=(LinearLayout)popupview.findViewById(R.id.menu2);
				LinearLayout menu3=(LinearLayout)popupview.findViewById(R.id.menu3);
				LinearLayout menu4=(LinearLayout)popupview.findViewById(R.id.menu4);
				
				//首页
				menu1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ReturnGoods.this.startActivity(new Intent(getApplicationContext(), MainActivity.class));
						ReturnGoods.this.finish();
					}
				});
				
				//我的商城
				menu2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if (islogin) {
							ReturnGoods.this.startActivity(new Intent(getApplicationContext(), MallActivity.class));
						}else {
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("mall", "");
							ReturnGoods.this.startActivity(intent);
						}
						ReturnGoods.this.finish();
					}
				});
				
				//购物车
				menu3.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
						if (islogin) {
							ReturnGoods.this.startActivity(new Intent(getApplicationContext(), CartActivity2.class));
						}else {
							Intent intent = new Intent(getApplicationContext(), UserLogin.class);
							intent.putExtra("cart", "");
							ReturnGoods.this.startActivity(intent);
						}
						ReturnGoods.this.finish();
					}
				});
				
				//实体商城
				menu4.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ReturnGoods.this.startActivity(new Intent(getApplicationContext(), EntityshopActivity.class));
						ReturnGoods.this.finish();
					}
				});

			}
		});

		((ImageView)findViewById(R.id.img)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Swaps the on/off drawable in step with isReceived, so the image always reflects
				// whether logistics details will be required.
				if (!isReceived) {
					((ImageView)findViewById(R.id.img)).setImageResource(R.drawable.on);
					isReceived=true;
				} else {
					((ImageView)findViewById(R.id.img)).setImageResource(R.drawable.off);
					isReceived=false;
				}
			}
		});

	}


	/**
	 * Accepts one or more digits, an optional dot, then optional digits: "12", "12." and "12.50"
	 * match, while ".5", "-1" and "1,000" do not. Null and empty input return false before the
	 * regex runs.
	 */
	public static boolean isDecimal(String orgStr) {
		if (null == orgStr || "".equals(orgStr)) {
			return false;
		}
		Pattern pattern = Pattern.compile("[0-9]+\\.?[0-9]*");
		Matcher isNum = pattern.matcher(orgStr);
		if (!isNum.matches()) {
			return false;
		}
		return true;
	}
	/**
	 * Matches digits only; the empty string fails because + needs at least one digit.
	 */
	public static boolean isInteger(String str) {
		if (str == null) {
			return false;
		}
		Pattern pattern = Pattern.compile("[0-9]+");
		return pattern.matcher(str).matches();
	}

	public class on_btn_cancle implements OnClickListener {
		public void onClick(View v) {

			// Only password, amount and explanation are required at this stage; logistics fields
			// are checked later, after the password is verified.
			if (ed_pw.getText().toString().equals("")||
					ed_price.getText().toString().equals("")||
					ed_explain.getText().toString().equals("")) {
				Toast.makeText(getApplicationContext(), "请输入完整信息", Toast.LENGTH_LONG).show();
			}else {
				if (!PayPW.equals("")) {
					new Thread() {

						@Override
						public void run() {
							try {
								// name and the typed password are URL-encoded. A what 2 message is
								// sent only when the reply parses; otherwise the exception is
								// printed and the user gets no response.
								StringBuffer resultpanduan=httpget.postArray("/api/checkequalpaypwd/", "MemLoginID="+URLEncoder.encode(name, "UTF-8")+"&PayPwd="+URLEncoder.encode(ed_pw.getText().toString(), "UTF-8"));
								Message msg = Message.obtain();
								msg.obj =new JSONObject(resultpanduan.toString()).getString("return");
								msg.what = 2;
								handler.sendMessage(msg);
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
					}.start();
				}else {
					Toast.makeText(getApplicationContext(), "请设置交易密码", Toast.LENGTH_SHORT).show();
				}
			}

		}
	}

	/**
	 * Built with the activity on the main thread, so handleMessage runs there and may update
	 * views, show toasts and start activities.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1: {
				// "true" counts as success and opens PayFinished with a "goods" marker extra; any
				// other return shows the already-applied toast. Either way result code 1 with the
				// original Intent is returned to the caller and the screen closes.
				if (msg.obj.toString().equals("true")) {
					Intent intent = new Intent(getApplicationContext(),PayFinished.class);
					intent.putExtra("goods", "goods");
					startActivity(intent);
				}
				else {
					Toast.makeText(getApplicationContext(), "已申请", Toast.LENGTH_SHORT).show();
				}
				setResult(1, getIntent());
				ReturnGoods.this.finish();
				break;
			}
			case 2: {
				if (msg.obj.toString().equals("200")) {
					
					toRefund=false;
					// With goods marked as received, both the company and tracking-number fields
					// must be filled; otherwise no logistics are required.
					if (isReceived) {
						
						if (!ed_kuaidi.getText().toString().equals("")&&
								!ed_number.getText().toString().equals("")) {
							toRefund=true;
						}else {
							Toast.makeText(getApplicationContext(), "请输入物流信息",Toast.LENGTH_LONG).show();
						}
					} else {
						toRefund=true;
					}
					
					if (toRefund) {

						// The amount must match isDecimal (strings that match isInteger also match
						// it) and must parse no larger than BuyPrice, and clickable must still be
						// true. For example, 10.00 against 12.5 passes while 13 fails. &&
						// short-circuits, so parseDouble only sees text the regex accepted, and
						// "12." parses as 12.0.
						if ((isDecimal(ed_price.getText().toString())||isInteger(ed_price.getText().toString()))&&
								Double.parseDouble(ed_price.getText().toString())<=Double.parseDouble(BuyPrice)&&
								clickable
								) {
							clickable=false;
							new Thread() {

								public void run() {

									try {
										// OrderID and ShopID go out unencoded while user-typed
										// text is URL-encoded; ProductGuid, RefundID and RefundImg
										// are fixed at 0 and RefundType at 1. The logistics fields
										// are sent even when empty, as happens when isReceived is
										// off.
										StringBuffer result=httpget.postArray("/api/order/Returnofgoods2", "OrderID="+OrderID+ "&ProductGuid=0" + "&RefundID=0"+
												"&RefundType=1" + "&RefundMoney=" +URLEncoder.encode(ed_price.getText().toString(), "UTF-8")
												+ "&RefundContent="+ URLEncoder.encode(ed_explain.getText().toString(), "UTF-8") +"&RefundImg=0"  + "&MemLoginID=" + URLEncoder.encode(name, "UTF-8")
												+ "&ShopID=" + ShopID
												+"&LogisticName="+URLEncoder.encode(ed_kuaidi.getText().toString(), "UTF-8")
												+"&LogisticNumber="+URLEncoder.encode(ed_number.getText().toString(), "UTF-8"));

										Message msg = Message.obtain();
										msg.obj = new JSONObject(result.toString()).getString("return");
										msg.what = 1;
										handler.sendMessage(msg);
									} catch (JSONException e1) {
										e1.printStackTrace();
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									}


								}
							}.start();
						}else {
							// Also shown when clickable is already false, so another tap after a
							// refund was submitted reports a bad amount instead of posting again.
							Toast.makeText(getApplicationContext(), "请输入正确的退款金额",Toast.LENGTH_LONG).show();
						}
					}
				}else {
					// Any password-check reply other than "200" lands here, and the form is left
					// as typed for another attempt.
					Toast.makeText(getApplicationContext(), "密码错误", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			}
			super.handleMessage(msg);
		}


	};


}
