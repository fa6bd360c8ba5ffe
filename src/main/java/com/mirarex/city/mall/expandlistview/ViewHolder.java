/*
 * Keeps the shown cart rows by position and their checked state, and puts every change of that
 * state into the rows' checkboxes, in step with DataHolder. Whether a shop or the whole cart is
 * checked is read from the list's data once the rows are shown, since the list only makes the
 * rows that fit on the screen.
 */
package com.mirarex.city.mall.expandlistview;

import java.util.HashMap;
import java.util.Map;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class ViewHolder {

	private Map<Integer, GroupView> groupViews = new HashMap<Integer, GroupView>();
	private Map<String, ChildView> childViews = new HashMap<String, ChildView>();
	// "g" for a shop, "g,c" for a line
	private Map<String, Boolean> checked = new HashMap<String, Boolean>();

	public void setGroupView(int groupPosition, GroupView groupView) {
		groupViews.put(groupPosition, groupView);
		checked.put(groupPosition + "", groupView.getSelectGroup().isChecked());
	}

	public void setChildView(int groupPosition, int childPosition, ChildView childView) {
		childViews.put(groupPosition + "," + childPosition, childView);
		checked.put(groupPosition + "," + childPosition, childView.getSelectChild().isChecked());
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

	public void setAllGroupAndChildChecked() {
		for (String key : checked.keySet().toArray(new String[0])) {
			show(key, true);
		}
	}

	public void setAllGroupAndChildUnChecked() {
		for (String key : checked.keySet().toArray(new String[0])) {
			show(key, false);
		}
	}

	public boolean isAllGroupandChildChecked() {
		ExpandableListAdapter adapter = adapter();
		if (adapter == null) {
			return !checked.isEmpty() && !checked.containsValue(false);
		}
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (!((GroupData) adapter.getGroup(i)).isGroupSelected()) {
				return false;
			}
		}
		return adapter.getGroupCount() > 0;
	}

	// The adapter of the list the rows are shown in, or null before any is shown.
	private ExpandableListAdapter adapter() {
		for (GroupView view : groupViews.values()) {
			if (view.getParent() instanceof ExpandableListView) {
				return ((ExpandableListView) view.getParent()).getExpandableListAdapter();
			}
		}
		return null;
	}

	private void setGroup(int groupPosition, boolean selected) {
		show(groupPosition + "", selected);
		for (String key : checked.keySet().toArray(new String[0])) {
			if (key.startsWith(groupPosition + ",")) {
				show(key, selected);
			}
		}
	}

	private void setChild(int groupPosition, int childPosition, boolean selected) {
		show(groupPosition + "," + childPosition, selected);
		boolean all = true;
		for (String key : checked.keySet()) {
			if (key.startsWith(groupPosition + ",")) {
				all = all && checked.get(key);
			}
		}
		ExpandableListAdapter adapter = adapter();
		show(groupPosition + "", adapter == null ? all : ((GroupData) adapter.getGroup(groupPosition)).isGroupSelected());
	}

	private void show(String key, boolean selected) {
		checked.put(key, selected);
		if (key.contains(",")) {
			ChildView view = childViews.get(key);
			if (view != null && key.equals(view.getGroupPosition() + "," + view.getChildPosition())) {
				view.getSelectChild().setChecked(selected);
			}
		} else {
			GroupView view = groupViews.get(Integer.parseInt(key));
			if (view != null) {
				view.getSelectGroup().setChecked(selected);
			}
		}
	}
}
