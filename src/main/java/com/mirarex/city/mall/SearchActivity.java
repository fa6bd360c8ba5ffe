/*
 * Takes product search text and keeps a search history in the private preference file
 * "search_name". The history is one string under "product_history", newest first, with each entry
 * followed by a comma. initAutoComplete splits it into at most ten suggestions for the input's
 * drop-down and chooses between the clear button and the empty placeholder. The search button
 * saves the text, then opens SearchResult1 and waits for its result. Clearing removes the key, and
 * a result code of 1 rebuilds the screen.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchActivity extends Activity {
	
	private AutoCompleteTextView edittext;
	private AutoCompleteTextView view;
	/**
	 * Set by initAutoComplete; it controls the clear button and whether focusing the input opens
	 * the suggestion list.
	 */
	private Boolean showHistory=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		initLayout();
		initAutoComplete();
	}
	
	public void initLayout(){
		//切换至商家界面
		((TextView)findViewById(R.id.shops)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Switches to the shop search screen with a fade and closes this one, so back does
				// not return here.
				startActivity(new Intent(getApplicationContext(),SearchActivity2.class));
				//设置界面跳转动画
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
				finish();
			}
		});

		//搜索入口
		edittext=(AutoCompleteTextView)findViewById(R.id.input);
		findViewById(R.id.ll_search).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {	
			    //强制隐藏键盘
			    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);   
			    // Hides the soft keyboard before the results screen opens.
			    imm.hideSoftInputFromWindow(findViewById(R.id.ll_search).getWindowToken(), 0);  
				String str=edittext.getText().toString();
				//保存搜索历史记录
				SharedPreferences sp = getSharedPreferences("search_name", Context.MODE_PRIVATE);
				String longhistory = sp.getString("product_history", "");
				// Prepends only if the text plus a comma is not already in the string; e.g.
				// "shoes," with a search for "bag" becomes "bag,shoes,".
				if (!longhistory.contains(str + ",")) {
					StringBuilder sb = new StringBuilder(longhistory);
					sb.insert(0, str + ",");
					sp.edit().putString("product_history", sb.toString()).commit();
				}
				// The input is cleared and the placeholder hidden before leaving, so the screen is
				// ready if it is shown again.
				edittext.setText("");
				//跳转至查询结果列表界面
				if(((LinearLayout)findViewById(R.id.nocontent)).isShown()){
					((LinearLayout)findViewById(R.id.nocontent)).setVisibility(View.GONE);
				}
				Intent it=new Intent(getApplicationContext(),SearchResult1.class);
				it.putExtra("type", "search");
				it.putExtra("shopid", "");
				it.putExtra("searchstr", str);
				it.putExtra("logo", "1");
				// type "search" with an empty shopid asks SearchResult1 for a product search
				// across all shops; request code 0.
				startActivityForResult(it, 0);
			
			}
		});
		
		//清空按钮
		((TextView)findViewById(R.id.clear)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences sp = getSharedPreferences("search_name", Context.MODE_PRIVATE);
				// Removing the key makes later reads fall back to an empty history.
				Editor editor = sp.edit();
				editor.remove("product_history");
				editor.commit();
				((TextView)findViewById(R.id.clear)).setVisibility(View.GONE);
				((LinearLayout)findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void initAutoComplete(){
		SharedPreferences sp = getSharedPreferences("search_name", Context.MODE_PRIVATE);
		String longhistory = sp.getString("product_history", "");
		// split drops trailing empty strings, so "bag,shoes," gives two entries, while an empty
		// history gives one empty entry.
		String[] strlist = longhistory.split(",");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.search_history, strlist);
		for (int i = 0; i < strlist.length; i++) {
			if(strlist[i]!="") showHistory=true;
		}
		if(showHistory){
			//显示“清空”按钮
			((TextView)findViewById(R.id.clear)).setVisibility(View.VISIBLE);
		}else{
			//搜索历史为空
			((LinearLayout)findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
		}
		// 只保留最近的10条的历史记录
		if (strlist.length > 10) {
			// Keeps the first ten entries, which are the newest, because new searches are inserted
			// at the front.
			String[] newStrlist = new String[10];
			System.arraycopy(strlist, 0, newStrlist, 0, 10);
			adapter = new ArrayAdapter<String>(this, R.layout.search_history, newStrlist);
		}
		edittext.setAdapter(adapter);
		// Suggestions normally appear only after typing; this shows the whole history as soon as
		// the input gains focus.
		edittext.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// 获得焦点且有历史记录时显示下拉框
				view = (AutoCompleteTextView) v;
				if(hasFocus && showHistory){
					view.showDropDown();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back always lands on MainActivity before this screen finishes.
		startActivity(new Intent(getApplicationContext(),MainActivity.class));
		super.onBackPressed();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 from SearchResult1 restarts this activity, so onCreate reads the saved
		// history again.
		if(resultCode==1){
		finish();
		startActivity(new Intent(getApplicationContext(),SearchActivity.class));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
