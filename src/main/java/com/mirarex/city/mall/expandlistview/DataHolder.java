/*
 * Holds the cart's shops and lines and their checked state. Checking a shop checks all its lines;
 * a shop counts as checked while all its lines are. getCheckedDataList gives, per shop, only the
 * checked lines.
 */
package com.mirarex.city.mall.expandlistview;

import java.util.ArrayList;
import java.util.List;

public class DataHolder {

	/**
	 * setContentData keeps the list it is given, so the caller and this holder see the same groups
	 * and lines.
	 */
	private List<GroupData> contentData = new ArrayList<GroupData>();

	public void setContentData(List<GroupData> data) {
		contentData = data;
	}

	public GroupData getGroupData(int groupPosition) {
		// Positions are list indices; one out of range throws IndexOutOfBoundsException.
		return contentData.get(groupPosition);
	}

	public int getGroupCount() {
		return contentData.size();
	}

	public ChildData getChildData(int groupPosition, int childPosition) {
		return contentData.get(groupPosition).getData().get(childPosition);
	}

	public int getChildCount(int groupPosition) {
		return contentData.get(groupPosition).getData().size();
	}

	public boolean isGroupSelected(int groupPosition) {
		return contentData.get(groupPosition).isGroupSelected();
	}

	public boolean isChildSelected(int groupPosition, int childPosition) {
		return getChildData(groupPosition, childPosition).isChildSelected();
	}

	public void setGroupChecked(int groupPosition) {
		setGroup(groupPosition, true);
	}

	public void setGroupUnChecked(int groupPosition) {
		setGroup(groupPosition, false);
	}

	public void setChildChecked(int groupPosition, int childPosition) {
		setChild(groupPosition, childPosition, true);
	}

	public void setChildUnChecked(int groupPosition, int childPosition) {
		setChild(groupPosition, childPosition, false);
	}

	/**
	 * With no shops this loop and the one below do nothing.
	 */
	public void setAllGroupAndChildChecked() {
		for (int i = 0; i < contentData.size(); i++) {
			setGroup(i, true);
		}
	}

	public void setAllGroupAndChildUnChecked() {
		for (int i = 0; i < contentData.size(); i++) {
			setGroup(i, false);
		}
	}

	public List<GroupData> getCheckedDataList() {
		// Builds new shop entries holding only checked lines: a shop with line A checked and B not
		// gives one entry with [A] and count 1, and a shop with no checked line is left out. Name,
		// ID and price are copied unchanged and the lines are the same objects.
		List<GroupData> checked = new ArrayList<GroupData>();
		for (GroupData group : contentData) {
			List<ChildData> lines = new ArrayList<ChildData>();
			for (ChildData child : group.getData()) {
				if (child.isChildSelected()) {
					lines.add(child);
				}
			}
			if (lines.size() > 0) {
				GroupData shop = new GroupData();
				shop.setShop(group.getShop());
				shop.setShopID(group.getShopID());
				shop.setPrice(group.getPrice());
				shop.setCount(lines.size());
				shop.setData(lines);
				checked.add(shop);
			}
		}
		return checked;
	}

	/**
	 * A shop's flag and every line under it get the same value.
	 */
	private void setGroup(int groupPosition, boolean selected) {
		GroupData group = contentData.get(groupPosition);
		group.setGroupSelected(selected);
		for (ChildData child : group.getData()) {
			child.setChildSelected(selected);
		}
	}

	private void setChild(int groupPosition, int childPosition, boolean selected) {
		GroupData group = contentData.get(groupPosition);
		group.getData().get(childPosition).setChildSelected(selected);
		// After one line changes, the shop counts as checked only if every line is: two of three
		// checked leaves it unchecked.
		boolean all = true;
		for (ChildData child : group.getData()) {
			all = all && child.isChildSelected();
		}
		group.setGroupSelected(all);
	}
}
