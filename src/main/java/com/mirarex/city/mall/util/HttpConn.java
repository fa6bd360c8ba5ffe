/*
 * Talks to the shop backend: each call takes a path with its query string, prefixes the base
 * address and returns the whole reply body. The base address is the one setting "mall.server"
 * (a system property), which points at this machine unless it is set.
 */
package com.mirarex.city.mall.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class HttpConn {

	public static int cartNum;

	public static String getBase() {
		return System.getProperty("mall.server", "http://127.0.0.1:8080");
	}

	public HttpConn() {
	}

	public StringBuffer getArray(String path) {
		return request(path, null);
	}

	public StringBuffer postArray(String path, String formBody) {
		return request(path, formBody);
	}

	public Bitmap getImage(String url) {
		try {
			HttpURLConnection conn = open(url);
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	private HttpURLConnection open(String path) throws Exception {
		String url = path.startsWith("http") ? path : getBase() + path;
		// Callers pass values unencoded (spaces, Chinese text): escape what a URL can't hold.
		StringBuilder sb = new StringBuilder();
		for (byte b : url.getBytes("UTF-8")) {
			if (b <= ' ' || "\"<>|{}\\^`".indexOf(b) >= 0) {
				sb.append(String.format("%%%02X", b & 0xff));
			} else {
				sb.append((char) b);
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		return conn;
	}

	private StringBuffer request(String path, String formBody) {
		StringBuffer sb = new StringBuffer();
		try {
			HttpURLConnection conn = open(path);
			if (formBody != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(formBody.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in != null) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					bytes.write(buf, 0, n);
				}
				in.close();
				sb.append(bytes.toString("UTF-8"));
			}
		} catch (Exception e) {
			LogUtils.log("HttpConn " + path + ": " + e);
		}
		return sb;
	}
}
