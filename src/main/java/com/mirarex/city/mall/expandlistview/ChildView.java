/*
 * Builds one cart row as a LinearLayout that inflates a fixed item layout and keeps references to
 * its checkbox, image, name, price, quantity and spec views, so other code can bind a ChildData to
 * them. The three constructors chain down to the four-argument one, which calls intViews once, and
 * the views exist only after that call. Group and child positions are plain fields that a caller
 * sets to identify the row. OnChildClickListener declares the callbacks for checking and
 * unchecking a row by those positions.
 */
package com.mirarex.city.mall.expandlistview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirarex.city.mall.R;

@SuppressLint({ "NewApi", "ViewConstructor" })
public class ChildView extends LinearLayout {

	private int groupPosition;
	private int childPosition;

	private CheckBox selectChild;
	private ImageView childImage;
	// BuyPrice and MarketPrice hold the price labels, not price numbers.
	private TextView childName,BuyPrice,MarketPrice,S_N;
	private Button add,jian;
	private EditText Number;
	private LinearLayout Numberchange;
	// This setter and the ones below only swap the stored reference, and the view already added to
	// the layout stays on screen.
	public Button getAdd() {
		return add;
	}

	public void setAdd(Button add) {
		this.add = add;
	}

	public Button getJian() {
		return jian;
	}

	public void setJian(Button jian) {
		this.jian = jian;
	}

	public EditText getNumber() {
		return Number;
	}

	public void setNumber(EditText number) {
		Number = number;
	}

	public LinearLayout getNumberchange() {
		return Numberchange;
	}

	public void setNumberchange(LinearLayout numchange) {
		Numberchange = numchange;
	}

	public TextView getBuyPrice() {
		return BuyPrice;
	}

	public void setBuyPrice(TextView buyPrice) {
		BuyPrice = buyPrice;
	}

	public TextView getMarketPrice() {
		return MarketPrice;
	}

	public void setMarketPrice(TextView marketprice) {
		MarketPrice = marketprice;
	}

	public ChildView(OnChildClickListener childClickListener, Context context) {
		this(childClickListener,context, null);
	}

	public ChildView(OnChildClickListener childClickListener, Context context, AttributeSet attrs) {
		this(childClickListener,context, attrs, 0);
	}

	public ChildView(OnChildClickListener childClickListener, Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		// Runs after super so that getContext() is available for inflating.
		intViews();
	}

	public void intViews() {
		
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		// Inflated without a parent and then added with addView, so the row's content is a single
		// child of this layout.
		View convertView = layoutInflater.inflate(R.layout.copyitem_cart2, null, false);
		addView(convertView);

		// Each lookup searches the freshly inflated tree, and an id not in that layout leaves the
		// field null.
		selectChild = (CheckBox) convertView.findViewById(R.id.check);
		childImage = (ImageView) convertView.findViewById(R.id.imageView1);
		childName = (TextView) convertView.findViewById(R.id.textView1);
		BuyPrice = (TextView) convertView.findViewById(R.id.textView2);
		MarketPrice=(TextView) convertView.findViewById(R.id.marketprice);
		// The ids don't follow the field names: jian is textView3, Number is textView4 and add is
		// textView5.
		jian=(Button)convertView.findViewById(R.id.textView3);
		Number=(EditText)convertView.findViewById(R.id.textView4);
		Numberchange=(LinearLayout)convertView.findViewById(R.id.numchange);
		add=(Button)convertView.findViewById(R.id.textView5);
		S_N=(TextView)convertView.findViewById(R.id.S_N);
	}

	public int getGroupPosition() {
		return groupPosition;
	}

	public void setGroupPosition(int groupPosition) {
		this.groupPosition = groupPosition;
	}

	public int getChildPosition() {
		return childPosition;
	}

	public void setChildPosition(int childPosition) {
		this.childPosition = childPosition;
	}

	public CheckBox getSelectChild() {
		return selectChild;
	}

	public void setSelectChild(CheckBox selectChild) {
		this.selectChild = selectChild;
	}

	public ImageView getChildImage() {
		return childImage;
	}

	public void setChildImage(ImageView childImage) {
		this.childImage = childImage;
	}

	public TextView getChildName() {
		return childName;
	}

	public void setChildName(TextView childName) {
		this.childName = childName;
	}
	

	public TextView getS_N() {
		return S_N;
	}

	public void setS_N(TextView s_N) {
		S_N = s_N;
	}

	// Reports a check or uncheck by the row's group and child positions rather than by view.
	public static abstract interface OnChildClickListener {
		public abstract void onChildChecked(int groupPosition, int childPosition);

		public abstract void onChildUnChecked(int groupPosition, int childPosition);
	}

}
