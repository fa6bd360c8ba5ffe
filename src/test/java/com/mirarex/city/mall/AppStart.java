/*
 * Starts MainActivity under Robolectric against the test server and prints the home screen as
 * text.
 */
package com.mirarex.city.mall;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The README's start command: starts the stand-in server, launches MainActivity under Robolectric
 * and prints what the home screen shows.
 */
public class AppStart extends ServerTestBase {

	@Test
	public void start() throws Exception {
		System.out.println("shop server at " + server.baseUrl());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("== " + main.getTitle() + " ==");
		print(main.getWindow().getDecorView(), "");
	}

	/**
	 * Walks the view tree depth first. Children keep the parent's indent, so the output is a flat
	 * list.
	 */
	private static void print(View v, String indent) {
		// A hidden view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Non-empty text wins. A content description is printed only for views without text.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		} else if (v.getContentDescription() != null) {
			System.out.println(indent + "[" + v.getContentDescription() + "]");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
