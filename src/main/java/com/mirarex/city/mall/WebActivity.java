/*
 * Shows a web page chosen by intent extras: a courier tracking page when "code" is present,
 * otherwise a payment page built from "order" and "total", otherwise the raw "result" URL. A
 * worker thread only picks the case and posts it to the main-thread handler, which closes the
 * progress dialog and loads the URL. The WebViewClient shows and hides that same dialog around
 * each later page load.
 */
package com.mirarex.city.mall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends Activity {
	private WebView webview = null;
	private String code;
	private String id;
	private String order;
	private String total;
	private String result;
	private Dialog pBar;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case 1:
				pBar.dismiss();
				webview.loadUrl("http://m.kuaidi100.com/index_all.html?type="
						+ code + "&postid=" + id);
				break;
			// 支付宝 / 银联支付
			case 2:
				pBar.dismiss();

				// A type of "1" selects the Alipay pages, where an order ending in "00" uses the
				// alipay2 path; for example, "123400" goes to alipay2 and "123401" to alipay. Any
				// other type opens the UnionPay page, whose URL is the same on both branches.
				if ("1".equals(getIntent().getStringExtra("type"))) {
					if (order.endsWith("00")) {
						webview.loadUrl("http://app.shop-portal.example/alipay2/default.aspx?out_trade_no="
								+ order + "&subject=订单" + order + "&total_fee="
								+ total);
					} else {
						webview.loadUrl("http://app.shop-portal.example/alipay/default.aspx?out_trade_no="
								+ order + "&subject=订单" + order + "&total_fee="
								+ total);
					}
				} else if (order.endsWith("00")) {
					webview.loadUrl("http://app.shop-portal.example/UnionPay/UnionPay_Post.aspx?ordernumber="
							+ order + "&price=" + total);
				} else {
					webview.loadUrl("http://app.shop-portal.example/UnionPay/UnionPay_Post.aspx?ordernumber="
							+ order + "&price=" + total);
				}

				break;
			case 3:
				pBar.dismiss();
				webview.loadUrl(result);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		code = getIntent().getStringExtra("code");
		id = getIntent().getStringExtra("id");

		order = getIntent().getStringExtra("order");
		total = getIntent().getStringExtra("total");
		result = getIntent().getStringExtra("result");
		pBar = new Dialog(this, R.style.dialog);

		pBar.setContentView(R.layout.progress);

		pBar.show();

		webview = (WebView) findViewById(R.id.webview);

		// 设置支持javascript脚本
		webview.getSettings().setJavaScriptEnabled(true);
       
		webview.setWebViewClient(new WebViewClient() {
			// Every link is loaded inside this WebView instead of an outside browser; returning
			// true tells the WebView that the URL has been handled.
			public boolean shouldOverrideUrlLoading(WebView view,
					final String url) {

				view.loadUrl(url);

				return true;

			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// 页面加载开始会调用该方法
				pBar.show();
				super.onPageStarted(view, url, favicon);

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// 页面加载结束会调用该方法
				pBar.dismiss();
				super.onPageFinished(view, url);
			}
		});

		getData();

	}

	private void getData() {
		new Thread() {
			public void run() {

				// The checks run in the order code, order, result; if all three are null, no
				// message is sent and the progress dialog shown in onCreate stays up.
				if (code != null) {
					Message msg = Message.obtain();
					msg.what = 1;
					handler.sendMessage(msg);
				} else if (order != null) {
					Message msg = Message.obtain();
					msg.what = 2;
					handler.sendMessage(msg);

				} else if (result != null) {
					Message msg = Message.obtain();
					msg.what = 3;
					handler.sendMessage(msg);
				}
			};

		}.start();
	}

	@Override
	public void onBackPressed() {

		// With a "flush" extra, Back opens OrderAll with type "0" and the all-orders title and
		// finishes this screen; the default back handling still runs afterwards.
		if (getIntent().getStringExtra("flush") != null) {

			Intent intent = new Intent(new Intent(getApplicationContext(),
					OrderAll.class));
			intent.putExtra("type", "0");
			intent.putExtra("title", "全部订单");
			startActivity(intent);
			finish();
		}

		super.onBackPressed();

	}
}
