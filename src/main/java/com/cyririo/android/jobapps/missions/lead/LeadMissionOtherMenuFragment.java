/*
 * Lists the other-item categories of a lead's mission and routes taps by pending count. Categories
 * with unrecovered items open LeadMissionOtherRecoveryFragment, and the rest go to the inherited
 * startMissionOtherFragment. Counts come from GlobalMissionService through updateCounts, which
 * runs on each resume and after a RecoverItem or MarkNotesRead background operation completes, so
 * the badges and the tap routing follow the latest data. Both loops cast every child of the
 * inherited missionOtherClasses container to MissionOtherListItem.
 */
package com.cyririo.android.jobapps.missions.lead;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyririo.android.jobapps.missions.MissionOtherListItem;
import com.cyririo.android.jobapps.missions.MissionOtherMenuFragment;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.services.BackgroundOperationService;

public class LeadMissionOtherMenuFragment extends MissionOtherMenuFragment {

    private final static String TAG = LeadMissionOtherMenuFragment.class.getName();

    public LeadMissionOtherMenuFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCounts();
    }

    @Override
    public void onBackgroundOperationComplete(Bundle resultData) {
        super.onBackgroundOperationComplete(resultData);
        // The operation type decides whether the counts must be refreshed; other types leave the
        // badges as they are.
        final BackgroundOperationService.BackgroundOperationType operationType = (BackgroundOperationService.BackgroundOperationType) resultData.getSerializable(BackgroundOperationService.EXTRA_OPERATION_TYPE);

        switch (operationType) {
            case RecoverItem:
            case MarkNotesRead:
                updateCounts();
                break;
            default:
                break;
        }
    }

    /**
     * Passes the item's category id and reference code so the recovery list can resolve its
     * category.
     */
    protected void startLeadRecoveryActivity(MissionOtherListItem itemView) {
        startFragment(LeadMissionOtherRecoveryFragment.getInstance(itemView.getItemCategoryId(), itemView.getItemCategoryRef()),
                LeadMissionOtherRecoveryFragment.class.getName());
    }

    @Override
    protected void initButtons() {
        super.initButtons();

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leadMissionOtherMenuAction((MissionOtherListItem) v);
            }
        };

        // Items without a category reference are skipped and keep whatever super.initButtons set
        // up. The rest get the shared listener and have their buttons hidden.
        for (int i = 0; i < missionOtherClasses.getChildCount(); i++) {
            MissionOtherListItem item = ((MissionOtherListItem) missionOtherClasses.getChildAt(i));
            if (item.getItemCategoryRef() == null) {
                continue;
            }
            missionOtherClasses.getChildAt(i).setOnClickListener(clickListener);
            item.setButtonsVisibility(View.GONE);
        }
    }

    private void leadMissionOtherMenuAction(MissionOtherListItem itemView) {
        // For example, an item showing 3 pending goes to recovery, while one showing 0 opens the
        // normal other-items fragment.
        if (itemView.getNotificationCount() > 0) {
            startLeadRecoveryActivity(itemView);
        } else  {
            startMissionOtherFragment(itemView);
        }

    }

    private void updateCounts() {
        // Every item, including those without a reference, is cleared and re-counted by its
        // category id.
        for (int i = 0; i < missionOtherClasses.getChildCount(); i++) {
            final MissionOtherListItem item = ((MissionOtherListItem) missionOtherClasses.getChildAt(i));
            item.clearNotifications();
            item.setNotificationCount(GlobalMissionService.getInstance().getOtherItemsCountByCategoryId(item.getItemCategoryId()));
        }
    }

}
