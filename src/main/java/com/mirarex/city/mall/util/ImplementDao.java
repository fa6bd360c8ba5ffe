/*
 * The image cache behind DaoFactory: Bitmaps kept in SQLite by id and address. The database is
 * opened on first use, since the callers make this object before their Activity is attached.
 */
package com.mirarex.city.mall.util;

import java.io.ByteArrayOutputStream;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * SQLiteOpenHelper stores and serves the Bitmaps keyed by the pair (id, address), so an id saved
 * under two addresses keeps two images.
 */
public class ImplementDao implements DaoFactory {

	private Context context;
	private SQLiteOpenHelper helper;

	public ImplementDao(Context context) {
		this.context = context;
	}

	/**
	 * Builds the helper once, on the first call, and then returns its writable database on every
	 * call; synchronized so that two threads calling at once cannot build two helpers. The helper
	 * holds the application context, not the one passed in.
	 */
	private synchronized SQLiteDatabase db() {
		if (helper == null) {
			helper = new SQLiteOpenHelper(context.getApplicationContext(), "image.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					// The composite primary key makes each (id, address) pair unique, so the
					// CONFLICT_REPLACE insert in imgInsert overwrites an older image for the same
					// pair instead of adding a row.
					db.execSQL("create table image (id text, address text, img blob, primary key (id, address))");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return helper.getWritableDatabase();
	}

	@Override
	public void imgInsert(String id, String address, Bitmap img) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect here.
		img.compress(Bitmap.CompressFormat.PNG, 100, out);
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("address", address);
		values.put("img", out.toByteArray());
		db().insertWithOnConflict("image", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	//清除缓存
	public void imgClear() {
		// Both null arguments mean no where clause, so every cached image is removed.
		db().delete("image", null, null);
	}

	@Override
	public Bitmap imgQuery(String imgId, String address) {
		Cursor c = db().query("image", new String[] { "img" }, "id=? and address=?",
				new String[] { imgId, address }, null, null, null);
		try {
			// Returns null when no row matches the pair, and decodeByteArray also gives null for
			// bytes it cannot decode; the finally block closes the cursor on both paths.
			if (c.moveToFirst()) {
				byte[] bytes = c.getBlob(0);
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
			return null;
		} finally {
			c.close();
		}
	}
}
