/*
 * Adds a delivery address for the logged-in member. The region field is filled only by a pick in
 * DeliveryProvince, whose result 1 supplies both the display text and the code kept in
 * Addresscode. Save first runs check(), which copies the inputs into fields. Only then does a
 * worker thread send them URL-encoded to /api/address/add. The handler treats a "201" reply as
 * success and returns result 3, which makes DeliveryAddress reload its list.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryEdit extends Activity {

	private String name;
	private String mobile;
	private String address;
	private String code;
	private String email;
	private String Addresscode;
	private HttpConn http=new HttpConn();
	Handler handler=new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					if (msg.obj.equals("201")){
						Toast.makeText(getApplicationContext(), "添加成功", Toast.LENGTH_SHORT).show();
						// setResult must come before finish() for result 3 to reach
						// DeliveryAddress.
						setResult(3,getIntent());
						finish();
					}else
						Toast.makeText(getApplicationContext(), "添加失败", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_edit);
		initLayout();
	}
	public void initLayout(){
		((TextView) findViewById(R.id.ecity)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Started without a "tag" extra, so DeliveryProvince walks through province, city
				// and district before returning.
				startActivityForResult(new Intent(getApplicationContext(),DeliveryProvince.class),0);
			}
		});
		((LinearLayout)findViewById(R.id.back)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		findViewById(R.id.save).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (check()) {
					new Thread(){
						public void run() {
							// Obtained before the request so that either exception can still post
							// it with what 0, which the handler ignores.
							Message msg=Message.obtain();
							try {
								StringBuffer result=http.getArray("/api/address/add?NAME="+URLEncoder.encode(name, "UTF-8")+"&Email="+URLEncoder.encode(email, "UTF-8")+"&AddressValue="+URLEncoder.encode(((TextView)findViewById(R.id.ecity)).getText().toString(), "UTF-8")+
										"&Address="+URLEncoder.encode(address, "UTF-8")+"&Mobile="+URLEncoder.encode(mobile, "UTF-8")+"&Postalcode="+URLEncoder.encode(code, "UTF-8")+
										"&Addresscode="+URLEncoder.encode(Addresscode, "UTF-8")+"&MemLoginID="+URLEncoder.encode(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("name", ""), "UTF-8"));
								msg.obj= new JSONObject(result.toString()).getString("return");
								msg.what=1;
							} catch (JSONException e) {
								msg.what=0;
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								msg.what=0;
								e.printStackTrace();
							}
							handler.sendMessage(msg);
						};
					}.start();
				}
			}
		});
	}
	/**
	 * Rules are tried in order and only the first failure gets a toast. First come the required
	 * name, mobile, street address and region, then the mobile number. The email may be empty but
	 * must match the pattern if given. Last, the name must be 2 to 4 characters in the range 一 to
	 * 龥. For example, a two-character Chinese name with a valid mobile and no email returns true.
	 */
	protected boolean check() {
		boolean b=false;
		String email_zhengze = "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";
		name=((EditText)findViewById(R.id.ename)).getText().toString();
		mobile=((EditText)findViewById(R.id.emobile)).getText().toString();
		address=((EditText)findViewById(R.id.eaddress)).getText().toString();
		code=((EditText)findViewById(R.id.ecode)).getText().toString();
		email=((EditText)findViewById(R.id.eemail)).getText().toString();
		if (name.length()>0&&mobile.length()>0&&address.length()>0&&(((TextView)findViewById(R.id.ecity)).getText().toString().length()>0)) {
			if (isMobileNO(mobile)) {
				if (email.length()>0&&!email.matches(email_zhengze)) {
					Toast.makeText(getApplicationContext(), "请输入正确的邮箱", Toast.LENGTH_SHORT).show();
				}else {
					if (!name.matches("^[一-龥]{2,4}$")) {
						Toast.makeText(getApplicationContext(),"收货姓名必须为2-4个字的汉字", Toast.LENGTH_SHORT).show();
					} else b=true;
				}
			}else
				Toast.makeText(getApplicationContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show();
		} else
			Toast.makeText(getApplicationContext(), "请输入必填信息", Toast.LENGTH_SHORT).show();
		return b;
	}

	// A mobile number as BindingPhone checks it.
	public static boolean isMobileNO(String mobiles) {
		return BindingPhone.isMobileNO(mobiles);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 1 comes from DeliveryProvince. Backing out of it sets no result, so the earlier
		// region text and code stay.
		if (resultCode==1) {
			Addresscode=data.getStringExtra("id");
			((TextView)findViewById(R.id.ecity)).setText(data.getStringExtra("name"));
		}
	}
}
