/*
 * Walks the region tree one level at a time. getData loads the children of a parent code from
 * /api/region/<code>, and the handler replaces the codes and names lists that the rows index. Each
 * pick appends its name to area and moves one level down, until a pick at level 2, or any pick
 * when tag is "1". That pick returns result 1 with its code as "id" and the joined names as
 * "name".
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
 * 选择地区: tag "1" 只选省份, 否则依次选省、市、区
 */
public class DeliveryProvince extends Activity {

	private HttpConn httpget = new HttpConn();
	private ListView listview;
	private ArrayList<String> codes = new ArrayList<String>();
	private ArrayList<String> names = new ArrayList<String>();
	private String tag;
	private String area = "";// 已选的地区名, 逗号分隔
	private int level = 0;// 0 省, 1 市, 2 区
	private String[] titles = { "选择省份", "选择城市", "选择区县" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_menu);
		tag = getIntent().getStringExtra("tag");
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
				// Example: picking A, then B, leaves area "A,B," and level 2. The next tap on C
				// then returns name "A,B,C" with C's code.
				if ("1".equals(tag) || level == 2) {
					Intent it = new Intent();
					it.putExtra("id", codes.get(position));
					it.putExtra("name", area + names.get(position));
					setResult(1, it);
					finish();
				} else {
					area += names.get(position) + ",";
					level++;
					getData(codes.get(position));
				}
			}
		});
		// Parent "0" is the request made at level 0, which is titled for provinces.
		getData("0");
	}

	private void getData(final String parent) {
		((TextView) findViewById(R.id.title)).setText(titles[level]);
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray("/api/region/" + parent);
				try {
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

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			JSONArray data = (JSONArray) msg.obj;
			// Both lists are cleared together so codes and names stay paired by position.
			codes.clear();
			names.clear();
			try {
				for (int i = 0; i < data.length(); i++) {
					codes.add(data.getJSONObject(i).getString("Code"));
					names.add(data.getJSONObject(i).getString("Name"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			listview.setAdapter(new ArrayAdapter<String>(DeliveryProvince.this, R.layout.listitem, names));
			super.handleMessage(msg);
		}
	};
}
