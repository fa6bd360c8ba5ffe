/*
 * Provides a search screen scoped to one shop, with a top-bar popup menu for navigating elsewhere
 * and a locally stored history of past search terms. Search terms live in private preferences as
 * one comma-terminated string, newest first; the search button writes to it, the clear button
 * removes it, and the auto-complete setup reads it to fill the drop-down. The onCreate order
 * matters: search() assigns the edittext field that initAutoComplete() later binds its adapter to.
 * Searches open SearchResult1 for a result, and a result code of 1 can replace the shop id used by
 * later searches.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ShopSearchActivity extends Activity{
	 
    /**
     * Set once any history entry passes the check in initAutoComplete; it decides whether the
     * clear button or the empty placeholder is shown, and whether focusing the input opens the
     * drop-down.
     */
    private Boolean showHistory=false;
    private AutoCompleteTextView view;
	private AutoCompleteTextView edittext;
    /**
     * Read from the launching intent, and possibly replaced in onActivityResult; each search click
     * reads this field at click time, so a replaced id applies to the next search.
     */
    private String shopid;	
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.shop_search);	 
		initLayout();
	    search();
	    initAutoComplete();
		
	}
	
	public void initLayout(){
		
		
	      LinearLayout back;
		  TextView titles;
		  LinearLayout more;
		  
		  titles = (TextView)findViewById(R.id.title);
		  titles.setText("多用户店铺");
		  
		  Intent i = getIntent();
		  // May be null when the launching intent carries no "shopid" extra; it is passed on
		  // unchanged to the result screen.
		  shopid = i.getStringExtra("shopid");
		  
		  back = (LinearLayout) findViewById(R.id.back);
		  back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		  
		  more = (LinearLayout) findViewById(R.id.more);
			more.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					LayoutInflater mLayoutInflater = LayoutInflater.from(getApplicationContext());
					View view = mLayoutInflater.inflate(R.layout.window_short, null);

					// The inflated menu layout is measured further down to centre the popup
					// horizontally.
					PopupWindow window = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					window.setBackgroundDrawable(new BitmapDrawable());
					window.setFocusable(true);

					Rect frame = new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
					float roundRatio = 5;
					// Offset below the visible frame's top is 50dp minus 5 pixels: at density 2
					// that is 100 - 5 = 95 pixels.
					int top = (int) (50* getResources().getDisplayMetrics().density-roundRatio);
					int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
					LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
					// Measuring with UNSPECIFIED gives the menu's natural width before it is
					// shown; with a 1080-pixel screen and a 400-pixel menu the x offset is (1080 -
					// 400) / 2 = 340.
					linearLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					int width = linearLayout.getMeasuredWidth();
					window.showAtLocation((View) findViewById(R.id.shop_details), Gravity.TOP, (screenWidth - width)/2,
							frame.top + top);
					
					LinearLayout menu1 = (LinearLayout) view.findViewById(R.id.menu1);
					menu1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							startActivity(new Intent(getApplicationContext(), MainActivity.class));
							finish();
						}
					});
					
					LinearLayout menu2 = (LinearLayout) view.findViewById(R.id.menu2);
					menu2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Login state comes from the default shared preferences and is false
							// when the key was never written; a logged-out user goes to UserLogin,
							// and the empty "mall" extra marks which screen was requested.
							boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
									.getBoolean("islogin", false);
							if(islogin){
								startActivity(new Intent(getApplicationContext(), MallActivity.class));
							}else{
								Intent intent =new Intent(getApplicationContext(), UserLogin.class);
								intent.putExtra("mall", "");
								startActivity(intent);
							}
							
							finish();
						}
					});
					
					LinearLayout menu3 = (LinearLayout) view.findViewById(R.id.menu3);
					menu3.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Same login check as the second menu item, but with a "cart" extra so
							// the login screen can tell the two requests apart.
							boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
									.getBoolean("islogin", false);
							if(islogin){
								startActivity(new Intent(getApplicationContext(), CartActivity2.class));
							}else{
								Intent intent =new Intent(getApplicationContext(), UserLogin.class);
								intent.putExtra("cart", "");
								startActivity(intent);
							}
							finish();
						}
					});
					
					LinearLayout menu4 = (LinearLayout) view.findViewById(R.id.menu4);
					menu4.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startActivity(new Intent(getApplicationContext(), EntityshopActivity.class));
							finish();
						}
					});
				}
			});	
	}
	
	public void search(){
		edittext = (AutoCompleteTextView) findViewById(R.id.input);
		
		TextView search =(TextView) findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Hides the soft keyboard before the text is read and the result screen opens.
				imm.hideSoftInputFromWindow(findViewById(R.id.search).getWindowToken(), 0);
				
					String text = edittext.getText().toString();
					SharedPreferences sp = getSharedPreferences("search_name", Context.MODE_PRIVATE); 
					String longhistory = sp.getString("product_history", "");
					// History is stored as "term,term," with a trailing comma, so prefixing a
					// comma lets every entry, the first included, be matched as ",term,". With
					// history "shoe,bag," and text "hat", ",shoe,bag," does not contain ",hat,",
					// so the history becomes "hat,shoe,bag,"; searching "bag" again leaves it
					// unchanged.
					if(!((","+longhistory).contains(","+text+","))){
						StringBuilder texthistory = new StringBuilder(longhistory);
						texthistory.insert(0, text+",");
						sp.edit().putString("product_history", texthistory.toString()).commit();
					}
					edittext.setText("");
					// A new entry now exists, so the "no history" placeholder is hidden if it is
					// on screen.
					if(((LinearLayout) findViewById(R.id.nocontent)).isShown()){
						((LinearLayout) findViewById(R.id.nocontent)).setVisibility(View.GONE);
					}
					
					Intent intent = new Intent(getApplicationContext(),SearchResult1.class);	
					intent.putExtra("type", "search");
					intent.putExtra("shopid", shopid);
					intent.putExtra("searchstr", text);			
					// Started for a result so that onActivityResult can pick up a different shop
					// id returned by the result screen.
					startActivityForResult(intent,0);
					
			}
		});
		
		TextView clear = (TextView) findViewById(R.id.clear);
		clear.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
					SharedPreferences sp = getSharedPreferences("search_name", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit(); 
					// Removing the key, rather than storing an empty value, makes later reads fall
					// back to the "" default.
					editor.remove("product_history"); 
					editor.commit(); 
					
					((TextView) findViewById(R.id.clear)).setVisibility(View.GONE);
					((LinearLayout) findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void initAutoComplete() {
		
		
		SharedPreferences sp = getSharedPreferences("search_name", Context.MODE_PRIVATE);
		String longhistory = sp.getString("product_history", "");
		// Splitting drops trailing empty strings, so "hat,shoe,bag," gives three entries; an
		// absent history "" gives a one-element array holding "".
		String[] historyArray = longhistory.split(",");
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				ShopSearchActivity.this, R.layout.search_history, historyArray);		
		
		String[] hintHistory = historyArray;
		
		for(int i=0;i<historyArray.length;i++){
			if(historyArray[i]!=""){
				showHistory=true;
			}
		}
		
		if(showHistory){
			((TextView) findViewById(R.id.clear)).setVisibility(View.VISIBLE);
		}else{
			((LinearLayout) findViewById(R.id.nocontent)).setVisibility(View.VISIBLE);
		}
		
		// New terms are inserted at the front, so keeping the first ten entries offers the ten
		// most recent searches.
		if (historyArray.length > 10) {

			hintHistory = new String[10];

			System.arraycopy(historyArray, 0, hintHistory, 0, 10);

			adapter = new ArrayAdapter<String>(ShopSearchActivity.this,
					R.layout.search_history, hintHistory);
		}
		
		edittext.setAdapter(adapter);
		
		edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
					// Stores the focused input in the view field; the drop-down opens only when
					// focus is gained and history was found.
					view = (AutoCompleteTextView) v;
					if(hasFocus&&showHistory){
						 view.showDropDown();
					}
			}
		});
	}
	
	@Override  
    public void onBackPressed() {   	
    	// Opens MainActivity before the default back handling finishes this screen, so back always
    	// leads to the main screen.
    	startActivity(new Intent(getApplicationContext(), MainActivity.class));
		super.onBackPressed();

    } 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only result code 1 is handled; data is expected to carry a "shopid" extra in that case.
		if (resultCode == 1) {
            
			shopid =data.getExtras().getString("shopid");
            
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}
}
