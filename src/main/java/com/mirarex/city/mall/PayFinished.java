/*
 * Confirmation screen whose message depends on which string extra the launching Intent carries: an
 * order placed with payment still due, a return request, or a refund request. initLayout wires the
 * back button and a "more" popup whose four items each open another screen and finish this one. It
 * also wires a cancel button that always goes to MallActivity.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class PayFinished extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_finished);
		// All listeners and the message text are set once, when the activity is created.
		initLayout();
	}

	public void initLayout() {
		LinearLayout back = (LinearLayout) findViewById(R.id.back);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only finishes; no result is set for the caller.
				finish();
			}
		});
		LinearLayout more = (LinearLayout) findViewById(R.id.more);
		more.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater mLayoutInflater = LayoutInflater.from(getApplicationContext());
				View contentView = mLayoutInflater.inflate(R.layout.window_short, null);
				final PopupWindow mPopupWindow = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				// The background makes the focusable popup close on outside touches and the back
				// key.
				mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
				mPopupWindow.setFocusable(true);
				final Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// The popup sits 50dp minus 5 px below the top of the visible frame and is centred
				// using the menu's measured width; at density 3.0 the offset is 145 px.
				int yoff = (int) (50 * getResources().getDisplayMetrics().density - 5);
				int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
				LinearLayout menuLayout = (LinearLayout) contentView.findViewById(R.id.linearLayout);
				menuLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int width = menuLayout.getMeasuredWidth();
				mPopupWindow.showAtLocation((View) findViewById(R.id.pay_finished), Gravity.TOP,
						(screenWidth - width) / 2, frame.top + yoff);
				LinearLayout menu1 = (LinearLayout) contentView.findViewById(R.id.menu1);
				menu1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(),
								MainActivity.class));
						finish();
					}
				});
				LinearLayout menu2 = (LinearLayout) contentView.findViewById(R.id.menu2);
				menu2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// Logged-in users open MallActivity; users with an unset flag go to
						// UserLogin with an empty "mall" extra.
						boolean islogin = settings.getBoolean("islogin", false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(),
									MallActivity.class));
						} else {
							Intent i = new Intent(getApplicationContext(), UserLogin.class);
							i.putExtra("mall", "");
							startActivity(i);
						}
						finish();
					}
				});
				LinearLayout menu3 = (LinearLayout) contentView.findViewById(R.id.menu3);
				menu3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						// This is the same login check, with CartActivity2 as the target and an
						// empty "cart" extra on the login path.
						boolean islogin = settings.getBoolean("islogin", false);
						if (islogin) {
							startActivity(new Intent(getApplicationContext(), CartActivity2.class));
						} else {
							Intent i = new Intent(getApplicationContext(), UserLogin.class);
							i.putExtra("cart", "");
							startActivity(i);
						}
						finish();
					}
				});
				LinearLayout menu4 = (LinearLayout) contentView.findViewById(R.id.menu4);
				menu4.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						startActivity(new Intent(getApplicationContext(), EntityshopActivity.class));
						finish();
					}
				});
			}
		});
		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes to MallActivity without checking login state, then finishes this screen.
				startActivity(new Intent(getApplicationContext(),MallActivity.class));
				finish();
			}
		});
		// Only whether each extra is present is tested. The checks run offpay, goods, money, so a
		// later match overwrites an earlier one: with both goods and money present, the refund
		// text shows. With none present, the layout's own text stays.
		if (getIntent().getStringExtra("offpay") != null) {
			TextView text = (TextView) findViewById(R.id.text);
			text.setText("您的订单已提交成功，请尽快付款。");
		}
		if (getIntent().getStringExtra("goods") != null) {
			TextView text = (TextView) findViewById(R.id.text);
			text.setText("您的退货申请已经发送成功，请等待卖家处理");
		}
		if (getIntent().getStringExtra("money") != null) {
			TextView text = (TextView) findViewById(R.id.text);
			text.setText("您的退款申请已经发送成功，请等待卖家处理");
		}
	}
}
