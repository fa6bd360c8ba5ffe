/*
 * Groups the ChildData rows of one shop with its name, id, a price text, a count and a group
 * selection flag. setGroupSelected changes only its own flag and never the children's
 * childSelected, so callers must keep the two in step.
 */
package com.mirarex.city.mall.expandlistview;

import java.util.List;

public class GroupData {
	private List<ChildData> Data;
	private String Shop,ShopID;
	private String Price;
	private int Count;
	private boolean groupSelected;
	 
	public String getPrice() {
		return Price;
	}

	public void setPrice(String price) {
		Price = price;
	}

	public String getShop() {
		return Shop;
	}

	public void setShop(String shop) {
		Shop = shop;
	}

	public String getShopID() {
		return ShopID;
	}

	public void setShopID(String shopID) {
		ShopID = shopID;
	}

	public int getCount() {
		return Count;
	}

	public void setCount(int count) {
		Count = count;
	}

	public List<ChildData> getData() {
		return Data;
	}

	public void setData(List<ChildData> data) {
		Data = data;
	}

	public boolean isGroupSelected() {
		return groupSelected;
	}

	public void setGroupSelected(boolean groupSelected) {
		this.groupSelected = groupSelected;
	}

}
