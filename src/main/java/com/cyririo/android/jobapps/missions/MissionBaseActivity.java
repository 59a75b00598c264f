/*
 * Hosts the screens of the current mission. It reads the mission from the global mission service,
 * fills the header, opens fragments chosen by the footer or by intent extras, and passes status
 * changes on as events on the default EventBus. On create, new intent, start, resume and every
 * incoming notification, it first checks whether the global mission is finished and, if so, sends
 * the user back to the work screen. Notifications go first to the visible fragment and then to
 * this class's own handling of mission status changes. Completing a mission runs a chain: safety
 * card question, optional comment, security-search check, then an optional camera permission and
 * tail barcode scan before the shared pause/complete helper finishes. One main-looper handler
 * carries the delayed refresh and auto-start callbacks, and it is cleared on destroy.
 */
package com.cyririo.android.jobapps.missions;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.database.MissionDatabaseAccess;
import com.cyririo.android.jobapps.missions.lead.LeadMissionOtherRecoveryFragment;
import com.cyririo.android.jobapps.missions.lead.LeadScorecardFragment;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.lead.manageteam.model.TeamMissionMember;
import com.cyririo.android.lead.mission.views.CustomToast;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.PauseCompleteListener;
import com.cyririo.android.missions.model.PauseCompleteMissionUtil;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.missions.view.BarcodeActivity;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.notificationservice.NotificationQueueController;
import com.cyririo.android.notificationservice.receivers.ForcedNotificationHandler;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.services.events.OperationException;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PermissionUtil;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PauseCompleteListener so the shared pause/complete helper can call back into
 * onMissionPaused, onMissionCompleted, onMissionResumed and onItemsUnrecovered once it has acted
 * on this mission.
 */
public class MissionBaseActivity extends AbstractBaseActivity implements View.OnClickListener, PauseCompleteListener {

	/**
	 * Request code that onActivityResult treats as the tail scan taken before completion; a
	 * RESULT_OK result with it stores the scan result on the mission and completes.
	 */
	public static final int SCAN_BARCODE_REQUEST_CODE = 1;
	private ImageButton secondaryMissionButton;
	private TextView missionTypeName;
	private View backButton;
	private TextView modelName;
	private TextView airlineName;
	private TextView screenTitle;
	private static final String TAG = MissionBaseActivity.class.getName();
    /**
     * Bound to the main looper so posted callbacks may touch views; onDestroy removes everything
     * posted to it.
     */
    private Handler missionHandler;
    /**
     * Holds the one scheduled auto-start callback so a later initMission can cancel it before
     * posting a new one; without this, each onResume would queue another startMission.
     */
    private Runnable pendingStartRunnable;

    @Override
	protected void onCreate(Bundle instance) {
		super.onCreate(instance);
		// Checked before any view is looked up, so a finished mission never reaches layout setup;
		// the early return leaves the fields below null.
		if (GlobalMissionService.getInstance().isFinished()) {
			returnToWork();
			return;
		}

        if (mission.statusIn(MissionStatus.STARTED, MissionStatus.PAUSED)) {
            GlobalMissionService.getInstance().checkForExpiredTasks();
        }
        // Reloads the local mission field from the global service so the header and status checks
        // below use its current state.
        mission = GlobalMissionService.getInstance().getCurrentMission();

        // Created before onStart, which posts the delayed refresh to it.
        missionHandler = new Handler(Looper.getMainLooper());
		// Views must be found before updateMissionHeader and the title button calls below use
		// them.
		initializeLayout();

		initSimpleCustomActionBar();
		registerNotifications();
		updateMissionHeader();
		secondaryMissionButton.setImageResource(R.drawable.leave_mission_icon);
		setRightTitleButton(secondaryMissionButton);
		setLeftTitleButton(backButton);

		String status = mission.getStatus();
		// The leave button is hidden while the mission is accepted, arrived or completed and shown
		// in every other status; startMission shows it again for non-leads once the mission
		// starts.
		if(MissionStatus.ACCEPTED.equalsIgnoreCase(status) ||
				MissionStatus.ARRIVED.equalsIgnoreCase(status) ||
				MissionStatus.COMPLETED.equalsIgnoreCase(status)) {
			secondaryMissionButton.setVisibility(View.INVISIBLE);
		} else {
			secondaryMissionButton.setVisibility(View.VISIBLE);
		}

        // The active mission id is stored only for a started mission.
        if(mission.getStatus().equalsIgnoreCase(MissionStatus.STARTED)){
            PreferencesHelper.setActiveMissionId(MissionBaseActivity.this, mission.getId());
        }
		// For lead
		if (mission.getLeadId() == PreferencesHelper.getUserId(this)) {
			secondaryMissionButton.setVisibility(View.INVISIBLE);
		} else {
			footerRoster.setVisibility(View.GONE);
		}

		// Runs last so the header and footer are ready before a fragment is opened.
		openInitialScreen();
	}

