/*
 * Wraps AuditAdapter in an endless-scrolling list that fetches audits page by page from
 * AuditService. The EndlessAdapter library calls cacheInBackground off the UI thread to fetch the
 * next page into tempAuditList, then appendCachedData on the UI thread to move that page into the
 * wrapped adapter; the boolean from cacheInBackground decides whether another page is requested.
 * currentPage is shared state: it is incremented before each fetch and reset by clearAll, so
 * reload starts again from page 1. A listener is told when loading starts, whether the list ended
 * up empty, and about errors.
 */
package com.cyririo.android.jobapps.audit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.model.MissionAudit;
import com.cyririo.android.contacts.model.EndlessContactsAdapter;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.server.AuditService;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

public class AuditEndlessAdapter extends EndlessAdapter {
	private ArrayList<MissionAudit> tempAuditList;
	private String token;
	private String userType;
	private String dateFrom;
	/**
	 * cacheInBackground increments this before fetching, so the first request asks for page 1.
	 */
	private int currentPage = 0;
	private int pageSize;
	private String searchTerm;
	private EndlessContactsAdapter.OnEmptyAdapterListener onEmptyAdapterListener;
	
	public AuditEndlessAdapter(Context context) {
		super(new AuditAdapter());
		
		currentPage = 0;
		pageSize = 10;
	}
	
	@Override
	protected boolean cacheInBackground() throws Exception {
		Log.d("AuditEndlessAdapter", "cacheInBackground called");
		Context context = CyriRioApplication.getInstance().getApplicationContext();
		
		try{
		
			currentPage++;
			this.tempAuditList = AuditService.getInstance().getAvailableAudits(this.token, PreferencesHelper.getCurrentJobId(context), PreferencesHelper.getUserAccountInfo(context).getAirport().getId(), currentPage, pageSize, searchTerm);
			
			if(tempAuditList != null){
				// Paging continues while a page holds at least pageSize - 1 audits: with pageSize
				// 10, a page of 9 or 10 asks for more, and 8 or fewer stops. A null list falls
				// through to false.
				return tempAuditList.size() >= pageSize - 1;
			}
			
		} catch (AsyncRequestException e) {
			CyririoErrorHelper.logException("MissionListEndlessAdapter", e);
			// Service failures are rethrown as a plain Exception carrying the server_error
			// message, which the library hands on to onException.
			throw new Exception(context.getString(R.string.server_error), e);
		} catch (ApplicationException e) {
			CyririoErrorHelper.logException("MissionListEndlessAdapter", e);
			throw new Exception(context.getString(R.string.server_error), e);
		}
		
		return false;
	}

	@Override
	protected void appendCachedData() {
		Log.d("AuditEndlessAdapter", "appendCachedData called");
		AuditAdapter adapter = (AuditAdapter) getWrappedAdapter();
		
		// Each audit goes through AuditAdapter.addItem, which drops completed ones, so a full page
		// can add fewer rows.
		if (tempAuditList != null && tempAuditList.size() > 0) {
			
			for (MissionAudit audit : this.tempAuditList) {
				adapter.addItem(audit);
			}
			
			this.notifyDataSetChanged();
		}
		
		// tell the listener whether the adapter ended up empty
		if(this.onEmptyAdapterListener != null){
			// This runs after every append, including an empty page, so a first page left with no
			// rows after filtering reports onEmpty.
			if(adapter.isEmpty()){
				this.onEmptyAdapterListener.onEmpty();
			} else {
				this.onEmptyAdapterListener.onNotEmpty();
			}
		}
	}
	
	@Override
	protected boolean onException(View pendingView, Exception e) {
		
		if (this.onEmptyAdapterListener != null) {
			// Errors reach the listener with code 2 and the exception's message, which for service
			// failures is the server_error text.
			this.onEmptyAdapterListener.onError(2, e.getMessage());
		}
		
		return false;
	}
	
	@Override
	protected View getPendingView(ViewGroup parent) {
		Log.d("AuditEndlessAdapter", "getPendingView called");
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View layout = inflater.inflate(R.layout.list_pending_item, parent, false);
		// The pending row shown while a page loads gets its rotation animation started here.
		this.startLoadingAnimation((ImageView) layout.findViewById(R.id.loadingAnimation));

		return layout;
	}
	
	private void startLoadingAnimation(ImageView loadingImageView) {
		Log.d("AuditEndlessAdapter", "startLoadingAnimation called");
		loadingImageView.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(CyriRioApplication.getInstance().getApplicationContext(), R.anim.rotation);
		loadingImageView.startAnimation(animation);
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}
	
	
	public String getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(String dateFrom) {
		this.dateFrom = dateFrom;
	}

	public void clearAll() {
		
		AuditAdapter adapter = (AuditAdapter) getWrappedAdapter();
		adapter.clearAll();
		
		if(this.tempAuditList != null)
			this.tempAuditList.clear();
		
		notifyDataSetChanged();
		
		// Resetting the page counter after clearing makes the next fetch request page 1 again.
		this.currentPage = 0;
	}
	
	public void reload(){
		this.clearAll();
		// restartAppending lets the library fetch again after an earlier fetch returned false.
		restartAppending();
		
		if(this.onEmptyAdapterListener != null)
			this.onEmptyAdapterListener.onStartLoading();
	}
	
	public EndlessContactsAdapter.OnEmptyAdapterListener getOnEmptyAdapterListener() {
		return onEmptyAdapterListener;
	}

	public void setOnEmptyAdapterListener(EndlessContactsAdapter.OnEmptyAdapterListener onEmptyAdapterListener) {
		this.onEmptyAdapterListener = onEmptyAdapterListener;
	}
	
	public void removeItem(int position) {
		AuditAdapter adapter = (AuditAdapter) getWrappedAdapter();
		// Unlike removeItemWithId, this does not call notifyDataSetChanged.
		adapter.removeItem(position);
	}
	
	public void removeItemWithId(int id) {
		AuditAdapter adapter = (AuditAdapter) getWrappedAdapter();
		adapter.removeItemWithId(id);
		notifyDataSetChanged();
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	/**
	 * The search term is read on the next fetch; reload applies it from page 1.
	 */
	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}


}
