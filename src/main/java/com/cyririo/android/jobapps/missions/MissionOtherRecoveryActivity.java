/*
 * Shows a recovery fragment for one mission item, then sends the user back to a mission screen
 * once a recovery operation finishes. onCreate exits at once if the global mission service reports
 * finished. Otherwise it subscribes to item-deleted and item-recovered notifications, builds the
 * fragment from the intent's item and count extras, and fills the header from the current mission.
 * Back and toolbar navigation open the item menu. A successful RecoverItem result opens the
 * unrecovered-items list, the item menu or mission home. Each navigation picks its target activity
 * from the mission status at that moment.
 */
package com.cyririo.android.jobapps.missions;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.jobapps.missions.lead.view.RecoveryFragment;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.PreferencesHelper;

public class MissionOtherRecoveryActivity extends NotificationActionBarActivity {

    protected static final String TAG = "RecoveryActivity";

    private Mission mission;
    private MissionOtherItem item;
    private int unrecoveredCategoryItemCount;

    private boolean loadInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalMissionService service = GlobalMissionService.getInstance();

        // Finishing and returning before setContentView skips every later lookup on the mission
        // and the views.
        if (service.isFinished()) {
            this.finish();
            return;
        }

        registerNotification(ActivityType.MissionOtherItemDeleted);
        registerNotification(ActivityType.MissionOtherItemRecovered);

        setContentView(R.layout.lost_and_found_recovery);
        initCustomActionBar();
        handleNavigationListener();

        mission = GlobalMissionService.getInstance().getCurrentMission();
        item = (MissionOtherItem) getIntent().getParcelableExtra(MissionOtherItem.EXTRA_ITEM);
        // When the extra is absent this is -1, which fails the "> 1" test in
        // handleReturnOnRecoverItems just like 0 or 1 does.
        unrecoveredCategoryItemCount = getIntent().getIntExtra(MissionConstants.ITEM_COUNT_EXTRA, -1);

        RecoveryFragment fragment = new RecoveryFragment();
        fragment.setArguments(new BundleBuilder().putInt(MissionConstants.ITEM_COUNT_EXTRA, unrecoveredCategoryItemCount)
                .putParcelable(MissionOtherItem.EXTRA_ITEM, item).build());
        getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();

        ((TextView) findViewById(R.id.missionAirlineName)).setText(mission.getAirplaneConfiguration().getAirline().shortName);
        ((TextView) findViewById(R.id.missionAircraftModelName)).setText(mission.getAirplaneConfiguration().getModel().getCode());
        ((TextView) findViewById(R.id.missionTypeName)).setText(mission.getMissionType().getName());
        ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.mission_item_recovery));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls return this newest intent, but item and
        // unrecoveredCategoryItemCount keep the values read in onCreate.
        setIntent(intent);
    }

    private void handleNavigationListener() {

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoLeadMissionRecoveryMenu();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default finish does not happen; the same CLEAR_TOP
        // navigation as the toolbar button runs instead.
        gotoLeadMissionRecoveryMenu();
    }

    @Override
    public void onBackgroundOperationComplete(Bundle results) {
        super.onBackgroundOperationComplete(results);

        BackgroundOperationService.BackgroundOperationType opType = (BackgroundOperationService.BackgroundOperationType) results.getSerializable(BackgroundOperationService.EXTRA_OPERATION_TYPE);
        switch (opType) {
            case RecoverItem: {
                String reason = results.getString(BackgroundOperationService.EXTRA_REASON);
                boolean success = results.getBoolean(BackgroundOperationService.EXTRA_RESULT);
                if (success) {
                    // An update action needs no navigation
                    try {
                        // The reason string is parsed as an Action name, and Update leaves the
                        // switch with no navigation. A string that names no Action throws
                        // IllegalArgumentException, which is swallowed so that navigation still
                        // happens.
                        MissionOtherItem.Action action = MissionOtherItem.Action.valueOf(reason);
                        if (action.equals(MissionOtherItem.Action.Update)) {
                            break;
                        }
                    } catch (IllegalArgumentException e) {

                    }
                    handleReturnOnRecoverItems();
                }
                else {
                    // On failure the reason string is shown directly as the toast text.
                    Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    private void handleReturnOnRecoverItems() {
        // Examples: pending-complete flag set with 3 unrecovered overall, or flag clear with a
        // category count of 2, both open the unrecovered list. A category count of 1 with 2
        // unrecovered overall opens the item menu. A count of at most 1 with 0 unrecovered opens
        // mission home.
        if ((PreferencesHelper.getPendingCompleteMission(this)
                && GlobalMissionService.getInstance().getUnrecoveredItemsCount() > 0) || unrecoveredCategoryItemCount > 1) {
            gotoUnrecoveredMissionItems();
        } else {
            if (GlobalMissionService.getInstance().getUnrecoveredItemsCount() > 0) {
                gotoLeadMissionRecoveryMenu();
            } else {
                gotoLeadMissionHome();
            }
        }
    }

    private void gotoUnrecoveredMissionItems() {
        if (!loadInProgress) {
            Intent intent = getActivityIntent();
            // CLEAR_TOP together with SINGLE_TOP removes the activities above an existing target
            // instance and delivers this intent to it through onNewIntent instead of creating a
            // new one.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.LEAD_OTHER_RECOVERY);
            startActivity(intent);
        }
    }

    private Intent getActivityIntent() {
        Intent intent;
        // ACCEPTED maps to MissionArrive, ARRIVED to MissionTimeActivity, and any other status to
        // MissionBaseActivity; the status is read on every call.
        if (mission.getStatus().equals(MissionStatus.ACCEPTED)) {
            intent = new Intent(this, MissionArrive.class);
        } else if (mission.getStatus().equals(MissionStatus.ARRIVED)) {
            intent = new Intent(this, MissionTimeActivity.class);
        } else {
            intent = new Intent(this, MissionBaseActivity.class);
        }
        return intent;
    }

    private void gotoLeadMissionRecoveryMenu() {
        if (!loadInProgress) {
            Intent intent = getActivityIntent();
            intent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.LEAD_OTHER_ITEM_MENU);
            // setFlags replaces any flags on the intent, leaving only CLEAR_TOP here, with no
            // SINGLE_TOP as in gotoUnrecoveredMissionItems.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Unlike the other two navigation methods, this one has no loadInProgress check. It opens
     * HOME_SECTION for ACCEPTED or ARRIVED missions and ROSTER_SECTION for any other status.
     */
    protected void gotoLeadMissionHome() {
        Intent intent = getActivityIntent();
        intent.putExtra(MissionConstants.MISSION_SCREEN, mission.getStatus().equals(MissionStatus.ACCEPTED) || mission.getStatus().equals(MissionStatus.ARRIVED) ? MissionConstants.HOME_SECTION : MissionConstants.ROSTER_SECTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
