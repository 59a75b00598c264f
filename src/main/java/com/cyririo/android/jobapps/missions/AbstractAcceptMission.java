/*
 * Base activity for accepting a team mission, or for creating a mission from a flight and then
 * accepting it. Subclasses supply the layout; this class fills selector rows for location, tail
 * number, mission type and variant. Each row loads its choices asynchronously, offers them in a
 * list dialog, records the pick in a selected* field and posts a LoadResources value on the
 * default EventBus. Variants are requested through BackgroundOperationService only once a mission
 * type and a location are both chosen. Submission goes through sendAcceptMissionRequest,
 * sendCreateAndAcceptMissionRequest or createAndAcceptMissionAndFlight, and every server failure
 * is routed into handleMissionServerError, which shows a toast or a team-size dialog. Push
 * notifications about mission status, new missions and team lead changes can close the screen.
 */
package com.cyririo.android.jobapps.missions;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.lead.manageteam.activities.ManageTeamActivity;
import com.cyririo.android.lead.manageteam.model.MyTeamData;
import com.cyririo.android.lead.mission.views.CustomToast;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.missions.model.AcceptServerResult;
import com.cyririo.android.missions.model.AirportLocation;
import com.cyririo.android.missions.model.Flight;
import com.cyririo.android.missions.model.FutureFlight;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.MissionVariant;
import com.cyririo.android.missions.model.ScheduleReferenceEnum;
import com.cyririo.android.missions.model.SimpleAirplaneTailNumber;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.notificationservice.receivers.ForcedNotificationHandler;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.retrofitservices.ConfigurationServiceRetrofit;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.MissionServiceRetrofit;
import com.cyririo.android.server.ConfigurationService;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.server.TeamService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.DialogUtil;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.util.StringUtil;
import com.cyririo.android.views.ResizableDrawableButton;
import com.cyririo.android.missions.model.AirplaneModel;
import com.cyririo.android.missions.model.AirplaneTailNumber;
import com.cyririo.android.resources.model.Airline;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Overrides onNotification and onBackgroundOperationComplete of NotificationActionBarActivity and
 * hands cases it does not consume back to the super implementation.
 */
public abstract class AbstractAcceptMission extends NotificationActionBarActivity {

    /**
     * Intent extra key, built from the simple class name plus ".createdFromFlight". onCreate reads
     * it with a default of false, and a true value switches on the first-check mode for team
     * members.
     */
    public static final String EXTRA_CREATED_FROM_FLIGHT = AbstractAcceptMission.class.getSimpleName() + ".createdFromFlight";
    /**
     * Placeholder shown in the flight labels when the flight number or the date is missing.
     */
    protected static final String NOT_A_VALUE = "N/A";
    private static final String TAG = AbstractAcceptMission.class.getCanonicalName();

    /**
     * Pattern for android.text.format.DateFormat: hour on a 12-hour clock, minutes and the AM/PM
     * marker, so a time of 14:05 renders as "2:05 PM".
     */
    private static final CharSequence DATE_FORMAT = "h:mm a";

    /**
     * The view fields below are assigned by ButterKnife.inject in onCreate. They are null before
     * that call and after the injector's reset.
     */
    @InjectView(R.id.locationSelector)
    protected MissionOtherSelector locationSelector;

    @InjectView(R.id.tailNumberSelector)
    protected MissionOtherSelector tailNumberSelector;

    @InjectView(R.id.variantSelector)
    protected MissionOtherSelector missionVariantSelector;

    @InjectView(R.id.segmentSelector)
    protected MissionOtherSelector flightSegmentsSelector;

    @InjectView(R.id.missionTypeSelector)
    protected MissionOtherSelector missionTypeSelector;

    @InjectView(R.id.airlineSelector)
    protected MissionOtherSelector airlineSelector;
    @InjectView(R.id.aircraftModelSelector)
    protected MissionOtherSelector airplaneModelSelector;

    @InjectView(R.id.outboundFlightSelector)
    protected MissionOtherSelector flightOutboundSelector;
    @InjectView(R.id.inboundFlightSelector)
    protected MissionOtherSelector flightInboundSelector;

    @InjectView(R.id.action_bar_title)
    protected TextView acceptTitle;

    @InjectView(R.id.submitMissionButton)
    protected ResizableDrawableButton mSubmitButton;

    /**
     * The dialogs are rebuilt every time their list reloads. Each selector's click listener reads
     * the field when it is clicked, so it always shows the most recently built dialog.
     */
    protected AlertDialog missionTypeDialog;

    protected AlertDialog locationDialog;
    protected AlertDialog tailNumbersDialog;
    protected AlertDialog missionVariantsDialog;
    protected AlertDialog flightSegmentDialog;

    /**
     * Shown while an accept request is running. It is dismissed on failure, in onStop and in
     * goToArriveScreen, but not on a successful accept.
     */
    protected ProgressDialog progressDialog;
    /**
     * Replaced as a whole by the server list in loadTailNumbers. Its order matches the dialog
     * items, so a dialog index can be used directly with get().
     */
    protected ArrayList<SimpleAirplaneTailNumber> tailNumbers = new ArrayList<SimpleAirplaneTailNumber>();

    /**
     * The mission being accepted. Location and mission type selections are written into it, and
     * executeMissionVariantsRequest reads airline, model and type back from it, so it has to be
     * set before those paths run.
     */
    protected Mission mission;
    protected SimpleAirplaneTailNumber selectedTailNumber;
    protected ArrayList<MissionVariant> missionVariants;
    protected MissionVariant selectedMissionVariant;
    /**
     * Its code is sent as the schedule reference in both accept requests and in
     * createAndAcceptMissionAndFlight. It is also used to look up the flight's own mission type
     * and variant, and it is dereferenced without a null check in each of those places.
     */
    protected ScheduleReferenceEnum selectedFlightSegment;
    /**
     * Id of a mission type to preselect, where 0 means none. onCreate resets it to 0. Because it
     * is a double, loadMissionTypes compares it with int ids by widening, so the id 7 matches the
     * value 7.0.
     */
    protected double defaultMissionType;
    /**
     * Variant code to preselect in createMissionVariantsDialog. When it is null, the first variant
     * marked as preferred is chosen instead.
     */
    protected String defaultVariantType;
    protected boolean createdFromFlight = false;
    protected AirportLocation selectedLocation;
    protected ArrayList<AirportLocation> locations = new ArrayList<AirportLocation>();

    /**
     * True while the team-size alert is on screen. It stops a second alert from stacking, and it
     * blocks the variant reload in onResume until the alert is handled.
     */
    private boolean isDialogAlertShown;


    protected ArrayList<MissionType> missionTypes;
    protected MissionType selectedMissionType;


    /**
     * Set to true when a variants request fails and to false when one succeeds, so onResume
     * retries the request after the user comes back, for example from ManageTeamActivity.
     */
    protected boolean shouldReloadVariants;
    /**
     * True only for a screen opened from a flight, until the first variants result arrives or the
     * user picks a mission type by hand. While it is true, labels are filled from the variants
     * result, and team-size errors reset the selectors instead of opening an alert.
     */
    protected boolean isFirstCheckForTeamMembers;
    /**
     * Holds the failed variants error while the team size is fetched again, so that
     * teamCallbackForSize can replay it to handleMissionServerError with the fresh size.
     */
    private AsyncRequestException variantsServerException;

