/*
 * Shows a lead the unrecovered other items of one category and opens MissionOtherRecoveryActivity
 * for the chosen item. Factory arguments give the category id, an optional reference code and an
 * optional item id. onCreateView reads them and wires the list and the host activity's secondary
 * add button, and onResume builds a fresh EndlessLeadRecoveryAdapter each time. When an item id
 * was passed, a data-set observer waits for the adapter to load that item and then opens it once.
 */
package com.cyririo.android.jobapps.missions.lead;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyririo.android.R;
import com.cyririo.android.jobapps.controller.EndlessLeadRecoveryAdapter;
import com.cyririo.android.jobapps.missions.AbstractBaseActivity;
import com.cyririo.android.jobapps.missions.MissionArrive;
import com.cyririo.android.jobapps.missions.MissionBaseActivity;
import com.cyririo.android.jobapps.missions.MissionConstants;
import com.cyririo.android.jobapps.missions.MissionOtherItemsFragment;
import com.cyririo.android.jobapps.missions.MissionOtherRecoveryActivity;
import com.cyririo.android.missions.model.MissionOtherClass;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.MissionOtherItemBaseFragment;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.util.Log;
import com.cyririo.android.views.LoadingInfoView;
import com.cyririo.android.views.controller.LoadingAnimationUtil;

public class LeadMissionOtherRecoveryFragment extends MissionOtherItemBaseFragment {
    private final static String TAG = LeadMissionOtherRecoveryFragment.class.getName();

    private ListView listView;
    private EndlessLeadRecoveryAdapter adapter;
    private LoadingInfoView loadingInfoView;

    private LoadingAnimationUtil animationUtil;
    private View rootView;
    private int categoryId;
    /**
     * Item to open automatically once loaded. 0 means none, and it is reset to 0 after the single
     * automatic open.
     */
    private int mDesiredItemId;
    /**
     * Kept in a field so the same observer can be unregistered both after the automatic open and
     * in onStop.
     */
    private DataSetObserver mObserver;
    /**
     * Host activity set in onAttach; used for the secondary button lookup, the adapter and
     * intents.
     */
    private AbstractBaseActivity mActivity;
    private ImageView secondaryButton;
    private String categoryRefCode;

    public LeadMissionOtherRecoveryFragment() {
    }

    /**
     * With no arguments the category id is 0, so the secondary button stays hidden and no item is
     * opened automatically.
     */
    public static LeadMissionOtherRecoveryFragment getInstance() {
        return new LeadMissionOtherRecoveryFragment();
    }

    /**
     * Used to jump straight to one item: once the adapter's data contains missionItemId, that item
     * opens without a tap.
     */
    public static LeadMissionOtherRecoveryFragment getInstance(final int categoryId, final int missionItemId) {
        final LeadMissionOtherRecoveryFragment fragment = new LeadMissionOtherRecoveryFragment();
        final Bundle args = new Bundle();
        args.putInt(MissionConstants.ITEM_CATEGORY_EXTRA, categoryId);
        args.putInt(MissionOtherItem.EXTRA_ITEM, missionItemId);
        fragment.setArguments(args);
        return fragment;
    }

