/*
 * Drives the screen a crew member sees while travelling to a mission's location, and reports
 * arrival once the location is confirmed. Confirmation comes from a QR or NFC scan, a manual skip,
 * a matching Bluetooth beacon event, or a GPS location change. A mission that isJoined sends a
 * JoinMission background request and then loads the mission; any other mission calls
 * MissionService.arriveToLocation and opens the next timing or start screen. Beacon and GPS
 * listening start in onResume and stop in onDestroy, and the arriving flag keeps overlapping
 * confirmations from reporting twice. Footer buttons swap fragments in the shared container and
 * track the selected button in currentSelectedView.
 */
package com.cyririo.android.jobapps.missions;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NfcActivityContext;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.lead.LeadMissionOtherMenuFragment;
import com.cyririo.android.jobapps.missions.lead.LeadMissionOtherRecoveryFragment;
import com.cyririo.android.jobapps.missions.lead.MissionStart;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.lead.manageteam.activities.ModifyTeamActivity;
import com.cyririo.android.locationtracking.LocationChangeListener;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.missions.model.AirplaneTailNumber;
import com.cyririo.android.missions.model.AirportLocation;
import com.cyririo.android.missions.model.LocationDevice;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.NewScorecard;
import com.cyririo.android.missions.model.beacon.AbstractBeacon;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.missions.service.beacon.BeaconBackgroundService;
import com.cyririo.android.missions.service.beacon.TimeBasedBeaconScanning;
import com.cyririo.android.missions.view.BarcodeActivity;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.nfc.NfcUtils;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.talk.fragments.TalkFragment;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.DialogUtil;
import com.cyririo.android.util.IntentBuilder;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PermissionUtil;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.login.model.Job;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the activity showing the global footer and content while waiting to arrive.
 */
public class MissionArrive extends AbstractBaseActivity implements NfcActivityContext.NfcHandler, LocationChangeListener.LocationChangedCallback {
    /**
     * Log tag used by every Log and CyririoErrorHelper call in this activity, except the "Barcode"
     * and "ConfirmStart" messages.
     */
    private static final String TAG = MissionArrive.class.getName();
    /**
     * Dialog id passed to showDialog, onCreateDialog and onPrepareDialog for the spinner that
     * waits for an NFC tag.
     */
    private static final int DLG_PROGRESS_WAIT_NFC = 1;

    /**
     * Request code for BarcodeActivity; onActivityResult handles only results that carry this
     * code.
     */
    private static final int SCAN_RESULT_CODE = 42;
    public TextView actionBarTitle;
    /**
     * Created on each NFC button press, so it stays null until the user first taps that button.
     */
    private NfcActivityContext mNfcContext;
    /**
     * Holds the NFC wait dialog only while it is showing; onShow sets it and onDismiss clears it,
     * and onResume and onPause use it to decide whether to re-enable or disable NFC.
     */
    private ProgressDialog mProgressDialog;
    /** Whether this screen set the beacon scanning alarm, which it cancels when it closes. */
    private boolean scanningAlarmSet;
    /**
     * Progress shown while reporting arrival or downloading mission data; dismissed by the arrival
     * callback, by the DownloadMission completion and in onStop.
     */
    private ProgressDialog progressDialog;
    /**
     * Refreshed from GlobalMissionService in onCreate and onStart; most handlers below read it
     * without a null check.
     */
    private Mission mission;
    /**
     * Bound to the main looper, so the delayed refresh posted in onStart runs on the UI thread.
     */
    private Handler missionHandler;
    /**
     * Set while an arrival request is in flight and cleared by its callback or by a thrown
     * ApplicationException.
     */
    private boolean arriving = false;
    /**
     * Replaced on every onResume, with the previous listener stopped first, so only one GPS
     * listener is active at a time.
     */
    private LocationChangeListener locationListener;


    /**
     * Validates the mission status before any fragment work. A mission that is not joined closes
     * on DELETED, NOT_STARTED, ARRIVED or STARTED, so only other statuses such as ACCEPTED remain.
     * A joined mission stays only when STARTED or PAUSED. For example, a joined mission in
     * ACCEPTED closes the screen. After the checks, onCreate requests the scorecard in the
     * background.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only schedules the close; execution continues through the rest of onCreate.
        if (GlobalMissionService.getInstance().isFinished()) {
            finish();
        }

        mission = GlobalMissionService.getInstance().getCurrentMission();

        // Only MissionStatusChanged is registered with true; the other two types are handled in
        // onNotification.
        registerNotification(ActivityType.MissionStatusChanged, true);
        registerNotification(ActivityType.MissionOtherItemAdded, false);
        registerNotification(ActivityType.NoteAdded, false);

        missionHandler = new Handler(Looper.getMainLooper());

        // Seeds currentSelectedView so openInitialScreen can deselect it before picking the real
        // footer button.
        currentSelectedView = (MissionFooterButton) findViewById(R.id.missionHomeButton);
        openInitialScreen();
        initSimpleCustomActionBar();
        initActionBarComponents();

        if (mission != null) {
            // The roster footer button is offered only to the mission lead, detected by comparing
            // the lead id with the stored user id.
            if (mission.getLeadId() != PreferencesHelper.getUserId(this)) {
                footerRoster.setVisibility(View.GONE);
            }

            // A null status would throw here; the checks assume the server always supplies a
            // status string.
            String status = mission.getStatus();
            if (!mission.isJoined()) {
                if (status.equalsIgnoreCase(MissionStatus.DELETED) ||
                        status.equalsIgnoreCase(MissionStatus.NOT_STARTED) ||
                        status.equalsIgnoreCase(MissionStatus.ARRIVED) ||
                        status.equalsIgnoreCase(MissionStatus.STARTED)) {
                    finish();
                    Log.d(TAG, "Closed the screen because the mission status is invalid: " + status);
                    return;
                }
            } else if (!status.equalsIgnoreCase(MissionStatus.STARTED) &&
                    !status.equalsIgnoreCase(MissionStatus.PAUSED)) {
                // A joined mission is valid here only once started or paused; anything else, such
                // as NOT_STARTED, means there is nothing to arrive at.
                finish();
                Log.d(TAG, "Closed the screen because the mission status is invalid: " + status);
                return;
            }
        }

        ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.mission_arrive_screen_title);
        // Skipped inside getScorecard when there is no mission or the mission is view-only.
        getScorecard();
    }


    /**
     * Also reached with the title already set by onCreate, where the same text is applied again.
     * Wires the two title-bar buttons to the back and team actions through the base class's left
     * and right handlers.
     */
    private void initActionBarComponents() {
        actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
        actionBarTitle.setText(R.string.mission_arrive_screen_title);

        ImageView secondaryMissionButton = (ImageView) findViewById(R.id.secondaryMissionButton);
        secondaryMissionButton.setImageResource(R.drawable.lead_manage_team_icon);
        secondaryMissionButton.setVisibility(View.VISIBLE);

        setLeftTitleButton(findViewById(R.id.missionsButton));
        setRightTitleButton(findViewById(R.id.secondaryMissionButton));
    }

