/*
 * Shows the outcomes (defects) of one plane location in the current mission audit and lets the
 * auditor mark each as pass, fail or not applicable. onCreate takes the audit from
 * GlobalAuditService and reads the location from the intent or saved state. It then either renders
 * the outcomes at once or first asks the server to mark the location viewed and renders them from
 * the reply, building one module per process with one outcome view per output. Each answer sets a
 * temporary value on the output and starts a background update, and a broadcast receiver later
 * saves or resets that value. Failed outcomes still missing a required photo or comment are kept
 * in three sorted maps keyed by outcome id, and a non-empty map blocks submission with an alert.
 */
package com.cyririo.android.auditor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.auditor.controller.GlobalAuditService;
import com.cyririo.android.auditor.model.Activity;
import com.cyririo.android.auditor.model.AuditFailedOutputTemporary;
import com.cyririo.android.auditor.model.AuditOutcomeDb;
import com.cyririo.android.auditor.model.AuditOutcomeUserChoice;
import com.cyririo.android.auditor.model.AuditOutput;
import com.cyririo.android.auditor.model.AuditWithExpandedLocationsDto;
import com.cyririo.android.auditor.model.AuditedLocations;
import com.cyririo.android.auditor.model.Location;
import com.cyririo.android.auditor.model.MissionAudit;
import com.cyririo.android.auditor.model.OnOutputModifiedListener;
import com.cyririo.android.auditor.model.OutputValueEnum;
import com.cyririo.android.auditor.model.ProcessAuditOutputs;
import com.cyririo.android.auditor.model.ReportedMissionOtherItem;
import com.cyririo.android.auditor.model.StandardAuditOutput;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.RetrofitRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.MissionScoreCardDetailsModule;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.missions.model.PlaneRowLocation;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.resources.OutcomeDetailsActivity;
import com.cyririo.android.resources.TasksActivity;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.resources.model.TaskOutcomeData;
import com.cyririo.android.resources.model.TaskType;
import com.cyririo.android.retrofitservices.AuditServiceRetrofit;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.CameraUtil;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PendingIdQueue;
import com.cyririo.android.util.PermissionUtil;
import com.cyririo.android.util.PreferencesHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Displays the job defect reviews to the logged in auditor.
 */
@SuppressWarnings({"PMD.ExcessiveMethodLength", "PMD.ExcessiveClassLength"})
public class AuditDefectsActivity extends NotificationActionBarActivity {

    // Canonical class name, used as the log tag, as a prefix in logged error messages and as the
    // value getScreenTag returns.
    private static final String TAG = AuditDefectsActivity.class.getCanonicalName();

    // Key for the id of the output being modified; it is written to the saved state and sent to
    // the accept-photo screen.
    public static final String EXTRA_OUTPUT_ID = "outputId";

    // Result key sent back after modifying outcomes
    public static final String EXTRA_OUTCOME_MODIFIED = "Success";

    // Saved-state key for the start time in milliseconds, so the heads-up window in
    // initWarningSection keeps counting from the first creation after a restore.
    private static final String EXTRA_TIME_STARTED = "com.cyririo.android.auditor.defects.timestarted";

    // Ten seconds: the heads-up hides itself this long after it is shown, and on entry it is shown
    // only if the screen started less than this long ago.
    private static final int HEADS_UP_DISPLAY_TIME = 1000 * 10; /* ms */

    // Extra added when opening read-only outcome details for an outcome that is not failed, always
    // with EXTRA_DEFECT_SOURCE_EFFECT as its value.
    public static final String EXTRA_DEFECT_SOURCE = "auditDefects";
    public static final String EXTRA_DEFECT_SOURCE_EFFECT = "disableFooter";

    // Key carrying the location's passed flag back to the audit main screen in returnToAuditMain.
    public static final String EXTRA_LOCATION_PASSED = "extraLocationPassed";

    // Scroll view around the outcome modules; its scroll offsets are stored in each failed-output
    // record so an alert can scroll back to that outcome.
    private ScrollView scrollableContainer;
    // Layout that populate fills with one module per process, in sorted process order.
    private LinearLayout container;
    // Viewed flag of the location as captured in initOrResume; while false, submitToPass records
    // choices for decided outcomes and addAuditOutcomeView may replay a stored N/A choice.
    private boolean isAudited;

    // Used to restart the photo sequence when handling a photo result throws.
    private CameraUtil cameraUtils;

    // Audit taken from GlobalAuditService in checkValidMissionAudit; when it is null, WorkActivity
    // is started and onCreate stops before anything reads it.
    private MissionAudit missionAudit;
    // Local store of per-outcome user choices keyed by mission audit id and outcome id, read while
    // building views and written on approve, reject and in the N/A dialog.
    private AuditOutcomeDb auditOutcomeDb;

    // Heads-up text with the count of reported items; tapping it opens the reported-items screen.
    private TextView warning;
    private ImageButton hideWarning;

    // Posted on the warning view with a delay to hide it; onStop removes it so it cannot fire
    // after the screen stops.
    private final Runnable hideWarningRunnable = new Runnable() {
        @Override
        public void run() {
            hideWarningSmooth();
        }
    };

    // Output the user acted on most recently; set by the approve, reject, N/A, photo and details
    // paths and read when the photo and accept-photo screens return.
    private AuditOutput modifiedOutput;
    // View of the output last acted on, re-linked after a restore in onRestoreInstanceState.
    private AuditOutcomeView modifiedOutputView;
    // Every outcome view in display order, created by populate and null until it runs; its order
    // decides which unanswered outcome counts as first.
    private ArrayList<AuditOutcomeView> outcomeViews;

    private Button submitButton;

    private ImageView loadingAnimation;

    // Receiver built in initWarningSection; it is registered each time an update is started and
    // unregistered in onStop.
    private BroadcastReceiver updateResultReceiver;

    // The audit's Location shown here; outputs are looked up in it by id so its copies get the
    // same temporary values as the ones tagged on the views.
    private Location auditLocation;
    // Plane location used for the header title and to match reported items by id.
    private PlaneRowLocation location;
    // Id of the output last acted on; saved in the state bundle and used by onNewIntent to read
    // its pending state.
    private int modifiedOutputId;

    // Time the screen was first created, kept across restores, measured against
    // HEADS_UP_DISPLAY_TIME.
    private Date timeStarted;

    // Processes of the audit; getActivity searches it linearly by id.
    private ArrayList<Activity> dictionary;

    // The following maps will hold the outcomes that were selected as failed/rejected
    // and will hold temporary details of each one.

    private SortedMap<Integer, AuditFailedOutputTemporary> temporaryPhotoFailedOutputs;
    // The comment and photo branches of handleMissingRequiredPhotoOrComment remove the id from the
    // other maps before inserting, and removeOutcomeFromFailedContainers clears it from all three;
    // TreeMap keeps values in ascending outcome id order.
    private SortedMap<Integer, AuditFailedOutputTemporary> temporaryCommentFailedOutputs;
    private SortedMap<Integer, AuditFailedOutputTemporary> temporaryBothFailedOutputs;

    // Record for the outcome being sent to the accept-photo screen: output id, scroll offsets at
    // that moment, name, outcome id and whether a photo or comment is required.
    private AuditFailedOutputTemporary auditFailedOutputTemporary;

    /**
     * values used to know what type of failed item comes from AuditAcceptPhotoActivity
     */
    public final static String KEEP_IN_MEMORY_OPTION = "keep_in_memory";
    // Key for the record sent to the accept-photo screen; when a result comes back without a valid
    // option, a record under this key is removed from all three maps.
    public static final String FAILED_OUTPUT_INFORMATION = "failed_output";
    // Boolean result keys: true keeps the returned record in the photo, comment or both map, false
    // removes it.
    public static final String SHOULD_BE_KEEP_IN_MEMORY_PHOTO = "ouput_should_be_kept_photo";
    public static final String SHOULD_BE_KEEP_IN_MEMORY_COMMENT = "ouput_should_be_kept_comment";
    public static final String SHOULD_BE_KEEP_IN_MEMORY_BOTH = "ouput_should_be_kept_both";
    // Keys under which the returned record of each kind is read back from the result intent.
    public static final String FAILED_OUTPUT_INFORMATION_PHOTO = "failed_output_photo";
    public static final String FAILED_OUTPUT_INFORMATION_COMMENT = "failed_output_comment";
    public static final String FAILED_OUTPUT_INFORMATION_BOTH = "failed_output_both";

    // Values of the KEEP_IN_MEMORY_OPTION extra, also used to pick which per-outcome alert
    // handleAlertMessages shows; any other value, including the -1 default, goes to the default
    // branch.
    public static final int MISSING_PHOTO = 0;
    public static final int MISSING_COMMENT = 1;
    public static final int MISSING_BOTH_COMMENT_PHOTO = 2;

    // Request code of the accept-photo screen; its result always triggers checkCanSubmit.
    public static final int FROM_ACCEPT_PHOTO = 5;

    /**
     * Location parameter needed for Audit Outcome (Defect)
     */
    public static final String EXTRA_AUDIT_LOCATION = "extraAuditLocation";
    // Reported items for this location, reset to empty in initOrResume and filled once by
    // computeNotViewedReportedItems.
    private ArrayList<ReportedMissionOtherItem> reportedItems;

    // Request code of the reported-items screen; an OK result starts the approval update.
    private static final int REPORTED_ITEMS_REQUEST_CODE = 43;

    // Key for the list of reported item ids passed to the background service.
    public static final String REPORTED_ITEMS = "reportedItems";

    // Key for the ResultReceiver that the background service reports the approval result to.
    public static final String EXTRA_RESULT_RECEIVER = "com.cyririo.android.auditor.defects.resultreceiver";

    // Root layout passed to the permission helpers as the anchor for their prompts.
    private LinearLayout mainLayout;

