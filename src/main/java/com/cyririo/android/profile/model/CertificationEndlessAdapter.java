/*
 * Loads a user's certifications through ProfileService on EndlessAdapter's background thread,
 * appends them to a wrapped CertificationAdapter, and shows a spinning pending row meanwhile.
 * Outcomes go to an optional OnEmptyAdapterListener, and an optional OnDataAddedListener hears
 * about every finished load. reload clears the list and starts a fresh load.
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

import java.util.List;

public class CertificationEndlessAdapter extends EndlessAdapter {

	private int userId = -1;
	private int jobId = -1;
	private List<Certification> tempCertifications;
	private EndlessContactsAdapter.OnEmptyAdapterListener onEmptyAdapterListener;
	private OnDataAddedListener dataAddedListener;

	/**
	 * Called once after each finished load, whether or not it returned certifications.
	 */
	public interface OnDataAddedListener{
		void onLoad();
	}
	
	public CertificationEndlessAdapter(Context context) {
		super(new CertificationAdapter(context));
	}

	@Override
	protected boolean cacheInBackground() throws Exception {
		// Only userId is checked; jobId is passed through as is, so the -1 default reaches the
		// service. getCertifications takes the job id first. Returning false ends appending after
		// this single load.
		if(userId>0){
			tempCertifications = ProfileService.getInstance().getCertifications(jobId, userId);
			return false;
		}else{
			throw new AsyncRequestException(new ApplicationException("Invalid user id or job id"));		
		}
	}

	/**
	 * Unlike the award adapter, this adds to the existing rows, so loading twice without clear
	 * would show each certification twice.
	 */
	protected void appendCachedData() {
		if (tempCertifications != null && tempCertifications.size() > 0) {
			((CertificationAdapter) getWrappedAdapter()).add(tempCertifications);
			notifyDataSetChanged();
			if(onEmptyAdapterListener!=null){
				onEmptyAdapterListener.onNotEmpty();
			}
		} else {
			if(onEmptyAdapterListener!=null){
				onEmptyAdapterListener.onEmpty();
			}
		}
		if(dataAddedListener!=null){
			dataAddedListener.onLoad();
		}
	}

	@Override
	protected boolean onException(View pendingView, Exception e) {
		if(onEmptyAdapterListener!=null){
			onEmptyAdapterListener.onError(e.getMessage());
		}
		// Returning false stops appending after an error.
		return false;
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
	
	public void clear(){
        ((CertificationAdapter)getWrappedAdapter()).clear();
        notifyDataSetChanged();
    }

	/**
	 * The list is emptied before appending is re-enabled and the load task is started, so old rows
	 * never mix with the new results. onStartLoading fires only after the task has been started.
	 */
	public void reload() {
		clear();
		restartAppending();
		executeLoadTask();
		if(onEmptyAdapterListener!=null){
			onEmptyAdapterListener.onStartLoading();
		}
	}
	
	public void setOnEmptyAdapterListener(EndlessContactsAdapter.OnEmptyAdapterListener onEmptyAdapterListener) {
		this.onEmptyAdapterListener = onEmptyAdapterListener;
	}

	public void setDataAddedListener(OnDataAddedListener dataAddedListener) {
		this.dataAddedListener = dataAddedListener;
	}

}
