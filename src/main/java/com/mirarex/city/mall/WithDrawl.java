/*
 * Shows the withdrawal layout, hides the header's "more" button and sets the title text to the
 * personal-centre label.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 提现
 */
public class WithDrawl extends Activity {

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.with_drawal);

		inint();

	}

	private void inint() {
		((LinearLayout) findViewById(R.id.more)).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.title)).setText("个人中心");

	}

}
