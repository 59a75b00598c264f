/*
 * Shows the current mission's team roster as a list of team-member tasks with live countdowns,
 * plus pause, resume and complete controls. The shared tasks list is first built from the mission
 * model when the view is created, then replaced by TasksInProgressLoader results with lead tasks
 * moved to the front. One Handler reposts taskRefreshRunnable every 500 ms while the mission is
 * started, repainting remaining time on visible rows and moving expired rows. A second Handler
 * runs a heartbeat that re-schedules itself and forces a reload. Push notifications, EventBus
 * pause/resume events and background-operation results update membership, the offline banner and
 * the pause overlay.
 */
package com.cyririo.android.jobapps.missions;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.controller.TasksInProgressLoader;
import com.cyririo.android.jobapps.missions.lead.MissionRosterTaskListAdapter;
import com.cyririo.android.lead.manageteam.model.TeamMember;
import com.cyririo.android.lead.manageteam.model.TeamMissionMember;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.PauseCompleteMissionUtil;
import com.cyririo.android.missions.model.TeamMemberTask;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.DialogUtil;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.CountdownDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionRosterFragment extends NotifiedFragment implements LoaderManager.LoaderCallbacks<List<TeamMemberTask>> {
    /**
     * Used both by initLoader in onResume and by every getLoader lookup, and it is the only id
     * onCreateLoader answers.
     */
    public static final int TASKS_IN_PROGRESS_LOADER_ID = 1;
    private static final String TAG = MissionRosterFragment.class.getName();
    /**
     * Delay in milliseconds before the next heartbeat; getTeamHeartbeat reposts heartbeatRunnable
     * with it each time it forces a reload.
     */
    private static final long HEARTBEAT_INTERVAL = 20000L; // 20 seconds
    /**
     * Delay in milliseconds between countdown passes, so each displayed second is repainted about
     * twice.
     */
    private static final int REFRESH_INTERVAL = 500;
    private MissionBaseActivity mActivity;
    private View rootView;
    private TextView noStartedTasks;
    private ListView taskListView;
    private MissionRosterTaskListAdapter taskListAdapter;
    /**
     * Backs the adapter and is shared by the refresh runnable, the notification handlers and the
     * loader callbacks. It is null until initAdapter runs, and onLoadFinished swaps in a new list.
     */
    private ArrayList<TeamMemberTask> tasks;
    private Mission mission;
    private Button pauseButton;
    private Button completeButton;
    private RelativeLayout resumeOverlay;
    private TextView resumeButton;
    private TeamMember selectedTeamMember;
    private String mScreenType;
    /**
     * Created in onCreateView, so the handlers that post to it in onStart, pauseMission and
     * resumeMission rely on the view having been created first.
     */
    private Handler taskRefreshHandler;
    private Handler teamHeartbeatHandler = new Handler();
    private TextView leadOfflineView;
    private CountdownDialog countdownDialog;
    /**
     * Gates notificationHandler; set to true in onResume.
     */
    private boolean isVisible;

    private Runnable taskRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // With nothing to show, the empty-state text appears and the runnable returns without
            // reposting, which ends the refresh loop.
            if ((GlobalMissionService.getInstance().isFinished()) || (tasks == null) || (tasks.size() == 0)) {
                noStartedTasks.setVisibility(View.VISIBLE);
                return;
            }
            noStartedTasks.setVisibility(View.GONE);
            // Reposts only while STARTED, so a MARKED_FOR_COMPLETION mission gets a single pass
            // from onStart.
            if (mission.statusIn(MissionStatus.STARTED)) {
                taskRefreshHandler.postDelayed(taskRefreshRunnable, REFRESH_INTERVAL);
            }
            int lastVisible = taskListView.getLastVisiblePosition();
            int firstVisible = taskListView.getFirstVisiblePosition();
            // Adapter positions covered by the loop, e.g. first 3 and last 7 give diff 4 and
            // positions 3 to 7.
            int diff = lastVisible - firstVisible;
            for (int x = taskListView.getFirstVisiblePosition(); x <= taskListView.getFirstVisiblePosition() + diff; x++) {
                // The visible range can reach past the list, e.g. after a row has been moved or
                // the list replaced, so the pass stops here rather than index out of range.
                if (x >= tasks.size()) return;
                // On missions that allow non-sequential completion, an Assigned task is marked
                // started from the mission start date and allotted time so it gets a countdown.
                if (tasks.get(x).getTask().statusIn("Assigned") && mission.allowCompleteTaskNonSequential()) {
                    tasks.get(x).getTask().setNonSequentialTaskAsStarted(mission.getStartDate(), mission.getAllottedTime());
                }
                // Outside the roster-only screen, only Started or Paused tasks get their time
                // refreshed; the roster-only screen refreshes every visible row.
                if (!mScreenType.equals(MissionConstants.MISSION_ROSTER_ONLY) && tasks.get(x).getTask() != null && !tasks.get(x).getTask().statusIn("Started", "Paused")) continue;
                final UserTask task = tasks.get(x).getTask();
                int taskRemainingTime = (int)mission.getTaskRemainingTime(task);
                // getChildAt takes an index relative to the first visible row, e.g. position 5
                // with first visible 3 is child 2; it is null when the row is not laid out.
                View v = taskListView.getChildAt(x - taskListView.getFirstVisiblePosition());
                if (v != null) {
                    final TextView time = ((TextView) (v.findViewById(R.id.agentInfoRowTime)));
                    time.setText(DateUtil.formatTimeSeconds(taskRemainingTime));
                }
                // A remaining time of -1 is the only case that reorders the list.
                if (taskRemainingTime != -1) continue;
                TeamMemberTask taskAux = tasks.get(x);
                // A non-lead task is reinserted just after the leads; getLastLeadIndex runs after
                // the removal, e.g. leads at 0 and 1 and an expired row at 4 gives insertion at
                // index 2. Lead rows stay where they are.
                if (!taskAux.getTeamMember().isLead()) {
                    tasks.remove(x);
                    tasks.add(getLastLeadIndex(), taskAux);
                }
                taskListAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Returns the index of the first non-lead task. Because putLeadTasksInFirstPosition keeps
     * leads at the front, this equals the number of leads. It returns the list size when the list
     * holds no non-lead task.
     */
    private int getLastLeadIndex() {
        for (int i = 0; i < tasks.size(); i++) {
            if(!tasks.get(i).getTeamMember().isLead()){
               return i;
            }
        }

        return tasks.size();
    }

    /**
     * Delegates to getTeamHeartbeat, which posts this same runnable again, so the two form the
     * heartbeat loop.
     */
    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            getTeamHeartbeat();
        }
    };

    @Override
    public void onCreate(Bundle savedInsatnceState){
        super.onCreate(savedInsatnceState);
        mission = GlobalMissionService.getInstance().getCurrentMission();
        if (GlobalMissionService.getInstance().isFinished() || mission == null){
            getActivity().finish();
        }
    }


    /**
     * The screen type stored here is read back in onCreateView and compared against
     * MISSION_ROSTER_ONLY throughout the fragment.
     */
    public static MissionRosterFragment getInstance(String screenType) {
        MissionRosterFragment instance = new MissionRosterFragment();
        Bundle args = new Bundle();
        args.putString(MissionConstants.TYPE, screenType);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mission_roster, container, false);
        taskRefreshHandler = new Handler();
        // Fragments made through getInstance always carry this argument, and the later equals
        // calls on it rely on it being set.
        mScreenType = getArguments().getString(MissionConstants.TYPE);
        initViews();
        initAdapter();
        checkPauseOverlay();
        getScorecard();
        handleScreenForMissionRosterOnly();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerNotification();
    }

    /**
     * The roster-only screen switches the activity footer to view-only buttons and flips the
     * pause/complete panel's current visibility.
     */
    private void handleScreenForMissionRosterOnly() {
        if(mScreenType.equals(MissionConstants.MISSION_ROSTER_ONLY)) {
            mActivity.setFooterButonsForViewOnlyScreen();
            togglePauseCompleteButtonsVisibility();
        }
    }

    @Override
    public void onStart() {
        // Both loops started here are cancelled in onStop, so they only run while the fragment is
        // started.
        super.onStart();
        if (GlobalMissionService.getInstance().isFinished() || mission == null){
            return;
        }

		/* Start refresh tasks*/
        if (mission.statusIn(MissionStatus.STARTED, MissionStatus.MARKED_FOR_COMPLETION)) {
            taskRefreshHandler.post(taskRefreshRunnable);
        }
        teamHeartbeatHandler.post(heartbeatRunnable);


        // A completion left pending in preferences is retried only when no lost items remain
        // unrecovered (count zero or below).
        if (PreferencesHelper.getPendingCompleteMission(mActivity) && GlobalMissionService.getInstance().getUnrecoveredItemsCount() <= 0) {
            mActivity.onCompleteMission(null);
        }
        handleLeadOfflineText();
    }

    /**
     * Returning false leaves the notification unhandled while the fragment is not visible.
     * MissionStatusChanged is consumed here; every other type is passed on to the activity, some
     * after local handling.
     */
    public boolean notificationHandler(ActivityNotification notification) {
        if (!isVisible) {
            return false;
        }
        ActivityType notificationType = notification.type;
        JSONObject jsonData = notification.jsonData;

        switch (notificationType) {
            case MissionStatusChanged:
                handleMissionStatusChangedNotification(jsonData);
                return true;
            case MissionOtherItemRecovered:
                Toast.makeText(mActivity, getString(R.string.lost_and_found_item_recovered), Toast.LENGTH_SHORT).show();
                return mActivity.handleReceivedNotifications(notification);
            case TeamMissionTaskCompleted:
                downloadInProgressTasks();
                return mActivity.handleReceivedNotifications(notification);
            case SessionExpired:
                // removeCallbacksAndMessages(null) drops every pending heartbeat so no further
                // reload is scheduled after the session has expired.
                teamHeartbeatHandler.removeCallbacksAndMessages(null);
                return mActivity.handleReceivedNotifications(notification);
            case AgentJoined:
                handleAgentJoinedNotification(notification);
                return mActivity.handleReceivedNotifications(notification);
            default:
                return mActivity.handleReceivedNotifications(notification);
        }
    }

    private void handleAgentJoinedNotification(ActivityNotification notification) {
        // Sub-types 0 and 1 count as joined and 2 as left; any other value is ignored. optInt
        // yields 0 when the key is absent, so a missing sub-type is treated as joined.
        try{
            final int subType = notification.jsonData.optInt(NotificationConstants.SUB_TYPE);
            UserContact agentContact = new UserContact(notification.jsonData.getInt(NotificationConstants.SENDER_ID), notification.jsonData.getString(NotificationConstants.SENDER_FIRST_NAME),
                    notification.jsonData.getString(NotificationConstants.SENDER_LAST_NAME));
            // Senders that are not team members of the current mission are ignored; a missing
            // sender field throws JSONException, which is only logged.
            final TeamMissionMember agent = mission.getTeamMembers().get(agentContact.getUserId());
            if(agent != null){
                switch (subType){
                    case 0:
                    case 1:
                        handleAgentJoined(agent, agentContact.getUserId());
                        break;
                    case 2:
                        handleAgentLeft(agent, agentContact.getUserId());
                        break;
                }
            }
        } catch (JSONException e) {
            CyririoErrorHelper.logException(e);
        }
    }

    /**
     * Marks the member as Left both in the mission model and on the first task row for that user
     * id; because of the break, further rows for the same member keep their old status.
     */
    private void handleAgentLeft(TeamMissionMember agent, int agentId) {
        agent.setMembershipStatus(Mission.MembershipStatus.Left);
        for(TeamMemberTask task: tasks){
            if(task.getTeamMember().getId() == agentId){
               task.setMembershipStatus(Mission.MembershipStatus.Left);
               break;
            }
        }
        taskListAdapter.notifyDataSetChanged();
    }

    /**
     * Mirror of handleAgentLeft: sets Joined on the mission member and on the first matching row,
     * then redraws.
     */
    private void handleAgentJoined(TeamMissionMember agent, int agentId) {
        agent.setMembershipStatus(Mission.MembershipStatus.Joined);
        for(TeamMemberTask task: tasks){
            if(task.getTeamMember().getId() == agentId){
                task.setMembershipStatus(Mission.MembershipStatus.Joined);
                break;
            }
        }
        taskListAdapter.notifyDataSetChanged();
    }

    /**
     * Leaves the screen only when metadata is present, the entity id is this mission and the new
     * status equals COMPLETED ignoring case; missing keys are logged.
     */
    private void handleMissionStatusChangedNotification(JSONObject notification) {
        String newMissionStatus = null;
        if (notification.isNull(NotificationConstants.METADATA)) {
            return;
        }

        try {
            final JSONObject metadata = notification.getJSONObject(NotificationConstants.METADATA);
            newMissionStatus = metadata.getString(NotificationConstants.NEW_STATUS);
            int missionId = notification.getInt(NotificationConstants.ENTITY_ID);
            if (missionId == mission.getId() && newMissionStatus.equalsIgnoreCase(MissionStatus.COMPLETED)) {
                mActivity.executeBackAction();
            }
        } catch (JSONException e) {
            CyririoErrorHelper.logException(TAG, "Failed to parse MissionStatus notification", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        getLoaderManager().initLoader(TASKS_IN_PROGRESS_LOADER_ID, null, this);
        mActivity.setLeftTitleButton(R.drawable.ic_arrow_back_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });
        // Re-checked on each resume so a pause or resume that happened while the fragment was
        // hidden is reflected in the overlay.
        checkPauseOverlay();
        isVisible = true;
    }

    /**
     * Seeds the list from the mission model so rows appear before the first loader result. Clicks
     * map the list position straight to an index in tasks, so the adapter and tasks must stay in
     * the same order.
     */
    private void initAdapter() {
        if (!mScreenType.equals(MissionConstants.MISSION_ROSTER_ONLY)) {
            tasks = getInProgressTasks();
        } else {
            tasks = getAllTasks();
        }

        taskListAdapter = new MissionRosterTaskListAdapter(mActivity, tasks);
        taskListView.setAdapter(taskListAdapter);
        taskListView.setDividerHeight(0);
        taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openTeamMemberTasks(position);
            }
        });
    }

    /**
     * Produces one row per in-progress task per member, so a member with two such tasks gets two
     * rows. The last-updated time comes from the member's last upload date or falls back to now.
     */
    private ArrayList<TeamMemberTask> getInProgressTasks() {
        ArrayList<TeamMemberTask> taskList = new ArrayList<TeamMemberTask>();
        if (mission != null && mission.getTeamMembers() != null) {
            for (TeamMissionMember tm : mission.getTeamMembers().values()) {
                for (UserTask task : tm.getTasksInProgress()) {
                    TeamMemberTask teamMemberTask = new TeamMemberTask(tm, task);
                    if(tm.getLastUploadDate() != null){
                        teamMemberTask.setLastUpdated(JsonDateHelper.parseDate(tm.getLastUploadDate()));
                    } else {
                        teamMemberTask.setLastUpdated(new Date());
                    }
                    teamMemberTask.setMembershipStatus(tm.getMembershipStatus());
                    taskList.add(teamMemberTask);
                }
            }
        }

        return taskList;
    }

    /**
     * Lists every task of every member, without last-updated time or membership status.
     */
    private ArrayList<TeamMemberTask> getAllTasks() {
        ArrayList<TeamMemberTask> taskList = new ArrayList<TeamMemberTask>();
        if (mission != null && mission.getTeamMembers() != null) {
            for (TeamMissionMember tm : mission.getTeamMembers().values()) {
                for (UserTask task : tm.getTasks()) {
                    taskList.add(new TeamMemberTask(tm, task));
                }
            }
        }

        return taskList;
    }

    private void registerNotification() {
        registerNotification(ActivityType.MissionOtherItemRecovered);
        registerNotification(ActivityType.TeamMissionTaskCompleted, false);
    }

    /**
     * missionsButton lives in the activity layout, not this fragment's, and is shown only on the
     * roster-only screen.
     */
    private void initViews() {
        leadOfflineView = ((TextView) rootView.findViewById(R.id.leadOfflineText));
        noStartedTasks = ((TextView) rootView.findViewById(R.id.noTasksInProgress));
        if (mScreenType.equals(MissionConstants.MISSION_ROSTER_ONLY)) {
            mActivity.findViewById(R.id.missionsButton).setVisibility(View.VISIBLE);

        } else {
            mActivity.findViewById(R.id.missionsButton).setVisibility(View.GONE);
        }
        taskListView = (ListView) rootView.findViewById(R.id.taskListView);

        LinearLayout missionPausedCompleteView = ((LinearLayout) rootView.findViewById(R.id.missionCompletePauseView));
        pauseButton = ((Button) missionPausedCompleteView.findViewById(R.id.pauseButton));
        // The pause button is hidden for missions whose pause does not adjust task planned dates.
        if (mission != null && !mission.shouldPauseDurationAdjustTaskPlannedDates()) {
            pauseButton.setVisibility(View.GONE);
        }
        if(GlobalMissionService.getInstance().getCurrentMission() != null && GlobalMissionService.getInstance().getCurrentMission().statusIn(MissionStatus.MARKED_FOR_COMPLETION)){
            missionPausedCompleteView.setVisibility(View.GONE);
        }
        completeButton = ((Button) missionPausedCompleteView.findViewById(R.id.completeMissionButton));
        resumeOverlay = ((RelativeLayout) rootView.findViewById(R.id.resumeOverlay));
        resumeButton = ((TextView) rootView.findViewById(R.id.missionResumeButton));
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled to block repeated taps while the resume request runs; onEventMainThread
                // enables it again on the RESUME event.
                resumeButton.setEnabled(false);
                resumeTeamMission();
            }
        });
    }

    /**
     * Asks the background service for the scorecard of this mission and the current user, except
     * in view-only mode; the result comes back through the background-operation callback.
     */
    private void getScorecard() {
        if (!GlobalMissionService.getInstance().isViewOnly() && mission != null) {
            mActivity.startService(BackgroundOperationService.createIntent(mActivity.getApplicationContext(),
                    BackgroundOperationService.BackgroundOperationType.GetScorecard,
                    new BundleBuilder()
                            .putInt(Mission.EXTRA_ID,
                                    mission.getId())
                            .putInt(UserContact.EXTRA_ID,
                                    PreferencesHelper.getUserId(mActivity
                                            .getApplicationContext()))
                            .build(), true));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MissionBaseActivity or the cast throws; everything after attach reads
        // mActivity.
        mActivity = (MissionBaseActivity) activity;
        if(mActivity.getSecondaryMissionButton() != null) {
            mActivity.getSecondaryMissionButton().setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onStop() {
        // Removing the pending posts stops both loops while stopped; onStart starts them again.
        super.onStop();
        if(taskRefreshHandler != null) {
            taskRefreshHandler.removeCallbacks(taskRefreshRunnable);
        }
        if(teamHeartbeatHandler != null) {
            teamHeartbeatHandler.removeCallbacks(heartbeatRunnable);
        }
        DialogUtil.dismissSafely(countdownDialog);
    }

    /**
     * Flips rather than sets, so each call reverses whatever visibility the panel currently has.
     */
    protected void togglePauseCompleteButtonsVisibility() {
        View view = rootView.findViewById(R.id.missionCompletePauseView);
        view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

     public void handleOtherPendingNotifications() {
        // Team leads get pending notes and other-item notifications updated; everyone else only
        // notes.
        if (PreferencesHelper.getUserIsTeamLead(mActivity)) {
            mActivity.updatePendingMissionNotifications(MissionService.OtherPendingNotificationType.Notes,
                    MissionService.OtherPendingNotificationType.OtherItems);
        }
        else{
            mActivity.updatePendingMissionNotifications(MissionService.OtherPendingNotificationType.Notes);
        }
    }

    @Override
    public void onBackgroundOperationComplete(Bundle data) {
        super.onBackgroundOperationComplete(data);
        BackgroundOperationService.BackgroundOperationType type = (BackgroundOperationService.BackgroundOperationType) data.getSerializable(BackgroundOperationService.EXTRA_OPERATION_TYPE);
        // GoOffline and GoOnline drive the offline banner, and GetTeamMissionMember triggers an
        // immediate heartbeat reload; other operation types are ignored here.
        switch (type) {
            case GoOffline:
                toggleGoOffliaeView(true);
                break;
            case GoOnline:
                toggleGoOffliaeView(false);
                break;
            case GetTeamMissionMember:
                getTeamHeartbeat();
                break;
        }
    }

    /**
     * to control the leads offline TextView
     */

    private void handleLeadOfflineText() {
        // Reflects connectivity at the moment onStart runs; later changes arrive through the
        // GoOffline and GoOnline results.
        if (CheckNetworkConnectivity.checkNow(mActivity)) {
            leadOfflineView.setVisibility(View.GONE);
        } else {
            leadOfflineView.setVisibility(View.VISIBLE);
        }
    }

    private void toggleGoOffliaeView(boolean goOffline) {
        if (goOffline) {
            leadOfflineView.setVisibility(View.VISIBLE);
        } else {
            leadOfflineView.setVisibility(View.GONE);
        }
        // Rows are redrawn too, since the adapter may render differently for the offline state.
        taskListAdapter.notifyDataSetChanged();
    }

    private void checkPauseOverlay() {
        if (mission == null)
            return;

        // The overlay is shown only to the mission lead of a paused mission; every other user sees
        // it hidden.
        if (MissionStatus.PAUSED.equalsIgnoreCase(mission.getStatus())
                && mission.getLeadId() == PreferencesHelper.getUserId(CyriRioApplication
                .getInstance().getApplicationContext())) {
            toggleResumeOverlay(View.VISIBLE);
        } else {
            toggleResumeOverlay(View.INVISIBLE);
        }
    }

    /**
     * Called by EventBus on the main thread for MissionStatusEvent posts while registered between
     * onResume and onPause.
     */
    public void onEventMainThread(MissionStatusEvent event) {
        switch (event) {
            case RESUME:
                resumeMission();
                resumeButton.setEnabled(true);
                break;
            case PAUSE:
                pauseMission();
                break;
            default:
                Log.w(TAG, "Illegal argument");
        }
    }

    /**
     * Every Started task is paused with one shared timestamp so they all record the same instant,
     * and the countdown loop is stopped.
     */
    private void pauseMission() {
        toggleResumeOverlay(View.VISIBLE);
        if (tasks != null) {
            Date pauseDate = new Date();
            for (TeamMemberTask task : tasks) {
                if (task.getTask() != null && task.getTask().statusIn("Started")) {
                    task.getTask().pause(pauseDate);
                }
            }
        }
        taskRefreshHandler.removeCallbacks(taskRefreshRunnable);
    }

    /**
     * Paused tasks resume with one shared timestamp, and the countdown loop restarts after one
     * refresh interval.
     */
    private void resumeMission() {
        toggleResumeOverlay(View.GONE);
        if (tasks != null) {
            Date resumeDate = new Date();
            for (TeamMemberTask task : tasks) {
                if (task.getTask() != null && task.getTask().statusIn("Paused")) {
                    task.getTask().resume(resumeDate);
                }
            }
        }
        taskRefreshHandler.postDelayed(taskRefreshRunnable, REFRESH_INTERVAL);
    }

    private void toggleResumeOverlay(int newVisibility) {
        resumeOverlay.setVisibility(newVisibility);
        LinearLayout missionPausedCompleteView = ((LinearLayout) rootView.findViewById(R.id.missionCompletePauseView));
        // While the overlay is showing, the list and the pause/complete panel are disabled
        // recursively. The touch listener returns false, so touches on the list are only logged
        // and still passed on.
        if (newVisibility == View.VISIBLE) {
            enableDisableView(taskListView, false);
            enableDisableView(missionPausedCompleteView, false);
            taskListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.i("SPRING", "Touched scrollview");
                    return false;
                }
            });
        } else {
            enableDisableView(taskListView, true);
            enableDisableView(missionPausedCompleteView, true);
            taskListView.setOnTouchListener(null);
        }
    }

    /**
     * Recurses through nested ViewGroups so every descendant gets the same enabled state, not just
     * the top view.
     */
    private void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }

    private void resumeTeamMission() {
        // The activity is passed twice, once as the context and once as the callback receiver.
        PauseCompleteMissionUtil.resumeMission(mActivity, mActivity);
    }

    protected void openTeamMemberTasks(int adapterIndex) {
        final TeamMemberTask teamMemberTask = tasks.get(adapterIndex);
        Log.i("SPRING", "Opening tasks for " + teamMemberTask.getTeamMember().getFirstName());
        final TeamMember tmm = teamMemberTask.getTeamMember();
        // The user's own task opens the home fragment for that task and moves the footer
        // selection, but only outside the roster-only screen; all other rows open the agent task
        // view.
        if ((tmm.getId() == PreferencesHelper.getUserId(mActivity)) && !mScreenType.equals(MissionConstants.MISSION_ROSTER_ONLY)) {
            startFragment(MissionHomeFragment.getInstance(teamMemberTask.getTask().getId()), MissionHomeFragment.class.getName());
            mActivity.footerHome.setSelected(true);
            mActivity.footerRoster.setSelected(false);

        } else {
            selectedTeamMember = tmm;
            // Opens the member's full task list from the mission model, not just the tapped row,
            // with the tapped task's id as the starting task.
            final TeamMissionMember teamMissionMember = mission.getTeamMembers().get(selectedTeamMember.getId());
            openAgentView(teamMemberTask.getTask().getId(), teamMissionMember.getTasks(), selectedTeamMember);
        }
    }

    private void openAgentView(int userTaskId, final ArrayList<UserTask> userTasks, final TeamMember
            teamMember) {
        // An empty task list shows a toast and navigates nowhere.
        if(userTasks.size() <= 0){
            Toast.makeText(mActivity, "No tasks available", Toast.LENGTH_SHORT).show();
            return;
        }
        String source = mScreenType.equals(MissionConstants.MISSION_ROSTER_ONLY) ? MissionConstants.AGENT_TASKS_VIEW_ONLY_SOURCE : MissionConstants.LEAD_VIEW_AGENT_TASKS;
        openAgentTaskView(userTaskId, userTasks, teamMember, source);
    }

    public void startFragment(final Fragment fragment, final String tag) {
        // Skipped while the activity finishes; commitAllowingStateLoss lets the replace go through
        // even after state has been saved.
        if (mActivity.isFinishing() == false) {

            // Begin the transaction
            FragmentTransaction ft = getFragmentManager().beginTransaction();

            // Replace the contents of the container with the new fragment
            ft.replace(R.id.mission_base_container, fragment, tag);

            // Commit the change
            ft.commitAllowingStateLoss();

        }
    }

    private void openAgentTaskView(int userTaskId, final ArrayList<UserTask> userTasks, final TeamMember
            teamMember, String source) {
        final String fragment = MissionLeadViewAgentTask.class.getName();
        // The prefixed label goes into the arguments as EXTRA_AGENT, while the plain first and
        // last name is passed separately to getInstance.
        final String agentWithPrefix = teamMember.getSelectedPosition() + teamMember.getSubPosition() + " "
                        + teamMember.getFirstName() + " " + teamMember.getLastName();
        final String name = teamMember.getFirstName() + " " + teamMember.getLastName();
        Bundle args = new Bundle();
        args.putInt(AbstractTaskFragment.EXTRA_USER_TASK_ID, userTaskId);
        args.putParcelableArrayList(MissionConstants.EXTRA_TASKS, userTasks);
        args.putString(MissionConstants.EXTRA_AGENT, agentWithPrefix);
        args.putInt(MissionConstants.EXTRA_AGENT_ID, teamMember.getId());

        if (mActivity.isFinishing() == false) {
            mActivity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.mission_base_container,
                            MissionLeadViewAgentTask.getInstance(source, name, args),
                            fragment)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Moves every lead row to the front while keeping the relative order of both groups, e.g. [A,
     * L1, B, L2] becomes [L1, L2, A, B]. getLastLeadIndex and the expiry move in the refresh
     * runnable depend on this order.
     */
    private void putLeadTasksInFirstPosition() {
        List<TeamMemberTask> aux = new ArrayList<TeamMemberTask>();
        if(tasks != null){
            for (TeamMemberTask tt : tasks) {
                if(tt.getTeamMember().isLead()){
                    aux.add(tt);
                }
            }
            if(!aux.isEmpty()){
                tasks.removeAll(aux);
                tasks.addAll(0, aux);
            }
        }
    }

    private void downloadInProgressTasks() {
        // Relies on the loader created in onResume; view-only missions skip the reload.
        if (!GlobalMissionService.getInstance().isViewOnly()) {
            getLoaderManager().getLoader(TASKS_IN_PROGRESS_LOADER_ID).forceLoad();
        }
    }

    /**
     * Removing any pending post before reposting keeps repeated calls (onStart, background
     * results) from stacking extra heartbeats. When view-only or no loader exists yet, nothing is
     * reposted and the loop stops.
     */
    public void getTeamHeartbeat() {
        if (!GlobalMissionService.getInstance().isViewOnly() && getLoaderManager() != null && getLoaderManager().getLoader(TASKS_IN_PROGRESS_LOADER_ID) != null) {
            teamHeartbeatHandler.removeCallbacks(heartbeatRunnable);
            teamHeartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL);
            getLoaderManager().getLoader(TASKS_IN_PROGRESS_LOADER_ID).forceLoad();
        }
    }

    @Override
    public Loader<List<TeamMemberTask>> onCreateLoader(int id, Bundle args) {
        // Only the tasks-in-progress id is supported; any other id gets null.
        if (id == TASKS_IN_PROGRESS_LOADER_ID) {
            return new TasksInProgressLoader(mActivity.getApplicationContext());
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<TeamMemberTask>> loader, List<TeamMemberTask> data) {
        // With no mission, or when the loader reports an error, the current list is kept and only
        // the error is reported.
        if(mission == null){
            CyririoErrorHelper.logException(new Exception("Mission object null"));
            return;
        }
        final AsyncRequestException error = ((TasksInProgressLoader) loader).getException();
        if (error != null) {
            CyririoErrorHelper.handleError(mActivity, error);
            return;
        }
        // The cast expects the loader to deliver an ArrayList. Leads are moved to the front before
        // the adapter sees the list.
        tasks = (ArrayList<TeamMemberTask>) data;
        putLeadTasksInFirstPosition();
        // The countdown is rescheduled only for STARTED missions, with any pending post removed
        // first so two loops never run at once.
        if (MissionStatus.STARTED.equalsIgnoreCase(mission.getStatus())) {
            taskRefreshHandler.removeCallbacks(taskRefreshRunnable);
            taskRefreshHandler.postDelayed(taskRefreshRunnable, REFRESH_INTERVAL);
        }
        taskListAdapter.setTasks(tasks);
        taskListAdapter.notifyDataSetChanged();

    }

    @Override
    public void onLoaderReset(Loader<List<TeamMemberTask>> loader) {
        // Empties the shared list in place so the adapter holding it shows no rows.
        if (tasks != null) {
            tasks.clear();
        }
        taskListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the register in onResume, so status events are not delivered while paused.
        EventBus.getDefault().unregister(this);
    }
}
