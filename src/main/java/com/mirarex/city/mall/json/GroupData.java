/*
 * One row of the favourites lists (/api/CollectList and /api/ShopCollectList), filled by Gson from
 * the keys of the same names.
 */
package com.mirarex.city.mall.json;

public class GroupData {
	private String Guid, ProductGuid, Name, ShopPrice, SmallImage;
	private String ShopID, ShopName, MemLoginID2, CollectCount, Banner;

	public String getGuid() {
		return Guid;
	}

	public String getProductGuid() {
		return ProductGuid;
	}

	public String getName() {
		return Name;
	}

	public String getShopPrice() {
		return ShopPrice;
	}

	public String getSmallImage() {
		return SmallImage;
	}

	public String getShopID() {
		return ShopID;
	}

	public String getShopName() {
		return ShopName;
	}

	public String getMemLoginID2() {
		return MemLoginID2;
	}

	public String getCollectCount() {
		return CollectCount;
	}

	public String getBanner() {
		return Banner;
	}
}
