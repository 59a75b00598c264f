/*
 * Wraps the mission REST endpoints behind a Retrofit proxy that is built on first use and held by
 * a process-wide instance, and runs the accept and lead-assign flows for a mission. acceptMission
 * posts the mission's tail number, airport, variant, type and schedule reference. On success,
 * handleAcceptMission updates the current mission held by GlobalMissionService, saves it and
 * starts a background download of airplane item locations. On an error reply, the JSON error body
 * is parsed into a server error code, which decides between the shared error handling, a fallback
 * to assignMission for placeholder missions, and reopening the MissionAccept screen. assignMission
 * follows the same pattern and, on success, stores the returned mission as not started and reopens
 * the accept screen.
 */
package com.cyririo.android.retrofitservices;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.model.FlightWithDepartureRequest;
import com.cyririo.android.errors.RetrofitRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.MissionAccept;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.jobapps.missions.model.LastPerformedMission;
import com.cyririo.android.missions.model.AcceptServerResult;
import com.cyririo.android.missions.model.FlightAtAirport;
import com.cyririo.android.missions.model.FlightMissionInfo;
import com.cyririo.android.missions.model.LocationDevice;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionServerResult;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.retrofitservices.model.PaginationResponse;
import com.cyririo.android.server.FutureFlightResponse;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.server.UtilBuilderConverter;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.IntentBuilder;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class MissionServiceRetrofit
{
    /**
     * Cached Retrofit proxy. It is null until the first getApi call and again after resetApi, so
     * the next getApi builds a new one.
     */
    private MissionServiceApi api;

    private static final String TAG = MissionServiceRetrofit.class.getName();

    /**
     * Used for preference lookups, for building RestManager and for starting activities. For the
     * shared instance this is the application object.
     */
    private Context mContext;

    public MissionServiceRetrofit(Context context)
    {
        mContext = context;
    }

    /**
     * Only the cached reference is dropped, so a caller that already holds the old proxy keeps
     * using it.
     */
    public void resetApi()
    {
        Log.d(TAG,"resetApi");
        api = null;
    }

    /**
     * Builds the proxy only when none is cached, through RestManager with a Gson converter created
     * from the shared UtilBuilderConverter builder.
     */
    public MissionServiceApi getApi()
    {
        if (api == null)
            api = new RestManager(mContext).createRetrofitService(MissionServiceApi.class,
                    GsonConverterFactory.create(UtilBuilderConverter.getBuilder().create()));
        return api;
    }

    public static final MissionServiceRetrofit getInstance()
    {
        return MissionServiceWrapper.INSTANCE;
    }

    /**
     * Holder class: INSTANCE is created when this class is first initialized, which happens on
     * first access through getInstance, with the application object as its context.
     */
    public static final class MissionServiceWrapper
    {
        public static MissionServiceRetrofit INSTANCE = new MissionServiceRetrofit(CyriRioApplication.getInstance());
    }

    /**
     * Returns true only when every value that acceptMission reads from the mission is present: a
     * tail number on the airplane configuration, a variant, a mission type, and an airport
     * location whose name is not "UNASSIGNED". For example, a mission that has all of these but an
     * airport named "UNASSIGNED" yields false.
     */
    public static boolean permitsAutoAccept(Mission mission)
    {
        if (mission.getAirplaneConfiguration()==null || mission.getAirplaneConfiguration().getTailNumber()==null)
            return false;
        if (mission.getVariant()==null)
            return false;
        if (mission.getMissionType()==null)
            return false;
        return
                 (mission.getAirportLocation()!=null && !mission.getAirportLocation().getName().equals("UNASSIGNED"));
    }

    /**
     * Posts the acceptance asynchronously. The argument list dereferences the tail number, airport
     * location, variant and mission type without null checks, so callers are expected to pass a
     * mission for which permitsAutoAccept holds.
     */
    public void acceptMission(final Mission mission)
    {
        // Goes through the shared instance's proxy rather than this object's own field, so a call
        // made on any instance uses the proxy cached by getInstance().
        MissionServiceRetrofit.getInstance().getApi().acceptMission(PreferencesHelper.getToken(mContext),
                mission.getId(),
                mission.getAirplaneConfiguration().getTailNumber().getId(),
                mission.getAirportLocation().getId(),
                PreferencesHelper.getCurrentJobId(mContext),
                mission.getVariant().code,
                mission.getMissionType().getId(),
                mission.getScheduleReference())
                .enqueue(new Callback<AcceptServerResult>() {
            @Override
            public void onResponse(Call<AcceptServerResult> call,
                                   final Response<AcceptServerResult> response) {
                // A 2xx reply carries the accept result. That result is applied to the current
                // mission held by GlobalMissionService, not to the mission argument.
                if (response.isSuccessful()) {
                    handleAcceptMission(response.body());
                } else {
                    try {
                        // Reads the error body as text and parses it as JSON into
                        // RetrofitRequestException to get the server's error code.
                        String errorBody = response.errorBody().string().toString();
                        Gson gson = new Gson();
                        RetrofitRequestException error = gson.fromJson(errorBody, RetrofitRequestException.class);
                        // Gson returns null for empty input, so an empty error body just reopens
                        // the accept screen without parsing an error code.
                        if (error == null)
                        {
                            startAcceptActivity();
                            return;
                        }
                        ServerErrorCodes.ServerError errorEnum = ServerErrorCodes.parseError(error.getErrorCode());

                        switch(errorEnum)
                        {
                            // An already accepted mission goes only to the shared HTTP error
                            // handling. No fallback runs and no toast is shown.
                            case MissionAlreadyAccepted:
                                ErrorHandling.handleHttpsErrors(mContext, response);
                                break;
                            // Any other code: a placeholder mission is lead-assigned instead, and
                            // that success path opens the accept screen; any other mission reopens
                            // the accept screen directly. In both cases a toast shows the failure
                            // text with the HTTP reason phrase appended.
                            default:
                                if (mission.getStatus().equals(MissionStatus.PLACEHOLDER))
                                {
                                    assignMission(mission);
                                }
                                else
                                    startAcceptActivity();
                                Toast.makeText(mContext, mContext.getString(R.string.mission_not_accepted_toast_text)
                                        + response.message(), Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                    catch (IOException | JsonSyntaxException ex)
                    {
                        CyririoErrorHelper.logException(TAG + "AcceptMissionError", ex);
                        startAcceptActivity();
                    }
                }
            }

            @Override
            public void onFailure(Call<AcceptServerResult> call, Throwable t) {
                CyririoErrorHelper.logException("AcceptMission failed", t);
            }
        });
    }

    /**
     * Asks the server to assign the team mission to the current job as lead. On success, the
     * server's mission replaces the current mission and the accept screen opens.
     */
    public void assignMission(final Mission mission)
    {
        MissionServiceRetrofit.getInstance().getApi().assignMission(PreferencesHelper.getToken(mContext),
                mission.getId(),
                PreferencesHelper.getCurrentJobId(mContext))
                .enqueue(new Callback<MissionServerResult>() {
                    @Override
                    public void onResponse(Call<MissionServerResult> call,
                                           final Response<MissionServerResult> response) {
                        if (response.isSuccessful()) {
                            handleAssignMission(response.body(), true);
                        } else {
                            try {
                                // The shared HTTP error handling runs first for every failed
                                // reply. After that, a MissionNotFound code ends the flow, while
                                // any other code, or a body that parses to null, reopens the
                                // accept screen.
                                ErrorHandling.handleHttpsErrors(mContext, response);
                                String errorBody = response.errorBody().string().toString();
                                Gson gson = new Gson();
                                RetrofitRequestException error = gson.fromJson(errorBody, RetrofitRequestException.class);
                                if (error != null &&
                                    ServerErrorCodes.parseError(error.getErrorCode()).
                                        equals(ServerErrorCodes.ServerError.MissionNotFound))
                                    return;
                                startAcceptActivity();
                            }
                            catch (IOException | JsonSyntaxException ex)
                            {
                                CyririoErrorHelper.logException(TAG + "AcceptMissionError", ex);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<MissionServerResult> call, Throwable t) {
                        CyririoErrorHelper.logException("AcceptMission failed", t);
                    }
                });
    }

    public void startAcceptActivity()
    {
        Intent intent = new Intent(mContext, MissionAccept.class);
        // NEW_TASK lets a non-activity context start the activity. CLEAR_TOP removes activities
        // above an existing MissionAccept, and SINGLE_TOP reuses that instance instead of creating
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mContext.startActivity(intent);
    }

    /**
     * Assumes GlobalMissionService holds a current mission. Copies the server's airplane
     * configuration, tail-scan flags and allotted time onto that mission and marks it ACCEPTED.
     * The mission is stored back before loading by id, before the database update and before the
     * item-location download; that download reads the airplane configuration copied in here.
     */
    public void handleAcceptMission(AcceptServerResult acceptServerResult)
    {
        Mission mission = GlobalMissionService.getInstance().getCurrentMission();
        mission.setAirplaneConfiguration(acceptServerResult.getAirplaneConfiguration());
        mission.setTailScanRequiredOnStart(acceptServerResult.isTailScanRequiredOnStart());
        mission.setTailScanRequiredOnComplete(acceptServerResult.isTailScanRequiredOnComplete());
        mission.setStatus(MissionStatus.ACCEPTED);
        mission.setAllottedTime(acceptServerResult.getAllottedTime());
        GlobalMissionService.getInstance().setCurrentMission(mission);
        GlobalMissionService.getInstance().startLoadingMission(mission.getId(), WorkActivity.MissionSource.Server);
        GlobalMissionService.getInstance().triggerUpdateMissionInDb();
        startDownloadingAirplaneItemLocations(mission);
    }

    /**
     * Acts only when the result reports success and carries a mission; otherwise it does nothing.
     * The returned mission gets status NOT_STARTED, then fixupOnServerResponseAssign runs, then it
     * replaces the current mission and is queued for a database update. isAccept decides whether
     * the accept screen opens, and assignMission passes true.
     */
    public void handleAssignMission(MissionServerResult missionServerResult, boolean isAccept)
    {
        if (missionServerResult.isSuccess() &&
            missionServerResult.getMission() != null) {

            Mission mission = missionServerResult.getMission();

            mission.setStatus(MissionStatus.NOT_STARTED);
            mission.fixupOnServerResponseAssign();
            GlobalMissionService.getInstance().setCurrentMission(mission);
            GlobalMissionService.getInstance().triggerUpdateMissionInDb();

            if (isAccept)
                startAcceptActivity();
        }
    }

    /**
     * Takes the airplane id from the configuration's tail number when one is present, and
     * otherwise from the flight's tail number, which then assumes the mission has a flight. For
     * example, a mission with no airplane configuration uses
     * mission.getFlight().getAirplaneTailNumber().getAirplaneId().
     */
    public void startDownloadingAirplaneItemLocations(Mission mission)
    {
        int airplaneId = 0;
        if (mission.getAirplaneConfiguration()!=null && mission.getAirplaneConfiguration().getTailNumber()!=null)
            airplaneId = mission.getAirplaneConfiguration().getTailNumber().getAirplaneId();
        else
            airplaneId = mission.getFlight().getAirplaneTailNumber().getAirplaneId();

        // Starts BackgroundOperationService with a GetAirplaneItemLocations operation and the
        // airplane id as its data. It is started from the application's current activity, so one
        // must be present.
        CyriRioApplication.getInstance().getCurrentActivity().startService(new IntentBuilder(
                CyriRioApplication.getInstance().getApplicationContext(), BackgroundOperationService.class)
                .putExtra(BackgroundOperationService.EXTRA_OPERATION_TYPE,
                        BackgroundOperationService.BackgroundOperationType.GetAirplaneItemLocations)
                .putExtra(BackgroundOperationService.EXTRA_OPERATION_DATA, airplaneId)
                .build());

    }

    /**
     * Every endpoint passes the session token as a path segment, and most also pass the current
     * job id as a query parameter.
     */
    public interface MissionServiceApi
    {
        /**
         * missionTypeId is boxed, so null is accepted here. Retrofit leaves a query parameter out
         * of the URL when its value is null.
         */
        @POST("/MissionService/acceptmission/v3/{token}")
        Call<AcceptServerResult> acceptMission(@Path("token") String token, @Query("teammissionid") int teamMissionId,
                                               @Query("tailnumberid") int tailNumberId,
                                               @Query("airportLocationId") int airportLocationId,
                                               @Query("job") int jobId,
                                               @Query("variant") String variant,
                                               @Query("missiontype") Integer missionTypeId,
                                               @Query("scheduleReference") int scheduleReference);

        @POST("/MissionService/teamMissions/leadAssign/V3/{token}")
        Call<MissionServerResult> assignMission(@Path("token") String token,
                                               @Query("teamMission") int teamMissionId,
                                               @Query("job") int jobId);

        @GET("/TeamService/teammission/last/{token}")
        Call<LastPerformedMission> getLastMissionPerformed(@Path("token") String token);

        @GET("/MissionService/flight/defaultmissions/{token}")
        Call<FlightMissionInfo> getMissionAssociatedWithFlight(
                @Path("token") String token,
                @Query("flightid") int flightId);

        @GET("/MissionService/flight/withdeparture/{token}")
        Call<FlightAtAirport> getClosestDepartureFlight(@Path("token") String token,
                                                                            @Query("airlineId") int airlineId,
                                                                            @Query("airportId") int airportId,
                                                                            @Query("modelcode") String model,
                                                                            @Query("tailCode") String tailCode,
                                                                            @Query("job") int jobId);

        /**
         * Both departure offsets are relative to now. Airline ids travel together as a single
         * string value.
         */
        @GET("/MissionService/flights/dispatchflightswithdeparture/v3/{token}")
        Call<FutureFlightResponse> getFutureFlights(@Path("token") String token,
                                                    @Query("offsetdepbef") int offsetDepBeforeNow,
                                                    @Query("offsetdep") int offsetDepAfterNow,
                                                    @Query("airlines") String airlinesIds,
                                                    @Query("airplanemodelcode") String airplaneModelCode,
                                                    @Query("airport") int airportId,
                                                    @Query("airplanetailcode") String numberAirplane,
                                                    @Query("job") int jobId);

        /**
         * A path without a leading slash resolves under the base URL's path, while one starting
         * with "/" replaces that path. Both forms appear in this interface.
         */
        @GET("MissionService/teamMissions/workerPending/V4/{token}")
        Call<List<Mission>> getAssignedMissions(@Path("token") String token,
                                                                     @Query("jobs") int jobId,
                                                                     @Query("newerThan") String lastSyncDateTime,
                                                                     @Query("airportid") int airportId);

        /**
         * Returns one page wrapped in PaginationResponse. The page index goes in p and the page
         * size in pcount.
         */
        @GET("MissionService/flights/allcompanyairportwithmissionsv2/{token}")
        Call<PaginationResponse<Mission>> getOtherFlights(@Path("token") String token,
                                                                          @Query("job") int jobId,
                                                                          @Query("airport") int airportId,
                                                                          @Query("offsetarrival") int offsetArrivalBeforeNow,
                                                                          @Query("offsetdep") int offsetDepAfterNow,
                                                                          @Query("p") int paginationNumber,
                                                                          @Query("pcount") int paginacionCount,
                                                                          @Query("airlines") String airlinesIds,
                                                                          @Query("pinfo") boolean extraInfo);

        @GET("/MissionService/locationdevices/{token}")
        Call<List<LocationDevice>> getLocationDevices(@Path("token") String token,
                                                      @Query("airport") int airportId);

        /**
         * The only endpoint in this interface that sends a request body, which the Gson converter
         * serializes to JSON.
         */
        @POST("/MissionService/flights/withdeparture/v3/{token}")
        public Call<List<FlightAtAirport>> getAllFlightsForAirlineId(@Path("token") String token,
                                                                     @Body FlightWithDepartureRequest flightWithDepartureRequest);

    }
}
