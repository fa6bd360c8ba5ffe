/*
 * Shows the stored member name and fetches the account balance, then routes each menu row to its
 * screen. getData requests /api/account/<name> on a worker thread and posts
 * AccoutInfo.AdvancePayment as a Double to the handler, which formats it on the main thread. The
 * shared listener mylistener picks the target by view id; the five order entries all open OrderAll
 * with a different "type" and "title". The bottom bar goes to the home tab, the physical-shops
 * tab, or the cart after a login check.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirarex.city.mall.util.HttpConn;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 我的商城
 */
public class MallActivity extends Activity {

	private HttpConn httpget = new HttpConn();
	private TextView username, money;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mall);
		// An empty string when no member name is stored, and it goes into the account path as it
		// is.
		name = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", "");
		username = (TextView) findViewById(R.id.username);
		money = (TextView) findViewById(R.id.money);
		username.setText(name);

		((TextView) findViewById(R.id.set)).setOnClickListener(mylistener);
		((RelativeLayout) findViewById(R.id.relativeLayout2)).setOnClickListener(mylistener);
		((LinearLayout) findViewById(R.id.linearLayout1)).setOnClickListener(mylistener);
		((LinearLayout) findViewById(R.id.linearLayout2)).setOnClickListener(mylistener);
		((LinearLayout) findViewById(R.id.linearLayout3)).setOnClickListener(mylistener);
		((LinearLayout) findViewById(R.id.linearLayout4)).setOnClickListener(mylistener);
		((RelativeLayout) findViewById(R.id.My_wallet)).setOnClickListener(mylistener);
		((RelativeLayout) findViewById(R.id.relativeLayout3)).setOnClickListener(mylistener);
		((RelativeLayout) findViewById(R.id.relativeLayout4)).setOnClickListener(mylistener);
		((RelativeLayout) findViewById(R.id.relativeLayout5)).setOnClickListener(mylistener);
		((RelativeLayout) findViewById(R.id.relativeLayout6)).setOnClickListener(mylistener);
		initLayout();
		getData();
	}

	// 余额
	private void getData() {
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray("/api/account/" + name);
				try {
					// A reply without AccoutInfo or AdvancePayment is only logged, and the balance
					// text keeps its layout value.
					Double AdvancePayment = new JSONObject(result.toString())
							.getJSONObject("AccoutInfo").getDouble("AdvancePayment");
					Message msg = Message.obtain();
					msg.obj = AdvancePayment;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Only getData posts here, so msg.what is not checked.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The pattern "0.00" always gives two decimals, so 12.5 shows as ￥12.50 and 3 as
			// ￥3.00.
			money.setText("￥" + new DecimalFormat("0.00").format(msg.obj));
			super.handleMessage(msg);
		}
	};

	/**
	 * Shared by every row registered in onCreate. Each case only builds the intent, and the single
	 * startActivity after the switch launches it.
	 */
	View.OnClickListener mylistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.set:// 设置
				intent = new Intent(getApplicationContext(), Setting.class);
				break;
			case R.id.relativeLayout2:// 全部订单
				intent = new Intent(getApplicationContext(), OrderAll.class);
				// OrderAll receives its order filter as the string "type"; the five entries send
				// "0", "1", "2", "3" and "8".
				intent.putExtra("type", "0");
				intent.putExtra("title", "全部订单");
				break;
			case R.id.linearLayout1:// 待付款
				intent = new Intent(getApplicationContext(), OrderAll.class);
				intent.putExtra("type", "1");
				intent.putExtra("title", "待付款订单");
				break;
			case R.id.linearLayout2:// 待发货
				intent = new Intent(getApplicationContext(), OrderAll.class);
				intent.putExtra("type", "2");
				intent.putExtra("title", "待发货订单");
				break;
			case R.id.linearLayout3:// 待收货
				intent = new Intent(getApplicationContext(), OrderAll.class);
				intent.putExtra("type", "3");
				intent.putExtra("title", "待收货订单");
				break;
			case R.id.linearLayout4:// 待评价
				intent = new Intent(getApplicationContext(), OrderAll.class);
				intent.putExtra("type", "8");
				intent.putExtra("title", "待评价订单");
				break;
			case R.id.My_wallet:// 提现
				intent = new Intent(getApplicationContext(), WithDrawl.class);
				break;
			case R.id.relativeLayout6:// 提现账户
				intent = new Intent(getApplicationContext(), EditAccount.class);
				break;
			case R.id.relativeLayout3:// 我的收藏
				intent = new Intent(getApplicationContext(), Collect.class);
				break;
			case R.id.relativeLayout4:// 收货地址
				intent = new Intent(getApplicationContext(), DeliveryAddress.class);
				break;
			case R.id.relativeLayout5:// 账号安全
				intent = new Intent(getApplicationContext(), SafeManager.class);
				break;
			}
			startActivity(intent);
		}
	};

	private void initLayout() {
		ImageButton btn1 = (ImageButton) findViewById(R.id.imagebutton1);
		btn1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// On this screen imagebutton1 is the home tab and imagebutton2 the physical-shops
				// tab, unlike the mapping of these ids on the other tabs.
				startActivity(new Intent(getApplicationContext(),
						MainActivity.class));
				// The fade is applied right after each startActivity so it replaces the default
				// transition.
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
				// The cart needs a login. Without the islogin flag, UserLogin opens instead with
				// an empty "cart" extra.
				boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
				if (islogin) {
					startActivity(new Intent(getApplicationContext(),
							CartActivity2.class));
				} else {
					Intent it = new Intent(getApplicationContext(), UserLogin.class);
					it.putExtra("cart", "");
					startActivity(it);
				}
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});
		TextView cartnum = (TextView) findViewById(R.id.num);
		// The badge reflects HttpConn.cartNum when the layout is built and is hidden for zero or
		// less.
		if (HttpConn.cartNum <= 0) {
			cartnum.setVisibility(View.GONE);
		} else {
			cartnum.setText(HttpConn.cartNum + "");
			cartnum.setVisibility(View.VISIBLE);
		}
	}
}
