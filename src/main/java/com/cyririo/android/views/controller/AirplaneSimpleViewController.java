/*
 * Loads an airplane diagram image into an AirplaneSimpleView through Picasso and retries when the
 * load fails. refreshAirplaneMap builds the image URI from a base URL kept in preferences and the
 * airplane type's diagram path. A failure posts checkDiagramRunnable on a main-looper Handler
 * after 30 seconds; that runnable counts the attempt and either reloads or marks the view as
 * errored. A success cancels any pending retry, stops the loading indicator and restores the saved
 * scroll position. The view-taking constructor is required before refreshing, and destroy stops
 * any retry that is still waiting.
 */
package com.cyririo.android.views.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.lead.mission.views.CustomToast;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.AirplaneSimpleView;
import com.squareup.picasso.Callback;

public class AirplaneSimpleViewController {

	private static final String TAG = "AirplaneHandler";
	private AirplaneSimpleView airplane;
	
	private static final int MAX_MAP_LOAD_RETRIES = 3;
	/**
	 * Delay in milliseconds handed to postDelayed, so each retry waits 30 seconds.
	 */
	private static final int MAP_LOAD_RETRY_DELAY = 30 * 1000;
	/**
	 * Attempts counted by the retry runnable; only resetCounterAndRefreshAirplaneMap sets it back
	 * to zero.
	 */
	private int retries = 0;
	private Handler handler;
	private Runnable checkDiagramRunnable = new Runnable() {
		
		@Override
		public void run() {			
			retries++;
			// With MAX_MAP_LOAD_RETRIES at 3, runs one to three reload the map and the fourth run
			// (retries == 4) gives up, so one first load is followed by at most three retries.
			if (retries >= (MAX_MAP_LOAD_RETRIES + 1)){
				//too many retries, stop and show error
	    		airplane.setErrorAirplaneMap();
			}else{
				Log.d(TAG, "Retrying airplane map, retries so far " + retries);
				// The application context is used here, and this call can fail again and post the
				// next retry, which chains the attempts.
				refreshAirplaneMap(airplane.getContext().getApplicationContext());
			}			
		}
	};		
	private int scrollPosition;
	
	public AirplaneSimpleViewController(){
		
	}
	public AirplaneSimpleViewController(AirplaneSimpleView airplane){
		this.airplane = airplane;
		// The main looper keeps delayed retries and the view calls they make on the UI thread.
		handler = new Handler(Looper.getMainLooper());
	}
	
	public void refreshAirplaneMap(Context c){
		String url = this.airplane.getAirplaneType().getDiagramUrl();
		// Without a diagram path the error is shown at once and no retry is scheduled.
		if (TextUtils.isEmpty(url)) {
			CustomToast.makeText(c, c.getString(R.string.error_title), "No diagram URL", Toast.LENGTH_SHORT).show();
			this.airplane.setErrorAirplaneMap();
			return;
		}
		// On failure Picasso puts the gray border color into the surface while the retry waits.
		BitmapCache.getPicassoInstance(c).load(
				BitmapCache.buildBitmapUri(PreferencesHelper.getAmazonImagesUrl(c), url))
				.error(R.color.cyririoBorderGray)
				.into(this.airplane.getAirplaneSurface(), new Callback() {

					@Override
					public void onSuccess() {
						if (handler != null && checkDiagramRunnable != null){
							// Drops a retry that is still queued, for example when a manual
							// refresh succeeds before the delayed one fires.
							handler.removeCallbacks(checkDiagramRunnable);
						}
						airplane.stopLoading();
						// Posting delays the scroll until a later pass of the view's message
						// queue, after the new image has been set.
						airplane.post(new Runnable() {
							
							@Override
							public void run() {
								airplane.scroll(scrollPosition);
							}
						});

						Log.d(TAG, "Loaded airplane map");
					}

					@Override
					public void onError() {						
						if (handler != null){
							// After destroy the handler is null, so a load that fails late
							// schedules nothing more.
							handler.postDelayed(checkDiagramRunnable, MAP_LOAD_RETRY_DELAY);
						}
						CyririoErrorHelper.logMessage(TAG, "Failed to load airplane map, retrying");
					}
				
		});
	}
	

	/**
	 * Carries whether a diagram load succeeded and the tail number id it belongs to; the
	 * constructor overwrites the true default.
	 */
	public static class DiagramLoadEvent {
		public boolean success = true;
		public int tailNumberId;
		public DiagramLoadEvent(boolean success, int tailNumberId) {
			this.success = success;
			this.tailNumberId = tailNumberId;
		}
	}
	
	public void resetCounterAndRefreshAirplaneMap(Context c){
		// Resetting first gives the new round its full three retries.
		retries = 0;
		refreshAirplaneMap(c);
	}

	public void destroy() {
		if (handler != null) {
			handler.removeCallbacks(checkDiagramRunnable);
			// Nulling the handler also stops onError from posting retries for loads still in
			// flight.
			handler = null;
		}
		
	}
	/**
	 * The stored position is applied on the next successful load, not immediately.
	 */
	public void setScrollPosition(int pos){
		this.scrollPosition = pos;
	}
}
