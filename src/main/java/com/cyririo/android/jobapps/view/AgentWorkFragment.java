/*
 * Drives an agent's mission screen: a main list fed by MissionListEndlessAdapter and a sliding
 * layer of other flights fed by FlightsListEndlessAdapter, both reloaded on resume, on activity
 * notifications and on background-operation results. Tapping a mission, or choosing Join or View
 * on a flight, leads to downloadSelectedMission or joinMission, which hand the mission to
 * GlobalMissionService; prepareAndOpenMission then either returns to the list or calls
 * goToMission, which starts the mission activity. The flags loadingCompletedMission and
 * loadingJoinedMission are set before a load, steer prepareAndOpenMission and goToMission, and are
 * cleared by goToMission. refreshedAdapter and isFreshAttach decide whether onResume reloads the
 * list, and a main-looper Handler refreshes the times in visible rows every second between
 * onResume and onPause.
 */
package com.cyririo.android.jobapps.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.slidinglayer.SlidingLayer;
import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.MissionArrive;
import com.cyririo.android.jobapps.missions.MissionBaseActivity;
import com.cyririo.android.jobapps.missions.MissionConstants;
import com.cyririo.android.jobapps.missions.MissionListItemView;
import com.cyririo.android.jobapps.missions.MissionScreenConstants;
import com.cyririo.android.jobapps.missions.MissionViewOnlyRoster;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.jobapps.missions.model.FlightsListEndlessAdapter;
import com.cyririo.android.jobapps.missions.model.MissionListEndlessAdapter;
import com.cyririo.android.login.model.AgentRightType;
import com.cyririo.android.login.model.Job;
import com.cyririo.android.missions.model.AirplaneTailNumber;
import com.cyririo.android.missions.model.AirportLocation;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.services.ActivityNotification;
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

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentWorkFragment extends NotifiedFragment
{
    /**
     * Intent action that onNewIntent compares case-insensitively; a match reloads only the flights
     * list, not the mission list.
     */
    public static final String ACTION_REFRESH_FLIGHTS = "workscreen.action.refresh.flights";
    private static final String TAG                 = "AgentMissionList";
    /**
     * Created in onCreate rather than onCreateView, so it keeps its token, user type and contents
     * when the view is rebuilt; it is attached to missionListView in onResume or in
     * prepareAndOpenMission.
     */
    private MissionListEndlessAdapter endlessAdapter;

    private ListView          missionListView;
    private LoadingInfoView   loadingInfoView;
    private LoadingAnimationUtil animationUtil;

    private Handler    handler;
    /**
     * True once the mission list has been reloaded for the current visible period; onStop clears
     * it so the next onResume reloads, and onNewIntent sets it so onResume does not reload a
     * second time.
     */
    private boolean    refreshedAdapter;
    /**
     * Set by onAttach so that the first onResume after attaching reloads both lists even when
     * refreshedAdapter is still true.
     */
    private boolean    isFreshAttach;
    /**
     * Set when a completed or audited flight is opened in view mode; it is saved in
     * onSaveInstanceState, makes prepareAndOpenMission call setFinished(false) and skip the
     * return-to-list branch for completed missions, and is cleared by goToMission.
     */
    private boolean    loadingCompletedMission;
    private TextView   lastUpdatedText;

    // Flights list
    private boolean                       isFlightLayerInitialized;
    /**
     * Set by joinMission before opening; prepareAndOpenMission then marks the mission as joined
     * and sends UpdateMissionMembership, and goToMission routes to MissionArrive instead of
     * MissionBaseActivity. Cleared by goToMission.
     */
    private boolean                       loadingJoinedMission = false;
    private Button                        btnShowFlights;
    private SlidingLayer                  flightsLayer;
    private LoadingAnimationUtil          flightsAnimationUtil;
    private FlightsListEndlessAdapter     flightsEndlessAdapter;
    /**
     * Last options dialog shown for a flight, kept so onPause can dismiss it while it is visible.
     */
    private MissionOptionsDialogue        currentDialog;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        endlessAdapter = new MissionListEndlessAdapter(getActivity());
        // The adapter needs the stored token and the "agent" user type before its first reload in
        // onResume.
        endlessAdapter.setToken(PreferencesHelper.getToken(getActivity()));
        endlessAdapter.setUserType("agent");

        // Restores the completed-mission flag after recreation; the key is the constant shared
        // with LeadWorkFragment, so both fragments read and write the same bundle entry.
        if (savedInstanceState != null)
        {
            loadingCompletedMission = savedInstanceState.getBoolean(LeadWorkFragment.EXTRA_LOADING_COMPLETED_MISSION);
        }

        // Bound to the main looper because the once-per-second runnable posted in onResume reads
        // and updates list row views.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
        isFreshAttach = true;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        // Persisted so that a pending load of a completed mission still skips the return-to-list
        // check after the fragment is recreated.
        outState.putBoolean(LeadWorkFragment.EXTRA_LOADING_COMPLETED_MISSION, loadingCompletedMission);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the root's own layout params from the XML are not
        // applied here; the fragment container attaches the view afterwards.
        final View rootView = inflater.inflate(R.layout.agent_work, null);

        missionListView = (ListView) rootView.findViewById(R.id.missionListView);
        final ListView flightsListView = (ListView) rootView.findViewById(R.id.flightsListView);

        loadingInfoView = (LoadingInfoView) rootView.findViewById(R.id.loadingInfoView);
        loadingInfoView.setErrorText(getString(R.string.server_error));
        loadingInfoView.setLoadingInfoText(getString(R.string.mission_list_loading));

        animationUtil = new LoadingAnimationUtil(loadingInfoView, missionListView);
        // The progress animation is shown only when GlobalMissionService has no cached missions
        // for the current job; with a cached list the rows appear without the spinner.
        animationUtil.setShowProgressAnimation(GlobalMissionService.getInstance().getCachedMissions(PreferencesHelper.getCurrentJobId(getContext())).size()==0);

        final LoadingInfoView loadingFlightsInfoView = (LoadingInfoView) rootView.findViewById(R.id.loadingFlightsInfoView);
        loadingFlightsInfoView.setErrorText(getString(R.string.server_error));
        flightsAnimationUtil = new LoadingAnimationUtil(loadingFlightsInfoView, flightsListView);
        // The flights list always shows progress, since it has no cache to show while loading.
        flightsAnimationUtil.setShowProgressAnimation(true);

        // Lower bound for the mission query: the current time minus seven days, formatted in UTC,
        // so missions from the past week stay in the list.
        final String dateFrom = DateUtil.convertDateToDateTimeString(new DateTime().minusDays(7).toDate(), TimeZone.getTimeZone("UTC"));

        endlessAdapter.setDateFrom(dateFrom);

        // animationUtil is registered as the empty listener, so an empty result switches
        // loadingInfoView to its empty state instead of leaving the spinner running.
        endlessAdapter.setOnEmptyAdapterListener(animationUtil);

        missionListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                onMissionSelected(position);
            }
        });

        flightsEndlessAdapter = new FlightsListEndlessAdapter(getActivity());
        flightsEndlessAdapter.setOnEmptyAdapterListener(flightsAnimationUtil);
        flightsListView.setAdapter(flightsEndlessAdapter);
        flightsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                onFlightSelected(position);
            }
        });

        flightsLayer = (SlidingLayer)rootView.findViewById(R.id.slidingLayer1);

        // The layer is given a fixed stick value and zero offset, and finger sliding is turned
        // off, so it opens and closes only through btnShowFlights and btnHideFlights.
        flightsLayer.setStickTo(-5);
        flightsLayer.setOffsetWidth(0);
        flightsLayer.setSlidingEnabled(false);
        flightsLayer.setOnInteractListener(new SlidingLayer.OnInteractListener()
        {
            @Override public void onClose() { }
            // On opening, the offset is set to the show button's height and the button is hidden;
            // onClosed uses that offset to scroll the layer back.
            @Override public void onOpen()
            {
                flightsLayer.setOffsetWidth(btnShowFlights.getHeight());
                btnShowFlights.clearAnimation();
                btnShowFlights.setVisibility(View.GONE);
            }

            @Override public void onOpened() { }
            @Override public void onClosed()
            {
                // Undoes the offset set in onOpen: a button height of 48 gives scrollBy(0, -48)
                // and a reset to 0, so the next onOpen starts again from zero; an offset of 0
                // skips the scroll.
                if (flightsLayer.getOffsetWidth() > 0)
                {
                    flightsLayer.scrollBy(0, -flightsLayer.getOffsetWidth());
                    flightsLayer.setOffsetWidth(0);
                }

                btnShowFlights.setVisibility(android.view.View.VISIBLE);
            }
        });


        // Adds the show-flights button layout to the root, so btnShowFlights can only be looked up
        // after this call; the layer listener above reads btnShowFlights only when it fires, so it
        // is registered before the lookup without failing.
        View.inflate(getActivity(), R.layout.mission_other_button, (ViewGroup) rootView);
        btnShowFlights = (Button)rootView.findViewById(R.id.btnShowFlights);
        btnShowFlights.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View v)
            {

                // Tapping while the layer is already open does nothing. The first tap adjusts the
                // layout params once, and each opening reloads the flights list.
                if (!flightsLayer.isOpened())
                {
                    if (!isFlightLayerInitialized)
                        initializeFlightsListSlider();
                    flightsLayer.openLayer(true);
                    flightsEndlessAdapter.reload();

                }
            }
        });

        // Despite its name, openButton is the btnHideFlights view inside the layer, and it closes
        // the layer.
        final View openButton = flightsLayer.findViewById(R.id.btnHideFlights);
        openButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                flightsLayer.closeLayer(true);
            }
        });

        // QuickReturnUtil receives the list's touch events to move btnShowFlights while the list
        // scrolls; events are ignored while the layer is open, and false is returned so the list
        // still handles the touch itself.
        QuickReturnUtil quickReturn = new QuickReturnUtil(missionListView, btnShowFlights);

        missionListView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View v, final MotionEvent event)
            {
                if (!flightsLayer.isOpened())
                    quickReturn.onTouch(event);

                return false;
            }
        });

        // The offlineText view holds the "updated at" label, which is shown only when the device
        // has no network at view creation.
        lastUpdatedText = (TextView) rootView.findViewById(R.id.offlineText);
        if (!CheckNetworkConnectivity.checkNow(getActivity()))
        {
            setLastUpdated();
        }
        else
        {
            lastUpdatedText.setVisibility(View.GONE);
        }

        return rootView;
    }

    private void setLastUpdated()
    {
        // With no recorded refresh time the label's visibility is left unchanged, so on creation
        // it stays as the layout defines it.
        if (GlobalMissionService.getInstance().getLastMissionRefresh() != null)
        {
            // The last refresh time in milliseconds is formatted by DateTimeUtils with the flag
            // value 65 and put into the updated_at format string.
            lastUpdatedText.setText(
                    String.format(getString(R.string.updated_at), DateTimeUtils.formatDateTime(getActivity(),
                                                                                               GlobalMissionService.getInstance().getLastMissionRefresh()
                                                                                                                   .getMillis(),
                                                                                               65)));
            lastUpdatedText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Cleared so that the next onResume reloads the mission list, picking up changes made
        // while the fragment was stopped.
        refreshedAdapter = false;
    }

    @Override
    public void onNotification(final ActivityNotification notificationData)
    {
        super.onNotification(notificationData);

        JSONObject metaData;
        // Notification types not listed here are passed to the superclass only and cause no
        // reload.
        switch (notificationData.type)
        {
            // Team membership changes and new missions reload the mission list with hasChanged set
            // and also reload the flights list.
            case TeamMemberAdded:
            case TeamMemberPositionChanged:
            case TeamMemberRemoved:
            case MissionCreated:
                reloadMissionListAdapter(true);
                flightsEndlessAdapter.reload();
                break;
            case MissionStatusChanged:
                try
                {
                    // The new status comes from the metadata object and the mission id from the
                    // entity id field; if either is missing, a JSONException is thrown and logged,
                    // and no reload happens.
                    final String missionStatus = notificationData.jsonData.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.NEW_STATUS);
                    final int missionId = notificationData.jsonData.getInt(NotificationConstants.ENTITY_ID);

                    if (MissionStatus.DELETED.equalsIgnoreCase(missionStatus) || MissionStatus.COMPLETED.equalsIgnoreCase(missionStatus))
                    {
                        // A deleted or completed mission's row is removed first, then the list is
                        // reloaded; if that leaves zero rows, onEmpty is called directly so the
                        // empty state appears without waiting for the reload.
                        endlessAdapter.removeItemWithId(missionId);


                        reloadMissionListAdapter(true);
                        if (endlessAdapter.getCount() == 0)
                            endlessAdapter.getOnEmptyAdapterListener().onEmpty();
                        flightsEndlessAdapter.reload();

                    }
                    else if (MissionStatus.PLACEHOLDER.equalsIgnoreCase(missionStatus))
                    {
                        // A mission that becomes a placeholder reloads only the mission list; the
                        // flights list is left as it is.
                        reloadMissionListAdapter(true);
                    }
                }
                catch (final JSONException e)
                {
                    CyririoErrorHelper.logException(e);
                }
                break;
            case NoteAdded:
                // Only notes whose metadata type is 2 reload the list, with hasChanged false;
                // missing metadata, or a missing type (read as 0), causes no reload.
                metaData = notificationData.jsonData.optJSONObject(NotificationConstants.METADATA);

                if (metaData != null)
                {
                    if (metaData.optInt(NotificationConstants.METADATA_TYPE, 0) == 2)
                    {
                        reloadMissionListAdapter(false);
                    }
                }
                break;
        }
    }

    @Override
    public void onBackgroundOperationComplete(final Bundle result)
    {
        super.onBackgroundOperationComplete(result);

        final BackgroundOperationService.BackgroundOperationType type =
                (BackgroundOperationService.BackgroundOperationType) result.getSerializable(BackgroundOperationService.EXTRA_OPERATION_TYPE);

        // Operation types other than the three handled here are ignored by this fragment.
        switch (type)
        {
            case GoOnline:
                reloadMissionListAdapter(true);
                // Going online reloads the list and hides the offline "updated at" label.
                lastUpdatedText.setVisibility(View.GONE);
                break;
            case GoOffline:
                // Going offline shows the last refresh time before reloading, so the user sees how
                // old the list is.
                setLastUpdated();
                reloadMissionListAdapter(true);
                break;
            case DownloadMission:
                if (MissionOtherItem.getItemsLoaded())
                    MissionOtherItem.downloadMissionOtherClassesButtonImages();
                // A missing result extra defaults to true, so the download counts as successful
                // and the mission is opened.
                if (result.getBoolean(BackgroundOperationService.EXTRA_RESULT, true))
                    prepareAndOpenMission();
                else
                {
                    // On failure the loading overlay is ended with the Success result so the list
                    // becomes visible again, the list is reloaded, and a toast appears only when
                    // the reason equals "Client.SqlError" ignoring case.
                    animationUtil.completeLoading(LoadingInfoView.LoadingResult.Success);
                    reloadMissionListAdapter(true);
                    if ("Client.SqlError".equalsIgnoreCase(result.getString(BackgroundOperationService.EXTRA_REASON)))
                        Toast.makeText(getActivity(), getActivity().getString(R.string.not_available_offline), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);


        // An intent can match this action and also carry the notification extra; the two checks
        // are independent.
        if (ACTION_REFRESH_FLIGHTS.equalsIgnoreCase(intent.getAction()))
        {
            flightsEndlessAdapter.reload();
        }
        if (intent.getBooleanExtra(MissionScreenConstants.NOTIFICATION_EXTRA, false))
        {
            int selectedMission = intent.getIntExtra(MissionScreenConstants.SELECTED_MISSION_ID_EXTRA, 0);


            // An id of 0 (the default when the extra is absent) skips opening a mission, and the
            // intent's extras are then left in place.
            if (selectedMission > 0)
            {
                final Intent mainIntent = getActivity().getIntent();

                // The notification extras are stripped from the activity's intent so the check in
                // onResume does not open the same mission again.
                mainIntent.removeExtra(MissionScreenConstants.NOTIFICATION_EXTRA);
                mainIntent.removeExtra(MissionScreenConstants.SELECTED_MISSION_ID_EXTRA);

                getActivity().setIntent(mainIntent);

                // The source is read as an ordinal into WorkActivity.MissionSource; an absent
                // extra gives index 0, the first constant.
                downloadSelectedMission(selectedMission, WorkActivity.MissionSource.values()[mainIntent.getIntExtra(WorkActivity.EXTRA_MISSION_FROM_CACHE, 0)]);
                getActivity().getIntent().removeExtra(MissionScreenConstants.NOTIFICATION_EXTRA);
            }
        }
        else
        {
            // A plain new intent resets the loading text and reloads the list, and sets
            // refreshedAdapter so the following onResume does not reload again.
            loadingInfoView.setLoadingInfoText(getString(R.string.mission_list_loading));
            refreshedAdapter = true;
            reloadMissionListAdapter(true);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads both lists when the adapter has not been refreshed since onStop, or on the first
        // resume after onAttach; either way the flag is set afterwards.
        if (!refreshedAdapter || isFreshAttach)
        {
            isFreshAttach = false;
            loadingInfoView.setLoadingInfoText(getString(R.string.mission_list_loading));
            reloadMissionListAdapter(true);
            flightsEndlessAdapter.reload();

            refreshedAdapter = true;
        }

        // Refreshes the time shown in the visible list rows every second
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The runnable reposts itself before doing its work, so the one-second loop
                // continues until onPause removes all handler callbacks.
                handler.postDelayed(this, 1000);

                // Walks the visible adapter positions and maps each to a child index by
                // subtracting the first visible position: with first position 12 and 5 children, i
                // runs 12 to 16 and children 0 to 4 are read.
                for (int i = missionListView.getFirstVisiblePosition(); i < missionListView.getFirstVisiblePosition() + missionListView.getChildCount(); i++)
                {
                    // Each row's tag holds its MissionListItemView; rows whose tag is null are
                    // skipped.
                    final MissionListItemView view = (MissionListItemView) missionListView.getChildAt(i - missionListView.getFirstVisiblePosition()).getTag();
                    if (view != null) view.updateTime();
                }
            }
        }, 1000);

        // Mirrors the notification handling in onNewIntent for the intent the activity was started
        // with; when a mission is being opened this way, the adapter is not attached and no list
        // loading is started here.
        if (getActivity().getIntent().getBooleanExtra(MissionScreenConstants.NOTIFICATION_EXTRA, false) && getActivity().getIntent().getIntExtra(MissionScreenConstants.SELECTED_MISSION_ID_EXTRA, 0) > 0)
        {
            final int selectedMissionId = getActivity().getIntent().getIntExtra(MissionScreenConstants.SELECTED_MISSION_ID_EXTRA, 0);
            Log.d(TAG, "selected mission id " + selectedMissionId);
            if (selectedMissionId > 0)
            {
                final Intent mainIntent = getActivity().getIntent();

                mainIntent.removeExtra(MissionScreenConstants.NOTIFICATION_EXTRA);
                mainIntent.removeExtra(MissionScreenConstants.SELECTED_MISSION_ID_EXTRA);

                getActivity().setIntent(mainIntent);

                downloadSelectedMission(selectedMissionId, WorkActivity.MissionSource.values()[mainIntent.getIntExtra(WorkActivity.EXTRA_MISSION_FROM_CACHE, 0)]);
                getActivity().getIntent().removeExtra(MissionScreenConstants.NOTIFICATION_EXTRA);
            }
        }
        else
        {
            // The adapter is attached on every resume that is not opening a notification mission,
            // and the loading animation starts until the adapter reports data or empty.
            missionListView.setAdapter(endlessAdapter);
            animationUtil.onStartLoading();
            refreshedAdapter = true;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // An options dialog still visible is dismissed when the fragment pauses.
        if (currentDialog != null && currentDialog.isVisible())
        {
            currentDialog.dismiss();
        }
        // Removes every pending callback on this handler, which stops the per-second time refresh
        // started in onResume.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onBackButtonPressed()
    {
        // Back closes an open flights layer and is consumed; otherwise false lets the host handle
        // it.
        if (flightsLayer.isOpened())
        {
            flightsLayer.closeLayer(true);
            return true;
        }
        return false;
    }

    private void initializeFlightsListSlider()
    {
        // Run once, on the first tap of btnShowFlights, guarded by isFlightLayerInitialized: the
        // layer is aligned to the parent's bottom and made full height.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)flightsLayer.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.height = RelativeLayout.LayoutParams.FILL_PARENT;
        flightsLayer.setLayoutParams(params);

        isFlightLayerInitialized = true;
    }

    private void onFlightSelected(final int position)
    {
        final Mission flight = (Mission) flightsEndlessAdapter.getItem(position);

        // The loading status is reset before the null check, so even a tap on a row with no item
        // clears it.
        GlobalMissionService.getInstance().resetLoadingStatus();
        if (flight == null)
            return;

        // Only Assigned and Completed flights open the options dialog, created for the Agent
        // right; Placeholder flights show a toast, and any other status does nothing.
        switch(flight.getFlight().getMissionStatus())
        {
            case Assigned:
            case Completed:

                final MissionOptionsDialogue dialogue = new MissionOptionsDialogue();
                dialogue.setArguments(MissionOptionsDialogue.createArguments(flight.getFlight().getMissionStatus(), flight.getStatus(), AgentRightType.Agent));
                dialogue.setOptionClickedListener(new MissionOptionsDialogue.OnOptionClickedListener()
                {
                    @Override
                    public void optionSelected(MissionOptionsDialogue.Option option)
                    {
                        switch (option)
                        {
                            // Join closes the layer before joining, whereas View starts the
                            // download and then closes the layer.
                            case Join:
                                flightsLayer.closeLayer(true);
                                joinMission(flight);
                                break;
                            case View:
                                viewMission(flight);
                                flightsLayer.closeLayer(true);
                                break;
                            default:
                                break;
                        }

                    }
                });

                dialogue.show(getFragmentManager(), "optionsDialogue");
                // Kept so onPause can dismiss the dialog.
                currentDialog = dialogue;
                break;
            case Placeholder:
               Toast.makeText(getActivity(), getActivity().getString(R.string.other_flights_no_mission), Toast.LENGTH_SHORT).show();
                break;

        }
    }

    private void joinMission(final Mission flight)
    {
        // The progress overlay is shown before the membership check, so every online and offline
        // path below starts with it visible.
        showProgressMessage(getString(R.string.mission_list_downloading_mission_data));

        switch (flight.getMembershipStatus())
        {
            // For a member who left, an online device starts a JoinMission background operation
            // with the mission, user and airport location ids, operation data set to false and a
            // manual arrive source, then downloads the mission from the server.
            case Left:
                if (CheckNetworkConnectivity.checkNow(getActivity()) && flight.getMembershipStatus().equals(Mission.MembershipStatus.None))
                {
                    loadingJoinedMission = true;
                    GlobalMissionService.getInstance().setCurrentMission(flight);
                    goToMission(flight);
                }
                else if (CheckNetworkConnectivity.checkNow(getActivity()) && flight.getMembershipStatus().equals(Mission.MembershipStatus.Left))
                {
                    getActivity().startService(BackgroundOperationService.createIntent(getActivity().getApplicationContext(),
                            BackgroundOperationService.BackgroundOperationType.JoinMission,
                            new BundleBuilder()
                                    .putInt(Mission.EXTRA_ID,
                                            flight.getId())
                                    .putInt(UserContact.EXTRA_ID,
                                            PreferencesHelper.getUserId(getActivity().getApplicationContext()))
                                    .putInt(AirportLocation.EXTRA_ID,
                                            flight.getAirportLocation().getId()).putBoolean(
                                    BackgroundOperationService.EXTRA_OPERATION_DATA, false)
                                    .putInt(Mission.EXTRA_ARRIVE_SOURCE,
                                            MissionArrive.ArriveSource.Manual.getValue()).build(), true));


                    downloadSelectedMission(flight.getId(), WorkActivity.MissionSource.Server);
                }
                else if (!CheckNetworkConnectivity.checkNow(getActivity()))
                {
                    // Offline joining is refused with a toast, and the overlay is ended with the
                    // Success result so the list is shown again.
                    Toast.makeText(getActivity(), getActivity().getString(R.string.cant_join_offline), Toast.LENGTH_SHORT).show();
                    animationUtil.completeLoading(LoadingInfoView.LoadingResult.Success);
                }
                break;
            // A flight with no membership is opened directly when online: loadingJoinedMission is
            // set and the flight becomes the current mission, so goToMission routes to
            // MissionArrive without a download.
            case None:
                if(!CheckNetworkConnectivity.checkNow(getActivity()))
                {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.cant_join_offline), Toast.LENGTH_SHORT).show();
                    animationUtil.completeLoading(LoadingInfoView.LoadingResult.Success);
                }
                else
                {
                    loadingJoinedMission = true;
                    GlobalMissionService.getInstance().setCurrentMission(flight);
                    goToMission(flight);
                }
                break;
        }
    }

    private void viewMission(final Mission flight)
    {

        // Completed or audited flights set loadingCompletedMission so prepareAndOpenMission opens
        // them instead of returning to the list; not-started flights only show a toast.
        if (MissionStatus.COMPLETED.equalsIgnoreCase(flight.getStatus())|| MissionStatus.AUDITED.equalsIgnoreCase(flight.getStatus()))
            loadingCompletedMission = true;
        else if (MissionStatus.NOT_STARTED.equalsIgnoreCase(flight.getStatus()))
        {
            Toast.makeText(getActivity(), getUnavailableMessage(flight), Toast.LENGTH_SHORT).show();
            return;
        }

        // View mode is set on GlobalMissionService before downloading, so prepareAndOpenMission
        // skips ConfirmStart and goToMission opens the view-only roster.
        GlobalMissionService.getInstance().setViewOnly(true);
        downloadSelectedMission(flight.getId(), WorkActivity.MissionSource.Server);

    }

    protected void onMissionSelected(final int position)
    {
        // A position at or past the adapter count, such as a row beyond the loaded items, shows a
        // toast instead of opening anything.
        if (position >= endlessAdapter.getCount())
        {
            Toast.makeText(getActivity(), "This mission is already completed or deleted", Toast.LENGTH_SHORT).show();
            return;
        }

        GlobalMissionService.getInstance().resetLoadingStatus();
        final Mission mission = (Mission) endlessAdapter.getItem(position);

        // A null item triggers notifyDataSetChanged so the list redraws from the adapter's current
        // data.
        if (mission == null)
        {
            endlessAdapter.notifyDataSetChanged();
            return;
        }
                // Not-started and placeholder missions cannot be opened; the toast names the team
                // lead who still has to accept them.
                if (MissionStatus.NOT_STARTED.equalsIgnoreCase(mission.getStatus()) || MissionStatus.PLACEHOLDER.equalsIgnoreCase(mission.getStatus()))
        {
            Toast.makeText(getActivity(), getUnavailableMessage(mission), Toast.LENGTH_SHORT).show();
            return;
        }
                downloadSelectedMission(mission.getId(), WorkActivity.MissionSource.Server);

    }

    /**
     * Fills the {teamLeadName} placeholder in the string with the lead's full name, or with the
     * default lead-name string when the mission has no lead.
     */
    private CharSequence getUnavailableMessage(final Mission mission)
    {
        final UserContact lead = mission.getLead();

        if (lead != null)
            return getString(R.string.the_mission_is_not_accepted_yet).replace("{teamLeadName}", lead.getFullName());

        return getString(R.string.the_mission_is_not_accepted_yet).replace("{teamLeadName}", getString(R.string.not_accepted_mission_default_team_lead_name));
    }

    /**
     * Shows the progress overlay, then asks GlobalMissionService to load the mission; a false
     * result opens it at once, and a true result reloads the list, leaving opening to the
     * DownloadMission branch of onBackgroundOperationComplete.
     */
    private void downloadSelectedMission(final int selectedMissionId, final WorkActivity.MissionSource source)
    {
        showProgressMessage(getString(R.string.mission_list_downloading_mission_data));
        if (!GlobalMissionService.getInstance().startLoadingMission(selectedMissionId, source))
            prepareAndOpenMission();
        else
            reloadMissionListAdapter(true);
    }

    private void prepareAndOpenMission()
    {
        final Mission currentMission = GlobalMissionService.getInstance().getCurrentMission();
        // With loadingCompletedMission set, the service's finished state is set to false before
        // the mission is opened.
        if (loadingCompletedMission)
            GlobalMissionService.getInstance().setFinished(false);
        // For a join, the current mission is marked as joined and assigned to this user locally,
        // then an UpdateMissionMembership operation is started with an empty bundle.
        if (loadingJoinedMission && currentMission != null)
        {
            currentMission.setMembershipStatus(Mission.MembershipStatus.Joined);
            currentMission.setAssignedToMe(true);

            getActivity().startService(BackgroundOperationService.createIntent(getActivity(),
                    BackgroundOperationService.BackgroundOperationType.UpdateMissionMembership,
                    new Bundle(), true));
        }

        // Nothing is opened or shown when isClosed() reports true.
        if ((!isClosed()))
        {
            if (currentMission != null)
            {
                // Returns to the list instead of opening when the mission is not started, or when
                // it is completed or audited and was not requested as a completed mission; the
                // adapter is reattached because onResume may have skipped attaching it.
                if ((!loadingCompletedMission && (MissionStatus.COMPLETED.equalsIgnoreCase(currentMission.getStatus())|| MissionStatus.AUDITED.equalsIgnoreCase(currentMission.getStatus())))||currentMission.getStatus().equalsIgnoreCase(MissionStatus.NOT_STARTED))
                {
                    reloadMissionListAdapter(true);
                    missionListView.setAdapter(endlessAdapter);
                }
                else
                {
                    // Only a started mission that is not in view-only mode sends ConfirmStart,
                    // with the mission id and current job id; every other case is logged with the
                    // mission's status.
                    if (MissionStatus.STARTED.equalsIgnoreCase(currentMission.getStatus()) && !GlobalMissionService.getInstance().isViewOnly())
                    {
                        getActivity().startService(BackgroundOperationService.createIntent(getActivity(),
                                                                                           BackgroundOperationService.BackgroundOperationType.ConfirmStart,
                                                                                           new BundleBuilder().putInt(
                                                                                                   Mission.EXTRA_ID,
                                                                                                   currentMission.getId())
                                                                                                              .putInt(Job.EXTRA_ID,
                                                                                                                      PreferencesHelper.getCurrentJobId(
                                                                                                                              getActivity()))
                                                                                                              .build(), true));
                        Log.d("ConfirmStart", "Confirming Mission Start");
                    }
                    else
                        CyririoErrorHelper.logMessage("ConfirmStart", "Don't confirm mission start because mission status is " + currentMission.getStatus());
                    // The class button images are downloaded here only if they are not loaded yet.
                    if(!MissionOtherItem.getItemsLoaded())
                        MissionOtherItem.downloadMissionOtherClassesButtonImages();
                    // The diagram URL is read from the airplane configuration's tail number when
                    // the mission has a configuration.
                    if (currentMission.getAirplaneConfiguration() != null)
                    {
                        final AirplaneTailNumber tailNumber = currentMission.getAirplaneConfiguration().getTailNumber();
                        MissionService.getInstance().downloadAirplaneDiagram(tailNumber.getDiagramUrl());
                    }
                    goToMission(currentMission);
                }
            }
            else
            {
                // A null current mission means the load produced nothing: the overlay shows its
                // error state and a toast reports the failure.
                animationUtil.completeLoading(LoadingInfoView.LoadingResult.Error);

                Toast.makeText(getActivity(), "Failed to load the mission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    protected void goToMission(final Mission mission)
    {
        Intent intent;
        // View-only mode takes priority over joining: the view-only roster opens even when
        // loadingJoinedMission is set.
        if (GlobalMissionService.getInstance().isViewOnly())
        {
            intent = new Intent(getActivity(), MissionViewOnlyRoster.class);
            intent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.MISSION_ROSTER_ONLY);
            intent.putExtra("source", "CabinLead");
        }
        else
        {
            if (loadingJoinedMission)
            {
                // A join opens MissionArrive at the home section and marks the service's current
                // mission as joined.
                GlobalMissionService.getInstance().getCurrentMission().setJoined(true);
                intent = new Intent(getActivity(), MissionArrive.class);
                intent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.HOME_SECTION);
            }
            else
            {
                intent = new Intent(getActivity(), MissionBaseActivity.class);
                intent.putExtra("source", "CabinAgent");
                intent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.HOME_SECTION);
            }
        }
        // The item-location download is started before the activity, then the active mission id is
        // stored, the loading status is reset and both load flags are cleared, so the next
        // selection starts without the previous mission's flags.
        startDownloadingAirplaneItemLocations(mission);
        startActivity(intent);
        PreferencesHelper.setActiveMissionId(getActivity(),mission.getId());
        GlobalMissionService.getInstance().resetLoadingStatus();
        loadingCompletedMission = false;
        loadingJoinedMission = false;
    }

    private void startDownloadingAirplaneItemLocations(final Mission mission)
    {
        // The airplane id comes from the configuration's tail number when the mission has a
        // configuration, otherwise from the flight's own tail number.
        final int airplaneId = mission.getAirplaneConfiguration() != null
                ? mission.getAirplaneConfiguration().getTailNumber().getAirplaneId()
                : mission.getFlight().getAirplaneTailNumber().getAirplaneId();

        getActivity().startService(new IntentBuilder(getActivity(), BackgroundOperationService.class)
                                           .putExtra(BackgroundOperationService.EXTRA_OPERATION_TYPE,
                                                      BackgroundOperationService.BackgroundOperationType.GetAirplaneItemLocations)
                                           .putExtra(BackgroundOperationService.EXTRA_OPERATION_DATA, airplaneId).build());
    }

    /**
     * Used by both the download and the join paths; startLoadingForced shows the overlay with the
     * given text even when progress display was turned off in onCreateView.
     */
    public void showProgressMessage(final String message)
    {
        loadingInfoView.setLoadingInfoText(message);
        animationUtil.startLoadingForced();
    }

    private void reloadMissionListAdapter(final boolean hasChanged)
    {
        // No reload is posted once the activity is finishing; otherwise the reload is run on the
        // UI thread whatever thread called this method, and hasChanged is passed through unchanged
        // to the adapter.
        if (!getActivity().isFinishing())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    endlessAdapter.reload(hasChanged);
                }
            });
        }
    }
}
