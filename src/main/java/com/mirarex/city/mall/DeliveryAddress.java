/*
 * Lists the logged-in member's saved delivery addresses and lets the caller pick one. getData
 * fetches /api/address/list on a worker thread for the member name stored in default preferences.
 * The handler swaps the shared array and refreshes MyAdapter, which reads that array on every
 * call. Tapping a row returns result 1 with the row's contact and address fields. The add button
 * opens DeliveryEdit and each row's icon opens DeliveryUpdate; onActivityResult reloads the list
 * on result 2 or 3.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirarex.city.mall.util.HttpConn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryAddress extends Activity {

	private HttpConn httpget = new HttpConn();
	private ListView listview;
	private MyAdapter adapter;
	/**
	 * Starts empty, so the adapter shows zero rows until the first reply arrives. The handler
	 * replaces this array rather than changing it.
	 */
	private JSONArray array = new JSONArray();
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Replacing the reference is enough because getCount and getView read the field on
				// every call; notifyDataSetChanged makes the list call them again.
				array = (JSONArray) msg.obj;
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_address);
		initLayout();
		getData();
	}

	public void initLayout() {
		((LinearLayout) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.delivery_add)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(), DeliveryEdit.class), 0);
			}
		});
		listview = (ListView) findViewById(R.id.listview);
		adapter = new MyAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					JSONObject object = array.getJSONObject(position);
					Intent intent = new Intent();
					intent.putExtra("name", object.getString("NAME"));
					intent.putExtra("mobile", object.getString("Mobile"));
					// Area holds comma-separated names; removing the commas turns "A,B,C" into
					// "ABC", the same form the rows display.
					intent.putExtra("address", object.getString("Area").replace(",", ""));
					intent.putExtra("addresscode", object.getString("AddressCode"));
					intent.putExtra("Postalcode", object.getString("Postalcode"));
					// Result 1 carries the chosen address back to the screen that started this one
					// for a result.
					setResult(1, intent);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void getData() {
		new Thread() {
			public void run() {
				StringBuffer result = httpget.getArray("/api/address/list?MemLoginID="
						+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", ""));
				try {
					Message msg = Message.obtain();
					// A reply without a Data array throws here and is only logged, so the list
					// keeps its previous rows.
					msg.obj = new JSONObject(result.toString()).getJSONArray("Data");
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return array.length();
		}

		@Override
		public Object getItem(int position) {
			return array.opt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused. The three texts and the icon listener below are set
			// again for the new position.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.delivery_item, parent, false);
			}
			try {
				// Final so that the icon listener built below captures this row's data.
				final JSONObject object = array.getJSONObject(position);
				((TextView) convertView.findViewById(R.id.name)).setText((object.getInt("IsDefault") == 1 ? "[默认] " : "") + object.getString("NAME"));
				((TextView) convertView.findViewById(R.id.mobile)).setText(object.getString("Mobile"));
				((TextView) convertView.findViewById(R.id.address)).setText(object.getString("Area").replace(",", ""));
				((ImageView) convertView.findViewById(R.id.image)).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Intent intent = new Intent(getApplicationContext(), DeliveryUpdate.class);
							intent.putExtra("Guid", object.getString("Guid"));
							intent.putExtra("NAME", object.getString("NAME"));
							intent.putExtra("Mobile", object.getString("Mobile"));
							intent.putExtra("ecity", object.getString("AddressValue"));
							intent.putExtra("Address", object.getString("Address"));
							intent.putExtra("AddressCode", object.getString("AddressCode"));
							intent.putExtra("Postalcode", object.getString("Postalcode"));
							intent.putExtra("Email", object.getString("Email"));
							intent.putExtra("IsDefault", object.getInt("IsDefault"));
							startActivityForResult(intent, 0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 2 is also passed on to this screen's own caller. Result 3, which DeliveryEdit
		// returns after a successful add, only triggers a reload.
		if (resultCode == 2) {
			setResult(2);
		}
		if (resultCode == 2 || resultCode == 3) {
			getData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
