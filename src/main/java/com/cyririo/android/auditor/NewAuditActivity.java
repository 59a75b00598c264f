/*
 * Runs the screen where an auditor picks an airport, airline, aircraft model, tail number,
 * location, audited company, mission type and the inbound and outbound flights, then asks the
 * server to create or find and start an audit. Choices cascade: each selection resets the fields
 * that depend on it and starts asynchronous requests whose callbacks rebuild the AlertDialog
 * pick-lists and may pre-select values from the last performed audit or from a chosen flight. All
 * state lives in the activity's selected* fields and backing lists, and each dialog's click
 * handler indexes into its list, so a dialog must be rebuilt whenever its list is replaced. After
 * each change validateAndEnableSubmit re-checks the selectors, and the submit button sends a
 * NewAuditRequest whose answer either opens the audit screen or shows a start-audit dialog.
 */
package com.cyririo.android.auditor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.controller.GlobalAuditService;
import com.cyririo.android.auditor.controller.StartAuditController;
import com.cyririo.android.auditor.model.CustomFlight;
import com.cyririo.android.auditor.model.FlightWithDepartureRequest;
import com.cyririo.android.auditor.model.LastAuditInformation;
import com.cyririo.android.auditor.model.MissionAudit;
import com.cyririo.android.auditor.model.NewAuditRequest;
import com.cyririo.android.auditor.model.SharedAirportLocation;
import com.cyririo.android.auditor.view.DatePickerFragment;
import com.cyririo.android.cache.model.AppearanceSettings;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.RetrofitRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.MissionOtherSelector;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.UserJob;
import com.cyririo.android.missions.model.AirplaneModel;
import com.cyririo.android.missions.model.AirplaneModelCarrier;
import com.cyririo.android.missions.model.AirplaneTailNumber;
import com.cyririo.android.missions.model.FlightAtAirport;
import com.cyririo.android.missions.model.FlightMissionInfo;
import com.cyririo.android.missions.model.ScheduleReferenceEnum;
import com.cyririo.android.missions.model.SimpleAirplaneTailNumber;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.retrofitservices.AuditServiceRetrofit;
import com.cyririo.android.retrofitservices.CompanyServiceRetrofit;
import com.cyririo.android.retrofitservices.ConfigurationServiceRetrofit;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.MissionServiceRetrofit;
import com.cyririo.android.retrofitservices.UserServiceRetrofit;
import com.cyririo.android.server.ConfigurationService;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.server.UserService;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.talk.model.UserCompany;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.DialogUtil;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.KeyboardUtil;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.ResizableDrawableButton;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every selection is kept in a field and every pick-list in an AlertDialog field. Retrofit
 * callbacks on Android run on the main thread, so they update these fields and views directly
 * without synchronisation.
 */
public class NewAuditActivity extends NotificationActionBarActivity {

    private static final String TAG = NewAuditActivity.class.getName();

    /**
     * Placeholder shown inside a flight label when the flight number or the time is missing.
     */
    private static final String NOT_A_VALUE = "NA";

    @InjectView(R.id.airportSelector)
    protected MissionOtherSelector airportSelector;
    @InjectView(R.id.locationSelector)
    protected MissionOtherSelector locationSelector;
    @InjectView(R.id.companySelector)
    protected MissionOtherSelector companySelector;
    @InjectView(R.id.airlineSelector)
    protected MissionOtherSelector airlineSelector;
    @InjectView(R.id.airplaneModelSelector)
    protected MissionOtherSelector airplaneModelSelector;
    @InjectView(R.id.missionTypeSelector)
    protected MissionOtherSelector missionTypeSelector;
    @InjectView(R.id.inboundflightSelector)
    protected MissionOtherSelector inboundFlightSelector;
    @InjectView(R.id.outboundflightSelector)
    protected MissionOtherSelector outboundFlightSelector;
    @InjectView(R.id.tailNumberSelector)
    protected MissionOtherSelector tailNumberSelector;
    @InjectView(R.id.createAuditBtn)
    protected ResizableDrawableButton submitAuditButton;
    @InjectView(R.id.auditType)
    protected MissionOtherSelector auditType;
    @InjectView(R.id.inboundSourceFlightSelector)
    protected MissionOtherSelector inboundSourceFlightSelector;
    @InjectView(R.id.outboundSourceFlightSelector)
    protected MissionOtherSelector outboundDestinationFlightSelector;
    @InjectView(R.id.inboundFlightOtherProperties)
    protected LinearLayout inboundManualFlightProperties;
    @InjectView(R.id.outboundFlightOtherProperties)
    protected LinearLayout outboundManualFlightProperties;
    @InjectView(R.id.divider_arrival)
    protected View arrivalFlightsDividerView;
    @InjectView(R.id.divider_departure)
    protected View departureFlightsDividerView;
    @InjectView(R.id.arrivalDateSelector)
    protected MissionOtherSelector arrivalDateSelector;
    @InjectView(R.id.departureDateSelector)
    protected MissionOtherSelector departureDateSelector;

    /**
     * EditTexts found inside the inbound and outbound manual-flight layouts. They are read by
     * createCustomFlight and by the manual-flight validators.
     */
    private EditText inboundManualFlightNumber;
    private EditText outboundManualFlightNumber;
    /**
     * Airports chosen from the full airport list for a manual inbound source or outbound
     * destination. They are set only by airportSourceSelected.
     */
    private Airport inboundManualAirport;
    private Airport outboundManualAirport;
    /**
     * Right id whose presence on the current job marks the user as a restricted auditor. It is
     * compared in setIsRestrictedAuditor.
     */
    private static final int RESTRICTED_AUDITOR_ID = 8192;
    /**
     * Bundle keys under which showTimePickerDialog passes an initial time in milliseconds to
     * DatePickerFragment.
     */
    public static final String ARRIVAL_DATE = "ArrivalDate";
    public static final String DEPARTURE_DATE = "DepartureDate";
    private AlertDialog inBoundFlightModelDialog;
    private AlertDialog outBoundFlightModelDialog;
    /**
     * Times picked for manual flights. They are written by onEvent, set back to null by the
     * reset*FlightProperties methods, and sent as epoch seconds by createCustomFlight.
     */
    private Date arrivalDateCustomFlight;
    private Date departureDateCustomFlight;
    private AlertDialog fullInboundAirportDialog;
    private AlertDialog fullOutboundAirportDialog;
    /**
     * Label format for picked manual dates: full month name, two-digit day, four-digit year and
     * 24-hour time.
     */
    private static final String DATE_TIME_FORMAT = "MMMM dd, yyyy HH:mm";

    /**
     * Divisor that turns Date milliseconds into epoch seconds. For example, 5,500 ms / 1000 = 5 s,
     * because integer division drops the remainder.
     */
    private static final long ONE_SECOND = 1000L;
    /**
     * Records which date selector opened the picker, so that onEvent knows whether to write the
     * arrival or the departure time.
     */
    private boolean isArrivalSelected;
    private static final String TIME_FORMAT = "HH:mm";
    private static final String GMT = "GMT";
    /**
     * 3,600,000 ms. getCurrentTimezoneOffset divides a zone offset by this to get whole hours.
     */
    private static final int ONE_HOUR = 1000 * 60 * 60;
    /**
     * 24 * 60 = 1440. loadFlightsList passes this value twice to FlightWithDepartureRequest.
     */
    private static final int DAY_IN_MINUTES = 24 * 60;

    /**
     * Location name that populateDataAfterFlightSelection treats as no location; the comparison
     * ignores case.
     */
    protected static final String UNASSIGNED = "UNASSIGNED";

    private ArrayList<UserCompany> companies;
    private ArrayList<Airline> airlines;
    private ArrayList<AirplaneModelCarrier> airplaneModels;
    /**
     * Start as empty lists, so that tail filtering and resetFlightsList work before
     * loadFlightsList has answered. loadFlightsList replaces them with fresh lists on every call.
     */
    private List<FlightAtAirport> inBoundFlights = new ArrayList<FlightAtAirport>();
    private List<FlightAtAirport> outBoundFlights = new ArrayList<FlightAtAirport>();
    private ArrayList<SharedAirportLocation> locations;
    private ArrayList<MissionType> missionTypes;
    private AlertDialog locationDialog;
    private AlertDialog companyDialog;
    private AlertDialog airportDialog;
    private AlertDialog airplaneModelDialog;
    private AlertDialog missionTypeDialog;
    protected AlertDialog airlineDialog;
    private AlertDialog tailNumberDialog;
    /**
     * When non-null, createCustomFlight sends this flight's ids and times. Null means the flight
     * is unknown or was entered manually.
     */
    private FlightAtAirport selectedFlight;
    private MissionType selectedMissionType;
    private Airline selectedAirline;
    private AirplaneModel selectedAirplaneModel;
    private UserCompany selectedCompany;
    private SharedAirportLocation selectedLocation;
    private AirplaneTailNumber selectedAirplaneTailNumber;
    private Airport selectedAirport;
    /**
     * Owns the start-audit dialog shown after submit; onStop asks it to dismiss that dialog.
     */
    private StartAuditController controller;
    private ProgressDialog progressDialog;
    /**
     * Every airport, used only by the manual source and destination dialogs.
     * createFullAirportDialog casts it to ArrayList.
     */
    private List<Airport> fullAirportList;
    private ArrayList<Airport> restrictedAirportList;
    /**
     * Result of getLastPerformedAudit. It supplies pre-selections for the model, the company and,
     * as a last fallback, the mission type.
     */
    private LastAuditInformation lastPerformedAudit;
    /**
     * Decided once in onCreate. It chooses between the restricted airport list and the user's
     * airports everywhere an airport index is used.
     */
    private boolean isRestrictedAuditor;
    private ArrayList<AirplaneTailNumber> tailNumbers;

