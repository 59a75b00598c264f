/*
 * Loads a user's awards for one job through ProfileService on EndlessAdapter's background thread
 * and hands them to a wrapped AwardAdapter, showing a spinning pending row while loading. Results
 * are reported to an optional OnEmptyAdapterListener as empty or not empty, and errors as a
 * message. userId and jobId must both be set to positive values before loading starts.
 */
package com.cyririo.android.profile.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.cyririo.android.R;
import com.cyririo.android.contacts.model.EndlessContactsAdapter;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.server.ProfileService;

import java.util.ArrayList;
import java.util.List;

public class AwardEndlessAdapter extends EndlessAdapter {

	private int page = 0;
	/**
	 * The number of awards one request asks for.
	 */
	private int pageSize = 100;
	private int userId = -1;
	private int jobId = -1;
	private List<Award> tempAwards = new ArrayList<Award>();
	private EndlessContactsAdapter.OnEmptyAdapterListener onEmptyAdapterListener;

	public AwardEndlessAdapter(Context context) {
		super(new AwardAdapter(context));
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		// The -1 defaults fail this check, so a load started before setUserId and setJobId ends in
		// onException.
		if(userId>0 && jobId>0){
		page++;
		tempAwards = ProfileService.getInstance().getAwards(userId, jobId,
				pageSize, Award.FilterValue.None, Award.FilterValue.None,true,true);
		// getAwards returns all the stored awards and asks the server only for newer ones, so
		// a second call brings nothing more. One load ends appending.
		return false;
		}else{
			throw new AsyncRequestException(new ApplicationException("Invalid user id or job id"));
		}
	}

	/**
	 * Runs after cacheInBackground. It replaces the wrapped adapter's list with the loaded one
	 * instead of adding to it. A null or empty result leaves the current rows in place and reports
	 * onEmpty.
	 */
	protected void appendCachedData() {
		if (tempAwards != null && tempAwards.size() > 0) {
			((AwardAdapter) getWrappedAdapter()).setAwards(tempAwards);
			notifyDataSetChanged();
			if(onEmptyAdapterListener!=null){
				onEmptyAdapterListener.onNotEmpty();
			}
		} else {
			if(onEmptyAdapterListener!=null){
				onEmptyAdapterListener.onEmpty();
			}
		}
	}

	@Override
	protected View getPendingView(ViewGroup parent) {
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.list_pending_item, null);
		Animation animation = AnimationUtils.loadAnimation(parent.getContext(),
				R.anim.rotation);
		v.findViewById(R.id.loadingAnimation).startAnimation(
				animation);
		v.setTag(Integer.valueOf(1));
		return v;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getJobId() {
		return jobId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	/**
	 * Empties the wrapped list and redraws at once.
	 */
	public void clear(){
        ((AwardAdapter)getWrappedAdapter()).clear();
        page=0;
        notifyDataSetChanged();
    }
	
	/**
	 * Does not call notifyDataSetChanged, so callers must refresh the list themselves after
	 * removing.
	 */
	public void remove(String refCode){
		((AwardAdapter)getWrappedAdapter()).remove(refCode);
	}
	
	@Override
	protected boolean onException(View pendingView, Exception e) {
		if(onEmptyAdapterListener!=null){
			onEmptyAdapterListener.onError(e.getMessage());
		}
		return false;
	}
	
	public void setOnEmptyAdapterListener(EndlessContactsAdapter.OnEmptyAdapterListener onEmptyAdapterListener) {
		this.onEmptyAdapterListener = onEmptyAdapterListener;
	}

}
