/*
 * One shop's goods of one kind (extra "type": 1 新品上架, 4 推荐商品/精品推荐) for the raw "shopid",
 * under the extra "title": SearchResult1's product list on another request; each row opens
 * ProductDetails.
 */
package com.mirarex.city.mall;

//店铺商品列表
public class NewGoodsActivity2 extends SearchResult1 {

	@Override
	protected String title() {
		return getIntent().getStringExtra("title");
	}

	@Override
	protected String listPath() {
		return "/api/product1/type/?type=" + getIntent().getStringExtra("type") + "&select=1&sorts=ModifyTime&isASC=true&pageIndex=1&pageCount=100&shopid=" + getIntent().getStringExtra("shopid");
	}
}
