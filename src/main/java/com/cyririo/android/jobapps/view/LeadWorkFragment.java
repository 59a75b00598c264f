/*
 * Drives the team lead's work screen. It shows a mission list backed by MissionListEndlessAdapter
 * and a slide-in flights list backed by FlightsListEndlessAdapter, with buttons to manage or leave
 * the team and to create missions. Taps on missions or flights go through downloadSelectedMission
 * or goToMission; when GlobalMissionService starts a background load, the result comes back
 * through onBackgroundOperationComplete, and prepareAndOpenMission then hands off to goToMission,
 * which picks the next activity from the mission's status, its lead and the view-only and joined
 * flags. Activity notifications, EventBus events and connectivity changes reload the lists and
 * switch the buttons between lead and agent layouts. onResume registers with EventBus, reloads the
 * adapters and starts a one-second ticker, and onPause undoes the registration and the ticker.
 */
package com.cyririo.android.jobapps.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.slidinglayer.SlidingLayer;
import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.AbstractAcceptMission;
import com.cyririo.android.jobapps.missions.CreateMissionActivity;
import com.cyririo.android.jobapps.missions.MissionAccept;
import com.cyririo.android.jobapps.missions.MissionArrive;
import com.cyririo.android.jobapps.missions.MissionBaseActivity;
import com.cyririo.android.jobapps.missions.MissionConstants;
import com.cyririo.android.jobapps.missions.MissionListItemView;
import com.cyririo.android.jobapps.missions.MissionTimeActivity;
import com.cyririo.android.jobapps.missions.MissionViewOnlyRoster;
import com.cyririo.android.jobapps.missions.database.MissionDatabaseAccess;
import com.cyririo.android.jobapps.missions.lead.MissionStart;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.jobapps.missions.model.FlightsListEndlessAdapter;
import com.cyririo.android.jobapps.missions.model.MissionListEndlessAdapter;
import com.cyririo.android.lead.manageteam.activities.ManageTeamActivity;
import com.cyririo.android.lead.manageteam.model.MyTeamData;
import com.cyririo.android.lead.mission.views.CustomToast;
import com.cyririo.android.login.model.AgentRightType;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.missions.model.AirplaneConfiguration;
import com.cyririo.android.missions.model.AirplaneTailNumber;
import com.cyririo.android.missions.model.Flight;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionChangeResponse;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.retrofitservices.MissionServiceRetrofit;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.server.TeamService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.DateTimeUtils;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.IntentBuilder;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.LoadingInfoView;
import com.cyririo.android.views.controller.LoadingAnimationUtil;
import com.cyririo.android.views.controller.QuickReturnUtil;
import com.cyririo.android.jobapps.missions.MissionScreenConstants;
import com.cyririo.android.login.model.Job;
import com.cyririo.android.missions.model.AirportLocation;

import de.greenrobot.event.EventBus;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the NotifiedFragment hooks onNotification, onBackgroundOperationComplete, onNewIntent
 * and onBackButtonPressed. The two public onEvent methods are reached through EventBus while the
 * fragment is registered, which is only between onResume and onPause.
 */
public class LeadWorkFragment extends NotifiedFragment {
    private Activity currentActivity;
    /**
     * Boxed flag that is true when the user is a team lead or has no team job group (id of zero or
     * less). It decides whether the team button opens ManageTeamActivity or the leave-team dialog.
     * It is recomputed in initListAdapter and on every resume, and the notification handlers flip
     * it as well.
     */
    private Boolean showManageTeam;
    /**
     * Used only as a key in the saved-instance-state bundle, so that loadingCompletedMission
     * survives recreation.
     */
    public static final String EXTRA_LOADING_COMPLETED_MISSION = "workscreen.loadingcomplete";
    /**
     * Intent action compared case-insensitively in onNewIntent; when it matches, the flights list
     * is reloaded.
     */
    public static final String ACTION_REFRESH_FLIGHTS = "workscreen.action.refresh.flights";
    private static final String TAG = LeadWorkFragment.class.getName();
    /**
     * The last flight options dialog that was created. It is dismissed in onPause and before the
     * next one is shown.
     */
    private DialogFragment currentDialog;
    RelativeLayout placeholderMissionBanner;
    TextView placeholderMissionsTxt;
    ListView missionListView;
    /**
     * Set by viewMission for completed or audited missions, so that prepareAndOpenMission opens
     * them instead of bailing out. goToMission clears it on every path that does not auto-accept.
     */
    private boolean loadingCompletedMission;
    /**
     * Set by joinMission before it opens a mission. goToMission consumes it to pick the
     * joined-mission screen and then clears it, and prepareAndOpenMission uses it to mark the
     * mission as joined.
     */
    private boolean loadingJoinedMission = false;
    private Button teamButton, createMissionButton;

    private LoadingAnimationUtil animationUtil;

    private LoadingInfoView loadingInfoView;
    private MissionListEndlessAdapter endlessAdapter;
    private FlightsListEndlessAdapter flightsEndlessAdapter;
    private Button btnShowFlights;
    private SlidingLayer flightsLayer;
    private boolean isFlightLayerInitialized;   // if the layout of the flight list slider been set yet
    private TextView lastUpdatedText;
    /**
     * Bound to the main looper, so the per-second runnable posted in onResume touches the list
     * rows on the UI thread.
     */
    private Handler handler;
    /**
     * onResume sets this to true once the adapter is attached, and onStop sets it back to false.
     * reloadAdapters only reloads when it is false or when the fragment was freshly attached.
     */
    private boolean refreshedAdapter;
    /**
     * Set in onSaveInstanceState and cleared in onResume. onFlightSelected checks it and skips
     * showing or dismissing dialog fragments after the state has been saved, because fragment
     * transactions at that point throw IllegalStateException.
     */
    private boolean onSavedInstanceStateCalled;

    /**
     * Set in onAttach. When it is true, reloadAdapters reloads both lists regardless of
     * refreshedAdapter.
     */
    private boolean isFreshAttach;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The attached activity is kept in a field and used as the context almost everywhere.
        // Several callbacks fall back to CyriRioApplication's current activity when this field
        // is null.
        currentActivity = activity;
        isFreshAttach = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the two flags only on recreation. On a first creation showManageTeam stays null
        // until initListAdapter assigns it in onCreateView.
        if (savedInstanceState != null) {
            showManageTeam = savedInstanceState.getBoolean(WorkActivity.EXTRA_IS_TEAM_LEAD);
            loadingCompletedMission = savedInstanceState.getBoolean(EXTRA_LOADING_COMPLETED_MISSION);
        }
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's own layout parameters from XML are not
        // applied against a container.
        View view = inflater.inflate(R.layout.lead_mission_list, null);
    
        // The order of these calls matters. initListAdapter creates endlessAdapter, which
        // initViews wires to the loading animation. initViews finds missionListView, which the
        // long-click setup needs. initFlightsSection creates flightsLayer, which the touch
        // listener below reads.
        initPlaceHolderBanner(view);
        initListAdapter();
        initViews(view);
        handleMissionItemLongClickListener();
        initFlightsSection(view);

