/*
 * Holds one cart line item as a plain mutable bean: product and shop identifiers, name and image,
 * stock and specification text, quantity and prices, plus a selection flag. Every getter returns
 * its field as stored and every setter overwrites it, with no checks, parsing or links between
 * fields, so values such as stock counts stay strings and callers must convert them.
 */
package com.mirarex.city.mall.expandlistview;

public class ChildData {
	/**
	 * All identifiers, stock figures and the creation time are kept as raw text and stay null
	 * until set.
	 */
	private String Guid,MemLoginID,ProductGuid,OriginalImge,Name,RepertoryNumber,Attributes,ExtensionAttriutes,CreateTime,ShopID,ShopName,RepertoryCount;
	private int BuyNumber,IsJoinActivity;
	/**
	 * Primitive prices start at 0.0 when never set, unlike ShopPrice.
	 */
	private double MarketPrice,BuyPrice;
	private String SpecificationName,SpecificationValue;
	/**
	 * Boxed, so it stays null until set, and unboxing an unset value throws NullPointerException.
	 */
	private Double ShopPrice;
	private String SubstationID;
	/**
	 * Selection state for the row starts unselected and changes only through setChildSelected.
	 */
	private boolean childSelected = false;
	public ChildData() {  
        super();  
    }
	
	public boolean isChildSelected() {
		return childSelected;
	}

	public void setChildSelected(boolean childSelected) {
		this.childSelected = childSelected;
	}

	public String getGuid() {
		return Guid;
	}

	public void setGuid(String guid) {
		Guid = guid;
	}

	public String getMemLoginID() {
		return MemLoginID;
	}

	public void setMemLoginID(String memLoginID) {
		MemLoginID = memLoginID;
	}

	public String getProductGuid() {
		return ProductGuid;
	}

	public void setProductGuid(String productGuid) {
		ProductGuid = productGuid;
	}

	public String getOriginalImge() {
		return OriginalImge;
	}

	public void setOriginalImge(String originalImge) {
		OriginalImge = originalImge;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getRepertoryNumber() {
		return RepertoryNumber;
	}

	public void setRepertoryNumber(String repertoryNumber) {
		RepertoryNumber = repertoryNumber;
	}

	public String getAttributes() {
		return Attributes;
	}

	public void setAttributes(String attributes) {
		Attributes = attributes;
	}

	public String getExtensionAttriutes() {
		return ExtensionAttriutes;
	}

	public void setExtensionAttriutes(String extensionAttriutes) {
		ExtensionAttriutes = extensionAttriutes;
	}

	public int getBuyNumber() {
		return BuyNumber;
	}

	public void setBuyNumber(int buyNumber) {
		BuyNumber = buyNumber;
	}

	public double getMarketPrice() {
		return MarketPrice;
	}

	/**
	 * Takes an int, so only whole amounts can be stored this way; for example, 12 is widened and
	 * reads back as 12.0.
	 */
	public void setMarketPrice(int marketPrice) {
		MarketPrice = marketPrice;
	}

	public double getBuyPrice() {
		return BuyPrice;
	}

	/**
	 * Takes an int like setMarketPrice, so the value is widened to double and 35 reads back as
	 * 35.0.
	 */
	public void setBuyPrice(int buyPrice) {
		BuyPrice = buyPrice;
	}

	public int getIsJoinActivity() {
		return IsJoinActivity;
	}

	public void setIsJoinActivity(int isJoinActivity) {
		IsJoinActivity = isJoinActivity;
	}

	public String getCreateTime() {
		return CreateTime;
	}

	public void setCreateTime(String createTime) {
		CreateTime = createTime;
	}

	public String getShopID() {
		return ShopID;
	}

	public void setShopID(String shopID) {
		ShopID = shopID;
	}

	public String getShopName() {
		return ShopName;
	}

	public void setShopName(String shopName) {
		ShopName = shopName;
	}

	public String getSpecificationName() {
		return SpecificationName;
	}

	public void setSpecificationName(String specificationName) {
		SpecificationName = specificationName;
	}

	public String getSpecificationValue() {
		return SpecificationValue;
	}

	public void setSpecificationValue(String specificationValue) {
		SpecificationValue = specificationValue;
	}

	public String getRepertoryCount() {
		return RepertoryCount;
	}

	public void setRepertoryCount(String repertoryCount) {
		RepertoryCount = repertoryCount;
	}
	
	/**
	 * Named like the field with no get prefix: the no-argument form reads SubstationID and the
	 * one-argument form below writes it.
	 */
	public String SubstationID() {
		return SubstationID;
	}

	public void SubstationID(String substationID) {
		SubstationID = substationID;
	}

	public Double getShopPrice() {
		return ShopPrice;
	}

	public void setShopPrice(Double shopPrice) {
		ShopPrice = shopPrice;
	}

	
}
