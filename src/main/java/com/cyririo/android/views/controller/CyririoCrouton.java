/*
 * Builds dismissable crouton banners for activity notifications and decides what each notification
 * should lead to. createView inflates the banner layout, optionally with its text; create wires
 * the click listeners, places the banner below the header bar and sets fade animations and an
 * 8-second duration. getMessage chooses the banner text from the notification type and, for
 * mission status changes, the new status. getDelayedRunnable returns the action for the same
 * notification, or null when nothing should run later; for some status changes it reloads the
 * mission during the call instead.
 */
package com.cyririo.android.views.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.MissionBaseActivity;
import com.cyririo.android.jobapps.missions.lead.MissionStart;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.notificationservice.receivers.ForcedNotificationHandler;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.util.Log;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.json.JSONException;

public class CyririoCrouton {
	private static final String TAG = CyririoCrouton.class.getName();

	/**
	 * Milliseconds passed to the Crouton configuration, so a banner stays 8 seconds unless
	 * dismissed.
	 */
	public static final int DURATION = 8000;
	
	public static View createView(Activity activity){
		LayoutInflater inflater = LayoutInflater.from(activity);
		// Inflated with no parent, so the layout's root parameters are not applied; create sets
		// its own.
		return inflater.inflate(R.layout.crouton_dismissable, null);
	}
	
