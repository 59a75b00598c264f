/*
 * Loads observation missions page by page into a wrapped ObservationAdapter through the
 * EndlessAdapter callbacks. cacheInBackground fetches the next page from ObservationServer into
 * the missions field. appendCachedData then copies that page, plus the missions waiting to sync on
 * page 1, into the wrapped adapter and tells the listener whether the list is empty. A pending row
 * with a rotating icon shows while a page loads, and clearAll and reload reset the page counter so
 * loading restarts from page 1.
 */
package com.cyririo.android.observation.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.cyririo.android.R;
import com.cyririo.android.contacts.model.EndlessContactsAdapter;
import com.cyririo.android.observation.dataaccess.ObservationServer;
import com.cyririo.android.observation.model.mission.ObservationMission;
import com.cyririo.android.util.Log;

import java.util.List;

public class ObservationEndlessAdapter extends EndlessAdapter {

    private static final String TAG = ObservationEndlessAdapter.class.getName();
    private EndlessContactsAdapter.OnEmptyAdapterListener onEmptyAdapterListener;
    private List<ObservationMission> missions;
    private Context context;
    private int currentPage;
    private int pageSize;
    private int pageOffset;
    /**
     * Passed unchanged to getMissionsFromServer on each fetch.
     */
    private boolean all = false;

    public ObservationEndlessAdapter(final Context context, boolean all) {
        super(new ObservationAdapter());
        Log.d(TAG, "ObservationEndlessAdapter called : flag:"+all);
        this.context = context;
        this.currentPage = 0;
        this.pageSize = 10;
        this.pageOffset = 0;
        this.all = all;
    }

    @Override
    protected boolean cacheInBackground() {
        Log.d(TAG, "cacheInBackground");
        if (missions != null) {
            missions.clear();
        }
        // pageOffset is set only to 0, here in the constructor and in clearAll. So with the
        // default pageSize of 10, every call advances the page: 0 becomes 1 on the first load,
        // then 2 on the next.
        if (pageOffset < pageSize) {
            currentPage++;
        }
        missions = ObservationServer.getInstance().getMissionsFromServer(all, currentPage, pageSize);
        // A short page ends the loading. With pageSize 10, a page of 7 missions returns false and
        // no further page is requested, while exactly 10 returns true and another fetch follows.
        if (missions.size() < pageSize) {
            return false;
        }
        return true;
    }

    @Override
    protected void appendCachedData() {
        Log.d(TAG, "appendCachedData");
        ObservationAdapter observationAdapter = (ObservationAdapter) getWrappedAdapter();
        // Missions waiting to sync are added once, after the first server page, and later pages do
        // not repeat them.
        if(currentPage == 1 && ObservationServer.getInstance().getMissionsToSync()!=null &&
                !ObservationServer.getInstance().getMissionsToSync().isEmpty()){
            missions.addAll(ObservationServer.getInstance().getMissionsToSync());
        }
        if (missions != null && missions.size() > 0) {
            for (ObservationMission mission : missions) {
                observationAdapter.addItem(mission);
            }
            notifyDataSetChanged();
        }
        // The empty check covers the whole wrapped adapter, not just this page, so a later empty
        // page still reports onNotEmpty.
        if (onEmptyAdapterListener != null) {
            if (observationAdapter.isEmpty()) {
                onEmptyAdapterListener.onEmpty();
            } else {
                onEmptyAdapterListener.onNotEmpty();
            }
        }
    }

    public void clearAll() {
        ObservationAdapter observationAdapter = (ObservationAdapter) getWrappedAdapter();
        observationAdapter.clearAll();
        notifyDataSetChanged();
        // Resetting the counter makes the next cacheInBackground request page 1 again.
        this.currentPage = 0;
        this.pageOffset = 0;
    }

    @Override
    protected View getPendingView(ViewGroup parent) {
        Log.d(TAG, "getPendingView");
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View pendingView = inflater.inflate(R.layout.list_pending_item, parent, false);
        ImageView loadingAnimation = (ImageView) pendingView.findViewById(R.id.loadingAnimation);
        startLoadingAnimation(loadingAnimation);
        return pendingView;
    }

    private void startLoadingAnimation(ImageView loadingView){
        Log.d(TAG, "startLoadingAnimation");
        loadingView.setVisibility(View.VISIBLE);
        Animation rotationAnimation = AnimationUtils.loadAnimation(context, R.anim.rotation);
        loadingView.startAnimation(rotationAnimation);
    }

    public void reload() {
        clearAll();
        // restartAppending lets the EndlessAdapter load again after an earlier short page stopped
        // it. The listener then hears that loading has started.
        restartAppending();
        if(onEmptyAdapterListener!=null) {
            onEmptyAdapterListener.onStartLoading();
        }
    }

    @Override
    protected boolean onException(View pendingView, final Exception e) {
        if (onEmptyAdapterListener != null) {
            // The exception message is passed on with error code 2.
            onEmptyAdapterListener.onError(2, e.getMessage());
        }
        return false;
    }

    public EndlessContactsAdapter.OnEmptyAdapterListener getOnEmptyAdapterListener() {
        return onEmptyAdapterListener;
    }

    public void setOnEmptyAdapterListener(EndlessContactsAdapter.OnEmptyAdapterListener onEmptyAdapterListener) {
        this.onEmptyAdapterListener = onEmptyAdapterListener;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Changes both the size of the next request and the threshold below which loading stops.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }


}
