package com.cyririo.android.jobapps.missions.model;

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
import com.cyririo.android.contacts.model.EndlessContactsAdapter;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Endless list of the current job's missions. Each reload fetches the whole list in one background
 * pass, drops Completed and Placeholder missions, and writes what remains back to the global
 * mission cache.
 */
public class MissionListEndlessAdapter extends EndlessAdapter {

	// data attributes
	private ArrayList<Mission> tempMissionList;
	private String token;
	private String userType;
	private String dateFrom;
	private EndlessContactsAdapter.OnEmptyAdapterListener onEmptyAdapterListener;

	/*
	 * Wraps an adapter filled with the cached missions of the current job.
	 */
	public MissionListEndlessAdapter(Context context){
		// The list starts out showing the cached missions of the current job, so it has content
		// before the first load finishes.
		super(new MissionListAdapter(GlobalMissionService.getInstance().getCachedMissions(PreferencesHelper.getCurrentJobId(context))));
	}
	
	@Override
	protected boolean cacheInBackground() throws Exception {
		// Retrieve the cell from the server. Non UI thread
		this.tempMissionList  = MissionService.getInstance().getMissionList(this.token, this.userType, this.dateFrom, PreferencesHelper.getUserAccountInfo(CyriRioApplication.getInstance().getApplicationContext()).getAirport().getId(), PreferencesHelper.getCurrentJobId(getContext()));
     
        // Returning false tells EndlessAdapter there is nothing more to fetch. The pending row
        // goes away after this single pass, and only reload() starts another fetch.
        return(false); // false means there's no more cell remaining.
	}

	@Override
	protected void appendCachedData() {
		MissionListAdapter myAdapter = (MissionListAdapter)getWrappedAdapter();
		// Save the datetime of this refresh
		Context mContext = CyriRioApplication.getInstance().getApplicationContext();
		// The refresh time is recorded only when the network is reachable at append time.
		if (CheckNetworkConnectivity.checkNow(mContext))
			GlobalMissionService.getInstance().setLastMissionRefresh(new DateTime());
		// Clearing first makes each load replace the list. A null or empty result therefore leaves
		// the list empty, and that empty list is also cached.
		myAdapter.clearAll();		
		// Update the adapter with new cell data
		if (tempMissionList != null && tempMissionList.size() > 0){
			for (Mission m : tempMissionList) {
				// Completed and Placeholder missions are never shown. The cache is saved from the
				// filtered adapter list, so it never holds them either.
				if (!m.statusIn(MissionStatus.COMPLETED, MissionStatus.PLACEHOLDER))
					myAdapter.addItem(m);
			}
			
			Log.d("MissionListAdapter", "Notified");
		}
		
		/* Save retrieved cells in the global service */
		GlobalMissionService.getInstance().setCachedMissions(PreferencesHelper.getCurrentJobId(getContext()),myAdapter.getMissions());
		
		// The listener is told only after the cache is saved. "Empty" means nothing was left after
		// filtering.
		if (onEmptyAdapterListener != null) {
			Log.d("MissionListAdapter", "Notified animation");
			if (myAdapter.isEmpty()) 
				onEmptyAdapterListener.onEmpty();
			else
				onEmptyAdapterListener.onNotEmpty();
		}
		notifyDataSetChanged();
		// Posts a bare Boolean on the default EventBus, so every subscriber to Boolean events
		// receives it.
		EventBus.getDefault().post(true);
	}
	
	@Override
	protected View getPendingView(ViewGroup parent) {
		View row=LayoutInflater.from(parent.getContext()).inflate(R.layout.list_pending_item, parent, false);
		ImageView loadingAnimation = (ImageView) row.findViewById(R.id.loadingAnimation);
		startLoadingAnimation(loadingAnimation);
		return(row);
	}
	
	@Override
	protected boolean onException(View pendingView, Exception e) {
        if (onEmptyAdapterListener != null)
              onEmptyAdapterListener.onError(e.getMessage());
        // Returning false stops further loading after an error. The message passed on may be null.
        return(false); 
	}
	
	/*
	 * Show loading animation on a given view.
	 */
	private void startLoadingAnimation (ImageView view){
        view.setVisibility(View.VISIBLE);
        // Load selected animation and start animating
        Animation animation = AnimationUtils.loadAnimation(CyriRioApplication.getInstance().getApplicationContext(), R.anim.rotation);
        view.startAnimation(animation);    
	}
	
	/*
	 * Getter and Setters
	 */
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

	/*
	 * Delete all cells held by the Adapter. Does not reload the new ones
	 */
    public void clearAll() {
    	((MissionListAdapter)getWrappedAdapter()).clearAll();
    	// tempMissionList is null until the first load completes.
    	if (this.tempMissionList != null)
    		this.tempMissionList.clear();
    	notifyDataSetChanged();
    }
    
    /*
     * Calls the AsyncTask to reload the array of mission objects
     * Deletes old ones first.
     */
	public void reload(Boolean forceCacheRefresh) {
		// Check if previous loading task is not already running
		if (!isLoading()) {
			// Clear the cells loaded
			clearAll();
			// Reload new cells
			executeLoadTask();		
			// Refilling from the cache after clearAll keeps the cached missions visible while the
			// background load runs.
			if (forceCacheRefresh)
				((MissionListAdapter)getWrappedAdapter()).setMissions(GlobalMissionService.getInstance().getCachedMissions(PreferencesHelper.getCurrentJobId(getContext())));
			if (onEmptyAdapterListener !=  null)
				onEmptyAdapterListener.onStartLoading();
			notifyDataSetChanged();
		}
	}

	public EndlessContactsAdapter.OnEmptyAdapterListener getOnEmptyAdapterListener() {
		return onEmptyAdapterListener;
	}

	public void setOnEmptyAdapterListener(EndlessContactsAdapter.OnEmptyAdapterListener onEmptyAdapterListener) {
		this.onEmptyAdapterListener = onEmptyAdapterListener;
	}

	public void removeItemWithId(int localAirportMissionsMissionId) {
		((MissionListAdapter)getWrappedAdapter()).removeItemWithId(localAirportMissionsMissionId);
		notifyDataSetChanged();
	}

	public Mission getItemWithId(int missionId) {
		return ((MissionListAdapter)getWrappedAdapter()).getItemWithId(missionId);
	}

}
