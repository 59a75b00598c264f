/*
 * Shows a team screen as tabs over a pager that cannot be swiped, and asks the team service for
 * the user's team data as soon as the screen is created. The reply is checked against the team job
 * group id stored in preferences. With no group, a user whose current job has lead rights gets a
 * new team; other users see a toast. With a group but no lead flag, a dialog offers to join, leave
 * or cancel. The result callbacks update preferences, add the team size to the first tab's title,
 * reveal the disband menu item and post the team data on the event bus. Incoming notifications go
 * to the fragment on the visible page.
 */
package com.cyririo.android.lead.manageteam.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.UserOnlineStatus;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.lead.manageteam.adapters.TeamViewPageAdapter;
import com.cyririo.android.lead.manageteam.model.MyTeamData;
import com.cyririo.android.lead.manageteam.views.CustomViewPager;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.UserJob;
import com.cyririo.android.login.model.UserRight;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.server.TeamService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageTeamActivity extends NotificationActionBarActivity {

    private static final String TAG = ManageTeamActivity.class.getName();

    /**
     * Intent extra; when it is true the screen opens on the second page instead of the first.
     */
    public static final String MANAGE_TEAM_TAB = "manage_team_tab";

    /**
     * Filled in by the generated injector, so this field and the tabs field must stay non-private.
     */
    @InjectView(R.id.manage_team_view_pager)
    CustomViewPager manageTeamViewPager;

    private TeamViewPageAdapter pageViewAdapter;

    @InjectView(R.id.manage_team_tabs)
    TabLayout manageTeamTabs;

    /**
     * Kept from onCreateOptionsMenu so the disband item can be shown later. It stays null until
     * the menu exists, which may happen after the team data arrives.
     */
    private Menu mMenu;


    /**
     * Shared by createTeam and both join dialogs, so every create and join reply lands in the same
     * handler object.
     */
    private TeamServiceCallback teamServiceCallback = new TeamServiceCallback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerForNotification();

        setContentView(R.layout.manage_team_layout);
        // Must come after setContentView because the injector searches the inflated layout.
        // initTabs and displayTeamSize use the injected views right after.
        ButterKnife.inject(this);

        initCustomActionBar();
        handleNavigationListener();
        ((TextView)findViewById(R.id.action_bar_title)).setText(R.string.lead_manage_team_header_text);

        initTabs();
        // Shows the size already cached in preferences straight away; the server reply may change
        // it later.
        displayTeamSize();
        getTeamInfo();
    }

    private void handleNavigationListener() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Swiping is turned off, so pages change only through the tabs. setupWithViewPager builds the
     * tabs from the adapter, which is why tab 0 exists by the time displayTeamSize rewrites its
     * text.
     */
    private void initTabs() {
        pageViewAdapter = new TeamViewPageAdapter(getSupportFragmentManager(), this);
        manageTeamViewPager.setAdapter(pageViewAdapter);
        manageTeamViewPager.setSwipeEnable(false);
        manageTeamTabs.setupWithViewPager(manageTeamViewPager);
        // Page index 1 is the second tab; without the extra the pager stays on page 0.
        if(getIntent().getBooleanExtra(MANAGE_TEAM_TAB, false)) {
            manageTeamViewPager.setCurrentItem(1);
        }
    }

    /**
     * These four team-membership activity types are what reach onNotification and, through it, the
     * visible fragment.
     */
    private void registerForNotification() {
        registerNotification(ActivityType.TeamMemberAdded, false);
        registerNotification(ActivityType.TeamMemberRemoved, false);
        registerNotification(ActivityType.DisposeTeamMemberResponse, false);
        registerNotification(ActivityType.TeamMemberPositionChanged, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.add_teammate_menu, menu);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.disband_team){
            handleDisbandTeam();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The message set first is replaced in both branches, so the text shown depends only on
     * whether preferences mark the user as team lead. Only the positive button acts; the negative
     * button just dismisses.
     */
    private void handleDisbandTeam() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.manage_team_modify_question);
        builder.setTitle(R.string.disband_team_message);
        if(PreferencesHelper.getUserIsTeamLead(this)) {
            builder.setMessage(getString(R.string.modify_builder_message));
        }else{
            builder.setMessage(getString(R.string.add_teammate_you_can_create_your_own_team));
        }

        builder.setPositiveButton(getString(R.string.manage_team_dialog_disband),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        removeLeadFromTeam();
                    }
                });
        builder.setNegativeButton(R.string.manage_team_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Refuses while the current mission's status is started, paused or resumed, compared
     * case-insensitively. Any other status, or a mission service that reports finished, lets the
     * leave request go out. That request runs in the background and is not awaited before
     * WorkActivity is brought up with CLEAR_TOP.
     */
    protected void removeLeadFromTeam() {
        if (!GlobalMissionService.getInstance().isFinished()) {
            String currentStatus = GlobalMissionService.getInstance().getCurrentMission().getStatus();
            if (MissionStatus.STARTED.equalsIgnoreCase(currentStatus) || MissionStatus.PAUSED.equalsIgnoreCase(currentStatus) || MissionStatus.RESUMED.equalsIgnoreCase(currentStatus)) {
                Toast.makeText(this, getString(R.string.disband_team_in_progress_error), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        TeamService.getInstance().leaveTeamBackground(PreferencesHelper.getToken(this), PreferencesHelper.getCurrentJobId(this), false);
        Intent intent = new Intent(this, WorkActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Asks for the user's team with a one-off callback whose body matches
     * TeamServiceCallback.onMyTeamDataResult line for line. A change to one of these two decision
     * paths needs the same change in the other.
     */
    public void getTeamInfo() {
        final TeamService.Callback getTeamInfoCallback = new TeamService.Callback() {
            @Override
            public void onMyTeamDataResult(MyTeamData myTeamData, String errorInfo, Throwable error) {
                // Preferences are written first, even when the data is null, because the branch
                // below reads the team job group id back from preferences, not from myTeamData.
                PreferencesHelper.updateTeamInfo(getApplicationContext(), myTeamData);

                // If the user is not part of a team, create/attach team
                if(PreferencesHelper.getTeamJobGroupId(getApplicationContext()) < 1) {
                    // Log exception on failure
                    if(myTeamData == null) {
                        CyririoErrorHelper.logException("MyTeamRequest", errorInfo, error);
                    }

                    UserJob userJob = GlobalUserService.getInstance().getJobById(
                            PreferencesHelper.getCurrentJobId(getApplicationContext()));

                    // No job matches the current job id, so nothing else happens: no team is
                    // created and no message is shown.
                    if(userJob == null) {
                        return;
                    }

                    // If the user is a lead, then create the team
                    if(userJob.getRightsNames().contains(UserRight.Name.Lead)) {
                        createTeam();
                    }
                    else {
                        Log.d(TAG, "User does not have lead rights");
                        Toast.makeText(ManageTeamActivity.this, getString(R.string.add_teammate_you_don_t_have_lead_rights), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    // A group exists. The team is shown only if preferences mark the user as its
                    // lead; otherwise the user is asked whether to join that group.
                    if(PreferencesHelper.getUserIsTeamLead(getApplicationContext())){
                        displayTeamSize();
                        displayLeaveTeamButton();
                        EventBus.getDefault().post(myTeamData);
                        Log.d("MyTeamRequest", errorInfo);
                    }
                    else {
                        // The message template gets the current job's name, or an empty string
                        // when no name is found.
                        requestJoinExistingTeam(String.format(getString(R.string.you_are_not_part_of_this_team),
                                GlobalUserService.getInstance().getJobName(PreferencesHelper.getCurrentJobId(getApplicationContext()), "")),
                                PreferencesHelper.getTeamJobGroupId(getApplicationContext()));
                    }
                }
            }

        };


        // The request is identified by the token and the current job id; the answer arrives later
        // on the callback above.
        TeamService.getInstance().getMyTeamData(getTeamInfoCallback, PreferencesHelper.getToken(this),
                PreferencesHelper.getCurrentJobId(this));

    }
    /**
     * Touching outside does not close this dialog, so the user picks one of three buttons. Cancel
     * clears the cached size and lead flag and returns to WorkActivity. Leave sends a background
     * leave request and keeps this screen open. Join asks to join the given group through
     * teamServiceCallback, whose onJoinTeamResult then returns to WorkActivity.
     */
    private void requestJoinExistingTeam(String errorInfo, final int localTeamJobGroupId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorInfo);

        //Canceling the request by pressing cancel
        builder.setNeutralButton(getApplicationContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                PreferencesHelper.setTeamSize(getApplicationContext(), 0);
                PreferencesHelper.setUserIsTeamLead(getApplicationContext(), false);
                backToWorkHome();
            }
        });

        //Leaving the team
        builder.setNegativeButton(getApplicationContext().getString(R.string.leave_team_dialogue_leave_team_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                TeamService.getInstance().leaveTeamBackground(PreferencesHelper.getToken(ManageTeamActivity.this),
                        PreferencesHelper.getCurrentJobId(ManageTeamActivity.this), true);
            }
        });

        //Requesting to join the team
        builder.setPositiveButton(getApplicationContext().getString(R.string.join_group_btn_label), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                TeamService.getInstance().joinTeamJobGroup(teamServiceCallback, PreferencesHelper.getToken(ManageTeamActivity.this),
                        PreferencesHelper.getCurrentJobId(ManageTeamActivity.this), PreferencesHelper.getUserId(ManageTeamActivity.this),
                        localTeamJobGroupId);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The reply arrives in TeamServiceCallback.onTeamCreatedResult.
     */
    private void createTeam(){
        TeamService.getInstance().createTeam(teamServiceCallback, PreferencesHelper.getToken(ManageTeamActivity.this),
                PreferencesHelper.getCurrentJobId(ManageTeamActivity.this), PreferencesHelper.getUserId(ManageTeamActivity.this));
    }


    /**
     * Handles the create, join and team-data replies for requests that pass teamServiceCallback.
     * Removal results are accepted and ignored.
     */
    private final class TeamServiceCallback extends TeamService.Callback {

        @Override
        public void onTeamCreatedResult(MyTeamData myTeamData, String teamName, String errorInfo, String errorCode,
                Throwable error, JSONObject json) {
            // On success the size is set to 1 for a new team instead of being read from the data,
            // then the tab title, menu and event-bus subscribers are updated.
            if(myTeamData != null){
                PreferencesHelper.updateTeamInfo(getApplicationContext(), myTeamData);
                PreferencesHelper.setTeamName(ManageTeamActivity.this, teamName);
                PreferencesHelper.setTeamSize(getApplicationContext(), 1);
                displayTeamSize();
                displayLeaveTeamButton();
                EventBus.getDefault().post(myTeamData);
            }
            else {
                // The join offer is only considered when both errorInfo and errorCode are present.
                // The error code is parsed into a known server error before it is compared.
                if(errorInfo != null && errorCode != null) {
                    ServerErrorCodes.ServerError mServerError = ServerErrorCodes.parseError(errorCode);

                    // A team with a lead already exists for this job group; offer to join it
                    if(mServerError == ServerErrorCodes.ServerError.TeamJobGroupHasLeadJoinAvailable) {
                        // For example, a reply carrying TeamJobGroupId 42 opens the join dialog
                        // for group 42 and returns. A missing id or an unreadable value falls
                        // through to the generic failure handling below.
                        if(json != null && json.has("TeamJobGroupId")) {
                            try {
                                requestJoinExistingTeam(errorInfo, json.getInt("TeamJobGroupId"));
                                return;
                            } catch (JSONException Je) {
                                Je.printStackTrace();
                            }
                        }
                    }
                }

                // Every other failure, including a join offer without a usable group id, clears
                // the stored team info, logs the error and refreshes the tab title.
                PreferencesHelper.updateTeamInfo(getApplicationContext(), null);
                CyririoErrorHelper.logException(TAG, "Failed to promote user: " + errorInfo, error);
                displayTeamSize();
            }
        }

        /**
         * Same dialog as the activity's own requestJoinExistingTeam, built here with the outer
         * activity as its context.
         */
        private void requestJoinExistingTeam(String errorInfo, final int localTeamJobGroupId) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ManageTeamActivity.this);
            builder.setMessage(errorInfo);

            //Canceling the request by pressing cancel
            builder.setNeutralButton(getApplicationContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    PreferencesHelper.setTeamSize(getApplicationContext(), 0);
                    PreferencesHelper.setUserIsTeamLead(getApplicationContext(), false);
                    backToWorkHome();
                }
            });

            //Leaving the team
            builder.setNegativeButton(getApplicationContext().getString(R.string.leave_team_dialogue_leave_team_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    TeamService.getInstance().leaveTeamBackground(PreferencesHelper.getToken(ManageTeamActivity.this),
                            PreferencesHelper.getCurrentJobId(ManageTeamActivity.this), true);
                }
            });

            //Requesting to join the team
            builder.setPositiveButton(getApplicationContext().getString(R.string.join_group_btn_label), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    TeamService.getInstance().joinTeamJobGroup(teamServiceCallback, PreferencesHelper.getToken(ManageTeamActivity.this),
                            PreferencesHelper.getCurrentJobId(ManageTeamActivity.this), PreferencesHelper.getUserId(ManageTeamActivity.this),
                            localTeamJobGroupId);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        public void onTeamMemberRemoveResult(ServiceResult serviceResult, String errorInfo, Throwable error) {

        }

        /**
         * Stores the result and returns to WorkActivity whether the join worked or not. On failure
         * it first logs the error and refreshes the tab title from preferences.
         */
        @Override
        public void onJoinTeamResult(MyTeamData myTeamData, String teamName, String errorInfo, String errorCode, Throwable error){
            PreferencesHelper.updateTeamInfo(getApplicationContext(), myTeamData);
            if(myTeamData == null){
                CyririoErrorHelper.logException(TAG, "Failed to join team user: " + errorInfo, error);
                displayTeamSize();
            }
            backToWorkHome();
        }

        /**
         * Same decision path as the anonymous callback in getTeamInfo. Calling createTeam from
         * here sends the reply back to onTeamCreatedResult on this same object.
         */
        @Override
        public void onMyTeamDataResult(MyTeamData myTeamData, String errorInfo, Throwable error) {
            PreferencesHelper.updateTeamInfo(getApplicationContext(), myTeamData);

            // If the user is not part of a team, create/attach team
            if(PreferencesHelper.getTeamJobGroupId(getApplicationContext()) < 1) {
                // Log exception on failure
                if(myTeamData == null) {
                    CyririoErrorHelper.logException("MyTeamRequest", errorInfo, error);
                }

                UserJob userJob = GlobalUserService.getInstance().getJobById(
                        PreferencesHelper.getCurrentJobId(getApplicationContext()));

                if(userJob == null) {
                    return;
                }

                // If the user is a lead, then create the team
                if(userJob.getRightsNames().contains(UserRight.Name.Lead)) {
                    createTeam();
                }
                else {
                    Log.d(TAG, "User does not have lead rights");
                    Toast.makeText(ManageTeamActivity.this, getString(R.string.add_teammate_you_don_t_have_lead_rights), Toast.LENGTH_LONG).show();
                }
            }
            else {
                if(PreferencesHelper.getUserIsTeamLead(getApplicationContext())){
                    displayTeamSize();
                    displayLeaveTeamButton();
                    EventBus.getDefault().post(myTeamData);
                    Log.d("MyTeamRequest", errorInfo);
                }
                else {
                    requestJoinExistingTeam(String.format(getString(R.string.you_are_not_part_of_this_team),
                            GlobalUserService.getInstance().getJobName(PreferencesHelper.getCurrentJobId(getApplicationContext()), "")),
                            PreferencesHelper.getTeamJobGroupId(getApplicationContext()));
                }
            }
        }
    }

    /**
     * For example, a cached size of 3 gives the label followed by " (3)", while 0 or less gives
     * the bare label. This needs initTabs to have run, since tab 0 must already exist.
     */
    public void displayTeamSize(){
        int teamSize = PreferencesHelper.getTeamSize(ManageTeamActivity.this);
        String teamMessage = getString(R.string.manage_team_my_team_label) + (teamSize > 0 ? " (" + teamSize + ")" : "");
        manageTeamTabs.getTabAt(0).setText(teamMessage);
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing WorkActivity instead of stacking a new
     * one, and finish() removes this screen as well.
     */
    private void backToWorkHome() {
        Intent goToWorkHome = new Intent(this, WorkActivity.class);
        goToWorkHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(goToWorkHome);
        finish();
    }


    /**
     * Does nothing if the menu has not been created yet, so a reply that arrives before
     * onCreateOptionsMenu leaves the item in whatever state the menu resource gives it.
     */
    public void displayLeaveTeamButton(){
        if(mMenu != null){
            MenuItem item = mMenu.findItem(R.id.disband_team);
            item.setVisible(true);
        }
    }

    /**
     * Passes the notification to the fragment at the pager's current index. The cast requires
     * every page fragment the adapter returns to implement NotifiedFragment.
     */
    @Override
    public void onNotification(ActivityNotification notification) {
        super.onNotification(notification);
        if (pageViewAdapter.getCurrentFragment(manageTeamViewPager.getCurrentItem()) != null)
            ((NotifiedFragment) pageViewAdapter.getCurrentFragment(manageTeamViewPager.getCurrentItem())).onNotification(notification);
    }

    /**
     * Drops all online-status subscriptions each time the activity stops, and nothing in this
     * class subscribes again when it restarts.
     */
    @Override
    protected void onStop(){
        super.onStop();
        UserOnlineStatus.getInstance().unSubscribeForAll();
    }


}