        // Touch events reach QuickReturnUtil only while the flights layer is closed, so the
        // floating show-flights button reacts to scrolling of the mission list. Returning false
        // leaves the events to the list, so scrolling and clicks still work.
        final QuickReturnUtil quickReturn = new QuickReturnUtil(missionListView, btnShowFlights);
        missionListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!flightsLayer.isOpened()) {
                    quickReturn.onTouch(event);
                }
                return false;
            }
        });
        lastUpdatedText = view.findViewById(R.id.offlineText);
        // When there is no network, the offline label shows the time of the last mission refresh.
        // When there is a connection, the label is hidden.
        if (!CheckNetworkConnectivity.checkNow(this.currentActivity)){
            setLastUpdated();
        }
        else{
            // We made the check so change the text to not visible
            lastUpdatedText.setVisibility(View.GONE);
        }
        return view;
    }

    private void initPlaceHolderBanner(View view){
        placeholderMissionsTxt = view.findViewById(R.id.pending_mission);
        placeholderMissionBanner = view.findViewById(R.id.placeholder_missions_banner);

        placeholderMissionBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The placeholder banner opens the list of placeholder missions in its own
                // activity.
                Intent i = new Intent(getActivity(), PlaceholderMissionsActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Creates an endless adapter for the mission list view.
     * The creation will be a combination of user information, and information from the preferences helper.
     */
    private void initListAdapter(){
        // Worked example: a team lead gives true. A non-lead whose team job group id is 0 or -1
        // also gives true. A non-lead in group 12 gives false.
        showManageTeam = PreferencesHelper.getUserIsTeamLead(currentActivity) || (PreferencesHelper.getTeamJobGroupId(currentActivity) <= 0);
        endlessAdapter = new MissionListEndlessAdapter(currentActivity);
        endlessAdapter.setToken(PreferencesHelper.getToken(currentActivity));
        endlessAdapter.setUserType("lead");
        // The start date is seven days before the current moment, formatted with the UTC time
        // zone, and passed to the adapter as its from-date.
        String dateFrom = DateUtil.convertDateToDateTimeString(new DateTime().minusDays(7).toDate(), TimeZone.getTimeZone("UTC"));
        endlessAdapter.setDateFrom(dateFrom);
    }

    private void handleMissionItemLongClickListener(){
        missionListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Long clicks are always consumed (true), so the short-click handler does not also
                // fire, even when nothing is done.
                if (currentActivity == null)
                    return true;

                final Mission mission = (Mission)endlessAdapter.getItem(position);
                
                // A mission whose deletion is in flight has input disabled (see
                // handleDeleteMission), so long-presses on it are ignored until the delete
                // response re-enables it.
                if(mission.isUserInputDisabled()){
                	return true;
                }
        
                // Placeholder and not-started missions get an edit/delete dialog, and the delete
                // option is hidden for placeholders. Every other status goes straight to
                // handleDeleteMission, which refuses running missions.
                if (mission.statusIn(MissionStatus.PLACEHOLDER, MissionStatus.NOT_STARTED)) {
                    EditDeleteMissionOptionsDialogue optionsDialogue = new EditDeleteMissionOptionsDialogue();

                    Bundle args = new Bundle();
                    args.putBoolean(EditDeleteMissionOptionsDialogue.IS_DELETE_VISIBLE, !mission.getStatus().equals(MissionStatus.PLACEHOLDER));
                    optionsDialogue.setArguments(args);

                    optionsDialogue.setOptionClickedListener(new EditDeleteMissionOptionsDialogue.OnOptionClickedListener() {
                        @Override
                        public void optionSelected(EditDeleteMissionOptionsDialogue.OptionEditDelete option) {
                            switch (option) {
                                case EDIT: {
                                	
                                    // The mission becomes GlobalMissionService's current mission
                                    // before either MissionServiceRetrofit call. A placeholder is
                                    // assigned directly, while an assigned mission goes to the
                                    // accept activity.
                                    GlobalMissionService.getInstance().setCurrentMission(mission);

                                    if(mission.statusIn(MissionStatus.PLACEHOLDER)){
                                        // For placeholder missions, just change the status
                                    	MissionServiceRetrofit.getInstance().assignMission(mission);
                                    }
                                    else{
                                        // For assigned missions open the edit screen
                                    	MissionServiceRetrofit.getInstance().startAcceptActivity();
                                    }
                                    break;
                                }
                                case DELETE: {
                                    // For delete, we just need to delete the mission
                                	LeadWorkFragment.this.handleDeleteMission(mission, position);
                                    break;
                                }
                                default:
                                    break;
                            }

                        }
                    });
                    optionsDialogue.show(getFragmentManager(), "editDeleteDialog");
                    return true;
                }
                // The remaining statuses skip the dialog and go straight to the delete path.
                handleDeleteMission(mission, position);
                return true;
            }
        });
    }

    /**
     * Initializes the UI elements, setting their activity listeners. This method will be called at the initialization phase,
     * and works in tandem with the xml file. The Initialization will be done based on the view parameter, which has references to the
     * views defined in the xml.
     * @param view The view object containing the views that will be initialized.
     */
    private void initViews(View view) {

        teamButton = view.findViewById(R.id.teamButton);
        createMissionButton = view.findViewById(R.id.missionButton);
        teamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { onTeamButtonClicked(view); }
        });
        createMissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { onCreateMissionButtonClicked(view); }
        });
        missionListView = view.findViewById(R.id.missionListView);
        loadingInfoView = view.findViewById(R.id.loadingInfoView);
        loadingInfoView.setErrorText(getString(R.string.server_error));

        animationUtil = new LoadingAnimationUtil(loadingInfoView, missionListView);
        animationUtil.setShowProgressAnimation(GlobalMissionService.getInstance().getCachedMissions(PreferencesHelper.getCurrentJobId(getContext())).size() == 0);

        endlessAdapter.setOnEmptyAdapterListener(animationUtil);

        missionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onMissionSelected(position);
            }
        });
    }


    /**
     * After initializing the regular listview, this method will handle the floating button for the ShowFlights and the
     * Flights slider drawer.
     * On onCreateView the flights list is closed and the user will only see the missions list, but with a floating button
     * over it (Show Flights button).
     * Upon clicking this button, a drawer will be put in place in order to view the flights, in order to
     * add a mission based on flights.
     * @param view The main Lead screen view which will hold the flight slider and the floating button.
     */
    private void initFlightsSection(View view) {
        ListView list = view.findViewById(R.id.flightsListView);
        LoadingInfoView loadingFlightsInfoView = view.findViewById(R.id.loadingFlightsInfoView);
        loadingFlightsInfoView.setErrorText(getString(R.string.server_error));
        final LoadingAnimationUtil flightsAnimationUtil = new LoadingAnimationUtil(loadingFlightsInfoView, list);
        View.inflate(currentActivity, R.layout.mission_other_button, (ViewGroup) view);
        btnShowFlights = view.findViewById(R.id.btnShowFlights);
        flightsEndlessAdapter = new FlightsListEndlessAdapter(currentActivity);
        flightsEndlessAdapter.setOnEmptyAdapterListener(flightsAnimationUtil);
        list.setAdapter(flightsEndlessAdapter);

        flightsAnimationUtil.setShowProgressAnimation(true);
        flightsAnimationUtil.onStartLoading();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onFlightSelected(position);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                Toast.makeText(currentActivity, getString(R.string.delete_flight_error), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        initFlightSlider(view);
        addShowFlightButtonClickListener();

        View hideFlights = flightsLayer.findViewById(R.id.btnHideFlights);
        hideFlights.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flightsLayer.closeLayer(true);
            }
        });
    }

    private void addShowFlightButtonClickListener() {
        btnShowFlights.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!flightsLayer.isOpened()) {
                    if(!isFlightLayerInitialized){
                        initializeFlightsListSlider();
                    }

                    flightsLayer.openLayer(true);
                    flightsEndlessAdapter.reload();
                }
            }
        });
    }

    private void initFlightSlider(View view) {
        flightsLayer = view.findViewById(R.id.slidingLayer1);
        flightsLayer.setStickTo(-5);
        flightsLayer.setOffsetWidth(0);
        flightsLayer.setSlidingEnabled(false);

        flightsLayer.setOnInteractListener(new SlidingLayer.OnInteractListener() {

            @Override
            public void onOpen() {
                flightsLayer.setOffsetWidth(btnShowFlights.getHeight());
                btnShowFlights.clearAnimation();
                btnShowFlights.setVisibility(View.GONE);
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onOpened() {
            }

            @Override
            public void onClosed() {
                if (flightsLayer.getOffsetWidth() > 0) {
                    flightsLayer.scrollBy(0, -flightsLayer.getOffsetWidth());
                    flightsLayer.setOffsetWidth(0);
                }

                btnShowFlights.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * This method will be called once the delete operation is pressed on a specific mission list item. It will verify if
     * the mission selected fits the "Started", "Paused" or "Resumed" status. If it does, it will display a message
     * declaring that such operation can't be done at the time.
     * If the mission can be deleted, a confirmation popup will be shown in which the user must confirm the operation, before it
     * will occur.
     * Once the operation is 'OK'-ed a background operation will be started, which will delete the corresponding mission.
     *
     * @param mission  The mission which is targeted to be deleted.
     * @param position The position index of the mission in the adapter.
     */
    private void handleDeleteMission(final Mission mission, int position) {

        // Started, paused and resumed missions are refused with a toast before any confirmation is
        // shown.
        if (mission.statusIn(MissionStatus.STARTED, MissionStatus.PAUSED, MissionStatus.RESUMED)) {
            Toast toast = Toast.makeText(currentActivity, getString(R.string.delete_mission_running), Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        // getString needs the fragment to be attached, so building the dialog stops here when it
        // is not.
        if (!isAdded()) return;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(currentActivity);
        alertDialogBuilder.setMessage(getString(R.string.delete_mission_question));

        alertDialogBuilder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        if (currentActivity == null)
                            return;
                        // Rights check at confirmation time. A placeholder may be deleted only by
                        // a team lead, and any other mission only by its own lead. Example: a
                        // non-placeholder mission with lead id 7 and a current user id of 9 shows
                        // a toast naming the lead, and nothing is deleted.
                        if ((mission.getStatus().equals(MissionStatus.PLACEHOLDER) && !PreferencesHelper.getUserIsTeamLead(currentActivity.getApplicationContext())) ||
                                (!mission.getStatus().equals(MissionStatus.PLACEHOLDER) && mission.getLeadId() != PreferencesHelper.getUserId(currentActivity.getApplicationContext()))) {
                            CustomToast.makeText(currentActivity, getString(R.string.info_title), getOnlyLeadCanDeleteMessage(mission), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Clears the current mission so a later open cannot pick up the mission
                        // being deleted.
                        GlobalMissionService.getInstance().setCurrentMission(null);

                        Bundle operationData = new Bundle();
                        // The mission id and current job id travel to BackgroundOperationService's
                        // DeleteMission operation in a plain bundle.
                        operationData.putInt("com.cyririo.android.auditor.model.missionaudit.id", mission.getId());
                        operationData.putInt(Job.EXTRA_ID, PreferencesHelper.getCurrentJobId(currentActivity));
                        Intent deleteMissionIntent = BackgroundOperationService.createIntent(currentActivity,
                                BackgroundOperationService.BackgroundOperationType.DeleteMission, operationData, true);
                        currentActivity.startService(deleteMissionIntent);

                        // Disables taps and long-presses on the row until the response arrives.
                        // handleMissionDeleteResponse turns this back on if the delete failed.
                        mission.setUserInputDisabled(true);
                    }
                });

        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (currentActivity == null)
                    return;
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @SuppressWarnings("unused")
    public void onEvent(MissionChangeResponse missionChangeResponse) {
        // EventBus may deliver on a background thread, so the response is handled on the UI thread
        // of the hosting activity.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleMissionDeleteResponse(missionChangeResponse);
            }
        });
    }

    /**
     * This method will be called asynchronously, by the event bus.
     * In this method a check should be made whether the deletion of the selected mission was successful or not.
     * If it was not, the mission is enabled again and the list is reloaded.
     * @param missionResponse The response of the delete operation.
     */
    private void handleMissionDeleteResponse(MissionChangeResponse missionResponse) {
        // On success the row is removed by team mission id. If the list becomes empty, the
        // adapter's empty listener (the loading animation) is told before the list redraws.
        if (missionResponse.wasDeleted()) {
            endlessAdapter.removeItemWithId(missionResponse.getTeamMissionId());
            if(endlessAdapter.getCount() == 0) {
                endlessAdapter.getOnEmptyAdapterListener().onEmpty();
            }
            endlessAdapter.notifyDataSetChanged();
        } else {
            // Reset the disabled flag
            Mission mission = endlessAdapter.getItemWithId(missionResponse.getTeamMissionId());
            if(mission != null){
            	mission.setUserInputDisabled(false);
            }
            // Reload the adapter in order to permit again the option for click and longClick
            reloadMissionListAdapter(true);
        }
    }

    private void reloadMissionListAdapter(final boolean loadDataFromNetwork){
        
        // Reloads nothing once the activity is gone or finishing. Otherwise the reload is posted
        // to the UI thread, so notification and event callbacks can call this from any thread.
        if (currentActivity != null && !currentActivity.isFinishing()) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    endlessAdapter.reload(loadDataFromNetwork);
                }
            });
        }
    }

    /**
     * Team creation result handler. The preferences are updated with whatever team came back, even
     * null. Only a null team whose cause is an AsyncRequestException is logged and shown as a
     * toast.
     */
    private TeamService.Callback createTeamCallBack = new TeamService.Callback() {

        @Override
        public void onTeamCreatedResult(MyTeamData team, String remoteStatus, String localStatus, String localizedMessage, Throwable cause, JSONObject error) {

            PreferencesHelper.updateTeamInfo(currentActivity, team);
            
            if (team == null && cause != null && AsyncRequestException.class.isInstance(cause)){
                CyririoErrorHelper.logAsyncRequestExceptionAndDisplayToast((AsyncRequestException)cause, currentActivity);
            }            

        }        
    };

    private void createTeamIfNotExists() {
        // A team is requested only when the stored team job group id is exactly -1. This is
        // narrower than the "zero or less" test used for showManageTeam.
        if (PreferencesHelper.getTeamJobGroupId(currentActivity) == -1) {
            TeamService.getInstance().createTeam(createTeamCallBack, PreferencesHelper.getToken(currentActivity), PreferencesHelper.getCurrentJobId(currentActivity), PreferencesHelper.getUserId(currentActivity));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Notifications are registered once the host activity exists. Their delivery reaches
        // onNotification below.
        registerForNotifications();
    }

    private void registerForNotifications() {
        registerNotification(ActivityType.TeamMemberRemoved, true);
        registerNotification(ActivityType.TeamMemberAdded, true);
        registerNotification(ActivityType.TeamMemberPositionChanged, false);
        registerNotification(ActivityType.MissionCreated, false);
    }

    @SuppressWarnings("unused")
    public void onEvent(Boolean refreshList) {
        // Any Boolean posted on EventBus refreshes the placeholder banner, and the value itself is
        // not read. The call is skipped while the activity is finishing.
        if(!getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPlaceholderBanner();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the onEvent methods run only while the
        // fragment is resumed.
        EventBus.getDefault().register(this);
        onSavedInstanceStateCalled = false;
        refreshPlaceholderBanner();
        reloadAdapters();
        prepareScreenForLeadOrAgentView();
        // Self-rescheduling ticker. It posts itself again for one second later, then calls
        // updateTime on the MissionListItemView held in each visible row's tag. Child indexes are
        // relative to the first visible position: with first visible 10 and 4 children, positions
        // 10 to 13 map to children 0 to 3. onPause removes it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(this, 1000L);
                for (int i = missionListView.getFirstVisiblePosition(); i < missionListView.getFirstVisiblePosition() + missionListView.getChildCount(); i++) {
                    MissionListItemView missionListItemView = (MissionListItemView) missionListView.getChildAt(i - missionListView.getFirstVisiblePosition()).getTag();
                    if (missionListItemView != null) {
                        missionListItemView.updateTime();
                    }
                }
            }
        }, 1000L);

        // When the activity was launched from a notification carrying a mission id above zero and
        // the user is not a team lead, that mission is opened directly and the adapter is not
        // reattached here. In every other case the adapter is attached, loading starts and
        // refreshedAdapter is set.
        if(currentActivity.getIntent().getBooleanExtra(MissionScreenConstants.NOTIFICATION_EXTRA, false) && currentActivity.getIntent().getIntExtra(MissionScreenConstants.SELECTED_MISSION_ID_EXTRA, 0) > 0 && !PreferencesHelper.getUserIsTeamLead(getContext())){
            handleOpenMissionAfterNotificationIsReceived();
        }
        else {
            missionListView.setAdapter(endlessAdapter);
            animationUtil.onStartLoading();
            refreshedAdapter = true;
        }
    }

    private void handleOpenMissionAfterNotificationIsReceived(){
        // The extras are removed before downloading, so a later resume with the same activity
        // intent does not open the mission again. The mission source is read as an ordinal into
        // WorkActivity.MissionSource, defaulting to the first constant.
        int missionId = currentActivity.getIntent().getIntExtra(MissionScreenConstants.SELECTED_MISSION_ID_EXTRA, 0);
        if(missionId > 0){
            currentActivity.getIntent().removeExtra(MissionScreenConstants.NOTIFICATION_EXTRA);
            currentActivity.getIntent().removeExtra(MissionScreenConstants.SELECTED_MISSION_ID_EXTRA);
            downloadSelectedMission(missionId, WorkActivity.MissionSource.values()[currentActivity.getIntent().getIntExtra(WorkActivity.EXTRA_MISSION_FROM_CACHE, 0)]);
        }
    }

    private void prepareScreenForLeadOrAgentView(){
        // The first two branches both show the manage-team text. The second is reached only by a
        // non-lead in a team job group whose position id is below 1. The last branch covers the
        // remaining case, a non-lead with a position: the team button becomes a full-width
        // leave-team button and the create button is removed.
        showManageTeam = PreferencesHelper.getUserIsTeamLead(currentActivity) || (PreferencesHelper.getTeamJobGroupId(currentActivity) <= 0);
        if(showManageTeam){
            teamButton.setText(getString(R.string.cabin_lead_manage_team_text));
        }else if(PreferencesHelper.getTeamJobGroupId(currentActivity) > 0 && PreferencesHelper.getCurrentPositionId(currentActivity) < 1){
            teamButton.setText(getString(R.string.cabin_lead_manage_team_text));
        }else if(!PreferencesHelper.getUserIsTeamLead(currentActivity)){
            teamButton.setText(R.string.lead_mission_list_leave_team);
            teamButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            createMissionButton.setVisibility(View.GONE);
        }
    }

    private void reloadAdapters(){
        // Reloads both lists when the adapter was not refreshed since the last onStop or when the
        // fragment was freshly attached, and marks it as freshly attached.
        if(!refreshedAdapter || isFreshAttach) {
            isFreshAttach = true;
            endlessAdapter.reload(true);
            flightsEndlessAdapter.reload();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);

        // Dismisses a visible flight options dialog before the fragment goes to the background.
        if(currentDialog != null && currentDialog.isVisible()){
            currentDialog.dismiss();
        }

        // Passing null removes every pending callback, including the per-second row ticker started
        // in onResume.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop(){
        super.onStop();
        // Makes the next onResume reload both adapters.
        refreshedAdapter = false;
    }

    private void initializeFlightsListSlider() {
        // The top margin is the height of the lead buttons bar plus 3 dp converted to pixels.
        // Example: at density 2.0 with an 96-pixel bar, the margin is 96 + 6 = 102. It runs at the
        // first open of the layer, when the bar has been laid out and its height is known.
        float scale = currentActivity.getResources().getDisplayMetrics().density;
        int topMargin = (int) (currentActivity.findViewById(R.id.leadButtons).getHeight() + (3 * scale));

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) flightsLayer.getLayoutParams();
        // The layer is pinned to the bottom and pushed below the buttons bar, so it covers the
        // list while the buttons stay visible.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.topMargin = topMargin;
        flightsLayer.setLayoutParams(layoutParams);
        isFlightLayerInitialized = true;
    }

    @Override
    public void onNotification(final ActivityNotification activityNotification) {
        super.onNotification(activityNotification);
        switch (activityNotification.type){
            case MissionCreated:
                // New missions trigger a reload with false passed to the adapter, skipping the
                // network flag used elsewhere.
                if (endlessAdapter != null) {
                    reloadMissionListAdapter(false);
                }
                break;

            case TeamMemberAdded: {
                handleTeamMemberAddedNotification(activityNotification);
                break;
            }
            case TeamMemberPositionChanged:
                handleTeamMemberPositionChanged(activityNotification);
                break;
            case TeamMemberRemoved:
                handleTeamMemberRemovedNotification(activityNotification);
                break;
            case MissionStatusChanged: {
                handleMissionStatusChanged(activityNotification);
                break;
            }
            case NoteAdded: {
                handleNoteAddedNotification(activityNotification);
                break;
            }
        }
    }

    private void handleNoteAddedNotification(ActivityNotification notification) {
        JSONObject metaData = notification.jsonData.optJSONObject(NotificationConstants.METADATA);
        // Reloads only when the metadata's type field equals 2. A missing metadata object or type
        // (read as 0) is ignored.
        if (metaData != null && metaData.optInt(NotificationConstants.METADATA_TYPE, 0) == 2) {
            reloadMissionListAdapter(false);
        }
    }

    private void handleMissionStatusChanged(ActivityNotification activityNotification) {
        try {
            JSONObject jsonObject = activityNotification.jsonData;
            // getJSONObject, getString and getInt throw JSONException when a field is missing. In
            // that case the exception is logged and no list is touched.
            String newStatus = jsonObject.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.NEW_STATUS);
            int missionId = jsonObject.getInt(NotificationConstants.ENTITY_ID);
            // A deleted or completed mission is removed at once, then the list is reloaded, the
            // placeholder banner recounted, the empty state signalled if needed and the flights
            // list reloaded, since a flight's mission state may have changed. A change to
            // placeholder only reloads the mission list.
            if (MissionStatus.DELETED.equalsIgnoreCase(newStatus) || MissionStatus.COMPLETED.equalsIgnoreCase(newStatus)) {
                if (endlessAdapter != null) {
                    endlessAdapter.removeItemWithId(missionId);
                }
                reloadMissionListAdapter(true);
                refreshPlaceholderBanner();
                if (endlessAdapter.getCount() == 0) {
                    endlessAdapter.getOnEmptyAdapterListener().onEmpty();
                }
                flightsEndlessAdapter.reload();
            } else if (MissionStatus.PLACEHOLDER.equalsIgnoreCase(newStatus)) {
                reloadMissionListAdapter(true);
            }
        } catch (JSONException e) {
            CyririoErrorHelper.logException("Couldn't parse the notification ", e);
        }
    }

    private void handleTeamMemberRemovedNotification(ActivityNotification notification) {
        try {
            final JSONObject jsonObject = notification.jsonData;

            // Falls back to the application instance so the user-id comparison still works when
            // the fragment has no activity.
            Context tmpApplicationContext;
            if(currentActivity != null){
                tmpApplicationContext = currentActivity.getApplicationContext();
            }
            else{
                tmpApplicationContext =  CyriRioApplication.getInstance().getApplicationContext();
            }

            // The mission list is reloaded only when someone other than the current user sent the
            // removal.
            if (jsonObject.getInt(NotificationConstants.SENDER_ID) != PreferencesHelper.getUserId(tmpApplicationContext))
                reloadMissionListAdapter(false);

            // When the removed member is the current user, the button row switches back to the
            // lead layout. Width 0 with weight 1 lets the team button share the row with the
            // re-shown create button.
            if (jsonObject.getInt(NotificationConstants.ENTITY_ID) == PreferencesHelper.getUserId(tmpApplicationContext)) {
                if(currentActivity == null || currentActivity.isFinishing())
                    return;

                teamButton.setText(R.string.cabin_lead_manage_team_text);
                createMissionButton.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                parms.weight = 1;
                teamButton.setLayoutParams(parms);
                showManageTeam = true;
            }
        } catch (JSONException e) {
            CyririoErrorHelper.logException("Couldn't parse the notification ", e);
        }
    }

    private void handleTeamMemberPositionChanged(final ActivityNotification activityNotification) {
        try{
            JSONObject jsonObject = activityNotification.jsonData;
            int senderId = jsonObject.getInt(NotificationConstants.SENDER_ID);
            JSONObject metaDataJsonObject = jsonObject.getJSONObject(NotificationConstants.METADATA);
            // When the metadata carries the lead flag, lead mode is toggled for the named member.
            // Otherwise only a change sent by someone else reloads the list.
            if (!metaDataJsonObject.isNull(NotificationConstants.IS_LEAD)) {
                boolean isLead = metaDataJsonObject.getBoolean(NotificationConstants.IS_LEAD);
                UserContact teamMember = new UserContact(jsonObject.getInt(NotificationConstants.ENTITY_ID), metaDataJsonObject.getString(NotificationConstants.FIRST_NAME), metaDataJsonObject.getString(NotificationConstants.LAST_NAME));
                toggleLead(teamMember, isLead);
            }else if(senderId != PreferencesHelper.getUserId(currentActivity)){
                reloadMissionListAdapter(false);
            }
        }catch (JSONException e) {
            CyririoErrorHelper.logException("Couldn't parse the notification ", e);
        }
    }

    private void handleTeamMemberAddedNotification(final ActivityNotification activityNotification) {
        try{
            JSONObject data = activityNotification.jsonData;
            int addedUserId = data.getInt(NotificationConstants.ENTITY_ID);

            // Without an activity the notification is dropped after the id is parsed.
            if(currentActivity == null)
                return;

            // When the current user is the one added, the screen switches to agent layout and the
            // stored team-lead flag is cleared.
            if (addedUserId == PreferencesHelper.getUserId(currentActivity.getApplicationContext())) {
                teamButton.setText(R.string.lead_mission_list_leave_team);
                teamButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                showManageTeam = false;
                createMissionButton.setVisibility(View.GONE);
                PreferencesHelper.setUserIsTeamLead(currentActivity.getApplicationContext(), false);
            }
            // Changes sent by someone else reload both the mission and the flights lists.
            if(data.getInt(NotificationConstants.SENDER_ID) != PreferencesHelper.getUserId(currentActivity)){
                reloadMissionListAdapter(false);
                flightsEndlessAdapter.reload();
            }
        }catch (JSONException e) {
            CyririoErrorHelper.logException("Couldn't parse data ", e);
            Log.e(TAG, "JSONException " + e.getMessage());
        }
    }

    @Override
    public void onBackgroundOperationComplete(Bundle data) {
        super.onBackgroundOperationComplete(data);

        BackgroundOperationService.BackgroundOperationType operationType = (BackgroundOperationService.BackgroundOperationType) data.getSerializable(BackgroundOperationService.EXTRA_OPERATION_TYPE);

        switch (operationType) {
            case DownloadMission:
                handleDownloadMissionResponse(data);
                break;
            case DeleteMission: {
                flightsEndlessAdapter.reload();
                break;
            }
            case GoOnline:
                handleGainConnectivity();
                break;
            case GoOffline:
                handleLostConnectivity();
                break;
            default:
                break;
        }
    }

    /**
     * This method will handle the response received from downloading or loading from the Database a specific mission.
     * In this method we must check the validity of the bundle data, and launch the prepareAndOpenMission if the internal
     * data allows it.
     *
     * @param data The bundle data which must not be null.
     *             In case of failure it should hold the received error reason.
     */
    private void handleDownloadMissionResponse(Bundle data) {

        // A missing result extra counts as success.
        boolean result = data.getBoolean(BackgroundOperationService.EXTRA_RESULT, true);
        if (result) {
            prepareAndOpenMission();
        } else {
            // Call on finish so we can stop showing the task running dialog
            animationUtil.completeLoading(LoadingInfoView.LoadingResult.Success);
            reloadMissionListAdapter(true);
            final String reason = data.getString(BackgroundOperationService.EXTRA_REASON);

            // The reason string picks the message. "Team.NotFound" reloads once more and shows the
            // raw reason, "Client.SqlError" shows the not-available-offline text, and anything
            // else goes to the shared error handler wrapped as a 500 AsyncRequestException.
            if (reason.equals("Team.NotFound")) {
                reloadMissionListAdapter(false);
                Toast.makeText(currentActivity, reason, Toast.LENGTH_SHORT).show();
            } else if ("Client.SqlError".equalsIgnoreCase(reason)) {
                Toast.makeText(currentActivity, currentActivity.getString(R.string.not_available_offline), Toast.LENGTH_SHORT).show();
            } else {
                CyririoErrorHelper.handleError(currentActivity, new AsyncRequestException(500, reason, reason, reason, null));
            }
        }

        // Whatever the outcome, the other-class button images are downloaded when MissionOtherItem
        // reports its items as loaded.
        if (MissionOtherItem.getItemsLoaded())
            MissionOtherItem.downloadMissionOtherClassesButtonImages();
    }

    private void handleGainConnectivity(){
        if (this.currentActivity != null) {
            // The offline label is looked up again from the activity before it is hidden.
            lastUpdatedText = currentActivity.findViewById(R.id.offlineText);
            if (lastUpdatedText != null) {
                lastUpdatedText.setVisibility(View.GONE);
            }
        }
        // An adapter is created here only if none exists yet. Then the list is reloaded with the
        // network flag.
        if (endlessAdapter == null){
            endlessAdapter = new MissionListEndlessAdapter(this.currentActivity);
        }
        reloadMissionListAdapter(true);

    }
    
    private void handleLostConnectivity(){
        setLastUpdated();
        if (endlessAdapter == null){
            
            // Prefers the fragment's activity and falls back to the application's current activity
            // when the fragment is detached.
            Activity activity = getActivity();
            
            if(activity == null){
            	activity = CyriRioApplication.getInstance().getCurrentActivity();
            }
           
            endlessAdapter = new MissionListEndlessAdapter(activity);
        }
        reloadMissionListAdapter(true);
    }

    private void setLastUpdated(){
        // Does nothing when no mission refresh has been recorded or when there is no activity. The
        // label is looked up lazily and filled with the formatted refresh time.
        if (GlobalMissionService.getInstance().getLastMissionRefresh() != null) {
            if (this.currentActivity != null){
                if (lastUpdatedText == null){
                    lastUpdatedText = currentActivity.findViewById(R.id.offlineText);
                }
                if (lastUpdatedText != null){
                    lastUpdatedText.setText(String.format(getString(R.string.updated_at), DateTimeUtils.formatDateTime(currentActivity, GlobalMissionService.getInstance().getLastMissionRefresh().getMillis(), 65)));
                    lastUpdatedText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // ACTION_REFRESH_FLIGHTS only reloads the flights list.
        if (ACTION_REFRESH_FLIGHTS.equalsIgnoreCase(intent.getAction())) {
            flightsEndlessAdapter.reload();
        }

        // A notification intent opens its mission through downloadSelectedMission when the id is
        // above zero. The notification flag is removed from both the new intent and the activity's
        // stored intent, so onResume does not open the mission a second time.
        if(intent.getBooleanExtra(MissionScreenConstants.NOTIFICATION_EXTRA, false)) {
            int missionId = intent.getIntExtra(MissionScreenConstants.SELECTED_MISSION_ID_EXTRA, 0);
            intent.removeExtra(MissionScreenConstants.NOTIFICATION_EXTRA);
            if(missionId > 0){
                downloadSelectedMission(missionId, WorkActivity.MissionSource.values()[intent.getIntExtra(WorkActivity.EXTRA_MISSION_FROM_CACHE, 0)]);
            }
            intent.removeExtra(MissionScreenConstants.NOTIFICATION_EXTRA);
            currentActivity.getIntent().removeExtra(MissionScreenConstants.NOTIFICATION_EXTRA);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // showManageTeam is unboxed here, so it must have been assigned, which initListAdapter
        // does during onCreateView.
        outState.putBoolean(WorkActivity.EXTRA_IS_TEAM_LEAD, showManageTeam);
        outState.putBoolean(EXTRA_LOADING_COMPLETED_MISSION, loadingCompletedMission);
        onSavedInstanceStateCalled = true;

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onBackButtonPressed() {
        // With no flights layer the default handling applies. A closed layer returns false so the
        // host handles back. An open layer is closed and the press is consumed.
        if (flightsLayer == null) {
            return super.onBackButtonPressed();
        } else if (!flightsLayer.isOpened()) {
            return false;
        } else {
            flightsLayer.closeLayer(true);
            return true;
        }
    }

    /**
     * Outcomes: if the current user is promoted, lead mode is shown. If someone else is promoted,
     * the current user is shown agent mode. If the current user is demoted, agent mode is shown.
     * If someone else is demoted, the buttons do not change. The list is reloaded from the network
     * in every case.
     */
    private void toggleLead(UserContact member, boolean isLead) {
        UserContact user = GlobalUserService.getInstance().getMe();
        if (isLead) {
            if (user.getUserId() == member.getUserId()) {
                showLeadMode();
            } else {
                showLeadAsAgentMode();
            }
        } else {
            if (user.getUserId() == member.getUserId()) {
                showLeadAsAgentMode();
            }
        }
        reloadMissionListAdapter(true);
    }

    private void showLeadMode() {
        Log.d(TAG, "Toggling lead mode");
        teamButton.setText(R.string.cabin_lead_manage_team_text);
        createMissionButton.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        parms.weight = 1;
        teamButton.setLayoutParams(parms);
        showManageTeam = true;
    }

    private void showLeadAsAgentMode() {
        Log.d(TAG, "Toggling agent mode");
        teamButton.setText(R.string.lead_mission_list_leave_team);
        teamButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // INVISIBLE keeps the create button's slot in the layout, unlike the GONE used by the
        // other agent-layout paths.
        createMissionButton.setVisibility(View.INVISIBLE);
        showManageTeam = false;
    }

    private void onFlightSelected(final int selectedItemPosition) {

        // Flight rows are Mission objects carrying a Flight.
        final Mission flight = (Mission) flightsEndlessAdapter.getItem(selectedItemPosition);
        if (flight == null)
            return;

        GlobalMissionService.getInstance().resetLoadingStatus();

        // A flight whose SAS status is placeholder is refused for a non-lead who belongs to a team
        // job group (id not -1).
        if ((Flight.MissionStatus.fromInteger(flight.getFlight().getSasStatus()) == Flight.MissionStatus.Placeholder && !PreferencesHelper.getUserIsTeamLead(currentActivity)) && (PreferencesHelper.getTeamJobGroupId(currentActivity) != -1)) {
            Toast.makeText(currentActivity, currentActivity.getString(R.string.other_flights_no_mission), Toast.LENGTH_SHORT).show();
            return;
        }

        MissionOptionsDialogue optionsDialogue = new MissionOptionsDialogue();
        // The options offered depend on the flight's mission status, the mission status and the
        // Lead right type.
        optionsDialogue.setArguments(MissionOptionsDialogue.createArguments(flight.getFlight().getMissionStatus(), flight.getStatus(), AgentRightType.Lead));
        optionsDialogue.setOptionClickedListener(new MissionOptionsDialogue.OnOptionClickedListener() {
            @Override
            public void optionSelected(MissionOptionsDialogue.Option option) {
                switch (option) {
                    case Join: {
                        // Join and Create close the flights layer before acting. View closes it
                        // after the download has started.
                        flightsLayer.closeLayer(true);
                        joinMission(flight);
                        break;
                    }
                    case Create: {
                        flightsLayer.closeLayer(true);
                        createTeamIfNotExists();
                        createMissionFromFlight(flight, selectedItemPosition);
                        break;
                    }
                    case View: {
                        viewMission(flight);
                        flightsLayer.closeLayer(true);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
        // The previous dialog is dismissed, and the new one shown, only while the activity is
        // alive and the state has not been saved. currentDialog is replaced even when the new
        // dialog was not shown.
        if (currentDialog != null && currentDialog.isAdded() && (!currentActivity.isFinishing() && !currentActivity.isDestroyed()) && !onSavedInstanceStateCalled) {
            currentDialog.dismiss();
        }
        if (isAdded() && (!currentActivity.isFinishing() && !currentActivity.isDestroyed()) && !onSavedInstanceStateCalled) {
            optionsDialogue.show(getFragmentManager(), "optionsDialogue");
        }

        currentDialog = optionsDialogue;
    }

    private void joinMission(final Mission mission) {
        // The progress message is shown before the membership check, so each exit below either
        // opens a mission or ends the loading state.
        showProgressMessage(getString(R.string.mission_list_downloading_mission_data));
        switch (mission.getMembershipStatus()) {
            // A mission never joined needs the network. When online, loadingJoinedMission routes
            // goToMission to the joined-mission screen.
            case None: {
                if(!CheckNetworkConnectivity.checkNow(currentActivity)){
                    Toast.makeText(currentActivity, currentActivity.getString(R.string.cant_join_offline), Toast.LENGTH_SHORT).show();
                    animationUtil.completeLoading(LoadingInfoView.LoadingResult.Success);
                    return;
                }

                loadingJoinedMission = true;
                GlobalMissionService.getInstance().setCurrentMission(mission);
                goToMission(mission);
                break;
            }
            case Left: {
                if (CheckNetworkConnectivity.checkNow(currentActivity) && mission.getMembershipStatus().equals(Mission.MembershipStatus.None)) {
                    loadingJoinedMission = true;
                    GlobalMissionService.getInstance().setCurrentMission(mission);
                    goToMission(mission);
                } else if (CheckNetworkConnectivity.checkNow(currentActivity) && mission.getMembershipStatus().equals(Mission.MembershipStatus.Left)) {
                    // A mission the user left is rejoined through a JoinMission background
                    // operation carrying the mission, user and airport ids and a manual arrive
                    // source, and the mission is then downloaded fresh from the server.
                    currentActivity.startService(BackgroundOperationService.createIntent(currentActivity.getApplicationContext(),
                            BackgroundOperationService.BackgroundOperationType.JoinMission, new BundleBuilder()
                                    .putInt(Mission.EXTRA_ID, mission.getId())
                                    .putInt(UserContact.EXTRA_ID, PreferencesHelper.getUserId(currentActivity.getApplicationContext()))
                                    .putInt(AirportLocation.EXTRA_ID, mission.getAirportLocation().getId())
                                    .putBoolean(BackgroundOperationService.EXTRA_OPERATION_DATA, false)
                                    .putInt(Mission.EXTRA_ARRIVE_SOURCE, MissionArrive.ArriveSource.Manual.getValue()).build(), true));

                    downloadSelectedMission(mission.getId(), WorkActivity.MissionSource.Server);
                } else if (!CheckNetworkConnectivity.checkNow(currentActivity)) {
                    Toast.makeText(currentActivity, currentActivity.getString(R.string.cant_join_offline), Toast.LENGTH_SHORT).show();
                    animationUtil.completeLoading(LoadingInfoView.LoadingResult.Success);
                }
                break;
            }
            default:
                break;
        }
    }

    private void viewMission(final Mission mission) {
        // Missions that are not completed or audited and still not started cannot be viewed and
        // get a toast. Completed or audited ones set loadingCompletedMission so
        // prepareAndOpenMission will open them. Every viewable mission is opened view-only from
        // the server.
        if (!(MissionStatus.COMPLETED.equalsIgnoreCase(mission.getStatus()) ||
                MissionStatus.AUDITED.equalsIgnoreCase(mission.getStatus()))) {
            if (MissionStatus.NOT_STARTED.equalsIgnoreCase(mission.getStatus())) {
                    Toast.makeText(currentActivity, getUnavailableMessage(mission), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            loadingCompletedMission = true;
        }

        GlobalMissionService.getInstance().setViewOnly(true);
        downloadSelectedMission(mission.getId(), WorkActivity.MissionSource.Server);
    }

    private void createMissionFromFlight(Mission mission, int position) {

        if (currentActivity != null) {
            showProgressMessage(currentActivity.getString(R.string.creating_the_mission_progress_dialog_text));
            // The flight's mission becomes the current user's placeholder.
            mission.setLeadId(PreferencesHelper.getUserId(currentActivity));
        } else {
            showProgressMessage(CyriRioApplication.getInstance().getCurrentActivity().getString(R.string.creating_the_mission_progress_dialog_text));
            mission.setLeadId(PreferencesHelper.getUserId(CyriRioApplication.getInstance().getCurrentActivity()));
        }
        mission.setStatus(Mission.Status.Placeholder.name());

        // With createdFromFlight true and allowAutoAccept false, the placeholder branch of
        // goToMission calls assignMission (unless a joined or view-only load is pending). The
        // flight row is removed afterwards either way, even when the offline check stopped the
        // open.
        goToMission(mission, true, false);
        flightsEndlessAdapter.removeItem(position);

    }

    protected void onMissionSelected(int position) {
        final Mission mission = (Mission) endlessAdapter.getItem(position);
        
        // Rows whose deletion is in flight ignore taps.
        if(mission.isUserInputDisabled()){
        	return;
        }

        GlobalMissionService.getInstance().resetLoadingStatus();
        // Placeholders open directly with auto-accept allowed. Statuses other than not-started are
        // downloaded from the server. A not-started mission opens only for its own lead, where
        // both the lead object and the lead id must match the user.
        if (mission.statusIn(MissionStatus.PLACEHOLDER)) {
            // Handle placeholders manually
            goToMission(mission, true, true);
        } else if (!mission.statusIn(MissionStatus.NOT_STARTED)) {
            downloadSelectedMission(mission.getId(), WorkActivity.MissionSource.Server);
        } else {
            // If I am the lead of the mission we can deal with the status
            if (mission.getLead() != null && mission.getLead().getUserId() == PreferencesHelper.getUserId(currentActivity) && mission.getLeadId() == PreferencesHelper.getUserId(currentActivity)) {
                // For the lead, automatic flights or missions without a mission type open
                // directly. Others are downloaded first.
                if (mission.getFlight().isAutomatic() || mission.getMissionType() == null) {
                    goToMission(mission, true, true);
                } else {
                    downloadSelectedMission(mission.getId(), WorkActivity.MissionSource.Server);
                }
            } else {
                Toast.makeText(currentActivity, getUnavailableMessage(mission), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private CharSequence getUnavailableMessage(Mission mission) {
        CharSequence message;
        UserContact teamLead = mission.getLead();
        if (teamLead != null) {
            // Fills the {teamLeadName} placeholder with the lead's full name, or with a default
            // name when the mission has no lead.
            message = getString(R.string.the_mission_is_not_accepted_yet).replace("{teamLeadName}", teamLead.getFullName());
        } else {
            message = getString(R.string.the_mission_is_not_accepted_yet).replace("{teamLeadName}", getString(R.string.not_accepted_mission_default_team_lead_name));
        }
        return message;
    }

    private CharSequence getOnlyLeadCanDeleteMessage(Mission mission) {
        CharSequence message;
        UserContact teamLead = mission.getLead();
        if (teamLead != null) {
            // Names the lead when known and otherwise uses a separate message that has no name
            // placeholder.
            message = getString(R.string.mission_delete_lead_error).replace("{teamLeadName}", mission.getLead().getFullName());
        } else {
            message = getString(R.string.mission_delete_lead_unknown_error);
        }
        return message;
    }

    private void downloadSelectedMission(int missionId, WorkActivity.MissionSource missionSource) {
        showProgressMessage(getString(R.string.mission_list_downloading_mission_data));
        // When GlobalMissionService reports that it did not start a background load, the mission
        // is opened at once. Otherwise the list is reloaded, and handleDownloadMissionResponse
        // opens the mission when the DownloadMission completion reports success.
        if(!GlobalMissionService.getInstance().startLoadingMission(missionId, missionSource)){
            prepareAndOpenMission();
        } else {
            reloadMissionListAdapter(true);
        }
    }

    private void prepareAndOpenMission() {
        final Mission selectedMission = GlobalMissionService.getInstance().getCurrentMission();

        // Opening a completed mission resets GlobalMissionService's finished flag first.
        if (loadingCompletedMission) {
            GlobalMissionService.getInstance().setFinished(false);
        }

        // A joined mission is marked joined and assigned to the user locally, and the membership
        // update is sent through a background operation before the open continues.
        if (loadingJoinedMission && selectedMission != null) {
            selectedMission.setMembershipStatus(Mission.MembershipStatus.Joined);
            selectedMission.setAssignedToMe(true);

            currentActivity.startService(BackgroundOperationService.createIntent(currentActivity, BackgroundOperationService.BackgroundOperationType.UpdateMissionMembership, new Bundle(), true));
        }

        // When isClosed() reports true the open stops here, although the membership update above
        // has already been started.
        if (isClosed()) return;

        if (null == selectedMission) {
            animationUtil.completeLoading(LoadingInfoView.LoadingResult.Error);
            Toast.makeText(currentActivity, "Failed to load the mission", Toast.LENGTH_SHORT).show();
            return;
        }

        // Completed or audited missions open only when viewMission asked for them. Otherwise
        // loading ends and the list reloads.
        if (!loadingCompletedMission && selectedMission.statusIn(MissionStatus.COMPLETED, MissionStatus.AUDITED)) {
            animationUtil.completeLoading(LoadingInfoView.LoadingResult.Success);
            reloadMissionListAdapter(true);
            return;
        }

        // A started mission opened for work, not view-only, sends a ConfirmStart operation with
        // the mission and job ids. Any other case only logs the status.
        if (selectedMission.statusIn(MissionStatus.STARTED) && !GlobalMissionService.getInstance().isViewOnly()) {
            currentActivity.startService(BackgroundOperationService.createIntent(currentActivity,
                    BackgroundOperationService.BackgroundOperationType.ConfirmStart,
                    new BundleBuilder()
                            .putInt(Mission.EXTRA_ID, selectedMission.getId())
                            .putInt(Job.EXTRA_ID, PreferencesHelper.getCurrentJobId(currentActivity)).build(), true));
            Log.d("ConfirmStart", "Confirming Mission Start");
        } else {
            CyririoErrorHelper.logMessage("ConfirmStart", "Don't confirm mission start because mission status is " + selectedMission.getStatus());
        }

        // Airplane data downloads are started before the next screen opens.
        startDownloadAirplaneDiagram(selectedMission);
        startDownloadingAirplaneItemLocations(selectedMission);
        goToMission(selectedMission);
    }

    private void startDownloadAirplaneDiagram(Mission mission) {
        AirplaneConfiguration airplaneConfiguration = mission.getAirplaneConfiguration();
        // Makes sure the other-class button images are being fetched. The diagram is downloaded
        // only when the configuration has a tail number.
        if (!MissionOtherItem.getItemsLoaded())
            MissionOtherItem.downloadMissionOtherClassesButtonImages();

        AirplaneTailNumber tailNumber = airplaneConfiguration != null ? airplaneConfiguration.getTailNumber() : null;
        if (tailNumber != null) {
            MissionService.getInstance().downloadAirplaneDiagram(tailNumber.getDiagramUrl());
        }
    }

    private void startDownloadingAirplaneItemLocations(Mission mission) {
        // The airplane id comes from the configuration's tail number first and the flight's tail
        // number second. -1 means neither was found, and then no GetAirplaneItemLocations
        // operation is started.
        int airplaneId = -1;
        if (mission.getAirplaneConfiguration() != null && mission.getAirplaneConfiguration().getTailNumber() != null) {
            airplaneId = mission.getAirplaneConfiguration().getTailNumber().getAirplaneId();
        } else if (mission.getFlight() != null && mission.getFlight().getAirplaneTailNumber() != null) {
            airplaneId = mission.getFlight().getAirplaneTailNumber().getAirplaneId();
        }

        if (airplaneId != -1) {
            currentActivity.startService(new IntentBuilder(currentActivity, BackgroundOperationService.class)
                    .putExtra(BackgroundOperationService.EXTRA_OPERATION_TYPE, BackgroundOperationService.BackgroundOperationType.GetAirplaneItemLocations)
                    .putExtra(BackgroundOperationService.EXTRA_OPERATION_DATA, airplaneId).build());
        }
    }

    protected void goToMission(Mission mission) {
        goToMission(mission, false, false);
    }

    private void goToMission(Mission mission, boolean createdFromFlight, boolean allowAutoAccept) {

        // Falls back to the application's current activity when the fragment has been detached,
        // and stores it in the field for later calls.
        if(currentActivity == null){
            currentActivity = CyriRioApplication.getInstance().getCurrentActivity();
        }

        // Placeholder and not-started missions cannot be opened offline. The toast is posted to
        // the UI thread, the completed flag is cleared and loading ends.
        if(!CheckNetworkConnectivity.checkNow(currentActivity) && mission.statusIn(MissionStatus.PLACEHOLDER, MissionStatus.NOT_STARTED)){
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(currentActivity, getString(R.string.lead_open_mission_offline_warning), Toast.LENGTH_SHORT).show();
                }
            });
            loadingCompletedMission = false;
            animationUtil.completeLoading(LoadingInfoView.LoadingResult.Success);
            return;
        }

        Intent intent = null;

        String status = mission.getStatus();

        boolean autoAcceptMission = false;

        // Auto-accept applies only to placeholder or not-started missions, when the caller allows
        // it and MissionServiceRetrofit permits it for the mission.
        if (mission.statusIn(MissionStatus.PLACEHOLDER, MissionStatus.NOT_STARTED)) {
            if (MissionServiceRetrofit.permitsAutoAccept(mission) && allowAutoAccept) {
                autoAcceptMission = true;
            }
        }

        // Branch priority: a pending join, then view-only, then placeholder, then the user being
        // the mission's lead, then the agent view. The joined, view-only and agent branches always
        // turn auto-accept off. The placeholder branch leaves the intent null, because
        // handlePlaceHolderMission makes the service call itself.
        if (loadingJoinedMission) {
            intent = getJoinedMissionIntent();
            autoAcceptMission = false;
            loadingJoinedMission = false;
        } else if (GlobalMissionService.getInstance().isViewOnly()) {
            intent = new Intent(currentActivity, MissionViewOnlyRoster.class);
            autoAcceptMission = false;
        } else if (mission.statusIn(MissionStatus.PLACEHOLDER)) {
            handlePlaceHolderMission(mission, autoAcceptMission, allowAutoAccept);
        } else if (mission.getLeadId() == PreferencesHelper.getUserId(currentActivity)) {
            intent = getIntentForMissionOpenedByLead(mission, autoAcceptMission);
        } else {
            intent = getIntentForMissionOpenedByAgent(status);
            autoAcceptMission = false;
        }

        // The mission is stored as current even when there is no intent to open.
        GlobalMissionService.getInstance().setCurrentMission(mission);
        openNextActivity(intent, createdFromFlight, mission);

        // With auto-accept the progress state stays on while the accept call runs. On every other
        // path loading ends here.
        if (!autoAcceptMission) {
            loadingCompletedMission = false;
            animationUtil.completeLoading(LoadingInfoView.LoadingResult.Success);
        }
    }

    private void openNextActivity(Intent intent, boolean createdFromFlight, Mission mission) {
        // A null intent starts nothing and leaves the preferences untouched.
        if (null == intent)
            return;

        // Every opened screen learns whether the mission came from a flight and gets the source
        // tag "CabinLead".
        intent.putExtra(AbstractAcceptMission.EXTRA_CREATED_FROM_FLIGHT, createdFromFlight);
        String mixpanelTracker = "CabinLead";
        intent.putExtra("source", mixpanelTracker);
        currentActivity.startActivity(intent);

        // After the screen starts, a started mission is stored as the active mission, and a
        // mission led by the user marks the user as team lead in the preferences.
        if (mission.getStatus().equalsIgnoreCase(MissionStatus.STARTED)) {
            PreferencesHelper.setActiveMissionId(currentActivity, mission.getId());
        }
        if (mission.getLeadId() == PreferencesHelper.getUserId(currentActivity)) {
            PreferencesHelper.setUserIsTeamLead(currentActivity, true);
        }
    }

    private Intent getIntentForMissionOpenedByAgent(String status) {
        Intent intent = null;
        switch (status) {
            // An agent gets no screen for a not-started mission. The list is reloaded and the
            // adapter reattached instead. Started, accepted, paused and arrived missions open the
            // mission home section. Any other status is logged and returns null.
            case MissionStatus.NOT_STARTED:
                reloadMissionListAdapter(true);
                missionListView.setAdapter(endlessAdapter);
                break;
            case MissionStatus.STARTED:
            case MissionStatus.ACCEPTED:
            case MissionStatus.PAUSED:
            case MissionStatus.ARRIVED:
                intent = new Intent(currentActivity, MissionBaseActivity.class);
                intent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.HOME_SECTION);
                break;
            default:
                Log.e(TAG, "Invalid status");
                break;
        }
        return intent;
    }

    private Intent getIntentForMissionOpenedByLead(Mission mission, boolean autoAcceptMission) {
        Intent intent;
        // Lead mapping: not-started either calls acceptMission and returns null, or opens
        // MissionAccept. Accepted opens MissionArrive. Arrived opens MissionStart when cheating
        // prevention is disabled and MissionTimeActivity otherwise. Any other status opens
        // MissionBaseActivity, for example the roster with 3 team members or the home section with
        // 1.
        switch (mission.getStatus()) {
            case MissionStatus.NOT_STARTED:
                if (autoAcceptMission) {
                    showProgressMessage(getString(R.string.mission_list_downloading_mission_data));
                    MissionServiceRetrofit.getInstance().acceptMission(mission);
                    intent = null;
                } else {
                    intent = new Intent(currentActivity, MissionAccept.class);
                }
                break;
            case MissionStatus.ACCEPTED:
                intent = new Intent(currentActivity, MissionArrive.class);
                intent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.HOME_SECTION);
                break;
            case MissionStatus.ARRIVED:
                if (mission.isDisableCheatingPrevention()) {
                    intent = new Intent(currentActivity, MissionStart.class);
                } else {
                    intent = new Intent(currentActivity, MissionTimeActivity.class);
                }
                break;
            default:
                if (mission.getTeamMembers() != null && mission.getTeamMembers().size() > 1) {
                    intent = new Intent(currentActivity, MissionBaseActivity.class);
                    intent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.ROSTER_SECTION);
                } else {
                    intent = new Intent(currentActivity, MissionBaseActivity.class);
                    intent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.HOME_SECTION);
                }
                break;
        }
        return intent;
    }

    private void handlePlaceHolderMission(Mission mission, boolean autoAcceptMission, boolean allowAutoAccept) {
        // Three outcomes: when auto-accept is permitted, acceptMission runs with progress shown.
        // When the caller disallows auto-accept (placeholders created from a flight),
        // assignMission runs. When auto-accept is allowed but not permitted, the accept activity
        // opens.
        if (autoAcceptMission) {
            showProgressMessage(getString(R.string.mission_list_downloading_mission_data));
            MissionServiceRetrofit.getInstance().acceptMission(mission);
        }
        else if (!allowAutoAccept) {
        	MissionServiceRetrofit.getInstance().assignMission(mission);
        }
        else {
        	MissionServiceRetrofit.getInstance().startAcceptActivity();
        }
    }

    private Intent getJoinedMissionIntent() {
        // Expects GlobalMissionService to hold the current mission, which joinMission set before
        // calling goToMission. The mission is flagged as joined and opened on the arrive screen.
        GlobalMissionService.getInstance().getCurrentMission().setJoined(true);
        Intent intent = new Intent(currentActivity, MissionArrive.class);
        intent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.HOME_SECTION);
        return intent;
    }

    public void onCreateMissionButtonClicked(View v) {

        // A user in a team that already has another lead gets an info dialog naming the job (or
        // "job" when no name is available) and cannot create missions.
        if (PreferencesHelper.getTeamId(currentActivity) > 0 && PreferencesHelper.getCurrentTeamJobGroupHasOtherLead(currentActivity)) {
            // The user is in a team which already has another lead
            new AlertDialog.Builder(currentActivity)
                    .setMessage(String.format(currentActivity.getString(R.string.work_lead_as_agent_cannot_promote_as_lead_description),
                            GlobalUserService.getInstance() != null ? GlobalUserService.getInstance().getJobName(PreferencesHelper.getCurrentJobId(currentActivity), "job") : "job"))
                    .setPositiveButton(currentActivity.getString(R.string.ok), null)
                    .create().show();
            return;
        }

        // With a team job group and more than one member, the create screen opens directly.
        // Otherwise a dialog offers to add teammates first, opening ManageTeamActivity on its team
        // tab, or to go on to the create screen anyway.
        if (PreferencesHelper.getTeamJobGroupId(currentActivity) > 0 && PreferencesHelper.getTeamSize(currentActivity) > 1) {
            currentActivity.startActivity(new Intent(currentActivity, CreateMissionActivity.class));
        } else {
            new AlertDialog.Builder(currentActivity)
                    .setTitle(currentActivity.getString(R.string.work_lead_add_teammates_question))
                    .setMessage(currentActivity.getString(R.string.work_lead_add_teammates_description))
                    .setPositiveButton(currentActivity.getString(R.string.work_lead_add_teammates_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (currentActivity != null) {
                                Intent intent = new Intent(currentActivity, ManageTeamActivity.class);
                                intent.putExtra("manage_team_tab", true);
                                currentActivity.startActivity(intent);
                            } else {
                                Intent intent = new Intent(CyriRioApplication.getInstance().getCurrentActivity(), ManageTeamActivity.class);
                                intent.putExtra("manage_team_tab", true);
                                CyriRioApplication.getInstance().getCurrentActivity().startActivity(intent);
                            }
                        }
                    })
                    .setNegativeButton(R.string.work_lead_add_teammates_no_thanks, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (currentActivity != null) {
                                currentActivity.startActivity(new Intent(currentActivity, CreateMissionActivity.class));
                            } else {
                                CyriRioApplication.getInstance().getCurrentActivity().startActivity(new Intent(CyriRioApplication.getInstance().getCurrentActivity(), CreateMissionActivity.class));
                            }
                        }
                    }).create().show();
        }
    }

    public void onTeamButtonClicked(View v) {
        // An agent with a position id of 1 or more gets a leave dialog. Its negative and positive
        // buttons both call leaveTeamBackground, passing false and true respectively. Everyone
        // else opens ManageTeamActivity.
        if (!(showManageTeam) && PreferencesHelper.getCurrentPositionId(currentActivity) >= 1) {
            new AlertDialog.Builder(currentActivity)
                    .setMessage(currentActivity.getString(R.string.leave_team_dialogue_message))
                    .setTitle(currentActivity.getString(R.string.leave_team_dialogue_title))
                    .setNeutralButton(currentActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    })
                    .setNegativeButton(currentActivity.getString(R.string.leave_team_dialogue_leave_group_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TeamService.getInstance().leaveTeamBackground(PreferencesHelper.getToken(currentActivity), PreferencesHelper.getCurrentJobId(currentActivity), false);
                        }
                    })
                    .setPositiveButton(currentActivity.getString(R.string.leave_team_dialogue_leave_team_button), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TeamService.getInstance().leaveTeamBackground(PreferencesHelper.getToken(currentActivity), PreferencesHelper.getCurrentJobId(currentActivity), true);
                        }
                    })
                    .create().show();
        } else {
            currentActivity.startActivity(new Intent(currentActivity, ManageTeamActivity.class));
        }
    }

    public void showProgressMessage(String message) {
        // Shows the message and forces the loading animation on. completeLoading in goToMission,
        // joinMission or the download handlers ends it.
        loadingInfoView.setLoadingInfoText(message);
        animationUtil.startLoadingForced();
    }
    
    private void refreshPlaceholderBanner(){
        UserAccountInfo accountInfo;
        // Uses the in-memory account info when it has an airport and falls back to the copy stored
        // in preferences otherwise.
        if(null != UserAccountInfo.getInstance() && null != UserAccountInfo.getInstance().getAirport()){
            accountInfo = UserAccountInfo.getInstance();
        }
        else{
            accountInfo = PreferencesHelper.getUserAccountInfo(getContext());
        }
        int airportId = accountInfo.getAirport().getId();

        // Counts the placeholder missions in the local database for the user's airport and current
        // job, rounded to an int. Example: a count of 3 shows the banner with 3 in the pending
        // text, and 0 hides it.
        int placeholderCount = Math.round(MissionDatabaseAccess.getInstance().getPlaceHolderCount(airportId, PreferencesHelper.getCurrentJobId(getContext())));
        if(placeholderCount > 0){
            placeholderMissionBanner.setVisibility(View.VISIBLE);
            placeholderMissionsTxt.setText(String.format(getString(R.string.pending_missions), placeholderCount));
        }
        else{
            placeholderMissionBanner.setVisibility(View.GONE);
        }
    }
}
