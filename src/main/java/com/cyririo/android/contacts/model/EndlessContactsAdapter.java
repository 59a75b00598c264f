/*
 * Wraps a ContactsAdapter in a CWAC EndlessAdapter so contacts load page by page, with a spinning
 * pending row at the end of the list while a page loads. After each background load,
 * EndlessAdapter calls appendCachedData on the UI thread. That method moves the contacts in
 * tempContacts into the wrapped adapter, skipping the logged-in user, and tells the
 * OnEmptyAdapterListener whether the list is empty. currentPage, pageSize and searchTerm are
 * protected or exposed paging state. reload resets the page to 0, clears the list and restarts
 * appending.
 */
package com.cyririo.android.contacts.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

public abstract class EndlessContactsAdapter extends EndlessAdapter {

	protected String token;
	protected ArrayList<CompanyUserContact> tempContacts = new ArrayList<CompanyUserContact>();
	protected int currentPage = 0;
	/**
	 * Defaults to 30 items per page.
	 */
	protected int pageSize = 30;

	private String searchTerm;
	
	public EndlessContactsAdapter(Context context, ArrayList<CompanyUserContact> allContacts) {
		super(new ContactsAdapter(context, allContacts));
		token = PreferencesHelper.getToken(context);
		
	}

	@Override
	protected void appendCachedData() {
		ContactsAdapter currentListAdapter = (ContactsAdapter) getWrappedAdapter();
		
		// Both branches report empty or not empty to the listener. Only a non-empty batch calls
		// notifyDataSetChanged.
		if(this.tempContacts != null && this.tempContacts.size() > 0){
			for (CompanyUserContact user : this.tempContacts) {
				// Looked up for every contact. A contact with the same id is skipped, so users
				// never see themselves in the list.
				final int loggedInUserId = PreferencesHelper.getUserId(CyriRioApplication.getInstance().getApplicationContext());
				if(user.getUserId() != loggedInUserId)
					currentListAdapter.addContact(user);
			}
			
			if (emptyAdapterListener != null) {
				if (currentListAdapter.isEmpty())
					emptyAdapterListener.onEmpty();
				else
					emptyAdapterListener.onNotEmpty();
			}
			
			notifyDataSetChanged();
		} else {
			if (emptyAdapterListener != null) {
				if (currentListAdapter.isEmpty())
					emptyAdapterListener.onEmpty();
				else
					emptyAdapterListener.onNotEmpty();
			}
		}
	
	}
	
	@Override
	protected boolean onException(View pendingView, Exception e) {
		if (emptyAdapterListener != null)
			emptyAdapterListener.onError(e.getMessage());
		return false;
	}
	
	@Override
	protected View getPendingView(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View row = inflater.inflate(R.layout.list_pending_item, parent, false);
		View loadingAnimationView = row.findViewById(R.id.loadingAnimation);
		Animation anim = AnimationUtils.loadAnimation(parent.getContext(), R.anim.rotation);
		loadingAnimationView.startAnimation(anim);
		return (row);
	}
	
	
	/**
	 * Load-state callbacks. Of the two onError methods, this class calls only the one-argument
	 * form.
	 */
	public static interface OnEmptyAdapterListener {
		public void onStartLoading();
		public void onEmpty();
		public void onNotEmpty();
		public void onError(String errorMessage);
		void onError(int loadContactsError, String message);
	}
	
	private OnEmptyAdapterListener emptyAdapterListener;
		
	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	public void clearAll() {
		ContactsAdapter a = (ContactsAdapter) getWrappedAdapter();
		a.clearAll();
		this.currentPage = 0;
	}
	
	/**
	 * Clearing before restartAppending makes the next load start at page 0 on an empty list.
	 */
	public void reload() {
		clearAll();
		restartAppending();
		if (emptyAdapterListener != null)
			emptyAdapterListener.onStartLoading();
	}

	public OnEmptyAdapterListener getEmptyAdapterListener() {
		return emptyAdapterListener;
	}

	public void setEmptyAdapterListener(OnEmptyAdapterListener emptyAdapterListener) {
		this.emptyAdapterListener = emptyAdapterListener;
	}

	public CompanyUserContact getItemWithId(int userId) {
		ContactsAdapter a = (ContactsAdapter) getWrappedAdapter();
		return a.getItemWithId(userId);
	}

	/**
	 * The wrapped adapter does not notify the list after the removal.
	 */
	public void removeItemWithId(int userId) {
		ContactsAdapter a = (ContactsAdapter) getWrappedAdapter();
		a.removeItemWith(userId);
	}
}
