/*
 * Declares storing and looking up Bitmap images by id and address.
 */
package com.mirarex.city.mall.util;

import android.graphics.Bitmap;

interface DaoFactory {
	
	public void imgInsert(String id, String address, Bitmap img);
	public Bitmap imgQuery(String imgId, String address);
}
