/*
 * Hosts a running mission's screens behind a row of footer buttons, swapping one fragment at a
 * time into the shared base container. On creation it sends the user to the work list when the
 * mission service reports the mission finished. It closes when there is no current mission or its
 * status is deleted, not started or accepted, and onResume repeats those two checks.
 * openInitialScreen picks the first fragment from an intent extra, then onClick replaces it as
 * footer buttons are tapped. currentSelectedView always points at the highlighted button, and both
 * the roster button and the secondary title button lead to team management.
 */
package com.cyririo.android.jobapps.missions;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.jobapps.missions.lead.LeadMissionOtherMenuFragment;
import com.cyririo.android.jobapps.missions.lead.LeadMissionOtherRecoveryFragment;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.lead.manageteam.activities.ModifyTeamActivity;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.NewScorecard;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.talk.fragments.TalkFragment;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

public class MissionTimeActivity extends MissionBaseActivity {
    /**
     * Log tag used when onClick receives a view id it does not handle.
     */
    private static final String TAG = MissionTimeActivity.class.getName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //if finished, kick to mission list
        if (GlobalMissionService.getInstance().isFinished()) {
            // Return right after redirecting so none of the setup below runs; if WorkActivity is
            // already in the task, CLEAR_TOP closes the activities above it, this one included.
            returnToMissionList();
            return;
        }

        // Stored in the inherited mission field, which onClick and openScoreCardFragment read
        // later, so it must be set before any footer click can arrive.
        mission = GlobalMissionService.getInstance().getCurrentMission();
        //get out if there's not a current mission
        if (mission == null) {
            finish();
            return;
        }

        //if mission isn't running, get out
        if (MissionStatus.DELETED.equalsIgnoreCase(mission.getStatus())
                || MissionStatus.NOT_STARTED.equalsIgnoreCase(mission.getStatus())
                || MissionStatus.ACCEPTED.equalsIgnoreCase(mission.getStatus())
                ) {
            finish();
            return;
        }


        // Allotted-time and agent-join notifications are dropped here, leaving only status changes
        // registered for this screen.
        unregisterNotification(ActivityType.MissionAllottedTimeChanged);
        unregisterNotification(ActivityType.AgentJoined);
        registerNotification(ActivityType.MissionStatusChanged, false);

        // Runs before any footer click can arrive, because it sets currentSelectedView, which
        // onClick deselects first.
        openInitialScreen();

        // The roster footer button is made visible only when the signed-in user is the mission
        // lead; for others it keeps whatever visibility the layout gives it.
        if (mission.getLeadId() == PreferencesHelper.getUserId(MissionTimeActivity.this))
            footerRoster.setVisibility(View.VISIBLE);

