/*
 * Shows the current mission's tasks as swipeable pages and moves each task page through start,
 * pause, resume and completion. onCreateView takes the mission from GlobalMissionService and
 * builds one page per task. MissionStatusEvent and earned-XP Integer events from EventBus, plus
 * server notifications, then change the status of task fragments. Completing a task opens a
 * slide-to-confirm dialog; for the last task of an auto-completing mission led by the current
 * user, it first chains safety-card, security-search, tail-scan and question dialogs, and only
 * then does sendCompleteTaskRequest update memory and the local database and queue a CompleteTask
 * background operation. While the mission is accepted or arrived, a tasks-in-progress loader is
 * restarted every 30 seconds, and it is also force-loaded on status-change notifications and when
 * going online.
 */
package com.cyririo.android.jobapps.missions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.controller.TasksInProgressLoader;
import com.cyririo.android.jobapps.missions.database.TasksDatabaseAccess;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.lead.manageteam.model.TeamMissionMember;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.PauseCompleteMissionUtil;
import com.cyririo.android.missions.model.TaskProgress;
import com.cyririo.android.missions.model.TeamMemberTask;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.missions.model.question.MissionAnswer;
import com.cyririo.android.missions.model.question.MissionQuestion;
import com.cyririo.android.missions.model.question.MissionQuestionAnswerType;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.missions.view.BarcodeActivity;
import com.cyririo.android.missions.view.CompleteMissionDialog;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.resources.DotPageIndicatorView;
import com.cyririo.android.resources.TasksActivity;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.resources.model.AirplaneSection;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.resources.model.TaskType;
import com.cyririo.android.resources.view.TaskProcessActivity;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.unlocker.OnUnlockListener;
import com.cyririo.android.unlocker.SlideToUnlockDialog;
import com.cyririo.android.unlocker.SlideToUnlockView;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PermissionUtil;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides showing the pages, it serves as the TaskFragmentListener for its task pages, receiving
 * their resource and completion icon clicks, and as the callback object for the refresh loader
 * created in onCreateLoader.
 */
public class MissionHomeFragment extends NotifiedFragment implements TaskFragmentListener, LoaderManager.LoaderCallbacks<List<TeamMemberTask>> {
    /**
     * Intent extra read in onCreateView; when it holds a value above -1, restoreMission shows that
     * page instead of the page of the current task.
     */
    public static final String EXTRA_SELECTED_TASK_INDEX = "selectedTaskIndex";
    /**
     * Loader id used by initLoader in onResume, restartLoader in heartbeatRunnable, and forceLoad
     * on MissionStatusChanged and GoOnline; onCreateLoader only builds a loader for this id.
     */
    public static final int MISSION_REFRESH_LOADER = 1;
    private static final String TAG = MissionHomeFragment.class.getName();
    private ViewPager pager;
    private DotPageIndicatorView dotIndicatorView;
    /**
     * Assigned in onAttach by casting the host activity, so this fragment can only be attached to
     * a MissionBaseActivity; otherwise the cast throws ClassCastException.
     */
    private MissionBaseActivity mActivity;
    /**
     * Taken from GlobalMissionService in onCreateView; most methods below read it without a null
     * check, so they rely on a current mission having existed when the view was created.
     */
    private Mission mission;
    private MissionTaskPageAdapter pageAdapter;
    /**
     * Sent as the source extra to TaskProcessActivity by onTaskResourcesIconClicked; it changes
     * only through setMissionSource.
     */
    private String missionHomeSource;
    private View rootView;
    /**
     * Set by markTaskCompleteAndStartNext; while true, onEventMainThread(Integer) shows the XP
     * toast and returns before any navigation.
     */
    private boolean hasNextTask;
    /**
     * Replaced by a new Handler on each startTaskDelayed call; onStop clears callbacks only on the
     * handler stored last.
     */
    private Handler delayedTaskHandler;
    /**
     * Task list taken from the mission at view creation; page positions in pageAdapter follow the
     * indexes of this list.
     */
    private ArrayList<UserTask> tasks;
    /**
     * Page index requested through EXTRA_SELECTED_TASK_INDEX; -1 means none was requested.
     */
    private int selectedTaskIndex = -1;

    /**
     * Runs heartbeatRunnable; it is created in onCreateView, so onResume and onNotification depend
     * on the view having been created first.
     */
    private Handler missionRefreshHandler;

    /**
     * Slider dialog for completing any task except the final one of a lead's auto-completing
     * mission; onTaskCompletedIconClicked checks it to ignore repeated clicks while it is open.
     */
    private SlideToUnlockDialog completeDialog;
    /**
     * Dialog of the last-task flow; later steps read its note and cleaning values and dismiss it.
     */
    private CompleteMissionDialog lastTaskUnlockDialog;
    /**
     * Task whose completion is in progress; the dialogs, onActivityResult and
     * handleTaskProgressResult read it after onTaskCompletedIconClicked stores it.
     */
    private UserTask taskToComplete;

    /**
     * Create a new instance of MissionHomeFragment, providing the user task id
     * as an argument.
     */
    public static MissionHomeFragment getInstance(int userTaskId) {
        MissionHomeFragment f = new MissionHomeFragment();

        Bundle args = new Bundle();
        // With this argument set, getCurrentTaskIndex selects the page whose task id matches it
        // instead of the first started or paused task.
        args.putInt(AbstractTaskFragment.EXTRA_USER_TASK_ID, userTaskId);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout.
        rootView = inflater.inflate(R.layout.mission_home, container, false);

        // Created on the thread running onCreateView, which is the main thread, so the heartbeat
        // also runs there.
        missionRefreshHandler = new Handler();

        // Clears the padding of the activity's action bar title while this screen is shown.
        mActivity.findViewById(R.id.action_bar_title).setPadding(0, 0, 0, 0);
        dotIndicatorView = (DotPageIndicatorView) rootView.findViewById(R.id.dotsHolder);

        pager = (ViewPager) rootView.findViewById(R.id.missionTaskPager);
        pager.addOnPageChangeListener(new MissionTaskPageChangeListener());

        pageAdapter = new MissionTaskPageAdapter(this, dotIndicatorView);
        pager.setAdapter(pageAdapter);

        // Falls back to -1 when the launching intent carries no selected task index.
        selectedTaskIndex = mActivity.getIntent().getIntExtra(MissionHomeFragment.EXTRA_SELECTED_TASK_INDEX, -1);

        mission = GlobalMissionService.getInstance().getCurrentMission();
        if (mission != null) {
            // Milliseconds until the mission's start date, counted only for STARTED missions. For
            // example, a start 90 seconds ahead gives 90000, and a start already passed gives a
            // negative value.
            int allowedTaskStartWaitingTime = 0; // in milliseconds
            if (mission.getStatus().equalsIgnoreCase(MissionStatus.STARTED)) {
                Date currentDate = new Date();
                allowedTaskStartWaitingTime = (int) (JsonDateHelper.parseDate(mission.getStartDate()).getTime() - currentDate.getTime());
            }

            tasks = mission.getTasks();

            if (tasks != null && tasks.size() > 0) {

                // A mission that counts as started but whose start date is still ahead, with tasks
                // done in order, gets its first task forced back to Assigned. If that task is the
                // current one, restoreMission then schedules it through startTaskDelayed instead
                // of starting it at once.
                if (allowedTaskStartWaitingTime > 0 && !mission.allowCompleteTaskNonSequential()) {
                    tasks.get(0).setStatus("Assigned");
                }
                // One page per task, in list order, so page index i is the task at index i;
                // startTask, pauseTask and completeTask depend on that match.
                for (int i = 0; i < tasks.size(); i++) {
                    addPageInPagerAdapter(i);
                }

                // The pager opens on the task named in the arguments, or on the first Started or
                // Paused task, with the dot indicator following it; a GetScorecard background
                // request for this mission and user is then queued.
                int currentTaskIndex = getCurrentTaskIndex();
                dotIndicatorView.setSelectedDot(currentTaskIndex);
                pager.setCurrentItem(currentTaskIndex);

                //Get score card
                mActivity.startService(BackgroundOperationService.createIntent(mActivity.getApplicationContext(),
                        BackgroundOperationService.BackgroundOperationType.GetScorecard, new BundleBuilder().putInt(Mission.EXTRA_ID, mission.getId())
                                .putInt(UserContact.EXTRA_ID, PreferencesHelper.getUserId(mActivity.getApplicationContext())).build(), true));
            } else {
                // With an empty or missing task list, no pages are added and only a toast is
                // shown; when there is no current mission at all, the empty layout is returned
                // silently.
                Toast.makeText(mActivity, getString(R.string.mission_home_there_are_no_tasks_toast), Toast.LENGTH_LONG).show();
            }
        }
        return rootView;
    }

