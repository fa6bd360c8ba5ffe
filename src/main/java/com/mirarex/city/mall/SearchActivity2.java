/*
 * Shop search: the text typed goes to SearchResult2 as "searchstr"; "shops" switches back to the
 * product search (SearchActivity).
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

public class SearchActivity2 extends Activity {

	private AutoCompleteTextView edittext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		initLayout();
	}

	public void initLayout() {
		//切换至商品界面
		TextView shops = (TextView) findViewById(R.id.shops);
		// The layout is shared with the product search, so relabelling this view turns it into the
		// switch back to products.
		shops.setText("商品");
		shops.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), SearchActivity.class));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				// Finishing after the fade means switching back and forth replaces this screen
				// instead of stacking search screens.
				finish();
			}
		});

		//搜索入口
		edittext = (AutoCompleteTextView) findViewById(R.id.input);
		findViewById(R.id.ll_search).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden through the search button's window token before the
				// result screen opens.
				imm.hideSoftInputFromWindow(findViewById(R.id.ll_search).getWindowToken(), 0);
				//跳转至店铺列表界面
				Intent it = new Intent(getApplicationContext(), SearchResult2.class);
				// The typed text is sent as it stands, so an empty field sends an empty string;
				// this screen stays open beneath the results.
				it.putExtra("searchstr", edittext.getText().toString());
				startActivity(it);
			}
		});
	}
}
