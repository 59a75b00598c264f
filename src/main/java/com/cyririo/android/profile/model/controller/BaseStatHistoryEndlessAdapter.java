/*
 * Common base for paged history lists built on EndlessAdapter, which wraps another ListAdapter. It
 * holds the query that subclasses share: user id, job id, start and end times, stat type, page
 * size and page number. It also supplies the rotating placeholder row shown while more rows load.
 * Listeners for filtered values and for empty or error states are stored here for subclasses to
 * call, and each subclass defines clear.
 */
package com.cyririo.android.profile.model.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListAdapter;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.cyririo.android.R;
import com.cyririo.android.contacts.model.EndlessContactsAdapter;

import org.joda.time.DateTime;

public abstract class BaseStatHistoryEndlessAdapter extends EndlessAdapter {

	public BaseStatHistoryEndlessAdapter(ListAdapter wrapped) {
		super(wrapped);
	}

	public interface OnDataFilteredListener {
		void onDataFiltered(double value);
	}
	
	public abstract void clear();

	protected int userId;
	protected int jobId;
	protected DateTime start;
	protected DateTime end;
	protected StatType statType;
	
	/**
	 * Defaults to 20 rows per page, starting at page 0, for subclasses to use.
	 */
	protected int pageSize = 20;
	protected int page = 0;
	
	protected OnDataFilteredListener onDataFilteredListener;
	private boolean displayPercentSign;
	@Override
	protected View getPendingView(ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		
		View res = inflater.inflate(R.layout.list_pending_item, null);
		res.findViewById(R.id.loadingAnimation).startAnimation(
				AnimationUtils.loadAnimation(parent.getContext(),
						R.anim.rotation));
		res.setTag(1);
		return (res);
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

	public DateTime getStart() {
		return start;
	}

	public void setStart(DateTime start) {
		this.start = start;
	}

	public DateTime getEnd() {
		return end;
	}

	public void setEnd(DateTime end) {
		this.end = end;
	}

	public StatType getStatType() {
		return statType;
	}

	public void setStatType(StatType statType) {
		this.statType = statType;
	}
	
	public void setOnDataFilteredListener(OnDataFilteredListener dataFilteredListener){
		this.onDataFilteredListener = dataFilteredListener;
	}
	
	public void setDisplayPercentSign (boolean displayPercentSign){
		this.displayPercentSign = displayPercentSign;
	}
	
	public boolean isDisplayPercentSign(){
		return displayPercentSign;
	}
	
	protected EndlessContactsAdapter.OnEmptyAdapterListener getEmptyAdapterListener(){
		return emptyAdapterListener;
	}

	/**
	 * Defaults to a listener whose callbacks do nothing, so getEmptyAdapterListener returns a
	 * usable object until setEmptyAdapterListener replaces it.
	 */
	private EndlessContactsAdapter.OnEmptyAdapterListener emptyAdapterListener = new EndlessContactsAdapter.OnEmptyAdapterListener() {
		
		@Override
		public void onStartLoading() {
			
		}
		
		@Override
		public void onNotEmpty() {
			
		}
		
		@Override
		public void onError(String error) {
			
		}
		
		@Override
		public void onError(int errorCode, String errorString) {
			
		}
		
		@Override
		public void onEmpty() {
			
		}
	};

	public void setEmptyAdapterListener(EndlessContactsAdapter.OnEmptyAdapterListener emptyAdapterListener) {
		this.emptyAdapterListener = emptyAdapterListener;
	}
}
