package com.mirarex.city.mall;

import android.app.Activity;

public class DeliveryEdit extends Activity {

	// A mobile number as BindingPhone checks it.
	public static boolean isMobileNO(String mobiles) {
		return BindingPhone.isMobileNO(mobiles);
	}
}
