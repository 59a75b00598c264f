/*
 * Keeps an activity's notification wiring: the hosting screen forwards its lifecycle calls here,
 * and these methods build, register and drop a NotificationReceiver, show croutons for
 * notifications, and pass pending-update counts to a listener. onCreate must run first because it
 * creates the type lists, receiver and Handler that every other method uses. onStart then turns
 * the registered types into the IntentFilter that onResume registers, and onPause and onStop
 * unregister it. The crouton field and the Handler are shared between displayCrouton, its dismiss
 * click and onPause, which hides the crouton and cancels any delayed action still waiting.
 */
package com.cyririo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.LogoutRequest;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.notificationservice.OnNotificationListener;
import com.cyririo.android.notificationservice.CyririoNotificationIntent;
import com.cyririo.android.notificationservice.receivers.ForcedNotificationHandler;
import com.cyririo.android.notificationservice.receivers.NotificationReceiver;
import com.cyririo.android.notificationservice.receivers.PendingUpdatesReceiver;
import com.cyririo.android.notificationservice.receivers.PendingUpdatesReceiver.OnPendingUpdatesListener;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.server.NewsService.UpdateType;
import com.cyririo.android.server.NewsService.UpdateTypeCount;
import com.cyririo.android.server.UserService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.controller.CyririoCrouton;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivityContext {
	private static final String TAG = NotificationActivityContext.class.getName();

	private static final String SAVED_CURRENT_MISSION = "SAVED_CURRENT_MISSION";

	/**
	 * Types whose broadcast actions onStart puts into the filter; edits made after onStart only
	 * count from the next onStart, when the filter is rebuilt.
	 */
	private List<ActivityType> registeredNotifications;
	/**
	 * Handed to the receiver in onStart as the types to propagate; filled by
	 * registerNotification(type, true), which appends on every such call.
	 */
	private List<ActivityType> propagatingNotifications;
	/**
	 * Handed to the receiver in onStart as muted types; filled by unregisterNotification(type,
	 * true), which also keeps the type registered so its broadcasts are still received.
	 */
	private List<ActivityType> mutedNotifications;
	/**
	 * Update types whose counts requestUpdates asks NewsService for; replaced by a copy whenever
	 * requestUpdates gets a non-empty list.
	 */
	private List<UpdateType> registeredUpdates;
	private NotificationReceiver notificationReceiver;
	private IntentFilter notificationIntentFilter;
	private OnPendingUpdatesListener pendingUpdatesListener;
  /**
   * Last crouton built by displayCrouton; onPause hides it and clears the activity's croutons only
   * when it is set.
   */
  private Crouton crouton;
	/**
	 * Created in onCreate; holds the delayed crouton runnables, and is emptied by onPause and by
	 * the crouton dismiss click.
	 */
	private Handler handler;

	/**
	 * Must be called before any other method: it allocates every list, the receiver and the
	 * Handler, then registers the default types. Only AgentCalling and ReloadMission are also
	 * marked as propagating; SessionExpired goes through the one-argument overload and so is
	 * registered only.
	 */
	public void onCreate(final Context context, final OnNotificationListener listener,
			PendingUpdatesReceiver.OnPendingUpdatesListener pendingUpdatesListener, Bundle savedInstanceState) {
		registeredNotifications = new ArrayList<ActivityType>();
    propagatingNotifications = new ArrayList<ActivityType>();
    mutedNotifications = new ArrayList<ActivityType>();
	  setRegisteredUpdates(new ArrayList<UpdateType>());
	  notificationReceiver = new NotificationReceiver();
		notificationReceiver.setNotificationListener(listener);
		this.pendingUpdatesListener = pendingUpdatesListener;
		
  	registerNotification(ActivityType.MissionStatusChanged, false);
  	registerNotification(ActivityType.MissionAllottedTimeChanged, false);
  	registerNotification(ActivityType.SessionExpired);
  	registerNotification(ActivityType.MissionOtherItemAdded, false);
  	registerNotification(ActivityType.DisposeTeamMemberRequest, false);
  	registerNotification(ActivityType.DisposeTeamMemberResponse, false);
  	registerNotification(ActivityType.MissionOtherItemRecovered, false);
  	registerNotification(ActivityType.AuditStatusChanged, false);
  	registerNotification(ActivityType.AgentCalling, true);
  	registerNotification(ActivityType.MissionCreated, false);
  	registerNotification(ActivityType.AllMissionTasksCompleted, false);
  	registerNotification(ActivityType.TeamMemberPositionChanged, false);
  	registerNotification(ActivityType.TeamMemberAdded,  false);
  	registerNotification(ActivityType.ReloadMission, true);
  	registerNotification(ActivityType.AgentJoined, false);
  	registerNotification(ActivityType.AwardEarned, false);
  	registerNotification(ActivityType.NoteAdded, false);
  	registerNotification(ActivityType.FoodCodeChanged, false);

		// new Handler() binds to the current thread's Looper, so this call needs a thread that has
		// one, such as the UI thread.
		handler = new Handler();
	}


	/**
	 * Rebuilds the filter from scratch on each start, so types registered or unregistered since
	 * the last start are picked up here and not at registration time.
	 */
	public void onStart(Context context, String uniqueTag) {
	  notificationIntentFilter = new IntentFilter();

	  for (ActivityType type : registeredNotifications) {
	    notificationIntentFilter.addAction(CyririoNotificationIntent.getAction(type));
	  }
	  // Also listens for the completion action of BackgroundOperationService, which is not an
	  // ActivityType and so is not in the registered list.
	  notificationIntentFilter.addAction(BackgroundOperationService.ACTION_OPERATION_COMPLETE);
	  	  
	  notificationReceiver.setPropagatingNotifications(propagatingNotifications);
	  notificationReceiver.setMutedNotifications(mutedNotifications);
	  // The priority places this receiver among other receivers of ordered broadcasts such as the
	  // ones sent below and in onResume.
	  notificationIntentFilter.setPriority(NotificationReceiver.ACTIVITY_NOTIFICATION_FILTER_PRIORITY);

	  Log.d(TAG, "Registered notifications in " + context.getClass().getSimpleName());
	  
	  
	  // When the session has already expired, a SessionExpired notification built with the stored
	  // token is broadcast so the usual receiver path handles it; a JSONException while building
	  // it is only logged.
	  if (GlobalUserService.getInstance().isSessionExpired()) {
  	  // send a notification so that the user is notified
      ActivityNotification notification;
      try {
        notification = ActivityNotification.createSessionExpiredNotification(
            PreferencesHelper.getToken(context.getApplicationContext()), 
            context.getString(R.string.session_expired), true);
        // send a broadcast to ourselves so that we can handle the notification
        Intent notificationIntent = new CyririoNotificationIntent(notification.jsonData.toString());
        context.sendOrderedBroadcast(notificationIntent, null);
      } catch (JSONException e) {
        CyririoErrorHelper.logException("Couldn't parse notification ", e);
      }
	  }

	}

	/**
	 * Registers the receiver with the filter built in onStart, so onStart must have run first.
	 * Then it checks the login state, shows at most one queued notification, refreshes update
	 * counts and replays a stored agent-calling notification.
	 */
	public void onResume(Context context) {
		context.registerReceiver(notificationReceiver,
				notificationIntentFilter);

	  // A logged-out user is logged out locally without sending a request, and the method goes on
	  // with the steps below.
	  if (!PreferencesHelper.getLoggedIn(context)) {
	    UserService.getInstance().logOut(LogoutRequest.DontSend);
	  } else if (GlobalUserService.getInstance().isSessionExpired()) {
      ActivityNotification notification;
      try {
        notification = ActivityNotification.createSessionExpiredNotification(
            PreferencesHelper.getToken(context.getApplicationContext()), 
            context.getString(R.string.session_expired), true);
        // send a broadcast to ourselves so that we can handle the notification
        Intent notificationIntent = new CyririoNotificationIntent(notification.jsonData.toString());
        context.sendOrderedBroadcast(notificationIntent, null);
        // Returning here skips the queued crouton, the update request and the agent call; a
        // JSONException instead falls through to them.
        return;
      } catch (JSONException e) {
        CyririoErrorHelper.logException("Couldn't parse json object", e);
      }
    }
	  
	  // Show a pending notification
	  if(GlobalMissionService.getInstance().getNotificationQueue().peek() != null) {
	    ActivityNotification notification = GlobalMissionService.getInstance().getNotificationQueue().pop();
	    displayCrouton((Activity) context, notification, true);
	  }
	  
	  // Passes the current list itself; requestUpdates copies it into a fresh list with the same
	  // entries before asking for counts.
	  requestUpdates(context, registeredUpdates);
	  
	  // A stored agent-calling notification is handled once and then cleared, so the next resume
	  // does not repeat it.
	  if (GlobalUserService.getInstance().getCallingAgentNotification() != null) {
	    ForcedNotificationHandler.getInstance().handleAgentCalling(
	          context, GlobalUserService.getInstance().getCallingAgentNotification());
	    GlobalUserService.getInstance().setCallingAgentNotification(null);
    }

  }

	/**
	 * Unregisters the receiver, drops the lock-screen window flags, hides croutons and cancels
	 * every pending Handler callback; the context must be an Activity.
	 */
	public void onPause(Context context) {
	  try {
	    context.unregisterReceiver(notificationReceiver);
	    Log.d(TAG, "Unregistered notifications in " + context.getClass().getSimpleName());
	  } catch (IllegalArgumentException e) {
	    // Thrown if the receiver is not registered at this point
      CyririoErrorHelper.logException("Broadcast not registered", e);
	  }

	  Activity activity = (Activity) context;

    Window window = activity.getWindow();
    // These three flags let the window show over the keyguard and wake the screen; clearing them
    // on pause stops that behaviour once the activity leaves the foreground.
    window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    if(crouton != null) {
      Crouton.hide(crouton);
      Crouton.clearCroutonsForActivity((Activity) context);
    }

		// Passing null removes all callbacks and messages, so any delayed crouton action posted by
		// displayCrouton will not run after pause.
		handler.removeCallbacksAndMessages(null);
	}

  /**
   * Builds a bundle with nothing added; none of this class's state is saved in it.
   */
  public Bundle onSaveInstanceState() {
		Bundle outState = new BundleBuilder().build();
		return outState;
	}

	/**
	 * onPause normally has already unregistered the receiver, so the IllegalArgumentException here
	 * is expected and ignored without logging.
	 */
	public void onStop(Context context) {
	  try {
      context.unregisterReceiver(notificationReceiver);
      Log.d(TAG, "Unregistered notifications in " + context.getClass().getSimpleName());
    } catch (IllegalArgumentException e) {
      // Thrown if the receiver is not registered at this point
    }
	}

  /**
   * Ignores null types and calls made before onCreate, while the list is still null, and never
   * adds a type twice.
   */
  public void registerNotification(ActivityType type) {
    if(registeredNotifications != null && type != null) {
      if (!registeredNotifications.contains(type)) {
        registeredNotifications.add(type);
      }
    }
  }
  
  /**
   * propagate is unboxed for the comparison, so null throws NullPointerException; with true the
   * type is appended to the propagating list, which exists only after onCreate.
   */
  public void registerNotification(ActivityType type, Boolean propagate) {
    registerNotification(type);
    if(propagate == true) {
      propagatingNotifications.add(type);
    }
  }
	/**
	 * Removes the type from the registered list only; any propagating or muted entry stays.
	 */
	public void unregisterNotification(ActivityType type) {
		if (registeredNotifications.contains(type)) {
			registeredNotifications.remove(type);
		}
	}
	
	/**
	 * With muteService the type stays registered, so the receiver still gets it, and is added to
	 * the muted list; without it the type is dropped from registration. Either way the effect
	 * starts at the next onStart.
	 */
	public void unregisterNotification(ActivityType type, boolean muteService) {
    if(muteService) {
      registerNotification(type);
      mutedNotifications.add(type);
    } else {
      unregisterNotification(type);
    }
  }

  /**
   * Builds the crouton view from the notification's message, falling back to a fixed text when the
   * message JSON cannot be read. A tap runs executeCroutonAction; the dismiss control hides the
   * crouton, cancels all Handler callbacks and runs executeCroutonDismissAction. With
   * executeDelayedActions and a non-null runnable from CyririoCrouton, that runnable runs after
   * 8000 ms, that is 8 seconds, unless a dismiss or onPause cancels it first.
   */
  public void displayCrouton(final Activity activity, final ActivityNotification notification, boolean executeDelayedActions) {
    View croutonView;
    try {
      croutonView = CyririoCrouton.createView(activity, CyririoCrouton.getMessage(activity, notification));
    } catch (JSONException e) {
      Log.e(NotificationActivityContext.class.getName(), "Exception " + e.toString());
      CyririoErrorHelper.logException(e);
      croutonView = CyririoCrouton.createView(activity, "Unknown notification");
    }
    crouton = CyririoCrouton.create(activity, croutonView, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        executeCroutonAction(activity, notification);
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Crouton.hide(crouton);
        handler.removeCallbacksAndMessages(null);
        executeCroutonDismissAction(activity, notification);
      }
    });
    if(executeDelayedActions) {
    	Runnable delayedRunnable = CyririoCrouton.getDelayedRunnable(activity, notification);
    	if(delayedRunnable != null) {
    		handler.postDelayed(delayedRunnable, 8000L);
    	}
    }
    crouton.show();
  }

  /**
   * Acts only on MissionCreated and MissionStatusChanged; every other type does nothing. Outside
   * WorkActivity a MissionCreated crouton is shown when the current team should be notified, and a
   * status change is shown only when the new status is deleted.
   */
  public void displayAwakeCrouton(Activity activity, ActivityNotification notification, boolean executeDelayedActions) {
    try {
      switch(notification.type) {
        case MissionCreated:
          if(!WorkActivity.class.isInstance(activity) && notification.shouldNotifyCurrentTeam(activity)) {
              displayCrouton(activity, notification, executeDelayedActions);
          }
          // Separately from the crouton, a mission from another sender to the current team asks
          // for a reload with confirmation, using the entity id, the metadata job id and a title
          // with the mission type name, which optString turns into an empty string when absent. A
          // missing key throws to the outer catch, possibly after the crouton is already shown.
          if(notification.jsonData.getInt(NotificationConstants.SENDER_ID) != PreferencesHelper.getUserId(activity) &&
          		notification.shouldNotifyCurrentTeam(activity)) {
            ForcedNotificationHandler.getInstance().reloadMissionWithConfirmation(
            		activity, 
            		notification.jsonData.getInt(NotificationConstants.ENTITY_ID), 
            		notification.jsonData.getJSONObject(NotificationConstants.METADATA).getInt(NotificationConstants.METADATA_JOB_ID),
            		String.format(activity.getString(R.string.assigned_mission_title), notification.jsonData.getJSONObject(NotificationConstants.METADATA).optString(NotificationConstants.MISSION_TYPE_NAME)),
                	activity.getString(R.string.assigned_mission_message));
          }
          break;
        case MissionStatusChanged:
      	  try {
      		// A missing metadata or status key throws here and is logged by the inner catch, so
      		// the outer catch only sees failures from the MissionCreated branch.
      		JSONObject metaData = notification.jsonData.getJSONObject(NotificationConstants.METADATA);
      		String status = metaData.getString(NotificationConstants.NEW_STATUS);
      		// equalsIgnoreCase matches the DELETED constant in any letter case.
      		if(MissionStatus.DELETED.equalsIgnoreCase(status) && !WorkActivity.class.isInstance(activity)) {
      				displayCrouton(activity, notification, executeDelayedActions);
      		}
      	  }
        	catch(JSONException e) {
        		CyririoErrorHelper.logException(activity.getClass().getSimpleName(), "Failed to parse mission status notification", e);
        	}
          break;
      }
    } catch (JSONException e) {
      CyririoErrorHelper.logException("JSONException ", e);
      Log.e(TAG, "JSONException " + e.toString());
    } 
  }
  
  /**
   * Tap action: three types go to ForcedNotificationHandler and all others do nothing.
   */
  private void executeCroutonAction(Activity activity, ActivityNotification notification) {
    switch (notification.type) {
      case MissionCreated:
        ForcedNotificationHandler.getInstance().handleMissionCreated(activity, notification);
        break;
      case MissionStatusChanged:
        ForcedNotificationHandler.getInstance().handleMissionStatusChanged(activity, notification, false);
        break;
      case TeamMissionMemberPositionChanged:
        ForcedNotificationHandler.getInstance().handleTeamMissionMemberPositionChanged(activity, notification);
        break;
      default:
        break;
    }
  }
  
  /**
   * Only TeamMissionMemberPositionChanged has a dismiss action; its case has no break and falls
   * into default, which does nothing more.
   */
  private void executeCroutonDismissAction(Context context, ActivityNotification notification) {
    switch (notification.type) {
    case TeamMissionMemberPositionChanged:
      ForcedNotificationHandler.getInstance().handleTeamMissionMemberPositionChanged((Activity) context, notification);
    default:
      break;
    }
  }

	public List<UpdateType> getRegisteredUpdates() {
		return registeredUpdates;
	}

	/**
	 * Stores the given list itself, without copying.
	 */
	public void setRegisteredUpdates(List<UpdateType> registeredUpdates) {
		this.registeredUpdates = registeredUpdates;
	}

	/**
	 * A non-null, non-empty list is copied into a new registeredUpdates; null or empty keeps the
	 * previous one. Nothing is requested without a UserAccountInfo instance, a registered update
	 * type or an airport.
	 */
	public void requestUpdates(final Context context, List<UpdateType> updateTypes) {
		if (updateTypes != null && updateTypes.size() > 0) {
			this.registeredUpdates = new ArrayList<UpdateType>();
			for (int i = 0; i < updateTypes.size(); i++) {
				this.registeredUpdates.add(updateTypes.get(i));
			}
		}
		UserAccountInfo userInfo = UserAccountInfo.getInstance();
		if (userInfo == null) {
		  return;
		}
		Airport airport = userInfo.getAirport();
		if (registeredUpdates == null 
		    || registeredUpdates.size() == 0 
		    || airport == null) {
			return;
		} else {
      // The listener first gets the cached counts at once, then again when the network result
      // arrives non-null; a null result leaves it with the cached values.
      pendingUpdatesListener.onPendingUpdatesReceived(NewsService.getInstance().getPendingUpdates());
		  try {
        // The request uses the stored token, the registered types, the user's jobs and the airport
        // id; encoding and JSON errors while building it are only logged.
        NewsService.getInstance().getUpdatesCount(new NewsService.Callback() {

          @Override
          public void onGetUpdatesCountResult(List<UpdateTypeCount> result, AsyncRequestResponse callbackValue,
                                       Throwable exception) {
            super.onGetUpdatesCountResult(result, callbackValue, exception);
            if (result != null) {
              pendingUpdatesListener.onPendingUpdatesReceived(NewsService.getInstance().getPendingUpdates());
            }
          }
        }, PreferencesHelper.getToken(context), registeredUpdates, GlobalUserService.getInstance().getJobs(),
            airport.getId());
      } catch (UnsupportedEncodingException e) {
        CyririoErrorHelper.logException(e);
      } catch (JSONException e) {
        CyririoErrorHelper.logException(e);
      }
		}
	}
	
	/**
	 * Always hands the listener a one-entry list; a type with no cached record is sent as a count
	 * of 0.
	 */
	public void requestUpdatesFromCache(final Context context, UpdateType updateType) {
        UpdateTypeCount update = NewsService.getInstance().getPendingUpdates(updateType);    
        if (update == null) {
            update = new UpdateTypeCount(0, updateType);
        }
        ArrayList<UpdateTypeCount> updateList = new ArrayList<UpdateTypeCount>(1);
        updateList.add(update);
        pendingUpdatesListener.onPendingUpdatesReceived(updateList);
	}
    
    /**
     * Pushes every cached count without a network request.
     */
    public void requestRegisteredUpdatesFromCache(final Context context) {
        pendingUpdatesListener.onPendingUpdatesReceived(NewsService.getInstance().getPendingUpdates());
    }

    /**
     * Updates the cached count through NewsService and then pushes all cached counts so the
     * listener sees the change at once.
     */
    public void incrementCount(Context context, UpdateType updateType, int increment) {
        NewsService.getInstance().incrementPendingUpdates(updateType, 1, increment, true);
        requestRegisteredUpdatesFromCache(context);
    }

}
