/*
 * Fetches configuration and reference data from the server and caches it locally. This covers
 * airlines, airports, airport locations and gates, mission types, task types, tools, outcomes,
 * boarding pass descriptors and phone numbers, stored in the ORMLite offline database or as JSON
 * files in the cache directory. Three request styles coexist: blocking calls through
 * AsyncRequestWithError.doRequest that return or throw, callback calls through
 * JsonAsyncRequestWithError that report to a Callback, and Retrofit calls queued on
 * ConfigurationServiceRetrofit. Several sync getters read the database first and contact the
 * server only when the table is empty. State lives in the lazily built singleton: the gate list
 * filled by the Retrofit gate calls, the task type list, and the counters that
 * getCreateMissionData uses to join its two parallel requests.
 */
package com.cyririo.android.server;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.TableUtils;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.model.SharedAirportLocation;
import com.cyririo.android.barcode.boardingPass.BoardingPassDescriptor;
import com.cyririo.android.barcode.boardingPass.BoardingPassDescriptorLoader;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.LoginActivity;
import com.cyririo.android.login.model.Language;
import com.cyririo.android.missions.model.AirplaneItemLocation;
import com.cyririo.android.missions.model.AirplaneModel;
import com.cyririo.android.missions.model.AirportLocation;
import com.cyririo.android.missions.model.MissionOtherClass;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.observation.model.database.ObservationAirplane;
import com.cyririo.android.offline.LoadingSource;
import com.cyririo.android.offline.OfflineDatabaseHelper;
import com.cyririo.android.offline.SqlRequestException;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.resources.model.TaskProcessData;
import com.cyririo.android.resources.model.TaskToolData;
import com.cyririo.android.resources.model.TaskType;
import com.cyririo.android.retrofitservices.ConfigurationServiceRetrofit;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.talk.model.UserCompany;
import com.cyririo.android.util.AsyncDownloadRequest;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithError;
import com.cyririo.android.util.AsyncRequestWithErrorListener;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.JsonAsyncRequestWithError;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Every database method here gets the helper with OpenHelperManager.getHelper and releases it in a
 * finally block, keeping ORMLite's reference count balanced on both the success and the exception
 * paths.
 */
public class ConfigurationService {

    /**
     * Log tag used by the Log.d calls and by CyririoErrorHelper.logException; it is also public,
     * so other classes can reuse it.
     */
    public static final String TAG = "ConfigurationServiceRetrofit";

    /**
     * Context used for preferences, network checks, requests, database helpers, toasts and
     * starting the background service; the singleton passes the application instance here.
     */
    private Context mContext;

    /**
     * Holds whatever was last passed to setTaskTypes; the constructor only starts a background
     * refresh and does not fill this list, so it stays null until someone sets it.
     */
    private ArrayList<TaskType> taskTypes;
    /**
     * Gate list shared by the two Retrofit gate loaders, which replace it wholesale, and by
     * getGateByLocationId, which filters it. It is null until a load succeeds.
     */
    private List<SharedAirportLocation> gates;

    /**
     * Scratch results for getCreateMissionData, written by CreateMissionDataCallback as each
     * request succeeds and read by completedBatchOfData when the last pending request finishes.
     */
    private ArrayList<Airline> tempAirlines;
    private ArrayList<AirportLocation> tempAirportLocations;
    private ArrayList<MissionType> tempMissionTypes;
    public ArrayList<AirplaneModel> tempAirplaneModels;

    /**
     * Caller's callback for the current getCreateMissionData run; a new call overwrites it, so
     * only the latest caller is notified.
     */
    private Callback createMissionDataCallback;

    /**
     * Starts true for each getCreateMissionData run and drops to false as soon as any joined
     * request reports failure; it is never set back to true within a run.
     */
    private boolean batchLoadStatus;

    /**
     * Number of joined requests still outstanding; completedBatchOfData reports to the caller when
     * it reaches zero.
     */
    private int loadedBatchesOfData;

    /**
     * Base listener with empty default bodies, so a caller overrides only the results it asked
     * for. Each method receives either a result list or a null list together with the failing
     * response and/or exception.
     */
    public static class Callback {
        public void onGetServicedAirlinesResult(ArrayList<Airline> airlines, AsyncRequestResponse response, Throwable ex) {
        }
        public void onGetUserLanguagesResult(ArrayList<Language> languages, AsyncRequestResponse response, JSONException ex) {
        }
        public void onGetServicedLocations(ArrayList<AirportLocation> airplaneLocations, AsyncRequestResponse response, Throwable ex) {
        }

        public void onGetMissionTypes(ArrayList<MissionType> airplaneMissions, AsyncRequestResponse response, Throwable ex) {
        }

        /**
         * Unlike the other defaults, this body logs an AsyncRequestException built from response
         * and ex on every call, success included, unless a subclass overrides it.
         */
        public void onGetCreateMissionData(ArrayList<Airline> airlines, ArrayList<AirportLocation> locations, AsyncRequestResponse response, Throwable ex) {
            CyririoErrorHelper.logException(new AsyncRequestException(response, ex));
        }

        public void onGetCompaniesResult(ArrayList<UserCompany> companies, AsyncRequestException ex) {
        }

        public void onTaskToolsResult(ArrayList<TaskToolData> tools, AsyncRequestResponse response, Throwable ex) {
        }

        public void onOutcomesResult(ArrayList<TaskProcessData> outcomes, AsyncRequestResponse response, Throwable ex) {
        }

        public void onGetBoardingPassResult(List<BoardingPassDescriptor> list, AsyncRequestException ex) {

        }

        /**
         * Plain completion signal with no arguments, used by getGateLocationsFromServer; the
         * caller then reads the refreshed list through getGates.
         */
        public interface getGateLocationsCallback{
            void callback();
        }
    }

    /**
     * Construction has a side effect: it immediately asks BackgroundOperationService to download
     * task types, so the first getInstance call already starts that work.
     */
    public ConfigurationService(Context context) {
        this.mContext = context;
        refreshTaskTypes();//load task types upon application start
    }

    /**
     * Returns the holder's instance; the JVM builds ConfigurationServiceWrapper.INSTANCE on first
     * access, so the service and its task type refresh start only then.
     */
    public static ConfigurationService getInstance() {
        return ConfigurationServiceWrapper.INSTANCE;
    }

    public ArrayList<TaskType> getTaskTypes() {
        return taskTypes;
    }

    public void setTaskTypes(ArrayList<TaskType> taskTypes) {
        this.taskTypes = taskTypes;
    }

    public List<SharedAirportLocation> getGates() {
        return gates;
    }

    public void setGates(List<SharedAirportLocation> gates) {
        this.gates = gates;
    }

    /**
     * Filters the cached gates by the airport id of each gate's AirportLocation and sorts the
     * matches by ascending alfaNumOrderIndex, so for order indexes 3, 1, 2 the list comes back as
     * 1, 2, 3. A null gate cache or no match gives an empty list, never null.
     */
    public List<SharedAirportLocation> getGateByLocationId(int airplaneModelLocationId) {
        List<SharedAirportLocation> gateSubList = new ArrayList<>();
        if(getGates() != null)
            for(SharedAirportLocation sharedAirportLocation: getGates()) {
                if(sharedAirportLocation.getAirportLocation().getAirportId() == airplaneModelLocationId) {
                    gateSubList.add(sharedAirportLocation);
                }
            }

        // The comparator orders by explicit less-than and greater-than tests on alfaNumOrderIndex
        // instead of subtraction; Collections.sort is stable, so gates with equal indexes keep
        // their cached order.
        Collections.sort(gateSubList, new Comparator<SharedAirportLocation>() {
            @Override
            public int compare(SharedAirportLocation sharedAirportLocation, SharedAirportLocation t1) {
                return sharedAirportLocation.getAirportLocation().getAlfaNumOrderIndex() < t1.getAirportLocation().getAlfaNumOrderIndex() ? -1
                        : (sharedAirportLocation.getAirportLocation().getAlfaNumOrderIndex() > t1.getAirportLocation().getAlfaNumOrderIndex() ? 1 : 0);
            }
        });

        return gateSubList;
    }