    public static LeadMissionOtherRecoveryFragment getInstance(final int categoryId, final String categoryRefCode) {
        final LeadMissionOtherRecoveryFragment fragment = new LeadMissionOtherRecoveryFragment();
        final Bundle args = new Bundle();
        args.putInt(MissionConstants.ITEM_CATEGORY_EXTRA, categoryId);
        args.putString(MissionConstants.ITEM_CATEGORY_REF_CODE_EXTRA, categoryRefCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.lead_mission_other_recovery, container, false);

        // Each argument falls back to a default when absent: 0 for the ids and null for the
        // reference code.
        categoryId = getArguments() != null && getArguments().containsKey(MissionConstants.ITEM_CATEGORY_EXTRA) ?
                getArguments().getInt(MissionConstants.ITEM_CATEGORY_EXTRA) : 0;
        categoryRefCode = getArguments() != null && getArguments().containsKey(MissionConstants.ITEM_CATEGORY_REF_CODE_EXTRA) ?
                getArguments().getString(MissionConstants.ITEM_CATEGORY_REF_CODE_EXTRA) : null;
        mDesiredItemId = getArguments() != null && getArguments().containsKey(MissionOtherItem.EXTRA_ITEM) ?
                getArguments().getInt(MissionOtherItem.EXTRA_ITEM) : 0;
        listView = (ListView) rootView.findViewById(R.id.lead_mission_other_recovery_container);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final MissionOtherItem item = (MissionOtherItem) adapter.getItem(position);
                openMissionOtherItemRecovery(item);
            }
        });

        loadingInfoView = (LoadingInfoView) rootView.findViewById(R.id.loadingInfoView);
        loadingInfoView.setNoContentText(getString(R.string.no_unrecovered_items));
        animationUtil = new LoadingAnimationUtil(loadingInfoView, listView);

        // Resolved once here; the button listener below reads its feature set on every tap.
        final MissionOtherClass missionOtherClass = GlobalMissionService.getInstance().resolveMissionOtherClass(categoryId, categoryRefCode);

        // The button belongs to the host activity rather than this fragment's layout, so onAttach
        // must already have set mActivity.
        secondaryButton = (ImageView) mActivity.findViewById(R.id.secondaryMissionButton);
        secondaryButton.setImageResource(R.drawable.mission_other_add_white);
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A category whose features report boarding passes starts a scan; any other
                // category opens the items fragment to add an item.
                if (missionOtherClass.getFeaturesSet().hasReportingBoardingPass() > 0) {
                    openScanBoardingActivity(rootView, categoryId);
                } else {
                    mActivity.startFragment(MissionOtherItemsFragment.getInstance(categoryId, categoryRefCode),
                            MissionOtherItemsFragment.class.getName());
                }
            }
        });
        // The button is hidden for category 0 here. onResume shows it again only for a non-zero
        // category, and onPause always hides it.
        if (categoryId == 0) {
            secondaryButton.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MissionArrive or a MissionBaseActivity; any other activity makes the
        // cast throw ClassCastException.
        if (activity instanceof MissionArrive) {
            mActivity = (MissionArrive) activity;
        } else {
            mActivity = (MissionBaseActivity) activity;
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // A new adapter and observer are built on every resume, replacing the ones that onStop
        // detached.
        initAndSetAdapter();
        if (categoryId != 0) {
            secondaryButton.setVisibility(View.VISIBLE);
        }
    }

    private void initAndSetAdapter() {

        adapter = new EndlessLeadRecoveryAdapter(mActivity, categoryId);
        mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                Log.d(TAG, "Data set changed");
                // The check runs 500 ms after the change, then looks up the desired item in the
                // adapter.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // If we have a missionOtherItem id to open specifically, then lets do it now
                        if (mDesiredItemId > 0) {
                            final MissionOtherItem item = adapter.getById(mDesiredItemId);
                            Log.d(TAG, "Desired Item: " + item);
                            if (item != null) {

                                try {
                                    // Unregistering before opening, and resetting mDesiredItemId,
                                    // keep later data changes from opening the same item again.
                                    adapter.unregisterDataSetObserver(mObserver);
                                } catch (IllegalStateException ise) {
                                    Log.e(TAG, "The adapter was already unregistered in on Stop method " + ise.getMessage());
                                }
                                mDesiredItemId = 0;
                                openMissionOtherItemRecovery(item);
                            }
                        }
                    }
                }, 500);
            }

        };
        adapter.registerDataSetObserver(mObserver);
        // animationUtil, built over the loading view and the list, is told when the adapter is
        // empty.
        adapter.setOnEmptyAdapterListener(animationUtil);
        listView.setAdapter(adapter);

    }

    public void handleUpdatePendingMissionNotifications(MissionService.OtherPendingNotificationType... notificationTypes) {
        // Forwards the given notification types to the host activity's
        // updatePendingMissionNotifications.
        mActivity.updatePendingMissionNotifications(notificationTypes);
    }

    private void openMissionOtherItemRecovery(MissionOtherItem item) {
        // The delayed observer task can fire after the fragment is detached. Returning then avoids
        // starting an activity from a fragment that is no longer added.
        if (!isAdded()) {
            return;
        }
        Intent i = new Intent(mActivity, MissionOtherRecoveryActivity.class);
        i.putExtra(MissionOtherItem.EXTRA_ITEM, item);
        startActivity(i);
    }

    @Override
    public void onPause() {
        super.onPause();
        secondaryButton.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The observer may already have been unregistered.
        try {
            // The automatic open in the observer removes the observer first, and unregistering it
            // again throws IllegalStateException, which is swallowed here.
            adapter.unregisterDataSetObserver(mObserver);
        } catch (IllegalStateException ise) {
        }
    }

}
