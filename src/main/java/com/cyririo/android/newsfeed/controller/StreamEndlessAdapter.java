/*
 * Wraps a StreamAdapter in a cwac EndlessAdapter that shows cached posts first and then pages
 * posts from the server. cacheInBackground fetches a batch into tempPosts and returns whether more
 * pages may follow; appendCachedData then adds that batch to the wrapped adapter. The first server
 * page clears both the cache for the current filter and the shown list before its posts are added.
 * Other methods forward item changes to the wrapped adapter, keep removed posts by position for
 * restore, and report empty or non-empty state to an optional listener.
 */
package com.cyririo.android.newsfeed.controller;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.EndlessContactsAdapter;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.newsfeed.model.NewsCache;
import com.cyririo.android.newsfeed.model.NewsPost;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.Date;

public class StreamEndlessAdapter extends EndlessAdapter {
	public static final String TAG = "StreamEndlessAdapter";
	
	/**
	 * Batch handed from cacheInBackground to appendCachedData.
	 */
	private ArrayList<NewsPost> tempPosts;
	private int pageSize = 10;	
	private Date startDate;
	private boolean privateFilter = false;
	private int currentPage = 0;
	private DataSourceType dataSourceType;
	/**
	 * Removed posts keyed by the position they were removed from; a later removal at the same
	 * position replaces the earlier entry.
	 */
	private SparseArray<NewsPost> deletedPosts;
	private EndlessContactsAdapter.OnEmptyAdapterListener emptyAdapterListener;


	public static enum DataSourceType {Cache, Server};
	
	public StreamEndlessAdapter(Context ctx, Date pStartDate) {
		super(new StreamAdapter(ctx));
		startDate = pStartDate;
		dataSourceType = DataSourceType.Cache;
		deletedPosts = new SparseArray<NewsPost>();
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		boolean result = false;

		switch (dataSourceType) {
		case Server:
			currentPage++;

			// On the first server page the cached posts for the current filter are deleted before
			// the fetch.
			if (currentPage == 1)
				NewsCache.deleteAll(CyriRioApplication.getInstance().getApplicationContext(), privateFilter);

			tempPosts = NewsService.getInstance().getNews(PreferencesHelper.getToken(CyriRioApplication.getInstance().getApplicationContext()), privateFilter, startDate, currentPage, pageSize, false);
			if (tempPosts != null && tempPosts.size() >= pageSize) {
				result = true;
			}

			break;
		case Cache:
			if (!privateFilter) {
				tempPosts = (ArrayList) NewsCache.getAll(CyriRioApplication.getInstance().getApplicationContext());		
			} else {
				tempPosts = (ArrayList) NewsCache.getAllPrivate(CyriRioApplication.getInstance().getApplicationContext());		
			}
			break;
		default:
			break;
		}
		
		return result;
	}

	@Override
	protected void appendCachedData() {
		// Taken before executeLoadTask below starts another fetch that assigns tempPosts again.
		ArrayList<NewsPost> posts = tempPosts;
		if (dataSourceType == DataSourceType.Server){
			if (emptyAdapterListener !=  null && currentPage == 1)
				emptyAdapterListener.onEmpty();
		}
		
		// Offline, the mode stays Cache and no server load starts; online, a cache batch switches
		// the mode to Server and starts loading page 1.
		boolean isConnectedNow = CheckNetworkConnectivity.checkNow(CyriRioApplication.getInstance().getApplicationContext());
		
		if (isConnectedNow) {
			switch (dataSourceType) {
			case Server:
				// The first server page clears the cached posts already shown, so the new page
				// replaces them instead of adding to them.
				if (currentPage == 1) {
					((StreamAdapter)getWrappedAdapter()).clear();
					notifyDataSetChanged();
				}
				
				break;
			case Cache:
				dataSourceType = DataSourceType.Server;
				
				executeLoadTask();
				break;
			default:
				break;
			}
		}
		
		// Only a non-empty batch is appended, and only then is onNotEmpty reported.
		if (posts != null && posts.size() > 0) {
			((StreamAdapter)getWrappedAdapter()).addAll(posts);
			notifyDataSetChanged();
			
			if (emptyAdapterListener !=  null)
				emptyAdapterListener.onNotEmpty();
		}
	}

