/*
 * Checks the home screen's bottom bar: the first button opens the shop list, and the second opens
 * UserLogin, carrying an empty "cart" extra, instead of the cart.
 */
package com.mirarex.city.mall;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.view.View;

public class MainActivityTest extends ServerTestBase {

	@Test
	public void homeShowsBottomBarAndLogsInBeforeCart() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The activity publishes itself in a static field when created.
		assertEquals(main, MainActivity.instance);
		assertEquals(View.VISIBLE, main.findViewById(R.id.imagebutton1).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.num).getVisibility());

		click(main, R.id.imagebutton1);
		assertEquals(EntityshopActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		click(main, R.id.imagebutton2);
		android.content.Intent login = nextStarted(main);
		assertEquals(UserLogin.class.getName(), login.getComponent().getClassName());
		assertEquals("", login.getStringExtra("cart"));
	}
}
