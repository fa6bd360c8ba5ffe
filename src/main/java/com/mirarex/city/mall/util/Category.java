/*
 * One titled section of CategoryAdapter: the title and the adapter of its rows.
 */
package com.mirarex.city.mall.util;

import android.widget.Adapter;

public class Category {

	private String mTitle;
	private Adapter mAdapter;

	public Category(String title, Adapter adapter) {
		mTitle = title;
		mAdapter = adapter;
	}

	public String getTitle() {
		return mTitle;
	}

	public Adapter getAdapter() {
		return mAdapter;
	}
}