	@Override
	protected boolean onException(View pendingView, Exception e) {
		CyririoErrorHelper.logException(e);
		
		Toast.makeText(CyriRioApplication.getInstance().getApplicationContext(), "Error occurred: " + e.getMessage(), Toast.LENGTH_SHORT).show();
		e.printStackTrace();

		return false;
	}
	
	@Override
	protected View getPendingView (ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View pendingView = inflater.inflate(R.layout.list_pending_item, parent, false);
		View progressAnimation = pendingView.findViewById(R.id.loadingAnimation);
		Animation myFadeInAnimation = AnimationUtils.loadAnimation(parent.getContext(), R.anim.rotation);
		progressAnimation.startAnimation(myFadeInAnimation);
		
		return pendingView;
	}

	public void setClickListener(StreamAdapter.NewsPostClickListener listener) {
		((StreamAdapter)getWrappedAdapter()).setClickListener(listener);
	}
	public NewsPost getItemWithId(int pPostId) {
		return ((StreamAdapter)getWrappedAdapter()).getItemWithId(pPostId);
	}
	
	public boolean removeItemWithId(int pPostId) {
		return ((StreamAdapter)getWrappedAdapter()).removeItemWithId(pPostId);
	}
	
	public void refreshPostWithId(int pPostId) {
		// Replaces the shown post with the copy read from NewsCache for that id, at the same
		// position.
		setItemWithId(pPostId, NewsCache.getById(CyriRioApplication.getInstance().getApplicationContext(), pPostId));
		notifyDataSetChanged();
	}
	
	private void setItemWithId(int pPostId, NewsPost pNewsPost) {
		((StreamAdapter)getWrappedAdapter()).setItemWithId(pPostId, pNewsPost);
		notifyDataSetChanged();
	}
	
	/**
	 * pKeepForRestore stores the post under its position for restorePost; otherwise any entry
	 * stored at that position is dropped. onEmpty fires when the count reaches zero.
	 */
	public void removeItemAt(int pPosition, boolean pKeepForRestore) {
		if(pKeepForRestore){
			deletedPosts.put(pPosition, (NewsPost) getItem(pPosition));
		} else {
			deletedPosts.remove(pPosition);
		}	
		
		((StreamAdapter)getWrappedAdapter()).removeItemAt(pPosition);
		notifyDataSetChanged();
		if (getCount() == 0){
			if (emptyAdapterListener != null)
				emptyAdapterListener.onEmpty();
		}
	}
	
	/**
	 * Appends without calling notifyDataSetChanged.
	 */
	public void add(NewsPost newsPost)		{
		((StreamAdapter)getWrappedAdapter()).add(newsPost);
		
		if (emptyAdapterListener !=  null)
			emptyAdapterListener.onNotEmpty();
	}
	
	public void add(NewsPost newsPost, int pPosition) {
		((StreamAdapter)getWrappedAdapter()).add(newsPost, pPosition);
		
		if (emptyAdapterListener !=  null)
			emptyAdapterListener.onNotEmpty();
	}
	
	/**
	 * Adds the first stored post with the id at the end of the list, not at its old position, and
	 * keeps it in deletedPosts; onNotEmpty is reported even when no stored post matches.
	 */
	public void restorePost(int pPostId){
		for (int i = 0; i < deletedPosts.size(); i++){
			NewsPost nPost = deletedPosts.valueAt(i);
			if(nPost.getPostId() == pPostId){
				((StreamAdapter)getWrappedAdapter()).add(nPost);
				notifyDataSetChanged();
				break;
			}				
		}
		
		if (emptyAdapterListener !=  null)
			emptyAdapterListener.onNotEmpty();
	}
	
	public void setEmptyAdapterListener(EndlessContactsAdapter.OnEmptyAdapterListener pListener){
		emptyAdapterListener = pListener;
	}
}
