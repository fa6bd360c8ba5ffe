/*
 * Wraps a result that carries a count and two lists of GroupData, one under productcatagory and
 * one under Data, and every accessor reads or replaces a field directly.
 */
package com.mirarex.city.mall.json;

import java.util.List;

public class fResult {
	private List<GroupData> productcatagory;
	private int Count;
	private List<GroupData> Data;
	public List<GroupData> getProductcatagory() {
		return productcatagory;
	}

	public void setProductcatagory(List<GroupData> productcatagory) {
		this.productcatagory = productcatagory;
	}
	public int getCount() {
		return Count;
	}

	public void setCount(int count) {
		Count = count;
	}

	public List<GroupData> getData() {
		return Data;
	}

	public void setData(List<GroupData> contentData) {
		Data = contentData;
	}
     
}