    /**
     * According to mission task view mode add page in page adapter
     *
     * @param position index of the task in the mission task list
     */
    private void addPageInPagerAdapter(int position) {
        // Each page gets the task id and its position as TaskOrder. Description pages also get the
        // total task count as TaskSize. A view mode that is neither map nor description logs a
        // warning and adds no page for that task.
        Bundle bundle = new Bundle();
        UserTask userTask = tasks.get(position);
        bundle.putInt(AbstractTaskFragment.EXTRA_USER_TASK_ID, userTask.getId());
        bundle.putInt("TaskOrder", position);
        // The view mode is read from the mission again for each task, so every page of one mission
        // uses the same fragment class.
        Mission.TaskViewMode taskViewMode = Mission.TaskViewMode.obtainValue(mission.getTaskViewMode());
        switch (taskViewMode) {
            case WORK_OBJECT_MAP:
                pageAdapter.addPage(TaskFragment.class, bundle);
                break;
            case TASK_DESCRIPTION:
                bundle.putInt("TaskSize", tasks.size());
                pageAdapter.addPage(TaskWithDescriptionFragment.class, bundle);
                // Description pages do not use the dot indicator, so it is hidden for the whole
                // pager.
                dotIndicatorView.setVisibility(View.GONE);
                break;
            default:
                Log.w(TAG, "Illegal argument");
        }
        Log.d(TAG, "Task allotted time " + userTask.getAllottedTime());
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered once the activity exists; MissionStatusChanged notifications then reach
        // onNotification and notificationHandler below.
        registerNotification(ActivityType.TeamMissionTaskCompleted, false);
        registerNotification(ActivityType.TeamMissionConfigurationChange, true);
        registerNotification(ActivityType.MissionStatusChanged, true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This reference is used for views, intents and services in every later callback, so it
        // must be set before onCreateView runs.
        mActivity = (MissionBaseActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so MissionStatusEvent and XP Integer
        // events are handled only while the fragment is in the foreground.
        EventBus.getDefault().register(this);

        handleHeaderButtonVisibility();

        // select footer button
        mActivity.footerHome.setSelected(true);

        // initLoader reuses the loader with this id if it already exists and calls onCreateLoader
        // only the first time.
        getLoaderManager().initLoader(MISSION_REFRESH_LOADER, null, this);
        // The 30-second heartbeat starts only for ACCEPTED or ARRIVED missions; restoreMission
        // removes it once the mission is STARTED.
        if (mission != null && (MissionStatus.ACCEPTED.equalsIgnoreCase(mission.getStatus()) || MissionStatus.ARRIVED.equalsIgnoreCase(mission.getStatus()))) {
            missionRefreshHandler.postDelayed(heartbeatRunnable, 30000L);
        }
    }

    private void handleHeaderButtonVisibility() {
        mActivity.findViewById(R.id.missionsButton).setVisibility(View.VISIBLE);
        // The secondary mission button is shown only to users who are not the mission's lead;
        // onPause makes it invisible again.
        if (mission != null && mission.getLeadId() != PreferencesHelper.getUserId(mActivity)) {
            mActivity.getSecondaryMissionButton().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The header missions button belongs to this screen and is hidden whenever the fragment
        // leaves the foreground.
        mActivity.findViewById(R.id.missionsButton).setVisibility(View.GONE);
        if (mActivity != null && mActivity.getSecondaryMissionButton() != null) {
            mActivity.getSecondaryMissionButton().setVisibility(View.INVISIBLE);
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivity.footerHome.setSelected(false);
        // Cancels a pending delayed task start so that it cannot fire while the screen is stopped;
        // restoreMission schedules it again.
        if (delayedTaskHandler != null) {
            delayedTaskHandler.removeCallbacksAndMessages(null);
        }
        // Only the first TaskFragment page found is told that the activity stopped, because the
        // loop breaks after it.
        if (pageAdapter != null) {
            for (int i = 0; i < pageAdapter.getCount(); i++) {
                if (pageAdapter.getFragment(this, i) instanceof TaskFragment) {
                    ((TaskFragment) pageAdapter.getFragment(this, i)).activityStopped();
                    break;
                }
            }
        }

        // Stops the heartbeat; onResume posts it again if the mission is still accepted or
        // arrived.
        if (missionRefreshHandler != null) {
            missionRefreshHandler.removeCallbacks(heartbeatRunnable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotification(ActivityNotification notification) {
        super.onNotification(notification);

        // A status change reloads the tasks in progress. An expired session drops every pending
        // callback on the refresh handler, heartbeat included.
        switch (notification.type) {
            case MissionStatusChanged:
                getLoaderManager().getLoader(MISSION_REFRESH_LOADER).forceLoad();
                break;
            case SessionExpired:
                missionRefreshHandler.removeCallbacksAndMessages(null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackgroundOperationComplete(Bundle results) {
        super.onBackgroundOperationComplete(results);

        // The results bundle must carry EXTRA_OPERATION_TYPE, since the switch below reads it as a
        // non-null enum.
        BackgroundOperationService.BackgroundOperationType operationType = (BackgroundOperationService.BackgroundOperationType) results.getSerializable(BackgroundOperationService.EXTRA_OPERATION_TYPE);
        switch (operationType) {
            // After going online, the task list is reloaded and the airplane map of every
            // TaskFragment page is refreshed; other operation types, GetScorecard included, are
            // not handled here.
            case GoOnline:
                getLoaderManager().getLoader(MISSION_REFRESH_LOADER).forceLoad();
                if (pageAdapter != null) {
                    for (int i = 0; i < pageAdapter.getCount(); i++) {
                        TaskFragment taskFragment = pageAdapter.getFragment(this, i) instanceof TaskFragment ? (TaskFragment) pageAdapter.getFragment(this, i) : null;
                        if (taskFragment != null) {
                            taskFragment.refreshAirplaneMap();
                        }
                    }
                }
                break;
        }
    }


    /**
     * Returns true, meaning consumed, for every MissionStatusChanged notification, whether it was
     * parsed, ignored or failed to parse; all other types are passed to the activity's handler.
     */
    protected boolean notificationHandler(ActivityNotification notification) {
        switch (notification.type) {
            case MissionStatusChanged:
                JSONObject data = notification.jsonData;
                // org.json isNull is also true when the metadata key is absent, so a notification
                // without metadata is consumed without action.
                if (!data.isNull(NotificationConstants.METADATA)) {
                    try {
                        String newStatus = data.getJSONObject(NotificationConstants.METADATA).getString(NotificationConstants.NEW_STATUS);
                        int missionId = data.getInt(NotificationConstants.ENTITY_ID);
                        // The notification applies only if its entity id equals the id of the
                        // mission on screen. COMPLETED leaves the screen through
                        // executeBackAction, and STARTED needs nothing here.
                        if (missionId == mission.getId()) {
                            if (newStatus.equalsIgnoreCase(MissionStatus.COMPLETED)) {
                                mActivity.executeBackAction();
                            } else if (newStatus.equalsIgnoreCase(MissionStatus.STARTED)) {
                                return true;
                            }
                        }
                    } catch (JSONException ex) {
                        CyririoErrorHelper.logException(getScreenTag(), "Failed to parse MissionStatus notification", ex);
                    }
                }
                return true;
            default:
                break;
        }
        return mActivity.handleReceivedNotifications(notification);

    }

    /**
     * EventBus calls this on the main thread for each MissionStatusEvent posted while registered.
     * START always begins at the first task, while RESTORE, RESUME and PAUSE act on the current or
     * paused task.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(MissionStatusEvent event) {
        switch (event) {
            case START:
                startTask(0);
                break;
            case RESTORE:
                restoreMission();
                break;
            case RESUME:
                resumeMission();
                break;
            case PAUSE:
                pauseMission();
                break;
            default:
                Log.w(TAG, "Illegal argument");
        }
    }

    /**
     * When arguments exist, it returns the index of the task whose id equals the argument id;
     * without arguments, it returns the first Started or Paused task. With no match it returns 0.
     * For example, with task ids 11, 12 and 13 and argument 12, the result is 1.
     */
    private int getCurrentTaskIndex() {
        if (mission != null && mission.getTasks() != null) {
            for (int i = 0; i < mission.getTasks().size(); i++) {
                if (getArguments() != null) {
                    if (getArguments().getInt(AbstractTaskFragment.EXTRA_USER_TASK_ID) == this.mission.getTasks().get(i).getId()) {
                        return i;
                    }
                } else if (this.mission.getTasks().get(i).statusIn("Started", "Paused")) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Finds a task's position by id; a task that is not in the list also yields 0, which looks the
     * same as a match on the first task.
     */
    private int getTaskIndex(UserTask task) {
        for (int i = 0; i < mission.getTasks().size(); i++) {
            if (mission.getTasks().get(i).getId() == task.getId()) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Re-applies the current task's state after a restore. For example, a start date of 10:00:00
     * read at 09:59:30 gives timeForStart 30000, so a Started or Assigned current task starts
     * after 30 seconds.
     */
    private void restoreMission() {
        int currentTaskIndex = getCurrentTaskIndex();
        Date currentDate = new Date();
        Date missionStartDate = JsonDateHelper.parseDate(mission.getStartDate());
        Log.d(TAG, "Mission start date: " + missionStartDate);
        Log.d(TAG, "Current date: " + currentDate);
        int timeForStart = (int) (missionStartDate.getTime() - currentDate.getTime());
        Log.d(TAG, "Delay to mission start: " + timeForStart);
        UserTask currentTask = mission.getTasks().get(currentTaskIndex);

        // A paused mission marks all of its tasks in progress as paused
        if (mission.statusIn(MissionStatus.PAUSED)) {
            // Tasks returned by getTasksInProgress are set to Paused before the current task's
            // status is read below, so the Paused branch applies when the current task is among
            // them.
            List<UserTask> taskInProgress = mission.getTasksInProgress();
            for (UserTask userTask : taskInProgress) {
                userTask.setStatus("Paused");
            }
        }

        if (currentTask.statusIn("Started")) {
            if (timeForStart > 0) {
                startTaskDelayed(currentTaskIndex, timeForStart);
            } else {
                startTask(currentTaskIndex);
            }
        } else if (currentTask.statusIn("Paused")) {
            pauseTask(currentTaskIndex);
        } else if (currentTask.statusIn("Assigned")) {
            // An Assigned task is always scheduled, even when the start date has passed; a zero or
            // negative delay makes postDelayed run it on the next pass of the main loop.
            startTaskDelayed(currentTaskIndex, timeForStart);
        }

        // A page requested through the intent takes priority over the current task page.
        if (selectedTaskIndex > -1) {

            pager.setCurrentItem(selectedTaskIndex);
        }else {

            pager.setCurrentItem(currentTaskIndex);
        }

        // A STARTED mission no longer needs the heartbeat, so it stops here.
        if (mission.statusIn(MissionStatus.STARTED)) {
            missionRefreshHandler.removeCallbacks(heartbeatRunnable);
        }
    }

    /**
     * Only the first in-progress task already marked Paused has its page set to Paused; the loop
     * stops after one match.
     */
    private void pauseMission() {
        for (int i = 0; i < mission.getTasksInProgress().size(); i++) {
            if (mission.getTasksInProgress().get(i).statusIn("Paused")) {
                pauseTask(getTaskIndex(mission.getTasksInProgress().get(i)));
                break;
            }
        }
    }

    /**
     * Posts startTask to a new Handler after timeForStart milliseconds. The handler is stored in
     * delayedTaskHandler so that onStop can cancel the pending start.
     */
    public void startTaskDelayed(final int taskIndex, int timeForStart) {
        delayedTaskHandler = new Handler();
        delayedTaskHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startTask(taskIndex);
            }
        }, timeForStart);
    }

    /**
     * Resumes only the first in-progress task whose status is Paused, ignoring case, by marking
     * its page Started.
     */
    protected void resumeMission() {
        for (int i = 0; i < mission.getTasksInProgress().size(); i++) {
            if (mission.getTasksInProgress().get(i).getStatus().equalsIgnoreCase("Paused")) {
                resumeTask(getTaskIndex(mission.getTasksInProgress().get(i)));
                break;
            }
        }
    }

    /**
     * Moves the pager to the task first, then changes status only if the page fragment exists.
     * Missions done in order always mark the task Started: the first task shows a toast, and later
     * tasks take the previous task's end date through setSequentialTaskAsStarted. Missions done in
     * any order mark the task Started only once its planned start date has passed.
     */
    private void startTask(int taskIndex) {

        UserTask userTask = mission.getTasks().get(taskIndex);
        pager.setCurrentItem(taskIndex);

        AbstractTaskFragment taskFragment = (AbstractTaskFragment) pageAdapter.getFragment(this, taskIndex);

        if (taskFragment == null) {

            return;
        }
        if (!mission.allowCompleteTaskNonSequential()) {
            if (taskIndex == 0) {
                Toast.makeText(mActivity, getString(R.string.mission_home_first_task_started_toast), Toast.LENGTH_LONG).show();
            } else {
                UserTask previousTask = mission.getTasks().get(taskIndex - 1);
                userTask.setSequentialTaskAsStarted(previousTask.getEndDate());
            }
            taskFragment.updateTaskStatus("Started");
        } else {
            if (userTask.isPlannedStartDatePassed()) {
                taskFragment.updateTaskStatus("Started");
            }
        }

    }

    /**
     * No null check here, so a page fragment must exist at taskIndex when this runs.
     */
    private void pauseTask(int taskIndex) {
        AbstractTaskFragment taskFragment = (AbstractTaskFragment) pageAdapter.getFragment(this, taskIndex);
        taskFragment.updateTaskStatus("Paused");
    }

    /**
     * Resuming is the same as setting the page's status back to Started; as with pauseTask, the
     * fragment must exist.
     */
    private void resumeTask(int taskIndex) {
        AbstractTaskFragment taskFragment = (AbstractTaskFragment) pageAdapter.getFragment(this, taskIndex);
        taskFragment.updateTaskStatus("Started");
    }

    /**
     * Keeps the dot indicator in step when the user swipes between task pages.
     */
    private final class MissionTaskPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            dotIndicatorView.setSelectedDot(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // not used
        }
    }

    /* Override methods for mission refreshed loader */
    @Override
    public Loader<List<TeamMemberTask>> onCreateLoader(int id, Bundle args) {
        // Only MISSION_REFRESH_LOADER is known; it loads tasks in progress for the current user
        // only, and any other id yields no loader.
        switch (id) {
            case MISSION_REFRESH_LOADER:
                // Returns a new loader for the current user's tasks in progress
                TasksInProgressLoader tasksInProgressLoader = new TasksInProgressLoader(mActivity);
                tasksInProgressLoader.setJustForCurrentUser(true);
                return tasksInProgressLoader;

            default:
                // An invalid id was passed in
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<List<TeamMemberTask>> loader, List<TeamMemberTask> data) {
    }


    /**
     * Source string forwarded to TaskProcessActivity; it is null until setMissionSource is called.
     */
    protected String getMissionSource() {

        return missionHomeSource;
    }

    protected void setMissionSource(String missionSource) {
        this.missionHomeSource = missionSource;
    }

    @Override
    public void onLoaderReset(Loader<List<TeamMemberTask>> loader) {

    }

    /**
     * Each run re-posts itself 30 seconds ahead and then restarts the refresh loader, dropping any
     * load still running. It stops without re-posting once the activity is stopped or the fragment
     * is detached.
     */
    private Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            if (mActivity.isStopped() || !MissionHomeFragment.this.isAdded()) return;

            missionRefreshHandler.postDelayed(this, 30000L);

            getLoaderManager().restartLoader(MISSION_REFRESH_LOADER, null, MissionHomeFragment.this);

        }
    };

    @Override
    public void onTaskResourcesIconClicked(UserTask task) {

        // Builds TaskType, AirplaneSection and MissionType models from the task and the mission,
        // then opens TaskProcessActivity with them, the airline and the airplane configuration id.
        // CLEAR_TOP reuses an existing instance of that activity in the stack.
        Airline airline = mission.getAirplaneConfiguration().getAirline();
        TaskType taskType = new TaskType();
        taskType.name = task.getName();
        taskType.setId(task.getTaskTypeId());
        taskType.setDescription(task.getDescription());
        taskType.setPhoto(task.getPhoto());

        AirplaneSection airplaneSection = new AirplaneSection();
        airplaneSection.name = task.getSectionName();
        airplaneSection.setId(task.getSectionId());

        MissionType missionType = new MissionType();
        missionType.name = mission.getMissionTypeFullName();
        missionType.setId(mission.getMissionType().getId());

        Intent intent = new Intent(mActivity, TaskProcessActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(TasksActivity.TASK_TYPE_KEY, taskType);
        intent.putExtra(TasksActivity.MISSION_TYPE_KEY, missionType);
        intent.putExtra(TasksActivity.AIRLINE_KEY, airline);
        intent.putExtra(TasksActivity.AIRPLANE_SECTION_KEY, airplaneSection);
        intent.putExtra(TasksActivity.SOURCE_EXTRA, getMissionSource());
        intent.putExtra(TasksActivity.AIRPLANE_CONFIG_ID, mission.getAirplaneConfiguration().getId());
        startActivity(intent);
    }

    @Override
    public void onTaskCompletedIconClicked(final UserTask task, int scanType) {
        // Ignores clicks while a completion slider is already open, and accepts completion only
        // for STARTED or PAUSED missions.
        if (completeDialog != null && completeDialog.isShowing()) {
            return;
        }
        if (!(MissionStatus.STARTED.equalsIgnoreCase(mission.getStatus()) || MissionStatus.PAUSED.equalsIgnoreCase(mission.getStatus()))) {
            return;
        }
        // Stored in a field because the dialog, permission and scan-result callbacks continue the
        // flow later without receiving the task.
        taskToComplete = task;

        /** Show finish dialogue on last task only */
        if (getTaskIndex(taskToComplete) == mission.getTasks().size() - 1 && PreferencesHelper.getUserId(getActivity()) == mission.getLead().getUserId() && mission.isAutoCompleteOnLeadLastTaskCompletion()) {

            // The multi-step finish flow runs only for the last task by position, when the current
            // user is the lead and the mission auto-completes on the lead's last task; every other
            // completion uses the single slider.
            showCompleteTaskDialog(getContext(), taskToComplete, scanType);
        } else {
            // The slider is disabled for quick tasks under cheating prevention. Unlocking sends
            // the completion with ScanResult.None, since no tail scan takes part in this path, and
            // cancelling does nothing.
            completeDialog = createCompleteTaskDialog(mission.isTaskQuick(taskToComplete));
            completeDialog.setOnUnlockListener(new OnUnlockListener() {
                @Override
                public void OnUnlock(SlideToUnlockView slider) {
                    sendCompleteTaskRequest(taskToComplete, BarcodeActivity.ScanResult.None.ordinal());
                }
            });
            completeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            completeDialog.show();
        }
    }

    /**
     * Sets up the last-task dialog in one of three modes: a paused mission gets a warning with an
     * enabled green slider; a quick task under cheating prevention, before its planned end, gets a
     * disabled gray slider with no message; any other case gets an enabled green slider. Unlocking
     * saves the cleaning flag and note, then continues with the safety-card dialog or the security
     * check.
     */
    public void showCompleteTaskDialog(final Context context, final UserTask task, final int scanType) {
        lastTaskUnlockDialog = new CompleteMissionDialog(context);

        lastTaskUnlockDialog.setTitle(context.getString(R.string.mission_home_task_completed_text));

        // WARNING MODE
        lastTaskUnlockDialog.setWarningTextSize(14f);

        if (MissionStatus.PAUSED.equalsIgnoreCase(mission.getStatus())) {
            lastTaskUnlockDialog.setWarning(getString(R.string.complete_task_paused_warning));
            lastTaskUnlockDialog.setUnlockerSliderResource(R.drawable.slider_complete_green_item_button);
            lastTaskUnlockDialog.setUnlockerEnabled(true);
            lastTaskUnlockDialog.setUnlockerBackgroundResource(R.drawable.slider_complete_green_item);
            lastTaskUnlockDialog.setUnlockerMessage(getString(R.string.slide_to_complete));
        } else if (mission.isTaskQuick(task) && !mission.isDisableCheatingPrevention() && !task.isPlannedEndDatePassed()) {
            lastTaskUnlockDialog.setWarning(getString(R.string.the_task_is_complete_text));
            lastTaskUnlockDialog.setUnlockerEnabled(false);
            lastTaskUnlockDialog.hideAdditionalWorkRequired();
            lastTaskUnlockDialog.setUnlockerBackgroundResource(R.drawable.slider_complete_gray_item);
            lastTaskUnlockDialog.setUnlockerMessage("");
        } else {
            lastTaskUnlockDialog.setWarning("");
            lastTaskUnlockDialog.setUnlockerBackgroundResource(R.drawable.slider_complete_green_item);
            lastTaskUnlockDialog.setUnlockerSliderResource(R.drawable.slider_complete_green_item_button);
            lastTaskUnlockDialog.setUnlockerMessage(context.getString(R.string.lead_slide_to_complete));
        }
        lastTaskUnlockDialog.setOnUnlockListener(new OnUnlockListener() {
            @Override
            public void OnUnlock(SlideToUnlockView slider) {
                mission.setNeedsAdditionalCleaning(lastTaskUnlockDialog.getNeedsAdditionalCleaning());
                mission.setAdditionalNote(lastTaskUnlockDialog.getAdditionalNote());
                if (mission != null && mission.hasSafetyCard()) {
                    createSafetyCardDialog(context, task, scanType);
                } else {
                    checkForSecurityTasksAndCompleteMission(context, task, scanType);
                }
            }
        });
        // Cancelling clears the pending-complete preference, so no mission completion stays marked
        // as pending.
        lastTaskUnlockDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Complete Last task dialog cancelled
                PreferencesHelper.setPendingCompleteMission(context, false);
            }
        });
        lastTaskUnlockDialog.show();
    }

    /**
     * Last step before sending. If a tail scan is required and none was done, it opens the
     * scanner, or first requests camera permission with request code 2, which
     * onRequestPermissionsResult picks up. Mission types listed in
     * ALASKA_MISSIONS_WITH_ADDITIONAL_DIALOG clear their answers and ask blanket or tray-table
     * questions. Otherwise the completion is sent at once.
     */
    private void completeLastTask(Context context, UserTask task, int scanType) {
        PreferencesHelper.setPendingCompleteMission(context, false);
        lastTaskUnlockDialog.dismiss();
        if (mission.isTailScanRequiredOnComplete() && mission.getScanResult() == BarcodeActivity.ScanResult.None) {
            if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                scanBarcode(this, mission.getAirplaneConfiguration().getTailNumber().getRegistrationCode());
            } else {
                // Check if the Camera permission has been granted
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.CAMERA)) {
                    PermissionUtil.requestRationalPermissionSnackBarFragment(this, rootView.findViewById(R.id.mission_layout_fragment),
                            R.string.permission_camera, new String[]{android.Manifest.permission.CAMERA}, 2);
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.CAMERA}, 2);
                }
            }
        } else if (GlobalMissionService.getInstance().getCurrentMission() != null && PauseCompleteMissionUtil.ALASKA_MISSIONS_WITH_ADDITIONAL_DIALOG.contains(mission.getMissionType().getCode())) {
            // Answers are reset and the mission is stored back in GlobalMissionService before the
            // questions, so the dialogs add to an empty list.
            mission.setAnswers(new ArrayList<MissionAnswer>());
            GlobalMissionService.getInstance().setCurrentMission(mission);
            if (PauseCompleteMissionUtil.MISSION_TYPE_CODE_BLANKET.equals(mission.getMissionType().getCode())) {
                createBlanketDialog(context, taskToComplete, scanType);
            } else {
                createTrayTableDialog(context, lastTaskUnlockDialog, taskToComplete, scanType);
            }
        } else {
            mission.setAdditionalNote(lastTaskUnlockDialog.getAdditionalNote());
            mission.setNeedsAdditionalCleaning(lastTaskUnlockDialog.getNeedsAdditionalCleaning());
            sendCompleteTaskRequest(task, scanType);
        }
    }

    /**
     * Single-task slider. A paused mission gets a warning in warn mode; a quick task under
     * cheating prevention gets a disabled gray slider; any other case gets an enabled green
     * slider. The slider handle image is the same in all three.
     */
    private SlideToUnlockDialog createCompleteTaskDialog(Boolean isQuick) {
        SlideToUnlockDialog unlockDialog = new SlideToUnlockDialog(mActivity);
        unlockDialog.setTitle(getString(R.string.mission_home_task_completed_text));
        if (MissionStatus.PAUSED.equalsIgnoreCase(mission.getStatus())) {
            unlockDialog.setWarning(getString(R.string.complete_task_paused_warning));
            unlockDialog.setWarnMode(true);
            unlockDialog.setUnlockerEnabled(true);
            unlockDialog.setUnlockerBackgroundResource(R.drawable.slider_complete_green_item);
            unlockDialog.setUnlockerMessage(getString(R.string.slide_to_complete));
        } else {
            if (isQuick && !mission.isDisableCheatingPrevention()) {
                unlockDialog.setWarning(getString(R.string.the_task_is_complete_text));
                unlockDialog.setUnlockerEnabled(false);
                unlockDialog.setUnlockerBackgroundResource(R.drawable.slider_complete_gray_item);
                unlockDialog.setUnlockerMessage("");
            } else {
                unlockDialog.setUnlockerEnabled(true);
                unlockDialog.setUnlockerBackgroundResource(R.drawable.slider_complete_green_item);
                unlockDialog.setUnlockerMessage(getString(R.string.slide_to_complete));
            }
        }
        unlockDialog.setUnlockerSliderResource(R.drawable.slider_complete_green_item_button);
        return unlockDialog;
    }

    /**
     * Dismisses whichever completion dialog is open, then acts only for STARTED or PAUSED
     * missions. It finds the task's page, stops its timer, records end date and Completed status,
     * updates GlobalMissionService, and queues a CompleteTask background operation whose result
     * either opens WorkActivity or reports the error.
     */
    private void sendCompleteTaskRequest(UserTask task, final int tailScanResult) {
        if (completeDialog != null && completeDialog.isShowing()) {
            completeDialog.dismiss();
        } else if (lastTaskUnlockDialog != null && lastTaskUnlockDialog.isShowing()) {
            lastTaskUnlockDialog.dismiss();
        }
        if (mission.statusIn(MissionStatus.STARTED, MissionStatus.PAUSED)) {
            // Stays 0 when no task matches, so the first page's timer is the one stopped in that
            // case.
            int taskIndex = 0;
            for (int i = 0; i < mission.getTasks().size(); i++) {
                if (mission.getTasks().get(i) != null && task != null && mission.getTasks().get(i).getId() == task.getId()) {
                    taskIndex = i;
                    break;
                }
            }
            if (pageAdapter != null && pageAdapter.getFragment(this, taskIndex) != null) {
                ((AbstractTaskFragment) pageAdapter.getFragment(this, taskIndex)).stopTimer();
            }

            // Update complete local database state
            task.setEndDate(JsonDateHelper.parseDate(new Date()));
            task.setStatus("Completed");

            // The first task counts from the team member's confirmed start date instead of its own
            // start date. The elapsed value given to TaskProgress is allotted time minus remaining
            // time, rounded; for example, allotted 600 and remaining 150 give 450.
            String startTime = task.getStartDate();
            if (taskIndex == 0) {
                startTime = mission.getTeamMembers().get(PreferencesHelper.getUserId(mActivity)).getConfirmStartDate();
            }

            // Update memory
            UserTask userTask = GlobalMissionService.getInstance().completeTask(
                    task.getId(),
                    new TaskProgress(mission.getId(), task.getId(), Math.round(task.getAllottedTime() - mission.getTaskRemainingTime(task)), startTime, task.getEndDate()),
                    !mission.allowCompleteTaskNonSequential()
            );

            // Runs on taskToComplete rather than the task argument, marking the page completed and
            // moving to the next task before the request is queued.
            handleTaskProgressResult();
            final int tailScan = tailScanResult;
            BundleBuilder bundleBuilder = new BundleBuilder()
                    .putInt(Mission.EXTRA_ID, mission.getId())
                    .putParcelable(BackgroundOperationService.EXTRA_OPERATION_DATA, task)
                    .putParcelable(UserTask.EXTRA_TASK, userTask);

            // Once every task is done on an auto-completing mission, the request also carries the
            // security, safety-card, note, cleaning, tray-table and tail-scan values gathered by
            // the dialogs. The mission is then marked for completion.
            if (mission.areAllTaskCompleted() && mission.isAutoCompleteOnLeadLastTaskCompletion()) {
                if (mission.hasSecuritySearchTasks()) {
                    bundleBuilder.putBoolean("AllSecurityChecksPerformedByLead", mission.isAllSecurityChecksPerformedByLead());
                }
                if (mission.hasSafetyCard()) {
                    bundleBuilder.putBoolean("IsSafetyCardPlacedCorrect", mission.isSafetyCardPlacedCorrect());
                    bundleBuilder.putString("SafetyCardComment", mission.getSafetyCardComment());
                }

                bundleBuilder.putString("AdditionalNote", mission.getAdditionalNote())
                        .putBoolean("NeedsAdditionalCleaning", mission.needsAdditionalCleaning());
                if (PauseCompleteMissionUtil.ALASKA_MISSIONS_WITH_ADDITIONAL_DIALOG.contains(mission.getMissionType().getCode())) {

                    if (mission.getAllCoachTrayTablesCleaned() != null) {
                        bundleBuilder.putBoolean("TrayTablesCleaned", mission.getAllCoachTrayTablesCleaned());
                    }
                    if (mission.getAllTrayTablesCleaned() != null) {
                        bundleBuilder.putBoolean("AllTrayTablesCleaned", mission.getAllTrayTablesCleaned());
                    }
                }
                if (mission.isTailScanRequiredOnComplete()) {
                    bundleBuilder.putInt("TailScanRequiredOnComplete", tailScan);
                }
                // The status is set on the mission held by GlobalMissionService, not on the local
                // field.
                GlobalMissionService.getInstance().getCurrentMission().setStatus(MissionStatus.MARKED_FOR_COMPLETION);
            }

            // Answers from the number-picker questions travel as one JSON array string produced by
            // Gson.
            if (mission.getAnswers() != null && mission.getAnswers().size() > 0) {
                JsonArray arr = new JsonArray();
                bundleBuilder.putString("QuestionAnswersGsonString", "" + new Gson().toJsonTree(mission.getAnswers()).getAsJsonArray());
            }

            // Queue the task completion in the background operation service
            mActivity.startService(BackgroundOperationService.createIntent(mActivity.getApplicationContext(),
                    BackgroundOperationService.BackgroundOperationType.CompleteTask, bundleBuilder.build(), new ResultReceiver(new Handler()) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            super.onReceiveResult(resultCode, resultData);
                            // Success only means the completion was queued; the screen changes to
                            // WorkActivity, closing this activity, only when that queued
                            // completion finishes an auto-completing mission.
                            if (resultCode == BackgroundOperationService.RESULT_OK) {
                                Log.i(TAG, "Completed task added to queue successfully, open work screen");
                                if (mission.isAutoCompleteOnLeadLastTaskCompletion() && mission.areAllTaskCompleted() && mActivity != null) {
                                    Intent intent = new Intent(mActivity, WorkActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    mActivity.startActivity(intent);
                                    mActivity.finish();
                                }
                            } else if (resultCode == BackgroundOperationService.RESULT_ERROR) {
                                AsyncRequestException reason = (AsyncRequestException) resultData.getSerializable(BackgroundOperationService.EXTRA_REASON);
                                CyririoErrorHelper.handleError(mActivity, reason);
                            }
                        }
                    }));
        }
    }

    /**
     * Marks the completed task and starts the next one, then computes the earned XP: the task's
     * own XP, or for Joined members a value computed from the task's start and end times in
     * milliseconds and its allotted time. The XP toast here appears only when there is no network
     * connection and the mission is not COMPLETED.
     */
    public void handleTaskProgressResult() {
        markTaskCompleteAndStartNext(taskToComplete);
        int earnedXP = taskToComplete.getXp();
        if (mission.getTeamMembers().get(PreferencesHelper.getUserId(mActivity)).getMembershipStatus().equals(Mission.MembershipStatus.Joined)) {
            long startDateMs = JsonDateHelper.parseDate(taskToComplete.getStartDate()).getTime();
            long endDateMs = JsonDateHelper.parseDate(taskToComplete.getEndDate()).getTime();
            earnedXP = MissionService.getInstance().computeEarnedXpForJoinedMissions(startDateMs, endDateMs, taskToComplete.getAllottedTime(), taskToComplete.getXp());
        }
        if (!mission.getStatus().equals(MissionStatus.COMPLETED)) {
            // Needed so that completing the last task without internet connection causes no problems
            if (!CheckNetworkConnectivity.checkNow(mActivity)) {
                Toast.makeText(mActivity, getString(R.string.mission_home_you_have_gained_text) + earnedXP + " XP", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the earned XP unless the mission is COMPLETED, then stops if a next task was started.
     * Because && binds tighter than ||, the Score screen opens when (the mission does not
     * auto-complete and all tasks are done) or when the user is not the lead. A lead whose
     * auto-completing mission is finished leaves through executeBackAction.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(Integer earnedXPPoints) {
        if (!mission.getStatus().equals(MissionStatus.COMPLETED)) {
            Toast.makeText(mActivity, getString(R.string.mission_home_you_have_gained_text) + earnedXPPoints + " XP", Toast.LENGTH_LONG).show();
        }

        if (hasNextTask) {
            return;
        }
        if (!mission.isAutoCompleteOnLeadLastTaskCompletion() && mission.areAllTaskCompleted() || mission.getLeadId() != PreferencesHelper.getUserId(getActivity())) {
            mActivity.openSpecifiedFragment(AbstractBaseActivity.FooterButtonType.Score);
        } else {
            if (mission.isAutoCompleteOnLeadLastTaskCompletion() && mission.areAllTaskCompleted()) {
                ((MissionBaseActivity) getActivity()).executeBackAction();
            }
        }
    }

    /**
     * Completes the page at the task's index, which stays 0 when no task matches. For missions
     * done in order, a task that is not last starts the next one; for example, completing index 1
     * of 3 starts index 2. Otherwise it starts the task from getNextTaskToDisplay, or opens Score
     * when that value is negative, and also opens Score when offline with every task done.
     */
    private void markTaskCompleteAndStartNext(UserTask task) {
        Log.i("SPRING", "Task completed: " + task);
        int taskIndex = 0;
        for (int i = 0; i < mission.getTasks().size(); i++) {
            if (mission.getTasks().get(i).getId() == task.getId()) {
                taskIndex = i;
                break;
            }
        }

        completeTask(taskIndex);
        // Start the next task in the sequence.
        // Does not start for non sequential type missions! Lead must manually start each task!
        if (taskIndex < (mission.getTasks().size() - 1) && !mission.allowCompleteTaskNonSequential()) {
            startTask(taskIndex + 1);
            hasNextTask = true;
        } else {
            hasNextTask = false;
            int nextTaskToDisplay = mission.getNextTaskToDisplay();
            if (nextTaskToDisplay < 0) {
                mActivity.openSpecifiedFragment(AbstractBaseActivity.FooterButtonType.Score);
            } else {
                startTask(nextTaskToDisplay);
            }

            if (!CheckNetworkConnectivity.checkNow(mActivity) && mission.areAllTaskCompleted()) {
                mActivity.openSpecifiedFragment(AbstractBaseActivity.FooterButtonType.Score);
            }
        }
    }

    /**
     * If pageAdapter has the task fragment, it must be completed
     */
    private void completeTask(int taskIndex) {
        // Without a page fragment at this index, neither the page nor the database entry is
        // updated. A page that is not a TaskFragment is cast to TaskWithDescriptionFragment.
        if (pageAdapter != null && pageAdapter.getFragment(this, taskIndex) != null) {
            if (pageAdapter.getFragment(this, taskIndex) instanceof TaskFragment) {
                ((TaskFragment) pageAdapter.getFragment(this, taskIndex)).updateTaskStatus("Completed");
            } else {
                ((TaskWithDescriptionFragment) pageAdapter.getFragment(this, taskIndex)).updateTaskStatus("Completed");

            }
            // Update UI and database... Even if the tickmark is hidden we should update its status in cache
            TasksDatabaseAccess.getInstance().updateTaskStatusInDb(mission.getTasks().get(taskIndex).getMissionTaskId(), "Completed");
        }
    }

    /**
     * Asks the blanket questions from the mission found by their codes. When there are no blanket
     * questions, the first code is missing, or its answer type is not an integer range, the
     * completion is sent at once. Otherwise a number picker asks the first question and then
     * chains to the second through IQuestionCompleted.
     */
    private void createBlanketDialog(final Context context, final UserTask userTask, final int barCodeExtra) {
        final Mission currentMission = GlobalMissionService.getInstance().getCurrentMission();

        if (currentMission.howManyBlanketQuestions() == 0) {
            Toast.makeText(context, "No additional questions to ask.", Toast.LENGTH_SHORT).show();
            sendCompleteTaskRequest(userTask, barCodeExtra);
            return;
        }

        MissionQuestion dirtyQuestion = currentMission.getMissionQuestionByCode("Q#BPB");

        if (dirtyQuestion == null) {
            Toast.makeText(context, "No additional questions to ask.", Toast.LENGTH_SHORT).show();
            sendCompleteTaskRequest(userTask, barCodeExtra);
            return;
        }
        final MissionQuestionAnswerType dirtyAnswerType = currentMission.getAnswerTypeById(dirtyQuestion.getAnswerTypeId());
        if (dirtyAnswerType.getDefinition().isIntegerRangeQuestion()) {
            displayNumberPickerDialog(dirtyQuestion, dirtyAnswerType, userTask, barCodeExtra, new IQuestionCompleted() {
                @Override
                public void askNextQuestion() {
                    // The second question gets no follow-up callback, so its OK button sends the
                    // completion; a missing or non-integer second question sends it directly.
                    final MissionQuestion damagedQuestion = currentMission.getMissionQuestionByCode("Q#DBR");
                    if (damagedQuestion == null) {
                        Toast.makeText(context, "No additional questions to ask.", Toast.LENGTH_SHORT).show();
                        sendCompleteTaskRequest(userTask, barCodeExtra);
                        return;
                    }
                    final MissionQuestionAnswerType damagedAnswerType = currentMission.getAnswerTypeById(damagedQuestion.getAnswerTypeId());
                    if (damagedAnswerType.getDefinition().isIntegerRangeQuestion()) {
                        displayNumberPickerDialog(damagedQuestion, damagedAnswerType, userTask, barCodeExtra, null);
                    } else {
                        sendCompleteTaskRequest(userTask, barCodeExtra);
                    }
                }
            });
        } else {
            sendCompleteTaskRequest(userTask, barCodeExtra);
        }
    }

    /**
     * The picker range comes from the answer type's definition. OK stores the chosen number as a
     * string answer, saves the mission to GlobalMissionService, and then either asks the next
     * question or sends the completion. The dialog cannot be cancelled, so OK is its only way out.
     */
    private void displayNumberPickerDialog(final MissionQuestion missionQuestion, final MissionQuestionAnswerType missionQuestionAnswerType, final UserTask userTask, final int barCodeExtra, final IQuestionCompleted questionCompleted) {
        final NumberPicker numberPicker = new NumberPicker(getActivity());
        numberPicker.setMaxValue(missionQuestionAnswerType.getDefinition().getMax());
        numberPicker.setMinValue(missionQuestionAnswerType.getDefinition().getMin());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(missionQuestion.getText());
        builder.setView(numberPicker);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MissionAnswer answer = new MissionAnswer();
                answer.setQuestionCode(missionQuestion.getCode());
                answer.setQuestionId(missionQuestion.getId());
                answer.setAnswer("" + numberPicker.getValue());
                mission.addQuestionAnswer(answer);
                GlobalMissionService.getInstance().setCurrentMission(mission);
                if (questionCompleted != null) {
                    questionCompleted.askNextQuestion();
                } else {
                    sendCompleteTaskRequest(userTask, barCodeExtra);
                }
            }
        }).setCancelable(false);
        builder.create().show();
    }

    /**
     * Records whether all tray tables were cleaned. Mission type codes in missionTypeCollectors
     * then get the coach tray-table question, and every other type sends the completion right
     * away. The dialog cannot be cancelled.
     */
    private void createTrayTableDialog(@NonNull final Context context, final CompleteMissionDialog unlockerDialog, final UserTask userTask, final int barCodeExtra) {
        final Set<String> missionTypeCollectors = new HashSet<>();
        missionTypeCollectors.add("LT");
        missionTypeCollectors.add("LS");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(Html.fromHtml(context.getString(R.string.tray_table_cleaned)))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mission.setAllTrayTablesCleaned(true);
                        if (missionTypeCollectors.contains(GlobalMissionService.getInstance().getCurrentMission().getMissionType().getCode())) {
                            createCoachTrayTablesDialog(context, userTask, unlockerDialog, barCodeExtra);
                        } else {
                            sendCompleteTaskRequest(userTask, barCodeExtra);
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mission.setAllTrayTablesCleaned(false);
                        if (missionTypeCollectors.contains(GlobalMissionService.getInstance().getCurrentMission().getMissionType().getCode())) {
                            createCoachTrayTablesDialog(context, userTask, unlockerDialog, barCodeExtra);
                        } else {
                            sendCompleteTaskRequest(userTask, barCodeExtra);
                        }
                    }
                })
                .setCancelable(false);

        builder.create().show();
    }

    /**
     * Records the coach tray-table answer and then sends the completion with either answer.
     */
    private void createCoachTrayTablesDialog(final Context context, final UserTask userTask, final CompleteMissionDialog unlockerDialog, final int barCodeExtra) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(Html.fromHtml(context.getString(R.string.coach_tray_table_cleaned)))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mission.setAllCoachTrayTablesCleaned(true);
                        sendCompleteTaskRequest(userTask, barCodeExtra);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mission.setAllCoachTrayTablesCleaned(false);
                        sendCompleteTaskRequest(userTask, barCodeExtra);
                    }
                })
                .setCancelable(false);

        builder.create().show();
    }

    /**
     * Callback that a number-picker dialog calls after storing its answer, so the next question
     * can be chained.
     */
    interface IQuestionCompleted {
        void askNextQuestion();
    }

    /**
     * Starts BarcodeActivity from the given fragment with the required code, so the result returns
     * to that fragment's onActivityResult with SCAN_BARCODE_REQUEST_CODE.
     */
    public void scanBarcode(Fragment fragment, String barCode) {
        Intent myIntent = new Intent(fragment.getContext(), BarcodeActivity.class);
        myIntent.putExtra(BarcodeActivity.EXTRA_REQUIRED_CODE, barCode);
        fragment.startActivityForResult(myIntent, MissionConstants.SCAN_BARCODE_REQUEST_CODE);
    }

    /**
     * Continues the tail-scan path of completeLastTask. Results without data are ignored, and the
     * scan result defaults to 0. With RESULT_OK, the special mission types go to their question
     * dialogs; any other mission copies the note and cleaning flag, sends the completion, and
     * marks the local mission COMPLETED.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        int barCodeExtra = data.getIntExtra(BarcodeActivity.EXTRA_SCAN_RESULT, 0);
        if (requestCode == MissionConstants.SCAN_BARCODE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (GlobalMissionService.getInstance().getCurrentMission() != null && PauseCompleteMissionUtil.ALASKA_MISSIONS_WITH_ADDITIONAL_DIALOG.contains(mission.getMissionType().getCode())) {
                    mission.setAnswers(new ArrayList<MissionAnswer>());
                    GlobalMissionService.getInstance().setCurrentMission(mission);
                    if (PauseCompleteMissionUtil.MISSION_TYPE_CODE_BLANKET.equals(mission.getMissionType().getCode())) {
                        createBlanketDialog(getActivity(), taskToComplete, barCodeExtra);
                    } else {
                        createTrayTableDialog(getActivity(), lastTaskUnlockDialog, taskToComplete, barCodeExtra);
                    }
                } else {
                    if (lastTaskUnlockDialog != null) {
                        mission.setAdditionalNote(lastTaskUnlockDialog.getAdditionalNote());
                        mission.setNeedsAdditionalCleaning(lastTaskUnlockDialog.getNeedsAdditionalCleaning());
                    }

                    sendCompleteTaskRequest(taskToComplete, barCodeExtra);
                    mission.setStatus(MissionStatus.COMPLETED);
                }
            }
        }
    }

    /**
     * Request code 2 is the camera request made in completeLastTask. The scanner opens in either
     * case, and a denial also shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        scanBarcode(this, mission.getAirplaneConfiguration().getTailNumber().getRegistrationCode());
        if (!PermissionUtil.verifyPermissions(grantResults)) {
            Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Yes records that the lead performed all security checks and completes the last task. No asks
     * again: confirming completes with the flag false, and declining sets the flag false and stops
     * the flow.
     */
    private void showDialogForSecuritySearch(ArrayList<TeamMissionMember> membersWithSecurityNotComplete, final UserTask userTask, final int scan) {
        AlertDialog.Builder securityAlert = new AlertDialog.Builder(getContext());
        securityAlert.setMessage(PauseCompleteMissionUtil.getMessageOnDialog(getContext(), membersWithSecurityNotComplete))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mission.setAllSecurityChecksPerformedByLead(true);
                        completeLastTask(getContext(), userTask, scan);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        final AlertDialog.Builder securityAlert = new AlertDialog.Builder(getContext());
                        securityAlert.setMessage(R.string.complete_the_mission_without_completing_the_security_search)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mission.setAllSecurityChecksPerformedByLead(false);
                                        completeLastTask(getContext(), userTask, scan);
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mission.setAllSecurityChecksPerformedByLead(false);
                                        dialog.dismiss();
                                    }
                                });
                        securityAlert.create().show();
                        dialog.dismiss();
                    }
                });
        securityAlert.create().show();
    }

    /**
     * Yes marks the safety card as placed correctly on the global mission and goes on to the
     * security check. No opens a comment dialog before that check. The dialog cannot be cancelled.
     */
    private void createSafetyCardDialog(final Context context, final UserTask userTask, final int scan) {
        AlertDialog.Builder safetyCardDialog = new AlertDialog.Builder(context);
        safetyCardDialog.setMessage(Html.fromHtml(context.getString(R.string.safety_cards_dialog)))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Mission currentMission = GlobalMissionService.getInstance().getCurrentMission();
                        if (currentMission != null) {
                            currentMission.setSafetyCardPlacedCorrectly(true);
                        }
                        dialog.dismiss();
                        checkForSecurityTasksAndCompleteMission(context, userTask, scan);
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showCommentInputDialog(context, userTask, scan);
                        dialog.dismiss();
                    }
                })
                .setCancelable(false);
        safetyCardDialog.create().show();
    }

    /**
     * Submit stores the safety card as not placed correctly, with the typed comment, and continues
     * to the security check. The builder keeps its default cancelable setting, so pressing back
     * closes the dialog without continuing.
     */
    private void showCommentInputDialog(final Context context, final UserTask userTask, final int scan) {
        AlertDialog.Builder commentDialog = new AlertDialog.Builder(context);
        View alertDialogView = LayoutInflater.from(context).inflate(R.layout.safety_card_dialog_comment, null);
        final EditText commentEditText = (EditText) alertDialogView.findViewById(R.id.comment);
        commentDialog.setView(alertDialogView)
                .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Mission currentMission = GlobalMissionService.getInstance().getCurrentMission();
                        if (currentMission != null) {
                            currentMission.setSafetyCardPlacedCorrectly(false);
                            currentMission.setSafetyCardComment(commentEditText.getText().toString());
                        }
                        dialog.dismiss();
                        checkForSecurityTasksAndCompleteMission(context, userTask, scan);
                    }
                });
        commentDialog.create().show();
    }

    /**
     * The last task completes directly when no member lacks the security search, or when the only
     * such member has the current user's id. Otherwise the last-task dialog closes and the
     * security-search confirmation appears.
     */
    private void checkForSecurityTasksAndCompleteMission(final Context context, final UserTask userTask, final int scan) {
        ArrayList<TeamMissionMember> membersWithSecurityNotComplete = PauseCompleteMissionUtil.usersWithSecuritySearchNotCompleted(getContext(), mission, true);
        if (membersWithSecurityNotComplete == null) {
            completeLastTask(context, userTask, scan);
        } else if (membersWithSecurityNotComplete.size() == 1 && membersWithSecurityNotComplete.get(0).getId() == PreferencesHelper.getUserId(context)) {
            completeLastTask(context, userTask, scan);
        } else {
            showDialogForSecuritySearch(membersWithSecurityNotComplete, userTask, scan);
            lastTaskUnlockDialog.dismiss();
        }
    }
}