    /**
     * The title bar's left button behaves exactly like the hardware back button.
     */
    @Override
    protected void LeftTitleButtonAction() {
        handleBackButtonPressed();
    }

    /**
     * The title bar's right button opens the team editor, the same action as the roster footer
     * button.
     */
    @Override
    protected void RightTitleButtonAction() {
        onModifyTeamClicked();
    }

    /**
     * Chooses the first fragment from the MISSION_SCREEN intent extra and falls back to the home
     * section when the extra is absent. LEAD_OTHER_RECOVERY is not handled here; onResume opens
     * it.
     */
    private void openInitialScreen() {
        String screen = getIntent().getStringExtra(MissionConstants.MISSION_SCREEN);
        if (screen == null) {
            screen = MissionConstants.HOME_SECTION;
        }

        // Clears the previous highlight first, so only one footer button appears selected.
        currentSelectedView.setSelected(false);

        if (screen.equals(MissionConstants.HOME_SECTION)) {
            currentSelectedView = footerHome;
            currentSelectedView.setSelected(true);
            openHomeFragment();

        } else if (screen.equals(MissionConstants.LEAD_OTHER_ITEM_MENU)) {
            // performClick routes through onClick, which selects the button and chooses the lead
            // or crew menu fragment.
            currentSelectedView = footerOther;
            findViewById(R.id.missionOtherButton).performClick();

        } else if (screen.equals(MissionConstants.MISSION_OTHER_ITEMS)) {
            // For MISSION_OTHER_ITEMS, the fragment opened depends on which extras are present,
            // and nothing opens when neither pair is present.
            currentSelectedView = footerOther;
            currentSelectedView.setSelected(true);

            // getExtras() is assumed non-null for this screen value. Editing needs both the item
            // parcel and its category; the item's category ref code goes to the fragment as well.
            if (getIntent().getExtras().containsKey(MissionConstants.ITEM_TO_EDIT_EXTRA) && getIntent().getExtras().containsKey(MissionConstants.ITEM_CATEGORY_EXTRA)) {
                MissionOtherItem item = getIntent().getParcelableExtra(MissionConstants.ITEM_TO_EDIT_EXTRA);
                startFragment(MissionOtherItemsFragment.getInstance(getIntent().getIntExtra(MissionConstants.ITEM_CATEGORY_EXTRA, 0),
                        item.categoryObject.getRefCode(),
                        item), MissionOtherItemsFragment.class.getName());
            }

            else if (getIntent().getExtras().containsKey(MissionOtherItem.EXTRA_ITEM) && getIntent().getExtras().containsKey(MissionConstants.ITEM_CATEGORY_EXTRA)) {
                // Opens the recovery fragment, but registers it under the
                // MissionOtherItemsFragment tag.
                startFragment(LeadMissionOtherRecoveryFragment.getInstance(getIntent().getIntExtra(MissionConstants.ITEM_CATEGORY_EXTRA, 0),
                        getIntent().getIntExtra(MissionOtherItem.EXTRA_ITEM, 0)),
                        MissionOtherItemsFragment.class.getName());
            }

        }
    }

