/*
 * Holds one lost item for a recovery screen and turns the screen's button presses into work. The
 * item arrives in a Bundle in onCreate and is pushed to the view in onViewCreated. Recover and
 * delete hand the item to a background service, and edit opens a mission activity with the item
 * attached. onCreate must run first, because the view and action methods all read mItem. destroy
 * drops the activity, and the action methods cannot run after that.
 */
package com.cyririo.android.jobapps.missions.lead.presenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.cyririo.android.jobapps.missions.MissionArrive;
import com.cyririo.android.jobapps.missions.MissionBaseActivity;
import com.cyririo.android.jobapps.missions.MissionConstants;
import com.cyririo.android.jobapps.missions.lead.view.RecoveryView;
import com.cyririo.android.lead.mission.views.CustomToast;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.BundleBuilder;

public class RecoveryPresenterImpl implements RecoveryPresenter {

    private static final String TAG = RecoveryPresenterImpl.class.getCanonicalName();

    private RecoveryView mRecoveryView;
    private Activity mActivity;
    private MissionOtherItem mItem;

    /**
     * This count is read from the bundle along with the item. It is -1 when the bundle has no
     * count, and it is written back unchanged on save.
     */
    private int mUnrecoveredCount;

    public RecoveryPresenterImpl(RecoveryView recoveryView, Activity activity) {

        mRecoveryView = recoveryView;
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        mItem = savedInstanceState.getParcelable(MissionOtherItem.EXTRA_ITEM);
        // The Bundle may be saved state or the fragment's arguments. Without an item the screen
        // has nothing to show, so it shows a toast and finishes the activity.
        if (mItem == null) {
            CustomToast.makeText(mActivity, "No Other Item", "Mission Other Item not supplied", Toast.LENGTH_SHORT).show();
            mActivity.finish();
        } else {
            mUnrecoveredCount = savedInstanceState.getInt(MissionConstants.ITEM_COUNT_EXTRA, -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Both values are stored under the same keys that onCreate reads, so a Bundle written here
        // can be fed back to onCreate.
        outState.putParcelable(MissionOtherItem.EXTRA_ITEM, mItem);
        outState.putInt(MissionConstants.ITEM_COUNT_EXTRA, mUnrecoveredCount);
    }

    @Override
    public void onViewCreated() {

        mRecoveryView.setItem(mItem);
    }

    @Override
    public void recover() {

        // Starts the background service with the RecoverItem operation type, the item, and the
        // Recover action code as operation data. The ResultReceiver's Handler binds to the calling
        // thread's Looper, so this must run on a thread that has one, such as the main thread.
        mActivity.startService(BackgroundOperationService.createIntent(mActivity,
                BackgroundOperationService.BackgroundOperationType.RecoverItem,
                new BundleBuilder().putParcelable(MissionOtherItem.EXTRA_ITEM, mItem)
                        .putInt(BackgroundOperationService.EXTRA_OPERATION_DATA, MissionOtherItem.Action.Recover.getValue())
                        .build(),
                new ResultReceiver(new Handler()))
        );
    }

    /**
     * Picks the screen that edit opens: MissionArrive when the current global mission is ACCEPTED,
     * and MissionBaseActivity otherwise. A current mission must be set, because its status is read
     * without a null check.
     */
    private Intent getActivityIntent(Activity activity) {

        Intent intent;
        if (GlobalMissionService.getInstance().getCurrentMission().getStatus().equals(MissionStatus.ACCEPTED)) {
            intent = new Intent(activity, MissionArrive.class);
        } else {
            intent = new Intent(activity, MissionBaseActivity.class);
        }

        return intent;
    }

    @Override
    public void edit() {

        Intent intent = getActivityIntent(mActivity);

        // The extras carry the item's category, the item to edit, and the other-items screen
        // marker.
        intent.putExtra(MissionConstants.ITEM_CATEGORY_EXTRA, mItem.category);
        intent.putExtra(MissionConstants.ITEM_TO_EDIT_EXTRA, mItem);
        intent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.MISSION_OTHER_ITEMS);
        // CLEAR_TOP finishes any activities above an existing instance of the target in the task,
        // so editing again does not stack another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mActivity.startActivity(intent);
    }

    @Override
    public void delete() {

        // Differs from recover only in the Delete action code passed as operation data. The
        // operation type is still RecoverItem.
        mActivity.startService(BackgroundOperationService.createIntent(mActivity,
                BackgroundOperationService.BackgroundOperationType.RecoverItem,
                new BundleBuilder().putParcelable(MissionOtherItem.EXTRA_ITEM, mItem)
                        .putInt(BackgroundOperationService.EXTRA_OPERATION_DATA, MissionOtherItem.Action.Delete.getValue())
                        .build(),
                new ResultReceiver(new Handler()))
        );
    }

    @Override
    public void destroy() {

        // Drops the activity reference so the presenter no longer holds it once the fragment is
        // destroyed. recover, edit and delete must not be called after this.
        mActivity = null;
    }
}
