/*
 * Shows the signed-in member's collected shops in a paged pull-to-refresh list and lets the member
 * remove a shop by long-pressing it. GetDataTask fetches a page of ten in the background, parses
 * it with Gson and appends it to the shared list field. The adapter holds that same list object,
 * so clearing or appending followed by notifyDataSetChanged updates what is shown. Pulling down
 * resets to page 1 and pulling up loads the next page. A delete runs on a worker thread and then
 * posts message 1 to the handler, which clears the list and reloads page 1.
 */
package com.mirarex.city.mall;

import android.app.Dialog;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

public class StoreCollection extends Fragment{

	private View view;
	private DisplayImageOptions options;	
	private PullToRefreshListView listview;	
	private HttpConn httpget = new HttpConn();
	private Gson gson= new Gson();
	/**
	 * One-based index of the page most recently requested; GetDataTask builds its URL from this
	 * field.
	 */
	private int pager=1;
	private TextView nocontent;	
	private ImageAdapter adapter;
	private List<GroupData> list = new ArrayList<GroupData>();
	/**
	 * Holds the raw data of the latest response; only list accumulates rows across pages.
	 */
	private List<GroupData> all = new ArrayList<GroupData>();
	/**
	 * Cleared when the server reports a nonzero count but sends no rows for the requested page.
	 */
	private boolean hasData=true;
	private int Count;
	private Dialog dialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.product_listview, null);
		initLayout();
		
		return view;		
	}
	
	private void initLayout(){		
		//通用配置器
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
		 	.threadPoolSize(3)
			.threadPriority(Thread.NORM_PRIORITY-2)
			.denyCacheImageMultipleSizesInMemory()
			.build();
		//初始化
		ImageLoader.getInstance().init(config);						 
		
		// One placeholder drawable is used while loading, for an empty URI and on failure; images
		// are cached in memory and on disk and decoded as RGB_565.
		options = new DisplayImageOptions.Builder()				   						
			.imageScaleType(ImageScaleType.EXACTLY)
			.showImageOnLoading(R.drawable.pic1)
			.showImageForEmptyUri(R.drawable.pic1)
			.showImageOnFail(R.drawable.pic1)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();	
				
	
		listview = (PullToRefreshListView) view.findViewById(R.id.listview);	
		nocontent = (TextView) view.findViewById(R.id.nocontent);
		
		// Loads the first page as soon as the views are found.
		new GetDataTask().execute(pager+"");
		
		listview.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-down clears the rows and resets to page 1, so the list is rebuilt from the
				// first page.
				list.clear();
				if(adapter!=null)
					adapter.notifyDataSetChanged();
				pager=1;
				new GetDataTask().execute(pager+"");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pull-up asks for the next page; after page 1, page 2 brings rows 11 to 20, which
				// are appended below the rows already shown.
				pager++;				
				new GetDataTask().execute(pager+"");		
			}
		});	
		
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			
					Intent intent = new Intent(getActivity(),ShopDetails.class);
					// The clicked position is one more than the adapter index, so one is
					// subtracted before looking up the shop id.
					intent.putExtra("shopid",adapter.getItem(position-1));
					startActivity(intent);
				
			}

		});
		
		listview.getRefreshableView().setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView, final int position, long id) {
				
				dialog = new Dialog(getActivity(), R.style.dialog_delete);
				
				dialog.setContentView(R.layout.delete_dialog);
				dialog.getWindow().setGravity(Gravity.CENTER);
				
				TextView name = (TextView) dialog.findViewById(R.id.name);
		    	name.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						
						new Thread(new Runnable(){
							
							@Override
							public void run() {
								
								// Sends a delete request keyed by the collection Guid, using the
								// same position shift as the click handler, and the member name
								// from default preferences ("" if not set).
								httpget.getArray("/api/Shopcollect/delete?Guid="+adapter.getInfo(position-1)
										+"&MemLoginID="+PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("name", ""));
								Message msg =new Message();
								msg.what=1;						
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
	 * Bound to the looper of the thread that creates the fragment; message 1 marks a finished
	 * delete and triggers a reload of page 1.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 1) {	
				list.clear();
				adapter.notifyDataSetChanged();
				pager=1;
				new GetDataTask().execute(1+"");
				
			}
			super.handleMessage(msg);
		}

	};
    
	private class GetDataTask extends AsyncTask<String, Void, List<GroupData>> {

		@Override
		protected List<GroupData> doInBackground(String... params) {
			String MemLoginID=PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("name", "");
			// The page comes from the pager field rather than the execute argument, and the page
			// size is fixed at ten.
			StringBuffer result = httpget.getArray("/api/ShopCollectList?MemLoginID="+MemLoginID+
				"&pageIndex="+pager+"&pageCount=10");
			
			fResult results = gson.fromJson(result.toString(),fResult.class);
			// A null parse result, for example from an empty response body, yields no rows instead
			// of an error.
			if (results == null)
				return new ArrayList<GroupData>();
		
			all=results.getData();
			Count = results.getCount();
			// Rows are returned only when the page has data and the total count is nonzero; any
			// other case adds nothing to the list.
			if (all!= null&&all.size()!=0&&Count!=0) {
				return all;
			}else if (Count!= 0){	
				hasData= false;
			}		
			return new ArrayList<GroupData>();
		}

		@Override
		protected void onPostExecute(List<GroupData> result) {
			list.addAll(result);
			// The adapter is created once around the shared list and is only notified on later
			// pages; calling onRefreshComplete then stops the pull-to-refresh indicator.
			if(adapter==null){
				adapter =new ImageAdapter(list);
			}else{
				adapter.notifyDataSetChanged();
			}
			
			listview.setAdapter(adapter);		
			listview.onRefreshComplete();	
			// The "no content" text appears when nothing has been collected, including after the
			// last shop is deleted.
			if(list.size()==0){
				nocontent.setVisibility(View.VISIBLE);				
			}
		}
	}
	
	public class ImageAdapter extends BaseAdapter{
		
		private List<GroupData> result;
		
		public ImageAdapter(List<GroupData> result) {
			this.result=result;
		}
		
		/**
		 * Returns the collection Guid that the delete request needs, whereas getItem returns the
		 * shop id used to open the shop details.
		 */
		public String getInfo(int position){	
			String guid = result.get(position).getGuid();  			
			return guid;
		}
				
		@Override
		public int getCount() {
			return result.size();
		}

		@Override
		public String getItem(int position) {			
			return result.get(position).getShopID();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses a recycled row view when one is offered and inflates a new one only
			// otherwise.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.collect_item, parent, false);
			}
			TextView text1 = (TextView) convertView.findViewById(R.id.textView1);
			TextView text2 = (TextView) convertView.findViewById(R.id.textView2);
			TextView text3 = (TextView) convertView.findViewById(R.id.textView3);
			text1.setText(result.get(position).getShopName());
			text2.setText("掌柜  "+result.get(position).getMemLoginID2());
			text3.setText("收藏人气  "+result.get(position).getCollectCount());
			
			ImageView imageview = (ImageView) convertView.findViewById(R.id.imageView1);		
			/**判断是否下载图片**/
			boolean isdown_img = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("isdown_img", false);
			// Images load only when the "isdown_img" preference is false or unset; otherwise the
			// image view is left as it is.
			if(!isdown_img){
				ImageLoader.getInstance().displayImage(result.get(position).getBanner(), imageview, options);
			}
				return convertView;
		}	
	}
}
