/*
 * Pages a user's item mission history into a list. Each background call advances the page counter,
 * fetches mission types once, then asks the profile service for one page filtered by the inherited
 * user, job and date range and by this adapter's category. The page waits in tempItems until
 * appendCachedData hands it to the wrapped ItemHistoryAdapter, updates the empty-state listener
 * and reports the selection total. clear rewinds paging so loading starts again from the first
 * page.
 */
package com.cyririo.android.profile.model.controller;

import android.content.Context;
import android.view.View;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.profile.model.ItemHistoryData;
import com.cyririo.android.profile.model.MissionOtherHistoryItem;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.server.ConfigurationService;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

public class ItemHistoryEndlessAdapter extends BaseStatHistoryEndlessAdapter {
	private ArrayList<MissionType> missionTypes;
	private int categoryId;
	/**
	 * Holds the page fetched by cacheInBackground until appendCachedData consumes it; it becomes
	 * an empty list when the service returns no values.
	 */
	private ArrayList<MissionOtherHistoryItem> tempItems;
	private int totalInSelection = 0;
	
	public ItemHistoryEndlessAdapter(Context context) {
		super(new ItemHistoryAdapter(context));
	}

	@Override
	public void clear() {
		page = 0;
		((ItemHistoryAdapter)getWrappedAdapter()).clear();
	}
	
	@Override
	protected boolean cacheInBackground() throws Exception {
		page++;

		if (missionTypes == null) {
			ConfigurationService configurationService = ConfigurationService
					.getInstance();
			String token = PreferencesHelper.getToken(CyriRioApplication
					.getInstance().getApplicationContext());
			missionTypes = configurationService.getMissionTypes(token);
		}
		
		ProfileService profileService = ProfileService.getInstance();
		ItemHistoryData itemHistoryData = profileService.getMissionOtherHistory(userId, jobId, categoryId, page, pageSize, start, end);
		tempItems = (ArrayList<MissionOtherHistoryItem>) itemHistoryData.getValues();
		totalInSelection = itemHistoryData.getTotal();
		
		if (tempItems == null)
			tempItems = new ArrayList<MissionOtherHistoryItem>();
		
		// A full page means more may follow: with pageSize 20, a page of 20 items returns true and
		// a page of 13 returns false, which ends further loads.
		return tempItems != null && tempItems.size() == pageSize;
	}

	@Override
	protected void appendCachedData() {
		if (tempItems != null && tempItems.size() > 0)
			getEmptyAdapterListener().onNotEmpty();
		else if (getWrappedAdapter().getCount() == 0) 
			getEmptyAdapterListener().onEmpty();
		
		((ItemHistoryAdapter)getWrappedAdapter()).add(tempItems);
		
		if (onDataFilteredListener != null)
			onDataFilteredListener.onDataFiltered(totalInSelection);
	}

	@Override
	protected boolean onException(View pendingView, Exception ex) {
		getEmptyAdapterListener().onError(ex.getMessage());
		return false;
	}
	
	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
}