    /**
     * Posted on the default EventBus when the matching selection changes or its list finishes
     * loading, telling subscribers which resource moved.
     */
    protected enum LoadResources {
        TAIL_NUMBER,
        VARIANTS,
        MISSION_TYPES,
        LOCATIONS
    }

    /**
     * The order matters. Notifications are registered first, the layout from getLayoutId is set
     * before injection, and the selectors are only touched after ButterKnife.inject has filled
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        createdFromFlight = intent.getBooleanExtra(AbstractAcceptMission.EXTRA_CREATED_FROM_FLIGHT, false);
        defaultMissionType = 0;
        registerForNotifications();
        setContentView(getLayoutId());
        // Has to follow setContentView, because the injector's required-view lookups fail when the
        // ids are not yet in the hierarchy.
        ButterKnife.inject(this);
        initCustomActionBar();
        handleNavigationListener();
        // A screen opened from a flight starts in first-check mode, so the automatic selections
        // made while it loads do not open team-size alerts.
        if (createdFromFlight) {
            isFirstCheckForTeamMembers = true;
        }
        if(mission != null){
            String status = mission.getStatus();
            // Accepting makes no sense for a mission that is deleted, accepted, arrived or
            // started, so the screen closes. finish() does not stop onCreate, so the return is
            // what skips the section setup below.
            if (status.equalsIgnoreCase(MissionStatus.DELETED)
                    || status.equalsIgnoreCase(MissionStatus.ACCEPTED)
                    || status.equalsIgnoreCase(MissionStatus.ARRIVED)
                    || status.equalsIgnoreCase(MissionStatus.STARTED)) {
                finish();
                Log.d(TAG, "Closed the screen because the mission status is invalid: " + status);
                return;
            }
        }
        setTailNumberSection();
        initLocationSection();
        initMissionVariants();
        // Starts with no pending retry, so onResume, which follows onCreate, does not send a
        // variants request on its own.
        shouldReloadVariants = false;
    }

    /**
     * Makes the toolbar navigation icon close the activity instead of navigating up.
     */
    private void handleNavigationListener() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Also overwrites the shared static MissionVariant.NO_VERSION with the localized default
     * variant name, which affects every user of that field and not just this screen.
     */
    private void initMissionVariants() {
        missionVariantSelector.setIconResource(R.drawable.mission_variant_icon);
        MissionVariant.NO_VERSION = getString(R.string.default_mission_variant_name);
        missionTypeSelector.setLabel(getString(R.string.create_accept_mission_mission_type_label));
        missionTypeSelector.setIconResource(R.drawable.mission_type_icon);
    }

    /**
     * Preselects the mission's own location unless its name reads "unassigned" in any letter case.
     * Otherwise the row keeps the placeholder label until the user picks a location.
     */
    private void initLocationSection() {
        locationSelector.setLabel(getString(R.string.accept_mission_location_label_text));
        locationSelector.setIconResource(R.drawable.ic_location);
        if (mission != null && mission.getAirportLocation() != null && mission.getAirportLocation().getName() != null
                && !"unassigned".equalsIgnoreCase(mission.getAirportLocation().getName().toLowerCase())) {
            locationSelector.setLabel(mission.getAirportLocation().getName());
            locationSelector.setSelectedColor(true);
            selectedLocation = mission.getAirportLocation();
        }
    }

    /**
     * Asks for the locations of the mission's airport when the mission has a positive airport id,
     * and falls back to the user's home airport otherwise. On success it stores the list and
     * builds the dialog; a null list goes to the error helper. The spinner stops in both cases.
     */
    protected void loadAirportLocations() {
        locationSelector.setLoading(true);
        int airportId;
        if (mission != null && mission.getAirportId()>0){
            airportId = mission.getAirportId();
        }else {
            airportId = UserAccountInfo.getInstance().getAirport().getId();
        }

        ConfigurationService.getInstance().getAirportLocations(new ConfigurationService.Callback() {
            @Override
            public void onGetServicedLocations(ArrayList<AirportLocation> locations, AsyncRequestResponse response, Throwable t) {
                locationSelector.setLoading(false);
                if (locations != null) {
                    AbstractAcceptMission.this.locations = locations;
                    createLocationDialog();
                } else {
                    CyririoErrorHelper.handleError(AbstractAcceptMission.this, new AsyncRequestException(response, t));
                }

            }
        }, PreferencesHelper.getToken(getApplicationContext()), airportId);
    }

    /**
     * Registers the three notification types that the onNotification switch handles specially.
     */
    private void registerForNotifications() {
        registerNotification(ActivityType.MissionStatusChanged, true);
        registerNotification(ActivityType.MissionCreated, true);
        registerNotification(ActivityType.TeamMemberPositionChanged, false);
    }

    /**
     * When the mission already has an airplane number, its configured tail number is copied into a
     * SimpleAirplaneTailNumber and selected, which also posts TAIL_NUMBER. Otherwise the row shows
     * the aircraft number placeholder.
     */
    protected void setTailNumberSection() {
        tailNumberSelector.setIconResource(R.drawable.aircraft_icon);
        if (mission != null && mission.getAirplaneNumber() != null) {
            SimpleAirplaneTailNumber tailNumber = new SimpleAirplaneTailNumber();
            tailNumber.setCode(mission.getAirplaneConfiguration().getTailNumber().getCode());
            tailNumber.setId(mission.getAirplaneConfiguration().getTailNumber().getId());
            setTailNumberSelected(tailNumber);
        } else {
            tailNumberSelector.setLabel(getString(R.string.create_accept_mission_aircraft_number_label));
        }
    }

