/*
 * Base activity that ties the screen lifecycle to a NotificationActivityContext, an EventBus
 * subscription and a short-lived screen wake lock. Lifecycle callbacks forward to the context in
 * order: it is created in onCreate, started after bus registration in onStart, then resumed,
 * paused, saved and stopped. Notifications are dispatched by type, mostly to
 * ForcedNotificationHandler, but only while the closed flag is clear and the activity is not
 * finishing. The closed flag is set in onSaveInstanceState and cleared in onResume. A ScreenNudge
 * event wakes the device by setting window flags and then briefly holding the wake lock.
 */
package com.cyririo.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;

import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.notificationservice.OnNotificationListener;
import com.cyririo.android.notificationservice.receivers.ForcedNotificationHandler;
import com.cyririo.android.notificationservice.receivers.PendingUpdatesReceiver;
import com.cyririo.android.profile.model.Award;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class NotificationActionBarActivity extends AppCompatActivity implements NotifiedActivity, OnNotificationListener, PendingUpdatesReceiver.OnPendingUpdatesListener {

	private static final String TAG = NotificationActionBarActivity.class.getName();
	private NotificationActivityContext notificationActivityContext;
	/**
	 * True from onSaveInstanceState until the next onResume; isStopped combines it with
	 * isFinishing to gate notification handling.
	 */
	private boolean closed = false;
    private Handler screenWakeLockHandler;
    private Runnable acquireWakeLockRunnable;
    private Runnable releaseWakeLockRunnable;
    /**
     * Stays null until acquireWakeLockRunnable first runs after a ScreenNudge, which is why
     * onPause checks it for null.
     */
    private PowerManager.WakeLock screenWakeLock;

    /**
     * Set only by initCustomActionBar or initSimpleCustomActionBar; stays null in subclasses that
     * call neither.
     */
    protected Toolbar mToolbar;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The context must exist before onStart and the later callbacks forward to it; this
		// activity is passed three times as the first three arguments.
		notificationActivityContext = new NotificationActivityContext();
		notificationActivityContext.onCreate(this, this, this, savedInstanceState);
        // Created on the main thread here, so the wake lock runnables posted to it run on the main
        // looper.
        screenWakeLockHandler = new Handler();
        // Creates the lock on the first run and reuses it afterwards. Because it is not reference
        // counted, one release() frees it however often it was acquired.
        acquireWakeLockRunnable = new Runnable() {
            @Override
            public void run() {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (screenWakeLock == null) {
                    screenWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "screenWakeLock");
                    screenWakeLock.setReferenceCounted(false);
                }
                screenWakeLock.acquire();
            }
        };

        releaseWakeLockRunnable = new Runnable() {
            @Override
            public void run() {
                // Posted 500 ms after the acquire runnable on the same handler, so by the time it
                // runs the lock has already been created.
                screenWakeLock.release();
            }
        };

	}

	@Override
	protected void onStart() {
		super.onStart();
        // Registers on the bus before starting the context; onStop undoes the two steps in reverse
        // order.
        registerEventBus();
		notificationActivityContext.onStart(this, getScreenTag());
	}
	@Override
	protected void onResume() {
		super.onResume();
		notificationActivityContext.onResume(this);
		// Clears the flag set by onSaveInstanceState so notifications are handled again.
		closed = false;
		Log.d("ASD", "Screen open");

	}


    /**
     * Sets up the custom toolbar as action bar with home/up navigation and no title.
     */
    protected void initCustomActionBar(){
        // The content view must already be set, since the toolbar is looked up in it by id.
        mToolbar = (Toolbar) findViewById(R.id.custom_action_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * This method add a simple toolbar
     */
    protected void initSimpleCustomActionBar(){
        mToolbar = (Toolbar) findViewById(R.id.custom_action_bar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nested under the key notificationContext; the whole saved Bundle is later handed to the
		// context's onCreate.
		outState.putBundle("notificationContext", notificationActivityContext.onSaveInstanceState());
		super.onSaveInstanceState(outState);
		// From here until onResume, isStopped returns true and onNotification drops everything.
		closed = true;
		Log.d("ASD", "Screen closed");

	}
	@Override
	protected void onPause() {
        // Pending croutons for this activity are cleared before it leaves the foreground.
        Crouton.clearCroutonsForActivity(this);
		super.onPause();
		notificationActivityContext.onPause(this);
        // Any wake lock still held from a ScreenNudge is dropped when the activity pauses; the
        // null check covers activities that never received a nudge.
        if (screenWakeLock != null && screenWakeLock.isHeld())
            screenWakeLock.release();

	}

	@Override
	protected void onStop() {
        Crouton.clearCroutonsForActivity(this);
		super.onStop();
		notificationActivityContext.onStop(this);
		unRegisterEventBus();
	}

    /**
     * Once registered, EventBus delivers events to the onEvent and onEventMainThread methods below
     * by their names.
     */
    protected void registerEventBus(){
        Log.d(TAG, "registerEventBus");
        EventBus eventBus = EventBus.getDefault();
        // The isRegistered guard makes a repeated call a no-op, and the matching guard in
        // unRegisterEventBus does the same for removal.
        if(!eventBus.isRegistered(this)){
            eventBus.register(this);
        }
    }

    protected void unRegisterEventBus(){
        Log.d(TAG, "unRegisterEventBus");
        EventBus eventBus = EventBus.getDefault();
        if(eventBus.isRegistered(this)){
            eventBus.unregister(this);
        }
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void registerNotification(ActivityType type) {
		notificationActivityContext.registerNotification(type);
		
	}

	@Override
	public void registerNotification(ActivityType type, Boolean poststickyActivityNotifications) {
		notificationActivityContext.registerNotification(type, poststickyActivityNotifications);
	}
	
	@Override
	public void unregisterNotification(ActivityType type){
		notificationActivityContext.unregisterNotification(type);
	}
	
	/**
	 * Not an override, unlike the one-argument form; the Boolean is unboxed, so it must not be
	 * null.
	 */
	public void unregisterNotification(ActivityType type, Boolean repeatScheduledNotification){
		notificationActivityContext.unregisterNotification(type, repeatScheduledNotification.booleanValue());
	}

	public void incrementCount(NewsService.UpdateType updateType, int countIncrement){
		notificationActivityContext.incrementCount(getApplicationContext(), updateType, countIncrement);
	}
	
	@Override
	public String getScreenTag() {
		// The class name relative to the app package, so each subclass gets its own tag.
		return getLocalClassName();
	}

	@Override
	public void onNotification(ActivityNotification notification) {
		Log.d("NotificationActionBarActivity", getLocalClassName() + " received notification: " + notification.jsonData);
		// Notifications arriving after state was saved or while finishing are dropped without any
		// handling.
		if (!isStopped()) {
			switch (notification.type) {
			// Status changes are both handled and shown as a crouton; MissionCreated below only
			// shows the crouton, and AllMissionTasksCompleted only updates the mission service.
			case MissionStatusChanged:
				ForcedNotificationHandler.getInstance().handleMissionStatusChanged(this, notification);
				notificationActivityContext.displayAwakeCrouton(this, notification, true);
				break;
			case MissionAllottedTimeChanged:
				ForcedNotificationHandler.getInstance().handleMissionAllottedTimeChanged(this, notification);
				break;
			case SessionExpired:
				ForcedNotificationHandler.getInstance().handleSessionExpired(this, notification);
				break;	
			case MissionOtherItemAdded:
				// Only this handler is wrapped for JSONException; the error is logged and the
				// switch still breaks normally.
				try {
					ForcedNotificationHandler.getInstance().handleMissionOtherAdded(this, notification);
				} catch (JSONException e) {
					CyririoErrorHelper.logException(TAG,  e);
				}
				break;
			case TeamMissionConfigurationChange:
				ForcedNotificationHandler.getInstance().handleTeamMissionMissionTypeChanged(this, notification);
				break;
			case TeamMemberAdded:
				ForcedNotificationHandler.getInstance().handleTeamMemberAdded(this, notification);
				break;
			case TeamMissionMemberPositionChanged:
				ForcedNotificationHandler.getInstance().handleTeamMissionMemberPositionChanged(this, notification);
				break;
			case TeamMemberPositionChanged:
				ForcedNotificationHandler.getInstance().handleTeamMemberPositionChanged(this, notification);
				break;
			case DisposeTeamMemberRequest:
				ForcedNotificationHandler.getInstance().handleDisposeTeamMemberRequest(this, notification);
				break;
			case DisposeTeamMemberResponse:
				ForcedNotificationHandler.getInstance().handleDisposeTeamMemberResponse(this, notification);
				break;
			case MissionOtherItemRecovered:
				ForcedNotificationHandler.getInstance().handleMissionOtherRecovered(this, notification);
				break;
			case AuditStatusChanged:
				ForcedNotificationHandler.getInstance().handleAuditStatusChanged(this, notification);
				break;
			case AgentCalling:
				ForcedNotificationHandler.getInstance().handleAgentCalling(this, notification);
				break;
			case MissionCreated:
				notificationActivityContext.displayAwakeCrouton(this, notification, true);
				break;
			case AllMissionTasksCompleted:
				GlobalMissionService.getInstance().setAllTasksComplete(true);
				break;
			case ReloadMission:
				ForcedNotificationHandler.getInstance().handleReloadMission(this, notification);
				break;
			case AgentJoined:
				ForcedNotificationHandler.getInstance().handleJoinLeaveNotification(this, notification);
				break;
			case AwardEarned:
                ForcedNotificationHandler.getInstance().handleNewAward(this, notification);
                break;
			case NoteAdded:
				ForcedNotificationHandler.getInstance().handleNoteAdded(this, notification);
				break;
			case FoodCodeChanged:
				ForcedNotificationHandler.getInstance().handleFoodCodeChanges(this, notification);
				break;
			// Types not listed here are ignored.
			default:
				break;
			}
		}
	}
	
	@Override
	public void onError(String operationType) {
		
	}
	
	@Override
	public void onPendingUpdatesReceived(ArrayList<NewsService.UpdateTypeCount> pendingUpdates) {
	}

	@Override
	public void onBackgroundOperationComplete(Bundle data) {
		// The bundle must carry EXTRA_OPERATION_TYPE, since a switch on a null enum throws
		// NullPointerException; only LateMissionStart leads to any handling.
		BackgroundOperationService.BackgroundOperationType operationType = (BackgroundOperationService.BackgroundOperationType)data.get(BackgroundOperationService.EXTRA_OPERATION_TYPE);
		switch (operationType) {
		case LateMissionStart:
			ForcedNotificationHandler.getInstance().handleLateMissionStart(this);
		return;
		default:
		break;
		}
	}


	@Override
	public void registerForUpdates(List<NewsService.UpdateType> updateTypes) {
		// Stores the types that requestUpdatesFromCache() later asks the cache for.
		notificationActivityContext.setRegisteredUpdates(updateTypes);
	}

	@Override
	public void requestUpdates(List<NewsService.UpdateType> updateTypes) {
		notificationActivityContext.requestUpdates(this, updateTypes);
	}

	@Override
	public void requestUpdatesFromCache(NewsService.UpdateType updateType){
		notificationActivityContext.requestUpdatesFromCache(this, updateType);
	}
	@Override
	public void requestUpdatesFromCache() {
		// Asks only for the types previously stored through registerForUpdates.
		notificationActivityContext.requestRegisteredUpdatesFromCache(this);
	}
	
	public boolean isStopped() {
		// isFinishing also covers the time after finish() but before onSaveInstanceState has run.
		return closed || isFinishing();
	}

    /**
     * Event that asks this screen to wake the device; the int it carries is stored but never read
     * here.
     */
    public static class ScreenNudge
    {
        private int nothing;
        public ScreenNudge(int nothing)
        {
            this.nothing = nothing;
        }

    }

    /**
     * Named onEvent, so EventBus calls it on the posting thread rather than the main thread.
     */
    public void onEvent(ArrayList<Award> awards){
        ForcedNotificationHandler.getInstance().displayNewAwardsDialog(this, awards);
    }
    /**
     * Window flags show the activity over the keyguard, turn the screen on and keep it on; then,
     * for a nudge at t=0, the wake lock is held from t=500 ms to t=1000 ms, and ON_AFTER_RELEASE
     * lets the screen stay lit briefly after release.
     */
    public void onEventMainThread(ScreenNudge screenNudge)
    {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        screenWakeLockHandler.postDelayed(acquireWakeLockRunnable, 500);
        screenWakeLockHandler.postDelayed(releaseWakeLockRunnable, 1000);
    }
	public void onEventMainThread(MissionOtherItem.ReportedEvent reportedNotification){
		// Reports made by the signed-in user, as stored in PreferencesHelper, are not shown back
		// to that user.
		if (reportedNotification.getAgentId() != PreferencesHelper.getUserId(NotificationActionBarActivity.this)) {
			ForcedNotificationHandler.getInstance().handleNewMissionOtherDownloaded(NotificationActionBarActivity.this, reportedNotification);
		}
	}
}