    /**
     * Handles request code 2, the camera permission request issued by onBarCodeButtonClicked;
     * other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // The scanner opens whether or not permission was granted; a denial only adds the toast.
        if (PermissionUtil.verifyPermissions(grantResults)) {
            openBarCodeActivity();
        } else {
            openBarCodeActivity();
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates a fresh NFC context, then shows the waiting dialog when NFC is supported, not yet
     * enabled and the adapter is on. When the adapter is off, it asks the user to enable NFC
     * instead.
     */
    public void onNFCButtonClicked(View v) {
        mNfcContext = new NfcActivityContext();
        mNfcContext.onCreate(this, true);

        if (mNfcContext.NFC_SUPPORTED && !mNfcContext.getEnabled()) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
            // Devices with no NFC adapter get no dialog and no feedback from this method.
            if (adapter != null) {

                if (adapter.isEnabled()) {
                    // Show waiting dialog
                    showDialog(DLG_PROGRESS_WAIT_NFC);
                } else {
                    NfcUtils.showEnableNFCDialog(this);
                }
            }
        }
    }

    /**
     * Opens the scanner when the camera is already permitted. Otherwise it either shows a
     * rationale snackbar that requests permission, or requests permission directly, both with code
     * 2.
     */
    public void onBarCodeButtonClicked(View v) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                openBarCodeActivity();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // The snackbar is anchored to the screen's main layout and issues the same request
                // code, so the result lands in onRequestPermissionsResult.
                PermissionUtil.requestRationalPermissionSnackBarActivity(this, findViewById(R.id.arrive_main_layout),
                        R.string.permission_camera, new String[]{Manifest.permission.CAMERA},
                        2);


            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        2);

            }

    }

    /**
     * Gives BarcodeActivity the QR code the scan must match. That code comes from the mission's
     * own location when it differs from the schedule, otherwise from the flight's location for the
     * schedule reference.
     */
    private void openBarCodeActivity() {
        Intent intent = new Intent(this, BarcodeActivity.class);

        AirportLocation location = null;
        if (mission.hasOtherLocationThanSchedule()) {
            location = mission.getAirportLocation();
        }
        // Also covers hasOtherLocationThanSchedule returning true while getAirportLocation is
        // null.
        if (location == null) {
            location = mission.getFlight().getCurrentLocationBasedOnScheduleReference(mission.getScheduleReference());
        }

        // The "fromArrive" flag tells BarcodeActivity it was opened from this screen.
        intent.putExtra(BarcodeActivity.EXTRA_REQUIRED_CODE, location.getQrCode());
        intent.putExtra("fromArrive", true);
        startActivityForResult(intent, SCAN_RESULT_CODE);
    }


    /**
     * Declared final, so subclasses cannot change this refresh sequence.
     */
    @Override
    protected final void onStart() {
        super.onStart();
        // A finished mission sends the user back to the mission list instead of refreshing.
        if (GlobalMissionService.getInstance().isFinished()) {
            returnToMissionList();
            return;
        }

        // Reloads the mission, since another screen may have replaced it in GlobalMissionService
        // while this one was stopped.
        mission = GlobalMissionService.getInstance().getCurrentMission();
        onUpdatePendingMissionNotifications(MissionService.OtherPendingNotificationType.Notes, MissionService.OtherPendingNotificationType.OtherItems);

        // Asks for an immediate refresh of extra mission data, then one more after
        // MISSION_OTHER_REFRESH_INTERVAL.
        GlobalMissionService.getInstance().tickleExtraMissionDataRefresh();

        // postDelayed runs once, and the handler is never cleared, so each onStart queues one more
        // delayed refresh that also runs if the screen has stopped meanwhile.
        missionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GlobalMissionService.getInstance().tickleExtraMissionDataRefresh();
                onUpdatePendingMissionNotifications(MissionService.OtherPendingNotificationType.Notes);
            }
        }, GlobalMissionService.MISSION_OTHER_REFRESH_INTERVAL);


    }

    /**
     * Registers as the application's current activity, opens the recovery fragment when requested,
     * resumes NFC listening for an open wait dialog, re-checks the status of unjoined missions,
     * and starts beacon and GPS listening.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CyriRioApplication.getInstance().setCurrentActivity(this);

        final Intent intent = getIntent();
        // The screen value LEAD_OTHER_RECOVERY switches the footer to Other and opens recovery,
        // with a specific item and category only when both extras are present.
        if (intent != null && intent.hasExtra(MissionConstants.MISSION_SCREEN) && intent.getStringExtra(MissionConstants.MISSION_SCREEN).equals(MissionConstants.LEAD_OTHER_RECOVERY)) {
            currentSelectedView.setSelected(false);
            currentSelectedView = footerOther;
            currentSelectedView.setSelected(true);

            if (getIntent().getExtras().containsKey(MissionOtherItem.EXTRA_ITEM) && getIntent().getExtras().containsKey(MissionConstants.ITEM_CATEGORY_EXTRA)) {
                startFragment(LeadMissionOtherRecoveryFragment.getInstance(getIntent().getIntExtra(MissionConstants.ITEM_CATEGORY_EXTRA, 0),
                        getIntent().getIntExtra(MissionOtherItem.EXTRA_ITEM, 0)),
                        LeadMissionOtherRecoveryFragment.class.getName());
            } else {
                startFragment(LeadMissionOtherRecoveryFragment.getInstance(),
                        LeadMissionOtherRecoveryFragment.class.getName());
            }
        }

        // Picks up NFC data delivered in the latest intent, which onNewIntent stores with
        // setIntent.
        if (mNfcContext != null) {
            mNfcContext.checkForData(this, getIntent());
        }
        // NFC is re-enabled only while the wait dialog is still visible, matching the disable step
        // in onPause.
        if (mProgressDialog != null && mProgressDialog.isShowing() && mNfcContext != null) {
            mNfcContext.enableNfc();
        }

        if (mission != null) {
            String status = mission.getStatus();
            // Repeats only the unjoined status check from onCreate, because the status may have
            // changed while the screen was paused.
            if (!mission.isJoined() &&
                    (status.equalsIgnoreCase(MissionStatus.DELETED) ||
                            status.equalsIgnoreCase(MissionStatus.NOT_STARTED) ||
                            status.equalsIgnoreCase(MissionStatus.ARRIVED) ||
                            status.equalsIgnoreCase(MissionStatus.STARTED))) {
                finish();
                Log.d(TAG, "Closed the screen because the mission status is invalid: " + status);
            }

            // Still runs after finish() above, and on every resume; startListeningForBeacon
            // replaces the earlier GPS listener rather than adding one.
            startListeningForBeacon();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Disables NFC only when it was enabled for the visible wait dialog; onResume enables it
        // again.
        if (mNfcContext != null && mNfcContext.NFC_SUPPORTED) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mNfcContext.disableNfc();
            }
        }
    }

    /**
     * Both dialogs are dismissed so no window outlives the stopped activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        DialogUtil.dismissSafely(progressDialog);
        DialogUtil.dismissSafely(mProgressDialog); // if opened, must be dismissed to avoid leaks.
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        // Beacon and GPS listening and the scanning alarm continue through pause and stop and end
        // only here.
        stopListeningForBeacon();
    }

    @Override
    public void onBackPressed() {
        handleBackButtonPressed();
    }

    /**
     * From MissionTimeFragment, back returns to the home fragment; from any other fragment it
     * leaves for the mission list.
     */
    private void handleBackButtonPressed() {
        if (!(mCurrentFragment instanceof MissionTimeFragment)) {
            returnToMissionList();
        } else {
            openHomeFragment();
        }
    }


    /**
     * Reacts to status changes, notes and other-item notifications, then passes the notification
     * to the base class.
     */
    @Override
    public void onNotification(ActivityNotification notification) {
        switch (notification.type) {
            case MissionStatusChanged:
            try {
                // The notification's entity id must match the current mission; notifications about
                // other missions return before the base handler sees them.
                int missionId = notification.jsonData.getInt(NotificationConstants.ENTITY_ID);
                if (GlobalMissionService.getInstance().getCurrentMission().getId() != missionId) {
                    return;
                }

                // NOT_STARTED, DELETED and PLACEHOLDER close the screen after the base handler
                // runs. ACCEPTED returns early, and other statuses fall through to the call after
                // the switch.
                JSONObject metadata = notification.jsonData.getJSONObject(NotificationConstants.METADATA);
                String newStatus = metadata.getString(NotificationConstants.NEW_STATUS);
                if (MissionStatus.NOT_STARTED.equalsIgnoreCase(newStatus)) {
                    super.onNotification(notification);
                    finish();

                } else if(MissionStatus.DELETED.equalsIgnoreCase(newStatus) || MissionStatus.PLACEHOLDER.equalsIgnoreCase(newStatus)) {
                    // Reached for DELETED or PLACEHOLDER.
                    super.onNotification(notification);
                    finish();
                } else if (MissionStatus.ACCEPTED.equalsIgnoreCase(newStatus)){
                    // ACCEPTED means the mission still waits for arrival, and the base handler is
                    // skipped for it.
                    return;
                }
            } catch (JSONException e) {
                CyririoErrorHelper.logException(TAG, "Failed to parse MissionStatusChanged notification", e);
            }
            break;

            case NoteAdded:
                // Adds one to the stored unread-note count, then refreshes both note and
                // other-item badges.
                PreferencesHelper.setUnreadNotes(getApplicationContext(), PreferencesHelper.getUnreadNotes(getApplicationContext()) + 1);
                refreshPendingMissionNotifications(MissionService.OtherPendingNotificationType.Notes, MissionService.OtherPendingNotificationType.OtherItems);
                break;

            case MissionOtherItemAdded:
                // Marks the Other footer button as having new content.
                addNotificationToButton(FooterButtonType.Other);
                break;
        }

        super.onNotification(notification);
    }


    /**
     * Refreshes badges after note operations. After a mission download it fetches other-item
     * images if needed, closes the progress dialog and, when appropriate, moves to the mission
     * home.
     */
    @Override
    public void onBackgroundOperationComplete(Bundle result) {
        super.onBackgroundOperationComplete(result);

        // The operation type is read from the result bundle; a bundle without it gives a null
        // type, and switching on null throws.
        final BackgroundOperationService.BackgroundOperationType type = (BackgroundOperationService.BackgroundOperationType) result.getSerializable(BackgroundOperationService.EXTRA_OPERATION_TYPE);
        switch (type) {
            case DownloadNotes:
            case MarkNotesRead:
                refreshPendingMissionNotifications(MissionService.OtherPendingNotificationType.Notes, MissionService.OtherPendingNotificationType.OtherItems);
                break;

            case DownloadMission:
                // The button images are downloaded at most once; getItemsLoaded reports whether
                // they are already present.
                if (!MissionOtherItem.getItemsLoaded()) {
                    MissionOtherItem.downloadMissionOtherClassesButtonImages();
                }

                DialogUtil.dismissSafely(progressDialog);

                // Goes home when the mission has started or the user is not the lead; a lead with
                // an unstarted mission stays here.
                if (MissionStatus.STARTED.equalsIgnoreCase(this.mission.getStatus()) || mission.getLeadId() != PreferencesHelper.getUserId(this)) {
                    goToMissionHome();
                }
                break;
        }
    }

    /**
     * Called by EventBus with each discovered beacon while this activity is registered; a match
     * arrives with source Beacon.
     */
    public void onEvent(BeaconBackgroundService.BeaconDiscoveredEvent event) {
        Log.d(TAG, "Discovered beacon: " + event.getBeacon());
        // The device list is not null-checked here; registration in startListeningForBeacon
        // happens only when the list is non-empty.
        if (checkBeaconMatch(event.getBeacon(), mission.getLocationDevices())) {
            Log.d(TAG, "Beacon matches, arriving!");
            // Switched to the UI thread because arriveToLocation shows toasts and a progress
            // dialog.
            MissionArrive.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    arriveToLocation(ArriveSource.Beacon);
                }
            });
        }
    }

    /**
     * GPS arrival triggers when the reported location id equals the mission's airport location id;
     * for example, 17 arrives only at location 17.
     */
    @Override
    public void onLocationChanged(long locationId) {
        Log.d(TAG, "onLocationChanged - locationId: " + locationId + ", mission.airportLocationId: " + mission.getAirportLocation().getId());
        if (locationId == mission.getAirportLocation().getId()) {
            arriveToLocation(ArriveSource.GPS);
        }
    }

    /**
     * Registers for beacon events and sets the scanning alarm only when the mission has beacon
     * devices; GPS listening starts in every case.
     */
    private void startListeningForBeacon() {
        Log.d(TAG, "startListeningForBeacon - locationDevices: " + mission.getLocationDevices());
        // An empty list counts as no devices, so a mission without beacons never schedules scans.
        boolean hasLocationDevices = mission.getLocationDevices() != null && mission.getLocationDevices().size() > 0;
        if (hasLocationDevices) {
            final EventBus bus = EventBus.getDefault();
            if (!bus.isRegistered(this)) {
                bus.register(MissionArrive.this);
            }
            // set (not restart) so the scanner records the alarm as running: interval changes
            // then apply, Bluetooth is switched on, and stopListeningForBeacon can cancel it.
            TimeBasedBeaconScanning.getInstance().setBeaconScanningAlarm();
            scanningAlarmSet = true;
        }

        // Stops the previous listener first, since this method runs on every resume.
        if (locationListener != null) {
            locationListener.stopListening();
        }
        // The activity is the callback that receives onLocationChanged.
        locationListener = new LocationChangeListener(this);
        locationListener.startListening();
    }

    /**
     * Undoes startListeningForBeacon; each step is guarded so it can run when listening never
     * started.
     */
    private void stopListeningForBeacon() {
        Log.d(TAG, "stopListeningForBeacon");
        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
        // The scans were for this screen's arrival; without this they went on every minute.
        if (scanningAlarmSet) {
            TimeBasedBeaconScanning.getInstance().cancelBeaconScanningAlarm();
            scanningAlarmSet = false;
        }
        if (locationListener != null) {
            locationListener.stopListening();
        }
    }

    /**
     * Skips the base implementation, so the EventBus subscription outlives the base class's
     * unregister step; stopListeningForBeacon removes it in onDestroy.
     */
    @Override
    protected void unRegisterEventBus() {
        Log.d(TAG, "unRegisterEventBus - overriding to unregister later");
    }

    /**
     * Defers to the base registration and only adds logging.
     */
    @Override
    protected void registerEventBus() {
        Log.d(TAG, "registerEventBus");
        super.registerEventBus();
    }

    /**
     * A beacon matches a device only when UUID, major and minor all agree. For example, a beacon
     * with major 1 and minor 2 fails against a device with major 1 and minor 3 even when the UUIDs
     * are equal.
     */
    private boolean checkBeaconMatch(AbstractBeacon beacon, List<LocationDevice> locationDevices) {
        for (LocationDevice locationDevice : locationDevices) {
            Log.d(TAG, "Beacon: " + beacon + ", LocationDevice: " + locationDevice);
            // The UUID comparison calls equals on the beacon's value, so the beacon must supply a
            // non-null UUID.
            if (beacon.getUuid().equals(locationDevice.getBeaconUuid()) &&
                    beacon.getMajor() == locationDevice.getBeaconMajor() &&
                    beacon.getMinor() == locationDevice.getBeaconMinor()) {
                return true;
            }
        }

        return false;
    }


    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing WorkActivity forward and closes the activities
     * stacked above it, including this one.
     */
    protected void returnToMissionList() {
        Intent intent = new Intent(this, WorkActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Each footer button replaces the container's fragment and becomes currentSelectedView. Talk
     * hides the mission details, and the other buttons show them.
     */
    @Override
    public void onClick(View v) {
        // The previous button is deselected before the tapped one is highlighted.
        currentSelectedView.setSelected(false);
        v.setSelected(true);

        switch (v.getId()) {
            case R.id.missionHomeButton:
                showMissionDetails();
                openHomeFragment();
                currentSelectedView = (MissionFooterButton) v;
                break;

            case R.id.missionNotesButton:
                showMissionDetails();
                mCurrentFragment = MissionNotesFragment.getInstance(MissionConstants.NOTES);
                getSupportFragmentManager().beginTransaction().replace(R.id.mission_base_container, mCurrentFragment).commit();
                currentSelectedView = (MissionFooterButton) v;
                break;

            case R.id.missionOtherButton:
                showMissionDetails();
                if (mission.getLeadId() == PreferencesHelper.getUserId(this)) {
                    mCurrentFragment = new LeadMissionOtherMenuFragment();
                } else {
                    mCurrentFragment = new MissionOtherMenuFragment();
                }
                currentSelectedView = (MissionFooterButton) v;
                getSupportFragmentManager().beginTransaction().replace(R.id.mission_base_container, mCurrentFragment).commit();
                break;

            case R.id.missionRosterButton:
                // Roster opens a separate activity instead of a fragment, so the highlight returns
                // to the previously selected button.
                onModifyTeamClicked();
                v.setSelected(false);
                currentSelectedView.setSelected(true);
                break;

            case R.id.missionScoreButton:
                showMissionDetails();
                openScoreCardFragment();
                currentSelectedView = (MissionFooterButton) v;
                break;

            case R.id.missionTalkButton:
                hideMissionDetails();
                mCurrentFragment = new TalkFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.mission_base_container, mCurrentFragment).commit();
                currentSelectedView = (MissionFooterButton) v;
                break;


            default:
                Log.w(TAG, "Not supported");
                break;
        }

    }

    private void openScoreCardFragment() {
        mCurrentFragment = new MissionScorecardFragment();
        // Builds a local scorecard holding only the current user and mission ids, and computes its
        // overall XP before handing it to the fragment.
        NewScorecard scorecard = new NewScorecard();
        scorecard.setUserId(GlobalUserService.getInstance().getMe().getUserId());
        scorecard.setMissionId(mission.getId());
        scorecard.calculateOverallXp();

        // The scorecard goes in as a parcelable argument, with the FROM_SAS flag set to true.
        mCurrentFragment.setArguments(new BundleBuilder().putParcelable(NewScorecard.EXTRA_SCORECARD, scorecard).putBoolean(NewScorecard.EXTRA_FROM_SAS, true).build());

        getSupportFragmentManager().beginTransaction().replace(R.id.mission_base_container, mCurrentFragment).commit();
    }

    /**
     * Tagged with its class name so it can be found in the fragment manager later.
     */
    private void openHomeFragment() {
        mCurrentFragment = new MissionArriveFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.mission_base_container, mCurrentFragment, MissionArriveFragment.class.getName()).commit();

    }

    /**
     * Builds the cancelable, indeterminate NFC wait spinner. showDialog reuses it until onDismiss
     * calls removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Other dialog ids are handled by the base class.
        if (id == DLG_PROGRESS_WAIT_NFC) {

            ProgressDialog mDialog = new ProgressDialog(this);
            mDialog.setTitle(getString(R.string.mission_arrive_waiting));
            mDialog.setMessage(getString(R.string.mission_arrive_please_touch_the_nfc_tag_with_your_device_));
            mDialog.setCancelable(true);
            mDialog.setIndeterminate(true);
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.setIcon(R.drawable.tag_icon);

            return mDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Attaches show and dismiss listeners each time the NFC dialog is prepared, tying NFC
     * enablement to the dialog's visibility.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        if (id == DLG_PROGRESS_WAIT_NFC) {
            // NFC processing starts only after the dialog is actually visible, and only on
            // hardware that reports the NFC feature.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
                        // Storing the dialog here lets onResume, onPause and onNfcTag find it.
                        mProgressDialog = (ProgressDialog) dialogInterface;
                        startProcessDataForNFC();
                    } else {
                        Toast.makeText(CyriRioApplication.getInstance().getApplicationContext(), getResources().getString(R.string.nfc_not_supported), Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Dismissal, whether by cancel or after a tag is read, tears down NFC listening.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mProgressDialog = null;

                    // When stopped, onPause has already handled NFC, so it is disabled only while
                    // the activity is still active.
                    if (!isStopped()) {
                        mNfcContext.disableNfc();
                    }

                    // Discards the cached dialog so the next showDialog builds a fresh one through
                    // onCreateDialog.
                    removeDialog(DLG_PROGRESS_WAIT_NFC);
                }
            });


        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * First handles any tag already carried by the current intent, then enables NFC if it is
     * supported, not yet on and the adapter is active.
     */
    private void startProcessDataForNFC() {
        mNfcContext.checkForData(this, getIntent());

        if (mNfcContext.NFC_SUPPORTED && !mNfcContext.getEnabled()) {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
            if (adapter != null && adapter.isEnabled()) {
                startNfcSequence();
            }
        }
    }

    /**
     * Start the nfc sequence (prompt for tag) if possible
     */
    public void startNfcSequence() {
        // No null check on the adapter; callers reach this only after confirming that an adapter
        // exists.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter.isEnabled()) {
            mNfcContext.enableNfc();
        }
    }


    /**
     * Handles a read tag. A joined mission sends the tag value to the server unchecked. For any
     * other mission the value must equal the location's QR code, or a wrong-location toast is
     * shown.
     */
    @Override
    public void onNfcTag(String type, String value) {

        if (mission.isJoined()) {
            sendJoinRequestAndLoadMission(ArriveSource.NFC, value);

        } else if (value.equals(mission.getAirportLocation().getQrCode())) {
            // Assumes the wait dialog is showing; its dismissal clears mProgressDialog and
            // disables NFC.
            mProgressDialog.dismiss();

            // Defer arriving until the dialog dismissal has been handled.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    arriveToLocation(ArriveSource.NFC);
                }
            });


        } else {
            // On a mismatch the dialog stays open, so the user can try another tag.
            Toast.makeText(this, getString(R.string.wrong_location), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Shows the tag's type, value and details in the unknown-data-type message.
     */
    @Override
    public void onUnknownNfcTag(String type, String value, String details) {

        Toast.makeText(this, String.format(getString(R.string.unknown_data_type), type, value, details), Toast.LENGTH_LONG).show();
    }

    /**
     * Results without data are ignored entirely, including those for other request codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (data != null) {
            Log.d("Barcode", "onActivityResult requestCode: " + requestCode + " resultCode :" + resultCode + " data: " + data.getIntExtra(BarcodeActivity.EXTRA_SCAN_RESULT, 0));

            switch (requestCode) {
                case SCAN_RESULT_CODE:
                    if (resultCode == RESULT_OK) {
                        // BarcodeActivity returns the ScanResult as an ordinal; a missing extra
                        // defaults to 0, the first constant.
                        int scanResultOrdinal = data.getIntExtra(BarcodeActivity.EXTRA_SCAN_RESULT, 0);
                        // Rebuilding by ordinal depends on both activities sharing the same
                        // ScanResult order; for example, ordinal 2 maps to the third constant.
                        BarcodeActivity.ScanResult scanResult = BarcodeActivity.ScanResult.values()[scanResultOrdinal];
                        Log.d("Barcode", "scanResult 42 ordinal " + scanResult);

                        switch (scanResult) {
                            // Valid barcode and NFC results join or arrive with the matching
                            // source, passing the location's own QR code as the scanned value for
                            // joined missions.
                            case ValidBarcode:
                                if (mission.isJoined()) {
                                    sendJoinRequestAndLoadMission(ArriveSource.QrCode, mission.getAirportLocation().getQrCode());
                                } else {
                                    arriveToLocation(ArriveSource.QrCode);
                                }
                                break;
                            case ValidNfc:
                                if (mission.isJoined()) {
                                    sendJoinRequestAndLoadMission(ArriveSource.NFC, mission.getAirportLocation().getQrCode());
                                } else {
                                    arriveToLocation(ArriveSource.NFC);
                                }
                                break;
                            case Skip:
                                if (mission.isJoined()) {
                                    sendJoinRequestAndLoadMission(ArriveSource.Manual, null);
                                } else {
                                    arriveToLocation(ArriveSource.Manual);
                                }
                                break;
                            // Manual entry and boarding passes take the shared handler in
                            // MissionBaseActivity instead of the arrival path.
                            case Manually:
                            case BoardingPass:

                                MissionBaseActivity.handleBoardingPassScanResult(scanResult, data, this);
                                break;
                        }
                    }
                    break;

                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Passes the new intent through the NFC context and stores the returned intent, so onResume's
     * checkForData sees it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Relies on mNfcContext having been created by a prior NFC button press.
        Intent beamIntent = mNfcContext.onNewIntent(intent);

        // Make sure the latest intent is in the activity
        setIntent(beamIntent);
    }

    /**
     * A mission with beacon devices asks for confirmation before a manual arrival; without devices
     * it arrives directly.
     */
    public void onNoBarcodeButtonClicked(View v) {
        if (mission.getLocationDevices() != null && mission.getLocationDevices().size() > 0) {
            showBeaconWarning();
        } else {
            arriveNoBarcode();
        }
    }

    private void showBeaconWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The prompt includes the mission's location name; No simply closes the dialog.
        builder.setMessage(String.format(getString(R.string.confirm_manual_mission), mission.getLocationName()))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        arriveNoBarcode();
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Manual arrival: joined missions send a join request with no scanned value, and others report
     * arrival with source Manual.
     */
    private void arriveNoBarcode() {
        if (mission.isJoined()) {
            sendJoinRequestAndLoadMission(ArriveSource.Manual, null);
        } else {
            arriveToLocation(ArriveSource.Manual);
        }
    }

    /**
     * Reports arrival to the server for a mission in ACCEPTED status. On success it marks the
     * mission arrived with the current time, reloads it and opens the next screen. A
     * TeamMissionInvalid error closes the screen.
     */
    public void arriveToLocation(final ArriveSource source) {
        Log.d(TAG, "arriveToLocation");

        // Status is read from GlobalMissionService, not the field, so a change made elsewhere is
        // respected.
        if (!GlobalMissionService.getInstance().getCurrentMission().statusIn(MissionStatus.ACCEPTED)) {
            return;
        }

        try {
            // When the connectivity check passes, a second call while a request is in flight
            // returns here, so overlapping beacon, GPS or scan confirmations report once.
            synchronized (this) {
                if (CheckNetworkConnectivity.checkNow(this)) {
                    if (arriving) {
                        return;
                    }
                    arriving = true;
                }
            }

            // Beacon and GPS arrivals are automatic, so a toast tells the user why the screen
            // moved on.
            if (source == ArriveSource.Beacon) {
                Toast.makeText(this, R.string.location_confirmed_ibeacon, Toast.LENGTH_LONG).show();
            } else if (source == ArriveSource.GPS) {
                Toast.makeText(this, R.string.location_confirmed_gps, Toast.LENGTH_LONG).show();
            }
            // Assigned before the request so every outcome below can dismiss it.
            progressDialog = DialogUtil.showProgress(this, R.string.mission_reporting);

            // The mission id and the numeric ArriveSource value are sent with the stored token.
            MissionService.getInstance().arriveToLocation(new MissionService.Callback() {
                                                              @Override
                                                              public void onArriveToLocationResult(ServiceResult result, AsyncRequestResponse response, Throwable e) {
                                                                  // Cleared first so later attempts are possible
                                                                  // whatever the outcome.
                                                                  arriving = false;
                                                                  if (result != null) {
                                                                      if (result.isSuccess()) {
                                                                          DialogUtil.dismissSafely(progressDialog);
                                                                          // The arrival time is the device's current time
                                                                          // converted by JsonDateHelper.
                                                                          GlobalMissionService.getInstance().arriveMission(JsonDateHelper.parseDate(new Date()));
                                                                          // Reloads the mission from the server so it reflects
                                                                          // the arrived state.
                                                                          GlobalMissionService.getInstance().startLoadingMission(mission.getId(), WorkActivity.MissionSource.Server);
                                                                          goToNextScreen();

                                                                      } else {
                                                                          // A result that came back unsuccessful is only
                                                                          // logged; the user stays on this screen.
                                                                          CyririoErrorHelper.logException(TAG, response.getErrorCode() + " " + response.getMessage(), e);
                                                                          DialogUtil.dismissSafely(progressDialog);
                                                                      }
                                                                  } else {
                                                                      CyririoErrorHelper.handleAsyncResponseError(response, e, getBaseContext());
                                                                      DialogUtil.dismissSafely(progressDialog);

                                                                      // A null result is handled by CyririoErrorHelper,
                                                                      // and only the TeamMissionInvalid code also closes
                                                                      // the screen.
                                                                      if (response!= null && ServerErrorCodes.parseError(response.getErrorCode()) == ServerErrorCodes.ServerError.TeamMissionInvalid) {
                                                                        finish();
                                                                      }


                                                                  }

                                                              }


                                                          }
                    , PreferencesHelper.getToken(this),
                            mission.getId(), source.getValue());
        } catch (ApplicationException e) {
            // Resets the flag so the user can retry after the error toast.
            arriving = false;
            CyririoErrorHelper.logException(TAG, e.getMessage(), e);
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            DialogUtil.dismissSafely(progressDialog);
        }

    }

    /**
     * Asks the background service for the user's scorecard for this mission, flagged FROM_SAS;
     * nothing is requested for a view-only mission.
     */
    private void getScorecard() {
        if (mission != null && !GlobalMissionService.getInstance().isViewOnly()) {
            startService(BackgroundOperationService.createIntent(this, BackgroundOperationService.BackgroundOperationType.GetNewScorecard, new BundleBuilder()
                    .putInt(UserContact.EXTRA_ID, GlobalUserService.getInstance().getMe().getUserId())
                    .putInt(Mission.EXTRA_ID, mission.getId())
                    .putBoolean(NewScorecard.EXTRA_FROM_SAS, true).build(), true));
        }
    }


    /**
     * Starts a JoinMission operation carrying the mission, user, location, arrive source and
     * scanned value. On success it shows a download spinner and reloads the mission; the
     * DownloadMission completion later dismisses that spinner.
     */
    private void sendJoinRequestAndLoadMission(final ArriveSource source, String scannedLocation) {
        // scannedLocation may be null for manual arrivals and is passed into the bundle as it
        // stands.
        startService(BackgroundOperationService.createIntent(getApplicationContext(),
                BackgroundOperationService.BackgroundOperationType.JoinMission, new BundleBuilder()
                        .putInt(Mission.EXTRA_ID, mission.getId())
                        .putInt(UserContact.EXTRA_ID, PreferencesHelper.getUserId(getApplicationContext()))
                        .putInt(AirportLocation.EXTRA_ID, mission.getAirportLocation().getId())
                        .putBoolean(BackgroundOperationService.EXTRA_OPERATION_DATA, true)
                        .putInt(Mission.EXTRA_ARRIVE_SOURCE, source.getValue())
                        .putString(AirportLocation.EXTRA_SCANNED_ID, scannedLocation)
                        .build(),
                new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);
                        switch (resultCode) {
                            case BackgroundOperationService.RESULT_OK:
                                // This dialog is the one onBackgroundOperationComplete dismisses
                                // when the mission download finishes.
                                progressDialog = DialogUtil.showProgress(MissionArrive.this, R.string.mission_list_downloading_mission_data);
                                GlobalMissionService.getInstance().startLoadingMission(mission.getId(), WorkActivity.MissionSource.Server);
                                break;
                            // The exception is read from EXTRA_REASON and shown through
                            // CyririoErrorHelper.
                            case BackgroundOperationService.RESULT_ERROR:
                                CyririoErrorHelper.handleError(MissionArrive.this, (AsyncRequestException) resultData.getSerializable(BackgroundOperationService.EXTRA_REASON));
                                break;
                        }
                    }
                }));
    }


    /**
     * Marks the local mission ARRIVED and stores it, then opens MissionTimeActivity unless
     * cheating prevention is disabled, in which case MissionStart opens.
     */
    private void goToNextScreen() {
        // Set locally so the next screen sees ARRIVED before the reload from the server finishes.
        mission.setStatus(MissionStatus.ARRIVED);
        GlobalMissionService.getInstance().setCurrentMission(mission);

        // Cheating prevention is enabled by default in this check; only missions that explicitly
        // disable it skip the timing screen.
        if (!mission.isDisableCheatingPrevention()) {
            final Intent intent = new Intent(MissionArrive.this, MissionTimeActivity.class);
            startActivity(intent);
        } else {
            final Intent intent = new Intent(MissionArrive.this, MissionStart.class);
            startActivity(intent);
        }

    }

    /**
     * Prepares and opens the mission home. It confirms the start when required, loads other-item
     * images, fetches the airplane diagram and item locations, then opens MissionBaseActivity.
     */
    private void goToMissionHome() {
        // Start is confirmed only for a STARTED mission belonging to the job currently selected in
        // preferences.
        if (MissionStatus.STARTED.equalsIgnoreCase(mission.getStatus()) && mission.getJobId() == PreferencesHelper.getCurrentJobId(this)) {
            startService(BackgroundOperationService.createIntent(getApplicationContext(),
                    BackgroundOperationService.BackgroundOperationType.ConfirmStart, new BundleBuilder()
                            .putInt(Mission.EXTRA_ID, mission.getId())
                            .putInt(Job.EXTRA_ID, PreferencesHelper.getCurrentJobId(getApplicationContext()))
                            .build(), true));
            Log.d("ConfirmStart", "Confirming Mission Start arrive");
        } else {
            CyririoErrorHelper.logMessage("ConfirmStart", "Don't confirm mission start because mission status is " + mission.getStatus());
        }

        if (!MissionOtherItem.getItemsLoaded()) {
            MissionOtherItem.downloadMissionOtherClassesButtonImages();
        }

        // The configured airplane's tail number takes priority over the flight's, matching the
        // choice in startDownloadingAirplaneItemLocations.
        AirplaneTailNumber tailNumber = mission.getAirplaneConfiguration() != null
                ? mission.getAirplaneConfiguration().getTailNumber()
                : mission.getFlight().getAirplaneTailNumber();
        // Requires a tail number from one of the two sources; a null tail number throws here.
        MissionService.getInstance().downloadAirplaneDiagram(tailNumber.getDiagramUrl());
        startDownloadingAirplaneItemLocations(mission);

        // Opens the home section explicitly, which is the same default openInitialScreen uses.
        Intent intent = new Intent(this, MissionBaseActivity.class);
        intent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.HOME_SECTION);
        startActivity(intent);


    }

    /**
     * Chooses the airplane id the same way as the tail number above, then asks the background
     * service to fetch that airplane's item locations.
     */
    private void startDownloadingAirplaneItemLocations(Mission mission) {
        int airplaneId;
        if (mission.getAirplaneConfiguration() != null) {
            airplaneId = mission.getAirplaneConfiguration().getTailNumber().getAirplaneId();

        } else {
            airplaneId = mission.getFlight().getAirplaneTailNumber().getAirplaneId();
        }

        // The operation's data extra is just the airplane id.
        startService(new IntentBuilder(getApplicationContext(), BackgroundOperationService.class)
                .putExtra(BackgroundOperationService.EXTRA_OPERATION_TYPE, BackgroundOperationService.BackgroundOperationType.GetAirplaneItemLocations)
                .putExtra(BackgroundOperationService.EXTRA_OPERATION_DATA, airplaneId).build());

    }



    /**
     * Opens the team editor; called from both the title bar and the roster footer button.
     */
    public void onModifyTeamClicked() {
        final Intent manageTeamActivity = new Intent(this, ModifyTeamActivity.class);
        startActivity(manageTeamActivity);
    }

    /**
     * The base class inflates this layout, which supplies the footer and the
     * mission_base_container used by every fragment switch.
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.mission_arrive;
    }

    /**
     * Tells the server how arrival was confirmed; each constant carries the integer sent with the
     * request.
     */
    public enum ArriveSource {
        /**
         * The values are fixed wire codes, not ordinals; for example, QrCode is sent as 2 and GPS
         * as 5.
         */
        None(0), Manual(1), QrCode(2), NFC(3), Beacon(4), GPS(5);
        private final int value;

        ArriveSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

}
