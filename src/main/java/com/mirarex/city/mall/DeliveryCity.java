/*
 * Shows the cities under one province. The province id from the "id" extra selects
 * /api/region/<id>, which is fetched on a worker thread, and the handler turns the reply into the
 * list of city names. Picking a city returns result 2 with only its name and closes the screen.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirarex.city.mall.util.HttpConn;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 选择城市: 所选省份(id)下的城市
 */
public class DeliveryCity extends Activity {

	private HttpConn httpget = new HttpConn();
	private ListView listview;
	/**
	 * Row positions index this list directly, so its order must match the adapter built from it.
	 */
	private ArrayList<String> names = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_menu);
		((TextView) findViewById(R.id.title)).setText("选择城市");
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent it = new Intent();
				it.putExtra("name", names.get(position));
				setResult(2, it);
				finish();
			}
		});
		final String id = getIntent().getStringExtra("id");
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray("/api/region/" + id);
				try {
					// A reply without a Data array is only logged. The list then never gets an
					// adapter and stays empty.
					JSONArray data = new JSONObject(result.toString()).getJSONArray("Data");
					Message msg = Message.obtain();
					msg.obj = data;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Assigned at construction, before onCreate starts the thread, so the worker never sees it as
	 * null. It is bound to the main thread, where the adapter is built.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			JSONArray data = (JSONArray) msg.obj;
			try {
				for (int i = 0; i < data.length(); i++) {
					names.add(data.getJSONObject(i).getString("Name"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listview.setAdapter(new ArrayAdapter<String>(DeliveryCity.this, R.layout.listitem, names));
			super.handleMessage(msg);
		}
	};
}