    // Wrapper shown when outcomes are ready or when the empty text must appear.
    private View outcomesContainer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the failed maps must exist before any path reads them, the audit must
        // be checked before initOrResume dereferences it, and initGlobalResources must run before
        // the branch below uses loadingAnimation and outcomesContainer.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audit_defects_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        initCustomActionBar();
        handleNavigationListener();
        initFailedItemContainers();
        checkValidMissionAudit();
        if (missionAudit == null) {
            // Work is being opened in place of this screen
            return;
        }
        initSubmitButton();
        initOrResume(savedInstanceState);
        initGlobalResources();
        initWarningSection();
        setHeaderTitle();

        // A location without processes shows the empty-state text; one with processes is rendered
        // now or after the server call below.
        if (auditLocation != null && auditLocation.getProcesses() != null
                && auditLocation.getProcesses().size() > 0) {
            // If the Location==> defects were not viewed on the server then we must call server API
            // where we send the id of the location marked as 'viewed'.
            if (auditLocation.isViewed()) {
                // Already viewed: outcomes are rendered straight from the local audit with no
                // server call.
                loadingAnimation.clearAnimation();
                loadingAnimation.setVisibility(View.GONE);
                outcomesContainer.setVisibility(View.VISIBLE);
                submitButton.setVisibility(View.VISIBLE);
                populate(auditLocation);
            } else {
                // Not viewed yet: nothing is rendered until the server answers; the location's
                // selected-for-audit flag is passed as the isViewed argument.
                markAuditLocationAudited(PreferencesHelper.getToken(this),
                        missionAudit.getId(), auditLocation.getAirplaneLocation().getId(),
                        auditLocation.isSelectedForAudit());

            }
        } else {
            // No processes: the spinner stops and the empty text is shown inside the outcomes
            // container.
            showNoOutcomes(outcomesContainer);
        }
    }

    /**
     * Mark audit location audited server call
     */
    private void markAuditLocationAudited(String token, int missionAuditId, int locationId,
                                          boolean isViewed) {
        // Latch out if we are no longer connected
        if (!CheckNetworkConnectivity.checkNow(AuditDefectsActivity.this)) {
            // When offline the method returns before any request, so populate is not called and
            // the outcomes are not rendered.
            Toast.makeText(this, R.string.error_no_connection, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // The spinner rotates until stopAnimationLoading runs in either callback.
        loadingAnimation.startAnimation(
                AnimationUtils.loadAnimation(AuditDefectsActivity.this, R.anim.rotation)

        );

        // The request carries a one-element list with this location's id and flag, plus the token,
        // the audit id and the current job id from preferences.
        ArrayList<AuditedLocations> locations = new ArrayList<>();
        locations.add(new AuditedLocations(isViewed, locationId));

        Call<AuditWithExpandedLocationsDto> call = AuditServiceRetrofit.getInstance().getApi()
                .markAuditLocationOutputs(
                token, missionAuditId, locations, PreferencesHelper.getCurrentJobId(this));
        // Retrofit's enqueue delivers callbacks on the main thread on Android, so views are
        // changed directly inside them.
        call.enqueue(new Callback<AuditWithExpandedLocationsDto>() {
            @Override
            public void onResponse(Call<AuditWithExpandedLocationsDto> call,
                                   final Response<AuditWithExpandedLocationsDto> response) {
                // The spinner stops first, whatever the outcome of the call.
                stopAnimationLoading();

                if (response.isSuccessful()) {
                    // Update global mission audit locations.
                    AuditWithExpandedLocationsDto actualResponse = response.body();

                    // A successful call with an empty body renders nothing and leaves the outcomes
                    // hidden.
                    if (actualResponse != null) {

                        Log.d(TAG, "Mark location audited result: " + actualResponse
                                .toString());

                        // The location is looked up again in the audit; its current selected and
                        // viewed flags are copied into the default fields before both are set to
                        // the server's success flag.
                        Location receivedLocation = missionAudit.getLocation(
                                auditLocation.getAirplaneLocation().getId());
                        receivedLocation.setDefaultSelectedAudited(
                                receivedLocation.isSelectedForAudit());
                        receivedLocation.setDefaultAudited(receivedLocation.isViewed());

                        receivedLocation.setSelectedForAudit(actualResponse.isSuccess());
                        receivedLocation.setViewed(actualResponse.isSuccess());

                        // Viewed locations have outcomes
                        outcomesContainer.setVisibility(View.VISIBLE);
                        submitButton.setVisibility(View.VISIBLE);
                        // The response goes to updateLocationOutcomes for this location id, then
                        // auditLocation is switched to the looked-up object and rendered.
                        missionAudit.updateLocationOutcomes(
                                auditLocation.getAirplaneLocation().getId(), actualResponse);

                        auditLocation = receivedLocation;
                        populate(auditLocation);

                    }
                } else {
                    // Only 409 conflicts are parsed here; every other status goes to the shared
                    // HTTP error handler.
                    if (response.code() == 409) {
                        // We must handle 409 conflict errors here! all other errors should be
                        // handled globally by the ErrorHandling method
                        try {
                            Gson gson = new Gson();
                            // The error body is read as a string and parsed by Gson into
                            // RetrofitRequestException; reading it can throw IOException, which is
                            // only logged.
                            String errorBodyString = response.errorBody().string().toString();
                            RetrofitRequestException serverCustomError =
                                    gson.fromJson(errorBodyString,
                                            RetrofitRequestException.class);
                            // Even tho it seems redundant we will have to send the error to the handler to see which of the 409 conflict errors
                            // are supposed to be handled here
                            handleServerError(serverCustomError);
                        } catch (IOException e) {
                            CyririoErrorHelper.logException(TAG + " Server custom error ", e);
                        }

                    } else {
                        ErrorHandling.handleHttpsErrors(AuditDefectsActivity.this, response);
                    }
                }
            }

            @Override
            public void onFailure(Call<AuditWithExpandedLocationsDto> call, Throwable t) {
                // Something went wrong
                stopAnimationLoading();
                // A transport failure is logged and a toast says the server cannot be reached;
                // nothing is rendered.
                CyririoErrorHelper.logException(
                        TAG + "Network issue?", t);
                Toast.makeText(AuditDefectsActivity.this, R.string.error_cant_reach_server,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Handle the server error plus more custom logic for this activity
     * @param serverCustomError
     */
    public void handleServerError(RetrofitRequestException serverCustomError) {
        Log.d(TAG, "Mark location audited error");
        CyririoErrorHelper.logException(
                "Mark location audited error ", serverCustomError);

        // The completed-or-invalidated and owner-only codes send the user back to WorkActivity;
        // every other code is only logged, a second time.
        switch (ServerErrorCodes.parseError(serverCustomError.getErrorCode())) {
            case MissionAuditCompletedOrInvalidated:
            case EditAllowedByOwnerOnly:
                goToWorkActivity();
                break;
            default:
                CyririoErrorHelper.logException(
                        TAG + " Server custom error ", serverCustomError);
        }
    }

    /**
     * User is no longer the owner of the audit, or the audit has been invalidated, so we
     * return to work activity.
     */
    private void goToWorkActivity() {
        Intent intent = new Intent(AuditDefectsActivity.this, WorkActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing WorkActivity in the
        // task, this screen included.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Stops and hides the loading animation
     */
    private void stopAnimationLoading() {
        loadingAnimation.clearAnimation();
        loadingAnimation.setVisibility(View.GONE);
    }


    private void showNoOutcomes(View outcomesContainer) {
        // No outcomes displayed when location of plane is empty
        loadingAnimation.clearAnimation();
        loadingAnimation.setVisibility(View.GONE);

        // The container must be visible for the empty text inside it to show; submitButton's
        // visibility is not changed here.
        outcomesContainer.setVisibility(View.VISIBLE);
        TextView noOutcomesTextView = (TextView)findViewById(R.id.noOutcomesTextView);
        noOutcomesTextView.setVisibility(View.VISIBLE);
    }

    /***
     * Sets the title based on what is the current location selected
     */
    private void setHeaderTitle() {
        // Title is type, space, row number and then the name with no gap when the row number is
        // positive, e.g. type Row, row 12, name C gives "Row 12C"; otherwise only the name.
        TextView headerTitle = (TextView)findViewById(R.id.action_bar_title);

        // Falls back to the location's plane location when location was not set.
        if (location == null && auditLocation != null) {
            location = auditLocation.getAirplaneLocation();
        }


        if (location == null) {
            return;
        }
        if (location.getRowNumber() > 0) {
            headerTitle.setText(location.getType() + " " +
                    location.getRowNumber() + location.getName());
        } else {
            headerTitle.setText(location.getName());
        }

    }

    private void initWarningSection() {
        warning = (TextView)findViewById(R.id.reportedItemsHeadsUpTextView);
        hideWarning = (ImageButton)findViewById(R.id.reportedItemsHeadsUpHide);

        // Tapping the heads-up opens the reported-items screen; the small button beside it hides
        // the heads-up.
        warning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReportedItemsDialog();
            }
        });

        hideWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideWarningSmooth();
            }
        });

        // Reads the result flag and source id from the service broadcast; a missing flag counts as
        // failure and a missing id becomes -1.
        updateResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean success =
                        intent.getBooleanExtra(
                                BackgroundOperationService.EXTRA_RESULT, false);
                int outputId = intent.getIntExtra(
                        BackgroundOperationService.EXTRA_SOURCE_ID, -1);

                handleUpdateResult(success, outputId);
            }
        };

        // Fills reportedItems with this location's items before they are counted below.
        int notViewedReportedItems = computeNotViewedReportedItems();
        // Text is the count, a space and the label, e.g. "3 " followed by the string resource.
        warning.setText(reportedItems.size() + " " + getString(R.string.audit_reported_items_crouton));

        // Unviewed items open the reported-items screen at once; otherwise items show the heads-up
        // only within ten seconds of timeStarted, e.g. a restore four seconds after entry shows it
        // again, one twelve seconds after does not.
        if (reportedItems.size() > 0 && notViewedReportedItems > 0) {
            // Show modal dialog if there are reported items not viewed yet
            showReportedItemsDialog();
        } else if (reportedItems.size() > 0 && (
                new Date().getTime() - timeStarted.getTime()) < HEADS_UP_DISPLAY_TIME) {
            showWarningSmooth();
        }
    }

    private void initOrResume(Bundle savedInstanceState) {
        // Reset on every create so computeNotViewedReportedItems does not add items twice.
        reportedItems = new ArrayList<>();

        // Fresh start: scroll position and location id come from the launching intent, with 0 and
        // -1 when absent.
        if (null == savedInstanceState) {
            planeScrollPosition = getIntent().getIntExtra(AuditMainActivity.EXTRA_SCROLL_POSITION, 0);
            auditLocation =
                    missionAudit.getLocation(getIntent().getIntExtra(Location.EXTRA_ID, -1));
            isAudited = auditLocation.isViewed();
            location = auditLocation.getAirplaneLocation();
            dictionary = missionAudit.getProcesses();
            // Clears the stored pending-outcome id list for this preference key on a fresh entry
            // only; a restore keeps it.
            PendingIdQueue.clearPendingIdList(this, PreferencesHelper.PENDING_AUDIT_OUTCOMES);

            timeStarted = new Date();
        } else {
            // The audit may have been cancelled while a callback was still running; then nothing
            // is restored.
            if (missionAudit == null) {
                // Audit has been canceled and we are not aware of it (callback is still being made)
                return;
            }
            // Restore path: the same values come from the bundle, and modifiedOutput is looked up
            // again in the restored location by its saved id.
            planeScrollPosition = savedInstanceState.getInt(AuditMainActivity.EXTRA_SCROLL_POSITION, 0);
            auditLocation =
                    missionAudit.getLocation(savedInstanceState.getInt(Location.EXTRA_ID, -1));
            isAudited = auditLocation.isViewed();
            modifiedOutputId = savedInstanceState.getInt(EXTRA_OUTPUT_ID);
            modifiedOutput = auditLocation.getOutcomeById(modifiedOutputId);
            location = auditLocation.getAirplaneLocation();
            dictionary = missionAudit.getProcesses();

            // The saved start time replaces the current time, so the heads-up window is measured
            // from the first entry.
            timeStarted = new Date();
            timeStarted.setTime(savedInstanceState.getLong(EXTRA_TIME_STARTED));

            Log.d("AuditDefects", "Restored activity data");
        }
    }

    /**
     * Used to compute how many reported items are not viewed.
     * @return number of reported items of this location that are not viewed
     */
    private int computeNotViewedReportedItems() {
        int notViewedReportedItems = 0;

        // Returns 0 when the global service holds no reported items.
        ArrayList<ReportedMissionOtherItem> globalAuditReportedItems = GlobalAuditService.getInstance()
                .getReportedItems();

        if (globalAuditReportedItems == null) {
            return notViewedReportedItems;
        }

        for (ReportedMissionOtherItem reportedItem : GlobalAuditService.getInstance()
                .getReportedItems()) {
            // An item belongs here when its airplane item id equals the plane location's id; each
            // match is also added to reportedItems as a side effect.
            if (reportedItem.getAirplaneItemId() == location.getId()) {

                reportedItems.add(reportedItem);

                // Only items still in NotViewed status are counted, so e.g. three matches with one
                // NotViewed return 1.
                if (reportedItem.getApprovalStatus().equals(ReportedMissionOtherItem.AuditorApprovalStatus.NotViewed)) {
                    notViewedReportedItems++;
                }

            }
        }

        return notViewedReportedItems;
    }

    private void initSubmitButton() {
        submitButton = (Button)findViewById(R.id.submitAuditButton);


        // The left compound drawable (index 0) is bounded to a square of icon size minus padding,
        // e.g. 48 px minus 8 px gives 40x40; setCompoundDrawables applies those bounds as set.
        Drawable submitIconDrawable = submitButton.getCompoundDrawables()[0];

        // set icon dimensions
        int iconWidth = getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_size)
                - getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_padding);
        submitIconDrawable.setBounds(0, 0, iconWidth, iconWidth);
        submitButton.setCompoundDrawables(submitIconDrawable, null, null, null);

    }

    private void initGlobalResources() {
        container = (LinearLayout)findViewById(R.id.defectsContainer);
        scrollableContainer = (ScrollView)findViewById(R.id.defectsWrapper);
        scrollableContainer.setSmoothScrollingEnabled(true);

        loadingAnimation = (ImageView)findViewById(R.id.loadingAnimation);
        mainLayout = (LinearLayout)findViewById(R.id.audit_defects_main);
        outcomesContainer = findViewById(R.id.outcomesContainer);

        // Choice store and camera helper are created per screen instance.
        auditOutcomeDb = new AuditOutcomeDb(this);

        cameraUtils = new CameraUtil();
    }

    private void checkValidMissionAudit() {
        missionAudit = GlobalAuditService.getInstance().getAudit();

        if (missionAudit == null) {
            // After being canceled- audit will be null, and we might need to close this activity to prevent NPE's
            Intent intent = new Intent(AuditDefectsActivity.this, WorkActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }


    private void initFailedItemContainers() {
        // Three empty sorted maps, created before any path that reads or writes them.
        temporaryPhotoFailedOutputs = new TreeMap<>();
        temporaryCommentFailedOutputs = new TreeMap<>();
        temporaryBothFailedOutputs = new TreeMap<>();
    }


    private void handleNavigationListener() {
        // The toolbar up arrow behaves like back: handleSubmit(true) skips the unanswered check.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSubmit(true);
            }
        });
    }

    // Cached flag kept in step with submitButton's background by updateHasUnansweredOutcomes; it
    // starts false and is set by addAuditOutcomeView and checkCanSubmit.
    private boolean hasUnansweredOutcomes;

    //Used to enable/disable the events for Reject, Approve, N/A buttons clicks
    private Boolean eventsEnabled = false;

    @Override
    protected void onResume() {
        super.onResume();
        // The answer listeners check this flag, so taps are ignored until the first onResume; no
        // shown code sets it back to false.
        eventsEnabled = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // modifiedOutputId is written under the same key two lines later, so that later value is
        // the one restored.
        if (modifiedOutput != null) {
            outState.putInt(AuditDefectsActivity.EXTRA_OUTPUT_ID, modifiedOutput.getId());
        }
        // The plane location id lets initOrResume find the same location in the audit after
        // recreation.
        outState.putInt(Location.EXTRA_ID, auditLocation.getAirplaneLocation().getId());

        outState.putInt(EXTRA_OUTPUT_ID, modifiedOutputId);
        outState.putLong(EXTRA_TIME_STARTED, timeStarted.getTime());
        outState.putInt(AuditMainActivity.EXTRA_SCROLL_POSITION, planeScrollPosition);

        super.onSaveInstanceState(outState);
    }

    // Scroll position of the plane screen, passed back to AuditMainActivity so it can return to
    // the same place.
    private int planeScrollPosition;

    @Override
    protected void onStop() {
        super.onStop();

        // The receiver stops listening on stop; results arriving meanwhile are not handled by it,
        // and onNewIntent reads the pending id state instead.
        stopListeningForUpdateResult();
        if (warning != null) {
            // Drops a pending auto-hide of the heads-up.
            warning.removeCallbacks(hideWarningRunnable);
        }
    }

    @Override
    public void onBackPressed() {
        // Back submits without the unanswered check, so undecided outcomes do not block leaving.
        handleSubmit(true);
    }

    private void handleSubmit(boolean onBackPressed) {

        // The submit button with unanswered outcomes scrolls to the first one; the flag is checked
        // again because scrollToFirstUnansweredOutcome clears it when no unanswered view is left,
        // letting submission go on.
        if (!onBackPressed && hasUnansweredOutcomes) {

            scrollToFirstUnansweredOutcome();

            // check again in case we do not have any outcomes
            if (hasUnansweredOutcomes) {
                return;
            }
        }

        // Leaving is allowed only when all three failed maps are empty; otherwise an alert names
        // the outcomes still missing a photo or comment.
        if (temporaryPhotoFailedOutputs.isEmpty() &&
                temporaryCommentFailedOutputs.isEmpty() && temporaryBothFailedOutputs.isEmpty()) {

            // Only the DefaultInitialValue preselection mode passes undecided outcomes before
            // returning to the audit main screen.
            if (missionAudit.outcomePreselectionMode() ==
                    MissionAudit.AuditOutcomePreselectionMode.DefaultInitialValue) {
                // Pass every outcome that hasn't been decided on yet
                submitToPass();
            }

            returnToAuditMain();
        } else {
            handleAlertMessages();
        }


    }

    /**
     * On submit button pressed, we will scroll to the first unanswered(no approve state assigned) outcome.
     * Function improved to know the position of the outcome
     * so it accounts dynamic ceiling for the Planes Row Module.
     */
    private void scrollToFirstUnansweredOutcome() {
        // No unanswered view left: the flag is cleared and nothing scrolls.
        final AuditOutcomeView firstUnansweredOutcome = getFirstUnansweredOutcome();
        if (firstUnansweredOutcome == null) {
            updateHasUnansweredOutcomes(false);
            return;
        }

        //This will store the position of the first None(unanswered outcome) relative to the top of the scrollable view
        final int[] modulePosition = new int[]{0};

        //Store the view of the first unanswered outcome
        View firstOutcomeView = firstUnansweredOutcome;

        //Variable used to search recursively for a parent that is instance of our target class by setting up to the desired parent class
        MissionScoreCardDetailsModule targetView = null;
        // Walks up the view tree to the enclosing module, whose top gives the offset inside the
        // scroll content.
        ViewParent parent = firstOutcomeView.getParent();

        while (parent != null) {
            if (parent instanceof MissionScoreCardDetailsModule) {
                targetView = (MissionScoreCardDetailsModule)parent;
                break;
            }
            parent = parent.getParent();
        }

        // Without a module ancestor nothing scrolls.
        if (targetView != null) {
           //Store the top available from the parent for the first unanswered outcome
            int top = targetView.getTop();

            //get the top unanswered outcomes from within the parent
            int firstUnansweredOutcomePosition = firstUnansweredOutcome.getTop();

            //Get the height of this scrollable container... in order to correctly align the outcome
            Rect scrollableLand = new Rect();
            // getHitRect gives the scroll view's bounds in its parent; its height is taken as the
            // visible height.
            scrollableContainer.getHitRect(scrollableLand);

           //Store the position of this unanswered outcome in relation to the scrollable top
            modulePosition[0] = top + firstUnansweredOutcomePosition;

           //Now, for the positioning, check if the position of the unaswered is located in the top half of the screen
            int modulusPositionInsideOurVisibleScrollableContainer = modulePosition[0] % scrollableLand.height();


            // Example: module top 900 plus outcome top 200 gives 1100, visible height 800 leaves
            // 300, half the outcome height 200 is 100; 300 is not below 100 and 500 fits in 800,
            // so 1100 is used. A remainder of 50 instead subtracts 50.
            if (modulusPositionInsideOurVisibleScrollableContainer<firstUnansweredOutcome.getHeight()/2){

                //if the position in the screen is in the top half of the screen, then scroll a deeper by half the height to allow it to fit
                int heightCompensation = firstUnansweredOutcome.getHeight()/2-modulusPositionInsideOurVisibleScrollableContainer;
                modulePosition[0] = modulePosition[0]  - heightCompensation;

            }else if (modulusPositionInsideOurVisibleScrollableContainer + firstUnansweredOutcome.getHeight()>scrollableLand.height()){

                //if the position in the screen is in the bottom half of the screen, then scroll a bit higher by half the height to allow it to fit in the middle
                int heightCompensation = firstUnansweredOutcome.getHeight()/2;
                // When the outcome would run past the visible bottom, the target is raised by half
                // the outcome height, e.g. height 200 lowers the target by 100.
                modulePosition[0] = modulePosition[0]  - heightCompensation;

            }

            // make sure we don't scroll past the top of the view
            if (modulePosition[0] < 0) {
                // Clamps the target so the scroll never goes above the top of the content.
                modulePosition[0] = 0;
            }

            //Animate the scrolling!
            scrollableContainer.smoothScrollTo(0, modulePosition[0]);
        }
    }

    private void handleAlertMessages() {
        AuditFailedOutputTemporary[] photoFailedOutputs =
                new AuditFailedOutputTemporary[temporaryPhotoFailedOutputs.size()];
        // The arrays are filled in ascending outcome id order, so index 0 is the lowest id and its
        // saved scroll offsets are used for the alert.
        photoFailedOutputs = temporaryPhotoFailedOutputs.values().toArray(photoFailedOutputs);

        AuditFailedOutputTemporary[] commentFailedOutputs =
                new AuditFailedOutputTemporary[temporaryCommentFailedOutputs.size()];
        commentFailedOutputs = temporaryCommentFailedOutputs.values().toArray(commentFailedOutputs);

        AuditFailedOutputTemporary[] bothFailedOutputs =
                new AuditFailedOutputTemporary[temporaryBothFailedOutputs.size()];
        bothFailedOutputs = temporaryBothFailedOutputs.values().toArray(bothFailedOutputs);

        // first we check the pass-for audit level comment / photo requirements
        if (missionAudit.isPhotoRequiredFailedOutcome() && missionAudit.isCommentRequiredFailedOutcome() && bothFailedOutputs.length != 0) {
            // handle both photo and comment alerts at the same time
            showFailedOutcomeAlert(getString(R.string.audit_outcome_comment_required_at_audit_level_both),
                    "",
                    bothFailedOutputs[0].getxPosition(), bothFailedOutputs[0].getyPosition());
            return;
        } else if (missionAudit.isPhotoRequiredFailedOutcome() && photoFailedOutputs.length != 0) {
            // Audit-wide requirements come first, in the order both, photo, comment; each shows a
            // fixed message with an empty name, so showFailedOutcomeAlert shows it without
            // formatting.
            showFailedOutcomeAlert(getString(R.string.audit_outcome_photo_required_at_audit_level),
                    "",
                    photoFailedOutputs[0].getxPosition(), photoFailedOutputs[0].getyPosition());
            return;
        } else if (missionAudit.isCommentRequiredFailedOutcome() && commentFailedOutputs.length != 0) {
            showFailedOutcomeAlert(getString(R.string.audit_outcome_comment_required_at_audit_level),
                    "", commentFailedOutputs[0].getxPosition(), commentFailedOutputs[0].getyPosition());
            return;
        }

        // if not required to add both, comment or photo at the audit level, we consider the new requirements to be saved as
        // implemented for each individual outcome.

        int selectedOptionForAlert;
        // Per-outcome fallback picks the both map first, then photo, then comment.
        if (!temporaryBothFailedOutputs.isEmpty()) {
            selectedOptionForAlert = MISSING_BOTH_COMMENT_PHOTO;
        } else if (!temporaryPhotoFailedOutputs.isEmpty()) {
            selectedOptionForAlert = MISSING_PHOTO;
        } else if (!temporaryCommentFailedOutputs.isEmpty()) {
            selectedOptionForAlert = MISSING_COMMENT;
        } else {
            // -1 means all maps are empty, which handleSubmit never lets through; it ends in the
            // default log.
            selectedOptionForAlert = -1;
        }

        switch (selectedOptionForAlert) {
            case MISSING_COMMENT:
                // Several entries use the plural message with all names joined, e.g. "Seat, Tray";
                // one entry uses the singular message with its own name.
                if (temporaryCommentFailedOutputs.size() > 1) {
                    showFailedOutcomeAlert(getString(R.string.audit_comment_outcomes_fail_message),
                            getFailedOutcomeNames(commentFailedOutputs),
                            commentFailedOutputs[0].getxPosition(), commentFailedOutputs[0].getyPosition());
                } else {
                    showFailedOutcomeAlert(getString(R.string.audit_comment_outcome_fail_message),
                            commentFailedOutputs[0].getOutcomeName(), commentFailedOutputs[0].getxPosition(),
                            commentFailedOutputs[0].getyPosition());
                }
                break;
            case MISSING_PHOTO:
                if (temporaryPhotoFailedOutputs.size() > 1) {
                    showFailedOutcomeAlert(getString(R.string.audit_photos_outcomes_fail_message),
                            getFailedOutcomeNames(photoFailedOutputs),
                            photoFailedOutputs[0].getxPosition(), photoFailedOutputs[0].getyPosition());
                } else {
                    showFailedOutcomeAlert(getString(R.string.audit_photos_outcome_fail_message),
                            photoFailedOutputs[0].getOutcomeName(), photoFailedOutputs[0].getxPosition(),
                            photoFailedOutputs[0].getyPosition());
                }
                break;
            case MISSING_BOTH_COMMENT_PHOTO:
                if (temporaryBothFailedOutputs.size() > 1) {
                    showFailedOutcomeAlert(getString(R.string.audit_comment_photo_outcomes_fail_message),
                            getFailedOutcomeNames(bothFailedOutputs),
                            bothFailedOutputs[0].getxPosition(), bothFailedOutputs[0].getyPosition());
                } else {
                    showFailedOutcomeAlert(getString(R.string.audit_comment_photo_outcome_fail_message),
                            bothFailedOutputs[0].getOutcomeName(), bothFailedOutputs[0].getxPosition(),
                            bothFailedOutputs[0].getyPosition());
                }
                break;
            default:
                CyririoErrorHelper.logMessage("Illegal argument");
        }


    }

    /**
     * function used to display the alert (default message 2 parameters replaceable)
     *
     * @param message
     * @param failedOutcomeName
     */
    private void showFailedOutcomeAlert(final String message, String failedOutcomeName, final int xPosition, final int yPosition) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A non-empty name is put into the message with String.format; an empty one shows the
        // message as it is.
        builder.setMessage(failedOutcomeName.length() != 0 ? String.format(message, failedOutcomeName) :
                message)
                .setNeutralButton(getString(R.string.audit_outcome_default_na_OK_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK scrolls back to the offsets saved when the outcome was marked, e.g. y
                        // 640 puts the content where it was when the photo screen opened.
                        scrollableContainer.scrollTo(xPosition, yPosition);
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    public String getScreenTag() {
        return TAG;
    }


    private void showWarningSmooth() {
        warning.setVisibility(View.VISIBLE);

        Animation growInAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
        growInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The hide button appears only after the grow animation ends.
                hideWarning.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // setAnimation lets the animation start when the view next draws; the auto-hide is posted
        // for ten seconds later.
        warning.setAnimation(growInAnimation);
        warning.postDelayed(hideWarningRunnable, HEADS_UP_DISPLAY_TIME);
    }

    private void hideWarningSmooth() {

        // Hides both views at once, with no animation.
        hideWarning.setVisibility(View.GONE);
        warning.setVisibility(View.GONE);
    }


    private void showReportedItemsDialog() {

        Intent intent = new Intent(this, ReportedItemsActivity.class);
        // The whole location goes to the reported-items screen; its OK result is handled under
        // REPORTED_ITEMS_REQUEST_CODE.
        intent.putExtra(EXTRA_AUDIT_LOCATION, auditLocation);
        startActivityForResult(intent, REPORTED_ITEMS_REQUEST_CODE);
    }

    public void onSubmitClicked(View view) {
        // Public View-argument handler of the shape used by a layout onClick attribute; unlike
        // back it enforces the unanswered check.
        handleSubmit(false);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate; if populate has built the views, each is re-rendered from its
        // tagged output and modifiedOutputView is re-linked by id. Outcomes still waiting for the
        // mark call only log a message.
        if (outcomeViews != null) {
            for (AuditOutcomeView outcomeView : outcomeViews) {
                AuditOutput output = (AuditOutput)outcomeView.getTag();

                if (output.isModified()) {
                    setSelectedAnswer(output, outcomeView);
                } else {
                    setSelectedAnswer(output, outcomeView);
                }

                if (modifiedOutput != null && output.getId() == modifiedOutput.getId()) {
                    modifiedOutputView = outcomeView;
                }
            }
        } else {
            CyririoErrorHelper.logMessage(TAG, "No outcomes in onRestoreInstanceState()");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent below return the new extras.
        setIntent(intent);

        // The id comes from the output last acted on before the other screen opened.
        modifiedOutputId = modifiedOutput.getId();

        // Return from photo accept activity
        try {
            // If the queue holds a state for that id the receiver is registered, and a Failed or
            // Success state is applied at once through handleUpdateResult; any other state waits
            // for the broadcast.
            if (PendingIdQueue.getPendingIdState(this, modifiedOutputId, PreferencesHelper.PENDING_AUDIT_OUTCOMES) != null) {
                startListeningForUpdateResult();
                switch (PendingIdQueue.getPendingIdState(this, modifiedOutputId, PreferencesHelper.PENDING_AUDIT_OUTCOMES)) {
                    case Failed:
                        handleUpdateResult(false, modifiedOutputId);
                        break;
                    case Success:
                        handleUpdateResult(true, modifiedOutputId);
                        break;
                }
            }
        } catch (ApplicationException e) {
            CyririoErrorHelper.logException(TAG, "Failed to check for pending outcome id", e);
        }

        // Update the photo flag of the modified outcome's view
        for (int i = 0; i < outcomeViews.size(); i++) {
            if (((AuditOutput)outcomeViews.get(i).getTag()).getId() == modifiedOutput.getId()) {
                modifiedOutput.setHasPhoto(getIntent().getBooleanExtra("hasPhoto", false));
                outcomeViews.get(i).setTag(modifiedOutput);
            }
        }

        handleMissingRequiredPhotoOrComment(intent);

    }

    /**
     * CALLBACK FOR KEEP IN MEMORY USAGE
     */
    private void handleMissingRequiredPhotoOrComment(Intent intent) {
        // -1 when the option is absent, which goes to the default branch.
        int optionValue = intent.getIntExtra(KEEP_IN_MEMORY_OPTION, -1);
        switch (optionValue) {
            case MISSING_BOTH_COMMENT_PHOTO:
                if (intent.getBooleanExtra(SHOULD_BE_KEEP_IN_MEMORY_BOTH, false)) {
                    // The record is read from the intent and stored under its outcome id; a false
                    // flag removes that id and clears auditFailedOutputTemporary.
                    temporaryBothFailedOutputs.put(((AuditFailedOutputTemporary)intent.
                                    getSerializableExtra(FAILED_OUTPUT_INFORMATION_BOTH)).getOutcomeId(),
                            (AuditFailedOutputTemporary)intent.getSerializableExtra(FAILED_OUTPUT_INFORMATION_BOTH));
                } else {
                    temporaryBothFailedOutputs.remove(((AuditFailedOutputTemporary)intent.
                            getSerializableExtra(FAILED_OUTPUT_INFORMATION_BOTH)).getOutcomeId());
                    auditFailedOutputTemporary = null;
                }
                break;
            case MISSING_COMMENT:
                if (intent.getBooleanExtra(SHOULD_BE_KEEP_IN_MEMORY_COMMENT, false)) {
                    int outputIdComment = ((AuditFailedOutputTemporary)intent.
                            getSerializableExtra(FAILED_OUTPUT_INFORMATION_COMMENT))
                            .getOutcomeId();
                    // An id moved to the comment map leaves the both and photo maps, so it is
                    // reported under one kind only.
                    temporaryBothFailedOutputs.remove(outputIdComment);
                    temporaryPhotoFailedOutputs.remove(outputIdComment);
                    temporaryCommentFailedOutputs.put(outputIdComment, (AuditFailedOutputTemporary)intent.
                            getSerializableExtra(FAILED_OUTPUT_INFORMATION_COMMENT));
                } else {
                    temporaryCommentFailedOutputs.remove(((AuditFailedOutputTemporary)intent.
                            getSerializableExtra(FAILED_OUTPUT_INFORMATION_COMMENT)).getOutcomeId());
                    auditFailedOutputTemporary = null;
                }
                break;
            case MISSING_PHOTO:
                if (intent.getBooleanExtra(SHOULD_BE_KEEP_IN_MEMORY_PHOTO, false)) {
                    int outputIdPhoto = ((AuditFailedOutputTemporary)intent.
                            getSerializableExtra(FAILED_OUTPUT_INFORMATION_PHOTO))
                            .getOutcomeId();
                    // Same move for the photo map: the id leaves the both and comment maps first.
                    temporaryBothFailedOutputs.remove(outputIdPhoto);
                    temporaryCommentFailedOutputs.remove(outputIdPhoto);
                    temporaryPhotoFailedOutputs.put(outputIdPhoto, (AuditFailedOutputTemporary)intent.
                            getSerializableExtra(FAILED_OUTPUT_INFORMATION_PHOTO));
                } else {
                    temporaryPhotoFailedOutputs.remove(((AuditFailedOutputTemporary)intent.
                            getSerializableExtra(FAILED_OUTPUT_INFORMATION_PHOTO)).getOutcomeId());
                    auditFailedOutputTemporary = null;
                }
                break;
            default:
                // Without a valid option, a returned record is removed from all three maps; the
                // "Illegal argument" message is logged either way.
                if (intent.getSerializableExtra(FAILED_OUTPUT_INFORMATION) != null) {
                    removeOutcomeFromFailedContainers(((AuditFailedOutputTemporary)intent.
                            getSerializableExtra(FAILED_OUTPUT_INFORMATION))
                            .getOutcomeId());
                }
                CyririoErrorHelper.logMessage("Illegal argument");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Exception exception;

        switch (requestCode) {
            // Photo sequence result: cancelled sends the update for modifiedOutput as it is, OK
            // opens the photo screen after the permission check.
            case CameraUtil.REQUEST_CODE_PHOTO:
                // Result of the photo sequence
                switch (resultCode) {
                    case RESULT_CANCELED:
                        try {
                            startUpdateOperation(modifiedOutput);
                            startListeningForUpdateResult();
                        } catch (Exception e) {
                            exception = e;
                            CyririoErrorHelper.logException(exception);

                            // On failure the stack trace is shown in a toast and the photo
                            // sequence is started again.
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            e.printStackTrace(pw);
                            String sStackTrace = sw.toString(); // stack trace as a string
                            pw.close();
                            Toast.makeText(this, "Error getting image result: " + sStackTrace,
                                    Toast.LENGTH_LONG).show();

                            cameraUtils.startPhotoSequence(this);
                        }
                        break;
                    case RESULT_OK:
                        try {
                            startTakePhotoActivity();
                        } catch (Exception e) {
                            exception = e;
                            CyririoErrorHelper.logException(exception);

                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            e.printStackTrace(pw);
                            String sStackTrace = sw.toString(); // stack trace as a string
                            pw.close();
                            Toast.makeText(this, "Error getting image result: " + sStackTrace,
                                    Toast.LENGTH_LONG).show();

                            cameraUtils.startPhotoSequence(this);
                        }
                        break;
                }
                break;
            case FROM_ACCEPT_PHOTO:
                // Whatever the accept-photo result, the unanswered state and submit background are
                // recomputed.
                checkCanSubmit();
                break;
            case REPORTED_ITEMS_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // User has viewed reported items- make call to update them to "Approved"
                    ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {

                            super.onReceiveResult(resultCode, resultData);
                            switch (resultCode) {
                                case BackgroundOperationService.RESULT_OK:
                                    // Reported item has been marked as viewed
                                    // Update gAudit service's reported items.
                                    for (ReportedMissionOtherItem reportedItem : GlobalAuditService
                                            .getInstance().getReportedItems()) {
                                        // On success every global reported item of this location
                                        // is set to Approved, so a later count finds none
                                        // NotViewed.
                                        if (reportedItem.getAirplaneItemId() ==
                                                location.getId()) {
                                            reportedItem
                                                    .setApprovalStatus(ReportedMissionOtherItem.AuditorApprovalStatus.Approved);
                                        }
                                    }
                                    Toast.makeText(AuditDefectsActivity.this,
                                            getString(
                                                    R.string.audit_reported_items_acknowledge),
                                            Toast.LENGTH_SHORT).show();
                                    break;
                                case BackgroundOperationService.RESULT_ERROR:
                                    // Reported item approval failed
                                    AsyncRequestException exception =
                                            (AsyncRequestException)resultData
                                                    .getSerializable(
                                                            BackgroundOperationService.EXTRA_REASON);
                                    // A failure with a reason extra is logged and shown as a
                                    // toast; without one nothing is shown.
                                    if (exception != null) {
                                        CyririoErrorHelper.logAsyncRequestExceptionAndDisplayToast(
                                                exception, AuditDefectsActivity.this);
                                    }
                                    break;
                            }
                        }
                    };

                    // The service gets the audit id, the Approved status ordinal, the ids of this
                    // location's reported items and the receiver.
                    Bundle args = new Bundle();
                    args.putInt(
                            MissionAudit.EXTRA_ID,
                            GlobalAuditService.getInstance().getAudit().getId());
                    args.putInt(
                            ReportedMissionOtherItem.EXTRA_APPROVAL_STATUS_ORDINAL,
                            ReportedMissionOtherItem.AuditorApprovalStatus.Approved
                                    .ordinal());

                    ArrayList<Integer> reportedItemIds = new ArrayList<>(reportedItems.size());
                    for (ReportedMissionOtherItem reportedItem : reportedItems) {
                        reportedItemIds.add(reportedItem.getId());
                    }
                    args.putIntegerArrayList(REPORTED_ITEMS, reportedItemIds);
                    args.putParcelable(EXTRA_RESULT_RECEIVER, resultReceiver);

                    Intent serviceIntent = BackgroundOperationService
                            .createIntent(getApplicationContext(),
                                    BackgroundOperationService.BackgroundOperationType.SetReportedItemApproval,
                                    args, true);
                    startService(serviceIntent);

                    // After acknowledging, the heads-up is shown for the usual ten seconds.
                    showWarningSmooth();

                }
                break;
        }
    }

    private Boolean getEventsEnabled() {
        return eventsEnabled;
    }


    private void populate(Location location) {

        // Processes are sorted in place before the views are built, so module order follows their
        // natural order.
        Collections.sort(location.getProcesses());
        outcomeViews = new ArrayList<>(location.getProcesses().size());


        for (ProcessAuditOutputs processOutputs : location.getProcesses()) {
            // Each process gets a module titled with its activity's name, filled with one view per
            // output, and is added to container after its items.
            final Activity auditActivity = getActivity(processOutputs.getActivityId());
            MissionScoreCardDetailsModule moduleCategory = addOutcomeCategory(auditActivity.getName());
            for (AuditOutput output : processOutputs.getOutputs()) {

                final StandardAuditOutput standardAuditOutput =
                        auditActivity.getStandardOutput(output.getOutcomeId());
                addAuditOutcomeView(moduleCategory, output, standardAuditOutput,
                        auditActivity);
            }

            container.addView(moduleCategory);
        }

    }


    private void submitToPass() {
        // Same sort as populate, so outputs are visited in display order.
        Collections.sort(auditLocation.getProcesses());

        for (ProcessAuditOutputs category : auditLocation.getProcesses()) {

            for (AuditOutput output : category.getOutputs()) {

                // Undecided means unmodified and without a value; each such output is approved,
                // which starts one update per outcome. Decided outputs only get a stored choice
                // while the location was not viewed at entry.
                if (!output.isModified() && output.getOutputValue() == null) {
                    // Each outcome that hasn't been decided on yet is "Pass"-ed.
                    approveOutcome(output);
                } else if (!isAudited) {
                    // Location hasn't been audited yet, record the choice for this outcome
                    auditOutcomeDb.addUserChoice(
                            new AuditOutcomeUserChoice(missionAudit.getId(),
                                    output.getOutcomeId(), null, true));
                }
            }
        }
    }


    private MissionScoreCardDetailsModule addOutcomeCategory(String categoryName) {
        MissionScoreCardDetailsModule moduleCategory = new MissionScoreCardDetailsModule(this, null);
        moduleCategory.setModuleLabel(categoryName);

        LinearLayout.LayoutParams printingLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each module is full width with a top gap between modules.
        printingLayout.topMargin =
                getResources().getDimensionPixelOffset(R.dimen.auditDefectsVerticalGap);

        moduleCategory.setLayoutParams(printingLayout);

        return moduleCategory;
    }

    private AuditOutcomeView addAuditOutcomeView(MissionScoreCardDetailsModule moduleCategory,
                                                 final AuditOutput output,
                                                 StandardAuditOutput standardAuditOutput,
                                                 final Activity auditActivity) {
        AuditOutcomeView outcome = new AuditOutcomeView(this, null);
        outcome.setOutcomeName(standardAuditOutput.getName());

        // Task type, mission type and outcome data are built once per view for the read-only
        // details screen opened on tap.
        final TaskType currentTaskType = new TaskType();
        currentTaskType.name = auditActivity.getName();
        currentTaskType.setDescription(auditActivity.getDescription());
        currentTaskType.setId(auditActivity.getId());
        final MissionType missionType = new MissionType();
        missionType.name = GlobalAuditService.getInstance().getAudit().getMissionType()
                .getName();
        missionType.setId(GlobalAuditService.getInstance().getAudit().getMissionType().getId());
        final TaskOutcomeData outcomeData = new TaskOutcomeData();
        outcomeData.setId(standardAuditOutput.getId());
        outcomeData.setDescription(standardAuditOutput.getDescription());
        outcomeData.setName(standardAuditOutput.getName());

        outcome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed outcome opens the accept-photo screen without a new picture; any other
                // opens read-only details with the footer-disabling extra.
                if (output.isAuditedFailed()) {
                    openOutcomeDetails((AuditOutcomeView)v, auditActivity);
                } else {
                    Intent intent =
                            new Intent(AuditDefectsActivity.this, OutcomeDetailsActivity.class);
                    intent.putExtra(OutcomeDetailsActivity.RESOURCE_TYPE, OutcomeDetailsActivity.PROCESS);
                    intent.putExtra(OutcomeDetailsActivity.TASK_RESOURCE_DATA, outcomeData);
                    intent.putExtra(TasksActivity.TASK_TYPE_KEY, currentTaskType);
                    intent.putExtra(TasksActivity.MISSION_TYPE_KEY, missionType);
                    intent.putExtra(TasksActivity.AIRLINE_KEY,
                            GlobalAuditService.getInstance().getAudit().getAirplaneConfiguration().getAirline());
                    intent.putExtra(TasksActivity.AIRPLANE_CONFIG_ID,
                            GlobalAuditService.getInstance().getAudit().getAirplaneConfiguration());
                    intent.putExtra(AuditDefectsActivity.EXTRA_DEFECT_SOURCE,
                            AuditDefectsActivity.EXTRA_DEFECT_SOURCE_EFFECT);
                    startActivity(intent);
                }
            }
        });

        outcome.setOutcomeDescription(standardAuditOutput.getDescription());
        outcome.setTag(output);
        // Approve, reject and N/A taps are ignored until onResume; the photo action is not gated.
        outcome.setOnOutputRejectedListener(new OnOutputModifiedListener() {
            @Override
            public void OnOutputRejected(View rejectedOutcomeView) {
                if (getEventsEnabled()) {
                    beginRejectSequence((AuditOutcomeView)rejectedOutcomeView, auditActivity);
                }
            }

            @Override
            public void OnOutputApproved(View approvedOutcomeView) {
                if (getEventsEnabled()) {
                    beginApproveSequence((AuditOutcomeView)approvedOutcomeView);
                }
            }

            @Override
            public void OnOutputUnaudited(View unauditedOutcomeView) {
                if (getEventsEnabled()) {
                    beginUnauditSequence((AuditOutcomeView)unauditedOutcomeView, auditActivity);
                }
            }

            @Override
            public void onOutputPhoto(View modifiedOutcomeView) {
                modifiedOutputView = (AuditOutcomeView)modifiedOutcomeView;
                modifiedOutput = (AuditOutput)modifiedOutcomeView.getTag();
                modifiedOutputId = modifiedOutput.getId();

                // Keep the outcome passed when a photo is added to an approved outcome
                if (modifiedOutputView.getDefectApprovedButton().isActivated()) {
                    modifiedOutput.setTempOutputValue(OutputValueEnum.PASS.getValue());

                    modifiedOutput.setModified(true);
                    auditLocation.getOutcomeById(modifiedOutputId)
                            .setTempOutputValue(OutputValueEnum.PASS.getValue());
                }

                // The required-photo and required-comment flags are true only for an outcome
                // already failed and requiring them, by outcome or audit rule.
                auditFailedOutputTemporary = new AuditFailedOutputTemporary(
                        modifiedOutput.getId(),
                        scrollableContainer.getScrollX(),
                        scrollableContainer.getScrollY(),
                        auditActivity.getStandardOutput(modifiedOutput.getOutcomeId()).getName(),
                        modifiedOutput.getOutcomeId(),
                        // options for special alert
                        modifiedOutput.isAuditedFailed() &&
                                (auditActivity.getStandardOutput(
                                        modifiedOutput.getOutcomeId()).isPhotoRequiredFailed()
                                        || missionAudit.isPhotoRequiredFailedOutcome()),
                        modifiedOutput.isAuditedFailed() &&
                                (auditActivity.getStandardOutput(
                                        modifiedOutput.getOutcomeId()).isCommentRequiredFailed()
                                        || missionAudit.isCommentRequiredFailedOutcome())
                );
                startAcceptPhotoActivity(false);
            }
        });

        // A stored, submitted choice that is true on a location not viewed at entry forces N/A and
        // replays the N/A sequence, which sends an update; every other case renders from the
        // output's value.
        if (auditOutcomeDb.isAlreadyAChoice(missionAudit.getId(),
                output.getOutcomeId()) && auditOutcomeDb.
                getUserChoice(missionAudit.getId(),
                        output.getOutcomeId()).wasSubmitted()) {
            if (auditOutcomeDb.getUserChoice(missionAudit.getId(),
                    output.getOutcomeId()).getUserChoice() && !isAudited) {
                output.setOutputValue(OutputValueEnum.NA.getValue());
                outcome.setApprovalState(AuditOutcomeView.ApprovalState.NA);
                beginUnauditSequence(outcome, auditActivity);
            } else {
                setSelectedAnswer(output, outcome);
            }
        } else {
            setSelectedAnswer(output, outcome);
        }

        outcome.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

        moduleCategory.addItem(outcome, true);
        outcomeViews.add(outcome);
        // One unanswered view is enough to mark the screen as having unanswered outcomes.
        if (outcome.getApprovalState() == AuditOutcomeView.ApprovalState.None) {
            // There is at least one unanswered outcome
            updateHasUnansweredOutcomes(true);
        }

        return outcome;
    }

    private boolean checkCanSubmit() {
        // Recomputes the flag from outcomeViews and returns true when no view is unanswered.
        if (getFirstUnansweredOutcome() != null) {
            updateHasUnansweredOutcomes(true);
            return false;
        } else {
            updateHasUnansweredOutcomes(false);
            return true;
        }
    }

    /**
     * Updates the unanswered state and the submit button background.
     *
     * @param newValue whether there are unanswered outcomes
     */
    private void updateHasUnansweredOutcomes(boolean newValue) {
        // Returning early avoids reloading the background drawable when nothing changes.
        if (hasUnansweredOutcomes == newValue) {
            // state isn't changing
            return;
        }

        hasUnansweredOutcomes = newValue;
        if (hasUnansweredOutcomes) {
            // The light background marks submit as blocked by unanswered outcomes; the normal one
            // marks it ready.
            submitButton.setBackground(
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.conversation_send_button_bkg_light));
        } else {
            submitButton.setBackground(
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.conversation_send_button_bkg));
        }
    }

    /**
     * Look for an outcome that doesn't have an approval state.
     *
     * @return the first unanswered outcome view, or null if there is none
     */
    private AuditOutcomeView getFirstUnansweredOutcome() {
        // The first in display order wins, so the earliest module is scrolled to first.
        for (AuditOutcomeView outcome : outcomeViews) {
            if (outcome.getApprovalState() == AuditOutcomeView.ApprovalState.None) {
                return outcome;
            }
        }

        // No unanswered outcomes found.
        return null;
    }

    private void setSelectedAnswer(AuditOutput output, AuditOutcomeView outcome) {

        // For an unanswered output the preselection mode decides: None leaves it blank,
        // ExactOutcomeInitialValue writes the audit default into the output or N/A when there is
        // none, other modes keep the value.
        if (!output.isAnswered()) {
            if (missionAudit.outcomePreselectionMode() == MissionAudit.AuditOutcomePreselectionMode.None) {
                // do nothing! No answer is selected.
                outcome.setApprovalState(AuditOutcomeView.ApprovalState.None);
                return;
            } else if (missionAudit.outcomePreselectionMode() ==
                    MissionAudit.AuditOutcomePreselectionMode.ExactOutcomeInitialValue) {
                if (missionAudit.defaultOutcomeValue() == null) {
                    output.setOutputValue(OutputValueEnum.NA.getValue());
                    outcome.setApprovalState(AuditOutcomeView.ApprovalState.NA);
                    return;
                } else {
                    output.setOutputValue(missionAudit.defaultOutcomeValue().getValue());
                }
            }

        }

        Integer value = output.getOutputValue();
        // A null value is shown as Approved, e.g. an undecided output in DefaultInitialValue mode.
        if (value == null) {
            outcome.setApprovalState(AuditOutcomeView.ApprovalState.Approved);
            return;
        }

        // PASS shows Approved, FAIL Rejected and NA NA; any other value only logs a warning.
        OutputValueEnum optionSelected = OutputValueEnum.obtainValue(value);
        switch (optionSelected) {
            case PASS:
                outcome.setApprovalState(AuditOutcomeView.ApprovalState.Approved);
                break;
            case FAIL:
                outcome.setApprovalState(AuditOutcomeView.ApprovalState.Rejected);
                break;
            case NA:
                outcome.setApprovalState(AuditOutcomeView.ApprovalState.NA);
                break;
            default:
                Log.w(TAG, "invalid argument");
        }
    }

    private void beginApproveSequence(AuditOutcomeView outcome) {
        modifiedOutputView = outcome;
        modifiedOutput = (AuditOutput)modifiedOutputView.getTag();
        modifiedOutputId = modifiedOutput.getId();

        // The location's copy gets the PASS temp value and modified flag; approveOutcome then sets
        // them on the tagged output and sends the update.
        auditLocation.getOutcomeById(modifiedOutputId)
                .setTempOutputValue(OutputValueEnum.PASS.getValue());
        auditLocation.getOutcomeById(modifiedOutputId).setModified(true);

        // Pending stays until handleUpdateResult re-renders from the saved or reset value.
        modifiedOutputView.setApprovalState(AuditOutcomeView.ApprovalState.Pending);

        // Approving clears the outcome from every failed map, so it no longer blocks submission.
        removeOutcomeFromFailedContainers(modifiedOutput.getOutcomeId());
        approveOutcome(modifiedOutput);
        startListeningForUpdateResult();

        checkCanSubmit();
    }

    /**
     * Main Function to remove failed outcomes
     *
     * @param outcomeId
     */
    private void removeOutcomeFromFailedContainers(int outcomeId) {
        temporaryPhotoFailedOutputs.remove(outcomeId);
        temporaryCommentFailedOutputs.remove(outcomeId);
        temporaryBothFailedOutputs.remove(outcomeId);
    }

    private void approveOutcome(AuditOutput output) {
        output.setTempOutputValue(OutputValueEnum.PASS.getValue());
        output.setModified(true);
        // Records the choice with a null user choice and submitted true, then sends the update.
        auditOutcomeDb.addUserChoice(
                new AuditOutcomeUserChoice(missionAudit.getId(),
                        output.getOutcomeId(), null, true));
        startUpdateOperation(output);
    }

    private void beginRejectSequence(final AuditOutcomeView outcome, final Activity auditActivity) {

        modifiedOutputView = outcome;
        modifiedOutput = (AuditOutput)outcome.getTag();
        modifiedOutputId = modifiedOutput.getId();

        // FAIL is set as a temporary value on both copies and the choice is recorded before the
        // required photo and comment are checked.
        modifiedOutput.setModified(true);
        // We temporarily set the output to be failed, as a sequence of actions will follow
        modifiedOutput.setTempOutputValue(OutputValueEnum.FAIL.getValue());
        modifiedOutputView.setApprovalState(AuditOutcomeView.ApprovalState.Pending);

        auditLocation.getOutcomeById(modifiedOutputId)
                .setTempOutputValue(OutputValueEnum.FAIL.getValue());
        auditLocation.getOutcomeById(modifiedOutputId).setModified(true);

        auditOutcomeDb.addUserChoice(new AuditOutcomeUserChoice(missionAudit.getId(),
                modifiedOutput.getOutcomeId(), null, true));


        // Photo required: photo present but comment required and missing opens the accept screen
        // without camera; no photo goes to the camera after the permission check; photo present
        // and no comment needed falls to the comment check.
        if (auditActivity.getStandardOutput(modifiedOutput.getOutcomeId()).isPhotoRequiredFailed()
                || missionAudit.isPhotoRequiredFailedOutcome()) {
            // A photo is required for a failed outcome
            initTemporaryFailedObject(auditActivity);

            if (modifiedOutput.hasPhoto() &&
                    (auditActivity.getStandardOutput(modifiedOutput.getOutcomeId()).isCommentRequiredFailed() ||
                            missionAudit.isCommentRequiredFailedOutcome()) &&
                    (modifiedOutput.getComment() == null || modifiedOutput.getComment().equals("null") ||
                            modifiedOutput.getComment().trim().length() == 0)) {
                // case : photo exists in server but comment not added
                startAcceptPhotoActivity(false);
                return;
            } else if (!modifiedOutput.hasPhoto()) {
                startTakePhotoActivity();
                return;
            }
        }
        // A comment that is null, the text "null" or only whitespace counts as missing and opens
        // the accept screen; in these paths no update is sent from this method.
        if ((auditActivity.getStandardOutput(modifiedOutput.getOutcomeId()).isCommentRequiredFailed() ||
                missionAudit.isCommentRequiredFailedOutcome()) &&
                (modifiedOutput.getComment() == null || modifiedOutput.getComment().equals("null") ||
                        modifiedOutput.getComment().trim().length() == 0)) {
            initTemporaryFailedObject(auditActivity);
            startAcceptPhotoActivity(false);
            return;
        }

        // All requirements met: the update is sent and the receiver registered.
        startUpdateOperation(modifiedOutput);
        startListeningForUpdateResult();
    }

    private void initTemporaryFailedObject(Activity auditActivity) {
        // Unlike the photo and details records, the flags here do not depend on the output already
        // being failed.
        auditFailedOutputTemporary = new AuditFailedOutputTemporary(
                modifiedOutput.getId(),
                scrollableContainer.getScrollX(),
                scrollableContainer.getScrollY(),
                auditActivity.getStandardOutput(modifiedOutput.getOutcomeId()).getName(),
                modifiedOutput.getOutcomeId(),
                auditActivity.getStandardOutput(modifiedOutput.getOutcomeId()).isPhotoRequiredFailed()
                        || missionAudit.isPhotoRequiredFailedOutcome(),
                auditActivity.getStandardOutput(modifiedOutput.getOutcomeId()).isCommentRequiredFailed()
                        || missionAudit.isCommentRequiredFailedOutcome()
        );
    }

    private void startTakePhotoActivity() {
        // Check if we have the permissions for the manifest
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PermissionUtil.handleRequestCameraAndStoragePermission(AuditDefectsActivity.this, mainLayout, R.string.permissions_description);
        } else {
            startAcceptPhotoActivity(true);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 opens the camera screen when every result is granted; codes 2 and 5 check one
        // permission each through checkGrantedPermission.
        switch (requestCode) {
            case 1: {
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    startAcceptPhotoActivity(true);
                } else {
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 2: {
                checkGrantedPermission(grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        R.string.permission_camera, 2);
                break;
            }
            case 5: {
                checkGrantedPermission(grantResults, Manifest.permission.CAMERA,
                        R.string.permission_storage, 5);
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void checkGrantedPermission(int[] grantResults, String permission, int rationaleMessage,
                                        int requestCode) {
        // If request is cancelled, the result array is empty.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Permission denied", Toast.LENGTH_LONG).show();
            return;
        }
        // If the named permission is held now the camera screen opens; otherwise the rationale is
        // requested again with the same code.
        if (ActivityCompat.checkSelfPermission(AuditDefectsActivity.this, permission) ==
                PackageManager.PERMISSION_GRANTED) {
            startAcceptPhotoActivity(true);
        } else {
            PermissionUtil.
                    shouldRequestRationalPermissionActivity(AuditDefectsActivity.this,
                            mainLayout, rationaleMessage, permission, requestCode);
        }
    }

    private void beginUnauditSequence(AuditOutcomeView outcome, Activity auditActivity) {
        modifiedOutputView = outcome;
        // N/A is shown directly, not Pending, and the outcome leaves every failed map before the
        // update is sent.
        modifiedOutputView.setApprovalState(AuditOutcomeView.ApprovalState.NA);
        modifiedOutput = (AuditOutput)outcome.getTag();
        modifiedOutputId = modifiedOutput.getId();

        modifiedOutput.setTempOutputValue(OutputValueEnum.NA.getValue());
        modifiedOutput.setModified(true);

        removeOutcomeFromFailedContainers(modifiedOutput.getOutcomeId());

        auditLocation.getOutcomeById(modifiedOutputId)
                .setTempOutputValue(OutputValueEnum.NA.getValue());
        auditLocation.getOutcomeById(modifiedOutputId).setModified(true);

        startUpdateOperation(modifiedOutput);
        // The N/A confirmation dialog appears only when no choice is stored for this outcome.
        showAlertNA(auditActivity);
        startListeningForUpdateResult();

        checkCanSubmit();
    }

    /**
     * Shows the alert retrieving the question details based on the database call we want to change the original values
     * to default value
     */
    private void showAlertNA(final Activity outcome) {


        // Yes stores a true choice, and also shows the notification when a submitted record
        // already exists; No stores false. setCancelable(false) forces one of the two, and
        // modifiedOutput is read when the button is pressed.
        if (!auditOutcomeDb.isAlreadyAChoice(missionAudit.getId(), modifiedOutput.getOutcomeId())) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(
                    getString(R.string.audit_outcome_default_na,
                            outcome.getStandardOutput(modifiedOutput.getOutcomeId()).getName()))
                    .setPositiveButton(R.string.audit_outcome_default_na_yes_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    AuditOutcomeUserChoice userChoice = auditOutcomeDb.getWasSubmitted(
                                            missionAudit.getId(), modifiedOutput.getOutcomeId());

                                    if (userChoice != null && userChoice.wasSubmitted()) {
                                        showNotificationAlert(outcome);
                                        auditOutcomeDb.addUserChoice(
                                                new AuditOutcomeUserChoice(missionAudit.getId(),
                                                        modifiedOutput.getOutcomeId(), true,
                                                        userChoice.wasSubmitted()));
                                    } else {
                                        auditOutcomeDb.addUserChoice(
                                                new AuditOutcomeUserChoice(missionAudit.getId(),
                                                        modifiedOutput.getOutcomeId(), true,
                                                        true));
                                    }
                                }
                            }).setNegativeButton(R.string.audit_outcome_default_na_no_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogID, int id) {
                                    auditOutcomeDb.addUserChoice(
                                            new AuditOutcomeUserChoice(missionAudit.getId(),
                                                    modifiedOutput.getOutcomeId(), false));
                                    dialogID.dismiss();
                                }
                            }).setCancelable(false);

            // Create the AlertDialog object and show it
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    private void showNotificationAlert(Activity outcome) {
        // Notice naming the outcome, closed with the OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                getString(R.string.audit_outcome_default_na_notification_message,
                        outcome.getStandardOutput(modifiedOutput.getOutcomeId()).getName()))
                .setNeutralButton(getString(R.string.audit_outcome_default_na_OK_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * @param outcome     AuditOutcomeView
     * @param auditActivity activity with id
     */
    private void openOutcomeDetails(AuditOutcomeView outcome, Activity auditActivity) {
        modifiedOutputView = outcome;
        modifiedOutput = (AuditOutput)outcome.getTag();
        modifiedOutputId = modifiedOutput.getId();

        // The outcome is treated as failed on both copies before the accept-photo screen opens
        // without a camera.
        modifiedOutput.setModified(true);
        modifiedOutput.setTempOutputValue(OutputValueEnum.FAIL.getValue());

        auditLocation.getOutcomeById(modifiedOutputId)
                .setTempOutputValue(OutputValueEnum.FAIL.getValue());
        auditLocation.getOutcomeById(modifiedOutputId).setModified(true);

        auditFailedOutputTemporary = new AuditFailedOutputTemporary(
                modifiedOutput.getId(),
                scrollableContainer.getScrollX(),
                scrollableContainer.getScrollY(),
                auditActivity.getStandardOutput(modifiedOutput.getOutcomeId()).getName(),
                modifiedOutput.getOutcomeId(),
                modifiedOutput.isAuditedFailed() &&
                        (auditActivity.getStandardOutput(
                                modifiedOutput.getOutcomeId()).isPhotoRequiredFailed()
                                || missionAudit.isPhotoRequiredFailedOutcome()),
                modifiedOutput.isAuditedFailed() &&
                        (auditActivity.getStandardOutput(
                                modifiedOutput.getOutcomeId()).isCommentRequiredFailed()
                                || missionAudit.isCommentRequiredFailedOutcome())
        );

        // Open the accept photo screen without taking a new picture
        startAcceptPhotoActivity(false);
    }

    private void startUpdateOperation(AuditOutput outcome) {
        // The service receives the output, the plane location id and the audit id for an
        // UpdateAuditOutcome operation; its completion broadcast reaches updateResultReceiver.
        Intent intent = new Intent(this, BackgroundOperationService.class);
        intent.putExtra(BackgroundOperationService.EXTRA_OPERATION_TYPE,
                BackgroundOperationService.BackgroundOperationType.UpdateAuditOutcome);
        intent.putExtra(AuditOutput.EXTRA_AUDIT_OUTPUT, outcome);
        intent.putExtra(Location.EXTRA_ID, auditLocation.getAirplaneLocation().getId());
        intent.putExtra(MissionAudit.EXTRA_ID,
                GlobalAuditService.getInstance().getAudit().getId());
        startService(intent);
    }

    private void startListeningForUpdateResult() {
        // Called each time an update starts; onStop undoes it.
        registerReceiver(updateResultReceiver, new IntentFilter(
                BackgroundOperationService.ACTION_OPERATION_COMPLETE));
    }

    private void stopListeningForUpdateResult() {
        if (updateResultReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, which is caught and logged.
            try {
                this.unregisterReceiver(this.updateResultReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver is already unregistered
                Log.d(TAG, "Broadcast receiver already unregistered");
            }
        }
    }

    private void handleUpdateResult(boolean updateResult, int outputId) {
        // Finds the view whose tagged output has the same id; views or outputs that are null are
        // logged and skipped.
        AuditOutput output = auditLocation.getOutcomeById(outputId);
        // Find the view showing this outcome
        AuditOutcomeView outcome = null;
        for (AuditOutcomeView o : outcomeViews) {
            AuditOutput currentOutput = (AuditOutput)o.getTag();
            if (currentOutput == null || output == null) {
                CyririoErrorHelper.logException(
                        new IllegalStateException("AuditOutput or Output is null"));
                continue;
            }

            if (currentOutput.getId() == output.getId()) {
                outcome = o;
                break;
            }
        }

        if (outcome != null) {
            // Success saves the temporary value on both copies; failure resets it, so the view
            // returns to its previous answer.
            if (updateResult) {
                output.saveChanges();
                auditLocation.getOutcomeById(outputId).saveChanges();
                Log.d(TAG, "Saved changes for outcome id: " + outputId);
            } else {
                output.resetChanges();
                auditLocation.getOutcomeById(outputId).resetChanges();

                Log.d(TAG, "Reset changes for outcome id: " + outputId);
            }
            // Update the UI
            setSelectedAnswer(output, outcome);
            checkCanSubmit();
        } else {
            CyririoErrorHelper.logMessage(TAG, "Couldn't find the modified outcome");
        }
    }

    private void startAcceptPhotoActivity(boolean takePicture) {
        Intent i = new Intent(AuditDefectsActivity.this, AuditAcceptPhotoActivity.class);
        // The accept-photo screen gets the output id, location id, the current failed record and
        // whether to take a picture; its result comes back as FROM_ACCEPT_PHOTO.
        i.putExtra(EXTRA_OUTPUT_ID, modifiedOutput.getId());
        i.putExtra(Location.EXTRA_ID, auditLocation.getAirplaneLocation().getId());
        i.putExtra(FAILED_OUTPUT_INFORMATION, auditFailedOutputTemporary);
        i.putExtra(AuditAcceptPhotoActivity.EXTRA_TAKE_PHOTO, takePicture);
        startActivityForResult(i, FROM_ACCEPT_PHOTO);
    }

    private void returnToAuditMain() {

        // Changes are saved on the location before it is sent back to the audit main screen.
        auditLocation.saveChanges();

        Intent intent = new Intent(AuditDefectsActivity.this, AuditMainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing AuditMainActivity in the task, which then
        // receives this intent as a new intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_OUTCOME_MODIFIED, true);
        intent.putExtra(EXTRA_LOCATION_PASSED, auditLocation.getIsPassed());
        intent.putExtra(EXTRA_AUDIT_LOCATION, auditLocation);
        intent.putExtra(AuditMainActivity.EXTRA_SCROLL_POSITION, planeScrollPosition);


        startActivity(intent);
    }

    /**
     * @param id activity id
     * @return Activity comprising the id
     */
    private Activity getActivity(int id) {

        // Linear search of the audit's processes by id; returns null when no id matches.
        for (Activity activity : dictionary) {
            if (activity.getId() == id) {
                return activity;
            }
        }


        return null;
    }

    public void onEventMainThread(AuditOutput.Exception outputException) {
        ServerErrorCodes.ServerError serverError = CyririoErrorHelper.handleError(this, outputException);
        // Only the completed-or-invalidated code leaves for WorkActivity; other codes are left to
        // the error helper.
        switch (serverError) {
            case MissionAuditCompletedOrInvalidated:
                Intent intent = new Intent(AuditDefectsActivity.this, WorkActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
        }
    }

    private String getFailedOutcomeNames(AuditFailedOutputTemporary[] outputTemporaries) {
        String names = "";
        // Names are joined with ", " and no trailing separator, e.g. A, B, C gives "A, B, C"; an
        // empty array gives an empty string.
        for (int i = 0; i < outputTemporaries.length; i++) {
            if (i == outputTemporaries.length - 1) {
                names += outputTemporaries[i].getOutcomeName();
            } else {
                names += outputTemporaries[i].getOutcomeName() + ", ";
            }
        }
        return names;
    }
}
