/*
 * Flattens several titled sub-adapters into one list, in which each category contributes one title
 * row followed by its adapter's rows. Every position method walks the categories in order and
 * subtracts each block's size until the position falls inside one. Subclasses supply only the
 * title view.
 */
package com.mirarex.city.mall.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class CategoryAdapter extends BaseAdapter
{
	private List<Category> categories = new ArrayList<Category>();
	
	public void addCategory(String title, Adapter adapter)
	{
		categories.add(new Category(title, adapter));
	}
	
	public int getCount()
	{
		int total = 0;
		// The +1 counts the title row, so categories of 2 and 3 items give 7 rows.
		for (Category category : categories)
			total += category.getAdapter().getCount() + 1;
		return total;
	}
	
	public Object getItem(int position)
	{
			for (Category category : categories)
			{
				if (position == 0) return category;
					int size = category.getAdapter().getCount() + 1;
					// With block sizes 3 and 4, position 4 skips the first block, becomes 1, and
					// maps to item 0 of the second adapter.
					if (position < size) return category.getAdapter().getItem(position - 1);
						position -= size;
				}
					return null;
        }
	public long getItemId(int position)
	{
			return position;
	}
	public int getViewTypeCount()
	{
		// Type 0 is reserved for title rows, and each category's types follow in order.
		int total = 1;
		for (Category category : categories)
			total += category.getAdapter().getViewTypeCount();
		return total;
	}

	public int getItemViewType(int position)
	{
		int typeOffset = 1;
		for (Category category : categories)
			{
				if (position == 0) 
					return 0;
				int size = category.getAdapter().getCount() + 1;
				// Shifts the sub-adapter's type past title type 0 and past all earlier categories'
				// types so that types never collide.
				if (position < size)
					return typeOffset+ category.getAdapter().getItemViewType(position - 1);
					position -= size;
					typeOffset += category.getAdapter().getViewTypeCount();
			}
			return -1;	
	}
public View getView(int position, View convertView, ViewGroup parent) 
{
	int categoryIndex = 0;
	for (Category category : categories) {
	if (position == 0) {
			return getTitleView(category.getTitle(), categoryIndex, convertView, parent); 
					}
		int size = category.getAdapter().getCount() + 1;
	if (position < size) 
	{
			return category.getAdapter().getView(position - 1, convertView, parent);
			}
		position -= size;
		categoryIndex++;
		}
		return null;
			}
	
	protected abstract View getTitleView(String title, int index, View convertView, ViewGroup parent);
}
