/*
 * Asks the user to confirm receipt of one order: the order number and amount paid arrive as intent
 * extras, and confirming sends GET /api/order/ConfirmGoods/<guid> on a worker thread. The worker
 * posts the server's "return" code to the handler. On "200" the handler returns result 1 with the
 * launching intent and closes the screen. Cancel closes the screen with no result set.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmGoods extends Activity {

	private HttpConn httpget = new HttpConn();
	private String price;//实付款
	private String guid;//订单guid
	private String OrderNumber;//订单号

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may show
	 * toasts and call finish().
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj.equals("200")) {
					Toast.makeText(getApplicationContext(), "确认收货成功", Toast.LENGTH_SHORT).show();
					setResult(1, getIntent());
					finish();
				} else {
					Toast.makeText(getApplicationContext(), "确认收货失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_goods);

		price = getIntent().getStringExtra("price");
		guid = getIntent().getStringExtra("guid");
		OrderNumber = getIntent().getStringExtra("OrderNumber");

		((TextView) findViewById(R.id.textView1)).setText("订单号：" + OrderNumber);
		((TextView) findViewById(R.id.textView2)).setText("实付款：￥" + price);

		((Button) findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((Button) findViewById(R.id.sure)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new Thread() {
					public void run() {
						StringBuffer result = httpget.getArray("/api/order/ConfirmGoods/" + guid);
						try {
							Message msg = Message.obtain();
							// Only the "return" string is forwarded. If the reply has no such key,
							// nothing is posted and the screen stays open without a message.
							msg.obj = new JSONObject(result.toString()).getString("return");
							msg.what = 1;
							handler.sendMessage(msg);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		});
	}
}