    /**
     * Creates the flight-backed mission in BackgroundOperationService and then accepts it.
     * selectedMissionType and selectedFlightSegment must be set, because both are dereferenced
     * while the extras are built.
     */
    protected void createAndAcceptMissionAndFlight() {
        final Bundle extras = new Bundle();
        extras.putParcelable(Flight.EXTRA_DATA, mission.getFlight());
        extras.putInt(MissionType.EXTRA_ID, selectedMissionType.getId());
        extras.putString("token", PreferencesHelper.getToken(this));
        // The Handler binds to the calling thread's Looper, so the result arrives on that thread
        // and can update the views directly.
        extras.putParcelable(BackgroundOperationService.EXTRA_RECEIVER, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The submit button is checked for null because the views may already have been
                // released by the time the service answers.
                DialogUtil.dismissSafely(progressDialog);
                if (mSubmitButton != null) {
                    mSubmitButton.setEnabled(true);
                }
                if (resultCode == BackgroundOperationService.RESULT_OK) {
                    // Counts the new mission in the pending news updates before the accept step
                    // runs.
                    NewsService.getInstance().incrementPendingUpdates(NewsService.UpdateType.NewMissionsCount, 1);
                    // Second step of the chain. sendAcceptMissionRequest replaces mission with
                    // GlobalMissionService's current mission and then accepts that one.
                    sendAcceptMissionRequest();
                } else if (resultCode == BackgroundOperationService.RESULT_ERROR) {
                    // The service returns its failure as a serializable reason, which is wrapped
                    // here so that its error code, message and metadata can reach
                    // handleMissionServerError.
                    AsyncRequestException e = new AsyncRequestException(resultData.getSerializable(BackgroundOperationService.EXTRA_REASON));
                    handleMissionServerError(e.getErrorCode(),e.getMessage(), e.getMetadata());
                }
            }
        });

        extras.putInt("ScheduleReference", selectedFlightSegment.getCode());

        startService(BackgroundOperationService.createIntent(this, BackgroundOperationService.BackgroundOperationType.CreateFlightWithMission, extras, true));
    }

    /**
     * Fetches the tail numbers that match the airline, the aircraft model, the schedule reference
     * and the other filters, through a Retrofit call that answers asynchronously.
     */
    protected void loadTailNumbers(int airlineId, int airplaneModelId, Integer ScheduleReference, boolean isExtinguishingAgentTypeEnabled, Integer missionId) {
        tailNumberSelector.setLoading(true);
        Call<List<SimpleAirplaneTailNumber>> tailCall = ConfigurationServiceRetrofit.getInstance().getApi()
                .getAirplaneTailNumbers(PreferencesHelper.getToken(this), airlineId, airplaneModelId, ScheduleReference, isExtinguishingAgentTypeEnabled, missionId);
        tailCall.enqueue(new retrofit2.Callback<List<SimpleAirplaneTailNumber>>() {
            @Override
            public void onResponse(Call<List<SimpleAirplaneTailNumber>> call, Response<List<SimpleAirplaneTailNumber>> response) {
                if (response.isSuccessful()) {
                    tailNumberSelector.setLoading(false);
                    List<SimpleAirplaneTailNumber> values = response.body();
                    if (values != null) {
                        tailNumbers = (ArrayList<SimpleAirplaneTailNumber>) values;
                        Log.d(TAG, "Tail numbers: " + tailNumbers);
                        createTailNumbersDialog();
                        // When exactly one tail number comes back, it is chosen automatically.
                        if (tailNumbers.size() == 1) {
                            setTailNumberSelected(0);
                        }
                        // This runs after the single-item auto-pick, so on a screen opened from a
                        // flight, the flight's own tail number wins over the list, even when it is
                        // not in the list.
                        if (createdFromFlight && mission.getFlight().getAirplaneTailNumber() != null) {
                            SimpleAirplaneTailNumber tailNumber = new SimpleAirplaneTailNumber(mission.getFlight().getAirplaneTailNumber(), mission.getFlight().getAirplaneModel(), mission.getFlight().getAirline(), mission.getFlight().getId());
                            setTailNumberSelected(tailNumber);
                        }
                    }
                } else {
                    // An HTTP response that is not successful goes to the shared error handler,
                    // and no dialog is built.
                    ErrorHandling.handleHttpsErrors(AbstractAcceptMission.this, response);
                }
            }

            @Override
            public void onFailure(Call<List<SimpleAirplaneTailNumber>> call, Throwable t) {
                CyririoErrorHelper.logException(t);
                tailNumberSelector.setLoading(false);
                CustomToast.makeText(AbstractAcceptMission.this, getString(R.string.error_title), getString(R.string.error_no_connection), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The returned layout must contain every id the injector requires, or injection fails in
     * onCreate.
     */
    protected abstract int getLayoutId();

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed here so the progress dialog does not stay attached to an activity that is no
        // longer visible.
        DialogUtil.dismissSafely(progressDialog);
    }

    /**
     * Loads the mission types for the flight's airline, its aircraft model and the current job,
     * then picks one. First it tries an id equal to defaultMissionType, then the flight's type for
     * the schedule reference, then the only entry when the list has exactly one. For example, with
     * defaultMissionType 7.0 and ids [3, 7], id 7 is selected and the fallbacks are skipped.
     */
    protected void loadMissionTypes(final Flight flight) {

        missionTypeSelector.setLoading(true);
        ConfigurationService.getInstance().getMissionTypesByAirlineAndAircraftModel(new ConfigurationService.Callback() {
            @Override
            public void onGetMissionTypes(ArrayList<MissionType> missionTypes, AsyncRequestResponse response, Throwable t) {
                missionTypeSelector.setLoading(false);
                if (missionTypes != null) {
                    missionTypeSelector.setLoading(false);
                    AbstractAcceptMission.this.missionTypes = missionTypes;
                    createMissionTypesDialog();
                    if (defaultMissionType > 0){
                        boolean isKnown = false;
                        for (MissionType missionType : AbstractAcceptMission.this.missionTypes) {
                            if(missionType.getId() == defaultMissionType) {
                                selectedMissionType(missionType);
                                isKnown = true;
                                break;
                            }
                        }
                        // The default id was not in the list, so the fallback uses the mission's
                        // stored schedule reference. The branch with no default uses the selected
                        // flight segment's code instead.
                        if (!isKnown){
                            if(flight.getMissionTypeBasedOnScheduleReference(PreferencesHelper.getCurrentJobId(getApplicationContext()),mission.getScheduleReference()) != null){
                                selectedMissionType(flight.getMissionTypeBasedOnScheduleReference(PreferencesHelper.getCurrentJobId(getApplicationContext()),mission.getScheduleReference()));
                            }else if (AbstractAcceptMission.this.missionTypes.size() == 1){
                                selectedMissionType(0);
                            }
                        }
                    }else {
                        if(flight.getMissionTypeBasedOnScheduleReference(PreferencesHelper.getCurrentJobId(getApplicationContext()),selectedFlightSegment.getCode()) != null){
                            selectedMissionType(flight.getMissionTypeBasedOnScheduleReference(PreferencesHelper.getCurrentJobId(getApplicationContext()),selectedFlightSegment.getCode()));
                        }else if (AbstractAcceptMission.this.missionTypes.size() == 1){
                            selectedMissionType(0);
                        }

                    }
                } else {
                    // On failure a toast is shown and the spinner stops, and no dialog is built,
                    // so the row stays without a click action.
                    CyririoErrorHelper.logAsyncRequestExceptionAndDisplayToast(new AsyncRequestException(response, t), getBaseContext());
                    missionTypeSelector.setLoading(false);
                }
                // Posted after both success and failure, so subscribers also learn that loading
                // finished when it failed.
                EventBus.getDefault().post(LoadResources.MISSION_TYPES);
            }
        }, PreferencesHelper.getToken(this), flight.getAirline().getId(), flight.getAirplaneModel().getId(), PreferencesHelper.getCurrentJobId(this));
    }

    /**
     * pos comes from the location dialog, so it indexes locations directly. Unlike
     * selectedMissionType, this does not request variants.
     */
    protected void selectedLocation(int pos) {
        selectedLocation = locations.get(pos);
        mission.setAirportLocation(selectedLocation);
        locationSelector.setLabel(selectedLocation.getName());
        locationSelector.setSelectedColor(true);
        EventBus.getDefault().post(LoadResources.LOCATIONS);
    }

    protected void selectedMissionType(int pos) {
        selectedMissionType(missionTypes.get(pos));
    }

    /**
     * Ignores null types and ids below 1. Otherwise it stores the type, writes it into the
     * mission, clears the old variants and, when a location is set, starts a new variants request.
     * In that case the variant row shows as loading and disabled until the result comes back.
     */
    protected void selectedMissionType(MissionType missionType) {
        if (missionType!=null && missionType.getId() >= 1){
            selectedMissionType = missionType;
            // Two classes are named MissionType. The selection uses the resources model, while the
            // mission holds a copy converted to the missions model.
            mission.setMissionType(new com.cyririo.android.missions.model.MissionType(selectedMissionType));
            // In first-check mode the labels are filled by the variants receiver once the result
            // arrives, not here.
            if(!isFirstCheckForTeamMembers) {
                setMissionValues();
            }
            missionVariants = null;
            missionVariantSelector.setSelectedColor(false);
            // The variants request sends the location id, so without a location no request is made
            // and no MISSION_TYPES event is posted from here.
            if(selectedLocation != null) {
                executeMissionVariantsRequest();
                missionVariantSelector.setVisibility(View.VISIBLE);
                missionVariantSelector.setLoading(true);
                missionVariantSelector.setEnabled(false);
                missionVariantSelector.setLabel(getString(R.string.default_mission_variant_name));
                EventBus.getDefault().post(LoadResources.MISSION_TYPES);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the application's current activity every time it comes to the
        // front.
        CyriRioApplication.getInstance().setCurrentActivity(this);
        Log.d(TAG, "Mission is null " + (mission == null));
        if (mission != null) {
            String status = mission.getStatus();
            // Repeats the status check from onCreate, because the mission can change state while
            // the screen is in the background.
            if (status.equalsIgnoreCase(MissionStatus.DELETED)
                    || status.equalsIgnoreCase(MissionStatus.ACCEPTED)
                    || status.equalsIgnoreCase(MissionStatus.ARRIVED)
                    || status.equalsIgnoreCase(MissionStatus.STARTED)) {
                finish();
                Log.d(TAG, "Closed the screen because the mission status is invalid: " + status);
                return;
            }
        }
        // Retries a failed variants request. It is skipped while the team-size alert is open and
        // when no location is chosen.
        if (shouldReloadVariants && !isDialogAlertShown && selectedLocation != null) {
            executeMissionVariantsRequest();
        }
    }

    @Override
    public void onNotification(ActivityNotification notification) {
        switch (notification.type) {
            case MissionStatusChanged:
                try {
                    // Read first so that a missing entity id throws before any other work is done,
                    // and so that the id is available for the reload in the started case.
                    int missionId = notification.jsonData.getInt(NotificationConstants.ENTITY_ID);

                    // With no current mission, status changes are ignored entirely. Apart from
                    // that, the notification is acted on without comparing its mission id with the
                    // current mission.
                    if (GlobalMissionService.getInstance() == null || GlobalMissionService.getInstance().getCurrentMission() == null) {
                        return;
                    }

                    // optString returns an empty string when the key is absent, so a notification
                    // without a new status matches neither branch below.
                    String status = notification.jsonData.getJSONObject(NotificationConstants.METADATA).optString(NotificationConstants.NEW_STATUS);

                    String missionStatus = MissionStatus.DELETED;
                    if (status.equalsIgnoreCase(missionStatus)) {
                        super.onNotification(notification);
                        finish();
                    }
                    String startedStatus = MissionStatus.STARTED;
                    if(status.equalsIgnoreCase(startedStatus)){
                        // A started mission is handed to ForcedNotificationHandler along with the
                        // job id from the metadata, and this screen closes. Unlike the deleted
                        // case, it is not passed to super.
                        int jobId = notification.jsonData.getJSONObject(NotificationConstants.METADATA).getInt(NotificationConstants.METADATA_JOB_ID);
                        ForcedNotificationHandler.getInstance().reloadMission(this,missionId, jobId);
                        finish();
                    }

                } catch (JSONException e) {
                    CyririoErrorHelper.logException(TAG,"Failed to parse MissionStatusChanged notification", e);
                }
                break;
            case MissionCreated:

                if (GlobalMissionService.getInstance() == null) {
                    return;
                }

                // A new mission is only passed on to the default handling when no mission is
                // current.
                if (GlobalMissionService.getInstance().getCurrentMission() == null) {
                    super.onNotification(notification);
                }
                break;
            case TeamMemberPositionChanged:
                try {
                    JSONObject metadata = notification.jsonData.optJSONObject(NotificationConstants.METADATA);
                    // Acts only when the metadata marks the changed member as lead. getString
                    // throws when a name is missing, and that lands in the catch below.
                    if (metadata != null && metadata.optBoolean(NotificationConstants.IS_LEAD)) {
                        boolean isLead = metadata.optBoolean(NotificationConstants.IS_LEAD);
                        UserContact contact = new UserContact(notification.jsonData.getInt(NotificationConstants.ENTITY_ID), "", metadata.getString(NotificationConstants.FIRST_NAME), metadata.getString(NotificationConstants.LAST_NAME));
                        UserContact me = GlobalUserService.getInstance().getMe();
                        // Compares by user id. The screen stays open when the current user is the
                        // new lead.
                        if (isLead && contact.getUserId() != me.getUserId()) {
                            finish();//New lead is not me, close activity.
                        }
                    }
                } catch (JSONException e) {
                    CyririoErrorHelper.logException(getScreenTag(), "Failed to parse position changed", e);
                }
                break;
            default:
                super.onNotification(notification);
        }
    }

    @Override
    public void onBackgroundOperationComplete(Bundle bundle) {

        // The parent handles the bundle first, and then only the DownloadMission operation gets
        // extra handling here.
        super.onBackgroundOperationComplete(bundle);

        BackgroundOperationService.BackgroundOperationType opType =
                (BackgroundOperationService.BackgroundOperationType) bundle.getSerializable(BackgroundOperationService.EXTRA_OPERATION_TYPE);

        switch (opType) {
            case DownloadMission:
                // Button images are fetched whether or not the download succeeded.
                MissionOtherItem.downloadMissionOtherClassesButtonImages();
                if (bundle.getBoolean(BackgroundOperationService.EXTRA_RESULT)) {
                    // A started mission opens the mission screen; any other status opens the
                    // arrive screen.
                    if (MissionStatus.STARTED.equals(GlobalMissionService.getInstance().getCurrentMission().getStatus())) {
                        goToMissionScreen();
                    } else {
                        goToArriveScreen();
                    }
                } else {
                    String reason = bundle.getString(BackgroundOperationService.EXTRA_REASON);
                    CustomToast.makeText(this, "The mission couldn't be downloaded", reason, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    /**
     * Opens the mission screen at its home section. Unlike goToArriveScreen, it neither dismisses
     * the progress dialog nor closes this activity.
     */
    private void goToMissionScreen() {
        Intent misComIntent = new Intent(this, MissionBaseActivity.class);
        misComIntent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.HOME_SECTION);
        startActivity(misComIntent);
    }

    /**
     * Does nothing until the mission carries a type with an id of at least 1. Airline and model
     * come from the airplane configuration when there is one, and from the flight otherwise. The
     * location is sent as -1 when none is chosen, and the tail id is sent only once one is
     * selected.
     */
    protected void executeMissionVariantsRequest() {
        if (mission.getMissionType() != null && mission.getMissionType().getId() >= 1) {
            missionVariantSelector.setLoading(true);

            Bundle extras = new Bundle();
            extras.putInt(Mission.EXTRA_ID, mission.getId());
            extras.putInt(Airline.EXTRA_AIRLINE_ID, (mission.getAirplaneConfiguration() != null) ? mission.getAirplaneConfiguration().getAirline().getId() : mission.getFlight().getAirline().getId());
            extras.putInt(AirplaneModel.EXTRA_ID, (mission.getAirplaneConfiguration() != null) ? mission.getAirplaneConfiguration().getModel().getId() : mission.getFlight().getAirplaneModel().getId());
            extras.putInt(AirportLocation.EXTRA_ID, selectedLocation == null ? -1 : selectedLocation.getId());
            extras.putInt("extraMissionTypeId", mission.getMissionType().getId());
            if (selectedTailNumber != null) {
                extras.putInt(AirplaneTailNumber.EXTRA_TAIL_NUMBER_ID, selectedTailNumber.getId());
            }
            extras.putParcelable(BackgroundOperationService.EXTRA_RECEIVER, getVariantsReceiverResult());

            startService(BackgroundOperationService.createIntent(this,
                    BackgroundOperationService.BackgroundOperationType.GetMissionVariants, extras));
        }
    }

    /**
     * On success it stores the variants. Zero or one variant hides the row and picks it
     * automatically; more than one builds the dialog. Then the labels and the separator are
     * refreshed and first-check mode ends. On error it marks the request for a retry. In
     * first-check mode the selectors are reset quietly; otherwise the team data is fetched again
     * before the error is shown.
     */
    protected ResultReceiver getVariantsReceiverResult() {
        return new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {

                if (resultCode == BackgroundOperationService.RESULT_OK) {
                    if (isFirstCheckForTeamMembers) {
                        setMissionValues();
                    }
                    shouldReloadVariants = false;
                    missionVariants = resultData.getParcelableArrayList(BackgroundOperationService.EXTRA_RESULT);
                    missionVariantSelector.setLoading(false);

                    // For example, a single variant is picked and its row hidden, and an empty or
                    // null list leaves selectedMissionVariant null. On this path VARIANTS is
                    // posted twice, once in hideVariantSelectorAndAutoSelect and once below.
                    if (missionVariants == null || missionVariants.size() <= 1) {
                        hideVariantSelectorAndAutoSelect();
                    } else {
                        createMissionVariantsDialog();
                    }
                    showHideVariantsSeparator();
                    setMissionValues();
                    isFirstCheckForTeamMembers = false;
                    EventBus.getDefault().post(LoadResources.VARIANTS);
                } else if (resultCode == BackgroundOperationService.RESULT_ERROR) {
                    shouldReloadVariants = true;
                    if (isFirstCheckForTeamMembers) {
                        setMissionAndVariantsDefaultProperties();
                        isFirstCheckForTeamMembers = false;
                    } else {
                        // Kept in the field because the team lookup answers later through
                        // teamCallbackForSize, which needs this error.
                        variantsServerException = (AsyncRequestException) resultData.getSerializable(BackgroundOperationService.EXTRA_REASON);
                        TeamService.getInstance().getMyTeamData(teamCallbackForSize, PreferencesHelper.getToken(AbstractAcceptMission.this), PreferencesHelper.getCurrentJobId(AbstractAcceptMission.this));
                    }
                }
            }
        };
    }

    protected void getTeamInformationRequest() {
        TeamService.getInstance().getMyTeamData(teamCallback, PreferencesHelper.getToken(this), PreferencesHelper.getCurrentJobId(this));
    }

    /**
     * Stores the fetched team info, then stops if the team already has a job group. It closes the
     * screen if the stored team's job group has another lead. Otherwise, after a successful
     * lookup, it asks to create a team, and a failed lookup shows a toast and closes the screen.
     */
    private TeamService.Callback teamCallback = new TeamService.Callback() {
        @Override
        public void onMyTeamDataResult(MyTeamData myTeamData, String token, Throwable e) {
            super.onMyTeamDataResult(myTeamData, token, e);
            // Results that arrive after the activity has stopped are dropped before they touch
            // preferences or the UI.
            if (isStopped()) {
                return;
            }

            PreferencesHelper.updateTeamInfo(getApplicationContext(), myTeamData);

            if (PreferencesHelper.getTeamJobGroupId(getApplicationContext()) != -1) {
                return;
            }

            // 1. Already in a team whose job group has another lead
            if (PreferencesHelper.getTeamId(getApplicationContext()) > 0) {
                if (PreferencesHelper.getCurrentTeamJobGroupHasOtherLead(getApplicationContext())) {
                    finish();
                    return;
                }
            }

            // 2. If you had no team then create one
            if (e == null) {
                TeamService.getInstance().createTeam(createTeamCallBack, PreferencesHelper.getToken(getApplicationContext()), PreferencesHelper.getCurrentJobId(getApplicationContext()), PreferencesHelper.getUserId(getApplicationContext()));
            }

            if (e != null && AsyncRequestException.class.isInstance(e)) {
                CyririoErrorHelper.logAsyncRequestExceptionAndDisplayToast((AsyncRequestException) e, getBaseContext());
                finish();
            }
        }
    };

    /**
     * A created team's data is saved to preferences, and a failed creation shows a toast and
     * closes the screen. A failed join is only logged.
     */
    private TeamService.Callback createTeamCallBack = new TeamService.Callback() {
        @Override
        public void onTeamCreatedResult(MyTeamData myTeamData, String teamTitle, String userName, String teamCode, Throwable e, JSONObject errorJson) {
            if (myTeamData != null) {
                PreferencesHelper.updateTeamInfo(getApplicationContext(), myTeamData);
            } else if (e != null && AsyncRequestException.class.isInstance(e)) {
                CyririoErrorHelper.logAsyncRequestExceptionAndDisplayToast((AsyncRequestException) e, getBaseContext());
                finish();
            }
        }

        @Override
        public void onJoinTeamResult(MyTeamData myTeamData, String teamTitle, String userName, String teamCode, Throwable e) {
            if (myTeamData == null) {
                CyririoErrorHelper.logException(TAG,"Failed to join team user: " + userName, e);
            }
        }
    };


    /**
     * Saves the fresh team size, then replays the stored variants error so that the team-size
     * messages use the new count. When no team data arrives, no error is shown.
     */
    protected TeamService.Callback teamCallbackForSize = new TeamService.Callback() {
        @Override
        public void onMyTeamDataResult(MyTeamData myTeamData, String token, Throwable e) {
            super.onMyTeamDataResult(myTeamData, token, e);
            if (isStopped()) {
                return;
            }

            if (myTeamData != null) {
                PreferencesHelper.setTeamSize(getApplicationContext(),myTeamData.getTeamSize());
                handleMissionServerError(variantsServerException.getErrorCode(),variantsServerException.getMessage(), variantsServerException.getMetadata());
            }
        }
    };


    /**
     * Shows the chosen type's name highlighted and stops the spinner. It does nothing while no
     * type is chosen.
     */
    protected void setMissionValues() {
        if (selectedMissionType == null) {
            return;
        }

        missionTypeSelector.setLabel(selectedMissionType.name);
        missionTypeSelector.setSelectedColor(true);
        missionTypeSelector.setLoading(false);

    }


    /**
     * Used when there is nothing to choose from. The row is hidden but marked as selected, and the
     * single variant, if there is one, becomes the selection.
     */
    protected void hideVariantSelectorAndAutoSelect() {
        missionVariantSelector.setVisibility(View.GONE);
        missionVariantSelector.setLoading(false);
        missionVariantSelector.setSelectedColor(true);

        if (missionVariants != null && !missionVariants.isEmpty()) {
            selectedMissionVariant = missionVariants.get(0);
        } else {
            selectedMissionVariant = null;
        }
        EventBus.getDefault().post(LoadResources.VARIANTS);
    }

    /**
     * Dialog positions match tailNumbers, so a click index selects the same entry. Building the
     * dialog also enables the row and stops its spinner.
     */
    protected void createTailNumbersDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(createTailNumbersDialogItems(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setTailNumberSelected(which);
            }
        });
        tailNumbersDialog = builder.create();
        tailNumberSelector.setEnabled(true);
        tailNumberSelector.setLoading(false);
        tailNumberSelector.setLabelClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                tailNumbersDialog.show();
            }
        });
    }

    /**
     * Preselection takes the first variant whose code equals defaultVariantType. When that field
     * is null, it takes the first variant marked as preferred. On a screen opened from a flight,
     * the flight's own variant for the job and segment then overrides both. For example, with a
     * default of "B" and variants A (preferred) and B, B is chosen; with a null default, A is
     * chosen.
     */
    protected void createMissionVariantsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(createMissionVariantsDialogItems(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                missionVariantSelected(which);
            }
        }).setCancelable(true);
        missionVariantsDialog = builder.create();
        missionVariantSelector.setEnabled(true);
        missionVariantSelector.setLoading(false);


        for (MissionVariant variant : missionVariants) {
            if (variant.code.equals(defaultVariantType)) {
                setDefaultVariant(variant);
                break;
            } else if (defaultVariantType == null && variant.isPreferred) {
                setDefaultVariant(variant);
                break;
            }

        }
        if (createdFromFlight && ((mission.getFlight() != null) && (mission.getFlight().getMissionVariantBasedOnScheduleReference(PreferencesHelper.getCurrentJobId(getApplicationContext()), selectedFlightSegment.getCode()) != null))) {
            setDefaultVariant(mission.getFlight().getMissionVariantBasedOnScheduleReference(PreferencesHelper.getCurrentJobId(getApplicationContext()), selectedFlightSegment.getCode()));
        }
        missionVariantSelector.setLabelClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                missionVariantsDialog.show();
            }
        });
    }

    /**
     * Used for preselection, so unlike missionVariantSelected it posts no VARIANTS event.
     */
    private void setDefaultVariant(MissionVariant missionVariant) {
        missionVariantSelector.setLabel(missionVariant.displayCode);
        missionVariantSelector.setSelectedColor(true);
        selectedMissionVariant = missionVariant;
    }

    /**
     * Dialog positions match locations, so the click index goes straight to selectedLocation.
     */
    protected void createLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(createLocationItems(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectedLocation(which);
            }
        }).setCancelable(true);
        locationDialog = builder.create();
        locationSelector.setEnabled(true);
        locationSelector.setLoading(false);
        locationSelector.setLabelClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                locationDialog.show();
            }
        });
    }

    /**
     * The flag is cleared after selectedMissionType returns. During that call the previous
     * first-check behaviour still applies, and only later errors open alerts. The spinner is not
     * stopped here; loadMissionTypes stops it.
     */
    private void createMissionTypesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(createMissionTypesItems(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectedMissionType(which);
                isFirstCheckForTeamMembers = false;
            }
        }).setCancelable(true);
        missionTypeDialog = builder.create();
        missionTypeSelector.setEnabled(true);

        missionTypeSelector.setLabelClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                missionTypeDialog.show();
            }
        });
    }

    private void missionVariantSelected(int which) {
        missionVariantSelected(missionVariants.get(which));
    }

    /**
     * A manual pick from the variant dialog, which posts VARIANTS so that subscribers see the
     * change.
     */
    private void missionVariantSelected(MissionVariant missionVariant) {
        selectedMissionVariant = missionVariant;
        missionVariantSelector.setLabel(selectedMissionVariant.displayCode);
        missionVariantSelector.setSelectedColor(true);
        EventBus.getDefault().post(LoadResources.VARIANTS);
    }

    protected void setTailNumberSelected(int which) {
        setTailNumberSelected(tailNumbers.get(which));
    }

    /**
     * Stores the pick and updates the label only. The mission object is not changed; the tail
     * number is attached to the flight only when a request is sent.
     */
    protected void setTailNumberSelected(SimpleAirplaneTailNumber tailNumber) {
        selectedTailNumber = tailNumber;
        tailNumberSelector.setLabel(selectedTailNumber.getCode());
        tailNumberSelector.setSelectedColor(true);
        EventBus.getDefault().post(LoadResources.TAIL_NUMBER);
    }

    /**
     * The array is index-aligned with tailNumbers. The other item builders below follow the same
     * rule for their own lists.
     */
    private CharSequence[] createTailNumbersDialogItems() {
        String[] charSequences = new String[tailNumbers.size()];
        for (int i = 0; i < tailNumbers.size(); i++) {
            charSequences[i] = tailNumbers.get(i).getCode();
        }
        return charSequences;
    }

    private CharSequence[] createMissionVariantsDialogItems() {
        String[] charSequences = new String[missionVariants.size()];
        for (int i = 0; i < missionVariants.size(); i++) {
            charSequences[i] = missionVariants.get(i).displayCode;
        }
        return charSequences;
    }

    private CharSequence[] createMissionTypesItems() {
        String[] charSequences = new String[missionTypes.size()];
        for (int i = 0; i < missionTypes.size(); i++) {
            charSequences[i] = missionTypes.get(i).name;
        }
        return charSequences;
    }

    private CharSequence[] createLocationItems() {
        String[] charSequences = new String[locations.size()];
        for (int i = 0; i < locations.size(); i++) {
            charSequences[i] = locations.get(i).getName();
        }
        return charSequences;
    }

    /**
     * Creates and accepts the mission in one call. The type is sent as -1 when none is chosen and
     * the variant as null when none is chosen, while the tail number, location, flight and segment
     * must be set. On success the new id is read from TeamMission.Id in the response; if parsing
     * fails, the id becomes 0. The mission is then stored as current and the result handed to
     * handleAcceptMission, with the progress dialog still showing.
     */
    protected void sendCreateAndAcceptMissionRequest() {
        progressDialog = DialogUtil.showProgress(this, R.string.accepting_mission_progress_dialog_text);
        try {
            MissionService.getInstance().createAndAcceptMission(new MissionService.Callback() {
                @Override
                public void onAcceptMissionResult(AcceptServerResult result, AsyncRequestResponse response, Throwable t) {
                    if (mSubmitButton != null) {
                        mSubmitButton.setEnabled(true);
                    }
                    if (result != null) {
                        if (result.isSuccess()) {
                            int newMissionId = 0;
                            try {
                                JSONObject jsonObject = new JSONObject(response.getMessage());
                                newMissionId = jsonObject.getJSONObject("TeamMission").getInt("Id");
                            } catch (JSONException e) {
                                CyririoErrorHelper.logException(e);
                            }

                            mission.setId(newMissionId);
                            GlobalMissionService.getInstance().setCurrentMission(mission);

                            MissionServiceRetrofit.getInstance().handleAcceptMission(result);

                        } else {
                            DialogUtil.dismissSafely(progressDialog);
                            Toast.makeText(AbstractAcceptMission.this, getString(R.string.mission_not_accepted_toast_text) + response.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        DialogUtil.dismissSafely(progressDialog);
                        AsyncRequestException e = new AsyncRequestException(response, t);
                        handleMissionServerError(e.getErrorCode(),e.getMessage(), e.getMetadata());
                    }
                }
            }, PreferencesHelper.getToken(this), selectedMissionType != null ? selectedMissionType.getId() : -1, selectedTailNumber.getId(), selectedMissionVariant != null ? selectedMissionVariant.code : null, selectedLocation.getId(), mission.getFlight().getId(), PreferencesHelper.getTeamJobGroupId(this), selectedFlightSegment.getCode());
            // Runs right after the call is made, before any response, so the flight carries the
            // chosen tail number even if the accept fails.
            mission.getFlight().setAirplaneTailNumber(selectedTailNumber.getAirplaneTailNumber());
        } catch (UnsupportedEncodingException e1) {
            CyririoErrorHelper.logException(TAG, "Failed to create accept request", e1);
        } catch (JSONException e1) {
            CyririoErrorHelper.logException(TAG, "Failed to create accept request", e1);
        }
    }

    /**
     * Dismisses the progress dialog left open by a successful accept, then replaces this screen
     * with the arrive screen.
     */
    public void goToArriveScreen() {
        DialogUtil.dismissSafely(progressDialog);
        Intent i = new Intent(this, MissionArrive.class);
        i.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.HOME_SECTION);
        startActivity(i);
        finish();
    }

    /**
     * Maps the server error code to a title and a message. Team-size errors open a dialog that
     * leads to team management; a missing team clears the lead flag and closes the screen with no
     * message; every other case shows a toast. Nothing is shown once the activity is stopped or
     * finishing.
     */
    private void handleMissionServerError(String errorCode, String msg, JSONObject data) {
        if (isStopped() || isFinishing()) {
            return;
        }
        String title = "";
        String message = "";
        String positive = "";
        String negative = "";
        boolean showAlertDialog = false;
        Intent intent = null;
        final int teamSize = PreferencesHelper.getTeamSize(this);

        switch (ServerErrorCodes.parseError(errorCode)) {
            case MissionTeamTooLarge:
                showAlertDialog = true;
                int teamTooLargeDiff;
                // The current size comes from CurrentTeamSize when it is non-zero, and from the
                // stored team size otherwise. For example, a maximum of 4 with a current size of 6
                // gives 2, which fills {numericValue} and, through StringUtil, {textValue}.
                int missionTeamSize = data.optInt("MaxAllowedTeamSize");
                int mySize = teamSize;
                if (data.optInt("CurrentTeamSize") != 0) {
                    mySize = data.optInt("CurrentTeamSize");
                }
                title = getString(R.string.mission_error_title_team_too_large);
                message = (getString(R.string.mission_accept_error_message_team_too_large));
                teamTooLargeDiff = mySize - missionTeamSize;
                message = message.replace("{textValue}", StringUtil.getNumberTextRepresentation(teamTooLargeDiff)).replace("{numericValue}", "" + teamTooLargeDiff);
                positive = getString(R.string.mission_remove_teammates_label);
                negative = getString(R.string.alert_dialog_cancel);
                intent = new Intent(this, ManageTeamActivity.class);
                break;
            case MissionTeamTooSmall:
                showAlertDialog = true;
                int teamTooSmallDiff;
                // The difference here is minimum minus current. For example, a minimum of 5 with a
                // stored size of 3 gives 2, and the intent opens the team tab of
                // ManageTeamActivity.
                int missionTeamSizeFlightPush = data.optInt("MinAllowedTeamSize");
                int myTeamSize = teamSize;
                if (data.optInt("CurrentTeamSize") != 0) {
                    myTeamSize = data.optInt("CurrentTeamSize");
                }
                title = getString(R.string.mission_error_title_team_too_small);
                message = (getString(R.string.mission_accept_error_message_team_too_small));
                teamTooSmallDiff = missionTeamSizeFlightPush - myTeamSize;
                message = message.replace("{textValue}", StringUtil.getNumberTextRepresentation(teamTooSmallDiff)).replace("{numericValue}", "" + teamTooSmallDiff);
                positive = getString(R.string.manage_team_add_teammates_label);
                negative = getString(R.string.alert_dialog_cancel);
                intent = new Intent(this, ManageTeamActivity.class);
                intent.putExtra("manage_team_tab", true);
                break;
            case TeamMissionInvalid:
                title = getString(R.string.error_team_mission_invalid_title);
                message = msg;
                break;
            case GenericInvalidIdentity:
                title = getString(R.string.error_generic_invalid_identity_title);
                message = msg;
                break;
            case TailNumberNotFound:
                title = getString(R.string.error_tail_number_not_found_title);
                message = msg;
                break;
            case MissionAcceptNotFound:
                title = getString(R.string.error_mission_accept_not_found_title);
                message = msg;
                break;
            case MembersPresentInOtherInProgressTeam:
            case TeamMemberInRunningMission:
                title = getString(R.string.error_members_present_other_team_title);
                message = msg;
                break;
            case TeamMissionCodesNotFound:
                title = getString(R.string.error_team_mission_codes_not_found_title);
                message = msg;
                break;
            case TeamMissionCodesAlreadyAccepted:
                title = getString(R.string.error_team_mission_already_accepted_title);
                message = msg;
                break;
            case TeamCodesNotFound:
                title = getString(R.string.error_team_codes_not_found_title);
                message = msg;
                break;
            case MemberRequiredOnPosition:
                title = getString(R.string.error_member_required_on_position_title);
                message = msg;
                break;
            case MissionCodesTailNumberNotSupported:
                title = getString(R.string.error_tail_not_suported_title);
                message = msg;
                break;
            case VariantNotSupported:
                title = getString(R.string.error_variant_not_supported_title);
                message = msg;
                break;
            case TeamNotFound:
                PreferencesHelper.setUserIsTeamLead(this, false);
                finish();
                return;
            case Unknown:
                title = getString(R.string.error_title);
                message = getString(R.string.error_no_connection);
                break;
            // Codes without their own case show the server message with an empty title.
            default:
                message = msg;
                break;
        }

        if (!showAlertDialog) {
            CustomToast.makeText(this, title, message, Toast.LENGTH_LONG).show();
        } else {
            // In first-check mode a team-size error resets the selectors instead of interrupting
            // the user with an alert, and that check is then over.
            if (!isFirstCheckForTeamMembers) {
                displayAlertDialog(intent, title, message, positive, negative);
            } else {
                setMissionAndVariantsDefaultProperties();
                isFirstCheckForTeamMembers = false;
            }
        }
    }

    /**
     * The separator is hidden for zero or one variant, because the row is hidden then, and shown
     * for more. It is left unchanged while no list has loaded.
     */
    protected void showHideVariantsSeparator() {
        if (missionVariants == null) {
            return;
        }

        if (missionVariants.isEmpty() || missionVariants.size() == 1) {
            findViewById(R.id.variantSeparator).setVisibility(View.GONE);
        } else {
            findViewById(R.id.variantSeparator).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Accepts GlobalMissionService's current mission, which replaces the field first, so the
     * request uses that mission's id. The other arguments come from the selected* fields: the
     * variant code or null, the type id or -1, and the tail, location and segment, which must all
     * be set. On success the progress dialog stays up until goToArriveScreen or onStop dismisses
     * it.
     */
    protected void sendAcceptMissionRequest() {
        progressDialog = DialogUtil.showProgress(this, R.string.accepting_mission_progress_dialog_text);
        mission = GlobalMissionService.getInstance().getCurrentMission();
        try {
            MissionService.getInstance().acceptMission(new MissionService.Callback() {
                @Override
                public void onAcceptMissionResult(AcceptServerResult result, AsyncRequestResponse response, Throwable t) {
                    if (mSubmitButton != null) {
                        mSubmitButton.setEnabled(true);
                    }
                    if (result != null) {
                        if (result.isSuccess()) {
                            MissionServiceRetrofit.getInstance().handleAcceptMission(result);
                        } else {
                            DialogUtil.dismissSafely(progressDialog);
                            Toast.makeText(AbstractAcceptMission.this, getString(R.string.mission_not_accepted_toast_text) + response.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        DialogUtil.dismissSafely(progressDialog);
                        AsyncRequestException e = new AsyncRequestException(response, t);
                        handleMissionServerError(e.getErrorCode(),e.getMessage(), e.getMetadata());
                    }
                }
            }, PreferencesHelper.getToken(this), mission.getId(), selectedTailNumber.getId(), selectedMissionVariant != null ? selectedMissionVariant.code : null, selectedMissionType != null ? selectedMissionType.getId() : -1, selectedLocation.getId(), selectedFlightSegment.getCode());
            // As with the combined request, the flight takes the chosen tail number as soon as the
            // call is made.
            mission.getFlight().setAirplaneTailNumber(selectedTailNumber.getAirplaneTailNumber());
        } catch (UnsupportedEncodingException e1) {
            CyririoErrorHelper.logException(TAG, "Failed to create accept request", e1);
        } catch (JSONException e1) {
            CyririoErrorHelper.logException(TAG, "Failed to create accept request", e1);
        }
    }

    /**
     * Back, outside touch and the negative button all reset the selections through
     * handleOnDialogCancel. The positive button opens team management and leaves the selections as
     * they are. The dialog is shown only when none is open, so a second error does not stack
     * another alert.
     */
    private void displayAlertDialog(final Intent intent, String title, String message, String positive, String negative) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handleOnDialogCancel();
            }
        });
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(intent);
                        isDialogAlertShown = false;
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        handleOnDialogCancel();
                    }
                });
        if (!isDialogAlertShown) {
            builder.create().show();
            isDialogAlertShown = true;
        }
    }

    /**
     * Clears the flag as well, so the variant retry in onResume can run again.
     */
    private void handleOnDialogCancel() {
        setMissionAndVariantsDefaultProperties();
        isDialogAlertShown = false;
    }

    /**
     * Clears the variant and type selections, restores the placeholder labels, shows the separator
     * and disables submit, so the user has to pick a mission type again. The mission object keeps
     * its type, which is why executeMissionVariantsRequest still passes its type check when
     * onResume retries.
     */
    protected void setMissionAndVariantsDefaultProperties() {
        selectedMissionVariant = null;
        missionVariantSelector.setLoading(false);
        missionVariantSelector.setLabel(getString(R.string.accept_mission_variant));
        missionVariantSelector.setSelectedColor(false);
        findViewById(R.id.variantSeparator).setVisibility(View.VISIBLE);

        selectedMissionType = null;
        missionTypeSelector.setLabel(getString(R.string.create_accept_mission_mission_type_label));
        missionTypeSelector.setSelectedColor(false);
        missionTypeSelector.setLoading(false);

        mSubmitButton.setEnabled(false);
    }


    /**
     * Falls back to the unknown-status text when there is no flight or no downline airport.
     * Otherwise it fills flight_departing_at with the flight number, the airport code and the
     * departure time, using N/A for a missing number or date. A departure at 14:05 shows as "2:05
     * PM".
     */
    protected String getFlightLabelDeparture(FutureFlight flight) {

        if (flight == null) {
            return getString(R.string.flight_schedule_status_unknown);
        }

        String label = getString(R.string.flight_schedule_status_unknown);
        if (flight.getDownlineAirport() != null) {
            String flightNo = flight.getFlightNumber() != null ? flight.getFlightNumber() : NOT_A_VALUE;
            String code = flight.getDownlineAirport().getCode();
            String time = flight.getDepartureDate() != null ? DateFormat.format(DATE_FORMAT, JsonDateHelper.parseDate(flight.getDepartureDate())).toString() : NOT_A_VALUE;
            label = String.format(getString(R.string.flight_departing_at), flightNo, code, time);
        }
        return label;
    }

    /**
     * Mirrors the departure label but uses the arrival flight number, the upline airport and the
     * arrival date, filled into flight_arrived_at.
     */
    protected String getFlightLabelArrival(FutureFlight flight) {

        if (flight == null) {
            return getString(R.string.flight_schedule_status_unknown);
        }

        String label = getString(R.string.flight_schedule_status_unknown);
        if (flight.getUplineAirport() != null) {
            String flightNo = flight.getArrivalFlightNumber() != null ? flight.getArrivalFlightNumber() : NOT_A_VALUE;
            String code = flight.getUplineAirport().getCode();
            String time = flight.getArrivalDate() != null ? DateFormat.format(DATE_FORMAT, JsonDateHelper.parseDate(flight.getArrivalDate())).toString() : NOT_A_VALUE;
            label = String.format(getString(R.string.flight_arrived_at), flightNo, code, time);
        }
        return label;
    }

}
