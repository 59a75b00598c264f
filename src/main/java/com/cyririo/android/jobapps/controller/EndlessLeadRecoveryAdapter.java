/*
 * Wraps a LeadRecoveryAdapter in an EndlessAdapter that loads all unrecovered items of one
 * category in a single background pass. Each item is linked to its mission by searching the
 * completed missions of the current job and the running missions of the user's airport.
 * cacheInBackground fills tempItems and returns false, so appendCachedData runs once afterwards on
 * that result, adds the items to the wrapped adapter and tells the listener whether the list has
 * content. Load errors go to the listener's onError.
 */
package com.cyririo.android.jobapps.controller;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.EndlessContactsAdapter;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EndlessLeadRecoveryAdapter extends EndlessAdapter {

    /**
     * Constants
     */
    private static final String TAG = EndlessLeadRecoveryAdapter.class.getName();

    /**
     * Members
     */
    private HashMap<Integer, Mission> missions;
    /**
     * Receives onEmpty, onNotEmpty and onError; appendCachedData calls it without a null check, so
     * it is expected to be set before the first load finishes.
     */
    private EndlessContactsAdapter.OnEmptyAdapterListener emptyAdapterListener;
    /**
     * Result of the last background pass, handed from cacheInBackground to appendCachedData.
     */
    private List<MissionOtherItem> tempItems;
    /**
     * Category passed to the unrecovered-item query.
     */
    private int category;

    public EndlessLeadRecoveryAdapter(Context ctxt, int category) {
        super(new LeadRecoveryAdapter(ctxt));
        this.category = category;
    }

    protected boolean cacheInBackground() throws Exception {
        tempItems = MissionService.getInstance().loadUnrecoveredMissionOtherItemsFromDb(category);
        // The first argument is passed as null; missions are limited to the job currently stored
        // in preferences.
        List<Mission> completedMissions = MissionService.getInstance().getCompletedMissionListFromDb(null, PreferencesHelper.getCurrentJobId(getContext()));
        int airportId = PreferencesHelper.getUserAccountInfo(CyriRioApplication.getInstance().getApplicationContext())
                .getAirport().getId();
        // Running missions are appended to the same list so an item can match a mission in either
        // state.
        completedMissions.addAll(MissionService.getInstance().getRunningMissionListFromDb(airportId, PreferencesHelper
                .getCurrentJobId(getContext())));
        // Nested scan; the first mission with a matching id wins. For example, 3 items against 10
        // missions take at most 30 comparisons. Items with no match keep a null mission, which
        // LeadRecoveryAdapter fills in for the current mission.
        for (MissionOtherItem miItem : tempItems) {
            for (Mission miss : completedMissions) {
                if (miss.getId() == miItem.missionId) {
                    miItem.mission = miss;
                    break;
                }
            }
        }
        return false; // return false to exhaust pager
    }

    @SuppressWarnings("ConstantConditions")
    protected void appendCachedData() {
        LeadRecoveryAdapter wrappedAdapter = (LeadRecoveryAdapter) getWrappedAdapter();

        // Items are added even when the list is empty, so the count check below sees the adapter's
        // full contents.
        wrappedAdapter.add(tempItems);

        if (tempItems.size() > 0) {
            Bundle args = new Bundle();
            ArrayList<MissionOtherItem.MissionItemPair> itemsList = new ArrayList<MissionOtherItem.MissionItemPair>(tempItems.size());
            for (MissionOtherItem moi : tempItems) {
                itemsList.add(new MissionOtherItem.MissionItemPair(moi.missionId, moi.id));
            }
            args.putParcelableArrayList("com.cyririo.android.services.background.data", itemsList);
            // Reported whenever this pass returned at least one item.
            emptyAdapterListener.onNotEmpty();
        } else if (wrappedAdapter.getCount() == 0) {
            emptyAdapterListener.onEmpty();
        }
    }

    /**
     * Builds the row shown at the end of the list while loading, with a rotating loading
     * animation.
     */
    protected View getPendingView(ViewGroup parent) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_pending_item, null);

        View child = row.findViewById(R.id.loadingAnimation);
        Animation animation = AnimationUtils.loadAnimation(parent.getContext(), R.anim.rotation);
        child.startAnimation(animation);
        return (row);
    }

    @Override
    protected boolean onException(View pendingView, Exception e) {
        if (emptyAdapterListener != null)
            emptyAdapterListener.onError(e.getMessage());
        return false;
    }

    public void setOnEmptyAdapterListener(EndlessContactsAdapter.OnEmptyAdapterListener emptyAdapterListener) {
        this.emptyAdapterListener = emptyAdapterListener;
    }

    /**
     * Delegates to the wrapped adapter's linear search, which returns null when no item has that
     * id.
     */
    public MissionOtherItem getById(int itemId) {
        return ((LeadRecoveryAdapter) getWrappedAdapter()).getById(itemId);
    }
}
