/*
 * Shows the user registration agreement: the title starts as a fixed label, a worker thread
 * fetches "/api/agreement", and only when its "return" field is "200" does the JSON go to the
 * main-thread handler, which fills the title and body from its "Title" and "Content" fields.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirarex.city.mall.util.HttpConn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册协议
 */
public class UserAgreement extends Activity {
	private HttpConn httpget = new HttpConn();
	private TextView title, content;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// optString gives an empty string for a missing field, so a reply without Title
				// blanks the label.
				JSONObject json = (JSONObject) msg.obj;
				title.setText(json.optString("Title"));
				content.setText(json.optString("Content"));
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_agreement);
		title = (TextView) findViewById(R.id.title);
		content = (TextView) findViewById(R.id.content);
		title.setText("用户注册协议");
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray("/api/agreement");
				try {
					JSONObject json = new JSONObject(result.toString());
					// Any other code or a parse failure sends nothing, leaving the fixed title and
					// empty content.
					if (json.getString("return").equals("200")) {
						Message msg = Message.obtain();
						msg.obj = json;
						msg.what = 1;
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