        TextView title = (TextView) findViewById(R.id.action_bar_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.createMissionTitleSize));
        // The secondary title button shows the manage-team icon; RightTitleButtonAction below
        // opens ModifyTeamActivity.
        ImageView secondaryBtn = getSecondaryMissionButton();
        secondaryBtn.setImageResource(R.drawable.lead_manage_team_icon);
        secondaryBtn.setVisibility(View.VISIBLE);

        // The back arrow only finishes this activity, unlike LeftTitleButtonAction, which starts
        // the work list.
        setLeftTitleButton(R.drawable.ic_arrow_back_white, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Chooses the first screen from the MISSION_SCREEN extra, defaulting to home when it is
     * absent. LEAD_OTHER_ITEM_MENU goes through a real click, so onClick picks the lead or regular
     * menu, while MISSION_OTHER_ITEMS and LEAD_OTHER_RECOVERY open a fragment directly and only
     * highlight the Other button. Any other value opens no fragment.
     */
    private void openInitialScreen() {
        String initialToOpen = getIntent().getStringExtra(MissionConstants.MISSION_SCREEN);
        if (initialToOpen == null) {
            initialToOpen = MissionConstants.HOME_SECTION;
        }
        if (initialToOpen.equals(MissionConstants.HOME_SECTION)) {
            currentSelectedView = footerHome;
            openHomeFragment();
        } else if (initialToOpen.equals(MissionConstants.LEAD_OTHER_ITEM_MENU)) {
            currentSelectedView = footerOther;
            // currentSelectedView is set just before, because performClick runs onClick, which
            // deselects that view before selecting the tapped one.
            findViewById(R.id.missionOtherButton).performClick();
        } else if (initialToOpen.equals(MissionConstants.MISSION_OTHER_ITEMS)) {
            //an "Other" screen continues to be open this way
            currentSelectedView = footerOther;
            currentSelectedView.setSelected(true);
            // With both an item to edit and a category, the items fragment opens for editing under
            // the item's category ref code. With an item id and a category instead, the recovery
            // fragment opens. With neither, nothing is opened and the Other button stays
            // highlighted.
            if (getIntent().getExtras().containsKey(MissionConstants.ITEM_TO_EDIT_EXTRA)
                    && getIntent().getExtras().containsKey(MissionConstants.ITEM_CATEGORY_EXTRA)) {

                MissionOtherItem item = (MissionOtherItem) getIntent().getParcelableExtra(MissionConstants.ITEM_TO_EDIT_EXTRA);

                startFragment(MissionOtherItemsFragment.getInstance(
                        getIntent().getIntExtra(MissionConstants.ITEM_CATEGORY_EXTRA, 0), item.categoryObject.getRefCode(), item),
                        MissionOtherItemsFragment.class.getName());
            } else if (getIntent().getExtras().containsKey(MissionOtherItem.EXTRA_ITEM)
                    && getIntent().getExtras().containsKey(MissionConstants.ITEM_CATEGORY_EXTRA)) {
                startFragment(LeadMissionOtherRecoveryFragment.getInstance(
                                getIntent().getIntExtra(MissionConstants.ITEM_CATEGORY_EXTRA, 0),
                                getIntent().getIntExtra(MissionOtherItem.EXTRA_ITEM, 0)),
                        MissionOtherItemsFragment.class.getName());
            }
        } else if (initialToOpen.equals(MissionConstants.LEAD_OTHER_RECOVERY)) {
            currentSelectedView = footerOther;
            currentSelectedView.setSelected(true);
            // With both the item id and category extras, recovery opens for that item; otherwise
            // it falls back to the no-argument instance.
            if (getIntent().getExtras().containsKey(MissionOtherItem.EXTRA_ITEM)
                    && getIntent().getExtras().containsKey(MissionConstants.ITEM_CATEGORY_EXTRA)) {
                startFragment(LeadMissionOtherRecoveryFragment.getInstance(
                        getIntent().getIntExtra(MissionConstants.ITEM_CATEGORY_EXTRA, 0),
                        getIntent().getIntExtra(MissionOtherItem.EXTRA_ITEM, 0)),
                        LeadMissionOtherRecoveryFragment.class.getName());
            } else {
                startFragment(LeadMissionOtherRecoveryFragment.getInstance(),
                        LeadMissionOtherRecoveryFragment.class.getName());
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched again because the current mission can change or end while this activity is in
        // the background.
        mission = GlobalMissionService.getInstance().getCurrentMission();
        //get out if there's not a current mission
        if (mission == null) {
            finish();
            return;
        }

        //if mission isn't running, get out
        if (MissionStatus.DELETED.equalsIgnoreCase(mission.getStatus())
                || MissionStatus.NOT_STARTED.equalsIgnoreCase(mission.getStatus())
                || MissionStatus.ACCEPTED.equalsIgnoreCase(mission.getStatus())
                ) {
            finish();
            return;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected String getMissionTitle() {
        return getString(R.string.mission_time_title);
    }

    @Override
    protected void resetMission() {
        // A mission reset ends this screen instead of rebuilding it.
        finish();
    }

    @Override
    protected void LeftTitleButtonAction() {
        // Unlike the back arrow set in onCreate, this path starts the work list rather than just
        // finishing.
        returnToMissionList();
    }

    protected void returnToMissionList() {
        // Targets WorkActivity with CLEAR_TOP, so an existing copy lower in the task is brought
        // forward and everything above it is closed.
        Intent intent = new Intent(MissionTimeActivity.this,
                WorkActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    // On roster click
    private void onModifyTeamClicked() {
        // Starts team management on top of this activity, which stays in the back stack.
        Intent modifyTeamIntent = new Intent();
        modifyTeamIntent.setClass(this, ModifyTeamActivity.class);
        startActivity(modifyTeamIntent);
    }

    @Override
    protected void RightTitleButtonAction() {
        onModifyTeamClicked();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.mission_time_screen;
    }

    ////////////////////////////////////////////////
    /// footer buttons
    ////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // The previous button is deselected and the tapped one selected before the switch. Each
        // fragment branch then replaces the container and records the tapped button as current,
        // while roster and unknown ids leave currentSelectedView unchanged.
        currentSelectedView.setSelected(false);
        view.setSelected(true);
        switch (view.getId()) {
            case R.id.missionTalkButton:
                // Talk is the only screen that hides the mission details panel; every other
                // fragment branch shows it again.
                hideMissionDetails();
                mCurrentFragment = new TalkFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.mission_base_container, mCurrentFragment).commit();
                currentSelectedView = (MissionFooterButton) view;
                break;

            case R.id.missionNotesButton:
                showMissionDetails();
                mCurrentFragment = MissionNotesFragment.getInstance(MissionConstants.NOTES);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mission_base_container, mCurrentFragment)
                        .commit();
                currentSelectedView = (MissionFooterButton) view;
                break;

            case R.id.missionHomeButton:
                showMissionDetails();
                openHomeFragment();
                currentSelectedView = (MissionFooterButton) view;
                break;

            case R.id.missionRosterButton:
                onModifyTeamClicked();
                // Roster opens a separate activity, so the highlight is moved back to the button
                // whose fragment is still displayed.
                view.setSelected(false);
                currentSelectedView.setSelected(true);
                break;

            case R.id.missionOtherButton:
                showMissionDetails();
                // The lead sees the lead menu; every other member gets the regular Other menu.
                if (mission.getLeadId() == PreferencesHelper.getUserId(MissionTimeActivity.this))
                    mCurrentFragment = new LeadMissionOtherMenuFragment();
                else mCurrentFragment = new MissionOtherMenuFragment();
                currentSelectedView = (MissionFooterButton) view;
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mission_base_container, mCurrentFragment)
                        .commit();
                break;

            case R.id.missionScoreButton:
                showMissionDetails();
                openScoreCardFragment();
                currentSelectedView = (MissionFooterButton) view;
                break;
            default:
                // Unknown ids leave the tapped view selected and the old button deselected, with
                // currentSelectedView still pointing at the old one.
                Log.w(TAG, "Not supported");
        }
    }

    /**
     * Sets footerHome as current itself, so it works both from openInitialScreen and from the home
     * button in onClick.
     */
    private void openHomeFragment() {
        currentSelectedView = footerHome;
        mCurrentFragment = new MissionTimeFragment();
        currentSelectedView.setSelected(true);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mission_base_container, mCurrentFragment)
                .commit();
    }

    /**
     * Builds a scorecard for the signed-in user and this mission and fills its overall XP before
     * it is parcelled into the fragment arguments. The flag from EXTRA_FROM_SAS is always true on
     * this path.
     */
    private void openScoreCardFragment() {
        mCurrentFragment = new MissionScorecardFragment();
        NewScorecard scoreCard = new NewScorecard();
        scoreCard.setUserId(GlobalUserService.getInstance().getMe().getUserId());
        scoreCard.setMissionId(mission.getId());
        scoreCard.calculateOverallXp();
        mCurrentFragment.setArguments(new BundleBuilder().putParcelable(NewScorecard.EXTRA_SCORECARD, scoreCard)
                .putBoolean(NewScorecard.EXTRA_FROM_SAS, true).build());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.mission_base_container, mCurrentFragment)
                .commit();
    }
}
