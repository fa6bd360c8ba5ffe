/*
 * Shows the logged-in member's collected goods in a pull-to-refresh list loaded ten items a page,
 * with a tap opening ProductDetails and a long press offering deletion. GetDataTask fetches the
 * page named by the pager field, parses it with Gson and appends the items to a list that
 * ImageAdapter reads directly. Pulling down clears the list and reloads page 1, while pulling up
 * asks for the next page. A confirmed deletion calls the server on a worker thread and then
 * signals the handler, which reloads from page 1.
 */
package com.mirarex.city.mall;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mirarex.city.mall.json.GroupData;
import com.mirarex.city.mall.json.fResult;
import com.mirarex.city.mall.util.HttpConn;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class GoodsCollection extends Fragment {

	private PullToRefreshListView listview;
	private HttpConn httpget = new HttpConn();
	/**
	 * Page index sent to the server; it starts at 1 and must be set before a GetDataTask is
	 * started, because the task reads this field.
	 */
	private int pager = 1;
	private Gson gson = new Gson();
	private ImageAdapter adapter;
	/**
	 * The same list object the adapter is built on, so adding to or clearing it changes what the
	 * adapter shows once notified.
	 */
	private List<GroupData> list = new ArrayList<GroupData>();
	private DisplayImageOptions options;
	private List<GroupData> all = new ArrayList<GroupData>();
	private Dialog dialog;
	private View view;
	private TextView nocontent;
	private boolean hasData = true;
	private int Count;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.product_listview, null);
		initLayout();
		return view;
	}

	private void initLayout() {

		// Sets up the shared image loader with three worker threads each time this view is
		// created.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getActivity())
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.build();
		ImageLoader.getInstance().init(config);
		options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY)
				.showImageOnLoading(R.drawable.pic1)
				.showImageForEmptyUri(R.drawable.pic1)
				.showImageOnFail(R.drawable.pic1) 
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		listview = (PullToRefreshListView) view.findViewById(R.id.listview);
		nocontent = (TextView) view.findViewById(R.id.nocontent);
		new GetDataTask().execute(pager + "");
		listview.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {

				// Empties the list and redraws before loading, so the refreshed page 1 does not
				// land after old entries.
				list.clear();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				pager = 1;

				new GetDataTask().execute(pager + "");

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Asks for the next page; its items are added after the ones already shown.
				pager++;
				new GetDataTask().execute(pager + "");
			}
		});
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(getActivity(),
						ProductDetails.class);
				// The list reports a position one higher than the adapter index, hence position -
				// 1; getItem gives the product guid that ProductDetails receives.
				intent.putExtra("guid",
						adapter.getItem(position - 1));
				startActivity(intent);
			}

		});
		listview.getRefreshableView().setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, final int position, long id) {

				dialog = new Dialog(getActivity(), R.style.dialog_delete);
				dialog.setContentView(R.layout.delete_dialog);
				dialog.getWindow().setGravity(Gravity.CENTER);
				((TextView) dialog.findViewById(R.id.name))
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								new Thread(new Runnable() {

									@Override
									public void run() {

										// Deletes by the collection entry's own Guid (getInfo),
										// not the product guid, together with the stored member
										// name; the reply is ignored and the list reloads either
										// way.
										httpget.getArray("/api/mycollect/delete?Guid="
												+ adapter.getInfo(position - 1) + "&MemLoginID=" + PreferenceManager
												.getDefaultSharedPreferences(getActivity())
												.getString("name", ""));
										Message msg = new Message();
										msg.what = 1;
										handler.sendMessage(msg);
										dialog.dismiss();
									}

								}).start();
							}
						});
				dialog.show();
				return true;
			}
		});
	}

	/**
	 * Runs on the main thread after a deletion and resets paging so the list is rebuilt from the
	 * first page.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				list.clear();
				adapter.notifyDataSetChanged();
				pager = 1;
				new GetDataTask().execute("1");
			}
			super.handleMessage(msg);
		};
	};

	private class GetDataTask extends
			AsyncTask<String, Void, List<GroupData>> {

		@Override
		protected List<GroupData> doInBackground(String... params) {
			fResult result;
			// Builds the request from the pager field and ignores the string passed to execute;
			// the page size is fixed at 10.
			StringBuffer str_json = httpget.getArray("/api/CollectList?MemLoginID="
					+ PreferenceManager.getDefaultSharedPreferences(getActivity())
							.getString("name", "") + "&pageIndex="
					+ pager + "&pageCount=" + 10);
			result = gson.fromJson(str_json.toString(),
					fResult.class);
			// Gson yields null for an empty reply, so an empty list is returned and nothing is
			// appended.
			if (result == null)
				return new ArrayList<GroupData>();
			all = result.getData();
			Count = result.getCount();
			// A page counts only when it has items and the total Count is nonzero; items with
			// Count 0 are dropped. hasData is cleared only when Count is nonzero but the page
			// brought nothing.
			if (all != null && all.size() != 0 && Count !=0)
				return all;
			else
				if (Count !=0 )
					hasData = false;
			return new ArrayList<GroupData>();
		}

		@Override
		protected void onPostExecute(List<GroupData> result) {
			// Runs on the main thread; the adapter is created on the first result and only
			// notified after that.
			list.addAll(result);
			if (adapter == null)
				adapter = new ImageAdapter(list);
			else
				adapter.notifyDataSetChanged();
			listview.setAdapter(adapter);
			listview.onRefreshComplete();
			// The empty-state text is shown only when nothing at all has loaded, not when a later
			// page comes back empty.
			if (list.size() ==0){
				nocontent.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Binds each collected item's name, price and image into the collect_item row layout.
	 */
	public class ImageAdapter extends BaseAdapter {

		private List<GroupData> result;

		public ImageAdapter(List<GroupData> result) {
			this.result = result;

		}
		
		public String getInfo(int position){	
			String guid= result.get(position).getGuid();
			return guid;
		}

		@Override
		public int getCount() {
			return result.size();
		}

		@Override
		public String getItem(int position) {
			// Reads the outer list rather than result; both refer to the same list, since the
			// adapter is built from it.
			return list.get(position).getProductGuid();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity())
						.inflate(R.layout.collect_item, parent, false);
			}
			TextView textView1 = (TextView) convertView
					.findViewById(R.id.textView1);
			TextView textView2 = (TextView) convertView
					.findViewById(R.id.textView2);
			textView1.setText(result.get(position).getName());
			DecimalFormat fnum = new DecimalFormat("0.00");
			// The shop price arrives as text; "12.5" is shown as "￥12.50", and text that is not a
			// number throws NumberFormatException here.
			double price = Double.parseDouble(result.get(position)
					.getShopPrice());
			textView2.setText("￥" + fnum.format(price));
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.imageView1);
			SharedPreferences mySharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			boolean isdown_img = mySharedPreferences.getBoolean(
					"isdown_img", false);
			// Images load only when the stored isdown_img flag is false, which is also its
			// default.
			if (!isdown_img) {
				ImageLoader.getInstance().displayImage(
						result.get(position).getSmallImage(),
						imageView, options);
			}

			return convertView;
		}
	}

}