	public static View createView(Activity activity, String message){
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.crouton_dismissable, null);
		((TextView)view.findViewById(R.id.croutonText)).setText(message);
		return view;
	}
	
	public static Crouton create(final Activity activity, View croutonView, View.OnClickListener l, View.OnClickListener dismissButtonClickListener){
		// The dismiss button and the text get separate listeners, so tapping the text runs the
		// main action rather than closing the banner.
		croutonView.findViewById(R.id.croutonDismissButton).setOnClickListener(dismissButtonClickListener);
		croutonView.findViewById(R.id.croutonText).setOnClickListener(l);
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    	// The top margin equals the header tile's intrinsic height, which places the banner just
    	// under the header bar instead of over it.
    	int offset = activity.getResources().getDrawable(R.drawable.missions_header_bar_tile).getIntrinsicHeight();
    	params.setMargins(0, offset, 0, 0);
		params.gravity = Gravity.TOP;
		croutonView.setLayoutParams(params);
    	Configuration.Builder builder = new Configuration.Builder();
    	builder.setInAnimation(R.anim.press_here_fade_in);
    	builder.setOutAnimation(R.anim.press_here_fade_out);
    	builder.setDuration(DURATION);
    	
        return Crouton.make(activity, croutonView, croutonView.getId(), builder.build());
	}
	
	/**
	 * Returns the action to run for the notification, or null. Mission creation and team position
	 * changes delegate to the ForcedNotificationHandler singleton; status changes depend on the
	 * new status and on the class of the current activity.
	 */
	public static Runnable getDelayedRunnable(final Activity activity, final ActivityNotification notification){
		Runnable backgroundTask = null;
        switch (notification.type) {
        case MissionCreated:
			 backgroundTask = new Runnable() {					
				 @Override
				 public void run() {
					 ForcedNotificationHandler.getInstance().handleMissionCreated(activity, notification);
				}
			 };
        	break;
        case TeamMissionMemberPositionChanged:
			 backgroundTask = new Runnable() {					
				 @Override
				 public void run() {
					 ForcedNotificationHandler.getInstance().handleTeamMissionMemberPositionChanged(activity, notification);
				}
			 };
        	break;
        case MissionStatusChanged:
        	// These defaults remain if parsing fails: with newStatus null no status comparison
        	// matches, and entityId 0 skips the reload below.
        	String newStatus = null;
        	int entityId = 0;
        	int jobId = 0;
        	try {
        		// The status comes from the nested metadata object and the ids from the top level;
        		// a failure partway keeps the later fields at their defaults, so a missing entity
        		// id leaves newStatus set but entityId and jobId at 0.
        		newStatus = notification.jsonData.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.NEW_STATUS);
        		entityId = notification.jsonData.getInt(NotificationConstants.ENTITY_ID);
        		jobId = notification.jsonData.getInt(NotificationConstants.JOB_ID);
        	} catch (JSONException e) {
        		Log.e(TAG, "Exception " + e.toString());
				CyririoErrorHelper.logException("Couldn't parse json ", e);
			}
        	
        	// NOT_STARTED while on a mission screen or MissionStart returns an action that goes
        	// back to WorkActivity; CLEAR_TOP with SINGLE_TOP reuses an existing WorkActivity in
        	// the task and removes the activities above it.
        	if (MissionStatus.NOT_STARTED.equalsIgnoreCase(newStatus) && (MissionBaseActivity.class.isInstance(activity) || MissionStart.class.isInstance(activity))) {
        		backgroundTask = new Runnable() {
        			@Override
        			public void run() {
        				Intent intent = new Intent(activity, WorkActivity.class);
        				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        				activity.startActivity(intent);
        			}
        		};
        	}else{
        		// An activity that is a MissionBaseActivity but not a MissionStart gets no action
        		// for other statuses.
        		if (MissionBaseActivity.class.isInstance(activity) && !MissionStart.class.isInstance(activity)){
        			//do nothing
        		}else{
        			// Elsewhere, ACCEPTED, ARRIVED, STARTED or RESUMED with a parsed entity id
        			// reload the mission right away during this call; backgroundTask stays null,
        			// so the caller receives null in every branch here.
        			if (entityId != 0) {
        				if (MissionStatus.ACCEPTED.equalsIgnoreCase(newStatus) ||
        						MissionStatus.ARRIVED.equalsIgnoreCase(newStatus) ||
        						MissionStatus.STARTED.equalsIgnoreCase(newStatus) ||
        						MissionStatus.RESUMED.equalsIgnoreCase(newStatus)) {
        					
        					ForcedNotificationHandler.getInstance().reloadMission(activity, entityId, jobId);
        				}
        			}
        		}
			}
        	break;
        default:
        	backgroundTask = null;
        	break;
        }
        return backgroundTask;
	}
	
	/**
	 * Returns the banner title for the notification, or null for other types and for statuses
	 * outside the eight handled. Unlike getDelayedRunnable, it lets JSON errors reach the caller.
	 */
	public static String getMessage(Context context, ActivityNotification notification) throws JSONException{
        String messageText = null;
        switch (notification.type) {
        case MissionCreated:
        	messageText = context.getString(R.string.notification_mission_new_mission_title);
            break;
        case TeamMissionMemberPositionChanged:
         	messageText = context.getString(R.string.mission_team_position_changed_title);
        	break;
        case MissionStatusChanged:
            	// A missing metadata object or status field throws JSONException from here.
            	String newStatus = notification.jsonData.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.NEW_STATUS);
    			if (MissionStatus.NOT_STARTED.equalsIgnoreCase(newStatus)) {
    				messageText = context.getString(R.string.notification_mission_not_started_title);
    			}    			
    			else if (MissionStatus.ACCEPTED.equalsIgnoreCase(newStatus)) {
    				messageText = context.getString(R.string.notification_mission_accepted_title);
    			}
    			else if (MissionStatus.ARRIVED.equalsIgnoreCase(newStatus)) {
    				messageText = context.getString(R.string.notification_mission_arrived_title);
    			}
    			else if (MissionStatus.STARTED.equalsIgnoreCase(newStatus)) {
    				messageText = context.getString(R.string.notification_mission_started_title);
    			}
    			else if (MissionStatus.PAUSED.equalsIgnoreCase(newStatus)) {
    				messageText = context.getString(R.string.notification_mission_paused_title);
    			}
    			else if (MissionStatus.RESUMED.equalsIgnoreCase(newStatus)) {
    				messageText = context.getString(R.string.notification_mission_resumed_title);
    			}
    			else if (MissionStatus.COMPLETED.equalsIgnoreCase(newStatus)) {
    				messageText = context.getString(R.string.notification_mission_completed_title);
    			}
    			else if (MissionStatus.DELETED.equalsIgnoreCase(newStatus)) {
    				messageText = context.getString(R.string.notification_mission_deleted_title);
    			}
            	break;
        default:
        	break;
        }
     		
        return messageText;
	}
}
