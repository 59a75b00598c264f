/*
 * Drives a screen where the user builds a new mission by picking an airline, an aircraft model, a
 * tail number, an optional scheduled flight (and, for split flights, a segment), a location, a
 * mission type and a variant. Start-up loads airlines and locations, then the last performed
 * mission to preselect airline and model. Each pick fires requests or events whose results fill
 * the next selector and reset those below it. Selections live in shared fields, several inherited,
 * and changes rebuild `mission` through getMissionFromFlight from the chosen future flight, or a
 * placeholder flight when none is chosen. Submit is enabled only once every required selector is
 * set.
 */
package com.cyririo.android.jobapps.missions;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.model.LastPerformedMission;
import com.cyririo.android.missions.model.AirplaneConfiguration;
import com.cyririo.android.missions.model.AirplaneModel;
import com.cyririo.android.missions.model.AirplaneModelCarrier;
import com.cyririo.android.missions.model.AirportLocation;
import com.cyririo.android.missions.model.Flight;
import com.cyririo.android.missions.model.FutureFlight;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.ScheduleReferenceEnum;
import com.cyririo.android.missions.model.SimpleAirplaneTailNumber;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.retrofitservices.ConfigurationServiceRetrofit;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.MissionServiceRetrofit;
import com.cyririo.android.server.ConfigurationService;
import com.cyririo.android.server.FutureFlightResponse;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.DialogUtil;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateMissionActivity extends AbstractAcceptMission {

    private static final String TAG = CreateMissionActivity.class.getName();
    /**
     * Starts empty so the first createDialogs call from initDropDowns builds an airline dialog
     * with no items; setUpCriteria replaces it with the loaded list and rebuilds the dialogs.
     */
    private List<Airline> airlines = new ArrayList<Airline>();
    /**
     * Replaced on each successful model response; dialog item indexes map one-to-one onto this
     * list in updateAirplaneModelsDialog.
     */
    private ArrayList<AirplaneModelCarrier> airplaneModels = new ArrayList<AirplaneModelCarrier>();

    /**
     * Shown by initViews and dismissed by whichever start-up callback finishes, or by onStop.
     */
    private ProgressDialog progressDialog;
    private LastPerformedMission mLastPerformedMission;
    private Airline selectedAirline;
    private AlertDialog airlineDialog;
    private AlertDialog airplaneModelDialog;
    private AirplaneModel selectedAirplaneModel;
    /**
     * Rebuilt from each future-flight response and cleared by resetFlightSelector; the arrival
     * dialog's item positions index into this list, with one extra trailing "unknown" item.
     */
    private ArrayList<FutureFlight> inBoundFlights;
    private ArrayList<FutureFlight> outBoundFlights;
    /**
     * Null means no scheduled flight, which makes getCurrentFlight fall back to the placeholder
     * flight and clears createdFromFlight.
     */
    private FutureFlight selectedFlight;
    /**
     * Set when a flight selection had to fill in the tail number, so the TAIL_NUMBER event that
     * follows reloads flights without resetting the flight just chosen.
     */
    private boolean tailPopulatedAfterFlightSelection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are initialised first so the progress dialog is up before the asynchronous
        // configuration request starts.
        initViews();
        // Nothing is selected yet, so this builds a placeholder mission on a fake flight with null
        // airline, model and location.
        mission = getMissionFromFlight(getCurrentFlight());
        populateFieldsRequest();
        getTeamInformationRequest();
        shouldReloadVariants = false;
    }

    /**
     * Fetches the scheduled flights for the selected airline, model, user airport and optional
     * tail number, then splits them into arrival and departure lists for the two flight dialogs.
     * With isFirstCall false, the earliest returned flight is selected automatically and the
     * selectors are relabelled; with true, the current selection is left alone. selectedAirline
     * and selectedAirplaneModel must be set before this is called.
     */
    private void loadFutureFlights(final boolean isFirstCall) {
        setFlightLoading(true);
        final int MAX_RECORDS = 1080;
        // All records are requested in a single page starting at offset zero, capped at
        // MAX_RECORDS.
        final int OFFSET = 0;
        final String tailNumber = selectedTailNumber != null ? selectedTailNumber.getCode() : null;
        final int jobId = PreferencesHelper.getCurrentJobId(this);
        MissionServiceRetrofit
                .getInstance()
                .getApi()
                .getFutureFlights(
                        PreferencesHelper.getToken(this),
                        OFFSET,
                        MAX_RECORDS,
                        Integer.toString(selectedAirline.getId()),
                        selectedAirplaneModel.getCode(),
                        UserAccountInfo.getInstance().getAirport().getId(),
                        tailNumber,
                        jobId)
                .enqueue(new Callback<FutureFlightResponse>() {
                    @Override
                    public void onResponse(Call<FutureFlightResponse> call, Response<FutureFlightResponse> response) {
                        if (response.isSuccessful()) {
                            // Fresh lists are created per response so dialogs built from an
                            // earlier response keep their own data while these are filled.
                            inBoundFlights = new ArrayList<FutureFlight>();
                            outBoundFlights = new ArrayList<FutureFlight>();
                            ArrayList<FutureFlight> futureFlights = (ArrayList<FutureFlight>) response.body().getList();
                            if (futureFlights != null && !futureFlights.isEmpty()) {
                                for (int i = 0; i < futureFlights.size(); i++) {
                                    // A combined arrival/departure flight appears in both dialogs;
                                    // add helpers still drop it from a side that lacks the
                                    // matching airport.
                                    if (futureFlights.get(i).hasScheduleReference(ScheduleReferenceEnum.COMBINED_ARRIVAL_DEPARTURE.getCode())) {
                                        addOutBoundFlight(futureFlights.get(i));
                                        addInBoundFlight(futureFlights.get(i));
                                    }
                                    if (futureFlights.get(i).hasScheduleReference(ScheduleReferenceEnum.DEPARTURE.getCode())) {
                                        addOutBoundFlight(futureFlights.get(i));
                                    }
                                    if (futureFlights.get(i).hasScheduleReference(ScheduleReferenceEnum.ARRIVAL.getCode())) {
                                        addInBoundFlight(futureFlights.get(i));
                                    }
                                }
                                sortInboundFlights();
                                createFlightDialog(flightInboundSelector, ScheduleReferenceEnum.ARRIVAL, isFirstCall);
                                createFlightDialog(flightOutboundSelector, ScheduleReferenceEnum.DEPARTURE, isFirstCall);
                                // This uses the response order, not the sorted inbound list, so
                                // the first flight the server returned becomes the default.
                                if (!isFirstCall) {
                                    setFlight(futureFlights.get(0));
                                }
                            } else {
                                //No schedule found. Set "Unknown" schedule reference.
                                resetSections();
                                // With the flight state reset, the mission is rebuilt on the
                                // placeholder flight.
                                mission = getMissionFromFlight(getCurrentFlight());
                                setUnknownFlight(flightOutboundSelector);
                                setUnknownFlight(flightInboundSelector);
                            }
                        } else {
                            // The failure handler already clears both loading indicators, so
                            // returning early skips nothing needed.
                            handleFutureFlightsFailure();
                            ErrorHandling.handleHttpsErrors(CreateMissionActivity.this, response);
                            return;
                        }
                        setFlightLoading(false);
                    }

                    @Override
                    public void onFailure(Call<FutureFlightResponse> call, Throwable t) {
                        handleFutureFlightsFailure();
                    }
                });
    }

    /**
     * Orders arrival candidates by arrival time ascending, by subtracting their millisecond
     * timestamps so the sign of the difference decides the order; it runs before the arrival
     * dialog is built so list positions match dialog positions.
     */
    private void sortInboundFlights() {
        Collections.sort(inBoundFlights, new Comparator<FutureFlight>() {
            @Override
            public int compare(FutureFlight f1, FutureFlight f2) {
                Date date1 = JsonDateHelper.parseDate(f1.getArrivalDate());
                Date date2 = JsonDateHelper.parseDate(f2.getArrivalDate());
                return  Math.round(date1.getTime() - date2.getTime());
            }
        });
    }

    /**
     * Only flights with an upline (origin) airport can be shown as inbound.
     */
    private void addInBoundFlight(FutureFlight flight) {
        if(flight.getUplineAirport() != null){
            inBoundFlights.add(flight);
        }
    }

    /**
     * Only flights with a downline (destination) airport can be shown as outbound.
     */
    private void addOutBoundFlight(FutureFlight flight) {
        if(flight.getDownlineAirport() != null){
            outBoundFlights.add(flight);
        }
    }

    private void setFlightLoading(boolean bool) {
        flightOutboundSelector.setLoading(bool);
        flightInboundSelector.setLoading(bool);
    }

    /**
     * The parameter is used for either selector despite its name; on non-first calls it also
     * enables the selector and swaps its label for the schedule-reference text.
     */
    private void createFlightDialog(MissionOtherSelector flightOutboundSelector, ScheduleReferenceEnum scheduleReferenceEnum, boolean isFirstCall) {
        if (!isFirstCall) {
            flightOutboundSelector.setEnabled(true);
            flightOutboundSelector.setLabel(getString(scheduleReferenceEnum.getStringFlightRefCode()));
        }
        createFlightSelector(flightOutboundSelector, scheduleReferenceEnum.getCode());
    }


    private void setUnknownFlight(MissionOtherSelector flightOutboundSelector) {
        flightOutboundSelector.setLabel(getString(R.string.flight_schedule_status_unknown));
        flightOutboundSelector.setSelectedColor(true);
    }

    /**
     * Leaves both flight selectors labelled unknown and stops their spinners, so the user can
     * continue without a scheduled flight.
     */
    private void handleFutureFlightsFailure() {
        selectedFlight = null;
        resetSections();
        flightOutboundSelector.setLoading(false);
        flightOutboundSelector.setLabel(getString(R.string.flight_schedule_status_unknown));
        flightInboundSelector.setLoading(false);
        flightInboundSelector.setLabel(getString(R.string.flight_schedule_status_unknown));
    }

    /**
     * Clears flight and location choices and disables mission type until a new flight or location
     * brings them back.
     */
    private void resetSections() {
        resetFlightSelector();
        resetLocationSelector();
        missionTypeSelector.setEnabled(false);
        missionVariantSelector.setVisibility(View.VISIBLE);
        setMissionAndVariantsDefaultProperties();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Fetches the user's last mission to prefill airline and model; either outcome dismisses the
     * start-up progress dialog, except an HTTP error response, which returns before dismissing.
     */
    private void  loadLastPerformedMission() {
        MissionServiceRetrofit
                .getInstance()
                .getApi()
                .getLastMissionPerformed(PreferencesHelper.getToken(this))
                .enqueue(new Callback<LastPerformedMission>() {
                    @Override
                    public void onResponse(Call<LastPerformedMission> call, Response<LastPerformedMission> response) {
                        if (!response.isSuccessful()) {
                            ErrorHandling.handleHttpsErrors(CreateMissionActivity.this, response);
                            return;
                        }

                        mLastPerformedMission = response.body();

                        if (mLastPerformedMission != null) {
                            setDefaultAirlineAndAirplane();
                        }

                        DialogUtil.dismissSafely(progressDialog);
                    }

                    @Override
                    public void onFailure(Call<LastPerformedMission> call, Throwable t) {
                        if (!isFinishing()) {
                            DialogUtil.dismissSafely(progressDialog);
                        }
                        CyririoErrorHelper.logException(t);
                    }
                });
    }

    /**
     * The stored airline is set before the model because setSelectedAirplaneModelSelected reads
     * selectedAirline.getId() to load tail numbers and flights, and the models request fills the
     * model dialog for later changes.
     */
    private void setDefaultAirlineAndAirplane() {
        selectedAirline = mLastPerformedMission.getAirline();
        setAirlineSelectorField();
        setSelectedAirplaneModelSelected(mLastPerformedMission.getAirplaneModel());
        getAircraftModelsByAirline(selectedAirline.getId(), true, null);
        mission = getMissionFromFlight(getCurrentFlight());
    }

    /**
     * Loads airlines and locations for the user's airport; the last-mission request is chained
     * here on both success and failure so start-up always continues.
     */
    private void populateFieldsRequest() {
        ConfigurationService.getInstance().getCreateMissionData(new ConfigurationService.Callback() {
            @Override
            public void onGetCreateMissionData(ArrayList<Airline> airlines, ArrayList<AirportLocation> locations, AsyncRequestResponse asyncRequestResponse, Throwable t) {
                loadLastPerformedMission();
                if (airlines != null) {
                    // missionTypes is passed as it currently stands and stored back unchanged.
                    setUpCriteria(airlines, missionTypes, locations);
                } else {
                    AsyncRequestException ex = new AsyncRequestException(asyncRequestResponse, t);
                    CyririoErrorHelper.handleError(CreateMissionActivity.this, ex, true);
                }
            }
        }, PreferencesHelper.getToken(this), UserAccountInfo.getInstance().getAirport().getId());
    }

    private void initViews() {
        acceptTitle.setText(R.string.create_mission_new_mission_header_text);
        initFlightView();
        initSubmitButton();
        initDropDowns();
        // The title is empty; the message tells the user start-up data is loading.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.create_mission_initializing));
    }

    private void initFlightView() {
        String outboundFlight = getString(R.string.create_mission_outbound_flight);
        flightOutboundSelector.setLabel(outboundFlight);
        flightOutboundSelector.setIconResource(R.drawable.ic_flight_number);

        String inboundFlight = getString(R.string.create_mission_inbound_flight);
        flightInboundSelector.setLabel(inboundFlight);
        flightInboundSelector.setIconResource(R.drawable.ic_flight_number);
    }

    private void initSubmitButton() {

        // The icon is sized to the icon dimension minus its padding, for example 48 px minus 8 px
        // gives a 40 px square.
        int iconSize = getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_size)
                - getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_padding);
        mSubmitButton.setDrawableLeftSize(0, new Rect(0, 0, iconSize, iconSize));

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before the request so a double tap cannot submit twice.
                mSubmitButton.setEnabled(false);
                submitMission();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissed here so the dialog does not outlive the visible activity if a callback has not
        // yet closed it.
        DialogUtil.dismissSafely(progressDialog);
    }

    @Override
    public void onNotification(ActivityNotification notification) {
        super.onNotification(notification);
        // Only position changes and notes are handled here; other types get just the base
        // handling.
        switch(notification.type){
            case TeamMemberPositionChanged:
                try {
                    JSONObject metadata = notification.jsonData.optJSONObject(NotificationConstants.METADATA);
                    // The lead flag is required up front, so isLead below is always true when
                    // read.
                    if (metadata != null && metadata.optBoolean(NotificationConstants.IS_LEAD)) {
                        boolean isLead = metadata.optBoolean(NotificationConstants.IS_LEAD);
                        // getInt and getString throw JSONException when a key is missing, which
                        // lands in the catch and is only logged.
                        UserContact personInteractedWith = new UserContact(notification.jsonData.getInt(
                                NotificationConstants.ENTITY_ID), metadata.getString(NotificationConstants.FIRST_NAME), metadata.getString(NotificationConstants.LAST_NAME));

                        // Another user became lead, so this user can no longer create missions
                        // here and the screen closes.
                        if (isLead && personInteractedWith.getUserId() != PreferencesHelper.getUserId(getApplicationContext())) {
                            //lead promotion
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    CyririoErrorHelper.logException(getScreenTag(), "Failed to parse position changed", e);
                }
                break;

            case NoteAdded:
                Log.d(TAG,"Note added");
                break;
        }
    }

    /**
     * Called once the configuration request succeeds; rebuilding the dialogs swaps in the loaded
     * airline list.
     */
    protected void setUpCriteria(ArrayList<Airline> airlines, ArrayList<MissionType> missionTypes, ArrayList<AirportLocation> airportLocations) {
        this.airlines = airlines;
        this.missionTypes = missionTypes;
        this.locations = airportLocations;
        createDialogs();
        DialogUtil.dismissSafely(progressDialog);
    }

    /**
     * Only ever enables submit, returning early at the first unset requirement; disabling is done
     * by the reset and selection methods. A variant is required only when more than one exists,
     * and a segment only when the segment selector exists.
     */
    private void validateAndEnableSubmit() {
        if (!airlineSelector.isSet()) {
            return;
        }
        if (!airplaneModelSelector.isSet()) {
            return;
        }
        if (!locationSelector.isSet()) {
            return;
        }
        if (!missionTypeSelector.isSet()) {
            return;
        }
        if (!tailNumberSelector.isSet()) {
            return;
        }
        if (missionVariants != null && missionVariants.size() > 1 && !missionVariantSelector.isSet()) {
            return;
        }
        if (flightSegmentsSelector != null && !flightSegmentsSelector.isSet()) {
            return;
        }
        mSubmitButton.setEnabled(true);
    }

    public void submitMission() {
        // Guards the fields getMissionFromFlight and the request builders depend on, in case
        // submit was enabled by a path that skipped validation.
        if (selectedAirline == null || selectedLocation == null || selectedMissionType == null || selectedAirplaneModel == null || selectedTailNumber == null) {
            Toast.makeText(this, R.string.create_mission_incomplete_message, Toast.LENGTH_SHORT).show();
            return;
        }
        // getCurrentFlight sets createdFromFlight as a side effect, so this call must come before
        // the branch below that reads it.
        mission = getMissionFromFlight(getCurrentFlight());
        if (createdFromFlight) {
            sendCreateAndAcceptMissionRequest();
        } else {
            createAndAcceptMissionAndFlight();
        }
    }

    /**
     * Wraps the flight in a placeholder-status mission with the current location, airline and
     * model. Type and variant are copied only when both are chosen, so a type without a variant
     * leaves the mission untyped.
     */
    private Mission getMissionFromFlight(Flight flight) {
        Mission mission = new Mission();
        mission.setFlight(flight);
        mission.setAirportLocation(selectedLocation);
        mission.setStatus(Mission.Status.Placeholder.name());

        AirplaneConfiguration airplaneConfiguration = new AirplaneConfiguration();
        airplaneConfiguration.setAirline(selectedAirline);
        airplaneConfiguration.setModel(selectedAirplaneModel);
        mission.setAirplaneConfiguration(airplaneConfiguration);

        if (selectedMissionVariant != null && selectedMissionType != null) {
            mission.setMissionType(new com.cyririo.android.missions.model.MissionType(selectedMissionType));
            mission.setVariant(selectedMissionVariant);
        }
        return mission;
    }

    /**
     * At this point the selection fields are normally still null, so the default labels are shown;
     * the branches cover the case where they are already set.
     */
    private void initDropDowns() {
        locationSelector.setEnabled(false);

        if (selectedAirline != null) {
            setAirlineSelectorField();
        } else {
            airlineSelector.setLabel(getString(R.string.create_mission_airline_label));
        }

        airlineSelector.setIconResource(R.drawable.airline_icon);

        if (selectedAirplaneModel != null) {
            setAirplaneSelectorField();
        } else {
            airplaneModelSelector.setLabel(getString(R.string.create_mission_aircraft_model_label));
        }

        airplaneModelSelector.setIconResource(R.drawable.aircraft_icon);

        if (selectedMissionType != null) {
            missionTypeSelector.setLabel(selectedMissionType.name);
            missionTypeSelector.setSelectedColor(true);
        } else {
            missionTypeSelector.setLabel(getString(R.string.create_accept_mission_mission_type_label));
        }

        missionTypeSelector.setIconResource(R.drawable.mission_type_icon);

        // Builds the dialogs with the empty airline list so the selectors respond before
        // configuration data arrives.
        createDialogs();
    }

    private void setAirplaneSelectorField() {
        airplaneModelSelector.setLabel(selectedAirplaneModel.getCode());
        airplaneModelSelector.setSelectedColor(true);
    }

    private void setAirlineSelectorField() {
        airlineSelector.setLabel(selectedAirline.name);
        airlineSelector.setSelectedColor(true);
    }

    /**
     * Operator precedence makes this "no selected flight, or both selectors unknown or unset".
     * Example: a flight chosen with the outbound selector showing its label picks createFlight;
     * after choosing "unknown" in either dialog, selectedFlight is null and the fake flight is
     * used.
     */
    private Flight getCurrentFlight() {
        if (selectedFlight == null
                || (flightOutboundSelector.getLabel().equals(getString(R.string.flight_schedule_status_unknown))
                || !flightOutboundSelector.isSet())
                && (flightInboundSelector.getLabel().equals(getString(R.string.flight_schedule_status_unknown))
                || !flightInboundSelector.isSet())) {
            return createFakeFlight();
        } else {
            return createFlight();
        }
    }

    /**
     * Builds a flight from the current selections alone, treated as a single combined segment
     * departing from the user's airport; it clears createdFromFlight, which makes submit create
     * the flight as well.
     */
    private Flight createFakeFlight() {
        Flight flight = new Flight();
        createdFromFlight = false;
        selectedFlightSegment = ScheduleReferenceEnum.COMBINED_ARRIVAL_DEPARTURE;
        flight.setAirline(selectedAirline);
        flight.setShouldSplitSegments(false);
        flight.setAirplaneModel(selectedAirplaneModel);
        if(selectedLocation != null){
            // Location is applied only when chosen, since it is keyed by the combined segment code
            // set above.
            flight.setCurrentLocationBasedOnScheduleReference(selectedLocation, selectedFlightSegment.getCode());
        }
        flight.setPlannedMissions(new ArrayList<>());
        if (selectedTailNumber != null) {
            flight.setAirplaneTailNumber(selectedTailNumber.getAirplaneTailNumber());
        }
        flight.setMissionStatus(Flight.MissionStatus.Assigned);
        flight.setDepartingSegmentAirport(UserAccountInfo.getInstance().getAirport());
        return flight;
    }

    /**
     * Copies the chosen scheduled flight's id, airports, dates and planned missions, marking the
     * mission as created from an existing flight. selectedFlightSegment must be set because its
     * code picks where the location goes.
     */
    private Flight createFlight() {
        createdFromFlight = true;
        Flight flight = new Flight();
        flight.setId(selectedFlight.getId());
        flight.setAirline(selectedAirline);
        flight.setAirplaneModel(selectedAirplaneModel);
        if (selectedTailNumber != null) {
            flight.setAirplaneTailNumber(selectedTailNumber.getAirplaneTailNumber());
        }
        flight.setPlannedMissions(selectedFlight.getPlannedMissions());
        flight.setCurrentLocationBasedOnScheduleReference(selectedLocation, selectedFlightSegment.getCode());
        flight.setMissionStatus(Flight.MissionStatus.Assigned);
        flight.setArrivingSegmentAirport(selectedFlight.getUplineAirport());
        flight.setDepartingSegmentAirport(selectedFlight.getDownlineAirport());
        flight.setDepartureDate(selectedFlight.getDepartureDate());
        flight.setArrivalDate(selectedFlight.getArrivalDate());
        // Also refreshes the shared mission so it reflects the real flight.
        mission = getMissionFromFlight(flight);
        return flight;
    }


    /**
     * The dialog captures the item labels built now from the current lists, so it is recreated on
     * each flight load rather than updated.
     */
    private void createFlightSelector(final MissionOtherSelector selector, final int type) {
        selector.setEnabled(true);
        AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CyririoTheme));
        adb.setItems(createFlightDialogItems(type), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setSelectedFlight(type, which);
                validateAndEnableSubmit();
            }
        });
        final AlertDialog dialog = adb.create();
        selector.setLabelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
    }

    private void createDialogs() {

        // Airline dialog
        AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CyririoTheme));
        // Dialog positions match the airlines list order used by createAirlineDialogItems, so
        // airlineSelected can index it directly.
        adb.setItems(createAirlineDialogItems(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                airlineSelected(which);
                validateAndEnableSubmit();
            }
        });
        airlineDialog = adb.create();

        airlineSelector.setLabelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                airlineDialog.show();
            }
        });

        // Stays disabled until a model list arrives; updateAirplaneModelsDialog enables it and
        // creates airplaneModelDialog, which is null before that.
        airplaneModelSelector.setEnabled(false);

        airplaneModelSelector.setLabelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (airplaneModelSelector.isEnabled()) {
                    airplaneModelDialog.show();
                } else {
                    Toast.makeText(CreateMissionActivity.this, "Please select the airline", Toast.LENGTH_SHORT).show();
                }

            }
        });

        createLocationDialog();
    }

    /**
     * Rebuilds the model dialog from the latest list and ends the selector's loading state.
     */
    private void updateAirplaneModelsDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CyririoTheme));
        adb.setItems(createAirplaneModelDialogItems(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setSelectedAirplaneModelSelected(airplaneModels.get(which));
                validateAndEnableSubmit();
            }
        });
        airplaneModelDialog = adb.create();
        airplaneModelSelector.setEnabled(true);
        airplaneModelSelector.setLoading(false);
        // A single model is chosen automatically, which also triggers the tail-number and flight
        // loads.
        if (airplaneModels.size() == 1) {
            setSelectedAirplaneModelSelected(airplaneModels.get(0));
        }
    }

    /**
     * Reacts to load-complete events for inherited selectors, moving the chain to its next step.
     */
    public void onEventMainThread(LoadResources loadResources) {
        switch (loadResources) {
            case LOCATIONS:
                // A location change can change the valid mission types, so they are reloaded for
                // the current flight.
                loadMissionTypes(getCurrentFlight());
                validateAndEnableSubmit();
                break;
            case VARIANTS:
                showHideVariantsSeparator();
                validateAndEnableSubmit();
                break;
            case TAIL_NUMBER:
                // The tail came from a flight just chosen, so flights are refreshed for that tail
                // without resetting or auto-selecting.
                if (tailPopulatedAfterFlightSelection) {
                    tailPopulatedAfterFlightSelection = false;
                    loadFutureFlights(true);
                } else {
                    // A manually chosen tail invalidates the flight and location, and the reload
                    // then auto-selects the first matching flight.
                    resetFlightSelector();
                    resetLocationSelector();
                    loadFutureFlights(false);
                }
                validateAndEnableSubmit();
                break;
            case MISSION_TYPES:
                missionTypeSelector.setEnabled(true);
                // New mission types may invalidate the variant, so submit waits for a variant
                // choice.
                if (!missionVariantSelector.isSet()) {
                    mSubmitButton.setEnabled(false);
                }
                break;
            default:
                Log.w(TAG, "Element not supported");
        }
    }

    /**
     * Auto-selects a flight after a non-first load; picking the flight already selected changes
     * nothing beyond rebuilding the mission.
     */
    private void setFlight(FutureFlight flight) {
        setFlightsEnableProperties(true);
        mission = getMissionFromFlight(getCurrentFlight());
        boolean sameFlightWasSelected = selectedFlight != null && selectedFlight.equals(flight);
        if(!sameFlightWasSelected){
            selectedFlight = flight;
            flightOutboundSelector.setLabel(getFlightLabelDeparture(selectedFlight));
            flightInboundSelector.setLabel(getFlightLabelArrival(selectedFlight));
            // Unsplit flights use the combined segment and fill location and types immediately;
            // split flights wait for a segment choice unless the segment selector is already
            // shown.
            if (!selectedFlight.shouldSplitSegments()) {
                selectedFlightSegment = ScheduleReferenceEnum.COMBINED_ARRIVAL_DEPARTURE;
                populateLocation();
                loadMissionTypes(getCurrentFlight());
            } else {
                if (flightSegmentsSelector == null || flightSegmentsSelector.getVisibility() != View.VISIBLE) {
                    initFlightSegments();
                }
            }
            populateDataAfterFlightSelection();
        }
    }

    private void setFlightsEnableProperties(boolean value) {
        flightOutboundSelector.setEnabled(value);
        flightOutboundSelector.setSelectedColor(value);
        flightInboundSelector.setEnabled(value);
        flightInboundSelector.setSelectedColor(value);
    }

    private void populateLocation() {
        locationSelector.setEnabled(true);
        setDefaultFlightLocation();
    }

    /**
     * Prefills mission type and variant from the flight's planned missions for the current job and
     * segment, and fills the tail number from the flight when the user has not chosen one.
     */
    private void populateDataAfterFlightSelection() {
        missionTypeSelector.setEnabled(true);
        if (selectedFlight.getPlannedMissions() != null) {
            setDefaultFlightTypeMission();
        } else {
            resetMissionTypesSelector();
        }
        if (selectedFlight.getPlannedMissions() != null) {
            setDefaultFlightMissionVariant();
        } else {
            resetMissionVariantsSelector();
        }
        if (selectedTailNumber == null) {
            tailPopulatedAfterFlightSelection = true;
            setTailNumber();
        }
    }

    /**
     * The flag set by the caller makes the next TAIL_NUMBER event reload flights without
     * resetting; when the flight has no tail, selectedTailNumber stays an empty object and the
     * selector is left as it was.
     */
    private void setTailNumber() {
        selectedTailNumber = new SimpleAirplaneTailNumber();
        if (selectedFlight.getAirplaneTailNumber() == null) return;
        selectedTailNumber.setAirlineId(selectedAirline.getId());
        selectedTailNumber.setAirplaneId(selectedFlight.getAirplaneTailNumber().getAirplaneId());
        selectedTailNumber.setCode(selectedFlight.getAirplaneTailNumber().getCode());
        selectedTailNumber.setId(selectedFlight.getAirplaneTailNumber().getId());
        setTailNumberSelected(selectedTailNumber);
        setTailNumberSelector();
    }

    private void setTailNumberSelector() {
        tailNumberSelector.setLabel(selectedTailNumber.getCode());
        tailNumberSelector.setEnabled(true);
        tailNumberSelector.setSelectedColor(true);
    }

    private void setDefaultFlightLocation() {
        if (selectedFlight != null) {
            // The flight's location for the current segment code becomes the default; a missing
            // location or one named "UNASSIGNED" leaves the selector reset for manual choice.
            selectedLocation = selectedFlight.getCurrentLocationBasedOnScheduleReference(selectedFlightSegment.getCode());
            if (selectedLocation != null && !selectedLocation.getName().equals("UNASSIGNED")) {
                locationSelector.setLabel(selectedLocation.getName());
                locationSelector.setEnabled(true);
                locationSelector.setSelectedColor(true);
            } else {
                resetLocationSelector();
            }
        }
    }

    private void setDefaultFlightTypeMission() {
        // The planned type for this job and segment becomes the default, and its variants are
        // requested so the variant selector can follow.
        if (selectedFlight.getMissionTypeBasedOnScheduleReference(PreferencesHelper.getCurrentJobId(getApplicationContext()), selectedFlightSegment.getCode()) != null) {
            selectedMissionType = selectedFlight
                    .getMissionTypeBasedOnScheduleReference(PreferencesHelper.getCurrentJobId(getApplicationContext()), selectedFlightSegment.getCode());
            // The location is set through the current flight so it follows the chosen segment.
            mission.setAirportLocation(getCurrentFlight().getCurrentLocationBasedOnScheduleReference(selectedFlightSegment.getCode()));
            mission.setMissionType(new com.cyririo.android.missions.model.MissionType(selectedMissionType));
            executeMissionVariantsRequest();
            missionTypeSelector.setLabel(selectedMissionType.name);
            missionTypeSelector.setSelectedColor(true);
        }
    }

    private void setDefaultFlightMissionVariant() {
        if (selectedFlight.getMissionVariantBasedOnScheduleReference(
                PreferencesHelper.getCurrentJobId(this),
                selectedFlightSegment.getCode()) != null) {
            selectedMissionVariant =
                    selectedFlight.getMissionVariantBasedOnScheduleReference(
                            PreferencesHelper.getCurrentJobId(this), selectedFlightSegment.getCode());
            // The label is written twice; the variant's display code set below is what ends up
            // shown.
            missionVariantSelector.setLabel(getString(R.string.default_mission_variant_name));
            missionVariantSelector.setSelectedColor(true);
            missionVariantSelector.setLabel(selectedMissionVariant.displayCode);
            missionVariantSelector.setEnabled(true);
        }
    }


    private String[] createAirplaneModelDialogItems() {
        String[] arr = new String[airplaneModels.size()];
        for (int x = 0; x < airplaneModels.size(); x++) {
            arr[x] = airplaneModels.get(x).getCode();
        }
        return arr;
    }

    private String[] createAirlineDialogItems() {
        String[] arr = new String[airlines.size()];
        for (int x = 0; x < airlines.size(); x++) {
            arr[x] = airlines.get(x).name;
        }
        return arr;
    }

    /**
     * Builds the arrival or departure dialog labels and always appends an "unknown" entry last;
     * setSelectedFlight recognises that entry because its position equals the list size. Example:
     * two inbound flights give [A, B, Unknown], and tapping index 2 matches inBoundFlights.size()
     * of 2.
     */
    private String[] createFlightDialogItems(int type) {
        int index = 0;
        ArrayList<String> arr = new ArrayList<String>();
        if (type == ScheduleReferenceEnum.ARRIVAL.getCode()) {
            for (FutureFlight flight : inBoundFlights) {
                if (!getFlightLabelArrival(flight).equals(getString(R.string.flight_schedule_status_unknown))) {
                    arr.add(index++, getFlightLabelArrival(flight));
                }
            }
        } else if (type == ScheduleReferenceEnum.DEPARTURE.getCode()) {
            for (FutureFlight flight : outBoundFlights) {
                if (!getFlightLabelDeparture(flight).equals(getString(R.string.flight_schedule_status_unknown))) {
                    arr.add(index++, getFlightLabelDeparture(flight));
                }
            }
        }
        arr.add(index++, getString(R.string.flight_schedule_status_unknown));
        String[] ret = new String[arr.size()];
        arr.toArray(ret);
        return ret;
    }

    /**
     * Reselecting the same model code only replaces the stored object; a new code clears every
     * dependent choice and starts the tail-number and flight loads. airplaneModel must be
     * non-null.
     */
    protected void setSelectedAirplaneModelSelected(AirplaneModel airplaneModel) {
        boolean flag = selectedAirplaneModel != null && selectedAirplaneModel.getCode().equals(airplaneModel.getCode());
        selectedAirplaneModel = airplaneModel;
        if (!flag) {
            airplaneModelSelector.setSelectedColor(true);
            airplaneModelSelector.setLabel(selectedAirplaneModel.getCode());
            resetTailNumberSelector();
            resetMissionTypesSelector();
            resetMissionVariantsSelector();
            resetLocationSelector();
            resetFlightSelector();
            loadTailNumbers(selectedAirline.getId(), selectedAirplaneModel.getId(), null, true, null);
            loadFutureFlights(true);
            mission = getMissionFromFlight(getCurrentFlight());
        }
    }

    /**
     * Empty lists make any later dialog built from them contain only the "unknown" entry; the
     * segment selector is hidden and the segment reset to combined.
     */
    private void resetFlightSelector() {
        selectedFlight = null;
        createdFromFlight = false;
        inBoundFlights = new ArrayList<FutureFlight>();
        outBoundFlights = new ArrayList<FutureFlight>();
        resetFlightTypeSelector(flightOutboundSelector, false, getString(R.string.create_mission_outbound_flight));
        resetFlightTypeSelector(flightInboundSelector, false, getString(R.string.create_mission_inbound_flight));
        hideFlightSegment();
    }

    /**
     * Validation runs here, but it can only enable submit, never disable it.
     */
    private void resetFlightTypeSelector(MissionOtherSelector flightSelector, boolean isEnabled, String text) {
        flightSelector.setEnabled(isEnabled);
        flightSelector.setLabel(text);
        flightSelector.setSelectedColor(isEnabled);
        validateAndEnableSubmit();
    }

    /**
     * Position equal to the list size is the trailing "unknown" item. Otherwise the flight at that
     * position is selected; both labels update every time, while location, types and segment logic
     * rerun only when the flight changed.
     */
    protected void setSelectedFlight(int type, int position) {
        setFlightsEnableProperties(true);
        if ((type == ScheduleReferenceEnum.ARRIVAL.getCode() && position == inBoundFlights.size())
                || (type == ScheduleReferenceEnum.DEPARTURE.getCode() && position == outBoundFlights.size())) {
            resetValuesForUnknown();
            return;
        }

        boolean flag = false;
        if (type == ScheduleReferenceEnum.ARRIVAL.getCode()) {
            flag = selectedFlight != null && selectedFlight.equals(inBoundFlights.get(position));
            selectedFlight = inBoundFlights.get(position);
        } else if (type == ScheduleReferenceEnum.DEPARTURE.getCode()) {
            flag = selectedFlight != null && selectedFlight.equals(outBoundFlights.get(position));
            selectedFlight = outBoundFlights.get(position);
        }

        flightInboundSelector.setLabel(getFlightLabelArrival(selectedFlight));
        flightOutboundSelector.setLabel(getFlightLabelDeparture(selectedFlight));

        if (!flag) {
            if (!selectedFlight.shouldSplitSegments()) {
                selectedFlightSegment = ScheduleReferenceEnum.COMBINED_ARRIVAL_DEPARTURE;
                if (flightSegmentsSelector != null) {
                    flightSegmentsSelector.setVisibility(View.GONE);
                }
                populateLocation();
                loadMissionTypes(getCurrentFlight());
            } else {
                initFlightSegments();
            }
            populateDataAfterFlightSelection();
        }
    }

    /**
     * With selectedFlight null, getCurrentFlight falls back to the placeholder flight, so the
     * rebuilt mission carries no scheduled flight and location must be picked by hand.
     */
    private void resetValuesForUnknown() {
        selectedFlight = null;
        missionTypeSelector.setEnabled(false);
        setMissionAndVariantsDefaultProperties();
        locationSelector.setEnabled(true);

        resetLocationSelector();
        missionVariantSelector.setVisibility(View.VISIBLE);
        flightInboundSelector.setLabel(getFlightLabelArrival(selectedFlight));
        flightOutboundSelector.setLabel(getFlightLabelDeparture(selectedFlight));

        mission = getMissionFromFlight(getCurrentFlight());
        hideFlightSegment();
    }

    /**
     * Any split-segment choice is dropped in favour of the combined segment;
     * flightSegmentsSelector must exist here.
     */
    private void hideFlightSegment() {
        selectedFlightSegment = ScheduleReferenceEnum.COMBINED_ARRIVAL_DEPARTURE;
        flightSegmentsSelector.setSelectedColor(true);
        flightSegmentsSelector.setVisibility(View.GONE);
        findViewById(R.id.segment_separator).setVisibility(View.GONE);
    }

    /**
     * A different airline invalidates model, tail, flight, location, type and variant, and then
     * loads that airline's models; the same airline only refreshes the label.
     */
    protected void airlineSelected(int position) {
        boolean flag = selectedAirline != null && selectedAirline.equals(airlines.get(position));
        selectedAirline = airlines.get(position);
        airlineSelector.setSelectedColor(true);
        airlineSelector.setLabel(selectedAirline.name);
        if (!flag) {
            locationSelector.setEnabled(false);
            airplaneModelSelector.setLoading(true);
            resetAirplaneModelSelector();
            resetTailNumberSelector();
            resetMissionTypesSelector();
            resetLocationSelector();
            locationSelector.setEnabled(false);
            resetFlightSelector();
            resetMissionTypesSelector();
            resetMissionVariantsSelector();
            mSubmitButton.setEnabled(false);
            getAircraftModelsByAirline(selectedAirline.getId(), true, null);
        }
    }

    private void resetMissionVariantsSelector() {
        selectedMissionVariant = null;
        findViewById(R.id.variantSeparator).setVisibility(View.VISIBLE);
        resetVariantsSelector();
    }

    /**
     * Resets the variant selector to its prompt and disables submit, since a variant may be
     * required again.
     */
    private void resetVariantsSelector() {
        missionVariantSelector.setVisibility(View.VISIBLE);
        missionVariantSelector.setEnabled(false);
        missionVariantSelector.setLabel(getString(R.string.accept_mission_variant));
        missionVariantSelector.setSelectedColor(false);
        mSubmitButton.setEnabled(false);
    }


    private void resetLocationSelector() {
        selectedLocation = null;
        locationSelector.setEnabled(true);
        locationSelector.setLabel(getString(R.string.accept_mission_location_label_text));
        locationSelector.setSelectedColor(false);
    }

    private void resetAirplaneModelSelector() {
        selectedAirplaneModel = null;
        airplaneModelSelector.setEnabled(false);
        airplaneModelSelector.setLabel(getString(R.string.create_mission_aircraft_model_label));
        airplaneModelSelector.setSelectedColor(false);
    }


    private void resetMissionTypesSelector() {
        selectedMissionType = null;
        missionTypeSelector.setEnabled(false);
        missionTypeSelector.setLabel(getString(R.string.create_accept_mission_mission_type_label));
        missionTypeSelector.setSelectedColor(false);
    }

    private void resetTailNumberSelector() {
        selectedTailNumber = null;
        tailNumberSelector.setEnabled(false);
        tailNumberSelector.setLabel(getString(R.string.create_accept_mission_aircraft_number_label));
        tailNumberSelector.setSelectedColor(false);
    }

    /**
     * The current UTC time in seconds is sent with the request; every outcome clears the model
     * loading indicator, directly or via updateAirplaneModelsDialog.
     */
    private void getAircraftModelsByAirline(int airlineId, boolean active, Integer jobId) {
        final long currentDate = DateUtil.currentDateToSeconds(TimeZone.getTimeZone("UTC"));
        ConfigurationServiceRetrofit
                .getInstance()
                .getApi()
                .getAirplaneModels(PreferencesHelper.getToken(this), airlineId, active, jobId, currentDate)
                .enqueue(new Callback<List<AirplaneModelCarrier>>() {
                    @Override
                    public void onResponse(Call<List<AirplaneModelCarrier>> call, Response<List<AirplaneModelCarrier>> response) {
                        if (!response.isSuccessful()) {
                            airplaneModelSelector.setLoading(false);
                            ErrorHandling.handleHttpsErrors(CreateMissionActivity.this, response);
                            return;
                        }

                        List<AirplaneModelCarrier> responseList = response.body();
                        if (responseList != null) {
                            airplaneModels = (ArrayList<AirplaneModelCarrier>) responseList;
                            updateAirplaneModelsDialog();
                        } else {
                            airplaneModelSelector.setLoading(false);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<AirplaneModelCarrier>> call, Throwable t) {
                        airplaneModelSelector.setLoading(false);
                        CyririoErrorHelper.logException(t);
                    }
                });

    }

	/**
	 * Item order here is arrival then departure, matching setSelectedFlightSegment, which maps
	 * position 0 to arrival and any other position to departure.
	 */
	protected void createFlightSegmentsDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setItems(createFlightSegments(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setSelectedFlightSegment(which);
            }
        });
        flightSegmentDialog = adb.create();
        flightSegmentsSelector.setEnabled(true);
        flightSegmentsSelector.setLoading(false);
        flightSegmentsSelector.setLabelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flightSegmentDialog.show();
            }
        });
    }

    /**
     * After the segment changes, type and variant defaults, location and mission types are
     * recomputed for it, then submit is revalidated.
     */
    public void setSelectedFlightSegment(int position) {
        if (position == 0) {
            selectedFlightSegment = ScheduleReferenceEnum.ARRIVAL;
        } else {
            selectedFlightSegment = ScheduleReferenceEnum.DEPARTURE;
        }
        flightSegmentsSelector.setLabel(getString(selectedFlightSegment.getStringSegmentRefCode()));
        flightSegmentsSelector.setSelectedColor(true);
        populateDataAfterFlightSelection();
        populateLocation();
        loadMissionTypes(getCurrentFlight());
        validateAndEnableSubmit();
    }

    private String[] createFlightSegments() {
        String[] segmentItems = {
                getString(ScheduleReferenceEnum.ARRIVAL.getStringSegmentRefCode()),
                getString(ScheduleReferenceEnum.DEPARTURE.getStringSegmentRefCode())};
        return segmentItems;
    }

	/**
	 * Shows the segment selector for split flights. When the flight has exactly one schedule
	 * reference, that reference's code is passed to setSelectedFlightSegment as a position and the
	 * selector is locked; with more than one, the user picks from the dialog. Unsplit or missing
	 * flights hide the selector.
	 */
	public void initFlightSegments() {
        flightSegmentsSelector.setLabel(getString(R.string.flight_segments_name));
        flightSegmentsSelector.setSelectedColor(false);
        flightSegmentsSelector.setVisibility(View.VISIBLE);
        findViewById(R.id.segment_separator).setVisibility(View.VISIBLE);
        flightSegmentsSelector.setIconResource(R.drawable.ic_segments);
        if (selectedFlight != null && selectedFlight.shouldSplitSegments()) {
            if (selectedFlight.getScheduleReferences().size() == 1 && selectedFlight.hasScheduleReference(ScheduleReferenceEnum.ARRIVAL.getCode())) {
                flightSegmentsSelector.setIconResource(R.drawable.ic_lock);
                setSelectedFlightSegment(ScheduleReferenceEnum.ARRIVAL.getCode());
                flightSegmentsSelector.setEnabled(false);
            }
            if (selectedFlight.getScheduleReferences().size() == 1 && selectedFlight.hasScheduleReference(ScheduleReferenceEnum.DEPARTURE.getCode())) {
                flightSegmentsSelector.setIconResource(R.drawable.ic_lock);
                setSelectedFlightSegment(ScheduleReferenceEnum.DEPARTURE.getCode());
                flightSegmentsSelector.setEnabled(false);
            }
            if (selectedFlight.getScheduleReferences().size() > 1) {
                createFlightSegmentsDialog();
            }
        } else {
            hideFlightSegment();
        }
    }

    /**
     * Supplies this screen's layout to the inherited setup, which provides the selector views used
     * throughout.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.mission_create_mission;
    }
}
