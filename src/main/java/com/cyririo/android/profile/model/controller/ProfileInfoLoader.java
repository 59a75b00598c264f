/*
 * Loads a company user profile in two passes. The first background load reads the local database,
 * and deliverResult then forces a second load from the server when the network is reachable.
 * loadCount is shared by loadInBackground and deliverResult; it picks the source and ends the
 * cycle by returning to zero. Failures return null and leave the cause in exception, which callers
 * read through getException.
 */
package com.cyririo.android.profile.model.controller;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.offline.SqlRequestException;
import com.cyririo.android.profile.model.CompanyUserProfile;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.util.Log;

public class ProfileInfoLoader extends AsyncTaskLoader<CompanyUserProfile> {
	public static final String TAG = "ProfileLoader";

	private int userId;
	private CompanyUserProfile profile;
	private AsyncRequestException exception;
	private int loadCount = 0;

	public ProfileInfoLoader(Context context, int userId) {
		super(context);
		this.userId = userId;
	}

	@Override
	protected void onStartLoading() {

		if (profile != null) {
			deliverResult(profile);
		}

		// A cached profile is shown at once, but a load is still forced when nothing is cached or
		// content changed since the last start.
		if (profile == null || takeContentChanged()) {
			forceLoad();
		}
	}

	@Override
	public void deliverResult(CompanyUserProfile data) {

		if (isReset()) {
			profile = null;
			return;
		}

		CompanyUserProfile oldData = profile;
		profile = data;
		loadCount++;
		Log.d(TAG, "Delivered result with load count " + loadCount);

		if (isStarted()) {
			super.deliverResult(profile);
		}

		if (oldData != null && oldData != profile) {
			oldData = null;
		}
		
		// First delivery comes from the local db; reload once more from the server when online
		if (loadCount < 2 && CheckNetworkConnectivity.checkNow(getContext()))
			forceLoad();
		else
			loadCount = 0;
	}

	@Override
	public CompanyUserProfile loadInBackground() {
		try {
			
			if (loadCount == 0) {
				try {
					CompanyUserProfile dbProfile = ProfileService.getInstance().getCompanyUserProfileFromDb(userId);
					exception = null;
					return dbProfile;
				} catch (SqlRequestException ex) {
					CyririoErrorHelper.logException(TAG, "Failed to load profile from db", ex);
					exception = ex;
				}
			} else if (CheckNetworkConnectivity.checkNow(getContext())) {
				CompanyUserProfile serverProfile = ProfileService.getInstance().getCompanyUserProfile(userId);
				exception = null;
				return serverProfile;
			} else {
				// When offline on a later pass, the count is bumped here, so the following
				// delivery stops the cycle and resets it.
				loadCount++;
			}

			return null;

		} catch (AsyncRequestException ex) {
			exception = ex;
			return null;
		}
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public AsyncRequestException getException() {
		return exception;
	}
}
