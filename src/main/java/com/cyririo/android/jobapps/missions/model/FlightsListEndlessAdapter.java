/*
 * Shows a paged list of flights by wrapping a MissionListAdapter in the cwac EndlessAdapter. On a
 * background thread, cacheInBackground advances the page counter and fetches one page of flights
 * from the server, tags each one and stores the batch in the database; when there is no network it
 * reads recent completed missions from the database instead. On the UI thread, appendCachedData
 * then moves that buffered batch into the wrapped adapter. The page and tempFlights fields carry
 * state between these two phases, and reload, refresh and clearAll reset it. An optional listener
 * is told when loading starts, when the list is empty or not, and about errors.
 */
package com.cyririo.android.jobapps.missions.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.EndlessContactsAdapter;
import com.cyririo.android.contacts.model.EndlessContactsAdapter.OnEmptyAdapterListener;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.missions.model.Flight;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.retrofitservices.MissionServiceRetrofit;
import com.cyririo.android.retrofitservices.model.PaginationResponse;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class FlightsListEndlessAdapter extends EndlessAdapter implements EndlessContactsAdapter.OnEmptyAdapterListener {

    private static final String TAG = FlightsListEndlessAdapter.class.getName();

    /**
     * Set to null before every request, so the airline filter sent to the server is always null.
     */
    private String airlinesForQuery;
    /**
     * Batch filled by cacheInBackground on the background thread and read by appendCachedData on
     * the UI thread afterwards.
     */
    private ArrayList<Mission> tempFlights;
    /**
     * Zero means nothing is loaded yet; it is incremented before each request, so the first
     * request asks for page 1.
     */
    private int page = 0;
    /**
     * A response with exactly this many items means another page may exist: 10 items sets hasMore,
     * while 7 items ends appending.
     */
    private int pageSize = 10;

    private OnEmptyAdapterListener onEmptyAdapterListener;

    private String token;
    private int jobId;

    /**
     * Starts with an empty wrapped list. Token and job id are read once here, so a later change in
     * preferences is not seen by this adapter.
     */
    public FlightsListEndlessAdapter(Context context) {
        super(new MissionListAdapter(new ArrayList<Mission>()));
        token = PreferencesHelper.getToken(context.getApplicationContext());
        jobId = PreferencesHelper.getCurrentJobId(context.getApplicationContext());
    }

    /**
     * Ignored while a load is running. Otherwise it empties the list, starts a load from page 1
     * and tells the listener that loading began.
     */
    public void reload() {
        if (!isLoading()) {
            clearAll();
            executeLoadTask();
            if (onEmptyAdapterListener != null) {
                onEmptyAdapterListener.onStartLoading();
            }
        }
    }

    /**
     * An empty list gets a full reload. Otherwise the rows stay visible while page is reset to 0
     * and appending is re-enabled, so the next load fetches page 1; appendCachedData then clears
     * the old rows and replaces them with the new ones.
     */
    public void refresh() {
        if (!isLoading()) {
            if (getCount() == 0) {
                reload();
            } else {
                page = 0;
                restartAppending();
                executeLoadTask();
            }
        }
    }

    public void clearAll() {
        ((MissionListAdapter) getWrappedAdapter()).clearAll();
        notifyDataSetChanged();
        page = 0;
    }

    /*
     * Signals end of list if returns false
     */
    @Override
    protected boolean cacheInBackground() throws Exception {
        // Incremented before the request, so the call after a reset fetches page 1.
        page = page + 1;
        airlinesForQuery = null;
        boolean hasMore = false;
        // Connectivity decides the source: the server when online, the local database when
        // offline.
        if (CheckNetworkConnectivity.checkNow(CyriRioApplication.getInstance().getApplicationContext())) {
            PaginationResponse<Mission> missionPaginationResponse = MissionServiceRetrofit.getInstance().getApi()
                    .getOtherFlights(token, jobId, PreferencesHelper.getUserAccountInfo(CyriRioApplication.getInstance().getApplicationContext()).getAirport().getId(), 180, 480, page, pageSize, airlinesForQuery, false)
                    .execute().body();

            tempFlights = (ArrayList<Mission>) missionPaginationResponse.getList();
            // Each mission is marked as a flight, stamped with the user's airport id, and given a
            // mission status derived from its integer sasStatus.
            for (Mission mission : tempFlights) {
                mission.setIsFlight(true);
                mission.setAirportId(PreferencesHelper.getUserAccountInfo(CyriRioApplication.getInstance().getApplicationContext()).getAirport().getId());
                mission.getFlight().setMissionStatus(Flight.MissionStatus.fromInteger(mission.getFlight().getSasStatus()));
            }
            // A database save failure is only logged; the fetched page is still shown.
            try {
                MissionService.getInstance().saveMissionListToDb(tempFlights);
            } catch (Exception e) {
                CyririoErrorHelper.logException(e);
            }
            // More pages are requested only when a full page came back.
            if (tempFlights != null && tempFlights.size() == pageSize) {
                hasMore = true;
            }
        } else {
            //Load from db if no internet
            DateTime d = new DateTime();
            // Offline: completed missions from the last 12 hours. hasMore stays false, so
            // appending stops after this batch.
            tempFlights = MissionService.getInstance().getCompletedMissionListFromDb(d.minusHours(12), PreferencesHelper.getCurrentJobId(this.getContext()));
        }
        return hasMore;
    }

    @Override
    protected void appendCachedData() {
        MissionListAdapter wrappedAdapter = (MissionListAdapter) getWrappedAdapter();
        // Page 1 means a fresh load or a refresh, so old rows are removed before the new batch is
        // added.
        if (page == 1) {
            wrappedAdapter.clearAll();
            notifyDataSetChanged();
        }
        if (tempFlights != null && tempFlights.size() > 0) {
            // addAll may turn one mission into several rows, one per flight segment.
            wrappedAdapter.addAll(tempFlights);
            notifyDataSetChanged();
        }
        // The listener is told whether the list is empty after every append, including appends
        // that added nothing.
        if (onEmptyAdapterListener != null) {
            Log.d("FlightListAdapter", "Notified animation");
            if (wrappedAdapter.isEmpty()) {
                onEmptyAdapterListener.onEmpty();
            } else {
                onEmptyAdapterListener.onNotEmpty();
            }
        }
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        // Row shown at the end of the list while a page is loading, with a spinning image.
        final View pendingView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_pending_item, parent, false);
        ImageView loadingAnimation = (ImageView) pendingView.findViewById(R.id.loadingAnimation);
        startLoadingAnimation(loadingAnimation);
        return pendingView;
    }

    /**
     * These listener callbacks just forward each event to the registered listener, if there is
     * one.
     */
    @Override
    public void onStartLoading() {
        if (onEmptyAdapterListener != null) {
            onEmptyAdapterListener.onStartLoading();
        }
    }

    @Override
    public void onEmpty() {
        if (onEmptyAdapterListener != null) {
            onEmptyAdapterListener.onEmpty();
        }
    }

    @Override
    public void onNotEmpty() {
        if (onEmptyAdapterListener != null) {
            onEmptyAdapterListener.onNotEmpty();
        }
    }

    @Override
    public void onError(String errorMessage) {
        if (onEmptyAdapterListener != null) {
            onEmptyAdapterListener.onError(errorMessage);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (onEmptyAdapterListener != null) {
            onEmptyAdapterListener.onError(errorCode, errorMessage);
        }
    }

    /**
     * Forwards the exception message to the listener. Returning false stops further appending
     * until refresh re-enables it.
     */
    @Override
    protected boolean onException(View pendingView, Exception e) {
        if (onEmptyAdapterListener != null) {
            onEmptyAdapterListener.onError(e.getMessage());
        }
        return false;
    }

    public void setOnEmptyAdapterListener(OnEmptyAdapterListener listener) {
        this.onEmptyAdapterListener = listener;
    }

    private void startLoadingAnimation(ImageView loadingAnimation) {
        loadingAnimation.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(CyriRioApplication.getInstance().getApplicationContext(),
                R.anim.rotation);
        loadingAnimation.startAnimation(anim);
    }

    /**
     * Removes the row from the wrapped adapter and reports onEmpty once the count reaches zero.
     */
    public void removeItem(int position) {
        ((MissionListAdapter) getWrappedAdapter()).remove(position);
        if(getCount() == 0){
            if(onEmptyAdapterListener != null){
                onEmptyAdapterListener.onEmpty();
            }
        }
        notifyDataSetChanged();
    }
}