	/**
	 * Maps the MISSION_SCREEN intent extra to a starting screen. With no extra, or an unknown
	 * value, no fragment is opened here.
	 */
	private void openInitialScreen() {
		String initialScreen = getIntent().getStringExtra(MissionConstants.MISSION_SCREEN);

		if (initialScreen == null) return;

		if (initialScreen.equals(MissionConstants.HOME_SECTION)) {
			openSpecifiedFragment(FooterButtonType.Home);
		} else if (initialScreen.equals(MissionConstants.ROSTER_SECTION)) {
			openSpecifiedFragment(FooterButtonType.Roster);
		} else if (initialScreen.equals(MissionConstants.LEAD_OTHER_ITEM_MENU)) {
			openSpecifiedFragment(FooterButtonType.Other);
		} else if (initialScreen.equals(MissionConstants.MISSION_OTHER_ITEMS)) {
			// The Other footer is marked selected by hand instead of by performClick, because a
			// specific fragment with its own arguments is started directly below.
			currentSelectedView = footerOther;
			currentSelectedView.setSelected(true);

			// Both the edit item and its category must be present. If not, a recovery item id plus
			// category opens the recovery fragment. If neither pair is present, nothing opens. The
			// category defaults to 0 when it is read.
			if (getIntent().getExtras().containsKey(MissionConstants.ITEM_TO_EDIT_EXTRA) && getIntent().getExtras().containsKey(MissionConstants.ITEM_CATEGORY_EXTRA)) {
				MissionOtherItem item = getIntent().getParcelableExtra(MissionConstants.ITEM_TO_EDIT_EXTRA);
				MissionOtherItemsFragment frag = MissionOtherItemsFragment
                        .getInstance(getIntent().getIntExtra(MissionConstants.ITEM_CATEGORY_EXTRA, 0), item.categoryObject.getRefCode(), item);

				startFragment(frag,MissionOtherItemsFragment.class.getName());
			} else if (getIntent().getExtras().containsKey(MissionOtherItem.EXTRA_ITEM)
				&& getIntent().getExtras().containsKey(MissionConstants.ITEM_CATEGORY_EXTRA)) {
				LeadMissionOtherRecoveryFragment frag = LeadMissionOtherRecoveryFragment
                    .getInstance(getIntent().getIntExtra(MissionConstants.ITEM_CATEGORY_EXTRA, 0),
                    		getIntent().getIntExtra(MissionOtherItem.EXTRA_ITEM, 0));
				startFragment(frag,LeadMissionOtherRecoveryFragment.class.getName());
			}
		} else if (initialScreen.equals(MissionConstants.LEAD_OTHER_RECOVERY)) {
			currentSelectedView = footerOther;
			currentSelectedView.setSelected(true);

			if (getIntent().getExtras().containsKey(MissionOtherItem.EXTRA_ITEM) && getIntent().getExtras().containsKey(MissionConstants.ITEM_CATEGORY_EXTRA)) {
				LeadMissionOtherRecoveryFragment frag = LeadMissionOtherRecoveryFragment
                    .getInstance(getIntent().getIntExtra(MissionConstants.ITEM_CATEGORY_EXTRA, 0),
                    		getIntent().getIntExtra(MissionOtherItem.EXTRA_ITEM, 0));
				startFragment(frag, LeadMissionOtherRecoveryFragment.class.getName());
			} else {
				LeadMissionOtherRecoveryFragment frag = LeadMissionOtherRecoveryFragment.getInstance();
				startFragment(frag, LeadMissionOtherRecoveryFragment.class.getName());
			}
		}
	}


	/***
	 * Allow to open current screen
	 * @param footerButtonType
	 */
	public void openSpecifiedFragment(FooterButtonType footerButtonType) {

		// Uses performClick so the footer's own click handling opens the fragment. For Home,
		// Roster and Other, currentSelectedView is first given footerHome when it is still null,
		// so it is never null when that click is handled.
		switch (footerButtonType) {

			case Home:
				currentSelectedView = currentSelectedView == null ? footerHome : currentSelectedView;
				footerHome.performClick();
				break;
			case Score:
				footerScore.performClick();
				break;
			case Roster:
				currentSelectedView = currentSelectedView == null ? footerHome : currentSelectedView;
				footerRoster.performClick();
				break;
			case Notes:
				footerNotes.performClick();
				break;
			case Talk:
				footerTalk.performClick();
				break;
			case Other:
				currentSelectedView = currentSelectedView == null ? footerHome : currentSelectedView;
				footerOther.performClick();
				break;
			default:
				Log.e(TAG, "Illegal argument");
				break;
		}

	}

    protected ImageButton getSecondaryMissionButton() {
        return secondaryMissionButton;
    }

