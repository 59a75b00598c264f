/*
 * Drives the screen of one mission task. onCreate resolves the current mission from
 * GlobalMissionService and the task from TasksDatabaseAccess by id, onCreateView inflates the
 * subclass layout and binds views, and onResume decides whether an unstarted task should now be
 * marked started. Status changes go through updateTaskStatus, which reloads the task, mirrors it
 * into the mission, refreshes the checkmark and paused warning, and saves it. A Handler-posted
 * runnable redraws the timer every second, while a CountDownTimer waits for a non-sequential
 * task's planned start. Task-date notifications arriving in onEvent reload the screen.
 */
package com.cyririo.android.jobapps.missions;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.database.TasksDatabaseAccess;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.TaskBackgroundColorUtil;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.missions.view.BarcodeActivity;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractTaskFragment extends NotifiedFragment
{
    private static final String TAG = AbstractTaskFragment.class.getCanonicalName();

    /**
     * Argument keys: TASK_ORDER holds the task's position in the mission's task list,
     * EXTRA_USER_TASK_ID its database id (also used as the saved-state key), and ACTIVE_USER and
     * LEAD_AGENT_VIEW hold boolean flags.
     */
    public static final String TASK_ORDER = "TaskOrder";
    public static final String TASKS_SIZE = "TaskSize";
    public static final String EXTRA_USER_TASK_ID = "userTask";
    public static final String ACTIVE_USER = "activeUser";
    public static final String LEAD_AGENT_VIEW ="leadView";

    protected View layout;
    @InjectView(R.id.taskTimerText) TextView timerTextView;
    @InjectView(R.id.completedTaskCheck) ImageView completedCheckmark;
    @InjectView(R.id.taskResourcesIcon) ImageView taskResourcesIcon;
    @InjectView(R.id.pulsingBackground) @Optional PulsingImage pulsingBackground;
    @InjectView(R.id.missionPausedWarning) TextView warningLayout;

    /**
     * Fires once at a non-sequential task's planned start; it is cancelled before each reschedule,
     * so at most one is pending.
     */
    private CountDownTimer startTaskTimer;

    /**
     * Starts as "Assigned" and is overwritten with the task's status once the task loads;
     * initTaskStatus renders from this field rather than from the task directly.
     */
    protected String status = "Assigned";
    /**
     * Snapshot of the mission status taken in onCreate; onResume refreshes mission but not this
     * field.
     */
    protected String missionStatus = null;
    protected Boolean activeUser = true;
    /**
     * In lead view the fragment only displays times: it never marks an unstarted task as started
     * and does not save the task on pause.
     */
    boolean isLeadView;
    protected UserTask task;
    protected Mission mission;
    /**
     * Kept across recreation through onSaveInstanceState, so every reload in onResume,
     * updateTaskStatus and refreshTaskScreen fetches the same task.
     */
    protected int taskId;
    /**
     * Position in mission.getTasks(); in sequential missions index 0 starts with the mission, and
     * any other index starts at the end date of the task at taskIndex - 1.
     */
    protected int taskIndex;
    protected Handler timerHandler;
    /**
     * Held in a field so removeCallbacks targets the current instance; a running instance reposts
     * whatever this field holds, so replacing it in initCountDownTimer hands the ticking over to
     * the new runnable.
     */
    protected Runnable timerTaskRunnable;
    protected TaskBackgroundColorUtil taskBackgroundColorUtil;

    public abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without an unfinished current mission there is nothing to show, so the activity closes;
        // returning early leaves task, timerHandler and the runnable null, which the null checks
        // in onCreateView, onActivityCreated and release cover.
        if (GlobalMissionService.getInstance().isFinished() || GlobalMissionService.getInstance().getCurrentMission() == null)
        {
            getActivity().finish();
            return;
        }

        mission = GlobalMissionService.getInstance().getCurrentMission();
        missionStatus = mission.getStatus();

        // With no arguments the task stays null, and onCreateView then inflates the layout without
        // binding it.
        Bundle args = this.getArguments() != null ? this.getArguments() : null;
        if (args != null)
        {
            taskIndex = args.getInt(TASK_ORDER);
            if(args.containsKey(EXTRA_USER_TASK_ID))
            {
                taskId = args.getInt(EXTRA_USER_TASK_ID);
            }
            else
            {
                // Falls back to the id stored by onSaveInstanceState when the arguments lack it.
                taskId = savedInstanceState.getInt(EXTRA_USER_TASK_ID);
            }
            task = TasksDatabaseAccess.getInstance().getUserTaskFromDb(taskId);
            // handleTaskNotFound logs the problem and finishes the activity; returning here also
            // skips creating the handler and the runnable.
            if (task == null) {
                handleTaskNotFound();
                return;
            }
            status = task.getStatus();

            if (args.containsKey(ACTIVE_USER))
            {
                activeUser = args.getBoolean(ACTIVE_USER);
            }
            // A missing key reads as false, so without it the fragment shows the agent's own view.
            isLeadView = args.getBoolean(LEAD_AGENT_VIEW);
        }
        timerHandler = new Handler();
        taskBackgroundColorUtil = new TaskBackgroundColorUtil();

        // Only builds the runnable; it ticks once something posts it to timerHandler.
        initCountDownTimer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt(EXTRA_USER_TASK_ID, taskId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated even when the task is missing, so the fragment still returns a view while the
        // activity finishes.
        layout = inflater.inflate(getLayoutId(), container, false);

        if (task == null) {
            return layout;
        }

        // Binding has to happen before any annotated field is used; because of the early return
        // above, those fields stay null when there is no task.
        ButterKnife.inject(this, layout);

        if (pulsingBackground != null)
        {
            // The first colour is the task's computed background and the second its starting
            // background, both from TaskBackgroundColorUtil.
            pulsingBackground.setColors(taskBackgroundColorUtil.calculateBackgroundColor(task), taskBackgroundColorUtil.calculateStartingBackgroundColor(task));
        }

        taskResourcesIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                taskResourcesClicked();
            }
        });
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (task == null)
        {
            return;
        }
        status = task.getStatus();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The mission reference is refreshed only while one is current; otherwise the previous one
        // is kept.
        if(GlobalMissionService.getInstance().getCurrentMission() != null) {
            mission = GlobalMissionService.getInstance().getCurrentMission();

        }

        if(!GlobalMissionService.getInstance().isFinished())
        {
            // Reloaded on every resume so changes saved while paused are picked up; skipped once
            // the mission has finished.
            this.task = TasksDatabaseAccess.getInstance().getUserTaskFromDb(taskId);
        }

        // Registers for team configuration changes, which reach onEvent.
        registerNotification(ActivityType.TeamMissionConfigurationChange, false);
        if (task == null)
        {
            handleTaskNotFound();
            return;
        }

        // Here overdue styling is applied only for non-sequential missions; the running timer
        // applies it for any mission once the remaining time reaches zero.
        if (task.isPlannedEndDatePassed() && mission.allowCompleteTaskNonSequential()) {
            setOverdueDisplay();
        }

        // A task with a start date is already running, so only unstarted tasks go on to the start
        // handling below.
        if(task.getStartDate() != null)
        {
            return;
        }

        // The task has not started yet: the lead view only shows the time, otherwise handle its start
        if (isLeadView)
        {
            timerTextView.setText(getMissionTimeString(getRemainingTime()));
        }
        else
        {
            handleTasksStartTime();
        }
    }

    /**
     * Called wherever the task id resolves to no stored task: logs a RuntimeException and closes
     * the host activity.
     */
    protected void handleTaskNotFound()
    {
        CyririoErrorHelper.logException(AbstractTaskFragment.class.getName(), new RuntimeException("InvalidTaskId - task is null"));
        getActivity().finish();
    }

    /**
     * Starts a timer that marks the task as started once its planned start date is reached.
     */
    private void startTimerForNonStartedTasks()
    {
        cancelStartTaskTimer();
        // The delay is the planned start in milliseconds minus the adjusted current time; a start
        // 90 s away gives 90000 ms, and a delay of zero or less makes CountDownTimer call onFinish
        // right away. The 1000 ms tick has no effect because onTick is empty.
        startTaskTimer = new CountDownTimer(JsonDateHelper.toMillis(task.getPlannedStartDate()) - (JsonDateHelper.adjustDate(new Date()).getTime()), 1000)
        {
            @Override
            public void onTick(long l)
            {
            }

            @Override
            public void onFinish()
            {
                if (task == null)
                {
                    return;
                }
                // Re-checked when the timer fires, since the task may have been started or
                // rescheduled in the meantime; it is started only if the planned start has really
                // passed and it is not already both "Started" and dated.
                if ((!task.statusIn("Started") || task.getStartDate() == null) && task.isPlannedStartDatePassed())
                {
                    task.setNonSequentialTaskAsStarted(mission.getStartDate(), mission.getAllottedTime());
                    task.setStatus("Started");
                    updateTaskStatus(task.getStatus());
                }
            }
        };
        startTaskTimer.start();
    }

    /**
     * Called from onEvent when the planned task dates change.
     */
    public void refreshTaskScreen()
    {
        // reload the task from the db
        task = TasksDatabaseAccess.getInstance().getUserTaskFromDb(taskId);

        // If the task has no start date, stop its timer and update its status.
        if (task.getStartDate() == null)
        {
            release();
            updateTaskStatus(task.getStatus());
        }
        // Start handling then runs again with the new dates, which may reschedule the start
        // countdown.
        handleTasksStartTime();
    }

    /**
     * Chooses how an unstarted task begins, depending on whether the mission lets tasks be
     * completed out of order.
     */
    private void handleTasksStartTime()
    {
        // Update task as started if it is supposed to have started.
        if (mission.allowCompleteTaskNonSequential())
        {
            if (task.isPlannedStartDatePassed())
            {
                task.setNonSequentialTaskAsStarted(mission.getStartDate(), mission.getAllottedTime());
                updateTaskStatus(task.getStatus());
                // Rebuilds the runnable once the task has started.
                initCountDownTimer();
            }
            else if (task.getPlannedStartDate() != null)
            {
                // Not yet due, so wait for the planned start; a task with no planned start date
                // gets no countdown.
                startTimerForNonStartedTasks();
            }
        }
        else
        {
            if (taskIndex == 0)
            {
                // The first task of a sequential mission starts when the mission starts.
                task.setSequentialTaskAsStarted(mission.getStartDate());
            }
            else
            {
                UserTask previousTask = null;
                if (mission.getTasks().get(taskIndex - 1) != null)
                {
                    previousTask = mission.getTasks().get(taskIndex - 1);
                }

                String previousTaskEndDate = previousTask != null ? previousTask.getEndDate() : null;

                // If the previous task has not ended, this task gets no start date, but its status
                // is still written below.
                if (previousTaskEndDate != null)
                {
                    task.setSequentialTaskAsStarted(previousTaskEndDate);
                }
            }
            // Runs in every sequential case and persists the status even when no start date was
            // set.
            updateTaskStatus(task.getStatus());
        }
    }


    /**
     * Reports completion, with a None scan result, to the nearest TaskFragmentListener: the parent
     * fragment when nested, otherwise the activity. The cast throws ClassCastException if that
     * host does not implement the interface.
     */
    protected void completeTask()
    {
        if (getParentFragment() == null)
        {
            TaskFragmentListener listener = (TaskFragmentListener) getActivity();
            listener.onTaskCompletedIconClicked(task, BarcodeActivity.ScanResult.None.ordinal());
        }
        else
        {
            TaskFragmentListener listener = (TaskFragmentListener) getParentFragment();
            listener.onTaskCompletedIconClicked(task, BarcodeActivity.ScanResult.None.ordinal());
        }
    }

    /**
     * Uses the same host lookup as completeTask, for the resources icon click wired in
     * onCreateView.
     */
    protected void taskResourcesClicked()
    {
        if (getParentFragment() == null)
        {
            TaskFragmentListener listener = (TaskFragmentListener) getActivity();
            listener.onTaskResourcesIconClicked(task);
        }
        else
        {
            TaskFragmentListener listener = (TaskFragmentListener) getParentFragment();
            listener.onTaskResourcesIconClicked(task);
        }
    }

    public void initCountDownTimer()
    {

        timerTaskRunnable = new Runnable()
		{
            @Override
            public void run()
            {
                // Once the mission is finished nothing is reposted, so the loop stops for good.
                if(GlobalMissionService.getInstance().isFinished()) return;

                // Reposting before the update keeps the loop alive while the task still has no
                // start date, so the timer appears as soon as one is set.
                timerHandler.postDelayed(timerTaskRunnable, 1000);
                if (task != null && task.getStartDate() != null)
                {
                    int timeLeft = getRemainingTime();
                    timerTextView.setText(getMissionTimeString(timeLeft));

                    // Only some layouts include a per-task remaining-time view; its text turns red
                    // once the task's own remaining time is zero or less.
                    if(layout.findViewById(R.id.task_remaining_time) != null)
                    {
                        String taskRemainingTimeString = getMissionTimeString(Math.round(mission.getTaskRemainingTime(task)));
                        ((TextView) layout.findViewById(R.id.task_remaining_time)).setText(taskRemainingTimeString);

                        if (mission.getTaskRemainingTime(task) <= 0)
                            ((TextView) layout.findViewById(R.id.task_remaining_time)).setTextColor(ContextCompat.getColor(CyriRioApplication.getInstance().getApplicationContext(), R.color.cyririoRed));
                        else
                            ((TextView) layout.findViewById(R.id.task_remaining_time)).setTextColor(ContextCompat.getColor(CyriRioApplication.getInstance().getApplicationContext(), R.color.black));
                    }
                    // Switches to the overdue display when getRemainingTime reaches zero, and
                    // repeats this every second while the task stays overdue.
                    if (timeLeft <= 0)
                    {
                        setOverdueDisplay();
                    }
                    // Recomputed every tick, since both colours are derived from the task.
                    if (pulsingBackground != null)
                    {
                        pulsingBackground.setColors(taskBackgroundColorUtil.calculateBackgroundColor(task), taskBackgroundColorUtil.calculateStartingBackgroundColor(task));
                    }
                }
            }
        };
    }

    /**
     * Non-sequential missions count down per task, using the mission's rounded remaining time for
     * this task; sequential missions use the mission-wide remaining time.
     */
    protected int getRemainingTime()
    {
        return mission.allowCompleteTaskNonSequential() ? Math.round(mission.getTaskRemainingTime(task)) : mission.getRemainingTime();
    }

    /**
     * When the layout has a stop-watch view, a call made while it is hidden colours the timer with
     * the alarm-clock colour and shows the view, and calls made while it is visible set black.
     * Layouts without that view just turn the timer red.
     */
    private void setOverdueDisplay()
    {
        if(layout.findViewById(R.id.stopWatch) != null && layout.findViewById(R.id.stopWatch).getVisibility() != View.VISIBLE) {
            timerTextView.setTextColor(ContextCompat.getColor(CyriRioApplication.getInstance().getApplicationContext(), R.color.alarm_clock));
            layout.findViewById(R.id.stopWatch).setVisibility(View.VISIBLE);
        }
        else if(layout.findViewById(R.id.stopWatch) == null){
            timerTextView.setTextColor(ContextCompat.getColor(CyriRioApplication.getInstance().getApplicationContext(), R.color.cyririoRed));
        }
        else
            timerTextView.setTextColor(ContextCompat.getColor(CyriRioApplication.getInstance().getApplicationContext(), R.color.black));
    }

    /**
     * Stops the per-second updates by removing the posted runnable; it needs timerHandler, which
     * onCreate creates.
     */
    public void stopTimer()
    {
        timerHandler.removeCallbacks(timerTaskRunnable);
    }

    /**
     * Formats seconds as HH:MM:SS above one hour and as MM:SS otherwise, padding each part to two
     * digits. For example, 3725 gives "01:02:05", 75 gives "01:15", and exactly 3600 takes the
     * second branch and gives "60:00".
     */
    public static String getMissionTimeString(int totalSeconds)
    {
        String missionTimeString;

        if(totalSeconds > 3600)
        {
            int hours = totalSeconds / 3600;
            missionTimeString = (hours>9?"":"0") + hours + ":";

            int remainderSeconds = totalSeconds % 3600;

            int minutes = remainderSeconds / 60;
            missionTimeString += (minutes>9?"":"0") + minutes + ":";

            int secondsLeft = remainderSeconds % 60;
            missionTimeString += (secondsLeft>9?"":"0") + secondsLeft;

        }else if(totalSeconds >= 0) {
            int minutes = totalSeconds / 60;
            missionTimeString = (minutes>9?"":"0") + minutes + ":";

            int secondsLeft = totalSeconds % 60;
            missionTimeString += (secondsLeft>9?"":"0") + secondsLeft;
        }
        else
        {
            // Negative values format their absolute value behind a minus sign, so -75 gives
            // "-01:15".
            String positiveTime = getMissionTimeString(Math.abs(totalSeconds));
            missionTimeString = "-" + positiveTime;
        }

        return missionTimeString;
    }

    protected void initTaskStatus()
    {
        // Returns when the fragment is not attached, because the paused check needs the activity.
        if(!isAdded()) return;
        if(status.equalsIgnoreCase("Completed"))
        {
            // A completed status shows an X instead of a check when the mission has finished but
            // the stored task itself is not marked completed.
            if(MissionStatus.COMPLETED.equalsIgnoreCase(missionStatus) && !"Completed".equalsIgnoreCase(task.getStatus()))
                completedCheckmark.setImageResource(R.drawable.incomplete_task_x);
            else
                completedCheckmark.setImageResource(R.drawable.completed_task_check);

            completedCheckmark.setVisibility(View.VISIBLE);
        }else
            completedCheckmark.setVisibility(View.GONE);

        Log.d(TAG, "Init task status = " + status);

        // The paused warning appears only while the device is offline.
        if("Paused".equalsIgnoreCase(status) && !CheckNetworkConnectivity.checkNow(getActivity().getApplicationContext()) )
        {
            warningLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            warningLayout.setVisibility(View.GONE);
        }
    }

    public void updateTaskStatus(String status)
    {
        // When the mission has finished or the task is gone, posts a CriticalMissionError on the
        // default EventBus and changes nothing.
        if (GlobalMissionService.getInstance().isFinished() || task == null)
        {
            EventBus.getDefault().post(new MissionBaseActivity.CriticalMissionError("Null task in TaskFragment.updateTaskStatus, task id " + taskId));
            return;
        }

        // reload the task from the db
        task = TasksDatabaseAccess.getInstance().getUserTaskFromDb(taskId);
        Log.d(TAG, "Updating task "+task.getName() + " status: " + status + " task name " + task.getName() + " task start date " + task.getStartDate());
        // The given status is applied on top of the copy just reloaded from the database, and both
        // this field and the task get it.
        this.status = status;
        task.setStatus(status);

        // Copies the status and start date into the mission's own copy of the task, so
        // mission-level calculations see the change.
        if(mission != null && mission.getTaskById(taskId) != null){
            mission.getTaskById(taskId).setStatus(task.getStatus());
            mission.getTaskById(taskId).setStartDate(task.getStartDate());
        }

        initTaskStatus();
        // Saved after the views update, so the stored task carries the new status.
        TasksDatabaseAccess.getInstance().saveTaskInDb(task);
    }

    /**
     * Reads the array under PLANNED_MISSION_START_TIME in the notification metadata and returns
     * true at the first entry that belongs to the signed-in user and names a task of this mission.
     * Missing keys throw JSONException, which onEvent catches.
     */
    private boolean containsTaskId(ActivityNotification notification) throws JSONException
    {
        JSONArray plannedTasksForUserJson = notification.jsonData.getJSONObject(NotificationConstants.METADATA).getJSONArray(NotificationConstants.PLANNED_MISSION_START_TIME);

        for (int i = 0; i < plannedTasksForUserJson.length(); i++)
        {
            JSONObject jsonObject = plannedTasksForUserJson.getJSONObject(i);
            int jsonUserId = jsonObject.getInt(NotificationConstants.USER_ID);

            if (jsonUserId == PreferencesHelper.getUserId(getContext()))
            {
                JSONObject dateJsonObject = plannedTasksForUserJson.getJSONObject(i);
                int missionTaskId = dateJsonObject.getInt(NotificationConstants.TEAM_MISSION_TASK_ID);
                if(mission.containsTaskId(missionTaskId))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * EventBus delivers notifications here; only team configuration changes with the task-dates
     * subtype are acted on, and JSON errors are logged and dropped.
     */
    public void onEvent(ActivityNotification notification)
    {
        try
        {
            // subtype 32: planned dates of mission tasks changed
            if (notification.type == ActivityType.TeamMissionConfigurationChange && notification.jsonData.getInt(NotificationConstants.SUB_TYPE) == NotificationConstants.TASK_START_END_DATES_CHANGED)
            {
                if(containsTaskId(notification))
                {
                    refreshTaskScreen();
                }
            }
        }
        catch (JSONException ex)
        {
            CyririoErrorHelper.logException(ex);
        }
    }

    /**
     * The field is null until the first start countdown is scheduled.
     */
    private void cancelStartTaskTimer()
    {
        if (startTaskTimer != null)
        {
            startTaskTimer.cancel();
        }
    }

    /**
     * Saves the task unless in lead view and cancels the start countdown; the per-second runnable
     * is removed later, on view destruction, detach, destroy or stopTimer.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (!isLeadView) {
            TasksDatabaseAccess.getInstance().saveTaskInDb(task);
        }
        cancelStartTaskTimer();
    }

    /**
     * The handler null check covers an onCreate that returned before creating it.
     */
    private void release()
    {
        if (timerHandler != null)
        {
            timerHandler.removeCallbacks(timerTaskRunnable);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        release();
    }

    /**
     * Detach also cancels the start countdown, which onDestroyView and onDestroy leave alone.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        release();
        cancelStartTaskTimer();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        release();
    }
}
