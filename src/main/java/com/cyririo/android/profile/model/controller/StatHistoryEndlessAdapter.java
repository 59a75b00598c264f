/*
 * Pages a user's stat metric history for the inherited stat type, job and date range into the
 * wrapped StatsHistoryAdapter. cacheInBackground advances the page, loads mission types once and
 * fetches one page into tempData using the current threshold. appendCachedData then adds the
 * values, updates the empty-state listener and reports the overall metric value. clear rewinds
 * paging, and display settings are passed through to the wrapped adapter.
 */
package com.cyririo.android.profile.model.controller;

import android.content.Context;
import android.view.View;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.profile.model.StatsMetricData;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.server.ConfigurationService;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

public class StatHistoryEndlessAdapter extends BaseStatHistoryEndlessAdapter {

	private ArrayList<MissionType> missionTypes;
	private StatsMetricData tempData;
	private double threshold;
	
	public StatHistoryEndlessAdapter(Context context) {
		super(new StatsHistoryAdapter(context));
		// The threshold starts as NaN and goes unchanged into every page request until
		// setThreshold replaces it.
		threshold = Double.NaN;
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		page++;

		if (missionTypes == null) {
			ConfigurationService configurationService = ConfigurationService.getInstance();
			String token = PreferencesHelper.getToken(CyriRioApplication.getInstance().getApplicationContext());
			missionTypes = configurationService.getMissionTypes(token);
		}
		
		ProfileService profileService = ProfileService.getInstance();
		tempData = profileService.getProfileStatMetricHistory(userId, jobId, statType, page, pageSize, start, end, threshold);
		
		return tempData != null && tempData.getValues() != null && tempData.getValues().size() == pageSize;
	}

	@Override
	protected void appendCachedData() {
		if (tempData != null && tempData.getValues() != null && tempData.getValues().size() > 0) {
			((StatsHistoryAdapter)getWrappedAdapter()).add(tempData.getValues());
			getEmptyAdapterListener().onNotEmpty();
			
			if (onDataFilteredListener != null)
				onDataFilteredListener.onDataFiltered(tempData.getOverallMetricValue());
		}
		else if (getWrappedAdapter().getCount() == 0) {
			getEmptyAdapterListener().onEmpty();
		}
		
		notifyDataSetChanged();
	}

	@Override
	protected boolean onException(View pendingView, Exception ex) {
		getEmptyAdapterListener().onError(ex.getMessage());
		return false;
	}

	@Override
	public void clear() {
		// Set to zero so the next cacheInBackground increments it and requests page 1 again.
		page = 0;
		((StatsHistoryAdapter)getWrappedAdapter()).clear();
	}
	
	@Override
	public void setDisplayPercentSign(boolean displayPercentSign) {
		super.setDisplayPercentSign(displayPercentSign);
		((StatsHistoryAdapter)getWrappedAdapter()).setDisplayPercentSign(displayPercentSign);
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}
	
	public double getThreshold() {
		return threshold;
	}
	
	public void setSuffix(String s) {
		((StatsHistoryAdapter)getWrappedAdapter()).setSuffix(s);
	}
}