    /**
     * Narrows the airport's sorted gates to those whose location id appears in locationIds.
     * Results keep the sorted gate order, not the order of the ids, and an id listed twice adds
     * its gate twice because the inner loop tests every id.
     */
    public List<SharedAirportLocation> getGateByIds(int airplaneModelLocationId, List<Integer> locationIds) {
        List<SharedAirportLocation> subGates = new ArrayList<>();
        List<SharedAirportLocation> gatesByAirportId = getGateByLocationId(airplaneModelLocationId);
        if(gatesByAirportId != null)
            for(SharedAirportLocation sharedAirportLocation : gatesByAirportId) {
                for(int gateid: locationIds)
                if(gateid == sharedAirportLocation.getAirportLocation().getId()) {
                    subGates.add(sharedAirportLocation);
                }
            }

        return subGates;

    }

    /**
     * Asynchronous: builds the language request, lets JsonAsyncRequestWithError run it, and
     * reports through onGetUserLanguagesResult. The list is passed only when every element parses;
     * a parse error passes null plus the JSONException, an HTTP error passes null plus the
     * response alone.
     */
    public void getUserLanguages(final Callback callback, String token) {
        HttpGet request =
                ServiceRequestCreator.ConfigurationService.createGetUserLanguagesRequest(token);
        JsonAsyncRequestWithError jsonRequest = new JsonAsyncRequestWithError(mContext,
                "GetLanguages", new AsyncRequestWithErrorListener() {
            @Override
            public void onResult(AsyncRequestResponse response, Object context) {
                try {
                    JSONArray jsonUserLanguages = new JSONArray(response.getMessage());
                    ArrayList<Language> languages = new ArrayList<Language>(jsonUserLanguages.length());
                    for (int i=0; i<jsonUserLanguages.length(); ++i) {
                        JSONObject obj = jsonUserLanguages.getJSONObject(i);
                        languages.add(new Language(obj));
                    }
                    callback.onGetUserLanguagesResult(languages, response, null);
                }
                catch (JSONException ex) {
                    callback.onGetUserLanguagesResult(null, response, ex);
                }
            }
            @Override
            public void onErrorResult(AsyncRequestResponse response, Object context) {
                callback.onGetUserLanguagesResult(null, response, null);
            }
        });
        jsonRequest.execute(request);
    }

    /**
     * Local-first lookup: rows stored for this airplane are returned without touching the network,
     * and when the device is offline the database result, even an empty list, is returned. Only an
     * empty table while online triggers the request. It uses the response within the same call, so
     * the caller waits for it.
     */
    public ArrayList<AirplaneItemLocation> getAirplaneItemLocationsSync(int airplaneId) throws AsyncRequestException {
        // Let's try to load from local DB
        List<AirplaneItemLocation> airplaneLocations = getAirplaneItemLocationsFromDb(airplaneId);

        // The network check runs only when the database gave nothing, because || stops at the
        // first true test.
        if (airplaneLocations.size() > 0 || !(CheckNetworkConnectivity.checkNow(mContext))) {
            // If we have items in local DB or we are offline, we return this value
            return (ArrayList<AirplaneItemLocation>) airplaneLocations;
        }

        String token = PreferencesHelper.getToken(mContext);
        HttpGet request = ServiceRequestCreator.createGetAirplaneItems(token, airplaneId);
        AsyncRequestWithError requestTask =
                new AsyncRequestWithError(mContext, "AirplaneItemsRequest");

        AsyncRequestResponse response = requestTask.doRequest(request);
        if (response.isSuccessful()) {
            try {
                ArrayList<AirplaneItemLocation> locations = null;
                String strResponse = response.getMessage();
                // A null or empty body counts as success with no items: it returns an empty list
                // and writes nothing, so the next call queries the server again.
                if (strResponse != null && strResponse.length() > 0) {
                    JSONArray jsonLocations = new JSONArray(strResponse);
                    locations = new ArrayList<AirplaneItemLocation>(jsonLocations.length());
                    for (int i=0; i<jsonLocations.length(); ++i) {
                        JSONObject obj = jsonLocations.getJSONObject(i);
                        AirplaneItemLocation location = new AirplaneItemLocation(obj);

                        // Link each location to the airplane it was requested for
                        location.airplaneId = airplaneId;
                        locations.add(location);
                    }

                    // Saving happens before returning, so the next call for the same airplane is
                    // served from the database; a failure here propagates and the parsed list is
                    // not returned.
                    saveAirplaneItemLocationsToDb(locations);
                } else {
                    locations = new ArrayList<>();
                }

                return locations;
            }
            catch (JSONException ex) {
                // Parse failures are wrapped into an AsyncRequestException, keeping the declared
                // signature with a single checked failure type for callers.
                throw new AsyncRequestException(new ApplicationException(
                        "Failed to parse airplane locations", ex));
            }
        } else {
            throw new AsyncRequestException(response);
        }
    }

