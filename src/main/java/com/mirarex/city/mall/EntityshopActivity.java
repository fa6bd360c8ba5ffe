/*
 * The physical-shops tab (实体商铺): the shop search, the list of all shops and the bottom bar to
 * the home tab, the cart and the personal centre.
 */
package com.mirarex.city.mall;

import com.mirarex.city.mall.util.HttpConn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

public class EntityshopActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);

		//搜索店铺
		findViewById(R.id.search).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), SearchActivity2.class));
			}
		});
		//全部店铺
		findViewById(R.id.shops).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(getApplicationContext(), SearchResult2.class);
				// The 全部店铺 entry sends an empty search string, while the search button opens
				// SearchActivity2 with no extras.
				it.putExtra("searchstr", "");
				startActivity(it);
			}
		});
		initLayout();
	}

	public void initLayout() {
		// Here the three bottom buttons lead to the home tab, the cart and the personal centre.
		// MainActivity and MallActivity map the same button ids to other screens.
		ImageButton btn1 = (ImageButton) findViewById(R.id.imagebutton1);
		btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
				// Called right after startActivity so the fade replaces the default transition for
				// this switch.
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		ImageButton btn2 = (ImageButton) findViewById(R.id.imagebutton2);
		btn2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				open(CartActivity2.class, "cart");
			}
		});
		ImageButton btn3 = (ImageButton) findViewById(R.id.imagebutton3);
		btn3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				open(MallActivity.class, "mall");
			}
		});
		TextView cartnum = (TextView) findViewById(R.id.num);
		// HttpConn.cartNum is read once, when the layout is set up. A count of zero or less hides
		// the badge.
		if (HttpConn.cartNum <= 0) {
			cartnum.setVisibility(View.GONE);
		} else {
			cartnum.setText(HttpConn.cartNum + "");
			cartnum.setVisibility(View.VISIBLE);
		}
	}

	// The cart and the personal centre open for a logged-in user, else login goes first.
	private void open(Class<?> screen, String extra) {
		// A missing islogin preference counts as logged out.
		boolean islogin = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("islogin", false);
		if (islogin) {
			startActivity(new Intent(getApplicationContext(), screen));
		} else {
			Intent it = new Intent(getApplicationContext(), UserLogin.class);
			// The key, "cart" or "mall", names the screen that was asked for; its value is empty.
			it.putExtra(extra, "");
			startActivity(it);
		}
		// The fade applies whether the target screen or the login screen was started.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
