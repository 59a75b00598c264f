package com.cyririo.android.profile.model.controller;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.profile.model.ProfileExperience;
import com.cyririo.android.server.ProfileService;

import org.joda.time.DateTime;

/**
 * Loads a user's experience for a job: from the service over the given date range when online,
 * otherwise from the local database.
 */
public class ExperienceLoader extends AsyncTaskLoader<ProfileExperience> {

	private ProfileExperience experience;
	private int userId;
	private int jobId;
	private AsyncRequestException exception;
	private DateTime start;
	private DateTime end;

	public ExperienceLoader(Context context, int userId, int jobId, DateTime start, DateTime end) {
		super(context);
		this.userId = userId;
		this.jobId = jobId;
		this.start = start;
		this.end = end;
	}

	/**
     * Handles a request to start the Loader.
     */    
	@Override
	protected void onStartLoading() {

		// If we currently have a result available, deliver it
        // immediately.
        if (experience != null) {
            deliverResult(experience);
        }

        // takeContentChanged also clears the changed flag, so a change triggers only one reload.
        if (takeContentChanged() || experience == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
	}

	@Override
	public ProfileExperience loadInBackground() {
		exception = null;
		try {
			if (CheckNetworkConnectivity.checkNow(getContext())) {
				return ProfileService.getInstance().getProfileExperience(jobId, userId, start, end);
			} else {
				// The offline path ignores start and end.
				return ProfileService.getInstance().getProfileExperienceFromDb(jobId, userId);
			}
		} catch (AsyncRequestException e) {
			// The error is kept for getException and null is delivered. A later start sees no
			// result and loads again, clearing the stored exception first.
			exception = e;
		}

		return null;
	}
	
	 /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
	@Override
	public void deliverResult(ProfileExperience data) {
		// A result that arrives after a reset is dropped rather than kept.
		if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
			experience = null;
            return;
        }
		
		ProfileExperience oldExperience = experience;
		
		experience = data;
		
        if (isStarted()) {
            // If the Loader is in a started state, have the superclass deliver the
            // results to the client.
            super.deliverResult(experience);
        }
        
        if (oldExperience != null){
        	oldExperience = null;
        }		
	}
	
    /**
     * Handles a request to stop the Loader.
     */    
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
        cancelLoad();		
	}

    /**
     * Handles a request to completely reset the Loader.
     */	
	@Override
	protected void onReset() {
		super.onReset();

        // Clearing the cache makes the next start run a fresh load.
        experience = null;	}

    /**
     * Handles a request to cancel a load.
     */    
	@Override
	public void onCanceled(ProfileExperience data) {
		super.onCanceled(data);
		experience = null;
	}

	public int getUserId() {
		return userId;
	}

	/**
	 * Setters change only what the next load uses; they don't start one.
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getJobId() {
		return jobId;
	}

	public void setJobId(int jobId) {
		this.jobId = jobId;
	}

	public AsyncRequestException getException() {
		return exception;
	}

	public void setException(AsyncRequestException exception) {
		this.exception = exception;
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
}
