/*
 * Binds an account form whose two region rows open province and city pickers and show their picks.
 * Tapping the first row starts DeliveryProvince with tag 1; its reply, result code 1, fills the
 * province label, stores its id and resets the city label. The second row then starts DeliveryCity
 * with that id, and its reply, result code 2, fills the city label.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class EditAccount extends Activity
{
	private EditText edittext1;
	private EditText edittext2;
	private EditText edittext3;
	private RelativeLayout relativalayout1;
	private RelativeLayout relativalayout2;
	private TextView textView1;
	private TextView textView2;
	/**
	 * Id of the chosen province, set by onActivityResult and passed to the city picker.
	 */
	private String id;
	private String Name;
	private String BankCard;
	private String Phone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_account);
		inint();
	}

	private void inint()
	{
		//控件绑定
				edittext1 = (EditText) findViewById(R.id.edittext1);
				edittext2 = (EditText) findViewById(R.id.edittext2);
				edittext3 = (EditText) findViewById(R.id.edittext3);
				relativalayout1 = (RelativeLayout) findViewById(R.id.relativalayout1);
				relativalayout2 = (RelativeLayout) findViewById(R.id.relativalayout2);
				textView1 = (TextView) findViewById(R.id.textView1);
				textView2 = (TextView) findViewById(R.id.textView2);
				// These copies are read once when the layout is bound, so they hold the initial
				// field contents, not later edits.
				Name = edittext1.getText().toString();
				BankCard = edittext2.getText().toString();
				Phone = edittext3.getText().toString();
				
				//监听
				((LinearLayout) findViewById(R.id.back)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				
				
				relativalayout1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent=new Intent(getApplication(), DeliveryProvince.class);
						intent.putExtra("tag", "1");
						// Request code 0 is shared with the city picker; onActivityResult tells
						// the replies apart by result code alone.
						startActivityForResult(intent, 0);
					}
				});
				
				
				relativalayout2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// endsWith is called on the literal, so the city picker is refused while
						// the label still shows the 省份 placeholder or any ending of it.
						if ("省份".endsWith(textView1.getText().toString()))
						{
							Toast.makeText(getApplicationContext(), "请先选择省份", Toast.LENGTH_LONG).show();
						}else {
							Intent intent=new Intent(getApplication(), DeliveryCity.class);
							intent.putExtra("tag", "1");
							intent.putExtra("id", id);
							startActivityForResult(intent, 0);
						}
					}
				});
				
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (resultCode) {
		case 1:
			// Commas in the returned name are stripped before display.
			textView1.setText(data.getStringExtra("name").replace(",", ""));
			id=data.getStringExtra("id");
			// A new province makes any earlier city choice stale, so the label goes back to its
			// placeholder.
			textView2.setText("城市");
			break;
		case 2:
			textView2.setText(data.getStringExtra("name").replace(",", ""));
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