    /**
     * Does nothing for a finished mission. Otherwise it asks for confirmation and starts the
     * LeaveMission background operation with this mission's id.
     */
    protected void leaveMission() {
        // Check if mission finished
        if (GlobalMissionService.getInstance().isFinished()) {
            return;
        }
        // If not finished continue dialog
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.leave_mission_question))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startService(BackgroundOperationService.createIntent(
                                getApplicationContext(),
                                BackgroundOperationService.BackgroundOperationType.LeaveMission,
                                new BundleBuilder()
                                        .putInt(Mission.EXTRA_ID, mission.getId())
                                        .build(),
                                new ResultReceiver(new Handler()) {
                                    @Override
                                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                                        switch (resultCode) {
                                            // On success it shows a toast, releases mission alerts
                                            // and goes back to the work screen; result codes other
                                            // than OK and ERROR are ignored.
                                            case BackgroundOperationService.RESULT_OK:
                                                Toast.makeText(MissionBaseActivity.this,
                                                        getString(R.string.left_mission_success), Toast.LENGTH_SHORT).show();
                                                GlobalMissionService.getInstance().tryReleaseAlerts();
                                                executeBackAction();
                                                break;
                                            case BackgroundOperationService.RESULT_ERROR:
                                                // The failure reason travels in the result bundle
                                                // under EXTRA_REASON and goes to the shared error
                                                // handler.
                                                AsyncRequestException exception =
                                                        (AsyncRequestException) resultData.
                                                                getSerializable(BackgroundOperationService.EXTRA_REASON);
                                                CyririoErrorHelper.handleError(MissionBaseActivity.this, exception);
                                                break;
                                        }
                                    }
                                }));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
	}

	/**
	 * Looks up header views that only exist after the base onCreate has set the layout from
	 * getLayoutResourceId; it must run before any header update.
	 */
	private void initializeLayout() {
        screenTitle = (TextView) findViewById(R.id.action_bar_title);
		modelName = (TextView) findViewById(R.id.missionAircraftModelName);
		airlineName = (TextView) findViewById(R.id.missionAirlineName);
		backButton = findViewById(R.id.missionsButton);
		missionTypeName = (TextView) findViewById(R.id.missionTypeName);
		secondaryMissionButton = (ImageButton) findViewById(R.id.secondaryMissionButton);
	}

	/**
	 * Return to Work Activity
	 */
    private void returnToWork() {
        // Queued crouton messages are cleared so they don't appear over the work screen.
        Crouton.cancelAllCroutons();
        Crouton.clearCroutonsForActivity(this);
    	Intent intent = new Intent(this, WorkActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing WorkActivity and removes the activities
		// above it, this one included when it sits above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
    protected final void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls see the new extras. openInitialScreen is not run
		// again here, so a new intent only refreshes the mission field.
		super.onNewIntent(intent);
        if (GlobalMissionService.getInstance().isFinished()) {
            returnToWork();
            return;
        }
        setIntent(intent);
        mission = GlobalMissionService.getInstance().getCurrentMission();
	}

	@Override
	protected final void onStart() {
		super.onStart();
        if (GlobalMissionService.getInstance().isFinished()) {
            returnToWork();
            return;
        }

        mission = GlobalMissionService.getInstance().getCurrentMission();
		// The notes badge is updated before the refresh and again inside the delayed callback,
		// after the second refresh has been triggered.
		onUpdatePendingMissionNotifications(MissionService.OtherPendingNotificationType.Notes);

        // Refresh now and once more after the refresh interval
        GlobalMissionService.getInstance()
                .tickleExtraMissionDataRefresh();

        // Posted on missionHandler so onDestroy cancels it if the activity goes away before it
        // runs.
        missionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GlobalMissionService.getInstance().tickleExtraMissionDataRefresh();

                onUpdatePendingMissionNotifications(MissionService.OtherPendingNotificationType.Notes);
            }
        }, GlobalMissionService.MISSION_OTHER_REFRESH_INTERVAL);
	}

	@Override
	protected void onResume() {
        super.onResume();
		// Queued notifications are released before the finished check, so this happens even when
		// the user is sent back to work.
		NotificationQueueController.getInstance().releaseNotificationFromQueue();

        if (GlobalMissionService.getInstance().isFinished()) {
            returnToWork();
            return;
        }

        // initMission is deferred 500 ms on a new Handler, not missionHandler, so onDestroy does
        // not cancel it; initMission's null check covers a mission field already cleared by
        // onDestroy.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CyririoErrorHelper.logMessage("MissionBaseActivity.this: "+MissionBaseActivity.this);
                initMission();
            }
        },500);
	}

    /**
     * Perform delayed start of mission when arrived
     */
    protected void initMission() {
        if (mission == null) {
            CyririoErrorHelper.logException(new IllegalStateException("mission is null!"));
            return;
        }
        String status = mission.getStatus();
        if (status.equalsIgnoreCase(MissionStatus.NOT_STARTED)) {
            // check start time of mission and start if reached
            if (mission.getStartDate() != null) {
                // Example: a start time 30000 ms ahead gives diff = 30000, so startMission runs 30
                // s later; a start time already passed gives a negative diff, and the handler runs
                // it as soon as possible.
                long start = JsonDateHelper.parseDate(mission.getStartDate()).getTime();
                long now = new Date().getTime();
                long diff = start - now;
                // Cancels the earlier scheduled start so only one auto-start stays pending after
                // repeated resumes.
                if (pendingStartRunnable != null) {
                    missionHandler.removeCallbacks(pendingStartRunnable);
                }
                pendingStartRunnable = new Runnable() {
                    @Override
                    public void run() {
                        startMission();
                    }
                };
                missionHandler.postDelayed(pendingStartRunnable, diff);
            }
        } else if (status.equalsIgnoreCase(MissionStatus.STARTED)) {
            restoreMission();
        } else if (status.equalsIgnoreCase(MissionStatus.PAUSED)) {
            // If Paused - open Pause view
            restoreMission();
        }
    }

    /**
     * Only posts RESTORE; the event's subscribers decide which view matches the restored status.
     */
    private void restoreMission() {
        EventBus.getDefault().post(MissionStatusEvent.RESTORE);
    }

	/**
	 * Makes the leave button visible for non-lead members, then posts START for subscribers to act
	 * on.
	 */
	protected void startMission() {
        // Non-lead members may leave the mission once it has started
        if (PreferencesHelper.getUserId(getApplicationContext()) !=
                mission.getLeadId()) {
            secondaryMissionButton.setVisibility(View.VISIBLE);
        }

        EventBus.getDefault().post(MissionStatusEvent.START);
	}

	/**
	 * Fills the title, the airline short name and the aircraft model code; the last two read the
	 * mission's airplane configuration without a null check.
	 */
	protected void updateMissionHeader() {
		setTitle();
		setLeftTitleText();
		setRightTitleText();
	}


	/**
	 * Replaces both the image and the click listener of the back button view, unlike
	 * setLeftButtonImage below, which changes only the image.
	 */
	public void setLeftTitleButton(int btn, View.OnClickListener listener) {
		ImageView left = (ImageView) findViewById(R.id.missionsButton);
		left.setImageResource(btn);
		left.setOnClickListener(listener);
	}

	
	
	private void setTitle() {
		// Shows "--" when the mission has no type.
		missionTypeName.setText(mission.getMissionType() != null ? mission.getMissionType().getName() : "--");
		screenTitle.setText(getMissionTitle());
	}

	public void setLeftButtonImage(int btn) {
		ImageView left = (ImageView) findViewById(R.id.missionsButton);
		left.setImageResource(btn);
	}

	/**
	 * set Mission Title
	 * @param title
	 */
	public void setMissionTitle(String title) {
		// Finds the title view lazily so this works before initializeLayout has run, and does
		// nothing if the view still cannot be found.
		if(screenTitle==null)
			screenTitle = (TextView) findViewById(R.id.action_bar_title);
		if(screenTitle!=null)
			screenTitle.setText(title);
	}

	private void setLeftTitleText() {
		airlineName.setText(getLeftText());
	}

	private void setRightTitleText() {
		modelName.setText(mission.getAirplaneConfiguration().getModel().getCode());
	}

	/**
	 * Back always goes to the work screen with CLEAR_TOP and SINGLE_TOP instead of popping the
	 * back stack.
	 */
	protected void executeBackAction() {
		Intent missionIntent = new Intent(this, WorkActivity.class);
        missionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(missionIntent);
	}

	/**
	 * Returns the signed-in user's full name as the screen title; it returns an empty string only
	 * when the global mission service has no instance.
	 */
	protected String getMissionTitle() {
		if (GlobalMissionService.getInstance() == null) {
			return "";
		}

		return GlobalUserService.getInstance().getMe().getFullName();
	}

	private String getLeftText() {
		return mission.getAirplaneConfiguration().getAirline().shortName;
	}

	@Override
	protected void onPause() {
        super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();

        // Removes the delayed refresh and any pending auto-start so neither runs against a
        // destroyed activity.
        if (missionHandler != null) {
            missionHandler.removeCallbacksAndMessages(null);
        }
        // Release mission
        mission = null;
	}

	@Override
	protected void LeftTitleButtonAction() {
		// Return to Work
        Intent intent = new Intent(this, WorkActivity.class);
        // Uses CLEAR_TOP alone, unlike executeBackAction, which also adds SINGLE_TOP.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}

	@Override
	protected void RightTitleButtonAction() {
		leaveMission();
	}

	@Override
	public void onBackPressed() {
		executeBackAction();
	}

    /**
     * Processing only for sub-class
     * @param notification
     * @return boolean - true if notification was handled
     */
	@Override
	protected boolean notificationHandler(ActivityNotification notification) {
        // With no current fragment it returns false without running the status handling below;
        // onNotification then gives the notification to the base class.
        if(mCurrentFragment == null){
            return false;
        }

		// Dispatch goes by the type of the visible, added fragment. The home fragment gets
		// notifications only when the current user leads the mission. A matching fragment's answer
		// is returned, and the status handling below is skipped.
		if ((mCurrentFragment != null) && (mCurrentFragment.isAdded()) &&
                (mCurrentFragment instanceof com.cyririo.android.jobapps.missions.MissionRosterFragment)) {
			return ((MissionRosterFragment) mCurrentFragment).notificationHandler(notification);

        } else if ((mCurrentFragment != null) && (mCurrentFragment.isAdded()) &&
                (mCurrentFragment instanceof com.cyririo.android.jobapps.missions.MissionHomeFragment) &&
                (mission.getLeadId() ==
                        PreferencesHelper.getUserId(this))) {
            return ((MissionHomeFragment) mCurrentFragment).notificationHandler(notification);

        } else if ((mCurrentFragment != null) && (mCurrentFragment.isAdded()) &&
                (mCurrentFragment instanceof MissionOtherMenuFragment)) {
            return ((MissionOtherMenuFragment) mCurrentFragment).notificationHandler(notification);

		} else if ((mCurrentFragment != null) && (mCurrentFragment.isAdded()) &&
				(mCurrentFragment instanceof MissionNotesFragment)) {
			return ((MissionNotesFragment) mCurrentFragment).notificationHandler(notification);
		}
		// Reached when a fragment exists but is not added or is not one of the four types.
		return handleReceivedNotifications(notification);
	}

	/**
	 * Processing notifications for all Mission
	 * @param notification
	 */
	@Override
	protected boolean handleReceivedNotifications(ActivityNotification notification) {
		// The base class gets the first chance; only MissionStatusChanged is acted on here. The
		// method returns false even after acting, so onNotification still passes the notification
		// to the base class.
		boolean handled = super.handleReceivedNotifications(notification);

		if (!handled) {
			ActivityType type = notification.type;
			JSONObject json = notification.jsonData;
            String newStatus = null;
            try {
            switch (type){

                case MissionStatusChanged:
					// A notification without metadata is ignored.
					if (!json.isNull(NotificationConstants.METADATA)) {
						JSONObject metadata = json.getJSONObject(NotificationConstants.METADATA);
						newStatus = metadata.getString(NotificationConstants.NEW_STATUS);
						// get id
						int id = json.getInt(NotificationConstants.ENTITY_ID);
						Log.i(TAG, "Mission Started notification. Entity id: " + id + ", current mission id: "
							+ mission.getId() + ", " + mission.getMissionId());
						// Changes for this mission are applied here. For any other mission, the
						// user is asked whether to reload it.
						if(id == mission.getId()){

							// Only non-leads are reset to the work screen when the mission goes
							// back to NOT_STARTED; for the lead, this status falls through and
							// matches no other branch.
							if (newStatus.equalsIgnoreCase(MissionStatus.NOT_STARTED) && mission.getLeadId() !=
									com.cyririo.android.util.PreferencesHelper.getUserId(this)) {
								// Notify about status and go to work
								resetMission();
								break;
							}

							// Handle Mission Status - Paused
							if (newStatus.equalsIgnoreCase(MissionStatus.PAUSED)) {
								pauseMission();
								break;
							}

							// Handle Mission Status - Resumed
							if (newStatus.equalsIgnoreCase(MissionStatus.RESUMED)) {
								resumeMission();
								break;
							}
							// Handle Mission Status - Completed
							if (newStatus.equalsIgnoreCase(MissionStatus.COMPLETED)) {
								completeMission();
								break;
							} else if (newStatus.equalsIgnoreCase(MissionStatus.DELETED)
								|| newStatus.equalsIgnoreCase(MissionStatus.PLACEHOLDER)) {
								// process delete mission
								NewsService.getInstance().incrementPendingUpdates(NewsService.UpdateType.NewMissionsCount, -1);
								executeBackAction();
								Toast.makeText(this, getString(R.string.mission_deleted_toast), Toast.LENGTH_SHORT).show();
								break;
							}
						} else {
							// Reload mission
                            int jobId = json.getJSONObject(NotificationConstants.METADATA).getInt(NotificationConstants.JOB_ID);
                            // The dialog title is filled with the mission type name from the
                            // metadata and the new status.
                            String title =  String.format(getString(R.string.status_changed_mission_title),notification.jsonData.getJSONObject(NotificationConstants.METADATA).optString(NotificationConstants.MISSION_TYPE_NAME), newStatus);
                            String message = getString(R.string.status_changed_mission_message);
                            ForcedNotificationHandler.getInstance()
									.reloadMissionWithConfirmation(this, id, jobId, title, message);
                            break;
						}
					}
                    break;
                default:
                    break;
            }
        } catch (Exception e){
            CyririoErrorHelper.logException(TAG, "Notification error", e);
        }

        }
        return false;
    }

	private void registerNotifications(){
		// Registers the seven notification types this screen listens to. The boolean argument is
		// passed to the base registration as given.
		registerNotification(ActivityType.MissionStatusChanged, true);
		registerNotification(ActivityType.TeamMissionConfigurationChange, true);
		registerNotification(ActivityType.TeamMissionMemberPositionChanged, true);
		registerNotification(ActivityType.MissionAllottedTimeChanged, false);
		registerNotification(ActivityType.TeamMissionTaskCompleted, false);
		registerNotification(ActivityType.NoteAdded, false);
		registerNotification(ActivityType.AgentJoined, false);
	}

	@Override
	public void onNotification(ActivityNotification notification) {
        // A finished mission sends the user back to work, and the notification is not processed.
        if (GlobalMissionService.getInstance().isFinished()) {
            returnToWork();
            return;
        }
        // Added-item notifications sent by the current user are dropped. Those from others reach
        // the base class first and then the fragment handler, whatever either returns.
        if (notification.type == ActivityType.MissionOtherItemAdded) {
			try {
				if (notification.jsonData.getInt(NotificationConstants.SENDER_ID) != UserContact.getCurrent(this).getUserId()) {
					// At first - super!!!
					super.onNotification(notification);
					notificationHandler(notification);
				}
			} catch (JSONException e) {
				CyririoErrorHelper.logException(getScreenTag(), "Couldn't parse notification ", e);
			}
        } else if (!notificationHandler(notification)) {
            super.onNotification(notification);
		}
	}

	@Override
	public void onBackgroundOperationComplete(Bundle data) {
		super.onBackgroundOperationComplete(data);

		BackgroundOperationService.BackgroundOperationType opType = ((BackgroundOperationService.BackgroundOperationType)
                data.getSerializable(BackgroundOperationService.EXTRA_OPERATION_TYPE));

		switch (opType) {

			case MarkNotesRead:
			case DownloadNotes:
				refreshPendingMissionNotifications(MissionService.OtherPendingNotificationType.Notes,
						MissionService.OtherPendingNotificationType.OtherItems);
				break;
			case GoOnline:
				GlobalMissionService.getInstance().tickleExtraMissionDataRefresh();
				break;
		}

		EventBus.getDefault().post(data);
	}

	/**
	 * Request code whose results go to handleBoardingPassScanResult.
	 */
	private static final int SCAN_RESULT_CODE = 42;

	/**
	 * Completion only sends the user back to the work screen here.
	 */
	protected void completeMission() {
		// Return to work activity
		executeBackAction();
	}

	protected void pauseMission() {
		// Set Mission - pause

		EventBus.getDefault().post(MissionStatusEvent.PAUSE);
	}

	protected void resumeMission() {
		// Set Mission - resume
		EventBus.getDefault().post(MissionStatusEvent.RESUME);
	}

	/**
	 * Opens the work screen first and then posts RESET for any subscribers still listening.
	 */
	protected void resetMission() {
		Intent intent = new Intent(this, WorkActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		EventBus.getDefault().post(MissionStatusEvent.RESET);
	}

    @Override
    public void onMissionPaused() {
        pauseMission();

        if (mCurrentFragment instanceof LeadScorecardFragment) {
            footerRoster.performClick();
        }
    }

    @Override
    public void onMissionCompleted() {
        completeMission();
    }

    @Override
    public void onMissionResumed() {
        if (mCurrentFragment instanceof MissionRosterFragment) {
            resumeMission();
        } else if (mCurrentFragment instanceof MissionScorecardFragment) {
            restoreMission();
        }
    }

    @Override
    public void onItemsUnrecovered() {
        currentSelectedView.setSelected(false);
        currentSelectedView = footerOther;
        currentSelectedView.setSelected(true);

        startFragment(LeadMissionOtherRecoveryFragment.getInstance(),
                LeadMissionOtherRecoveryFragment.class.getName());
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		android.util.Log.d("Barcode ", "Result in Base");
		super.onActivityResult(requestCode, resultCode, data);
		// A null result intent is ignored for both request codes.
		if (data==null)
			return;
			android.util.Log.d("Barcode ", "Result in Base after");
			// The scan result travels as an ordinal index; for example, extra 2 selects
			// values()[2], and a missing extra gives 0, the first constant.
			BarcodeActivity.ScanResult scanResult = BarcodeActivity.ScanResult.values()[data
					.getIntExtra(BarcodeActivity.EXTRA_SCAN_RESULT, 0)];
			android.util.Log.d("Barcode ", "Result in Base after MissionBase scanResult" + scanResult);
			switch (requestCode) {
				case SCAN_BARCODE_REQUEST_CODE:
					// Completion gets two flags: whether all tasks are complete, and whether all
					// items are recovered. The second is true only when the unrecovered count is
					// 0; a count of 3 gives false.
					if (resultCode == RESULT_OK) {
						mission.setScanResult(scanResult);
						PauseCompleteMissionUtil.completeMission(this,this,GlobalMissionService.getInstance().areAllTasksComplete(),
								GlobalMissionService.getInstance().getUnrecoveredItemsCount() > 0 ? false : true, scanResult);
					}
					break;
				case SCAN_RESULT_CODE:
					// Boarding pass results are handled whatever resultCode is.
					handleBoardingPassScanResult(scanResult, data, this);
			}
	}

	/**
	 * Perform barcode scan result
	 * @param scanResult
	 * @param data
	 * @param activity
	 * @return true if result handled; otherwise false
	 */
	public static boolean handleBoardingPassScanResult(BarcodeActivity.ScanResult scanResult,
													   Intent data,
													   FragmentActivity activity){
		// Static so other fragment activities with a mission_base_container can reuse it. It
		// returns false for any scan result other than BoardingPass or Manually.
		switch (scanResult) {
			case BoardingPass:
				// The scanned boarding pass and the category go into a new bundle. setArguments
				// replaces whatever arguments getInstance set on the fragment.
				String boardingPass = data.getStringExtra("boardingPass");
				Bundle bundle = new Bundle();
				bundle.putString("boardingPass", boardingPass);
				// The category falls back to the boarding-pass category when the result intent
				// carries none.
				int categoryId = data.getIntExtra(MissionConstants.ITEM_CATEGORY_EXTRA, MissionConstants.BOARDING_PASS_CATEGORY_ID);
				bundle.putInt(MissionConstants.ITEM_CATEGORY_EXTRA, categoryId);
				MissionOtherItemsFragment rec = MissionOtherItemsFragment.getInstance(categoryId, null);
				rec.setArguments(bundle);
				FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.mission_base_container,
						rec,
						MissionOtherItemsFragment.class.getName()).commitAllowingStateLoss();
				return true;
			case Manually:
				// Manual entry opens the same item form without a scanned boarding pass.
				categoryId = data.getIntExtra(MissionConstants.ITEM_CATEGORY_EXTRA, MissionConstants.BOARDING_PASS_CATEGORY_ID);
				transaction = activity.getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.mission_base_container,
						MissionOtherItemsFragment.getInstance(categoryId, null),
						MissionOtherItemsFragment.class.getName()).commitAllowingStateLoss();
				return true;
		}
		return false;
	}


	// *********** Pause and Complete mission **************


	/**
	 * Lead - Pause Mission
	 *
	 * @param v View to which this listener is attached.
	 */
	public void onPauseMission(View v) {
		// Pausing an already paused mission only shows an error toast; otherwise the shared helper
		// pauses it and reports back through onMissionPaused.
		boolean paused = MissionStatus.PAUSED.equalsIgnoreCase(mission.getStatus());
		if (paused) {
			CustomToast.makeText(MissionBaseActivity.this, getString(R.string.error_text),
					getString(R.string.lead_mission_invalid_state_pause), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		PauseCompleteMissionUtil.pauseMission(this,this);
	}

	/**
	 * Lead - Complete Mission
	 *
	 * @param v View to which this listener is attached.
	 */
	public void onCompleteMission(View v) {
		// A paused mission cannot be completed. A mission with a safety card asks about the card
		// first; both dialog paths end in checkForSecurityTasksAndCompleteMission.
		boolean paused = MissionStatus.PAUSED.equalsIgnoreCase(mission.getStatus());
		if (paused) {
			CustomToast.makeText(MissionBaseActivity.this,
					getString(R.string.error_text), getString(R.string.lead_couldnt_complete_mission),
					Toast.LENGTH_SHORT).show();
			return;
		}

        if (mission.hasSafetyCard()) {
            createSafetyCardDialog(MissionBaseActivity.this);
        } else {
            checkForSecurityTasksAndCompleteMission();
        }
	}

    private void checkForSecurityTasksAndCompleteMission() {
		//  checking Security tasks
        ArrayList<TeamMissionMember> securityUsersList =
        PauseCompleteMissionUtil.usersWithSecuritySearchNotCompleted(this, mission, false);

        ArrayList<TeamMissionMember> incompleteSecurityTasks =
        PauseCompleteMissionUtil.usersWithSecuritySearchNotCompleted(this, mission, false);
        // A null list means no member has a pending security search, so completion goes ahead;
        // otherwise a dialog lists the members.
        if (incompleteSecurityTasks == null) {
			performCompleteMission();
		} else {
            showDialogForNotCompletedSearchTasks(securityUsersList);
		}
    }

    private void performCompleteMission(){
		// A tail scan is needed only when the mission requires one and no scan result is stored
		// yet. The scan result then arrives in onActivityResult, which completes the mission.
		if (mission.isTailScanRequiredOnComplete() &&
				mission.getScanResult() == BarcodeActivity.ScanResult.None) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
				PauseCompleteMissionUtil.scanMissionCompleteBarcode(this,mission.getAirplaneConfiguration().getTailNumber().getRegistrationCode());
			} else {
				// With a rationale, a snackbar explains the camera need before asking; otherwise
				// it asks directly. Both use request code 2, handled in
				// onRequestPermissionsResult.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
					PermissionUtil.requestRationalPermissionSnackBarActivity(this, findViewById(R.id.mission_layout),
							R.string.permission_camera, new String[]{Manifest.permission.CAMERA}, 2);
				} else {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
				}
			}
		} else {
			// With no scan needed, it completes at once with ScanResult.None and the same two
			// flags as onActivityResult.
			PauseCompleteMissionUtil.completeMission(this, this,
					GlobalMissionService.getInstance().areAllTasksComplete(),
					GlobalMissionService.getInstance().getUnrecoveredItemsCount() > 0 ? false : true,
					BarcodeActivity.ScanResult.None);
		}
	}


	/**
	 * Yes records that the lead did every security check and completes. No opens a second
	 * question: yes completes without the checks, and no records false and stops.
	 */
	public void showDialogForNotCompletedSearchTasks(ArrayList<TeamMissionMember> missionTeamMemberList){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setMessage(PauseCompleteMissionUtil.getMessageOnDialog(this,missionTeamMemberList));
		alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mission.setAllSecurityChecksPerformedByLead(true);
				performCompleteMission();
				dialog.dismiss();
			}
		});
		alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(MissionBaseActivity.this);
				alertDialog2.setMessage(R.string.complete_the_mission_without_completing_the_security_search);
				alertDialog2.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mission.setAllSecurityChecksPerformedByLead(false);
						performCompleteMission();
						dialog.dismiss();
					}
				});
				alertDialog2.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mission.setAllSecurityChecksPerformedByLead(false);
						dialog.dismiss();
					}
				});

				alertDialog2.create().show();

				// The first dialog is dismissed only after the second has been shown.
				dialog.dismiss();
			}
		});
		alertDialog.create().show();
	}

	/**
	 * Not cancelable, so the user must answer. Yes marks the card as placed correctly and
	 * continues completion; no asks for a comment first.
	 */
	private void createSafetyCardDialog(final Context context) {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

		dialogBuilder.setMessage(Html.fromHtml(context.getString(R.string.safety_cards_dialog)))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						Mission currentMission = GlobalMissionService.getInstance().getCurrentMission();

						if (currentMission != null) {
							currentMission.setSafetyCardPlacedCorrectly(true);
						}

						dialog.dismiss();
                        checkForSecurityTasksAndCompleteMission();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// Ask for a comment explaining the safety card issue
                        showCommentInputDialog(context);
						dialog.dismiss();
					}
				})
				.setCancelable(false);

		dialogBuilder.create().show();
    }

    /**
     * Collects a required reason when the safety card was not placed correctly, then continues
     * completion.
     */
    private void showCommentInputDialog(final Context context) {

        // preparing text input layout
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.safety_card_dialog_comment, null);

        final EditText commentEditText = (EditText) view.findViewById(R.id.comment); // actual comment input view
        commentEditText.setHint(getString(R.string.type_reason));

        final TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.input_layout);

        alertBuilder.setView(view);

        // A null listener here is replaced after show(); getButton returns the button only once
        // the dialog is shown. The custom listener also keeps the dialog open on empty input
        // instead of the default dismiss.
        alertBuilder.setPositiveButton(R.string.submit, null);

        alertBuilder.setCancelable(true);

        final AlertDialog alertDialog = alertBuilder.create();

        alertDialog.show();

        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = commentEditText.getText().toString().trim();
                        // Empty or whitespace-only input shows an error and makes the dialog
                        // non-cancelable, so back cannot skip the reason once it has been asked
                        // for.
                        if (text.isEmpty()) {
                            textInputLayout.setError(getString(R.string.audit_outcome_comment_hint_required));
                            // disable back button
                            alertDialog.setCancelable(false);
                        } else {

                            Mission currentMission = GlobalMissionService.getInstance().getCurrentMission();

                            if (currentMission != null) {
                                currentMission.setSafetyCardPlacedCorrectly(false);

                                // The comment is stored as typed; the trimmed text is used only
                                // for the emptiness check.
                                currentMission.setSafetyCardComment(commentEditText.getText().toString());
                            }
                            alertDialog.dismiss();
                            checkForSecurityTasksAndCompleteMission();
                        }
                    }
                });
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		switch (requestCode) {
			// Code 2 matches the camera requests in performCompleteMission; when granted, the tail
			// scan goes ahead with the aircraft's registration code.
			case 2:
				if (PermissionUtil.verifyPermissions(grantResults)) {
					PauseCompleteMissionUtil.scanMissionCompleteBarcode(this,mission.getAirplaneConfiguration().getTailNumber().getRegistrationCode());
				} else {
					Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

    /**
     * View-only screens keep just the roster and notes tabs.
     */
    public void setFooterButonsForViewOnlyScreen(){
        footerRoster.setVisibility(View.VISIBLE);
        footerNotes.setVisibility(View.VISIBLE);
        footerHome.setVisibility(View.GONE);
        footerTalk.setVisibility(View.GONE);
        footerScore.setVisibility(View.GONE);
        footerOther.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        // After the base click handling, the title is set again from getMissionTitle.
        super.onClick(view);
        setMissionTitle(getMissionTitle());
    }

	/**
	 * Event object that carries a message for onEventMainThread, which logs it and leaves the
	 * mission screen.
	 */
	public static class CriticalMissionError {

		private String message;

		public CriticalMissionError(String message) {
			this.message = message;
		}
	}

	/**
	 * EventBus delivers events to methods named onEventMainThread on the main thread, so the
	 * navigation here may touch the UI.
	 */
	public void onEventMainThread(CriticalMissionError event) {
		CyririoErrorHelper.logException(new Exception(event.message));
		returnToWork();
	}

	public void onEventMainThread(OperationException e) {
		// Only StartMission operation failures are handled; other types are ignored.
		switch (e.getType()) {

			case StartMission:
				handleStartMissionError(e);
				break;
		}
	}

	private void handleStartMissionError(OperationException e) {
		AsyncRequestException exception = e.getException();
		ServerErrorCodes.ServerError error = ServerErrorCodes.parseError(exception.getErrorCode());
		// TeamMissionInvalid shows the server message. If the error refers to the current
		// mission's id, which must be above 0, it reverts local state, finishes, and opens the
		// work screen with the no-refresh extra. Other errors go to the shared handler.
		switch (error) {
			case TeamMissionInvalid:
				Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
				if (e.getReferenceEntityId() > 0 && GlobalMissionService.getInstance().getCurrentMission() != null
						&& GlobalMissionService.getInstance().getCurrentMission().getId() == e.getReferenceEntityId()) {
					resetMissionState();
					finish();
					Intent intent = new Intent(this, WorkActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra(WorkActivity.EXTRA_NO_REFRESH, true);
					startActivity(intent);
				}
				break;
			default:
				CyririoErrorHelper.handleError(this, exception);
		}
	}

	/**
	 * Acts only when the current mission is STARTED. It moves the status back to ARRIVED, clears
	 * the start date, resets every task of every member to "Assigned" with no start date, and
	 * saves the members to the database. Any failure, including a missing current mission, is only
	 * logged.
	 */
	public static void resetMissionState() {
		try {
			// 1. Make mission not started
			if (GlobalMissionService.getInstance().getCurrentMission().statusIn(MissionStatus.STARTED)) {
				GlobalMissionService.getInstance().getCurrentMission().setStatus(MissionStatus.ARRIVED);
				GlobalMissionService.getInstance().getCurrentMission().setStartDate(null);
				HashMap<Integer, TeamMissionMember> teamMembers =
						GlobalMissionService.getInstance().getCurrentMission().getTeamMembers();
				// 2. Make all tasks not Started
				for (TeamMissionMember teamMissionMember : teamMembers.values()) {
					for (UserTask task : teamMissionMember.getTasks()) {
						task.setStartDate(null);
						task.setStatus("Assigned");
					}
				}
				// 3. Save mission state
				MissionDatabaseAccess.getInstance().saveTeamMissionMembersToDb(teamMembers);
			}
		} catch (AsyncRequestException e) {
			CyririoErrorHelper.logException(TAG, "Failed to reset mission to not started state",e);
		} catch (Exception e) {
            CyririoErrorHelper.logException(TAG, "Failed to reset mission to not started state",e);
		}

	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.mission_layout;
	}

}