    /**
     * The order of these calls matters. ButterKnife must inject the views before anything touches
     * them. setIsRestrictedAuditor must run before initDropDowns, which reads the flag to
     * pre-select the account airport. setEnbleStateofFields runs after initDropDowns so that its
     * disabled and loading states win. Restricted auditors first load their airport list, and its
     * callback loads locations; other users load locations at once for the airport set in
     * initDropDowns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auditor_new_audit);
        ButterKnife.inject(this);
        initFlightManualNumber();
        initCustomActionBar();
        handleNavigationListener();
        setActivityTitle();
        // Created here, before initSubmitButton wires the submit click, and later used by onStop.
        controller = new StartAuditController();
        initSubmitButton();
        setIsRestrictedAuditor();
        initDropDowns();
        setEnbleStateofFields();
        loadAirlines();
        loadFullAirportList();

        // For restricted auditors selectedAirport is still null at this point, so loadLocations
        // would return without a request; their locations load from the restricted-airport
        // callback instead.
        if (isRestrictedAuditor) {
            loadRestrictedAirports();
        } else {
            loadLocations(true);
        }
    }

    /**
     * Both EditTexts share the id editTextOther, so each lookup is scoped to its own container
     * layout. One watcher serves both fields and re-validates the form on every edit, so typing or
     * clearing a manual flight number toggles the submit button.
     */
    private void initFlightManualNumber() {
        inboundManualFlightNumber = (EditText) inboundManualFlightProperties
                .findViewById(R.id.editTextOther);
        outboundManualFlightNumber = (EditText) outboundManualFlightProperties
                .findViewById(R.id.editTextOther);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                validateAndEnableSubmit();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after the change is applied, so the validator sees the new text length.
                validateAndEnableSubmit();
            }
        };
        inboundManualFlightNumber.addTextChangedListener(textWatcher);
        inboundManualFlightNumber.setHint(getString(R.string.create_mission_inbound_flight));
        outboundManualFlightNumber.setHint(getString(R.string.create_mission_outbound_flight));
        outboundManualFlightNumber.addTextChangedListener(textWatcher);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the application's current activity on every resume, including a
        // return from the audit screen.
        CyriRioApplication.getInstance().setCurrentActivity(this);
    }

    /**
     * Walks the job list stored in the database. For the job whose id matches the current job id
     * in preferences, it scans that job's rights for RESTRICTED_AUDITOR_ID. The flag is only ever
     * set to true here, so it stays false when no job or right matches or when reading the
     * database throws, in which case the exception is only logged.
     */
    private void setIsRestrictedAuditor() {

        try {
            ArrayList<UserJob> userJobs = UserService.getInstance().getUserJobsFromDb();
            for (int i = 0; i < userJobs.size(); i++) {
                if (userJobs.get(i).getJob().getId() == PreferencesHelper.getCurrentJobId(this)) {
                    for (int y = 0; y < userJobs.get(i).getRights().size(); y++) {
                        if (userJobs.get(i).getRights().get(y).getId() == RESTRICTED_AUDITOR_ID) {
                            isRestrictedAuditor = true;
                        }
                    }
                }
            }
        } catch (AsyncRequestException e) {
            CyririoErrorHelper.logException("RestrictedAuditor", e);
        }
    }

    private void handleNavigationListener() {
        // The toolbar's up arrow behaves exactly like the back key, including the jump to
        // WorkActivity in onBackPressed.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Fetches every airport for the manual source and destination pickers. Without a network it
     * shows a toast and stops. While the request runs, both selectors show a loading state. On
     * success a null body becomes an empty list, and both dialogs are built from the result; an
     * HTTP error goes to the shared handler, and a network failure is only logged.
     */
    private void loadFullAirportList() {
        if (!CheckNetworkConnectivity.checkNow(this)) {
            handleNoWirelessConnection(this);
            return;
        }

        // Returns early only when a list has already been loaded and is empty. A null field (not
        // loaded yet) or a non-empty list goes on to request again.
        if (fullAirportList != null && fullAirportList.isEmpty()) {
            return;
        }


        setLoadingSourceAirports(true);

        ConfigurationServiceRetrofit.getInstance().getApi().
                getAirportFullList(PreferencesHelper.getToken(this)).
                enqueue(new Callback<List<Airport>>() {
                    public void onResponse(Call<List<Airport>> call,
                                           Response<List<Airport>> response) {
                        setLoadingSourceAirports(false);
                        if (response.isSuccessful()) {
                            if (response.body() == null) {
                                fullAirportList = new ArrayList<>();
                            } else {
                                fullAirportList = response.body();
                            }
                            // The label click listeners of the source and destination selectors
                            // exist only after this point. Until the list arrives, tapping those
                            // selectors opens nothing.
                            createFullAirportDialog(fullInboundAirportDialog, ScheduleReferenceEnum.ARRIVAL, inboundSourceFlightSelector);
                            createFullAirportDialog(fullOutboundAirportDialog, ScheduleReferenceEnum.DEPARTURE, outboundDestinationFlightSelector);
                        } else {
                            ErrorHandling.handleHttpsErrors(NewAuditActivity.this, response);
                        }
                    }

                    public void onFailure(Call<List<Airport>> call, Throwable t) {
                        setLoadingSourceAirports(false);
                        CyririoErrorHelper.logException("Network error?", t);
                    }
                });
    }

    /**
     * Both manual airport selectors share the one full-list request, so they show loading
     * together.
     */
    private void setLoadingSourceAirports(boolean loading) {
        inboundSourceFlightSelector.setLoading(loading);
        outboundDestinationFlightSelector.setLoading(loading);
    }

    /**
     * Asks the server which airline was used in the last audit for the current job at the account
     * airport. It stores that airline as selectedAirline and chains getLastPerformedAudit, which
     * reads selectedAirline's id and so must run only after this assignment. An empty body leaves
     * the airline and its dependent fields untouched.
     */
    private void getLastPerformedAuditAirline() {
        airlineSelector.setLoading(true);
        AuditServiceRetrofit.getInstance().getApi()
                .getAirlineFromLastPerformedAudit(PreferencesHelper.getToken(this),
                        PreferencesHelper.getCurrentJobId(this), UserAccountInfo.getInstance().getAirport().getId())
                .enqueue(new Callback<Airline>() {

                    @Override
                    public void onResponse(Call<Airline> call,
                                           Response<Airline> response) {
                        airlineSelector.setLoading(false);
                        // The airline selector is enabled whenever a response arrives, whatever
                        // its status.
                        airlineSelector.setEnabled(true);
                        if (response.isSuccessful()) {

                            if (response.body() == null) {
                                return;
                            }
                            selectedAirline = response.body();
                            getLastPerformedAudit();
                        } else {
                            ErrorHandling.handleHttpsErrors(NewAuditActivity.this, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<Airline> call, Throwable t) {
                        airlineSelector.setLoading(false);
                        CyririoErrorHelper.logException(t);
                    }
                });
    }

    /**
     * Loads the last audit for the chosen airline at the account airport. setSelectedAirline runs
     * first: it shows the airline and reloads flights, models and companies. Then the model from
     * the last audit's tail, if any, is pre-selected.
     */
    private void getLastPerformedAudit() {
        AuditServiceRetrofit.getInstance().getApi()
                .getLastPerformedAudit(PreferencesHelper.getToken(this),
                        PreferencesHelper.getCurrentJobId(this), selectedAirline.getId(),
                        UserAccountInfo.getInstance().getAirport().getId())
                .enqueue(new Callback<LastAuditInformation>() {

                    @Override
                    public void onResponse(Call<LastAuditInformation> call,
                                           Response<LastAuditInformation> response) {

                        if (response.isSuccessful()) {
                            lastPerformedAudit = response.body();
                            if (lastPerformedAudit == null) {
                                return;
                            }
                            setSelectedAirline();
                            if (lastPerformedAudit.getTailNumber() != null) {
                                // Assigned after setSelectedAirline because that call clears
                                // selectedAirplaneModel. Assigned earlier, the model would be
                                // wiped before setSelectedAirplaneModel reads it.
                                selectedAirplaneModel = lastPerformedAudit.getTailNumber()
                                        .getModel();
                                setSelectedAirplaneModel();
                            }
                        } else {
                            ErrorHandling.handleHttpsErrors(NewAuditActivity.this, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<LastAuditInformation> call, Throwable t) {
                        CyririoErrorHelper.logException(t);
                    }
                });
    }

    /**
     * Loads the airline list on start. On success it builds the airline dialog before asking for
     * the last audit's airline, so the pick-list exists by the time a pre-selection arrives. An
     * empty body returns after clearing the loading state, and no dialog is built.
     */
    private void loadAirlines() {
        if (!CheckNetworkConnectivity.checkNow(this)) {
            handleNoWirelessConnection(this);
            return;
        }
        CompanyServiceRetrofit.getInstance().getApi()
                .loadAirlines(PreferencesHelper.getToken(this))
                .enqueue(new Callback<ArrayList<Airline>>() {

                    @Override
                    public void onResponse(Call<ArrayList<Airline>> call,
                                           Response<ArrayList<Airline>> response) {
                        airlineSelector.setLoading(false);
                        airlineSelector.setEnabled(true);
                        if (response.isSuccessful()) {
                            if (response.body() == null) {
                                return;
                            }
                            airlines = response.body();
                            initAirlinesDialog();
                            getLastPerformedAuditAirline();
                        } else {
                            ErrorHandling.handleHttpsErrors(NewAuditActivity.this, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<Airline>> call, Throwable t) {
                        CyririoErrorHelper.logException("InternetConnectionError?", t);
                    }
                });
    }

    /**
     * Item positions match the airlines list one to one, because airlineSelected indexes airlines
     * with the clicked position. Replacing airlines without rebuilding this dialog would make
     * clicks pick the wrong entry.
     */
    private void initAirlinesDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(createAirlineDialogItems(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        airlineSelected(which);
                        validateAndEnableSubmit();
                    }
                }
                );

        airlineDialog = builder.create();
        airlineSelector.setLabelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                airlineDialog.show();
            }
        });
    }

    /**
     * Shared no-network handling: the message is logged and the generic server-error text is shown
     * as a long toast.
     */
    private void handleNoWirelessConnection(Context context) {
        CyririoErrorHelper.logMessage("No wireless connection");
        Toast.makeText(context, context.getString(R.string.server_error),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Loads the shared locations for selectedAirport and returns silently when no airport is
     * chosen yet. On the first load the selector is enabled and its dialog and click listener are
     * created. On later loads updateLocationsDialogue only rebuilds the dialog, keeping the
     * listener set by createLocationDialog. A null body only clears the loading state.
     */
    private void loadLocations(final boolean firstLoad) {
        if (!CheckNetworkConnectivity.checkNow(this)) {
            handleNoWirelessConnection(this);
            return;
        }

        if (selectedAirport == null) {
            return;
        }

        ConfigurationServiceRetrofit
                .getInstance()
                .getApi()
                .loadSharedLocations(PreferencesHelper.getToken(this), selectedAirport.getId(), true)
                .enqueue(new Callback<ArrayList<SharedAirportLocation>>() {

                    @Override
                    public void onResponse(Call<ArrayList<SharedAirportLocation>> call,
                                           Response<ArrayList<SharedAirportLocation>> response) {
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                locations = response.body();
                                if (firstLoad) {
                                    locationSelector.setLoading(false);
                                    locationSelector.setEnabled(true);
                                    createLocationDialog();
                                } else {
                                    updateLocationsDialogue();
                                }
                            }
                            locationSelector.setLoading(false);
                        } else {
                            ErrorHandling.handleHttpsErrors(NewAuditActivity.this, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<SharedAirportLocation>> call, Throwable t) {
                        CyririoErrorHelper.logException("LoadLocations", t);
                    }
                });
    }

    /**
     * Puts the airline and location selectors into a loading state and disables every selector
     * whose data comes from a later request. Each one is enabled again in the callback that fills
     * its list.
     */
    private void setEnbleStateofFields() {
        airlineSelector.setLoading(true);
        locationSelector.setLoading(true);
        airlineSelector.setEnabled(false);
        airplaneModelSelector.setEnabled(false);
        locationSelector.setEnabled(false);
        missionTypeSelector.setEnabled(false);
        companySelector.setEnabled(false);
    }

    private void setActivityTitle() {
        ((TextView) findViewById(R.id.action_bar_title)).setText(R.string.new_audit_header_text);
    }

    /**
     * The drawable is drawn as a square whose side is the icon size minus its padding; for
     * example, 48 px - 8 px gives a 40 px square at (0,0). The button starts disabled and is
     * enabled only by validateAndEnableSubmit.
     */
    private void initSubmitButton() {
        int iconSize = getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_size)
                - getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_padding);
        Rect iconBounds = new Rect(0, 0, iconSize, iconSize);
        submitAuditButton.setDrawableLeftSize(0, iconBounds);
        submitAuditButton.setEnabled(false);

        submitAuditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAirplaneAudit();
            }
        });
    }

    /**
     * Handles background-operation results. Only SetCurrentAirport is acted on: success reloads
     * the airport-dependent data, and failure just clears the airport selector's loading state.
     * Every other type is ignored.
     */
    @Override
    public void onBackgroundOperationComplete(Bundle extras) {
        super.onBackgroundOperationComplete(extras);
        BackgroundOperationService.BackgroundOperationType type = (BackgroundOperationService.BackgroundOperationType) extras
                .get(BackgroundOperationService.EXTRA_OPERATION_TYPE);
        boolean success = extras.getBoolean(BackgroundOperationService.EXTRA_RESULT);

        switch (type) {
            case SetCurrentAirport:
                if (success) {
                    currentAirportUpdated();
                } else {
                    failedToUpdateCurrentAirport();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the flight part of the request, checking cases in this order. A chosen flight wins
     * and sends its ids, numbers and dates. If both sides show "other", both manual flights are
     * sent. If only one side shows "other", just that manual flight is sent, with its
     * ScheduleReferenceEnum. Otherwise the result is null, meaning the flight is unknown. Manual
     * times are sent as epoch-second strings; for example, a Date of 5,500 ms becomes "5".
     */
    private CustomFlight createCustomFlight() {

        if (selectedFlight != null) {

            // Airport ids become null when the flight has no arrival or departure airport, so the
            // request carries null instead of failing.
            Integer arrivalAirportId = selectedFlight.getArivalAirport() == null
                    ? null
                    : selectedFlight.getArivalAirport().getId();
            Integer departureAirportId = selectedFlight.getDepartureAirport() == null
                    ? null
                    : selectedFlight.getDepartureAirport().getId();

            return new CustomFlight(selectedFlight.getFlightId(),
                    selectedFlight.getArivalFlightNumber(),
                    selectedFlight.getArivalDate(),
                    arrivalAirportId,
                    selectedFlight.getFlightNumber(),
                    selectedFlight.getDepartureDate(),
                    departureAirportId);
        } else if (inboundFlightSelector.getLabel().equals(getString(R.string.other))
                && outboundFlightSelector.getLabel().equals(getString(R.string.other))) {
            return new CustomFlight(inboundManualFlightNumber.getText().toString(),
                    String.valueOf(arrivalDateCustomFlight.getTime() / ONE_SECOND),
                    inboundManualAirport.getId(),
                    outboundManualFlightNumber.getText().toString(),
                    String.valueOf(departureDateCustomFlight.getTime() / ONE_SECOND),
                    outboundManualAirport.getId()
            );
        } else if (inboundFlightSelector.getLabel().equals(getString(R.string.other))) {
            return new CustomFlight(inboundManualFlightNumber.getText().toString(),
                    String.valueOf(arrivalDateCustomFlight.getTime() / ONE_SECOND),
                    inboundManualAirport.getId(), ScheduleReferenceEnum.ARRIVAL);
        } else if (outboundFlightSelector.getLabel().equals(getString(R.string.other))) {
            return new CustomFlight(outboundManualFlightNumber.getText().toString(),
                    String.valueOf(departureDateCustomFlight.getTime() / ONE_SECOND),
                    outboundManualAirport.getId(), ScheduleReferenceEnum.DEPARTURE);
        }
        return null;
    }


    /**
     * Checks the network, then disables the button and shows a progress dialog so the request
     * cannot be submitted twice while it runs. The request combines createCustomFlight with the
     * ids of the selected location, mission type, company, tail number and airline. The submit
     * button is enabled only after validateAndEnableSubmit has found all those selectors set.
     */
    private void createAirplaneAudit() {

        if (!CheckNetworkConnectivity.checkNow(this)) {
            CyririoErrorHelper.logMessage("No wireless connection");
            Toast.makeText(this, getString(R.string.server_error),
                    Toast.LENGTH_LONG).show();
            return;
        }

        submitAuditButton.setEnabled(false);
        progressDialog = DialogUtil.showProgress(this, getString(R.string.audit_create_preparing_message));

        AuditServiceRetrofit
                .getInstance()
                .getApi()
                .createOrSearchAndStartAudit(PreferencesHelper.getToken(this),
                        PreferencesHelper.getCurrentJobId(this),
                        new NewAuditRequest(createCustomFlight(), 0,
                                selectedLocation.getAirportLocation().getId(),
                                selectedMissionType.getId(), selectedCompany.getId(),
                                selectedAirplaneTailNumber.getId(), selectedAirline.getId()
                        ))
                .enqueue(new Callback<MissionAudit>() {

                    @Override
                    public void onResponse(Call<MissionAudit> call, Response<MissionAudit> response) {
                        // Both the success and failure paths re-enable submit and dismiss the
                        // progress dialog, so the form stays usable after any outcome.
                        submitAuditButton.setEnabled(true);
                        DialogUtil.dismissSafely(progressDialog);
                        // Connectivity is checked again after the response. When offline, a toast
                        // is shown and the response is dropped without being inspected.
                        if (!CheckNetworkConnectivity.checkNow(NewAuditActivity.this)) {
                            Toast.makeText(NewAuditActivity.this, R.string.error_no_connection, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (response.isSuccessful()) {
                            MissionAudit audit = response.body();
                            // The audit is stored globally even when the body is null. With a null
                            // body nothing else happens.
                            GlobalAuditService.getInstance().setAudit(audit);
                            if (audit != null) {
                                GlobalAuditService.getInstance().setAudit(audit);
                                // A not-started audit, or one with no processes or no locations,
                                // goes through the start-audit dialog first. Any other audit opens
                                // AuditMainActivity directly.
                                if (audit.getStatus().equalsIgnoreCase(MissionAudit.NOT_STARTED) ||
                                        audit.getProcesses() == null ||
                                        audit.getProcesses().isEmpty() ||
                                        audit.getLocations() == null ||
                                        audit.getLocations().isEmpty()) {
                                    controller.displayStartAuditDialog(NewAuditActivity.this);
                                } else {
                                    Intent intent = new Intent(NewAuditActivity.this, AuditMainActivity.class);
                                    startActivity(intent);
                                }
                            }
                        } else {
                            handleCreateAuditFailure(response);
                        }
                    }

                    @Override
                    public void onFailure(Call<MissionAudit> call, Throwable t) {
                        submitAuditButton.setEnabled(true);
                        DialogUtil.dismissSafely(progressDialog);
                        CyririoErrorHelper.logException("Create or search audit - network error?", t);
                    }
                });
    }

    /**
     * A 409 response carries a JSON error body, which Gson parses into RetrofitRequestException;
     * its code is then mapped by ServerErrorCodes. ClientError uses the helper's toast.
     * InvalidValue shows the server's own message. TeamMissionInvalid shows a generic error and
     * closes this screen. Anything else goes to the shared error handler. All other HTTP codes use
     * the common handler, and an IOException while reading the body is only logged.
     */
    private void handleCreateAuditFailure(Response<MissionAudit> response) {
        if (response.code() == 409) {
            try {
                String asString = response.errorBody().string().toString();
                Gson gson = new Gson();
                RetrofitRequestException error = gson.fromJson(asString, RetrofitRequestException.class);

                switch (ServerErrorCodes.parseError(error.getErrorCode())) {
                    case ClientError:
                        CyririoErrorHelper.logRetrofitRequestExceptionAndDisplayToast(error, this);
                        break;
                    case InvalidValue:
                        Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
                        break;
                    case TeamMissionInvalid:
                        CyririoErrorHelper.logExceptionAndDisplayToast(error, this,
                                getString(R.string.error_unknown_title), getString(R.string.error_unknown),
                                Toast.LENGTH_SHORT);

                        finish();
                        break;
                    default:
                        CyririoErrorHelper.handleError(this, new AsyncRequestException(error));
                        break;
                }
            } catch (IOException e) {
                CyririoErrorHelper.logException(TAG + " Server custom error ", e);
            }
        } else {
            ErrorHandling.handleHttpsErrors(this, response);
        }
    }

    /**
     * Sets placeholder labels and icons. A non-restricted user starts with the account airport
     * selected and gets an airport dialog built from the user's airports at once. A restricted
     * user keeps the generic airport label until loadRestrictedAirports answers. The mission type,
     * tail number and company listeners check for null because those dialogs are built only after
     * later requests return.
     */
    private void initDropDowns() {
        tailNumberSelector.setEnabled(false);
        airplaneModelSelector.setEnabled(false);

        missionTypeSelector.setLabel(getString(R.string.create_mission_mission_type_label));
        locationSelector.setLabel(getString(R.string.create_mission_location_label));
        airlineSelector.setLabel(getString(R.string.create_mission_airline_label));
        airplaneModelSelector.setLabel(getString(R.string.create_mission_aircraft_model_label));
        inboundFlightSelector.setLabel(getString(R.string.create_mission_inbound_flight));
        outboundFlightSelector.setLabel(getString(R.string.create_mission_outbound_flight));
        tailNumberSelector.setLabel(getString(R.string.create_mission_aircraft_number_label));
        airportSelector.setLabel(getString(R.string.airport));

        if (!isRestrictedAuditor) {
            selectedAirport = UserAccountInfo.getInstance().getAirport();
            airportSelector.setLabel(selectedAirport.getCode());
            airportSelector.setSelectedColor(true);
            airportSelector.setEnabled(true);

            createAirportDialog();
        }

        companySelector.setLabel(getString(R.string.company_audited));

        missionTypeSelector.setIconResource(R.drawable.mission_type_icon);
        locationSelector.setIconResource(R.drawable.location_icon);
        airlineSelector.setIconResource(R.drawable.airline_icon);
        airplaneModelSelector.setIconResource(R.drawable.aircraft_icon);
        airplaneModelSelector.setIconResource(R.drawable.aircraft_icon);
        inboundFlightSelector.setIconResource(R.drawable.mission_type_icon);
        outboundFlightSelector.setIconResource(R.drawable.mission_type_icon);
        tailNumberSelector.setIconResource(R.drawable.aircraft_icon);
        airportSelector.setIconResource(R.drawable.airport_icon);
        companySelector.setIconResource(R.drawable.audit_company_icon);

        airplaneModelSelector.setLabelClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                airplaneModelDialog.show();
            }
        });
        locationSelector.setLabelClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                locationDialog.show();
            }
        });
        missionTypeSelector.setLabelClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (missionTypeDialog != null) {
                    missionTypeDialog.show();
                }
            }
        });
        tailNumberSelector.setLabelClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (tailNumberDialog != null) {
                    tailNumberDialog.show();
                }
            }
        });
        companySelector.setLabelClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (companyDialog != null) {
                    companyDialog.show();
                }
            }
        });
        initArrivalDateTime();
        initDepartureDateTime();
    }

    /**
     * Replaces the location click listener set in initDropDowns. When the selector is disabled,
     * tapping shows a short hint toast instead of the dialog. Clicked positions index the
     * locations list as it was when this dialog was built.
     */
    private void createLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(createLocationDialogItems(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        locationSelected(locations.get(which));
                        validateAndEnableSubmit();
                    }
                }
                );

        locationDialog = builder.create();
        locationSelector.setLabelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (locationSelector.isEnabled()) {
                    locationDialog.show();
                } else {
                    Toast.makeText(NewAuditActivity.this, "Please select the airline",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Uses the same list choice as airportSelected: the restricted list for restricted auditors,
     * otherwise the user's airports. That keeps each clicked position pointing at the same airport
     * in both places.
     */
    private void createAirportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(
                createAirportDialogItems(isRestrictedAuditor ?
                        restrictedAirportList : GlobalUserService.getInstance().getAirports()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        airportSelected(i);
                        validateAndEnableSubmit();
                    }
                }
        );

        airportDialog = builder.create();
        airportSelector.setLabelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                airportDialog.show();
            }
        });
    }

    /**
     * Serves both manual airport selectors. sre decides whether a pick sets the inbound source or
     * the outbound destination. The dialog is captured in a final local, so each selector keeps
     * its own dialog.
     */
    private void createFullAirportDialog(AlertDialog dialogFlight, final ScheduleReferenceEnum sre,
                                         final MissionOtherSelector flightSelector) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(
                createAirportDialogItems((ArrayList<Airport>) fullAirportList),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        airportSourceSelected(i, sre);
                        validateAndEnableSubmit();
                    }
                }
        );

        final AlertDialog finalAlertDialog = builder.create();
        flightSelector.setLabelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalAlertDialog.show();
            }
        });
    }

    /**
     * Produces airport codes in list order, so each item position equals the list index. A null
     * list gives an empty array and so a dialog with no items.
     */
    private String[] createAirportDialogItems(ArrayList<Airport> airportsArrayList) {
        if (airportsArrayList == null) {
            return new String[0];
        }
        String[] items = new String[airportsArrayList.size()];
        for (int i = 0; i < airportsArrayList.size(); i++) {
            items[i] = airportsArrayList.get(i).getCode();
        }
        return items;
    }

    /**
     * Enables the mission-type selector only when at least one type exists. The dialog is rebuilt
     * on every call, so clicks index the current missionTypes list.
     */
    private void updateMissionTypeDialogue() {
        if (!missionTypes.isEmpty()) {
            missionTypeSelector.setEnabled(true);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(createMissionTypeDialogItems(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSelectedMissionType(missionTypes.get(which));
                        validateAndEnableSubmit();
                    }
                }
                );

        missionTypeDialog = builder.create();
    }

    /**
     * Rebuilt after each companies load. Clicks index the companies list that was stored just
     * before this call.
     */
    private void updateCompaniesDialogue() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(createCompanyDialogItems(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSelectedCompany(companies.get(which));
                        validateAndEnableSubmit();
                    }
                }
                );

        companyDialog = builder.create();
    }

    /**
     * Linear search by exact, case-sensitive name. It returns false for an empty list.
     */
    private boolean containsCompany(String companyName) {
        for (int i = 0; i < companies.size(); i++) {
            if (companies.get(i).getName().equals(companyName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like the other item builders, it keeps label i aligned with list entry i, which every dialog
     * click handler relies on.
     */
    private CharSequence[] createMissionTypeDialogItems() {
        String[] items = new String[missionTypes.size()];
        for (int i = 0; i < missionTypes.size(); i++) {
            items[i] = missionTypes.get(i).name;
        }

        return items;
    }

    private CharSequence[] createLocationDialogItems() {
        String[] items = new String[locations.size()];
        for (int i = 0; i < locations.size(); i++) {
            items[i] = locations.get(i).getAirportLocation().getName();
        }

        return items;
    }

    /**
     * Rebuilt after each model load. Clicks are passed to airplaneModelSelected, which indexes
     * airplaneModels.
     */
    private void updateAirplaneModelDialogue() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(createAirplaneModelDialogItems(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        airplaneModelSelected(which);
                        validateAndEnableSubmit();
                    }
                }
                );

        airplaneModelDialog = builder.create();
    }

    /**
     * Used after the first load. It rebuilds the dialog and enables the selector; the click
     * listener from createLocationDialog shows whichever dialog is current.
     */
    private void updateLocationsDialogue() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(createLocationDialogItems(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        locationSelected(locations.get(which));
                        validateAndEnableSubmit();
                    }
                }
                );

        locationDialog = builder.create();
        locationSelector.setEnabled(true);
    }

    /**
     * Item i is the code of the model at index i of airplaneModels.
     */
    private String[] createAirplaneModelDialogItems() {
        String[] items = new String[airplaneModels.size()];
        for (int i = 0; i < airplaneModels.size(); i++) {
            items[i] = airplaneModels.get(i).getCode();
        }

        return items;
    }

    private String[] createAirlineDialogItems() {
        String[] items = new String[airlines.size()];
        for (int i = 0; i < airlines.size(); i++) {
            items[i] = airlines.get(i).name;
        }

        return items;
    }

    /**
     * tailNumbers must already hold the unwrapped entries from createTailNumbersDialog before this
     * runs.
     */
    private String[] createTailNumberDialogItems() {
        String[] items = new String[tailNumbers.size()];
        for (int i = 0; i < tailNumbers.size(); i++) {
            items[i] = tailNumbers.get(i).getCode();
        }

        return items;
    }

    private String[] createCompanyDialogItems() {
        String[] items = new String[companies.size()];
        for (int i = 0; i < companies.size(); i++) {
            items[i] = companies.get(i).getName();
        }

        return items;
    }

    /**
     * Only stores and displays the location. Callers run validateAndEnableSubmit themselves when
     * needed.
     */
    protected void locationSelected(SharedAirportLocation locationModel) {
        locationSelector.setSelectedColor(true);
        this.selectedLocation = locationModel;
        locationSelector.setLabel(this.selectedLocation.getAirportLocation().getName());
    }

    /**
     * Restricted auditors choose from a server list instead of their own airports. The airport
     * selector is disabled while loading. The location and airline loading states set in
     * setEnbleStateofFields are cleared here, because those lists wait for an airport.
     */
    private void loadRestrictedAirports() {
        if (!CheckNetworkConnectivity.checkNow(this)) {
            handleNoWirelessConnection(this);
            return;
        }

        airportSelector.setEnabled(false);
        airportSelector.setLoading(true);
        locationSelector.setLoading(false);
        airlineSelector.setLoading(false);

        UserServiceRetrofit
                .getInstance()
                .getApi()
                .loadRestrictedAirports(PreferencesHelper.getToken(this))
                .enqueue(new Callback<ArrayList<Airport>>() {

                    @Override
                    public void onResponse(Call<ArrayList<Airport>> call,
                                           Response<ArrayList<Airport>> response) {
                        airportSelector.setEnabled(true);
                        airportSelector.setLoading(false);

                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                restrictedAirportList = response.body();
                                // Sorted before the dialog is built, so the dialog order and the
                                // indexes that airportSelected uses refer to the same sorted list.
                                Collections.sort(restrictedAirportList, Airport.airportComparator);
                                for (int i = 0; i < restrictedAirportList.size(); i++) {
                                    // When the account's airport is in the restricted list, it
                                    // becomes the selection and its locations are loaded as a
                                    // first load.
                                    if (UserAccountInfo.getInstance().getAirport().getId() == restrictedAirportList
                                            .get(i).getId()) {
                                        selectedAirport = UserAccountInfo.getInstance().getAirport();
                                        airportSelected(i);
                                        loadLocations(true);
                                    }
                                }
                            }
                            // Built even when the body was null; with no list the dialog simply
                            // has no items.
                            createAirportDialog();
                        } else {
                            ErrorHandling.handleHttpsErrors(NewAuditActivity.this, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<Airport>> call, Throwable t) {
                        CyririoErrorHelper.logException("LoadRestrictedAirports", t);
                    }
                });

    }

    /**
     * position indexes the same list the airport dialog was built from. When the picked airport
     * differs from the account airport stored in preferences, a current-airport change is
     * requested through GlobalUserService, and the dependent data reloads once that change is
     * reported in onBackgroundOperationComplete.
     */
    private void airportSelected(int position) {
        Airport airport = null;

        if (isRestrictedAuditor) {
            if (restrictedAirportList != null) {
                airport = restrictedAirportList.get(position);
            }
        } else {
            if (GlobalUserService.getInstance() != null &&
                    GlobalUserService.getInstance().getAirports() != null) {
                airport = GlobalUserService.getInstance().getAirports().get(position);
            }
        }

        if (airport == null) {
            return;
        }

        if (PreferencesHelper.getUserAccountInfo(this).getAirport().getId() != airport.getId()) {
            GlobalUserService.getInstance().setCurrentAirport(airport);
        }

        // selectedAirport may still be null here. Picking the airport already
        // selected keeps every dependent selection; any other airport clears them all.
        if (selectedAirport != null && selectedAirport.equals(airport)) {
            return;
        }

        airportSelector.setLabel(airport.getCode());
        airportSelector.setSelectedColor(true);
        airportSelector.setEnabled(true);
        selectedAirport = airport;
        resetAllSections();
    }

    /**
     * position indexes fullAirportList, which this selector's dialog was built from. ARRIVAL sets
     * the inbound source; any other value sets the outbound destination. Validation runs here and
     * again in the dialog's click handler.
     */
    private void airportSourceSelected(int position, ScheduleReferenceEnum sre) {
        Airport airport = null;

        airport = fullAirportList.get(position);
        if (airport == null) {
            return;
        }

        if (sre == ScheduleReferenceEnum.ARRIVAL) {
            inboundSourceFlightSelector.setLabel(airport.getCode());
            inboundSourceFlightSelector.setSelectedColor(true);
            inboundSourceFlightSelector.setEnabled(true);
            inboundManualAirport = airport;
        } else {
            outboundDestinationFlightSelector.setLabel(airport.getCode());
            outboundDestinationFlightSelector.setSelectedColor(true);
            outboundDestinationFlightSelector.setEnabled(true);
            outboundManualAirport = airport;
        }
        validateAndEnableSubmit();
    }

    /**
     * Clears every choice that depends on the airport: flights, airline, location, tail, model,
     * company, mission type and manual flight fields. The loaded airline list is kept, so the
     * airline dialog still works.
     */
    private void resetAllSections() {
        resetFlightSelector();
        resetAirlineModelSelector();
        resetLocationSelector();
        resetTailNumberSelector();
        resetAirplaneModelSelector();
        resetCompanySelector();
        resetMissionTypeSelector();
        resetFlightProperties();
    }

    /**
     * Clears only the airline choice and its label; the airline list and dialog stay as they are.
     */
    private void resetAirlineModelSelector() {
        selectedAirline = null;
        airlineSelector.setLabel(getString(R.string.create_mission_airline_label));
        airlineSelector.setSelectedColor(false);
    }

    /**
     * Runs once the server has accepted the new current airport. The airport is read back from
     * UserAccountInfo, and the location, model, tail and company choices are cleared. Companies
     * reload at once if an airline is already chosen. The last-audit airline is fetched again, and
     * locations reload with firstLoad false, so their dialog is rebuilt rather than recreated.
     */
    private void currentAirportUpdated() {
        airportSelector.setLoading(false);

        selectedAirport = UserAccountInfo.getInstance().getAirport();
        airportSelector.setLabel(selectedAirport.getCode());
        resetLocationSelector();
        resetAirplaneModelSelector();
        resetTailNumberSelector();
        resetCompanySelector();

        if (selectedAirline != null) {
            getCompanies(selectedAirline.getId(), selectedAirport.getId());
        }

        getLastPerformedAuditAirline();

        locationSelector.setLoading(true);
        locationSelector.setLabel(getString(R.string.create_mission_location_label));

        loadLocations(false);
    }

    private void failedToUpdateCurrentAirport() {
        airportSelector.setLoading(false);
    }

    /**
     * Needs a chosen airline, because the tail-number request is keyed by airline id; without one
     * it does nothing. It shows the model, clears the flight and mission type, reloads flights
     * filtered by this model, and reloads tail numbers for the airline and model pair.
     */
    private void setSelectedAirplaneModel() {
        if (selectedAirline == null) {
            return;
        }

        airplaneModelSelector.setSelectedColor(true);
        airplaneModelSelector.setLabel(selectedAirplaneModel.getCode());
        resetFlightSelector();
        resetMissionTypeSelector();
        loadFlightsList();
        resetTailNumberSelector();
        tailNumberSelector.setLoading(true);
        // No base and no day window are given, and the tail numbers are asked for as single
        // carrier.
        loadTailNumbers(selectedAirline.getId(), selectedAirplaneModel.getId(), null, true, null);
    }

    /**
     * On a successful, non-null body it builds the tail dialog and enables the selector. The
     * loading state clears on any successful response, even one with no body.
     */
    protected void loadTailNumbers(int idAirline, int idAirplaneModel, Integer idBase,
                                   boolean singleCarrier, Integer days) {
        tailNumberSelector.setLoading(true);

        ConfigurationServiceRetrofit
                .getInstance()
                .getApi()
                .getAirplaneTailNumbers(PreferencesHelper.getToken(this), idAirline, idAirplaneModel,
                        idBase, singleCarrier, days)
                .enqueue(new Callback<List<SimpleAirplaneTailNumber>>() {

                    @Override
                    public void onResponse(Call<List<SimpleAirplaneTailNumber>> call,
                                           Response<List<SimpleAirplaneTailNumber>> response) {
                        if (response.isSuccessful()) {
                            if (response.body() != null) {
                                createTailNumbersDialog((ArrayList<SimpleAirplaneTailNumber>) response.body());
                                tailNumberSelector.setEnabled(true);
                            }
                            tailNumberSelector.setLoading(false);
                        } else {
                            ErrorHandling.handleHttpsErrors(NewAuditActivity.this, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<SimpleAirplaneTailNumber>> call, Throwable t) {
                        CyririoErrorHelper.logException("Error on get tail numbers request ", t);
                    }
                });
    }

    /**
     * Choosing the model already selected (by equals) does nothing, so the current tail number and
     * flights are not reset.
     */
    protected void airplaneModelSelected(int item) {
        boolean modelHasNotChanged = false;
        if (selectedAirplaneModel != null) {
            modelHasNotChanged = selectedAirplaneModel.equals(airplaneModels.get(item));
        }
        selectedAirplaneModel = airplaneModels.get(item);
        if (!modelHasNotChanged) {
            setSelectedAirplaneModel();
        }
    }

    /**
     * Requires selectedAirline, selectedCompany and selectedAirplaneTailNumber to be set, because
     * all three ids go into the request. When exactly one mission type comes back, it is selected
     * automatically and the form is re-validated. A null list is only logged.
     */
    private void getMissionTypes() {
        if (!CheckNetworkConnectivity.checkNow(this)) {
            CyririoErrorHelper.logMessage("No wireless connection");
            Toast.makeText(this, getString(R.string.server_error),
                    Toast.LENGTH_LONG).show();
            return;
        }
        missionTypeSelector.setLoading(true);
        AuditServiceRetrofit
                .getInstance()
                .getApi()
                .getMissionTypes(PreferencesHelper.getToken(this),
                        selectedAirline.id, selectedCompany.getId(),
                        selectedAirplaneTailNumber.getAirplaneId(),
                        PreferencesHelper.getCurrentJobId(this))
                .enqueue(
                        new Callback<ArrayList<MissionType>>() {

                            @Override
                            public void onResponse(
                                    Call<ArrayList<MissionType>> call,
                                    Response<ArrayList<MissionType>> response) {
                                missionTypeSelector.setLoading(false);
                                if (response.isSuccessful()) {
                                    missionTypes = response.body();
                                    if (missionTypes != null) {
                                        updateMissionTypeDialogue();
                                        missionTypeSelector.setEnabled(true);
                                        if (missionTypes.size() == 1) {
                                            setSelectedMissionType(missionTypes.get(0));
                                            validateAndEnableSubmit();
                                        }
                                    } else {
                                        CyririoErrorHelper.logMessage("No mission type received");
                                    }
                                } else {
                                    handleGetMissionTypesFailure(response);
                                }
                            }

                            @Override
                            public void onFailure(Call<ArrayList<MissionType>> call,
                                                  Throwable t) {
                                CyririoErrorHelper.logException(TAG
                                        + " get mission types failed network error?", t);
                            }
                        }
                        );
    }

    /**
     * Same 409 parsing as handleCreateAuditFailure, but every parsed code goes to the shared error
     * handler.
     */
    private void handleGetMissionTypesFailure(Response<ArrayList<MissionType>> response) {
        if (response.code() == 409) {
            try {
                String asString = response.errorBody().string().toString();
                Gson gson = new Gson();
                RetrofitRequestException error = gson.fromJson(asString, RetrofitRequestException.class);
                CyririoErrorHelper.handleError(this, new AsyncRequestException(error));
            } catch (IOException e) {
                CyririoErrorHelper.logException(TAG + " Server custom error ", e);
            }
        } else {
            ErrorHandling.handleHttpsErrors(this, response);
        }
    }

    /**
     * Unwraps each server entry to its AirplaneTailNumber, keeping the order so dialog positions
     * match. A click selects the tail; then, when an airline is set, it asks for the closest
     * flight; then it rebuilds both flight selectors filtered by the new tail.
     */
    private void createTailNumbersDialog(ArrayList<SimpleAirplaneTailNumber> serverTailNumbers) {
        tailNumbers = new ArrayList<AirplaneTailNumber>(serverTailNumbers.size());
        for (SimpleAirplaneTailNumber simpleTailNumber : serverTailNumbers) {
            tailNumbers.add(simpleTailNumber.getAirplaneTailNumber());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(createTailNumberDialogItems(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSelectedTailNumber(tailNumbers.get(which));
                        if (selectedAirline != null) {
                            getClosestFlight();
                        }
                        createFlightSelector(getInboundFlightForTail(), ScheduleReferenceEnum.ARRIVAL,
                                inboundFlightSelector, inBoundFlightModelDialog);
                        createFlightSelector(getOutboundFlightForTail(), ScheduleReferenceEnum.DEPARTURE,
                                outboundFlightSelector, outBoundFlightModelDialog);

                        validateAndEnableSubmit();
                    }
                }
                );

        tailNumberDialog = builder.create();
    }

    /**
     * Keeps the inbound flights whose tail code equals the selected tail's code, ignoring case: a
     * tail "ab1" matches a flight tail "AB1". Flights without a tail are skipped.
     * selectedAirplaneTailNumber must be non-null.
     */
    private List<FlightAtAirport> getInboundFlightForTail() {
        List<FlightAtAirport> flightsForTail = new ArrayList<FlightAtAirport>();
        for (int i = 0; i < inBoundFlights.size(); i++) {
            if (inBoundFlights.get(i).getTail() != null) {
                if (inBoundFlights.get(i).getTail().getCode().equalsIgnoreCase(selectedAirplaneTailNumber.getCode())) {
                    flightsForTail.add(inBoundFlights.get(i));
                }
            }
        }
        return flightsForTail;
    }

    /**
     * Outbound counterpart of getInboundFlightForTail, with the same matching rules.
     */
    private List<FlightAtAirport> getOutboundFlightForTail() {
        List<FlightAtAirport> flightsForTail = new ArrayList<FlightAtAirport>();
        for (int i = 0; i < outBoundFlights.size(); i++) {
            if (outBoundFlights.get(i).getTail() != null) {
                if (outBoundFlights.get(i).getTail().getCode().equalsIgnoreCase(selectedAirplaneTailNumber.getCode())) {
                    flightsForTail.add(outBoundFlights.get(i));
                }
            }
        }
        return flightsForTail;
    }

    /**
     * A null tail, for example from a flight without one, resets the selector's label and returns
     * before the flight selectors are touched. Otherwise it shows the tail, loads mission types
     * when a company is already chosen, and rebuilds both flight selectors with only this tail's
     * flights.
     */
    private void setSelectedTailNumber(AirplaneTailNumber tailNumber) {
        this.selectedAirplaneTailNumber = tailNumber;

        if (selectedAirplaneTailNumber == null) {
            tailNumberSelector.setSelectedColor(false);
            tailNumberSelector.setLabel(getString(R.string.create_mission_aircraft_number_label));

            return;
        }

        tailNumberSelector.setSelectedColor(true);
        tailNumberSelector.setLabel(selectedAirplaneTailNumber.getCode());

        if (selectedCompany != null) {
            getMissionTypes();
        }
        createFlightSelector(getInboundFlightForTail(), ScheduleReferenceEnum.ARRIVAL,
                inboundFlightSelector, inBoundFlightModelDialog);
        createFlightSelector(getOutboundFlightForTail(), ScheduleReferenceEnum.DEPARTURE,
                outboundFlightSelector, outBoundFlightModelDialog);
    }

    /**
     * Asks for the departure flight closest to now for the airline, account airport, model code,
     * tail code and current job. selectedAirplaneModel must be set. A null answer marks both
     * flight sides unknown and clears the manual fields. Otherwise the flight is applied through
     * setClosestFlight.
     */
    private void getClosestFlight() {
        setLoadingFlightSelector(true);
        MissionServiceRetrofit
                .getInstance()
                .getApi()
                .getClosestDepartureFlight(PreferencesHelper.getToken(this),
                        selectedAirline.getId(), UserAccountInfo.getInstance().getAirport().getId(),
                        selectedAirplaneModel.getCode(), selectedAirplaneTailNumber.getCode(),
                        PreferencesHelper.getCurrentJobId(this))
                .enqueue(new Callback<FlightAtAirport>() {

                    @Override
                    public void onResponse(Call<FlightAtAirport> call,
                                           Response<FlightAtAirport> response) {
                        setLoadingFlightSelector(false);
                        if (response.isSuccessful()) {
                            FlightAtAirport flightAtAirport = response.body();
                            if (flightAtAirport == null) {
                                selectedFlight = null;
                                setUnknownFlight();
                                resetFlightProperties();
                            } else {
                                setClosestFlight(flightAtAirport);
                            }
                        } else {
                            ErrorHandling.handleHttpsErrors(NewAuditActivity.this, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<FlightAtAirport> call, Throwable t) {
                        setLoadingFlightSelector(false);
                        CyririoErrorHelper.logException(t);
                    }
                });
    }

    /**
     * Shows the unknown text on both flight selectors, enabled and highlighted. With
     * selectedFlight null, createCustomFlight returns null unless one side shows "other".
     */
    private void setUnknownFlight() {
        setFlightLabel(getString(R.string.flight_schedule_status_unknown),
                inboundFlightSelector, true);
        setFlightLabel(getString(R.string.flight_schedule_status_unknown),
                outboundFlightSelector, true);

        selectedFlight = null;

    }

    /**
     * Loads flights for the airline at the account airport, narrowed to the selected model when
     * there is one; otherwise the id array is null. The request also carries the window values,
     * the current job and the combined arrival-departure code. Both lists are replaced with new
     * empty ones first, so selectors built before the answer see no flights.
     */
    private void loadFlightsList() {
        setLoadingFlightSelector(true);

        Integer[] idTails = selectedAirplaneModel != null
                ? new Integer[]{selectedAirplaneModel.getId()} : null;
        inBoundFlights = new ArrayList<FlightAtAirport>();
        outBoundFlights = new ArrayList<FlightAtAirport>();
        MissionServiceRetrofit
                .getInstance()
                .getApi()
                .getAllFlightsForAirlineId(
                        PreferencesHelper.getToken(this),
                        new FlightWithDepartureRequest(new int[]{selectedAirline.getId()}, UserAccountInfo.getInstance().getAirport().getId(),
                                idTails, 0, DAY_IN_MINUTES, DAY_IN_MINUTES, 0,
                                new int[]{PreferencesHelper.getCurrentJobId(this)},
                                ScheduleReferenceEnum.COMBINED_ARRIVAL_DEPARTURE.getCode()))
                .enqueue(new Callback<List<FlightAtAirport>>() {
                    @Override
                    public void onResponse(Call<List<FlightAtAirport>> call,
                                           Response<List<FlightAtAirport>> response) {
                        if (response.isSuccessful()) {
                            setLoadingFlightSelector(false);
                            List<FlightAtAirport> flightsList = response.body();
                            // With no flights, both selectors are rebuilt from the empty lists,
                            // leaving only the Unknown and Other items, and the manual fields are
                            // cleared.
                            if (flightsList == null || flightsList.isEmpty()) {
                                resetFlightsList();
                                resetFlightProperties();
                                return;
                            } else if (flightsList.size() == 1) {
                                selectedFlight = flightsList.get(0);
                                setFlightLabel(getFlightLabelArrival(flightsList.get(0)),
                                        inboundFlightSelector, true);
                                setFlightLabel(getFlightLabelDeparture(flightsList.get(0)),
                                        outboundFlightSelector, true);
                            }
                            inBoundFlights.clear();
                            outBoundFlights.clear();
                            // A flight with an arrival number goes to the inbound list, and one
                            // with a departure number goes to the outbound list; it can be in
                            // both. Flights A (both numbers), B (arrival only) and C (departure
                            // only) give inbound [A, B] and outbound [A, C].
                            for (int i = 0; i < flightsList.size(); i++) {
                                if (flightsList.get(i).getArivalFlightNumber() != null) {
                                    inBoundFlights.add(flightsList.get(i));
                                }
                                if (flightsList.get(i).getFlightNumber() != null) {
                                    outBoundFlights.add(flightsList.get(i));
                                }
                            }

                            // With a tail chosen, only that tail's flights are offered. If that
                            // leaves no flights on a side, createFlightSelector switches both
                            // labels to unknown.
                            if (selectedAirplaneTailNumber != null) {
                                createFlightSelector(getInboundFlightForTail(), ScheduleReferenceEnum.ARRIVAL,
                                        inboundFlightSelector, inBoundFlightModelDialog);
                                createFlightSelector(getOutboundFlightForTail(), ScheduleReferenceEnum.DEPARTURE,
                                        outboundFlightSelector, outBoundFlightModelDialog);
                            } else {
                                createFlightSelector(inBoundFlights, ScheduleReferenceEnum.ARRIVAL,
                                        inboundFlightSelector, inBoundFlightModelDialog);
                                createFlightSelector(outBoundFlights, ScheduleReferenceEnum.DEPARTURE,
                                        outboundFlightSelector, outBoundFlightModelDialog);
                            }
                        } else {
                            setLoadingFlightSelector(false);
                            resetFlightsList();
                            ErrorHandling.handleHttpsErrors(NewAuditActivity.this, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<FlightAtAirport>> call, Throwable t) {
                        setLoadingFlightSelector(false);
                        resetFlightsList();
                        CyririoErrorHelper.logException(t);
                    }
                });
    }

    /**
     * Rebuilds both selectors from the current lists. After a failed load these are the empty
     * lists created at the start of loadFlightsList.
     */
    private void resetFlightsList() {
        createFlightSelector(inBoundFlights, ScheduleReferenceEnum.ARRIVAL, inboundFlightSelector,
                inBoundFlightModelDialog);
        createFlightSelector(outBoundFlights, ScheduleReferenceEnum.DEPARTURE, outboundFlightSelector,
                outBoundFlightModelDialog);
    }

    private void setLoadingFlightSelector(boolean loading) {
        inboundFlightSelector.setLoading(loading);
        outboundFlightSelector.setLoading(loading);
    }

    /**
     * Clears the model, tail, mission type, flight and manual fields before reloading, so nothing
     * from the previous airline survives. With an airline set, it reloads flights (no model
     * filter, since the model was just cleared), the airline's single-carrier models and, when an
     * airport is known, the companies.
     */
    private void setSelectedAirline() {
        resetAirplaneModelSelector();
        resetTailNumberSelector();
        resetMissionTypeSelector();
        resetFlightSelector();
        resetFlightProperties();
        airplaneModelSelector.setLoading(true);

        airlineSelector.setEnabled(true);
        airlineSelector.setSelectedColor(true);

        if (selectedAirline != null) {
            airlineSelector.setLabel(selectedAirline.name);
            loadFlightsList();
            getAircraftModelsByAirline(selectedAirline.getId(), true, null);

            if (selectedAirport != null) {
                getCompanies(selectedAirline.getId(), selectedAirport.getId());
            }
        }

        if (selectedCompany != null && selectedAirplaneTailNumber != null) {
            getMissionTypes();
        }
    }

    /**
     * Clears the flight and puts both selectors back to their placeholders, disabled and not
     * highlighted.
     */
    private void resetFlightSelector() {
        selectedFlight = null;
        setFlightLabel(getString(R.string.create_mission_inbound_flight),
                inboundFlightSelector, false);
        setFlightLabel(getString(R.string.create_mission_outbound_flight),
                outboundFlightSelector, false);
        resetFlightProperties();
    }

    /**
     * Picking the same flight again (by equals) changes nothing. A new flight clears the manual
     * fields, takes the flight's tail as the selected tail (a null tail resets the tail selector),
     * then fills the labels, location and mission type from the flight.
     */
    private void setSelectedFlight(FlightAtAirport flight) {
        boolean flightHasNotChanged = false;
        if (selectedFlight != null) {
            flightHasNotChanged = selectedFlight.equals(flight);
        }
        selectedFlight = flight;

        if (!flightHasNotChanged) {
            resetFlightProperties();
            setSelectedTailNumber(selectedFlight.getTail());
            populateDataAfterFlightSelection(flight);
        }
    }

    /**
     * Reads selectedFlight's id, so it must run after a flight is set. The mission type is chosen
     * in order of preference: the flight's last mission type, then its default, then the last
     * performed audit's type. If none exists, the current choice is kept.
     */
    private void loadMissionInfoBasedOnFlight() {
        MissionServiceRetrofit.getInstance().getApi().getMissionAssociatedWithFlight(
                PreferencesHelper.getToken(this), selectedFlight.getFlightId()).enqueue(
                new Callback<FlightMissionInfo>() {

                    @Override
                    public void onResponse(Call<FlightMissionInfo> call,
                                           Response<FlightMissionInfo> response) {
                        if (response.isSuccessful()) {
                            if (response.body().getLastMissionType() != null) {
                                setSelectedMissionType(new MissionType(response.body().getLastMissionType()));
                            } else if (response.body().getDefaultMissionType() != null) {
                                setSelectedMissionType(new MissionType(response.body().getDefaultMissionType()));
                            } else if (lastPerformedAudit != null &&
                                    lastPerformedAudit.getMissionType() != null) {
                                setSelectedMissionType(new MissionType(lastPerformedAudit.getMissionType()));
                            }
                        } else {
                            ErrorHandling.handleHttpsErrors(NewAuditActivity.this, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<FlightMissionInfo> call, Throwable t) {
                        CyririoErrorHelper.logException(t.getMessage(), t);
                    }
                });
    }

    /**
     * Unlike setSelectedFlight, it leaves the tail selection as it is; only the manual fields are
     * cleared before the flight's data is applied.
     */
    private void setClosestFlight(FlightAtAirport flight) {
        selectedFlight = flight;
        resetFlightProperties();
        populateDataAfterFlightSelection(selectedFlight);
    }

    /**
     * selected drives both the enabled state and the highlight, so an unselected label also
     * disables its selector.
     */
    private void setFlightLabel(String flightLabel, MissionOtherSelector flightSelector,
                                boolean selected) {
        flightSelector.setEnabled(selected);
        flightSelector.setSelectedColor(selected);
        flightSelector.setLabel(flightLabel);
    }

    /**
     * flight must be non-null because its tail is read below. Both labels are filled. The location
     * is taken from the flight unless it has none or its name is UNASSIGNED, in which case the
     * location is cleared. When no model is chosen yet and an airline is, the model is inferred
     * from the flight's tail and flights and tail numbers reload for it. Mission info is always
     * requested.
     */
    private void populateDataAfterFlightSelection(FlightAtAirport flight) {
        selectedFlight = flight;
        setFlightLabel(getFlightLabelArrival(selectedFlight), inboundFlightSelector, true);
        setFlightLabel(getFlightLabelDeparture(selectedFlight), outboundFlightSelector, true);

        if (selectedFlight != null
                && selectedFlight.getLocation() != null
                && !UNASSIGNED.equalsIgnoreCase(selectedFlight.getLocation().getName())) {
            locationSelected(new SharedAirportLocation(selectedFlight.getLocation()));
        } else {
            clearSelectedLocation();
        }

        if (selectedAirplaneModel == null
                && flight.getTail() != null
                && selectedAirline != null) {
            selectedAirplaneModel = flight.getTail().getModel();
            airplaneModelSelector.setSelectedColor(true);
            airplaneModelSelector.setLabel(selectedAirplaneModel.getCode());
            loadFlightsList();
            loadTailNumbers(selectedAirline.getId(), selectedAirplaneModel.getId(), null, true, null);
        }
        loadMissionInfoBasedOnFlight();
    }

    private void clearSelectedLocation() {
        locationSelector.setSelectedColor(false);
        selectedLocation = null;
        locationSelector.setLabel(getString(R.string.create_mission_location_label));
    }

    /**
     * A null flight, or one without a departure airport code, gives the unknown text. Otherwise
     * the departing-at string is filled with the flight number (or NA), the airport code and the
     * time as HH:mm in the selected airport's zone plus an offset suffix, such as "14:05 (GMT+2)".
     * selectedAirport must be set whenever a departure date is present.
     */
    protected String getFlightLabelDeparture(FlightAtAirport flight) {
        if (flight == null) {
            return getString(R.string.flight_schedule_status_unknown);
        }
        String flightDate = getString(R.string.flight_schedule_status_unknown);
        if (flight.getDepartureAirportCode() != null) {
            String flightNumber = NOT_A_VALUE;
            if (flight.getFlightNumber() != null) {
                flightNumber = flight.getFlightNumber();
            }
            String airportCode = flight.getDepartureAirportCode();
            String time = NOT_A_VALUE;
            if (flight.getDepartureDate() != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT);
                dateFormat.setTimeZone(TimeZone.getTimeZone(selectedAirport.getIanaTimeZone()));
                time = dateFormat.format(JsonDateHelper.parseDate(flight.getDepartureDate()))
                        + getCurrentTimezoneOffset();
            }
            flightDate = String.format(getString(R.string.flight_departing_at), flightNumber,
                    airportCode, time);
        }
        return flightDate;
    }

    /**
     * Same rules as getFlightLabelDeparture, but it requires an arrival airport object and reads
     * the arrival number, code and date.
     */
    protected String getFlightLabelArrival(FlightAtAirport flight) {
        if (flight == null) {
            return getString(R.string.flight_schedule_status_unknown);
        }
        String flightDateLabel = getString(R.string.flight_schedule_status_unknown);
        if (flight.getArivalAirport() != null) {
            String flightNumberArrival = NOT_A_VALUE;
            if (flight.getArivalFlightNumber() != null) {
                flightNumberArrival = flight.getArivalFlightNumber();
            }
            String airportCodeArrival = flight.getArivalAirport().getCode();
            String flightDate = NOT_A_VALUE;
            if (flight.getArivalDate() != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(TIME_FORMAT);
                dateFormat.setTimeZone(TimeZone.getTimeZone(selectedAirport.getIanaTimeZone()));
                flightDate = dateFormat.format(JsonDateHelper.parseDate(flight.getArivalDate()))
                        + getCurrentTimezoneOffset();
            }
            flightDateLabel = String.format(getString(R.string.flight_arrived_at), flightNumberArrival,
                    airportCodeArrival, flightDate);
        }
        return flightDateLabel;
    }

    /**
     * Reselecting the current airline (by equals) is ignored, so its dependent choices are not
     * reset and reloaded.
     */
    protected void airlineSelected(int item) {
        boolean airlineHasNotChanged = false;
        if (selectedAirline != null) {
            airlineHasNotChanged = selectedAirline.equals(airlines.get(item));
        }
        selectedAirline = airlines.get(item);
        if (!airlineHasNotChanged) {
            setSelectedAirline();
        }
    }

    /**
     * Loads the companies servicing this airline at this airport. The selector stays disabled and
     * loading until the callback runs. On success it enables the selector, stores the list,
     * rebuilds the dialog and tries a pre-selection; a parse error goes to the shared handler.
     */
    private void getCompanies(int airlineId, int airportId) {
        companySelector.setLoading(true);
        companySelector.setEnabled(false);
        ConfigurationService.getInstance().getServicingCompanies(new ConfigurationService.Callback() {

            @Override
            public void onGetCompaniesResult(ArrayList<UserCompany> companies,
                                             final AsyncRequestException parseJSONError) {
                super.onGetCompaniesResult(companies, parseJSONError);
                if (parseJSONError == null) {
                    companySelector.setEnabled(true);
                    companySelector.setLoading(false);
                    NewAuditActivity.this.companies = companies;
                    updateCompaniesDialogue();
                    setCompanyName();
                } else {
                    companySelector.setLoading(false);
                    CyririoErrorHelper.handleError(NewAuditActivity.this, parseJSONError);
                }

            }
        }, airlineId, airportId);
    }

    /**
     * Pre-selects only when appearance settings exist and mark the audited company as editable. It
     * prefers the last audit's company, then the user's own company, and in each case only when
     * the loaded list contains that name; otherwise nothing is selected.
     */
    private void setCompanyName() {
        AppearanceSettings appearance = ConfigurationServiceRetrofit.getInstance()
                .getAppearanceSettingsFromDb();
        if (appearance == null || !appearance.isAuditedCompanyEditable()) {
            return;
        }

        if (lastPerformedAudit != null && containsCompany(lastPerformedAudit.getCompany().getName())) {
            setSelectedCompany(lastPerformedAudit.getCompany());
        } else if (containsCompany(UserAccountInfo.getInstance().getCompanyName())) {
            setSelectedCompany(new UserCompany(UserAccountInfo.getInstance().getCompanyId(),
                    UserAccountInfo.getInstance().getCompanyName(), ""));
        }
    }

    /**
     * missionType must be non-null, because its name is shown at once. Selecting a type
     * re-validates the form.
     */
    protected void setSelectedMissionType(MissionType missionType) {
        this.selectedMissionType = missionType;
        missionTypeSelector.setSelectedColor(true);
        missionTypeSelector.setLabel(this.selectedMissionType.name);
        validateAndEnableSubmit();
    }

    /**
     * Choosing a company loads mission types only when an airline and a tail are already chosen,
     * since that request needs all three ids.
     */
    protected void setSelectedCompany(UserCompany company) {
        this.selectedCompany = company;
        companySelector.setSelectedColor(true);
        companySelector.setLabel(this.selectedCompany.getName());

        if (selectedAirline != null && selectedAirplaneTailNumber != null) {
            getMissionTypes();
        }
    }

    /**
     * Unlike clearSelectedLocation, this also disables the selector until the locations are
     * reloaded.
     */
    private void resetLocationSelector() {
        selectedLocation = null;
        locationSelector.setEnabled(false);
        locationSelector.setLabel(getString(R.string.create_mission_location_label));
        locationSelector.setSelectedColor(false);
    }

    private void resetAirplaneModelSelector() {
        selectedAirplaneModel = null;
        airplaneModelSelector.setLabel(getString(R.string.create_mission_aircraft_model_label));
        airplaneModelSelector.setSelectedColor(false);
    }

    /**
     * Clears the tail and disables its selector. The tailNumbers list and its dialog are kept for
     * reuse.
     */
    private void resetTailNumberSelector() {
        selectedAirplaneTailNumber = null;
        tailNumberSelector.setEnabled(false);
        tailNumberSelector.setLabel(getString(R.string.create_mission_aircraft_number_label));
        tailNumberSelector.setSelectedColor(false);
    }

    private void resetMissionTypeSelector() {
        selectedMissionType = null;
        missionTypeSelector.setEnabled(false);
        missionTypeSelector.setSelectedColor(false);
        missionTypeSelector.setLabel(getString(R.string.create_mission_mission_type_label));
    }

    /**
     * Resets the label to the company_audited_label string, which is not the company_audited
     * string set by initDropDowns.
     */
    private void resetCompanySelector() {
        selectedCompany = null;
        companySelector.setEnabled(false);
        companySelector.setLabel(getString(R.string.company_audited_label));
        companySelector.setSelectedColor(false);
    }

    /**
     * Disables submit first, so any failed check leaves it off. Then it requires each selector to
     * be set, in this order. Only the inbound flight selector itself must be set; the outbound
     * side is checked only for its manual fields when it shows "other".
     */
    private void validateAndEnableSubmit() {
        submitAuditButton.setEnabled(false);
        if (!airlineSelector.isSet()) {
            return;
        }

        if (!airplaneModelSelector.isSet()) {
            return;
        }

        if (!airportSelector.isSet()) {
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

        if (!companySelector.isSet()) {
            return;
        }

        if (!inboundFlightSelector.isSet()) {
            return;
        }

        if (!validateForInboundManualFlightsProperties()) {
            return;
        }

        if (!validateForOutboundManualFlightsProperties()) {
            return;
        }
        submitAuditButton.setEnabled(true);
    }

    /**
     * Applies only when the inbound label equals the "other" text. Then it needs a non-empty
     * flight number, a chosen source airport and an arrival date. Any other label passes.
     */
    private boolean validateForInboundManualFlightsProperties() {
        if (inboundFlightSelector.getLabel().equals(getString(R.string.other))) {
            if (inboundManualFlightNumber.getText().length() == 0) {
                return false;
            } else if (!inboundSourceFlightSelector.isSet()) {
                return false;
            } else if (!arrivalDateSelector.isSet()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Outbound counterpart: with "other" shown, it needs a flight number, a destination airport
     * and a departure date.
     */
    private boolean validateForOutboundManualFlightsProperties() {
        if (outboundFlightSelector.getLabel().equals(getString(R.string.other))) {
            if (outboundManualFlightNumber.getText().length() == 0) {
                return false;
            } else if (!outboundDestinationFlightSelector.isSet()) {
                return false;
            } else if (!departureDateSelector.isSet()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the current time in UTC seconds with the airline and single-carrier flag. The result
     * is cast to ArrayList so the dialog builder can index it. On a non-null success the dialog is
     * rebuilt and the selector enabled.
     */
    private void getAircraftModelsByAirline(int airlineId, boolean singleCarrier,
                                            Integer days) {
        long now = DateUtil.currentDateToSeconds(TimeZone.getTimeZone("UTC"));

        ConfigurationServiceRetrofit.getInstance()
                .getApi()
                .getAirplaneModels(PreferencesHelper.getToken(this), airlineId, singleCarrier, days, now)
                .enqueue(new Callback<List<AirplaneModelCarrier>>() {
                    @Override
                    public void onResponse(Call<List<AirplaneModelCarrier>> call,
                                           Response<List<AirplaneModelCarrier>> response) {
                        if (response.isSuccessful()) {
                            airplaneModelSelector.setLoading(false);
                            List<AirplaneModelCarrier> list = response.body();
                            if (list != null) {
                                airplaneModels = (ArrayList<AirplaneModelCarrier>) list;
                                updateAirplaneModelDialogue();
                                airplaneModelSelector.setEnabled(true);
                            }
                        } else {
                            airplaneModelSelector.setLoading(false);
                            ErrorHandling.handleHttpsErrors(NewAuditActivity.this, response);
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
     * Hides the keyboard, then clears both manual sections, so neither side keeps stale manual
     * input.
     */
    private void resetFlightProperties() {
        KeyboardUtil.hideKeyboard(inboundSourceFlightSelector, this);
        resetInboundFlightProperties();
        resetOutboundFlightProperties();
    }

    /**
     * Hides the manual section and divider, clears the number and the picked departure time, and
     * restores the destination and date labels. outboundManualAirport keeps its value; only its
     * selector's label and highlight are reset.
     */
    private void resetOutboundFlightProperties() {
        outboundDestinationFlightSelector.setLabel(getString(R.string.destination));
        departureFlightsDividerView.setVisibility(View.GONE);

        outboundManualFlightNumber.setText("");
        outboundManualFlightNumber.clearFocus();
        KeyboardUtil.hideKeyboard(outboundManualFlightNumber, this);
        outboundManualFlightProperties.setVisibility(View.GONE);
        outboundManualFlightNumber.setHint(getString(R.string.create_mission_outbound_flight));
        outboundDestinationFlightSelector.setSelectedColor(false);
        outboundDestinationFlightSelector.setSelectedColor(false);
        departureDateSelector.setLabel(getString(R.string.departure_date_time));
        departureDateSelector.setSelectedColor(false);
        departureDateCustomFlight = null;
    }

    /**
     * Inbound counterpart of resetOutboundFlightProperties; inboundManualAirport likewise keeps
     * its value.
     */
    private void resetInboundFlightProperties() {
        inboundManualFlightProperties.setVisibility(View.GONE);
        arrivalFlightsDividerView.setVisibility(View.GONE);
        inboundManualFlightNumber.setText("");
        inboundManualFlightNumber.clearFocus();
        KeyboardUtil.hideKeyboard(inboundManualFlightNumber, this);
        inboundManualFlightNumber.setHint(getString(R.string.create_mission_inbound_flight));
        inboundSourceFlightSelector.setLabel(getString(R.string.source));
        inboundSourceFlightSelector.setSelectedColor(false);
        arrivalDateSelector.setLabel(getString(R.string.arrival_date_time));
        arrivalDateSelector.setSelectedColor(false);
        arrivalDateCustomFlight = null;
    }

    /**
     * Items are the flights followed by Unknown and Other. With 3 flights there are 5 items:
     * positions 0 to 2 are flights, 3 is Unknown and 4 is Other. An empty list gives exactly 2
     * items, which immediately sets both sides unknown and clears the manual fields. The list and
     * sre are captured by the click handler, so each selector acts on the list it was built with.
     */
    private void createFlightSelector(final List<FlightAtAirport> flightsList,
                                      final ScheduleReferenceEnum sre,
                                      final MissionOtherSelector flightSelector,
                                      AlertDialog dialogFlight) {
        flightSelector.setEnabled(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                R.style.CyririoTheme));
        String[] flightDialogItems = createFlightDialogItems(flightsList, sre);
        if (flightDialogItems.length == 2) {
            setUnknownFlight();
            resetFlightProperties();
        }
        builder.setItems(flightDialogItems,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing Unknown while neither side shows "other" clears everything and
                        // marks both sides unknown. If one side is in manual mode, only this side
                        // is reset to unknown, so the other side's manual entry survives.
                        if (which < flightsList.size()) {
                            setSelectedFlight(flightsList.get(which));
                        } else if (which == flightsList.size()) {
                            if (!(outboundFlightSelector.getLabel().equalsIgnoreCase(getString(R.string.other))
                                    || inboundFlightSelector.getLabel().equalsIgnoreCase(getString(R.string.other)))) {
                                resetFlightProperties();
                                setUnknownFlight();
                            } else if (ScheduleReferenceEnum.ARRIVAL == sre) {
                                resetInboundFlightProperties();
                                setFlightLabel(getString(R.string.flight_schedule_status_unknown),
                                        inboundFlightSelector, true);
                            } else {
                                resetOutboundFlightProperties();
                                setFlightLabel(getString(R.string.flight_schedule_status_unknown),
                                        outboundFlightSelector, true);
                            }
                        } else {
                            // Choosing Other switches both sides to manual entry and drops any
                            // chosen flight, so createCustomFlight uses the typed values.
                            enableManualPropertiesSection();
                            selectedFlight = null;
                        }

                        validateAndEnableSubmit();
                    }
                }
                );
        final AlertDialog finalFlightAlertDialog = builder.create();
        flightSelector.setLabelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalFlightAlertDialog.show();
            }
        });
    }

    /**
     * Both directions switch together, so picking Other on either selector opens both manual
     * sections.
     */
    private void enableManualPropertiesSection() {
        enableManualInboundProperties();
        enableManualOutboundProperties();
    }

    private void enableManualOutboundProperties() {
        setFlightLabel(getString(R.string.other), outboundFlightSelector, true);
        outboundManualFlightProperties.setVisibility(View.VISIBLE);
        outboundDestinationFlightSelector.setLabel(getString(R.string.destination));
        outboundDestinationFlightSelector.setIconResource(R.drawable.location_icon);
        departureFlightsDividerView.setVisibility(View.VISIBLE);
    }

    private void enableManualInboundProperties() {
        setFlightLabel(getString(R.string.other), inboundFlightSelector, true);
        inboundManualFlightProperties.setVisibility(View.VISIBLE);
        inboundSourceFlightSelector.setLabel(getString(R.string.source));
        inboundSourceFlightSelector.setIconResource(R.drawable.location_icon);
        arrivalFlightsDividerView.setVisibility(View.VISIBLE);
    }

    /**
     * The array has two more slots than there are flights, and the last two always hold the
     * Unknown and Other texts. Labels use the arrival format when sre is ARRIVAL and the departure
     * format otherwise.
     */
    private String[] createFlightDialogItems(List<FlightAtAirport> flights, ScheduleReferenceEnum sre) {

        String[] items = new String[flights.size() + 2];
        for (int i = 0; i < flights.size(); i++) {
            if (sre.ordinal() == ScheduleReferenceEnum.ARRIVAL.ordinal()) {
                items[i] = getFlightLabelArrival(flights.get(i));
            } else {
                items[i] = getFlightLabelDeparture(flights.get(i));
            }
        }
        items[flights.size()] = getString(R.string.flight_schedule_status_unknown);
        items[flights.size() + 1] = getString(R.string.other);

        return items;
    }

    /**
     * Passes the current time in milliseconds under the given key only when a date exists, so the
     * fragment opens with no initial time otherwise. The fragment is shown with the tag
     * "timePicker".
     */
    public void showTimePickerDialog(Date date, String optionalFlightValueKey) {
        DialogFragment newFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        if (date != null) {
            bundle.putLong(optionalFlightValueKey, date.getTime());
        }
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Sets isArrivalSelected to true on click, so the next onEvent writes the arrival time and
     * updates this selector.
     */
    private void initArrivalDateTime() {
        arrivalDateSelector.setEnabled(true);
        arrivalDateSelector.setIconResource(R.drawable.mission_type_icon);
        arrivalDateSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(departureDateCustomFlight, DEPARTURE_DATE);
                isArrivalSelected = true;
            }
        });
    }

    /**
     * Sets isArrivalSelected to false, routing the next picked time to the departure fields.
     */
    private void initDepartureDateTime() {
        departureDateSelector.setEnabled(true);
        departureDateSelector.setIconResource(R.drawable.mission_type_icon);
        departureDateSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(arrivalDateCustomFlight, ARRIVAL_DATE);
                isArrivalSelected = false;
            }
        });
    }

    /**
     * Routes a picked Calendar to whichever side last opened the picker. It updates both the label
     * and the stored Date, then re-validates, because a date completes the manual-flight
     * requirements.
     */
    public void onEvent(Calendar calendar) {
        if (isArrivalSelected) {
            setDate(calendar.getTime(), arrivalDateSelector);
            arrivalDateCustomFlight = calendar.getTime();
        } else {
            setDate(calendar.getTime(), departureDateSelector);
            departureDateCustomFlight = calendar.getTime();
        }
        validateAndEnableSubmit();
    }

    /**
     * Formats the date in the selected airport's zone, followed by that zone's current GMT offset,
     * so the label reads as a month name, day, year and 24-hour time, then " (GMT+2)".
     * selectedAirport must be set.
     */
    private void setDate(Date date, MissionOtherSelector selector) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
        dateFormat.setTimeZone(TimeZone.getTimeZone(selectedAirport.getIanaTimeZone()));
        String flightDate = dateFormat.format(date.getTime()) + getCurrentTimezoneOffset();
        selector.setLabel(flightDate);
        selector.setEnabled(true);
        selector.setSelectedColor(true);
    }

    /**
     * After the default back handling, it starts WorkActivity with FLAG_ACTIVITY_CLEAR_TOP, which
     * brings an existing WorkActivity forward and removes the activities above it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(this, WorkActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Dismisses the progress and start-audit dialogs, so neither stays attached to a stopped
     * activity.
     */
    @Override
    protected void onStop() {
        super.onStop();
        DialogUtil.dismissSafely(progressDialog);
        controller.dismissStartAuditDialog();
    }

    /**
     * Takes the selected airport zone's offset at the current moment, so daylight saving is
     * included, and truncates it to whole hours. For example, +5:30 is 19,800,000 ms / 3,600,000 =
     * 5, giving " (GMT+5)". For -3:30, -12,600,000 / 3,600,000 = -3, giving " (GMT-3)". The sign
     * comes from the raw offset, and the number is its absolute value.
     */
    public String getCurrentTimezoneOffset() {
        TimeZone tz = TimeZone.getTimeZone(selectedAirport.getIanaTimeZone());
        int offsetMills = tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis());

        String offset = String.format("%d", Math.abs(offsetMills / ONE_HOUR));
        offset = " " + "(" + GMT + (offsetMills >= 0 ? "+" : "-") + offset + ")";

        return offset;
    }
}
