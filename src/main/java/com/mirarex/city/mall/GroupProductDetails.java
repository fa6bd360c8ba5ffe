/*
 * Shows ProductDetails with OrderType "1" and the "name" extra as title, priced at GroupPrice when
 * Group is non-null, else at ShopPrice.
 */
package com.mirarex.city.mall;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

//团购详情：商品详情，按团购价购买
public class GroupProductDetails extends ProductDetails {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		OrderType = "1";
		super.onCreate(savedInstanceState);
		title.setText(getIntent().getStringExtra("name"));
	}

	@Override
	protected double price(JSONObject product) throws JSONException {
		return product.isNull("Group") ? product.getDouble("ShopPrice") : product.getJSONObject("Group").getDouble("GroupPrice");
	}
}
