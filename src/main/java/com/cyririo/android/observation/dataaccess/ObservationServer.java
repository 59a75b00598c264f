/*
 * Keeps the app's observation data in one process-wide instance: the published forms, their
 * downloaded versions, and the airports and airlines those versions can be observed at. Forms come
 * from the REST API asynchronously; each form's published version is fetched and stored as raw
 * JSON in the ORMLite offline database, and the forms list replaces the Form table.
 * constructObservationAllPossibleItems must run before the getObserved* selectors, because they
 * read the formVersions, airports and airlines fields it fills. Missions and their unsynced photos
 * are written to the database and queued, then pushed by ObservationSyncServer from a five-minute
 * timer or a connectivity event. createMissionRequestBody turns a mission into the
 * nested-attributes request body.
 */
package com.cyririo.android.observation.dataaccess;

import android.content.Context;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.FirebaseConstant;
import com.cyririo.android.firebase.FirebaseUtil;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.network.ConnectivityChangeReceiver;
import com.cyririo.android.network.NetworkConnectionUtil;
import com.cyririo.android.observation.controller.request.AnswerAttributes;
import com.cyririo.android.observation.controller.request.AnswerCommentAttributes;
import com.cyririo.android.observation.controller.request.MissionCommentsAttributes;
import com.cyririo.android.observation.controller.request.MissionStatusesAttributes;
import com.cyririo.android.observation.controller.request.ObservationMissionRequest;
import com.cyririo.android.observation.controller.request.PhotosAttributes;
import com.cyririo.android.observation.model.FormVersionParser;
import com.cyririo.android.observation.model.ObservationForm;
import com.cyririo.android.observation.model.ObservationFormVersion;
import com.cyririo.android.observation.model.database.Form;
import com.cyririo.android.observation.model.database.FormVersion;
import com.cyririo.android.observation.model.database.PhotoStub;
import com.cyririo.android.observation.model.form.FormDetails;
import com.cyririo.android.observation.model.mission.AnswerComment;
import com.cyririo.android.observation.model.mission.MissionComment;
import com.cyririo.android.observation.model.mission.ObservationMission;
import com.cyririo.android.observation.model.mission.ObservationMissionAnswer;
import com.cyririo.android.observation.model.mission.ObservationPhoto;
import com.cyririo.android.offline.OfflineDatabaseHelper;
import com.cyririo.android.offline.SqlRequestException;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.retrofitservices.ObservationServiceRetrofit;
import com.cyririo.android.server.ConfigurationService;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ObservationServer {
    private static final String TAG = ObservationServer.class.getCanonicalName();

    /**
     * Created eagerly. The constructor registers this instance with EventBus, so it receives
     * connectivity events for the life of the process; below the default priority, so
     * NetworkConnectionUtil has cached a change before onEvent syncs on it.
     */
    private static final ObservationServer instance = new ObservationServer();

    /**
     * Forms from the last successful list download, or loaded from the Form table when null.
     * setObservationForms diffs the old value against the new list to decide which versions to
     * download.
     */
    private List<ObservationForm> observationForms;
    /**
     * Form versions parsed from the FormVersion table by constructObservationAllPossibleItems;
     * every selection filter below iterates over this list.
     */
    private List<ObservationFormVersion> formVersions;
    /**
     * Only the airports whose ids appear among the form versions' create-location ids, loaded by
     * constructObservationAllPossibleItems; selection results are always a subset of this list.
     * airlines below is filled the same way from the project ids.
     */
    private List<Airport> airports;
    private List<Airline> airlines;
    /**
     * Missions waiting for upload. queueMissionForSync puts new entries at the front, and
     * ObservationSyncServer can replace the whole list through setMissionsToSync.
     */
    private List<ObservationMission> missionsToSync = new ArrayList<>();
    /**
     * Non-null only while a recurring sync is scheduled; startRecurringSync cancels and replaces
     * it, so at most one timer is kept.
     */
    private Timer timer = null;
    /**
     * Set by compareAndSet in performSync so a timer tick and a connectivity event arriving
     * together start only one sync run.
     */
    private AtomicBoolean isSyncing = new AtomicBoolean(false);
    /**
     * The last page returned by getMissionsFromServer; getMissionFromCache searches only this
     * list.
     */
    private List<ObservationMission> missionsDisplayList = new ArrayList<>();
    /**
     * Starts true and stays true until checkFirebaseFlag reads the remote value.
     */
    public static boolean firebaseFlag = true;

    private ObservationServer() {
        EventBus.getDefault().register(this, -1);
        observationForms = null;
        formVersions = null;
    }

    public static ObservationServer getInstance() {
        return instance;
    }

    /**
     * The application context outlives any activity, so the database helpers opened with it are
     * not tied to a screen.
     */
    private Context getContext() {
        return CyriRioApplication.getInstance().getApplicationContext();
    }

    public List<ObservationForm> getObservationForms() {
        return this.observationForms;
    }

    /**
     * After a reset, the next setObservationForms finds no old forms, so it clears the FormVersion
     * table and downloads every published version again. The next
     * constructObservationAllPossibleItems reloads the forms from the database.
     */
    public void resetFormsCache() {
        observationForms = null;
        formVersions = null;
    }

    /**
     * Runs on the Retrofit callback with the downloaded list. A null or empty list leaves the
     * cache and the database unchanged.
     */
    private void setObservationForms(List<ObservationForm> observationForms) {
        Log.d(TAG, "setObservationForms ");

        if (observationForms != null && !observationForms.isEmpty()) {
            try {
                downloadFormVersion(this.observationForms, observationForms);
                // downloadFormVersion needs the previous cache to find forms whose version
                // changed, and saveFormsToDatabase writes this field, so the field must be
                // replaced between those two calls.
                this.observationForms = observationForms;  //set observationForms AFTER formDownloads
                saveFormsToDatabase();
            } catch (AsyncRequestException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the remote observation switch once. The flag becomes true only if the stored value is
     * the Boolean true; a missing value or a non-Boolean value sets it to false.
     */
    public void checkFirebaseFlag() {
        DatabaseReference databaseRef = FirebaseUtil.getFirebaseDatabase().getReference();
        databaseRef.child("android/global/observationProperties/enableObservation").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A null snapshot leaves the flag unchanged.
                if (dataSnapshot != null) {
                    String TAG = "Firebase Observation Flag";
                    Log.d(ObservationServer.TAG, TAG + ": " + dataSnapshot);
                    firebaseFlag = Objects.equals(dataSnapshot.getValue(Boolean.class), true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                FirebaseConstant.logFirebaseError("Cancelled value listener at: ObservationFlag ", databaseError);
            }
        });
    }

    /**
     * Returns at once. The list arrives later through getObservationFormsFromServer's callback,
     * which caches the forms, saves them and starts the version downloads.
     */
    public void downloadObservationForms() {
        Log.d(TAG, "downloadObservations");
        getObservationFormsFromServer();
    }

    /**
     * Decides which published form versions to fetch. Each fetch is enqueued and saves its own row
     * when it answers, so the versions may not be stored yet when this method returns.
     */
    private void downloadFormVersion(List<ObservationForm> oldForms, List<ObservationForm> newForms) {
        Log.d(TAG, "downloadFormVersion");
        if (newForms == null)
            return;
        // With no cache, for example after resetFormsCache or on a fresh start, the FormVersion
        // table is emptied and the version of every new form is requested.
        if (oldForms == null || oldForms.isEmpty()) {
            Log.d(TAG, "downloadFormVersion has no oldForms cache");
            try {
                OfflineDatabaseHelper helper = OpenHelperManager.getHelper(getContext(), OfflineDatabaseHelper.class);
                Dao formVersionDao = helper.getFormVersionDao();
                // The table is cleared before the requests are enqueued, so rows saved by their
                // callbacks are not wiped out afterwards.
                TableUtils.clearTable(formVersionDao.getConnectionSource(), FormVersion.class);
                for (ObservationForm newForm : newForms) {
                    getObservationFormVersionByIdFromServer(newForm.getPublishedVersionInfo().getId());
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                OpenHelperManager.releaseHelper();
            }
        } else {
            Log.d(TAG, "downloadFormVersion  has oldForms cache");
            for (ObservationForm newForm : newForms) {
                ObservationForm form = getObservationFormById(oldForms, newForm.getId());
                // A form is refetched when it is new to the cache or its published version id
                // changed. For example, an old form 3 at version 10 and a new form 3 at version 11
                // fetches version 11; an unchanged version fetches nothing. Forms dropped from the
                // new list keep their stored version rows.
                if (form == null || form.getPublishedVersionInfo().getId() != newForm.getPublishedVersionInfo().getId()) {
                    Log.d(TAG, "don't have newForm Version" + newForm);
                    getObservationFormVersionByIdFromServer(newForm.getPublishedVersionInfo().getId());
                }
            }
        }
    }

    /**
     * Asynchronous; the result is handled on Retrofit's callback.
     */
    private void getObservationFormsFromServer() {
        Log.d(TAG, "getObservationFormsFromServer");
        Call<List<ObservationForm>> call = ObservationServiceRetrofit.getInstance().getApi().getObservationFormsList();
        call.enqueue(new Callback<List<ObservationForm>>() {

            @Override
            public void onResponse(final Call<List<ObservationForm>> call, final Response<List<ObservationForm>> response) {
                Log.d(TAG, "getObservationFormsFromServer onResponse " + String.valueOf(response.body()));
                // For an error response Retrofit's body is null, and setObservationForms then
                // ignores it.
                setObservationForms(response.body());
            }

            @Override
            public void onFailure(final Call<List<ObservationForm>> call, final Throwable t) {
                CyririoErrorHelper.logException(TAG, "Exception getObservationFormsFromServer ", t);
            }
        });
    }


    /**
     * Loads everything the selection screens need from the local database, so it also works
     * offline. The airports and airlines are narrowed to the ids that some form version
     * references. The callback receives true only when every step succeeds; on an
     * AsyncRequestException it is never called.
     */
    public void constructObservationAllPossibleItems(ObservationsSuccessCallback callback) {
        ConfigurationService configurationService;

        try {
            formVersions = getAllFormsDetailFromDB();

            if (observationForms == null) {  //if on logging in, offline, this will be null
                observationForms = getAllFormsFromDB();
            }
            // These id sets are the union over all form versions, in TreeSet order, and the
            // configuration service uses them to load only the matching airports and airlines.
            Set<Integer> possibleObservedAirportsLocationId = getAllPossibleObservationsLocationIDs(formVersions);
            Set<Integer> possibleObservedAirlinesProjectId = getAllPossibleObservationProjectIDs(formVersions);

            configurationService = ConfigurationService.getInstance();
            this.airports = configurationService.getAirportsWhereIDsFromDB(possibleObservedAirportsLocationId);
            this.airlines = configurationService.getAirlinesWhereIDsFromDB(possibleObservedAirlinesProjectId);

            callback.callback(true);
        } catch (AsyncRequestException e) {
            e.printStackTrace();
        }
    }


    public List<Airport> getAirports() {
        return airports;
    }

    public List<Airline> getAirlines() {
        return airlines;
    }

    public List<ObservationFormVersion> getAllFormDetails() {
        return formVersions;
    }

//----------------------------- Selecting Airlines / Airports / Forms -----------------------------

    public List<Airport> getObservedAirports(Airline selectedAirline, ObservationFormVersion selectedForm) {
        Log.d(TAG, "getObservedAirlines: selectedAirline" + selectedAirline + "selectedForm" + selectedForm);

        List<Integer> filteredAirportIds;
        List<Integer> selectedAirlineLocationIds = new ArrayList<>();
        List<Airport> possibleObservationAirports = getAirports();

        // With nothing selected, every possible airport is returned. Otherwise the candidate ids
        // are computed and then mapped back to Airport objects.
        if (selectedAirline == null && selectedForm == null) {
            return possibleObservationAirports;
        }

        Map<Integer, Airport> observationAirportsMap = getAirportsMap(possibleObservationAirports);

        if (selectedAirline != null) {
            selectedAirlineLocationIds = getAirportsFromSelectedAirline(selectedAirline); //step 1
        }

        // With only an airline selected, the candidates are the locations of every form version
        // for that airline. For example, airline 5 used by versions with locations [1, 2] and [2,
        // 4] gives 1, 2 and 4 in HashSet order.
        filteredAirportIds = selectedAirlineLocationIds;

        if (selectedForm != null) {  //step 2
            //a selected form overrides the airline's airports with the form's own locations
            List<Integer> formVersionLocationIds = selectedForm.getTags().getIntegerCreateLocationIds();

            filteredAirportIds = formVersionLocationIds;
        }

        // Ids with no matching entry in the airports loaded by
        // constructObservationAllPossibleItems are dropped. The output follows the order of the id
        // list.
        return getAirportsListFromAirportsMap(filteredAirportIds, observationAirportsMap);

    }

    /**
     * Mirrors getObservedAirports. A selected airport gives the project ids of every form version
     * created at it, and a selected form replaces those with the form's own project ids. The ids
     * are then matched against the loaded airlines.
     */
    public List<Airline> getObservedAirlines(Airport selectedAirport, ObservationFormVersion selectedForm) {
        List<Airline> possibleObservationAirlines = getAirlines();
        List<Integer> filterAirlineIds;
        List<Integer> selectedAirportAirlineIds = new ArrayList<>();

        if (selectedAirport == null && selectedForm == null) {
            return possibleObservationAirlines;
        }

        Map<Integer, Airline> observationAirlinesMap = getAirlinesMap(possibleObservationAirlines);

        if (selectedAirport != null) {
            selectedAirportAirlineIds = getAirlinesFromSelectedAirport(selectedAirport); //step1
        }

        filterAirlineIds = selectedAirportAirlineIds;

        if (selectedForm != null) { //step 2
            List<Integer> formVersionAirlineIds = selectedForm.getProjectIds();
            filterAirlineIds = formVersionAirlineIds;
        }

        return getAirlinesListFromAirlinesMap(filterAirlineIds, observationAirlinesMap);
    }


    /**
     * Returns the form versions that match the selection. Airport alone, airline alone, or both
     * (where a version must match both) each use their own filter. Results are de-duplicated by id
     * and sorted by the owning form's rank.
     */
    public List<ObservationFormVersion> getObservedForms(Airport selectedAirport, Airline selectedAirline) {
        LinkedHashMap<Integer, ObservationFormVersion> possibleObservationForms = new LinkedHashMap<>();
        List<ObservationFormVersion> filteredObservationForms;

        if (selectedAirport == null || selectedAirline == null) {

            if (selectedAirport != null) {
                filteredObservationForms = getObservationFormsFromSelectedAirport(selectedAirport);

            } else if (selectedAirline != null) {
                filteredObservationForms = getObservationFormsFromSelectedAirline(selectedAirline);

            } else {
                // With no selection, the cached formVersions list itself is returned in database
                // order, without sorting by rank.
                return getAllFormDetails();
            }

        } else { // both Airline and Airport selected
            filteredObservationForms = getObservationFormsFromSelectedAirlineAndAirport(selectedAirline, selectedAirport);
        }

        // Keying by version id removes duplicates while the LinkedHashMap keeps the filtered
        // order.
        for (ObservationFormVersion filteredObservationForm : filteredObservationForms) {
            possibleObservationForms.put(filteredObservationForm.getId(), filteredObservationForm);
        }

        // Versions whose form is not in the observationForms cache are dropped while sorting.
        LinkedHashMap<Integer, ObservationFormVersion> sortedPossibleObservationForms = getSortedFormVersionByRank(possibleObservationForms);

        return new ArrayList<>(sortedPossibleObservationForms.values());   //convert sorted LinkedHashMap->arrayList
    }

//----------------------------- Sort forms by rank -----------------------------

    private LinkedHashMap<Integer, ObservationFormVersion> getSortedFormVersionByRank
            (LinkedHashMap<Integer, ObservationFormVersion> possibleObservationForms) {

        // Each version id is matched to the cached form that publishes it, because rank belongs to
        // the form and not to the version. A version with no such form is left out of the result.
        List<ObservationForm> possibleForms = new ArrayList<>();
        for (int i : possibleObservationForms.keySet()) {
            if (getFormByPublishedVersionIdFromCache(i) != null)
                possibleForms.add(getFormByPublishedVersionIdFromCache(i));
        }

        List<ObservationForm> sortedPossibleForms = sortFormsByRank(possibleForms);

        // Rebuilt in rank order, so the map's iteration order becomes the displayed order. For
        // example, versions 7 (form rank 2) and 9 (form rank 1) come out as 9 then 7.
        LinkedHashMap<Integer, ObservationFormVersion> sortedFormVersionLHM = new LinkedHashMap<>();
        for (ObservationForm possibleForm : sortedPossibleForms) {
            int i = possibleForm.getPublishedVersionInfo().getId();
            sortedFormVersionLHM.put(i, possibleObservationForms.get(i));
        }

        return sortedFormVersionLHM;
    }

    /**
     * Linear search; returns null when the cache is null or no form publishes that version id.
     */
    private ObservationForm getFormByPublishedVersionIdFromCache(int publishedVersionId) {
        if (observationForms != null) {
            for (ObservationForm observationForm : observationForms) {
                if (observationForm.getPublishedVersionInfo().getId() == publishedVersionId) {
                    return observationForm;
                }
            }
        }
        return null;
    }

    /**
     * Sorts the given list in place and returns the same list. Collections.sort is stable, so
     * forms with equal rank keep their incoming order.
     */
    private List<ObservationForm> sortFormsByRank(List<ObservationForm> forms) {
        //the lower rank comes first. ex: if(BB.rank > AA.rank), then AA, BB
        Collections.sort(forms, new Comparator<ObservationForm>() {
            @Override
            public int compare(ObservationForm AA, ObservationForm BB) {
                int comparedValue;

                if (BB.getRank() > AA.getRank())
                    comparedValue = -1;    //return -1 if it's less than for ascending order
                else if (AA.getRank() > BB.getRank())
                    comparedValue = 1;    //return 1 if it's greater than for ascending order
                else
                    comparedValue = 0;

                return comparedValue;
            }
        });

        return forms;
    }


//----------------------------- Getters for Selection Items -----------------------------

    private Set<Integer> getAllPossibleObservationProjectIDs(List<ObservationFormVersion> formVersions) {
        // The TreeSet removes duplicates and keeps the ids ascending. Versions with null tags or
        // null project ids contribute nothing.
        Set<Integer> result = new TreeSet<>();
        for (ObservationFormVersion out : formVersions) {
            if (out.getTags() != null && out.getProjectIds() != null) {
                result.addAll(out.getProjectIds());
            }
        }
        return result;
    }


    /**
     * The same union over create-location ids, used to narrow which airports are loaded.
     */
    private Set<Integer> getAllPossibleObservationsLocationIDs(List<ObservationFormVersion> formVersions) {
        Set<Integer> result = new TreeSet<>();
        for (ObservationFormVersion out : formVersions) {
            if (out.getTags() != null && out.getTags().getIntegerCreateLocationIds() != null) {
                result.addAll(out.getTags().getIntegerCreateLocationIds());
            }
        }
        return result;
    }


    /**
     * Each stored row holds the full version JSON. It is parsed into a FormVersionParser, and the
     * parser's form detail is parsed a second time into FormDetails. The result is returned in
     * table order.
     */
    private List<ObservationFormVersion> getAllFormsDetailFromDB() throws AsyncRequestException {
        Log.d(TAG, "getAllFormsDetailFromDB");
        OfflineDatabaseHelper helper = OpenHelperManager.getHelper(getContext(), OfflineDatabaseHelper.class);
        try {
            Dao dao = helper.getFormVersionDao();

            List<FormVersion> formsRowList = dao.queryForAll();
            List<ObservationFormVersion> possibleObservationForms = new ArrayList<>();

            for (FormVersion formVersion : formsRowList) {
                FormVersionParser formVersionParser = new Gson().fromJson(formVersion.getFullJson(), FormVersionParser.class);
                FormDetails formDetails = new Gson().fromJson(formVersionParser.getFormDetail(), FormDetails.class);

                ObservationFormVersion observationFormVersion = new ObservationFormVersion();
                observationFormVersion.setId(formVersionParser.getId());
                observationFormVersion.setName(formVersionParser.getName());
                observationFormVersion.setTags(formVersionParser.getTags());
                observationFormVersion.setFormDetails(formDetails);
                observationFormVersion.setCurrentUserRoles(formVersionParser.getCurrentUserRoles());

                possibleObservationForms.add(observationFormVersion);
            }
            return possibleObservationForms;

        } catch (SQLException e) {
            // Database errors reach callers as an AsyncRequestException with code 500. Each
            // getHelper is paired with releaseHelper in finally, so the helper's reference count
            // stays balanced.
            throw new AsyncRequestException(500, "Client.SqlError", "Client.SqlError", e.getMessage(), null, e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Used when the forms cache is empty, for example after logging in offline. An empty table
     * gives an empty list.
     */
    private List<ObservationForm> getAllFormsFromDB() throws AsyncRequestException {
        Log.d(TAG, "getAllFormsFromDB");
        OfflineDatabaseHelper helper = OpenHelperManager.getHelper(getContext(), OfflineDatabaseHelper.class);
        Dao dao = null;
        List<Form> forms = null;
        try {

            dao = helper.getFormDao();
            forms = dao.queryForAll();

            List<ObservationForm> observationForms = new ArrayList<>();
            if(forms != null) {
                for (Form form : forms) {
                    observationForms.add(new ObservationForm(form));
                }
            }

            return observationForms;
        } catch (SQLException e) {
            throw new AsyncRequestException(500, "Client.SqlError", "Client.SqlError", e.getMessage(), null, e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Looks up one row by its primary key and wraps it in an ObservationForm.
     */
    public ObservationForm getObservationFormByIdFromDB(int formId) throws AsyncRequestException {
        Log.d(TAG, "getObservationFormByIdFromDB");
        OfflineDatabaseHelper helper = OpenHelperManager.getHelper(getContext(), OfflineDatabaseHelper.class);
        Dao dao = null;
        Form formsRow;
        try {

            dao = helper.getFormDao();
            formsRow = (Form) dao.queryForId(formId);
            return new ObservationForm(formsRow);
        } catch (SQLException e) {
            throw new AsyncRequestException(500, "Client.SqlError", "Client.SqlError", e.getMessage(), null, e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Builds an ObservationFormVersion from the stored JSON, the same way getAllFormsDetailFromDB
     * does.
     */
    public ObservationFormVersion getFormVersionByIDFromDB(int formId) throws AsyncRequestException {
        Log.d(TAG, "getFormVersionByIDFromDB");
        OfflineDatabaseHelper helper = OpenHelperManager.getHelper(getContext(), OfflineDatabaseHelper.class);
        Dao dao = null;
        FormVersion formVersionRow;
        try {

            dao = helper.getFormVersionDao();
            formVersionRow = (FormVersion) dao.queryForId(formId);
            // The id check means a missing row gives null rather than an exception.
            // getMissionAnswersFromServer relies on that null to decide whether to download the
            // version.
            if (formVersionRow != null && formId == formVersionRow.getId()) {
                FormVersionParser formVersionParser = new Gson().fromJson(formVersionRow.getFullJson(), FormVersionParser.class);
                FormDetails formDetails = new Gson().fromJson(formVersionParser.getFormDetail(), FormDetails.class);

                ObservationFormVersion result = new ObservationFormVersion();
                result.setId(formVersionParser.getId());
                result.setName(formVersionParser.getName());
                result.setTags(formVersionParser.getTags());
                result.setFormDetails(formDetails);
                result.setCurrentUserRoles(formVersionParser.getCurrentUserRoles());

                return result;
            }
            return null;
        } catch (SQLException e) {
            throw new AsyncRequestException(500, "Client.SqlError", "Client.SqlError", e.getMessage(), null, e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Asynchronous fetch of one form version. On success the raw body is stored unchanged as the
     * row's full JSON, keyed by the parsed id, so later reads can parse it again.
     */
    private void getObservationFormVersionByIdFromServer(int formVersionId) {
        Log.d(TAG, "getObservationFormVersionByIdFromServer id:" + formVersionId);
        Call<ResponseBody> call = ObservationServiceRetrofit.getInstance().getApi().getObservationFormVersionByID(formVersionId);
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                // Non-2xx responses are only logged, and nothing is saved or posted for them.
                if (response.isSuccessful()) {
                    try {
                        String json = response.body().string();
                        FormVersionParser formVersion = new Gson().fromJson(json, FormVersionParser.class);

                        FormVersion formVersionRow = new FormVersion();
                        formVersionRow.setId(formVersion.getId());
                        formVersionRow.setName(formVersion.getName());
                        formVersionRow.setFullJson(json);

                        saveFormVersionToDB(formVersionRow);
                        // Tells a screen listing the forms (ObservationBeginFragment) that one arrived.
                        EventBus.getDefault().post(formVersionRow);

                    } catch (IOException | AsyncRequestException e) {
                        CyririoErrorHelper.logException(TAG, "Exception getObservationFormByIdFromServer ", e);
                    }
                } else {
                    CyririoErrorHelper.logException(TAG, "Error getObservationFormByIdFromServer ", new RuntimeException(response.errorBody().toString()));
                }
            }

            @Override
            public void onFailure(final Call<ResponseBody> call, final Throwable t) {
                CyririoErrorHelper.logException(TAG, "Exception getObservationFormByIdFromServer ", t);
            }
        });


    }

    //returns false if the form version can't be downloaded and saved
    private boolean getAndSaveFormVersionByIdFromServer(int formVersionId) {
        // Blocking version of the fetch above; it uses call.execute, so it runs on the caller's
        // thread, which must not be Android's main thread. It returns true only after the row is
        // saved.
        Log.d(TAG, "getAndSaveFormVersionByIdFromServer id:" + formVersionId);
        Call<ResponseBody> call = ObservationServiceRetrofit.getInstance().getApi().getObservationFormVersionByID(formVersionId);

        try {
            Response<ResponseBody> response = call.execute();
            // For an error response Retrofit leaves body null, so a failed HTTP status also
            // returns false here.
            if (response.body() == null) {
                return false;
            }
            String json = response.body().string();
            FormVersionParser formVersion = new Gson().fromJson(json, FormVersionParser.class);
            FormVersion formVersionRow = new FormVersion();
            formVersionRow.setId(formVersion.getId());
            formVersionRow.setName(formVersion.getName());
            formVersionRow.setFullJson(json);
            saveFormVersionToDB(formVersionRow);
            return true;
        } catch (IOException | AsyncRequestException e) {
            CyririoErrorHelper.logException("getAndSaveFormVersionByIdFromServer ERROR: ", e);
            return false;
        }
    }

    /**
     * Searches only the page last loaded by getMissionsFromServer; missions from other pages
     * return null.
     */
    public ObservationMission getMissionFromCache(int id) {
        Log.d(TAG, "getMissionFromCache");
        for (ObservationMission mission : missionsDisplayList) {
            if (mission.getId() == id)
                return mission;
        }
        return null;
    }

    //----------------------------- WorkManager Misc -----------------------------

    List<PhotoStub> getPhotosToSyncFromDB() {
        // Returns every stored photo stub, an empty list when there are none, or null if reading
        // failed, so callers can tell a failure from nothing to sync.
        List<PhotoStub> photos = null;
        OfflineDatabaseHelper helper = null;
        try {
            helper = OpenHelperManager.getHelper(getContext(), OfflineDatabaseHelper.class);
            Dao dao = helper.getMissionPhotoDao();
            List<PhotoStub> photosRows = dao.queryForAll();

            photos = new ArrayList<>();
            for (PhotoStub photo : photosRows) {
                photos.add(photo);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception" + e.getLocalizedMessage());
            CyririoErrorHelper.logException(e);
            return null;
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return photos;
    }

    /**
     * Removes the row by its local key. Errors are only logged.
     */
    void deletePhotoFromDB(PhotoStub photo) {
        Log.d(TAG, "deletePhotoFromDB: photo: ");

        OfflineDatabaseHelper helper = null;
        try {
            helper = OpenHelperManager.getHelper(getContext(), OfflineDatabaseHelper.class);
            Dao dao = helper.getMissionPhotoDao();

            dao.deleteById(photo.getLocalId());
        } catch (Exception e) {
            Log.e(TAG, "Exception" + e.getLocalizedMessage());
            CyririoErrorHelper.logException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Called with true once the selection data is loaded, or with whether a delete call succeeded.
     */
    public interface ObservationsSuccessCallback {
        void callback(boolean callback);
    }

//----------------------------- ObservationSync.SaveAndSync -----------------------------

    public List<ObservationMission> getMissionsToSync() {
        // Returns the live list, not a copy, so callers see and change the same queue as
        // queueMissionForSync.
        return this.missionsToSync;
    }

    void setMissionsToSync(List<ObservationMission> missions) {
        this.missionsToSync = missions;
    }

    //----------------------------- Call ObservationService API -----------------------------

    public List<ObservationMission> getMissionsFromServer(boolean isPerformed, int pageNumber, int pageSize) {
        // Blocking call for one page of missions, filtered by the performed flag. A non-null body
        // also replaces missionsDisplayList. A null body or an IOException returns an empty list
        // and leaves the display cache unchanged.
        Log.d(TAG, "getMissionsFromServer");

        Call<List<ObservationMission>> call = ObservationServiceRetrofit.getInstance().getApi().getPerformedMissionsList(isPerformed, pageNumber, pageSize);
        try {
            Response<List<ObservationMission>> response = call.execute();
            if (response.body() == null) {
                return new ArrayList<>();
            }
            missionsDisplayList.clear();
            missionsDisplayList.addAll(response.body());
            return response.body();
        } catch (IOException e) {
            CyririoErrorHelper.logException(e);
        }
        return new ArrayList<>();
    }


    /**
     * Returns the missions still marked unsynced, each rebuilt from the JSON saved by
     * saveMissionToDB. On any error it logs and returns an empty list.
     */
    List<ObservationMission> getMissionsFromDB() {
        Log.d(TAG, "getMissionsFromServer");

        try {
            OfflineDatabaseHelper helper = OpenHelperManager.getHelper(getContext(), OfflineDatabaseHelper.class);
            Dao dao = helper.getObservationMissionDao();

            // The unsynced rows, each rebuilt from its full JSON with the row's local id.
            List<ObservationMission> missions = new ArrayList<>();
            for (Object row : dao.queryForEq(ObservationMission.IS_SYNC_COLUMN, false)) {
                ObservationMission mission = new Gson().fromJson(((ObservationMission) row).getMissionFullJson(), ObservationMission.class);
                // The row's local key is copied onto the rebuilt mission, so updateMissionIdToDB
                // and the photo updates can target this row after upload.
                mission.setLocalMissionId(((ObservationMission) row).getLocalMissionId());
                missions.add(mission);
            }
            return missions;

        } catch (Exception e) {
            CyririoErrorHelper.logException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return new ArrayList<>();

    }

    public interface ObservationsMissionCallback {
        void missionAnswerCallBack(ObservationMission mission);
    }

    /**
     * Loads one performed mission with its answers. Before the callback, it makes sure the
     * mission's form version exists locally, so the answers can be shown against their form.
     */
    public void getMissionAnswersFromServer(int id, ObservationsMissionCallback callback) {
        Log.d(TAG, "getMissionAnswersFromServer");
        Call<ObservationMission> call = ObservationServiceRetrofit.getInstance().getApi().getPerformedMissionAnswers(id);

        call.enqueue(new Callback<ObservationMission>() {
            @Override
            public void onResponse(final Call<ObservationMission> call, final Response<ObservationMission> response) {
                if (response.isSuccessful()) {
                    ObservationMission performedMission = response.body();
                    final int formVersionId = performedMission.getFormVersionId();
                    try {
                        // When the version is missing, it is downloaded on a new thread because
                        // getAndSaveFormVersionByIdFromServer blocks. The callback then runs on
                        // that thread, and only if the save succeeded; on failure the callback is
                        // not called.
                        if (getFormVersionByIDFromDB(formVersionId) == null) {
                            new Thread(new Runnable() {
                                public void run() {
                                    if (getAndSaveFormVersionByIdFromServer(formVersionId))
                                        callback.missionAnswerCallBack(performedMission);
                                }
                            }).start();
                        } else
                            callback.missionAnswerCallBack(performedMission);

                    } catch (AsyncRequestException e) {
                        CyririoErrorHelper.logException("getMissionAnswersFromServer: ERROR: ", e);
                    }
                } else {
                    // A non-success response calls back with null, so the caller can tell an error
                    // from a loaded mission.
                    CyririoErrorHelper.logException("getMissionAnswersFromServer: ERROR: " + String.valueOf(response.body()), new RuntimeException());
                    callback.missionAnswerCallBack(null);
                }
            }

            // On a network failure the error is only logged and the callback is not called.
            @Override
            public void onFailure(final Call<ObservationMission> call, final Throwable t) {
                CyririoErrorHelper.logException(t);
            }
        });


    }

    public interface SuccessCallback {
        void isSuccess(boolean success);
    }

    /**
     * Asynchronous delete of a mission on the server; the callback gets the HTTP success flag, or
     * false on a network failure.
     */
    public void deleteObservationMission(int id, ObservationsSuccessCallback callback) {
        Log.d(TAG, "deleteObservationMission");
        Call<ResponseBody> call = ObservationServiceRetrofit.getInstance().getApi().deleteObservationMission(id);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
                callback.callback(response.isSuccessful());
            }

            @Override
            public void onFailure(final Call<ResponseBody> call, final Throwable t) {
                callback.callback(false);
                CyririoErrorHelper.logException(t);
            }
        });
    }

//----------------------------- Save To Database -----------------------------

    private void saveFormsToDatabase() throws AsyncRequestException {
        // Replaces the whole Form table with the current observationForms cache, so forms missing
        // from the latest download are removed.
        Log.d(TAG, "saveObservationsToDatabase");
        OfflineDatabaseHelper helper = null;
        Dao dao = null;

        try {
            helper = OpenHelperManager.getHelper(getContext(), OfflineDatabaseHelper.class);
            dao = helper.getFormDao();

            TableUtils.clearTable(dao.getConnectionSource(), Form.class);

            final Dao finalFormDao = dao;
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    // A row that fails to insert is logged and skipped; the other forms are still
                    // written.
                    for (ObservationForm form : observationForms) {
                        Form formRow = new Form(form);
                        try {
                            finalFormDao.create(formRow);
                        } catch (SQLException e) {
                            CyririoErrorHelper.logException(TAG, "Exception saving form: " + formRow, e);
                        }
                    }

                    return null;
                }
            });
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } catch (Exception e) {
            // Catch any unintended exception
            throw new AsyncRequestException(new ApplicationException("Failed to insert observationForm", e));
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Saves one downloaded version. createOrUpdate keys on the id, so downloading the same version
     * again overwrites its row instead of failing.
     */
    private void saveFormVersionToDB(final FormVersion formVersion) throws AsyncRequestException {
        Log.d(TAG, "saveFormVersionToDB " + formVersion.getId());
        OfflineDatabaseHelper helper = null;
        Dao dao = null;

        try {
            helper = OpenHelperManager.getHelper(getContext(), OfflineDatabaseHelper.class);
            dao = helper.getFormVersionDao();

            final Dao finalFormVersionDao = dao;
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    try {
                        finalFormVersionDao.createOrUpdate(formVersion); //does a create if this is a new row. does an update for existing row, takes Id into account

                    } catch (SQLException e) {
                        CyririoErrorHelper.logException(TAG, "Exception saving formVersion: " + String.valueOf(formVersion), e);
                    }

                    return null;
                }
            });
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } catch (Exception e) {
            // Catch any unintended exception
            throw new AsyncRequestException(new ApplicationException("Failed to insert observationForm", e));
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Linear search by form id; returns null when the list has no such form.
     */
    private ObservationForm getObservationFormById(List<ObservationForm> forms, int id) {
        for (ObservationForm form : forms) {
            if (id == form.getId()) {
                return form;
            }
        }
        return null;
    }

//----------------------------- Helpers for Sorting -----------------------------

    private List<Integer> getAirportsFromSelectedAirline(Airline selectedAirline) {
        // Collects the create-location ids of every form version whose project ids include the
        // airline. The HashSet removes duplicates, so the returned order is unspecified.
        List<Integer> result = new ArrayList<>();

        Set<Integer> selectedAirlineLocationIds = new HashSet<>();
        for (ObservationFormVersion out : getAllFormDetails()) {
            if (out.getTags() != null && out.getProjectIds() != null && out.getProjectIds().contains(selectedAirline.getId())) {
                selectedAirlineLocationIds.addAll(out.getTags().getIntegerCreateLocationIds());
            }
        }
        result.addAll(selectedAirlineLocationIds);

        return result;
    }


    /**
     * Reverse lookup: the project ids of every form version whose location ids include the
     * airport. The raw location ids are checked for null before their integer form is used.
     */
    private List<Integer> getAirlinesFromSelectedAirport(Airport selectedAirport) {
        List<Integer> result = new ArrayList<>();

        Set<Integer> selectedAirportProjectIds = new HashSet<>();
        for (ObservationFormVersion out : getAllFormDetails()) {
            if (out.getTags() != null && out.getTags().getCreateLocationIds() != null && out.getProjectIds() != null && out.getTags().getIntegerCreateLocationIds().contains(selectedAirport.getId())) {
                selectedAirportProjectIds.addAll(out.getProjectIds());
            }
        }
        result.addAll(selectedAirportProjectIds);

        return result;
    }


    /**
     * A version qualifies only when it lists both the airport among its locations and the airline
     * among its projects.
     */
    private List<ObservationFormVersion> getObservationFormsFromSelectedAirlineAndAirport(Airline airline, Airport airport) {
        List<ObservationFormVersion> result = new ArrayList<>();
        for (ObservationFormVersion out : getAllFormDetails()) {
            if (out.getTags() != null && out.getTags().getCreateLocationIds() != null && out.getProjectIds() != null) {
                if (out.getTags().getIntegerCreateLocationIds().contains(airport.getId()) && out.getProjectIds().contains(airline.getId())) {
                    result.add(out);
                }
            }
        }
        return result;
    }


    /**
     * Versions without tags or location ids are skipped rather than matched.
     */
    private List<ObservationFormVersion> getObservationFormsFromSelectedAirport(Airport airport) {
        List<ObservationFormVersion> result = new ArrayList<>();
        for (ObservationFormVersion out : getAllFormDetails()) {
            if (out.getTags() != null && out.getTags().getIntegerCreateLocationIds() != null && out.getTags().getIntegerCreateLocationIds().contains(airport.getId())) {
                result.add(out);
            }
        }
        return result;
    }


    /**
     * Versions without project ids are skipped.
     */
    private List<ObservationFormVersion> getObservationFormsFromSelectedAirline(Airline airline) {
        List<ObservationFormVersion> result = new ArrayList<>();
        for (ObservationFormVersion out : getAllFormDetails()) {
            if (out.getProjectIds() != null && out.getProjectIds().contains(airline.getId())) {
                result.add(out);
            }
        }
        return result;
    }


    /**
     * Ids are looked up in the map built from the loaded airports, so unknown ids are skipped and
     * the output follows the id order. getAirlinesListFromAirlinesMap below works the same way.
     */
    private List<Airport> getAirportsListFromAirportsMap(List<Integer> airportIds, Map<Integer, Airport> airportsMap) {
        List<Airport> output = new ArrayList<>();
        for (int airportId : airportIds) {
            if (airportsMap.containsKey(airportId)) {
                output.add(airportsMap.get(airportId));
            }
        }
        return output;
    }

    private List<Airline> getAirlinesListFromAirlinesMap(List<Integer> airlineIds, Map<Integer, Airline> displayMap) {
        List<Airline> output = new ArrayList<>();

        for (Integer airlineId : airlineIds) {
            if (displayMap.containsKey(airlineId)) {
                output.add(displayMap.get(airlineId));
            }
        }
        return output;
    }

    /**
     * When two airports share an id, the later one replaces the earlier in the map; getAirlinesMap
     * below does the same for airlines.
     */
    private Map<Integer, Airport> getAirportsMap(List<Airport> airports) {

        Map<Integer, Airport> output = new HashMap<>();

        for (Airport airport : airports) {
            output.put(airport.getId(), airport);
        }

        return output;
    }

    private Map<Integer, Airline> getAirlinesMap(List<Airline> airlines) {

        Map<Integer, Airline> output = new HashMap<>();

        for (Airline airline : airlines) {
            output.put(airline.getId(), airline);
        }

        return output;
    }

//----------------------------- SYNC/OFFLINE -----------------------------

    public void saveAndSyncObservationMission(ObservationMission mission, final SuccessCallback callback) {
        // Delegates to ObservationSyncServer with a null second argument; the result reaches the
        // caller's callback.
        ObservationSyncServer.getSyncInstance().saveAndSyncObservationMission(mission, null, callback);
    }

    /**
     * Cancels any running timer first, so calling this again never leaves two timers. The first
     * sync runs after 1 second, then every 300000 ms (1000 × 60 × 5, five minutes), on the Timer's
     * own thread.
     */
    public synchronized void startRecurringSync() {
        Log.d(TAG, "startRecurringSync()");
        stopRecurringSync();
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                performSync();
            }
        }, 1000, 1000 * 60 * 5);

    }

    /**
     * Found by EventBus through its onEvent name and parameter type. A change to connected starts
     * a sync at once, without waiting for the next timer tick; a change to disconnected does
     * nothing.
     */
    public void onEvent(ConnectivityChangeReceiver.ConnectivityChangeEvent connectivityChangeEvent) {
        Log.d(TAG, "onEvent, connectivityChangeEvent.isConnected()? " + connectivityChangeEvent.isConnected());
        if (connectivityChangeEvent.isConnected()) {
            performSync();
        }
    }

    /**
     * Safe to call when no timer exists; cancel stops any further runs of the scheduled task.
     */
    public void stopRecurringSync() {
        Log.d(TAG, "stopRecurringSync()");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Persists the mission as unsynced before queueing it, so getMissionsFromDB can still find it
     * if the in-memory queue is lost. Index 0 puts the newest mission first.
     */
    void queueMissionForSync(ObservationMission mission) {
        Log.d(TAG, "queueMissionForSync: " + mission);

        mission.setSYNC(false);
        saveMissionToDB(mission);

        missionsToSync.add(0, mission);
    }

    /**
     * Stores the mission as one row holding its own JSON, and saves any unsynced photos with it.
     * Errors are logged and not rethrown, so callers cannot tell whether the write succeeded.
     */
    private void saveMissionToDB(ObservationMission mission) {
        Log.d(TAG, "saveObservationsToDatabase");
        OfflineDatabaseHelper helper = null;
        Dao dao = null;

        try {
            helper = OpenHelperManager.getHelper(getContext(), OfflineDatabaseHelper.class);
            dao = helper.getObservationMissionDao();

            final Dao finalMissionDao = dao;
            dao.callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    try {
                        // The old JSON is cleared before serializing; otherwise each save would
                        // embed the previous JSON string inside the new one, and the column would
                        // keep growing.
                        mission.setMissionFullJson(null);
                        String jsonString = new Gson().toJson(mission);
                        mission.setMissionFullJson(jsonString);
                        mission.setSYNC(false);
                        finalMissionDao.createOrUpdate(mission); //does a create if this is a new row. does an update for existing row, takes Id into account
                        // Photos are stamped and saved after the mission row is written, inside
                        // the same batch call. Their helper call nests inside this one, which the
                        // reference-counted OpenHelperManager allows.
                        checkAndSaveForUnsyncedPhoto(mission);

                    } catch (SQLException e) {
                        CyririoErrorHelper.logException(TAG, "Exception saving mission: " + String.valueOf(mission), e);
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            CyririoErrorHelper.logException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Runs after upload. It writes the server id and sync flag onto the row found by its local
     * key, then copies the new ids into that mission's photo rows.
     */
    void updateMissionIdToDB(ObservationMission mission) {
        OfflineDatabaseHelper helper = null;
        Dao dao = null;

        try {
            helper = OpenHelperManager.getHelper(getContext(), OfflineDatabaseHelper.class);
            dao = helper.getObservationMissionDao();

            UpdateBuilder<ObservationMission, Integer> updateBuilder = dao.updateBuilder();
            updateBuilder.where().idEq(mission.getLocalMissionId());
            updateBuilder.updateColumnValue("id", mission.getId());
            updateBuilder.updateColumnValue("isSYNC", mission.isSYNC());
            dao.update(updateBuilder.prepare());

            // Photos are linked by local ids because they were saved before the server assigned
            // the mission and answer ids.
            updateMissionIdInPhotoDB(mission);
            updateAnswerIdInPhotoDB(mission);


        } catch (Exception e) {
            CyririoErrorHelper.logException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Gives every photo saved under this local mission the mission's server id.
     */
    private void updateMissionIdInPhotoDB(ObservationMission mission) {
        OfflineDatabaseHelper helper = null;
        Dao dao = null;

        try {
            helper = OpenHelperManager.getHelper(getContext(), OfflineDatabaseHelper.class);
            dao = helper.getMissionPhotoDao();

            UpdateBuilder<PhotoStub, Integer> updateBuilder = dao.updateBuilder();
            updateBuilder.where().eq("localMissionId", mission.getLocalMissionId());
            updateBuilder.updateColumnValue("missionId", mission.getId());
            dao.update(updateBuilder.prepare());

        } catch (Exception e) {
            CyririoErrorHelper.logException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Photos saved offline have no answer id. Each answer's server id is therefore matched to its
     * photos through the local mission id, the answer rank and the question id. For example, rank
     * 2 of question 14 updates only photos stored with those two values for this mission.
     */
    private void updateAnswerIdInPhotoDB(ObservationMission mission) {
        Log.d(TAG, "updating Answer ID IN PhotoDB:");

        OfflineDatabaseHelper helper = null;
        Dao dao = null;

        try {
            helper = OpenHelperManager.getHelper(getContext(), OfflineDatabaseHelper.class);
            dao = helper.getMissionPhotoDao();

            if (mission.getAnswers() != null && !mission.getAnswers().isEmpty()) {
                for (ObservationMissionAnswer answer : mission.getAnswers()) {
                    UpdateBuilder<PhotoStub, Integer> updateBuilder = dao.updateBuilder();
                    updateBuilder.where().eq("localMissionId", mission.getLocalMissionId())
                            .and().eq("answerRank", answer.getRank())
                            .and().eq("questionId", answer.getQuestionId());
                    updateBuilder.updateColumnValue("answerId", answer.getAnswerId());
                    dao.update(updateBuilder.prepare());
                }
            }

        } catch (Exception e) {
            CyririoErrorHelper.logException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }

    }

    /**
     * Records the server id of an uploaded photo on its row, found by local key. A photo without a
     * server id is left untouched.
     */
    void updatePhotoIdInDB(PhotoStub photo) {
        Log.d(TAG, "updating Photo ID IN PhotoDB: " + photo);

        OfflineDatabaseHelper helper = null;
        Dao dao = null;

        try {
            helper = OpenHelperManager.getHelper(getContext(), OfflineDatabaseHelper.class);
            dao = helper.getMissionPhotoDao();

            if (photo.getId() != null) {

                UpdateBuilder<PhotoStub, Integer> updateBuilder = dao.updateBuilder();
                updateBuilder.where().idEq(photo.getLocalId());
                updateBuilder.updateColumnValue("serverId", photo.getId());
                dao.update(updateBuilder.prepare());
            }

        } catch (Exception e) {
            CyririoErrorHelper.logException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Stamps each unsynced photo with the mission's local and server ids before saving it. For a
     * new mission the server id may still be empty; updateMissionIdInPhotoDB fills it in later.
     */
    private void checkAndSaveForUnsyncedPhoto(ObservationMission mission) {
        if (mission != null && mission.getAnswers() != null) {
            for (ObservationMissionAnswer answer : mission.getAnswers()) {
                if (answer.getUnSyncedPhotos() != null && !answer.getUnSyncedPhotos().isEmpty()) {
                    for (PhotoStub photo : answer.getUnSyncedPhotos()) {
                        photo.setLocalMissionId(mission.getLocalMissionId());
                        photo.setMissionId(mission.getId());
                        savePhotoUrlToDB(photo);
                    }
                }
            }
        }
    }

    /**
     * createOrUpdate keys on the photo's id, so saving the same mission again updates its photo
     * rows instead of duplicating them.
     */
    private void savePhotoUrlToDB(final PhotoStub photo) {
        Log.d(TAG, "savePhotoUrlToDB: photo: " + photo);

        OfflineDatabaseHelper helper = null;
        Dao dao = null;

        try {
            helper = OpenHelperManager.getHelper(getContext(), OfflineDatabaseHelper.class);
            dao = helper.getMissionPhotoDao();

            final Dao finalDao = dao;
            dao.callBatchTasks(new Callable<Void>() {

                public Void call() throws Exception {
                    try {
                        finalDao.createOrUpdate(photo); //does a create if this is a new row. does an update for existing row, takes Id into account
                    } catch (SQLException e) {
                        CyririoErrorHelper.logException(TAG, "Exception saving photo: " + String.valueOf(photo), e);
                    }

                    return null;
                }
            });
        } catch (Exception e) {
            CyririoErrorHelper.logException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * A sync is skipped while offline or when no user is signed in. In both cases isSyncing is
     * untouched, so the next trigger can try again.
     */
    private void performSync() {
        Log.d(TAG, "performSync()");

        if (!NetworkConnectionUtil.getInstance().isConnected()) {
            Log.d(TAG, "Skipping sync due to no internet connection");
            return;
        }

        UserContact me = GlobalUserService.getInstance().getMe();
        Log.d(TAG, "user: " + me);
        if (me == null) return;


        // Only the caller that switches the flag from false to true runs a sync; callers arriving
        // at the same time return without syncing.
        if (isSyncing.compareAndSet(false, true)) {
            Log.d(TAG, "Syncing...");
            final TaskCounter counter = new TaskCounter(new OnAllTasksComplete() {
                @Override
                public void onComplete() {
                    Log.d(TAG, "All tasks complete!");
                    isSyncing.set(false);
                    Log.d(TAG, "Sync complete!");
                }
            });

            // Missions are started before photos; both runs are handled inside
            // ObservationSyncServer.
            ObservationSyncServer.getSyncInstance().startMissionSync();

            ObservationSyncServer.getSyncInstance().startPhotoSync();

            // Nothing calls addTask on this counter, so checkComplete sees a zero count and clears
            // isSyncing as soon as both start calls have returned.
            counter.checkComplete();
        }
    }

    /**
     * Callback fired by TaskCounter when scheduling is marked done and no task is pending.
     */
    private interface OnAllTasksComplete {
        void onComplete();
    }

    /**
     * TaskCounter is a helper class that will allow you to know when all tasks have been completed even tho the individual sub-tasks are likely run asynchronously.
     */
    private class TaskCounter {
        /**
         * Number of tasks started but not yet completed; atomic because completions may arrive on
         * other threads.
         */
        private AtomicInteger count = new AtomicInteger(0);
        /**
         * Until checkComplete is called, the count can reach zero without firing completion,
         * because tasks may still be scheduled.
         */
        private boolean checkComplete = false;
        OnAllTasksComplete onAllTasksComplete;

        public TaskCounter(OnAllTasksComplete onAllTasksComplete) {
            this.onAllTasksComplete = onAllTasksComplete;
        }

        /**
         * Call this each time you begin a task.
         */
        public void addTask() {
            count.incrementAndGet();
        }

        /**
         * Call this each time you complete a task, even if the task fails.
         */
        public void completeTask() {
            count.decrementAndGet();
            onComplete();
        }

        /**
         * Call this once all tasks have been scheduled, denoting that we can do a check for when all tasks are complete.
         */
        public void checkComplete() {
            Log.d(TAG, "TaskCounter.checkComplete == true");
            checkComplete = true;
            onComplete();
        }

        /**
         * Fires every time both conditions hold, so a completeTask after completion has already
         * fired can fire it again.
         */
        private void onComplete() {
            Log.d(TAG, "TaskCounter.onComplete, count = " + count.get());
            if (checkComplete && count.get() == 0) {
                if (onAllTasksComplete != null)
                    onAllTasksComplete.onComplete();
            }
        }
    }

    /**
     * Builds the upload body from a mission: optional fields are set only when present, answers
     * and comments become nested attribute lists, and deletions are sent as destroy flags or empty
     * text.
     */
    ObservationMissionRequest createMissionRequestBody(ObservationMission mission) {
        Log.d(TAG, "createMissionRequestBody: " + mission);

        ObservationMissionRequest request = new ObservationMissionRequest();

        String tagJsonString = mission.getTags().getJsonString();
        // Empty tag JSON is left out of the request rather than sent as an empty string.
        if (!tagJsonString.isEmpty()) {
            request.setTags(tagJsonString);
        }

        request.setStartDate(mission.getStartDate());

        if (mission.getObserver() != null) {
            request.setObserver(mission.getObserver());
        }

        request.setFormVersionId(mission.getFormVersionId());

        // A null or non-positive id is treated as a new mission, so no mission id is sent and the
        // server creates one.
        if (mission.getId() != null && mission.getId() > 0) {
            request.setMissionId(mission.getId());
        }

        if (mission.getEndDate() != null) {
            request.setEndDate(mission.getEndDate());
        }

        if (mission.getAnswers() != null && !mission.getAnswers().isEmpty()) {
            List<AnswerAttributes> answersAttributes = new ArrayList<>();

            for (ObservationMissionAnswer answer : mission.getAnswers()) {
                AnswerAttributes att = new AnswerAttributes();
                att.setQuestionId(answer.getQuestionId());
                att.setAssignAdditionalPhotoIds(answer.getAssignAdditionalPhotoIds());

                if (answer.getPhotos() != null && !answer.getPhotos().isEmpty()) {
                    List<PhotosAttributes> pas = new ArrayList<>();
                    for (ObservationPhoto photo : answer.getPhotos()) {

                        // Only photos flagged as deleted are sent, each as a destroy flag of "1"
                        // with its id. Other photos are not listed here, and a list with no
                        // flagged photos is not attached.
                        if (photo.isDeleted() != null && photo.isDeleted()) {
                            String isDestroyed = photo.isDeleted() ? "1" : "0";
                            pas.add(new PhotosAttributes(isDestroyed, photo.getId()));
                        }
                    }
                    if (!pas.isEmpty()) {
                        att.setPhotosAttributes(pas);
                    }
                }

                att.setAnsweredByUser(answer.getAnsweredByUser());

                if (answer.getTags() != null) {
                    String tags = answer.getTags().getJsonString();
                    att.setTags(tags);
                }

                if (answer.getComments() != null && !answer.getComments().isEmpty()) {
                    List<AnswerCommentAttributes> aca = new ArrayList<>();
                    for (AnswerComment comment : answer.getComments()) {
                        AnswerCommentAttributes cmt = new AnswerCommentAttributes();
                        cmt.setId(comment.getId());
                        cmt.setCommentedByUser(comment.getCommentedByUser());
                        // A comment whose deleted flag is null or true is sent with empty text
                        // only if it has a positive server id. A deleted comment that was never
                        // uploaded is still added, with only its id and author.
                        if (comment.isDeleted() == null || comment.isDeleted()) {
                            if (comment.getId() != null && comment.getId() > 0) {
                                cmt.setComment("");
                            }
                        } else {
                            cmt.setComment(comment.getComment());
                        }
                        aca.add(cmt);
                    }
                    att.setAnswerCommentsAttributes(aca);
                }

                att.setId(answer.getAnswerId());

                // Choices are sent as one JSON string.
                if (answer.getChoices() != null && !answer.getChoices().isEmpty()) {
                    String choices = new Gson().toJson(answer.getChoices());
                    att.setChoices(choices);
                } else if (answer.getAnswerId() != null && answer.getPhotos() != null && answer.getPhotos().size() == 0 && answer.getComments() != null && answer.getComments().size() == 0) {
                    // An answer with a server id, no choices and empty (not null) photo and
                    // comment lists is marked for deletion. For example, an answer with id 42
                    // whose choices were all cleared is sent with _destroy "1".
                    att.set_destroy("1");
                }
                att.setRank(answer.getRank());
                answersAttributes.add(att);
            }
            request.setAnswersAttributes(answersAttributes);
        }

        if (mission.getId() == null || mission.getCurrentMissionStatus().isStatusChanged()) { //if id is not null, we'll only send status to server if the status changes.
            // At most one status entry is sent, the current status with its arrival time, and it
            // is left out when empty.
            List<MissionStatusesAttributes> statuses = new ArrayList<>();
            MissionStatusesAttributes att = new MissionStatusesAttributes(mission.getCurrentMissionStatus().getStatus(), mission.getCurrentMissionStatus().getStatusArrivedAt());
            if (!att.isEmptyOrNull()) {
                statuses.add(att);
            }

            if (!statuses.isEmpty()) {
                request.setMissionStatusesAttributes(statuses);
            }
        }

        // Mission comments are sent with their author and text only, with no ids, so each one is
        // sent as a new comment.
        if (mission.getMissionComments() != null && !mission.getMissionComments().isEmpty()) {
            List<MissionCommentsAttributes> missionComments = new ArrayList<>();
            for (MissionComment comment : mission.getMissionComments()) {
                MissionCommentsAttributes att = new MissionCommentsAttributes();
                att.setCommentedByUser(comment.getCommentedByUser());
                att.setComment(comment.getComment());
                missionComments.add(att);
            }
            request.setMissionCommentsAttributes(missionComments);
        }

        return request;
    }
}
