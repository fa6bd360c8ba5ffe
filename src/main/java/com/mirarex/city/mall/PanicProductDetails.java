/*
 * Shows ProductDetails with OrderType "2" and the "name" extra as title, priced at FlashPrice when
 * Flash is non-null, else at ShopPrice.
 */
package com.mirarex.city.mall;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

//抢购详情：商品详情，按抢购价购买
public class PanicProductDetails extends ProductDetails {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		OrderType = "2";
		super.onCreate(savedInstanceState);
		title.setText(getIntent().getStringExtra("name"));
	}

	@Override
	protected double price(JSONObject product) throws JSONException {
		return product.isNull("Flash") ? product.getDouble("ShopPrice") : product.getJSONObject("Flash").getDouble("FlashPrice");
	}
}
