/*
 * Fragment base class that forwards every NotifiedActivity call to its host activity, so the host
 * must implement NotifiedActivity, and supplies empty OnNotificationListener callbacks for
 * subclasses to override.
 */
package com.cyririo.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.cyririo.android.notificationservice.OnNotificationListener;
import com.cyririo.android.server.NewsService.UpdateType;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;

import java.util.List;

public class NotifiedFragment extends Fragment implements NotifiedActivity, OnNotificationListener {
  
	/**
	 * Set when state is saved and cleared in onResume, so isClosed is true between
	 * onSaveInstanceState and the next resume.
	 */
	private boolean closed = false;
	
	/**
	 * When the fragment is not attached getActivity() is null and each forwarding method throws
	 * NullPointerException.
	 */
	@Override
	public void registerNotification(ActivityType type) {
		((NotifiedActivity) getActivity()).registerNotification(type);
	}

  @Override
  public void registerNotification(ActivityType type, Boolean muteService) {
    ((NotifiedActivity)getActivity()).registerNotification(type, muteService);
  }


	@Override
	public void unregisterNotification(ActivityType type) {
		((NotifiedActivity) getActivity()).unregisterNotification(type);
	}

	@Override
	public void registerForUpdates(List<UpdateType> updateTypes) {
		((NotifiedActivity) getActivity()).registerForUpdates(updateTypes);
	}

	@Override
	public void requestUpdates(List<UpdateType> updateTypes) {
		((NotifiedActivity) getActivity()).requestUpdates(updateTypes);
	}
    
    @Override
    public void requestUpdatesFromCache(UpdateType updateType) {
        ((NotifiedActivity) getActivity()).requestUpdatesFromCache(updateType);
    }

    @Override
    public void requestUpdatesFromCache() {
        ((NotifiedActivity) getActivity()).requestUpdatesFromCache();
    }


	/**
	 * Returns an empty string while not added, so a detached fragment never reaches the host.
	 */
	@Override
	public String getScreenTag() {
		String tag = "";
		if (isAdded()) {
			tag = ((NotifiedActivity) getActivity()).getScreenTag();
		}
		return tag;

	}

	@Override
	public void onNotification(ActivityNotification activityNotification) {
		
	}

  @Override
  public void onResume() {
    super.onResume();
    closed =false;
  }

	
	@Override
	  public void onSaveInstanceState(Bundle outState) {
	    closed = true;
	    super.onSaveInstanceState(outState);
	  }

  @Override
  public void onBackgroundOperationComplete(Bundle result) {

  }

  @Override
  public void onError(String error) {

  }

  public void onNewIntent(Intent intent){}

	/**
	 * True when any of four holds: state saved since the last resume, detached, being removed, or
	 * no host activity.
	 */
	public boolean isClosed() {
		return closed || isDetached() || isRemoving() || getActivity() == null;
	}


  /**
   * Called when the back button is pressed.
   * Override to intercept and handle the back button.
   */
  public boolean onBackButtonPressed(){
    // Returning false tells the caller the press was not handled.
    return false;
  }

}
