/*
 * Lets the lead confirm the start of the mission that GlobalMissionService currently holds. Each
 * lifecycle callback re-reads that mission and closes the screen, or returns to the work screen,
 * once it is finished, missing, deleted, not started or merely accepted. A start click may first
 * require camera permission and a tail scan through BarcodeActivity, then asks for confirmation
 * when offline, and finally calls startMission, which recomputes dynamic durations and hands the
 * request to BackgroundOperationService. Results arrive in the onEventMainThread handlers: success
 * moves the mission into the started state and opens the mission screen, while IO failures are
 * retried with a doubling delay. The enabled state of the cancel button doubles as the "start not
 * in progress" flag that onBackPressed checks.
 */
package com.cyririo.android.jobapps.missions.lead;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.MissionAccept;
import com.cyririo.android.jobapps.missions.MissionBaseActivity;
import com.cyririo.android.jobapps.missions.MissionConstants;
import com.cyririo.android.jobapps.missions.database.MissionDatabaseAccess;
import com.cyririo.android.lead.manageteam.model.TeamMissionMember;
import com.cyririo.android.lead.mission.views.MissionSummaryFragment;
import com.cyririo.android.missions.model.AirplaneTailNumber;
import com.cyririo.android.missions.model.CurrentMission;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.StartMissionEvent;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.missions.view.BarcodeActivity;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.notificationservice.NotificationQueueController;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.services.events.OperationEvent;
import com.cyririo.android.services.events.OperationException;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PermissionUtil;
import com.cyririo.android.util.PreferencesHelper;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the mission being started and the chosen scan source in fields, so a delayed retry after a
 * network error resends the same request.
 */
public class MissionStart extends NotificationActionBarActivity {
	private static final String TAG = MissionStart.class.getName();

	private Mission mission;

	private MissionSummaryFragment missionSummaryFragment;
    private TextView startMissionButton;
    private View cancelButton;
    private View loadingAnimation;

    /**
     * Built anew for each start attempt in checkConnectionAndStartMission; handleStartMissionError
     * nulls it after showing it, so it appears at most once per attempt however many retries
     * follow.
     */
    private Toast timeoutToast;
    /**
     * Backoff delay in milliseconds for IO retries, doubled after each retry: waits of 1000, 2000
     * and 4000 ms are scheduled, then at 8000 the limit is hit, the error is shown and the delay
     * is reset to 1000.
     */
    private int retryDelay = TO_SECONDS;

    private static final int SCAN_BARCODE_REQUEST_CODE = 1;
    /**
     * -1 when the mission needs no tail scan; otherwise one of the SCAN_SOURCE values below, sent
     * to the server as the start's scan source.
     */
    private int startMissionScanSource = -1;
    private static final int SCAN_SOURCE_SKIPPED = 0;
    private static final int SCAN_SOURCE_BARCODE = 1;
    private static final int SCAN_SOURCE_NFC = 2;


    private static final String START_MISSION_SCAN_SOURCE = "startMissionScanSource";

    // convert seconds to milliseconds
    private static final int TO_SECONDS = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Returning before setContentView and registerNotification means none of the setup below
		// runs for a mission that is already finished.
		if(GlobalMissionService.getInstance().isFinished()){
			// mission has been finished -> return to WorkActivity - Critical
			returnToWork();
			return;
		}
		
		this.mission = GlobalMissionService.getInstance().getCurrentMission();