    /**
     * Upserts each location inside one ORMLite batch. A row that fails is logged and skipped, so
     * the remaining rows are still written; only failures around the batch itself reach the
     * caller.
     */
    public void saveAirplaneItemLocationsToDb(ArrayList<AirplaneItemLocation> locations) throws AsyncRequestException {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            final Dao<AirplaneItemLocation, Integer> dao =
                    databaseHelper.getDao(AirplaneItemLocation.class);

            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (final AirplaneItemLocation location : locations) {
                        try {
                            dao.createOrUpdate(location);
                        } catch (SQLException ex) {
                            CyririoErrorHelper.logException(TAG,
                                    "Exception saving location: " + location, ex);
                        }
                    }
                    return null;
                }
            });
        }
        catch (SQLException ex) {
            // SQL failures of the DAO or batch become SqlRequestException, and anything else
            // thrown out of callBatchTasks becomes an AsyncRequestException wrapping an
            // ApplicationException.
            throw new SqlRequestException(ex);
        }
        catch (Exception e) {
            throw new AsyncRequestException(new ApplicationException("Failed to insert locations", e));
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Returns every stored location whose airplaneId column equals the argument, possibly an empty
     * list; SQL errors are rethrown as SqlRequestException.
     */
    public List<AirplaneItemLocation> getAirplaneItemLocationsFromDb(int airplaneId)
            throws SqlRequestException {

        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);

        try {
            Dao<AirplaneItemLocation, Integer> dao = databaseHelper.getDao(AirplaneItemLocation.class);
            return dao.queryForEq("airplaneId", airplaneId);
        }
        catch(SQLException ex) {
            throw new SqlRequestException(ex);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Same local-first pattern as getAirplaneItemLocationsSync, but for the whole mission other
     * class table: any stored rows, or being offline, end the call without a request. Otherwise
     * the fetched list is upserted before being returned.
     */
    public ArrayList<MissionOtherClass> getMissionOtherClassesSync() throws AsyncRequestException {

        // Let's try to load from local DB
        ArrayList<MissionOtherClass> missionOtherClasses = getMissionOtherClassesFromDb();

        if (missionOtherClasses.size() > 0 || !(CheckNetworkConnectivity.checkNow(mContext))) {
            return missionOtherClasses;
        }

        String token = PreferencesHelper.getToken(mContext);
        HttpGet request = ServiceRequestCreator.createGetMissionOtherClasses(token);
        AsyncRequestWithError requestTask =
                new AsyncRequestWithError(mContext, "MissionOtherClasses");

        AsyncRequestResponse response = requestTask.doRequest(request);
        if (response.isSuccessful()) {
            try {
                JSONArray jsonMissionOtherClasses = new JSONArray(response.getMessage());
                ArrayList<MissionOtherClass> receivedClasses = new ArrayList<MissionOtherClass>(jsonMissionOtherClasses.length());
                for (int i=0; i<jsonMissionOtherClasses.length(); ++i) {
                    JSONObject obj = jsonMissionOtherClasses.getJSONObject(i);
                    MissionOtherClass missionOtherClass = new MissionOtherClass(obj);
                    receivedClasses.add(missionOtherClass);
                }

                saveMissionOtherClassesInDb(receivedClasses);

                return receivedClasses;
            }
            catch (JSONException ex) {
                throw new AsyncRequestException(new ApplicationException(
                        "Failed to parse airplane locations", ex));
            }
        } else {
            throw new AsyncRequestException(response);
        }
    }

    /**
     * Upserts each class by id in one batch. A single failing row is logged and skipped, and rows
     * already in the table but absent from the list are kept.
     */
    public void saveMissionOtherClassesInDb(final List<MissionOtherClass> missionOtherClasses) throws AsyncRequestException {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            final Dao<MissionOtherClass, Integer> dao =
                    databaseHelper.getDao(MissionOtherClass.class);
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (final MissionOtherClass missionOtherClass: missionOtherClasses) {
                        try {
                            dao.createOrUpdate(missionOtherClass);
                        } catch (SQLException ex) {
                            CyririoErrorHelper.logException(TAG,
                                    "Exception saving missionOtherClass: " + missionOtherClass, ex);
                        }
                    }
                    return null;
                }
            });
        }
        catch (SQLException ex) {
            throw new SqlRequestException(ex);
        }
        catch (Exception e) {
            throw new AsyncRequestException(new ApplicationException("Failed to insert locations", e));
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Copies queryForAll into a new ArrayList, so callers may modify the result without touching
     * the DAO's list.
     */
    public ArrayList<MissionOtherClass> getMissionOtherClassesFromDb()
            throws SqlRequestException {

        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);

        try {
            Dao<MissionOtherClass, Integer> dao = databaseHelper.getDao(MissionOtherClass.class);
            return new ArrayList<MissionOtherClass>(dao.queryForAll());
        }
        catch(SQLException ex) {
            throw new SqlRequestException(ex);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Asynchronous airline fetch. On success the airlines are sorted by name with
     * String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha". They are passed
     * with a null response. A parse error passes null with no response, and an HTTP error passes
     * the response with no exception.
     */
    public void getServicedAirlines(final Callback callback, String token) {
        HttpGet request = ServiceRequestCreator.CompanyService.createGetServicedAirlines(token);
        JsonAsyncRequestWithError jsonRequest = new JsonAsyncRequestWithError(mContext, "GetServicedAirlines",
                new AsyncRequestWithErrorListener() {
                    @Override
                    public void onResult(AsyncRequestResponse response, Object context) {
                        try {
                            JSONArray jsonAirlines = new JSONArray(response.getMessage());
                            ArrayList<Airline> airlines = new ArrayList<Airline>(jsonAirlines.length());
                            for (int i=0; i<jsonAirlines.length(); ++i) {
                                JSONObject obj = jsonAirlines.getJSONObject(i);
                                airlines.add(new Airline(obj));
                            }

                            Collections.sort(airlines, new Comparator<Airline>() {
                                @Override
                                public int compare(Airline airline, Airline airline2) {
                                    return airline.name.compareTo(airline2.name);
                                }
                            });

                            callback.onGetServicedAirlinesResult(airlines, null, null);
                        }
                        catch (JSONException ex) {
                            callback.onGetServicedAirlinesResult(null, null, ex);
                        }
                    }
                    @Override
                    public void onErrorResult(AsyncRequestResponse response, Object context) {
                        callback.onGetServicedAirlinesResult(null, response, null);
                    }
                });
        jsonRequest.execute(request);
    }

    /**
     * Blocking counterpart of the callback version: it returns the airlines in server order,
     * without sorting or saving. A parse failure throws ApplicationException directly, and an
     * unsuccessful response throws AsyncRequestException.
     */
    public ArrayList<Airline> getServicedAirlines(String token)
            throws AsyncRequestException, ApplicationException {

        HttpGet request = ServiceRequestCreator.CompanyService.createGetServicedAirlines(token);
        AsyncRequestWithError requestTask = new AsyncRequestWithError(mContext, "GetAirlines");
        AsyncRequestResponse response = requestTask.doRequest(request);
        if (response.isSuccessful()) {
            try {
                JSONArray jsonAirlines = new JSONArray(response.getMessage());
                ArrayList<Airline> airlines = new ArrayList<Airline>(jsonAirlines.length());
                for (int i = 0; i < jsonAirlines.length(); ++i) {
                    JSONObject obj = jsonAirlines.getJSONObject(i);
                    airlines.add(new Airline(obj));
                }
                return airlines;
            } catch (JSONException ex) {
                throw new ApplicationException("Failed to parse the airlines list", ex);
            }
        } else {
            throw new AsyncRequestException(response);
        }
    }

    /**
     * Reads every cached airline. SQL errors are reported as an AsyncRequestException carrying
     * status 500, the ClientSqlError code, the SQL message and the cause.
     */
    public ArrayList<Airline> getServicedAirlinesFromDb() throws AsyncRequestException {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext,
                OfflineDatabaseHelper.class);

        try {
            return (ArrayList<Airline>) databaseHelper.getAirlineDao().queryForAll();
        }
        catch (SQLException ex) {
            throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError,
                    ServerErrorCodes.ClientSqlError,
                    ex.getMessage(), null, ex);
        }
        finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Returns the airline with this primary key, or whatever queryForId gives for a missing id;
     * SQL errors use the same status 500 ClientSqlError wrapping as the other reads.
     */
    public Airline getServicedAirlineByIdFromDb(int id) throws AsyncRequestException {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext,
                OfflineDatabaseHelper.class);
        try {
            return databaseHelper.getAirlineDao().queryForId(id);
        } catch (SQLException ex) {
            throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError,
                    ServerErrorCodes.ClientSqlError,
                    ex.getMessage(), null, ex);
        }
        finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Replaces the airline table with the given list: the table is cleared first, then every
     * airline is upserted inside one batch.
     */
    public void saveAirlinesToDb(final ArrayList<Airline> airlines) throws AsyncRequestException {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext,
                OfflineDatabaseHelper.class);
        try {
            final Dao<Airline, Integer> airlineDao = databaseHelper.getAirlineDao();

            // Clearing runs before and outside the batch, so if an insert later fails, the table
            // holds only the rows written before the failure.
            TableUtils.clearTable(airlineDao.getConnectionSource(), Airline.class);

            airlineDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Airline air : airlines) {
                        airlineDao.createOrUpdate(air);
                    }

                    return null;
                }
            });
        }
        catch (SQLException ex) {
            throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError,
                    ServerErrorCodes.ClientSqlError,
                    ex.getMessage(), null, ex);
        }
        catch (Exception e) {
            throw new AsyncRequestException(new ApplicationException("Failed to insert airlines into table", e));
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Queues a Retrofit request for every observation airplane and stores the body when it
     * arrives. Nothing is returned; errors are only logged or passed to
     * ErrorHandling.handleHttpsErrors for non-success status codes.
     */
    public void getAllObservationAirplane(){
        Log.d(TAG, "getAllObservationAirplane");
        String tocken = PreferencesHelper.getToken(CyriRioApplication.getInstance());
        Call<List<ObservationAirplane>> call = ConfigurationServiceRetrofit.getInstance().getApi().getAllAirplaneTailForObservation(tocken);

        call.enqueue(new retrofit2.Callback<List<ObservationAirplane>>() {
            @Override
            public void onResponse(Call<List<ObservationAirplane>> call, Response<List<ObservationAirplane>> response) {
                if(response.isSuccessful()) {
                    try {
                        saveAllObservationAirplaneToDB(response.body());
                    } catch (AsyncRequestException e) {
                        CyririoErrorHelper.logException(TAG, "Exception saving ObservationAirplane: ", e);
                    }
                } else {
                    ErrorHandling.handleHttpsErrors(CyriRioApplication.getInstance(), response);
                }
            }

            @Override
            public void onFailure(Call<List<ObservationAirplane>> call, Throwable t) {
                CyririoErrorHelper.logException(TAG, "Failure getting ObservationAirplane: ", t);
            }
        });
    }

    /**
     * Inserts only airplanes whose id is not stored yet; createIfNotExists leaves existing rows
     * untouched, so changed server data for a known id does not overwrite the stored copy. A
     * failing row is logged and the rest continue.
     */
    public void saveAllObservationAirplaneToDB(final List<ObservationAirplane> airplanes) throws AsyncRequestException {
        Log.d(TAG, "saveAllObservationAirplaneToDB: "+ airplanes);
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            final Dao<ObservationAirplane, Integer> airplaneDao =
                    databaseHelper.getObservationAirplaneDao();
            airplaneDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (final ObservationAirplane airplane : airplanes) {
                        try {
                            airplaneDao.createIfNotExists(airplane) ;
                        } catch (SQLException ex) {
                            CyririoErrorHelper.logException(TAG,
                                    "Exception saving ObservationAirplane: " + airplane, ex);
                        }
                    }
                    return null;
                }
            });
        }
        catch (SQLException ex) {
            throw new SqlRequestException(ex);
        }
        catch (Exception e) {
            throw new AsyncRequestException(new ApplicationException("Failed to insert ObservationAirplane", e));
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Loads shared locations for all airports and, on a successful status, replaces the gate cache
     * with the body. A failed call or error status leaves the previous cache in place.
     */
    public void getAllGateLocationsFromServer(){
        Log.d(TAG, "getAllGateLocationsFromServer:");
        String tocken = PreferencesHelper.getToken(CyriRioApplication.getInstance().getApplicationContext());
        Call<List<SharedAirportLocation>> call = ConfigurationServiceRetrofit.getInstance().getApi()
                .loadAllSharedLocations(tocken, true);
        call.enqueue(new retrofit2.Callback<List<SharedAirportLocation>>() {
            @Override
            public void onResponse(Call<List<SharedAirportLocation>> call, Response<List<SharedAirportLocation>> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "getAllGateLocationsFromServer: Got GATES: "+ response.body().size());
                    setGates(response.body());
                }
            }

            @Override
            public void onFailure(Call<List<SharedAirportLocation>> call, Throwable t) {

                CyririoErrorHelper.logException(t);
            }
        });

    }

    /**
     * Loads one airport's shared locations into the gate cache, replacing gates of every other
     * airport. The callback runs after a successful status, with or without a body, and after a
     * transport failure together with a toast. An HTTP error status shows the toast and returns
     * without calling it.
     */
    public void getGateLocationsFromServer(int airportId, final ConfigurationService.Callback.getGateLocationsCallback callback){
        String tocken = PreferencesHelper.getToken(CyriRioApplication.getInstance().getApplicationContext());
        Call<ArrayList<SharedAirportLocation>> call = ConfigurationServiceRetrofit.getInstance().getApi()
                .loadSharedLocations(tocken, airportId, true);
        call.enqueue(new retrofit2.Callback<ArrayList<SharedAirportLocation>>() {
            @Override
            public void onResponse(Call<ArrayList<SharedAirportLocation>> call, Response<ArrayList<SharedAirportLocation>> response) {
                if (response.isSuccessful()) {
                    if(response.body() != null)
                        setGates(response.body());
                } else {
                    Toast.makeText(mContext, mContext.getString(R.string.gate_location_error), Toast.LENGTH_LONG).show();
                    return;
                }
                callback.callback();
            }

            @Override
            public void onFailure(Call<ArrayList<SharedAirportLocation>> call, Throwable t) {
                CyririoErrorHelper.logException("LoadLocations", t);
                Toast.makeText(mContext, mContext.getString(R.string.gate_location_error), Toast.LENGTH_LONG).show();
                callback.callback();
            }
        });
    }

    /**
     * Returns the cached airplanes of one airline sorted by the code column ascending; SQL errors
     * become the status 500 ClientSqlError AsyncRequestException.
     */
    public List<ObservationAirplane> getAllObservationAirplaneFromDB(int airlineId) throws AsyncRequestException {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<ObservationAirplane, Integer> observationAirplaneDao = databaseHelper.getObservationAirplaneDao();
            QueryBuilder<ObservationAirplane, Integer> queryBuilder = observationAirplaneDao.queryBuilder();
            queryBuilder.where().eq("airlineId", airlineId);
            queryBuilder.orderBy("code", true);
            return observationAirplaneDao.query(queryBuilder.prepare());
        } catch (SQLException ex) {
            throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError,
                    ServerErrorCodes.ClientSqlError,
                    ex.getMessage(), null, ex);
        }
        finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Looks up one cached airplane by id; a SQL error is printed and turns into null, so callers
     * see null both for a failure and for whatever queryForId returns on a missing id.
     */
    public ObservationAirplane getAirplaneByIdFromDB(int airplaneId) {

        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            return databaseHelper.getObservationAirplaneDao().queryForId(airplaneId);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Fetches the cached airplanes whose id is in the list with a single IN query; on SQL error it
     * prints the trace and returns null rather than an empty list.
     */
    public List<ObservationAirplane> getAirplaneWhereIdsFromDB(List<Integer> ids) {

        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<ObservationAirplane, Integer> observationAirplaneDao = databaseHelper.getObservationAirplaneDao();
            Where<ObservationAirplane, Integer> where = observationAirplaneDao.queryBuilder().where();
            where.in("id", ids);
            PreparedQuery<ObservationAirplane> preparedQuery = where.prepare();
            return observationAirplaneDao.query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Queues a fetch of the available mission types and upserts them when the list is non-empty.
     * An empty list writes nothing and stored types absent from the response are kept, so the
     * table only grows or changes.
     */
    public void getAvailableMissionTypesFromServer(){
        Log.d(TAG, "getAvailableMissionTypesFromServer");
        String tocken = PreferencesHelper.getToken(CyriRioApplication.getInstance());
        Call<List<MissionType>> call = ConfigurationServiceRetrofit.getInstance().getApi()
                .getAvailableMissionTypes(tocken);
        call.enqueue(new retrofit2.Callback<List<MissionType>>() {
            @Override
            public void onResponse(Call<List<MissionType>> call, Response<List<MissionType>> response) {
                if(response.isSuccessful()) {
                    ArrayList<MissionType> missionTypes = new ArrayList<>();
                    missionTypes.addAll(response.body());
                    if(missionTypes.size() > 0) {
                        try {
                            saveMissionTypesToDb(missionTypes);
                        } catch (SqlRequestException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<List<MissionType>> call, Throwable t) {
                CyririoErrorHelper.logException("Error getAvailableMissionTypesFromServer", t);
            }
        });
    }

    /**
     * Blocking airport fetch that also stores the raw response text in airports.json in the cache
     * directory. A failed write is swallowed, so the parsed airports are returned anyway; parse
     * errors throw ApplicationException and unsuccessful responses throw AsyncRequestException.
     */
    public ArrayList<Airport> getServicedAirports(String token)
            throws ApplicationException, AsyncRequestException {

        HttpGet request = ServiceRequestCreator.CompanyService.createGetServicedAirports(token);
        AsyncRequestWithError requestTask = new AsyncRequestWithError(mContext, "GetAirports");
        AsyncRequestResponse response = requestTask.doRequest(request);
        if (response.isSuccessful()) {
            try {
                JSONArray jsonAirports = new JSONArray(response.getMessage());
                ArrayList<Airport> airports = new ArrayList<Airport>(jsonAirports.length());
                for (int i = 0; i < jsonAirports.length(); ++i) {
                    JSONObject obj = jsonAirports.getJSONObject(i);
                    airports.add(new Airport(obj));
                }

                try {
                    writeStringToFile(response.getMessage(), AIRPORTS_JSON_FILE);
                } catch (ApplicationException ex) {  }

                return airports;
            } catch (JSONException ex) {
                throw new ApplicationException(ex);
            }
        } else {
            throw new AsyncRequestException(response);
        }
    }

    /**
     * Reads every cached airport; SQL errors become the status 500 ClientSqlError
     * AsyncRequestException.
     */
    public ArrayList<Airport> getServicedAirportsFromDb() throws AsyncRequestException {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            return (ArrayList<Airport>) databaseHelper.getAirportDao().queryForAll();
        } catch (SQLException ex) {
            throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError,
                    ServerErrorCodes.ClientSqlError,
                    ex.getMessage(), null, ex);
        }
        finally {
            OpenHelperManager.releaseHelper();
        }
    }

    public Airport getServicedAirportByIdFromDb(int id) throws AsyncRequestException {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext,
                OfflineDatabaseHelper.class);
        try {
            return databaseHelper.getAirportDao().queryForId(id);
        } catch (SQLException ex) {
            throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError,
                    ServerErrorCodes.ClientSqlError,
                    ex.getMessage(), null, ex);
        }
        finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Returns the cached airports whose id is in the set, using one IN query; the set's iteration
     * order has no effect on the result order.
     */
    public List<Airport> getAirportsWhereIDsFromDB(Set<Integer> ids) throws AsyncRequestException {
        Log.d(TAG, "getAirportsWhereIDsFromDB");
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<Airport, Integer> observationAirportDao = databaseHelper.getAirportDao();
            Where<Airport, Integer> where = observationAirportDao.queryBuilder().where();
            where.in("id", ids);
            PreparedQuery<Airport> preparedQuery = where.prepare();
            return observationAirportDao.query(preparedQuery);
        } catch (SQLException ex) {
            throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError,
                    ServerErrorCodes.ClientSqlError,
                    ex.getMessage(), null, ex);
        }
        finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Same IN query as getAirportsWhereIDsFromDB but against the airline table; it logs under the
     * airport method's message.
     */
    public List<Airline> getAirlinesWhereIDsFromDB(Set<Integer> ids) throws AsyncRequestException {
        Log.d(TAG, "getAirportsWhereIDsFromDB");
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<Airline, Integer> observationAirlineDao = databaseHelper.getAirlineDao();
            Where<Airline, Integer> where = observationAirlineDao.queryBuilder().where();
            where.in("id", ids);
            PreparedQuery<Airline> preparedQuery = where.prepare();
            return observationAirlineDao.query(preparedQuery);
        } catch (SQLException ex) {
            throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError,
                    ServerErrorCodes.ClientSqlError,
                    ex.getMessage(), null, ex);
        }
        finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Replaces the airport table: it clears it, then inserts each airport with create, not
     * createOrUpdate. Two entries with the same id therefore make the batch fail, and that failure
     * is rethrown as an AsyncRequestException.
     */
    public void saveAirportsToDb(final ArrayList<Airport> airports) throws AsyncRequestException {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext,
                OfflineDatabaseHelper.class);
        try {
            final Dao<Airport, Integer> airportDao = databaseHelper.getAirportDao();

            TableUtils.clearTable(airportDao.getConnectionSource(), Airport.class);

            airportDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Airport airport : airports) {
                        airportDao.create(airport);
                    }

                    return null;
                }
            });
        }
        catch (SQLException ex) {
            throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError,
                    ServerErrorCodes.ClientSqlError,
                    ex.getMessage(), null, ex);
        }
        catch (Exception e) {
            throw new AsyncRequestException(new ApplicationException("Failed to insert airports in the table", e));
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Asynchronous location fetch for one airport. Each array element wraps the location in a
     * nested "airportLocation" object; if any element lacks it, the JSONException makes the
     * callback receive null for the whole list.
     */
    public void getAirportLocations(final Callback callback, String token, int airportId) {
        HttpGet request =
                ServiceRequestCreator.ConfigurationService.createGetShareAirportLocations(token, airportId);
        JsonAsyncRequestWithError jsonRequest = new JsonAsyncRequestWithError(mContext,
                "GetAirportLocations", new AsyncRequestWithErrorListener() {
            @Override
            public void onResult(AsyncRequestResponse response, Object context) {
                try {
                    JSONArray jsonAirportLocations = new JSONArray(response.getMessage());
                    ArrayList<AirportLocation> airportLocationsLocations = new ArrayList<AirportLocation>(jsonAirportLocations.length());
                    for (int i=0; i<jsonAirportLocations.length(); ++i) {
                        JSONObject obj = jsonAirportLocations.getJSONObject(i);
                        airportLocationsLocations.add(new AirportLocation(obj.getJSONObject("airportLocation")));
                    }

                    callback.onGetServicedLocations(airportLocationsLocations, response, null);
                }
                catch (JSONException ex) {
                    callback.onGetServicedLocations(null, response, ex);
                }
            }
            @Override
            public void onErrorResult(AsyncRequestResponse response, Object context) {
                callback.onGetServicedLocations(null, response, null);
            }
        });
        jsonRequest.execute(request);
    }

    /**
     * Returns stored mission types when there are any, without a network or connectivity check.
     * Otherwise it requests the types for the current job id stored in preferences, saves them and
     * returns them.
     */
    public ArrayList<MissionType> getMissionTypes(String token) throws AsyncRequestException {
        //If mission types are already in local db return them
        ArrayList<MissionType> dbMissionTypes = getMissionTypesFromDb();
        if(dbMissionTypes != null && dbMissionTypes.size() > 0) {
            return dbMissionTypes;
        }

        // The current job id is sent as the jurisdiction parameter of the mission type request.
        int jurisdictionId = PreferencesHelper.getCurrentJobId(mContext);
        HttpGet request =
                ServiceRequestCreator.ConfigurationService.createGetMissionTypesRequest(token, jurisdictionId);
        AsyncRequestWithError requestTask =
                new AsyncRequestWithError(mContext, "GetMissionTypes");
        AsyncRequestResponse response = requestTask.doRequest(request);
        if (response.isSuccessful()) {
            try {
                JSONArray jsonMissionTypes = new JSONArray(response.getMessage());
                ArrayList<MissionType> missionTypes = new ArrayList<MissionType>(jsonMissionTypes.length());
                for (int i=0; i<jsonMissionTypes.length(); ++i) {
                    JSONObject obj = jsonMissionTypes.getJSONObject(i);
                    missionTypes.add(new MissionType(obj));
                }

                // A save failure propagates as SqlRequestException, so the parsed types are not
                // returned in that case.
                saveMissionTypesToDb(missionTypes);

                return missionTypes;
            }
            catch (JSONException ex) {
                throw new AsyncRequestException(new ApplicationException(
                        "Failed to parse mission types", ex));
            }
        }
        else {
            throw new AsyncRequestException(response);
        }
    }

    /**
     * Upserts each mission type inside one batch. Unlike the airline and location savers, one
     * failing row aborts the whole batch, and every failure, SQL or not, surfaces as
     * SqlRequestException.
     */
    public void saveMissionTypesToDb(final ArrayList<MissionType> missionTypes)
            throws SqlRequestException {

        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext,
                OfflineDatabaseHelper.class);

        try {
            final Dao<MissionType, Integer> missionTypeDao = databaseHelper.getDao(MissionType.class);
            missionTypeDao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (MissionType mission : missionTypes) {
                        missionTypeDao.createOrUpdate(mission);
                    }
                    return null;
                }
            });
        }
        catch (SQLException ex) {
            throw new SqlRequestException(ex);
        }
        catch (Exception e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Reads all mission types and sorts them by trimmed name, so " Cargo" and "Cargo" compare as
     * equal. A type with a null name compares equal to any other. SQL errors are logged and give
     * an empty list instead of an exception.
     */
    public ArrayList<MissionType> getMissionTypesFromDb()  {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            ArrayList<MissionType> missionTypes = (ArrayList<MissionType>) databaseHelper.getDao(MissionType.class).queryForAll();
            Collections.sort(missionTypes, new Comparator<MissionType>() {
                @Override
                public int compare(MissionType missionType, MissionType t1) {
                    if (missionType.name != null && t1.name != null) {
                        return missionType.name.trim().compareTo(t1.name.trim());
                    }
                    return 0;
                }
            });

            return missionTypes;
        } catch (SQLException ex) {
            CyririoErrorHelper.logException("Error getMissionTypesFromDb:", ex);
        }
        finally {
            OpenHelperManager.releaseHelper();
        }
        return new ArrayList<>();
    }

    /**
     * Returns the mission types whose id is in the list via one IN query; SQL errors are logged
     * and produce an empty list.
     */
    public List<MissionType> getMissionTypesByIdsFromDB(List<Integer> ids) {
        Log.d(TAG, "getMissionTypesByIdsFromDB: ");
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<MissionType, Integer> missionTypeDao = databaseHelper.getDao(MissionType.class);
            Where<MissionType, Integer> where = missionTypeDao.queryBuilder().where();
            where.in("id", ids);
            return missionTypeDao.query(where.prepare());
        } catch (SQLException e) {
            CyririoErrorHelper.logException("getMissionTypesByIdsFromDB ", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return new ArrayList<>();
    }


    /**
     * Asynchronous boarding pass descriptor fetch; the body is handed to
     * BoardingPassDescriptorLoader. Any exception during loading, not only JSON errors, is
     * reported as an AsyncRequestException that wraps both the response and an
     * ApplicationException.
     */
    public void getBoardingPassDescriptors(final Callback callback, String token) {
        HttpGet request =
                ServiceRequestCreator.ConfigurationService.createGetBoardingPassDescriptors(token);
        JsonAsyncRequestWithError jsonRequest = new JsonAsyncRequestWithError(mContext,
                "GetBoardingPassDescriptors", new AsyncRequestWithErrorListener() {
            @Override
            public void onResult(AsyncRequestResponse response, Object context) {
                try {
                    android.util.Log.d("config boarding ", " ress"+ response.getMessage());
                    List<BoardingPassDescriptor> descriptors =
                            BoardingPassDescriptorLoader.loadBoardingPassDescriptorsFromString(response.getMessage());
                    android.util.Log.d("config boarding ", " descriptors sssss"+ descriptors.size());
                    callback.onGetBoardingPassResult(descriptors, null);
                }
                catch (Exception ex) {
                    android.util.Log.e("config boarding ", " exception "+ ex.getMessage());
                    callback.onGetBoardingPassResult(null, new AsyncRequestException(response, new ApplicationException(ex)));
                }
            }
            @Override
            public void onErrorResult(AsyncRequestResponse response, Object context) {
                callback.onGetBoardingPassResult(null, new AsyncRequestException(response));
            }
        });
        jsonRequest.execute(request);
    }

    /**
     * Asynchronous mission type fetch filtered by job, customer and airplane; nothing is saved. On
     * success the response argument is null, and on an HTTP error both the response and an
     * AsyncRequestException built from it are passed.
     */
    public void getMissionTypesByAirlineAndAircraftModel(final Callback callback,
                                                         String token, int jobId, int customerId, int airplaneId) {
        HttpGet request =
                ServiceRequestCreator.ConfigurationService.createGetMissionTypesRequest(
                        token, jobId, customerId, airplaneId);
        JsonAsyncRequestWithError jsonRequest = new JsonAsyncRequestWithError(mContext,
                "GetMissionTypes", new AsyncRequestWithErrorListener() {
            @Override
            public void onResult(AsyncRequestResponse response, Object context) {
                try {
                    JSONArray jsonMissionTypes = new JSONArray(response.getMessage());
                    ArrayList<MissionType> missionTypes = new ArrayList<MissionType>(jsonMissionTypes.length());
                    for (int i=0; i<jsonMissionTypes.length(); ++i) {
                        JSONObject obj = jsonMissionTypes.getJSONObject(i);
                        missionTypes.add(new MissionType(obj));
                    }

                    callback.onGetMissionTypes(missionTypes, null, null);
                }
                catch (JSONException ex) {
                    callback.onGetMissionTypes(null, null, ex);
                }
            }
            @Override
            public void onErrorResult(AsyncRequestResponse response, Object context) {
                callback.onGetMissionTypes(null, response, new AsyncRequestException(response));
            }
        });
        jsonRequest.execute(request);

    }

    /**
     * Runs the airline and airport location requests in parallel and reports once through
     * cb.onGetCreateMissionData when both have answered. Each run resets the success flag and
     * replaces the stored caller callback, so overlapping runs share one counter.
     */
    public void getCreateMissionData(Callback cb, String token, int airportId) {
        batchLoadStatus = true;
        this.createMissionDataCallback = cb;

        CreateMissionDataCallback config =
                new CreateMissionDataCallback();
        // Both requests report to the same CreateMissionDataCallback, which stores each result in
        // the temp fields and counts it down through completedBatchOfData.
        getServicedAirlines(config, token);
        getAirportLocations(config, token, airportId);

        // two pending requests: airlines and airport locations
        loadedBatchesOfData = 2;
    }

    /**
     * Join point for the parallel requests, synchronized so two completions cannot decrement the
     * counter at once. For example, airlines succeed and the count goes from 2 to 1, then
     * locations fail and it goes to 0 with the flag false. The caller then gets null lists plus
     * the locations' response and exception.
     */
    protected synchronized void completedBatchOfData(boolean success, AsyncRequestResponse response, Throwable ex) {
        loadedBatchesOfData--;

        if (!success) {
            batchLoadStatus = false;
        }

        // Reports only on the transition to zero; the response and exception passed on failure are
        // those of the last call, which is not necessarily the one that failed.
        if (loadedBatchesOfData == 0) {
            if (batchLoadStatus) {
                createMissionDataCallback.onGetCreateMissionData(tempAirlines,
                        tempAirportLocations, null, null);
            }
            else {
                createMissionDataCallback.onGetCreateMissionData(null, null, response, ex);
            }
        }
    }

    /**
     * Adapter that turns each result callback into a completion count: a non-null list is stored
     * in its temp field and counted as success, and a null list counts as failure.
     * getCreateMissionData issues only the airline and location requests, so its counter of two
     * matches those two callbacks.
     */
    private final class CreateMissionDataCallback extends Callback {
        @Override
        public void onGetServicedAirlinesResult(ArrayList<Airline> airlines,
                                                AsyncRequestResponse response,
                                                Throwable ex) {
            Log.d(TAG, "Airlines " + airlines);
            if (airlines != null) {
                tempAirlines = airlines;
                completedBatchOfData(true, response, ex);
            }
            else {
                completedBatchOfData(false, response, ex);
            }
        }

        @Override
        public void onGetServicedLocations(ArrayList<AirportLocation> airportLocationsLocations, AsyncRequestResponse response, Throwable ex) {
            Log.d(TAG, "Locations "+ airportLocationsLocations);
            if (airportLocationsLocations != null) {
                tempAirportLocations = airportLocationsLocations;
                completedBatchOfData(true, response, ex);
            }
            else {
                completedBatchOfData(false, response, ex);
            }
        }

        @Override
        public void onGetMissionTypes(ArrayList<MissionType> airplaneMissions, AsyncRequestResponse response, Throwable ex) {
            Log.d(TAG, "MissionTypes "+ airplaneMissions);
            if (airplaneMissions != null) {
                tempMissionTypes = airplaneMissions;
                completedBatchOfData(true, response, ex);
            }
            else {
                completedBatchOfData(false, response, ex);
            }
        }
    }

    /**
     * Downloads the diagram and loads the image in a cache
     */
    public byte[] downloadAndLoadInCacheAirplaneDiagramSync(String token, int airplaneId) {
        HttpGet request =
                ServiceRequestCreator.ConfigurationService.createGetAirplaneDiagramRequest(
                        token, airplaneId);
        // Only this variant sets UPDATE_SESSION_HEADER to "false" on the diagram request; the save
        // variant sends the request without it.
        request.setHeader(ServiceRequestCreator.UPDATE_SESSION_HEADER, "false");

        AsyncDownloadRequest downloadRequest = new AsyncDownloadRequest(mContext) {
            @Override
            protected void doBackgroundWork(byte[] bitmapBytes) throws Exception {
                // Empty downloads are not cached; non-empty bytes go to the airplane BitmapCache
                // through setBitmap keyed by the integer airplane id. The same bytes are returned
                // to the caller in either case.
                if (bitmapBytes.length > 0)
                    BitmapCache.getAirplaneCache(mContext).setBitmap(bitmapBytes, airplaneId);
            }

            @Override
            protected void onDownloadComplete(byte[] bitmapBytes) {

            }
        };
        return downloadRequest.doRequest(request);
    }


    /**
     * Same diagram download, but non-empty bytes are stored through saveBitmapToLocalCache under
     * the airplane id converted to a string, and the bytes are returned from doRequest.
     */
    public byte[] downloadAndSaveInCacheAirplaneDiagramSync(String token, final int airplaneId) {
        HttpGet request =
                ServiceRequestCreator.ConfigurationService.createGetAirplaneDiagramRequest(
                        token, airplaneId);

        AsyncDownloadRequest downloadRequest = new AsyncDownloadRequest(mContext) {
            @Override
            protected void doBackgroundWork(byte[] bitmapBytes) throws Exception {
                if (bitmapBytes.length > 0)
                    BitmapCache.getAirplaneCache(mContext)
                            .saveBitmapToLocalCache(bitmapBytes, String.valueOf(airplaneId));
            }

            @Override
            protected void onDownloadComplete(byte[] bitmapBytes) {

            }
        };
        return downloadRequest.doRequest(request);
    }

    /**
     * Name of the cache file that getServicedAirports fills with the raw airports response.
     */
    public static final String AIRPORTS_JSON_FILE = "airports.json";

    /**
     * Writes data to fileName in the external cache directory when external storage is mounted,
     * else in the internal cache directory. FileWriter is opened without append, so an existing
     * file is replaced rather than extended.
     */
    public void writeStringToFile(String data, String fileName) throws ApplicationException {
        File cacheDir = null;
        boolean hasExternal = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (hasExternal) {
            // getExternalCacheDir can return null; new File(null, name) then has no parent, and
            // the check below turns that into the "Null cache directory" error.
            cacheDir = CyriRioApplication.getInstance().getApplicationContext().getExternalCacheDir();
        }
        else {
            cacheDir = CyriRioApplication.getInstance().getApplicationContext().getCacheDir();
        }
        File itemTypesFile = new File(cacheDir, fileName);
        // Parent directories and the file are created only when the file is missing; a failure
        // there is reported as ApplicationException before any write is attempted.
        if (!itemTypesFile.exists()) {
            try {
                File parentDir = itemTypesFile.getParentFile();
                if (parentDir == null) {
                    throw new IOException("Null cache directory: " + itemTypesFile.getAbsolutePath());
                }
                parentDir.mkdirs();
                itemTypesFile.createNewFile();
            } catch (IOException e) {
                throw new ApplicationException("Failed to create item types file", e);
            }
        }

        try {
            BufferedWriter fileWriter = new BufferedWriter(new FileWriter(itemTypesFile));
            fileWriter.write(data);
            fileWriter.close();
        } catch (IOException e) {
            throw new ApplicationException("Failed to write item types string to file", e);
        }
    }

    /**
     * Reads fileName back from whichever cache directory the current storage state selects. If the
     * state changed since the write, it looks in the other directory and fails with "Item types
     * file not found".
     */
    public String readStringFromFile(String fileName) throws ApplicationException {
        File cacheDir = null;
        boolean hasExternal = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (hasExternal) {
            cacheDir = CyriRioApplication.getInstance().getApplicationContext().getExternalCacheDir();
        }
        else {
            cacheDir = CyriRioApplication.getInstance().getApplicationContext().getCacheDir();
        }
        File itemTypesFile = new File(cacheDir, fileName);

        try {
            BufferedReader fileReader = new BufferedReader(new FileReader(itemTypesFile));
            try {
                String line;
                String data = "";
                // Lines are appended without their line breaks, so a file holding "[" and "{...}"
                // and "]" on separate lines comes back as "[{...}]". That is harmless for the JSON
                // stored here but changes multi-line text.
                while ((line = fileReader.readLine()) != null) {
                    data += line;
                }
                return data;
            } finally {
                // The reader is closed in finally, so it is released whether the loop ends
                // normally or an IOException escapes.
                fileReader.close();
            }
        }
        catch (FileNotFoundException e) {
            throw new ApplicationException("Item types file not found", e);
        }
        catch (IOException e) {
            throw new ApplicationException("Failed to read from item types file", e);
        }
    }

    /**
     * Asynchronous tool fetch for a task; each element is built by TaskToolData.fromJSON. The
     * response is passed to the callback on success, on parse error and on HTTP error alike; only
     * the list and the exception tell the cases apart.
     */
    public void downloadTools(final Callback callback, String token, int taskTypeId,
                              int serviceTypeId, int taskSourceOutId, int taskId) {
        HttpGet request = ServiceRequestCreator.ConfigurationService.createGetTaskToolsRequest(
                token, taskTypeId, serviceTypeId, taskSourceOutId, taskId);
        JsonAsyncRequestWithError requestTask = new JsonAsyncRequestWithError(mContext,
                "ToolsRequest", new AsyncRequestWithErrorListener() {
            @Override
            public void onResult(AsyncRequestResponse response, Object context) {
                JSONArray jsonTools = null;
                try {
                    jsonTools = new JSONArray(response.getMessage());
                    ArrayList<TaskToolData> tools = new ArrayList<TaskToolData>(jsonTools.length());
                    for (int i=0; i<jsonTools.length(); ++i) {
                        JSONObject jsonTool = jsonTools.getJSONObject(i);
                        tools.add(TaskToolData.fromJSON(jsonTool));
                    }

                    callback.onTaskToolsResult(tools, response, null);

                } catch (JSONException e) {
                    callback.onTaskToolsResult(null, response, e);
                }
            }

            @Override
            public void onErrorResult(AsyncRequestResponse response, Object context) {
                callback.onTaskToolsResult(null, response, null);
            }
        });
        requestTask.execute(request);
    }

    /**
     * Asynchronous outcome fetch for a task type and tool, parsed into TaskProcessData objects. It
     * follows the same reporting scheme as downloadTools: the response is always passed, and the
     * list is null on failure.
     */
    public void downloadOutcomes(final Callback callback, String token, int jurisdictionCode,
                                 int taskTypeId, int taskSouranceId, int selectedTool) {
        HttpGet request = ServiceRequestCreator.ConfigurationService.createGetTaskOutcomesRequest(
                token, jurisdictionCode, taskTypeId, taskSouranceId, selectedTool);
        JsonAsyncRequestWithError requestTask = new JsonAsyncRequestWithError(mContext,
                "OutcomesRequest", new AsyncRequestWithErrorListener() {
            @Override
            public void onResult(AsyncRequestResponse response, Object context) {
                try {
                    JSONArray jsonOutcomes = new JSONArray(response.getMessage());
                    ArrayList<TaskProcessData> outcomes =
                            new ArrayList<TaskProcessData>(jsonOutcomes.length());
                    for (int i=0; i<jsonOutcomes.length(); ++i) {
                        JSONObject jsonOutcome = jsonOutcomes.getJSONObject(i);
                        outcomes.add(new TaskProcessData(jsonOutcome));
                    }

                    callback.onOutcomesResult(outcomes, response, null);

                } catch (JSONException e) {
                    callback.onOutcomesResult(null, response, e);
                }
            }

            @Override
            public void onErrorResult(AsyncRequestResponse response, Object context) {
                callback.onOutcomesResult(null, response, null);
            }
        });
        requestTask.execute(request);
    }

    /**
     * Result holder for getPhoneNumberForImei; it is an inner class, so instances are created
     * through a ConfigurationService instance.
     */
    public class PhoneDto {
        public String phoneNumber;
        public LoginActivity.PhoneNumberSource source;
    }

    /**
     * Blocking lookup of the phone number stored for an IMEI. It returns null when the body is
     * null or lacks a non-null PhoneNumber; otherwise the source defaults to Unknown. For example,
     * {"PhoneNumber":"x","PhoneNumberSource":null} yields number "x" with source Unknown.
     */
    public PhoneDto getPhoneNumberForImei(String imei)
            throws ApplicationException, AsyncRequestException {
        String phoneNumber = null;

        HttpGet request = ServiceRequestCreator.ConfigurationService.createGetPhoneNumberForIMEI(imei);
        AsyncRequestWithError asyncRequest = new AsyncRequestWithError(mContext, "GetPhoneNumber");
        AsyncRequestResponse response = asyncRequest.doRequest(request);
        if (response.isSuccessful()) {
            try {
                String strResponse = response.getMessage();
                if (strResponse != null) {
                    JSONObject jsonResponse = new JSONObject(strResponse);
                    phoneNumber = null;
                    if (jsonResponse.has("PhoneNumber") && !jsonResponse.isNull("PhoneNumber")) {
                        phoneNumber = jsonResponse.getString("PhoneNumber");
                    }

                    if (phoneNumber != null) {
                        PhoneDto result = new PhoneDto();
                        result.phoneNumber = phoneNumber;
                        result.source = LoginActivity.PhoneNumberSource.Unknown;

                        if (jsonResponse.has("PhoneNumberSource") &&
                                !jsonResponse.isNull("PhoneNumberSource")) {
                            // The source arrives as an integer and is mapped through
                            // LoginActivity.PhoneNumberSource.valueOf(int); a missing or null
                            // field keeps the Unknown default.
                            result.source = LoginActivity.PhoneNumberSource.valueOf(
                                    jsonResponse.getInt("PhoneNumberSource"));
                        }
                        return result;
                    }
                }

                return null;
            }
            catch (JSONException ex) {
                throw new ApplicationException("Failed to parse phone number response", ex);
            }
        }
        else {
            throw new AsyncRequestException(response);
        }
    }


    /**
     * Starts BackgroundOperationService with the DownloadTaskTypes operation and
     * EXTRA_OPERATION_DATA set to true; the method itself returns at once and loads nothing.
     */
    public void refreshTaskTypes() {

        Bundle params  = new Bundle();
        params.putBoolean(BackgroundOperationService.EXTRA_OPERATION_DATA, true);

        mContext.startService(BackgroundOperationService.createIntent(mContext,
                BackgroundOperationService.BackgroundOperationType.DownloadTaskTypes, params, true));
    }


    /**
     * Name of the cache file holding the raw task type JSON written by downloadTaskTypes.
     */
    public static final String TASK_TYPES_FILE = "tasktypes.json";


    /**
     * Loads task types from the tasktypes.json cache for the Db and DbWithServerFallback sources
     * and from the server otherwise. A missing, empty or unparsable cache falls through to the
     * server for both cache sources, and a missing token returns null instead of requesting.
     */
    public ArrayList<TaskType> downloadTaskTypes(LoadingSource loadingSource)
            throws AsyncRequestException, ApplicationException {

        // Trying to load from cache for offline mode
        if (loadingSource.equals(LoadingSource.Db) ||
                loadingSource.equals(LoadingSource.DbWithServerFallback)) {
            // Cache read errors are only logged, leaving cachedStringData null so the method
            // continues to the server request.
            Log.d(TAG, "Loading task types from cache");
            String cachedStringData = null;
            try {
                cachedStringData = getInstance().readStringFromFile(TASK_TYPES_FILE);
            }
            catch (ApplicationException ex) {
                CyririoErrorHelper.logException(ex);
            }

            if (cachedStringData != null && cachedStringData.length() > 0) {
                try {
                    JSONArray jsonTaskTypes = new JSONArray(cachedStringData);
                    ArrayList<TaskType> taskTypes = new ArrayList<>(jsonTaskTypes.length());
                    for (int i = 0; i < jsonTaskTypes.length(); ++i) {
                        JSONObject obj = jsonTaskTypes.getJSONObject(i);
                        taskTypes.add(new TaskType(obj));
                    }
                    return taskTypes;
                } catch (JSONException ex) {
                    Log.d(TAG, "Failed to parse task types from cache");
                }
            }
        }

        String token = PreferencesHelper.getToken(mContext);
        // Without a token no request is made; a null return here means not logged in, as distinct
        // from the exceptions that signal request or parse failures.
        if (token == null || token.length() == 0) {
            return null;
        }
        HttpGet request = ServiceRequestCreator.ConfigurationService.createGetTaskTypesRequest(token);
        AsyncRequestWithError asyncTaskTypes =
                new AsyncRequestWithError(mContext, "GetTaskTypes");
        AsyncRequestResponse response = asyncTaskTypes.doRequest(request);
        if (response.isSuccessful()) {
            try {
                JSONArray jsonTaskTypes = new JSONArray(response.getMessage());
                ArrayList<TaskType> taskTypes = new ArrayList<>(jsonTaskTypes.length());
                for (int i=0; i<jsonTaskTypes.length(); ++i) {
                    JSONObject obj = jsonTaskTypes.getJSONObject(i);
                    taskTypes.add(new TaskType(obj));
                }

                // The raw response is cached through the singleton before returning; unlike
                // getServicedAirports, a write failure here propagates as ApplicationException
                // even though the types were parsed.
                getInstance().writeStringToFile(response.getMessage(), TASK_TYPES_FILE);

                return taskTypes;
            }
            catch (JSONException ex) {
                throw new ApplicationException("Couldn't parse task types", ex);
            }
        }
        else {
            throw new AsyncRequestException(response);
        }
    }

    /**
     * Replaces the task type table: it clears it outside the batch, then inserts each type with
     * create. A duplicate id or any insert error ends the batch, and the table keeps only the rows
     * written before that.
     */
    public void saveTaskTypesToDb(final ArrayList<TaskType> taskTypes) throws AsyncRequestException {

        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext,
                OfflineDatabaseHelper.class);
        try {
            final Dao<TaskType, Integer> taskTypeDao = databaseHelper.getDao(TaskType.class);

            TableUtils.clearTable(taskTypeDao.getConnectionSource(), TaskType.class);

            taskTypeDao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (TaskType type : taskTypes) {
                        taskTypeDao.create(type);
                    }
                    return null;
                }
            });
        }
        catch (SQLException ex) {
            throw new SqlRequestException(ex);
        }
        catch (Exception e) {
            throw new AsyncRequestException(new ApplicationException("Failed to insert task types into table", e));
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }


    /**
     * Logs a "Notification service error" throwable first, then posts the notification token in a
     * blocking request. It returns the isSuccess flag of the ServiceResult parsed from the reply;
     * unparsable replies throw ApplicationException and unsuccessful ones AsyncRequestException.
     */
    public boolean reportNotificationServiceError(String notificationToken) throws ApplicationException, AsyncRequestException {
        CyririoErrorHelper.logException(new Throwable("Notification service error"));
        org.apache.http.client.methods.HttpPost request = ServiceRequestCreator.ConfigurationService.reportNotificationServiceFailure(
                "REPORT_TOKEN_PLACEHOLDER", notificationToken);

        AsyncRequestWithError asyncRequest = new AsyncRequestWithError(mContext, "ReportNotifFailure");
        AsyncRequestResponse response = asyncRequest.doRequest(request);
        if (response.isSuccessful()) {
            try {
                JSONObject responseJSON = new JSONObject(response.getMessage());
                return new ServiceResult(responseJSON).isSuccess();
            }
            catch (JSONException ex) {
                throw new ApplicationException("Failed to parse result", ex);
            }
        }
        else {
            throw new AsyncRequestException(response);
        }
    }

    /**
     * Asynchronous fetch of the companies servicing an airline at an airport, using the stored
     * token. Both parse errors and HTTP errors reach the callback as an AsyncRequestException with
     * a null list.
     */
    public void getServicingCompanies(final Callback callback, int airportId, int airlineId) {
        HttpGet request = ServiceRequestCreator.CompanyService.createGetServicingCompanies(
                PreferencesHelper.getToken(mContext), airportId, airlineId);
        JsonAsyncRequestWithError jsonRequest = new JsonAsyncRequestWithError(mContext,
                "GetCompanies", new AsyncRequestWithErrorListener() {
            @Override
            public void onResult(AsyncRequestResponse response, Object context) {
                try {
                    JSONArray jsonCompanies = new JSONArray(response.getMessage());
                    ArrayList<UserCompany> companies = new ArrayList<UserCompany>(jsonCompanies.length());
                    for (int i=0; i<jsonCompanies.length(); ++i) {
                        JSONObject obj = jsonCompanies.getJSONObject(i);
                        companies.add(new UserCompany(obj));
                    }
                    callback.onGetCompaniesResult(companies, null);
                }
                catch (JSONException ex) {
                    callback.onGetCompaniesResult(null, new AsyncRequestException(new ApplicationException(ex)));
                }
            }
            @Override
            public void onErrorResult(AsyncRequestResponse response, Object context) {
                callback.onGetCompaniesResult(null, new AsyncRequestException(response));
            }
        });
        jsonRequest.execute(request);
    }


    /**
     * Lazy holder: the JVM initializes this class on first access from getInstance, so the
     * singleton, built with the application instance as its context, is created once and without
     * explicit locking.
     */
    private static final class ConfigurationServiceWrapper {
        public static final ConfigurationService INSTANCE =
                new ConfigurationService(CyriRioApplication.getInstance());
    }
}
