/*
 * Builds one cart shop row from the group layout: its checkbox, shop name and line count.
 * OnGroupClickListener declares the callbacks for checking and unchecking a shop by position.
 */
package com.mirarex.city.mall.expandlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirarex.city.mall.R;

public class GroupView extends LinearLayout {

	private int groupPosition;
	private CheckBox selectGroup;
	private TextView groupName, Count_tv;

	public GroupView(OnGroupClickListener groupClickListener, Context context) {
		super(context);
		View convertView = LayoutInflater.from(context).inflate(R.layout.group, null, false);
		addView(convertView);
		selectGroup = (CheckBox) convertView.findViewById(R.id.checkbox_select_group);
		groupName = (TextView) convertView.findViewById(R.id.textview_group_name);
		Count_tv = (TextView) convertView.findViewById(R.id.Count_tv);
	}

	public int getGroupPosition() {
		return groupPosition;
	}

	public void setGroupPosition(int groupPosition) {
		this.groupPosition = groupPosition;
	}

	public CheckBox getSelectGroup() {
		return selectGroup;
	}

	public TextView getGroupName() {
		return groupName;
	}

	public TextView getCount_tv() {
		return Count_tv;
	}

	public static interface OnGroupClickListener {
		public void onGroupChecked(int groupPosition);

		public void onGroupUnChecked(int groupPosition);
	}
}