		// setFinishOnTouchOutside only exists from Honeycomb onward; disabling it leaves cancel
		// and back, which are guarded during a start, as the ways out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		this.setFinishOnTouchOutside(false);		
    	}

		if(GlobalMissionService.getInstance().isFinished()){
			// mission has been finished -> close this screen
			this.finish();
			
		} else if (mission == null || MissionStatus.DELETED.equalsIgnoreCase(mission.getStatus())||
				MissionStatus.NOT_STARTED.equalsIgnoreCase(mission.getStatus())||
				MissionStatus.ACCEPTED.equalsIgnoreCase(mission.getStatus())) {
			this.finish();
			return;
		}
		
		// Without this registration, MissionStatusChanged notifications would not reach
		// onNotification below.
		registerNotification(ActivityType.MissionStatusChanged);
		CyriRioApplication.getInstance().setCurrentActivity(this);	
		
		// For a mission already marked STARTED, the active id is stored at once; startMission will
		// then skip the server call and go straight to the success path.
		if(mission.getStatus().equalsIgnoreCase(MissionStatus.STARTED))
		{
			PreferencesHelper.setActiveMissionId(this, mission.getId());
		}
		setContentView(R.layout.mission_start);
		this.handleInitUI();
	}

	private void handleInitUI() {

		cancelButton = findViewById(R.id.missionStartCancelButton);

		startMissionButton = (TextView) findViewById(R.id.startMissionButton);
		// Disabling cancel first also blocks onBackPressed while a start is in flight; a cancelled
		// scan, a declined offline dialog and stopAnimation on failure enable it again.
		startMissionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

                cancelButton.setEnabled(false);

				// A required tail scan needs the camera for BarcodeActivity; permission requests
				// use request code 2, which onRequestPermissionsResult matches.
				if(mission.isTailScanRequiredOnStart())
                {
                    if (ActivityCompat.checkSelfPermission(MissionStart.this,
                            Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) {
                        scanTail();
                    } else {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(MissionStart.this, Manifest.permission.CAMERA)) {
                            PermissionUtil.requestRationalPermissionSnackBarActivity(MissionStart.this,
                                    findViewById(R.id.mission_start_layout),
                                    R.string.permission_camera,
                                    new String[] {Manifest.permission.CAMERA},
                                    2
                            );
                        }
                        else {
                            // Permission has not been granted yet. Request it directly.
                            ActivityCompat.requestPermissions(MissionStart.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    2);
                        }
                    }
                }
				else
                {
                    // no tail scan required
                    checkConnectionAndStartMission(-1);
                }
			}
		});

        FragmentManager fm = getSupportFragmentManager();
        // The "noBorder" argument and the background set in onStart both give the summary a
        // borderless look.
        missionSummaryFragment = new MissionSummaryFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("noBorder", true);
        missionSummaryFragment.setArguments(arguments);

        // commit is asynchronous, so the fragment's view can still be null in the first onStart,
        // which is why onStart checks getView() before styling it.
        fm.beginTransaction()
                .add(R.id.missionSummaryContainer, missionSummaryFragment)
                .commit();
		

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				MissionStart.this.finish();
			}
		});

        // Shares a spot with the start button: startAnimation and stopAnimation swap the
        // visibility of the two.
        loadingAnimation = findViewById(R.id.loadingAnimation);

        TextView header = (TextView) findViewById(R.id.headerText);

    }

    /**
     * Hands BarcodeActivity the registration code of the mission's airplane to compare against;
     * the outcome comes back in onActivityResult under SCAN_BARCODE_REQUEST_CODE.
     */
    private void scanTail(){

        Intent scanAirplane = new Intent(this, BarcodeActivity.class);
        scanAirplane.putExtra(BarcodeActivity.EXTRA_REQUIRED_CODE, mission.getAirplaneConfiguration().getTailNumber().getRegistrationCode());
        startActivityForResult(scanAirplane, SCAN_BARCODE_REQUEST_CODE);
    }

    /**
     * Any request code other than the camera request is passed on unchanged to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        // 2 is the camera permission request
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Received permission result for camera permission.
        scanTail();

        if (!PermissionUtil.verifyPermissions(grantResults)) {
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show();

        }
    }

	/**
	 * Persisting the scan source lets a recreated activity keep the value that a retry resends;
	 * onRestoreInstanceState reads it back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
        outState.putInt(START_MISSION_SCAN_SOURCE, this.startMissionScanSource);
		super.onSaveInstanceState(outState);
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        this.startMissionScanSource = savedInstanceState.getInt(START_MISSION_SCAN_SOURCE);
    }

    /**
     * Re-reads the mission each time the screen becomes visible, so later handlers act on the
     * service's current mission rather than the one read in onCreate.
     */
    @Override
    protected void onStart() {
	super.onStart();
	
		if(GlobalMissionService.getInstance().isFinished()){
			
			// mission has been finished -> return to WorkActivity - Critical
			returnToWork();
			
		} else {
			this.mission = GlobalMissionService.getInstance().getCurrentMission();
		}
		
		if (missionSummaryFragment != null && missionSummaryFragment.getView() != null) {
			missionSummaryFragment.getView().setBackgroundResource(R.drawable.white_panel_background_no_border);
		}
	}

	/**
	 * A failed attempt is retried through startMission directly, so the offline question below is
	 * asked only once per click.
	 */
	private void checkConnectionAndStartMission(final int scanSource){

        timeoutToast = Toast.makeText(getBaseContext(),
                "This seems to take longer than usual, please be patient...",
                Toast.LENGTH_SHORT);

        // When offline, the user must confirm before the start is queued. Choosing No enables
        // cancel again.
        if (CheckNetworkConnectivity.checkNow(getApplicationContext())) {
			// When a connection is present the start goes out without asking.
			startMission(mission, scanSource);

		} else {
			// offline mode start mission
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.mission_start_offline_warning))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Yes starts exactly as the online path does; No only re-enables
							// cancel, because the loading animation has not been started yet.
							startMission(mission, scanSource);
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancelButton.setEnabled(true);
						}
					})
					.create().show();
		}
	}

	@Override
	protected final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (GlobalMissionService.getInstance().isFinished()) {
			returnToWork();
		} else {
			setIntent(intent);
			mission = GlobalMissionService.getInstance().getCurrentMission();
		}
	}

	@Override
    public void onBackPressed(){
		// avoid accidental back events while service is starting
		if(cancelButton.isEnabled())
		{
			this.finish();
		}
    }

	@Override
	protected void onResume() {

		super.onResume();

		// Notifications queued while the screen was away are delivered now that it is in front
		// again.
		NotificationQueueController.getInstance().releaseNotificationFromQueue();

		if(GlobalMissionService.getInstance().isFinished()){

			returnToWork();

		}

		this.mission = GlobalMissionService.getInstance().getCurrentMission();
		if(mission == null) {
			this.finish();
		} else {

			// Repeats the onCreate status rule because the status can change through notifications
			// while the screen is paused.
			if (MissionStatus.DELETED.equalsIgnoreCase(mission.getStatus()) ||
					MissionStatus.NOT_STARTED.equalsIgnoreCase(mission.getStatus()) ||
					MissionStatus.ACCEPTED.equalsIgnoreCase(mission.getStatus())) {
				this.finish();
			}
		}
	}
	
	/**
	 * CLEAR_TOP with SINGLE_TOP reuses an existing MissionAccept instance, removing activities
	 * stacked above it, instead of always creating a new one.
	 */
	protected void resetMission() {
		Intent i = new Intent(this, MissionAccept.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	/**
	 * Handles the incoming activity notification.
	 * @param o - the incoming notification
	 */
	protected boolean notificationHandler(ActivityNotification o) {

		// Reads the entity id and the new status from the notification's METADATA; any parse
		// failure is logged and the notification is otherwise ignored. It always returns false, so
		// onNotification always passes the notification on to the superclass as well.
		ActivityType type = o.type;
		JSONObject jData = o.jsonData;
		
		switch (type) {
		case MissionStatusChanged:
			
			try {
				if (!jData.isNull(NotificationConstants.METADATA)) {
					String newStatus = jData.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.NEW_STATUS);
					int id = jData.getInt(NotificationConstants.ENTITY_ID);

					Log.i(TAG, "Mission Started notification. Entity id: " + id + ", current mission id: "
							+ mission.getId() + ", " + mission.getMissionId());

					// Example: entity id 42 with new status "not_started" while the current
					// mission id is 42 sends the user back to MissionAccept; entity id 41 is
					// ignored. The status match ignores case.
					if (id == mission.getId() && newStatus.equalsIgnoreCase(MissionStatus.NOT_STARTED)) {
						this.resetMission();
					}
				}
			} catch (Exception e) {
				CyririoErrorHelper.logException("SPRING", "Notification error", e);
			}

			break;

		default:
			Log.w(TAG, "Illegal argument");
			break;
		}
		return false;

	}
	
	@Override
	public void onNotification(ActivityNotification o) {

		switch (o.type) {
		case MissionStatusChanged:
			try {
				JSONObject jData = o.jsonData;
				String newStatus = jData.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.NEW_STATUS);

				if (MissionStatus.STARTED.equalsIgnoreCase(newStatus)) {
					// mission has been started successfully -> ignore notification
					return;
				}
			} catch (JSONException e) {
			}
			break;
		}
		
		if (!notificationHandler(o)) {
			super.onNotification(o);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK scan result, for instance leaving the scanner, re-enables cancel so the user
        // can leave this screen.
        if (requestCode == SCAN_BARCODE_REQUEST_CODE) {

            if (resultCode == RESULT_OK){

                cancelButton.setEnabled(false);

                // The extra holds an index into ScanResult.values(); a missing extra defaults to
                // 0, the first constant.
                int resultIndex = data.getIntExtra(BarcodeActivity.EXTRA_SCAN_RESULT, 0);

                BarcodeActivity.ScanResult result = BarcodeActivity.ScanResult.values()[resultIndex];

                switch (result)
                {
                    case ValidBarcode:
                        checkConnectionAndStartMission(SCAN_SOURCE_BARCODE);
                        break;
                    case ValidNfc:
                        checkConnectionAndStartMission(SCAN_SOURCE_NFC);
                        break;
                    case Skip:
                        checkConnectionAndStartMission(SCAN_SOURCE_SKIPPED);
                        break;
                }
            } else {
                cancelButton.setEnabled(true);
            }

        }
    }

	/**
	 * Starts the given mission
	 */
	private void startMission(Mission mission, int startMissionScanSource) {
		
		Log.d(TAG, "StartMission");

		// An already started mission gets a synthesized success event carrying its stored start
		// date, so neither the animation nor the background operation runs.
		if(mission.getStatus().equalsIgnoreCase(MissionStatus.STARTED)) {

			Log.d(TAG, "mission already start go to handleStartMissionSuccess");
			handleStartMissionSuccess(new StartMissionEvent(true, mission.getStartDate()));

		} else {

			startAnimation();
	
			// The same click instant is sent to the server as a GMT string and used for the local
			// duration recomputation, so both agree on the start time.
			Date date = new Date();
	
			String dateString = JsonDateHelper.parseDateToGMT(date);
	
			this.computeMissionTime(mission, date);
			
			// Stored in the field because the delayed retry in handleStartMissionError calls
			// startMission with this field.
			this.startMissionScanSource = startMissionScanSource;
	        this.startService(BackgroundOperationService
	                .createIntent(this, BackgroundOperationService.BackgroundOperationType.StartMission,
	                		new BundleBuilder()
		                		.putInt(Mission.EXTRA_ID, mission.getId())
		                		.putString(BackgroundOperationService.EXTRA_OPERATION_DATA, dateString)
		                		.putInt(Mission.EXTRA_SCAN_SOURCE, startMissionScanSource).build(),
		            true));
		}
	}

	/**
	 * For dynamic-duration missions, the allotted time becomes the seconds left from the click to
	 * the planned end, optionally capped at the normal time, and each task is scaled by the same
	 * ratio. Example: planned end 10:30:00, click 10:00:00, so 1,800,000 ms and then 1800 s; with
	 * a normal time of 3600 s the ratio is 0.5 and a task with a 600 s maximum gets 300 s. With a
	 * normal time of 1500 s and exceeding disallowed, the value is capped at 1500 s and the ratio
	 * is 1.0. Missions without dynamic duration that allow tasks out of order get a planned end of
	 * click time plus allotted time when none is set.
	 */
	private void computeMissionTime(Mission mission, Date dataClicked) {

		if(mission.getHasDynamicDuration()){
	
			long timeToComplete = JsonDateHelper.parseDate(mission.getPlannedMissionEndTime()).getTime() - dataClicked.getTime();
	
			// Converts from milliseconds to seconds, which is the unit the allotted times use.
			timeToComplete /= 1000;
	
			// If "double factoring" is not turned on, do not allow the computed time to exceed the mission's default length.
			if (!mission.isAllowComputedLengthExceedDefault() && timeToComplete > mission.getNormalAllottedTime())
	
				timeToComplete = mission.getNormalAllottedTime();
	
			mission.setAllottedTime((int) timeToComplete);
	
			// Each task's maximum allotted time is multiplied by this ratio and rounded to the
			// nearest second.
			double ratio = new Double(timeToComplete)
			/ new Double(mission.getNormalAllottedTime());
	
			for (TeamMissionMember member : mission.getTeamMembers().values()) {
				for (int i = 0; i < member.getTasks().size(); ++i) {
					member.getTasks().get(i).setAllottedTime(
							(int) Math.round(member.getTasks().get(i).getMaximumAllottedTime()
									* ratio));
				}
			}
	
			// A failed save is only logged; the start request still goes out with the in-memory
			// values.
			try {
				// Stores the recomputed times locally before the server has answered.
				MissionDatabaseAccess.getInstance().saveMissionToDb(new CurrentMission(mission));
			} catch (AsyncRequestException e) {
	
				Log.e(TAG, "Error trying to save current mission");
				CyririoErrorHelper.logException(
						"Error trying to save current mission", e);
			}
	
		} else if(mission.allowCompleteTaskNonSequential() && mission.getPlannedMissionEndTime() == null)
			{
			    // set planned end time if missing
                mission.setPlannedMissionEndTime(JsonDateHelper.parseDate(
                        dataClicked.getTime() +
                        DateUtil.toMillisecondsFromSeconds(mission.getAllottedTime())).toString());
            }
	}

    /**
     * Resets the retry backoff and prefetches the airplane diagram and, if they have not been
     * loaded yet, the other-item button images.
     */
    private void missionStartedSuccessfully()
    {
        this.retryDelay = TO_SECONDS; // reset delay for next mission

        final AirplaneTailNumber tailNumber = mission.getAirplaneConfiguration().getTailNumber();

        MissionService.getInstance().downloadAirplaneDiagram(tailNumber.getDiagramUrl());

        if (!MissionOtherItem.getItemsLoaded()) {
            MissionOtherItem.downloadMissionOtherClassesButtonImages();
        }
    }

    /**
     * Cancel is not touched here, because the click handler or onActivityResult has already
     * disabled it.
     */
    private void startAnimation(){
        this.startMissionButton.setVisibility(View.INVISIBLE);
        this.loadingAnimation.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotation);
        this.loadingAnimation.startAnimation(anim);
    }

    /**
     * Also re-enables cancel, which lets the user leave or retry after a failed start.
     */
    private void stopAnimation(){
        this.startMissionButton.setVisibility(View.VISIBLE);
        this.loadingAnimation.setVisibility(View.GONE);
        this.loadingAnimation.clearAnimation();
        this.cancelButton.setEnabled(true);
    }
	
	/**
	 * Response handler for mission start
	 * 
	 * @param event
	 */
	public void onEventMainThread(OperationEvent event) {

		switch (event.getType()) {

		case StartMission:
			StartMissionEvent res = (StartMissionEvent) event;
			handleStartMissionSuccess(res);
			break;

		default:
			break;
		}
	}

	/**
	 * Errors from other operation types are ignored here, in the same way as the success events
	 * above.
	 */
	public void onEventMainThread(OperationException e) {

		switch (e.getType()) {

		case StartMission:
			handleStartMissionError(e);
			break;

		default:
			break;
		}
	}

	/**
	 * The order matters: the lead id and the server's actual start time go into
	 * GlobalMissionService, the active id is stored, downloads begin, and only then does the
	 * screen finish and open the mission screen.
	 */
	private void handleStartMissionSuccess(StartMissionEvent res) {

		// Lead the user to the mission screen

		mission.setLeadId(PreferencesHelper.getUserId(this.getApplicationContext()));

		String actualStartTime = res.getDate();

		GlobalMissionService.getInstance().startMission(actualStartTime);
		
		PreferencesHelper.setActiveMissionId(this, mission.getId());
		
		missionStartedSuccessfully();

        Intent i = new Intent(this, MissionBaseActivity.class);
	
		// Example: three team members open the roster section; a single member opens the home
		// section.
		if(mission.getTeamMembers().size() > 1) {
			i.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.ROSTER_SECTION);
		} else {
			i.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.HOME_SECTION);
		}
		
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        finish();
		startActivity(i);
	}

	/**
	 * A status code of 0 combined with an IOException type is treated as transient and retried
	 * with backoff; any other zero-status error, or reaching the 8-second limit, shows a toast and
	 * restores the buttons. Non-zero codes are mapped through ServerErrorCodes.
	 */
	private void handleStartMissionError(OperationException e) {

		AsyncRequestException exception = e.getException();

		if (exception.getStatusCode() == 0) {

			if ("IOException".equalsIgnoreCase(exception.getServiceExceptionType())) {

				if (retryDelay < (TO_SECONDS * 8))
				{
					// Showing the toast once and then nulling it keeps later retries in the same
					// chain from showing it again.
					if (timeoutToast != null)
					{
						timeoutToast.show();
						timeoutToast = null;
					}

					// Posting through the button's view runs the retry on the main thread after
					// retryDelay milliseconds, using the mission and scan source stored in the
					// fields.
					startMissionButton.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            startMission(mission, startMissionScanSource);
                        }
                    }, retryDelay);

					retryDelay = retryDelay * 2;
				} else
				{
				    retryDelay = TO_SECONDS; // reset delay if 8s limit is reached
				    CyririoErrorHelper.logAsyncRequestExceptionAndDisplayToast(exception, this.getBaseContext());
                    stopAnimation();
				}
			} else {
				CyririoErrorHelper.logAsyncRequestExceptionAndDisplayToast(exception, this.getBaseContext());
                stopAnimation();
			}

		} else {

        String errorCode = exception.getErrorCode();
        switch (ServerErrorCodes.parseError(errorCode))
		{
		    // A reference entity id of 0 or less never matches, so those errors take the generic
		    // path that keeps the user on this screen.
		    case TeamMissionInvalid:

                // Return to work screen if the invalid mission is the current one
                if(e.getReferenceEntityId() > 0 &&
                        GlobalMissionService.getInstance().getCurrentMission() != null &&
                        GlobalMissionService.getInstance().getCurrentMission().getId() == e.getReferenceEntityId())
                {
                    Toast.makeText(this, exception.getMessage(), Toast.LENGTH_LONG).show();
                    MissionBaseActivity.resetMissionState();
                    finish();
                    Intent intent = new Intent(this, WorkActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(WorkActivity.EXTRA_NO_REFRESH, true);
                    startActivity(intent);
                } else {
                    CyririoErrorHelper.handleError(MissionStart.this, exception);
                    stopAnimation();
                }

                break;

			default :
                CyririoErrorHelper.handleError(MissionStart.this, exception);
                stopAnimation();
		}
		}

	}
	
	/**
	 * Clears pending Crouton messages so they do not carry over onto the work screen; CLEAR_TOP
	 * with SINGLE_TOP reuses an existing WorkActivity.
	 */
	private void returnToWork() {

		Crouton.cancelAllCroutons();
		Crouton.clearCroutonsForActivity(this);
		Intent intent = new Intent(this, WorkActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		return;
	}
}
