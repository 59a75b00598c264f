/*
 * Holds process-wide state for the signed-in user: their contact, jobs, airports, airlines,
 * favourite airline ids and pending add requests. Each load method puts a ResultReceiver and a
 * LoadingSource into a Bundle and starts BackgroundOperationService. The receiver runs on a
 * Handler bound to the calling thread, stores the result in a field, and then tells the
 * OnLoadListener true or false. Role and job queries scan the jobs list, so they return false or
 * null until loadUserJobs has succeeded. Session state is the token kept in preferences, where the
 * literal "expired" marks an ended session.
 */
package com.cyririo.android.login.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.offline.LoadingSource;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GlobalUserService {

    /**
     * 8*60*60*1000 = 28,800,000 ms, which is eight hours. isSessionExpired compares the
     * milliseconds since the last activity against this value.
     */
    public static final int SESSION_EXPIRE_TIMEOUT = 8*60*60*1000;
    /**
     * Bundle key under which each request carries the ResultReceiver that the service answers.
     */
    public static final String EXTRA_RESULT_RECEIVER = "extraResultReceiver";
    public static final String EXTRA_FROM_CACHE = "extraJobsFromCache";
    /**
     * Current user's contact, read once from UserContact.getCurrent in the constructor.
     * loadUserJobs sends its user id.
     */
    private UserContact me;

    private final Context appContext;


    /**
     * Called with true when the background operation reports RESULT_OK, and with false on failure.
     */
    public interface OnLoadListener {
        void onLoadResult(Boolean result);
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization makes that thread-safe. CyriRioApplication must already exist by then.
     */
    static class GlobalUserServiceHolder {
        static GlobalUserService INSTANCE = new GlobalUserService(CyriRioApplication.getInstance().getApplicationContext());
    }

    public static GlobalUserService getInstance() {
        return GlobalUserServiceHolder.INSTANCE;
    }

    /**
     * Copies every update type into the result except two gated ones, which depend on the current
     * job stored in preferences. That job is resolved through the singleton's loaded jobs. If it
     * has a supervisor job, NewMissionsCount is kept and NewMissionsForAudit is dropped; if it has
     * none, the reverse happens. If no current job is found (jobs not loaded, or the id matches
     * nothing), both are dropped.
     */
    public static List<NewsService.UpdateType> filterPendingUpdatesByJobs(List<NewsService.UpdateType> updateTypes, List<UserJob> jobs) {
        int currentJobId = PreferencesHelper.getCurrentJobId(CyriRioApplication.getInstance().getApplicationContext());
        UserJob currentJob = GlobalUserService.getInstance().getJobById(currentJobId);
        List<NewsService.UpdateType> resultList = new ArrayList<>();
        for(NewsService.UpdateType ut : updateTypes) {
            switch (ut) {
                case NewMissionsCount:
                    if (currentJob != null && currentJob.getJob().getSupervisorJob() != null) {
                        resultList.add(ut);
                    }
                    break;
                case NewMissionsForAudit:
                    if (currentJob != null && currentJob.getJob().getSupervisorJob() == null) {
                        resultList.add(ut);
                    }
                    break;
                default:
                    resultList.add(ut);
                    break;
            }
        }
        return resultList;
    }

    /**
     * Null until the first successful loadUserJobs. Each later success replaces the whole list.
     */
    private ArrayList<UserJob> jobs;
    /**
     * When true, the next successful job load checks for new awards for the first job and then
     * clears the flag.
     */
    private boolean pendingCheckAwards;
    private boolean shouldRefreshProfilePhoto;
    private ArrayList<Airport> airports;
    /**
     * Zip that checkCurrentAirport remembers while airports are still null. The airport load
     * handler replays it.
     */
    private String detectedZip;
    private ArrayList<Airline> airlines;
    /**
     * Favourite airline ids. This list must exist, created by setAirlines or set by
     * setSelectedAirlines, before addSelectedAirline or removeSelectedAirline is called.
     */
    private ArrayList<Integer> selectedAirlines;
    private ActivityNotification callingAgentNotification;
    /**
     * Ids with outstanding add requests. The list is created on the first increment and may hold
     * the same id more than once.
     */
    private ArrayList<Integer> pendingAddRequests;

    /**
     * Private, so the only instance is the one the holder builds. The current user is read here
     * once and afterwards changes only through setMe.
     */
    private GlobalUserService(Context appContext) {
        this.appContext = appContext;
        me = UserContact.getCurrent(appContext);
    }

    /**
     * Returns the live list, not a copy, so callers see the next load's replacement only by
     * calling again.
     */
    public synchronized ArrayList<UserJob> getJobs() {
        return jobs;
    }

    /**
     * Returns the name of the first job whose id matches. defaultName is returned when jobs are
     * not loaded or no id matches.
     */
    public String getJobName(int jobId, String defaultName) {
        if (jobs != null) {
            for (UserJob uj : jobs) {
                if (uj.getJob().getId() == jobId) return uj.getJob().getName();
            }
        }
        return defaultName;
    }

    public void loadUserJobs(OnLoadListener loadListener) {
        loadUserJobs(loadListener, LoadingSource.Server);
    }

    public void loadUserJobs(OnLoadListener loadListener, LoadingSource source) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, and the callback runs on that thread.
        ResultReceiver receiver = new ResultReceiver(new Handler()) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == BackgroundOperationService.RESULT_OK){

                    // Replaces jobs with whatever the service returned. The result may be null if
                    // the list key is absent.
                    jobs = resultData.getParcelableArrayList(UserJob.EXTRA_LIST);
                    if (jobs != null && jobs.size() > 0) {
                        // -1 means no current job is stored yet, so the first job in the list
                        // becomes the current one.
                        if (PreferencesHelper.getCurrentJobId(appContext) == -1) {
                            PreferencesHelper.setCurrentJobId(appContext, jobs.get(0).getJob().getId());
                        }
                        if(isPendingCheckAwards()) {
                            // The award check uses the first job in the list, not the stored
                            // current job.
                            ProfileService.getInstance().checkForNewAwards(getMe().getUserId(),
                                    jobs.get(0).getJob().getId());
                            setPendingCheckAwards(false);
                        }
                    }
                    // The listener gets true on RESULT_OK even when the list came back empty or
                    // null.
                    if (loadListener != null) loadListener.onLoadResult(true);
                } else {
                    if (loadListener != null) loadListener.onLoadResult(false);
                }

            }
        };

        Bundle data = new Bundle();
        data.putInt(UserContact.EXTRA_ID, me.getUserId());
        data.putParcelable(EXTRA_RESULT_RECEIVER, receiver);
        // The source travels as its ordinal, so reordering LoadingSource constants changes which
        // source the service uses.
        data.putInt(BackgroundOperationService.EXTRA_OPERATION_DATA, source.ordinal());

        Intent intent = BackgroundOperationService.createIntent(appContext,
                BackgroundOperationService.BackgroundOperationType.GetUserJobs, data, true);
        appContext.startService(intent);
    }

    public void loadAirports(final GlobalUserService.OnLoadListener loadListener, final LoadingSource source) {
        ResultReceiver receiver = new ResultReceiver(new Handler()) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == BackgroundOperationService.RESULT_OK){
                    // Reads the list under a literal key, which must match the key the service
                    // writes.
                    ArrayList<Airport> al = resultData.getParcelableArrayList("com.cyririo.android.profile.model.airport.list");
                    setAirports(al);
                    // Replays a zip that arrived before the airports, so the current airport is
                    // still chosen.
                    if (detectedZip != null) {
                        checkCurrentAirport(detectedZip);
                    }
                    if (loadListener != null) loadListener.onLoadResult(true);
                } else if (resultCode == BackgroundOperationService.RESULT_ERROR){
                    if (loadListener != null) loadListener.onLoadResult(false);
                }
            }
        };

        Bundle data = new Bundle();
        data.putParcelable(GlobalUserService.EXTRA_RESULT_RECEIVER, receiver);
        data.putInt(BackgroundOperationService.EXTRA_OPERATION_DATA, source.ordinal());
        Intent intent = BackgroundOperationService.createIntent(appContext,
                BackgroundOperationService.BackgroundOperationType.GetAirports, data, true);
        appContext.startService(intent);
    }

    public void checkCurrentAirport(String zip) {
        // Airports not loaded yet: remember the zip and check once they arrive
        if (airports == null) {
            detectedZip = zip;
            return;
        } else {
            // Clears the remembered zip once airports exist, so a later loadAirports does not
            // apply it again.
            detectedZip = null;
        }
        for (Airport airport : airports) {
            // The first airport whose zip matches ignoring case wins. If none matches, no request
            // is sent.
            if (airport.getZip().equalsIgnoreCase(zip)) {
                setCurrentAirport(airport);
                break;
            }
        }
    }

    public void loadAirlines(final GlobalUserService.OnLoadListener loadListener, LoadingSource source) {
        ResultReceiver receiver = new ResultReceiver(new Handler()) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == BackgroundOperationService.RESULT_OK) {
                    ArrayList<Airline> al = resultData.getParcelableArrayList(Airline.EXTRA_ARRAY_LIST);
                    // setAirlines also ensures selectedAirlines exists, which the add and remove
                    // methods rely on.
                    setAirlines(al);
                    if (loadListener != null) loadListener.onLoadResult(true);
                } else if (resultCode == BackgroundOperationService.RESULT_ERROR) {
                    if (loadListener != null) loadListener.onLoadResult(false);
                }
            }
        };

        Bundle data = new Bundle();
        data.putParcelable(EXTRA_RESULT_RECEIVER, receiver);
        data.putInt(BackgroundOperationService.EXTRA_OPERATION_DATA, source.ordinal());

        Intent intent = BackgroundOperationService.createIntent(appContext,
                BackgroundOperationService.BackgroundOperationType.GetAirlines, data, true);
        appContext.startService(intent);
    }

    /**
     * No ResultReceiver is attached, so nothing here is told when the operation completes. Unlike
     * the other loads, the source travels as a boolean that is true only for Prefs.
     */
    public void loadFavoriteAirlines(LoadingSource source) {
        Bundle data = new Bundle();
        data.putString("token", PreferencesHelper.getToken(appContext));
        data.putBoolean(BackgroundOperationService.EXTRA_OPERATION_DATA, source.equals(LoadingSource.Prefs));

        Intent intent = BackgroundOperationService.createIntent(appContext,
                BackgroundOperationService.BackgroundOperationType.GetFavoritesAirlines, data, true);
        appContext.startService(intent);
    }

    /**
     * loadListener is called without a null check, so callers must pass one. The request Bundle
     * carries only the token and the receiver.
     */
    public void setFavoritesAirline(final OnLoadListener loadListener) {
        Bundle data = new Bundle();
        data.putString("token", PreferencesHelper.getToken(appContext));
        data.putParcelable(EXTRA_RESULT_RECEIVER, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == BackgroundOperationService.RESULT_OK) {
                    loadListener.onLoadResult(true);
                } else if (resultCode == BackgroundOperationService.RESULT_ERROR) {
                    loadListener.onLoadResult(false);
                }
            }
        });

        Intent intent = BackgroundOperationService.createIntent(appContext,
                BackgroundOperationService.BackgroundOperationType.SetFavoritesAirlines, data, true);
        appContext.startService(intent);

    }

    public void loadMissionTypes(ResultReceiver resultReceiver) {
        // Passes the caller's receiver straight to the service, with no request data.
        appContext.startService(BackgroundOperationService.createIntent(appContext,
                BackgroundOperationService.BackgroundOperationType.GetMissionTypes,null, resultReceiver));
    }

    /**
     * Returns null both when jobs are not loaded and when no job has this id.
     */
    public UserJob getJobById(int jobId) {
        if (jobs != null) {
            for (UserJob uj : jobs) if (uj.getJob().getId() == jobId) return uj;
        }
        return null;
    }

    public UserContact getMe() {
        return me;
    }

    public void setMe(UserContact me) {
        this.me = me;
    }

    public ArrayList<Airport> getAirports() {
        return airports;
    }

    public synchronized void setAirports(ArrayList<Airport> airports) {
        this.airports = airports;
    }

    /**
     * Nothing is stored locally; the airport is only sent to the service as a SetCurrentAirport
     * operation.
     */
    public void setCurrentAirport(Airport airport) {
        Bundle data = new Bundle();
        data.putParcelable("com.cyririo.android.profile.model.airport", airport);
        Intent intent = BackgroundOperationService.createIntent(appContext,
                BackgroundOperationService.BackgroundOperationType.SetCurrentAirport, data, true);
        appContext.startService(intent);
    }

    public ActivityNotification getCallingAgentNotification() {
        return callingAgentNotification;
    }

    public void setCallingAgentNotification(ActivityNotification callingAgentNotification) {
        this.callingAgentNotification = callingAgentNotification;
    }

    /**
     * Duplicates are kept. For example, adding id 7 twice needs two decrements before
     * hasPendingAddRequests(7) turns false.
     */
    public void incrementPendingAddRequests(int id) {
        if(pendingAddRequests == null) pendingAddRequests = new ArrayList<>();
        pendingAddRequests.add(id);
    }

    /**
     * Integer.valueOf selects remove(Object), which removes the first occurrence of the id rather
     * than the element at index id. The list exists only after a first increment.
     */
    public void decrementPendingAddRequests(int id) {
        pendingAddRequests.remove(Integer.valueOf(id));
    }

    public boolean hasPendingAddRequests(int id) {
        return pendingAddRequests != null && pendingAddRequests.size() > 0 && pendingAddRequests.contains(id);
    }

    /**
     * An "expired" token ends the session at once. Otherwise the session ends after more than
     * eight hours since the last activity. For example, 9 hours gives 32,400,000 > 28,800,000, so
     * the session has expired; exactly 8 hours has not.
     */
    public boolean isSessionExpired() {
        if (isTokenExpired()) return true;
        long ts = (new Date()).getTime();
        long tsPrev = PreferencesHelper.getLastActivityDate(appContext);
        long diff = ts - tsPrev;
        Log.d("GlobalUserService", "Time since last activity " + diff);
        return diff > Integer.valueOf(SESSION_EXPIRE_TIMEOUT);
    }

    public ArrayList<Airline> getAirlines() {
        return airlines;
    }

    /**
     * The favourites list is created, with capacity 10, only when it is null, so favourites
     * survive later airline reloads.
     */
    public void setAirlines(ArrayList<Airline> airlines) {
        this.airlines = airlines;
        if (selectedAirlines == null) {
            selectedAirlines = new ArrayList<>(10);
        }
    }

    /**
     * Ignores an id that is already present, then persists the whole list on every call, even when
     * nothing changed.
     */
    public void addSelectedAirline(int airlineId) {
        if (!selectedAirlines.contains(new Integer(airlineId))) {
            selectedAirlines.add(airlineId);
        }
        PreferencesHelper.setFavouriteAirlines(appContext, selectedAirlines);
    }

    public void removeSelectedAirline(int airlineId) {
        // new Integer selects remove(Object). The whole list is persisted after the removal.
        selectedAirlines.remove(new Integer(airlineId));
        PreferencesHelper.setFavouriteAirlines(appContext, selectedAirlines);
    }

    /**
     * Stores the caller's list itself, so later add and remove calls change that same list, and
     * then persists it.
     */
    public void setSelectedAirlines(ArrayList<Integer> selectedAirlines) {
        this.selectedAirlines = selectedAirlines;
        PreferencesHelper.setFavouriteAirlines(appContext, this.selectedAirlines);
    }

    public ArrayList<Integer> getSelectedAirlines() {
        return selectedAirlines;
    }

    public boolean isPendingCheckAwards() {
        return pendingCheckAwards;
    }

    public void setPendingCheckAwards(boolean pendingCheckAwards) {
        this.pendingCheckAwards = pendingCheckAwards;
    }

    public void setShouldRefreshProfilePhoto(boolean shouldRefreshProfilePhoto) {
        this.shouldRefreshProfilePhoto = shouldRefreshProfilePhoto;
    }

    public boolean shouldRefreshProfilePhoto() {
        return shouldRefreshProfilePhoto;
    }

    /**
     * Logged in means a non-empty token that is not "expired" in any letter case.
     */
    public boolean isLoggedIn() {
        String tk = PreferencesHelper.getToken(appContext);
        return tk != null && !TextUtils.isEmpty(tk) && !"expired".equalsIgnoreCase(tk);
    }

    public boolean isTokenExpired() {
        return "expired".equalsIgnoreCase(PreferencesHelper.getToken(appContext));
    }

    /**
     * True when the stored token is "expired", or when it equals the given token ignoring case.
     * For example, stored "abc" and argument "ABC" give true.
     */
    public boolean isTokenExpired(String token) {
        String tk = PreferencesHelper.getToken(appContext);
        if ("expired".equalsIgnoreCase(tk)) return true;
        if (tk != null && tk.equalsIgnoreCase(token)) {
            return true;
        }
        return false;
    }

    /**
     * Overwrites the token, after which isLoggedIn returns false and isSessionExpired returns
     * true.
     */
    public void setTokenExpired() {
        PreferencesHelper.setToken(appContext, "expired");
    }

    /**
     * Same scan as hasRole with FlightAttendant: true if any loaded job holds that right.
     */
    public boolean isFlightAttendant() {
        if (jobs != null) {
            for(UserJob uj : jobs) {
                List<UserRight> rights = uj.getRights();
                for(UserRight right : rights) {
                    if(right.getId() == UserRight.Name.FlightAttendant.getValue()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Matches right ids against the enum's value across all jobs. Returns false when jobs are not
     * loaded.
     */
    public boolean hasRole(UserRight.Name righ) {
        if (jobs != null) {
            for(UserJob uj : jobs) {
                List<UserRight> rights = uj.getRights();
                for(UserRight right : rights) {
                    if(right.getId() == righ.getValue()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first job, in list order, that holds the right, or null if none does.
     */
    public Job getJobForRole(UserRight.Name r) {
        if (jobs != null) {
            for(UserJob uj : jobs) {
                List<UserRight> rights = uj.getRights();
                for(UserRight right : rights) {
                    if(right.getId() == r.getValue()) {
                        return uj.getJob();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Compares codes exactly, so letter case matters. Returns null when no job matches or jobs are
     * not loaded.
     */
    public Integer getJobId(String code) {
        if (jobs != null) {
            for(UserJob uj : jobs) {
                if(uj.getJob().getCode().equals(code)) {
                    return uj.getJob().getId();
                }
            }
        }
        return null;
    }

    /**
     * True if at least one loaded job has no supervisor job, and false when jobs are not loaded.
     */
    public boolean notSupervisorJob() {
        if(jobs != null) {
            for(UserJob uj : jobs) {
                if (uj.getJob().getSupervisorJob() == null) {
                    return true;
                }
            }
        }
        return false;
    }
}
