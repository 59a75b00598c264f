/*
 * Shows the lead one team member's tasks, one ViewPager page per task, with a dot indicator that
 * follows the selected page. onAttach keeps the host activity. onCreateView then calls initViews,
 * which fetches the current mission and the indicator, before initPageViewer builds the adapter
 * and before any page is added. Without a nested mission Bundle the screen shows the signed-in
 * user's own tasks. When a team-task-completed notification arrives from the member shown, the
 * current page's task is marked completed in the task database, and the next task is started and
 * scrolled to.
 */
package com.cyririo.android.jobapps.missions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.database.TasksDatabaseAccess;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.resources.DotPageIndicatorView;
import com.cyririo.android.resources.TasksActivity;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.resources.model.AirplaneSection;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.resources.model.TaskType;
import com.cyririo.android.resources.view.TaskProcessActivity;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class MissionLeadViewAgentTask extends NotifiedFragment implements TaskFragmentListener {

    private static final String TAG = MissionLeadViewAgentTask.class.getName();

    private ViewPager pager;
    private MissionTaskPageAdapter pageAdapter;
    /**
     * Becomes the activity title. It is taken from the arguments, or from the signed-in user's
     * full name when there is no mission Bundle.
     */
    private String teamMemberName;
    private DotPageIndicatorView dotIndicatorView;

    private MissionBaseActivity mActivity;
    private Mission mission;
    /**
     * Compared with the sender id of each incoming notification to decide whether the notification
     * concerns this screen.
     */
    private int teamMemberId;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // a MissionBaseActivity.
        mActivity = (MissionBaseActivity)activity;
    }

    /**
     * New instance
     * @param source the screen type
     * @param agentName the name of the agent
     * @param object the mission bundle
     * @return the new fragment
     */
    public static MissionLeadViewAgentTask getInstance(String source, String agentName, Bundle object) {
        // The agent id and the task id to open are not set here. The caller must put them inside
        // object, and a null object switches the screen to the user's own tasks.
        MissionLeadViewAgentTask fragment = new MissionLeadViewAgentTask();
        Bundle args = new Bundle();
        args.putString(MissionConstants.EXTRA_AGENT_NAME, agentName);
        args.putString(MissionConstants.TYPE, source);
        args.putBundle(MissionConstants.EXTRA_MISSION, object);
        fragment.setArguments(args);

        return fragment;
    }


    // -----------------------------------
    // LIFECYCLE METHODS
    // -----------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment system adds the returned view to the
        // container.
        View roomTasksView = inflater.inflate(R.layout.lead_mission_home_agent_view, container, false);

        // This order is required: initViews sets mission and dotIndicatorView, and the adapter
        // built in initPageViewer receives dotIndicatorView.
        initViews(roomTasksView);
        initPageViewer(roomTasksView);

        Bundle missionBundle = getArguments().getBundle(MissionConstants.EXTRA_MISSION);

        ArrayList<UserTask> tasks = new ArrayList<UserTask>();

        if (missionBundle != null) {
            // A missing id reads as 0. Tasks stay empty unless the mission has a member under that
            // id.
            teamMemberId = missionBundle.getInt(MissionConstants.EXTRA_AGENT_ID);
            if (mission.getTeamMembers() != null && mission.getTeamMembers().get(teamMemberId) != null) {
                tasks = mission.getTeamMembers().get(teamMemberId).getTasks();
            }
            teamMemberName = getArguments().getString(MissionConstants.EXTRA_AGENT_NAME);
        } else {
            // No mission Bundle means the user is viewing their own tasks, so the mission's task
            // list and the stored user id are used.
            tasks = mission.getTasks();
            teamMemberId = PreferencesHelper.getUserId(mActivity.getApplicationContext());
            teamMemberName = GlobalUserService.getInstance().getMe().getFullName();
        }


        mActivity.updateMissionHeader();

        int currentTask = 0;
        // The id of the task to open. It is 0 when there is no Bundle, and in that case only a
        // task whose id is 0 could match.
        int missionTaskToStart = missionBundle != null ? missionBundle.getInt(AbstractTaskFragment.EXTRA_USER_TASK_ID) : 0;
        for (int i = 0; i < tasks.size(); i++) {

            Bundle bundle = new Bundle();
            UserTask task = tasks.get(i);

            //display started tasks as paused while the mission is paused
            if (mission.statusIn(MissionStatus.PAUSED)) {
                if (task.statusIn("Started")) {
                    task.setStatus("Paused");
                }
            }
            // Each page receives only the task id and flags; the page looks up the task from this
            // id.
            bundle.putInt(AbstractTaskFragment.EXTRA_USER_TASK_ID, task.getId());

            // not the active user
            bundle.putBoolean("activeUser", false);

            // In description mode, each page gets its position and the total count, so the third
            // of five tasks gets TaskOrder 2 and TaskSize 5. Map mode uses the task's own order
            // instead. Any other mode adds no page.
            switch (Mission.TaskViewMode.obtainValue(mission.getTaskViewMode())) {

            case TASK_DESCRIPTION:
                bundle.putInt("TaskOrder", i);
                bundle.putInt("TaskSize", tasks.size());
                bundle.putBoolean("leadView", true);
                pageAdapter.addPage(TaskWithDescriptionFragment.class, bundle);
                dotIndicatorView.setVisibility(View.GONE);
                break;

            case WORK_OBJECT_MAP:
                bundle.putInt("TaskOrder", task.getTaskOrder());
                pageAdapter.addPage(TaskFragment.class, bundle);
                bundle.putBoolean("leadView", true);
                break;
                
            default:
                Log.w(TAG, "Illegal argument");
                break;
            }
            

            // Keeps the index of the last task whose id matches and whose status is Started or
            // Paused. For example, with ids 7, 9 and 12 and id 9 Paused, currentTask becomes 1;
            // with no match it stays 0.
            if ((task.statusIn("Started", "Paused") && missionTaskToStart == task.getId()))
                 currentTask = i;
        }

        // The indicator starts at dot 0. MissionTaskPageChangeListener moves it whenever the pager
        // reports a selected page.
        dotIndicatorView.setSelectedDot(0);
        pager.setCurrentItem(currentTask);

        TextView agentLeftMissio = (TextView)roomTasksView.findViewById(R.id.agentLeftMission);
        // The notice is hidden when no member is found under teamMemberId.
        if (mission.getTeamMembers() != null && mission.getTeamMembers().get(teamMemberId) != null
                && mission.getTeamMembers().get(teamMemberId).getMembershipStatus().equals(Mission.MembershipStatus.Left)) {
            agentLeftMissio.setVisibility(View.VISIBLE);
        } else {
            agentLeftMissio.setVisibility(View.GONE);
        }

        mActivity.setMissionTitle(teamMemberName);
        String pageType = getArguments().getString(MissionConstants.TYPE);
        if (pageType.equals(MissionConstants.AGENT_TASKS_VIEW_ONLY_SOURCE)) {
            mActivity.setFooterButonsForViewOnlyScreen();
        }
        return roomTasksView;
    }
    
    /**
     * Initializes the page viewer.
     */
    private void initPageViewer(View view) {
        pager = (ViewPager) view.findViewById(R.id.missionTaskPager);
        pager.addOnPageChangeListener(new MissionTaskPageChangeListener());
        // The adapter receives the indicator view, so initViews must already have set
        // dotIndicatorView.
        pageAdapter = new MissionTaskPageAdapter(this, dotIndicatorView);

        pager.setAdapter(pageAdapter);
        
    }

    private void initViews(View view) {

        // View.setPadding takes pixels, so the value 16 is 16 pixels, not 16 dp.
        mActivity.findViewById(R.id.missionsButton).setVisibility(View.VISIBLE);
        ((ImageView)mActivity.findViewById(R.id.missionsButton)).setPadding(MissionConstants.LEFT_PADDING_BACK_ICON, 0, 0, 0);
        mActivity.setLeftTitleButton(R.drawable.ic_arrow_back_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow acts as a click on the roster footer button.
                mActivity.footerRoster.performClick();
            }
        });

        // The mission is read once, when the view is created. Later handlers use this same
        // reference.
        mission = GlobalMissionService.getInstance().getCurrentMission();
        dotIndicatorView = (DotPageIndicatorView) view.findViewById(R.id.dotsHolder);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onCreateView, so pager and pageAdapter, which onNotification uses,
        // already exist when notifications are registered.
        super.onActivityCreated(savedInstanceState);
        
        //register for team mission task completion notifications
        registerNotification(ActivityType.TeamMissionTaskCompleted, false);
    }

    /**
     * Notification received.
     */
    @Override
    public void onNotification(ActivityNotification notification) {
        super.onNotification(notification);
        
        switch (notification.type) {
            case TeamMissionTaskCompleted: {
                int senderId = 0;
                try {
                    // If the JSON has no sender id, senderId stays 0. That still matches when
                    // teamMemberId is also 0, for example when no agent id was passed.
                    senderId = notification.jsonData.getInt(NotificationConstants.SENDER_ID);
                } catch (JSONException e) {
                    CyririoErrorHelper.logException(TAG, "No sender id in notification", e);
                }

                if (senderId == teamMemberId){
                    //mark it completed
                    int curPage = pager.getCurrentItem();
                    // The task on the current page is taken to be the one the member has just
                    // completed.
                    AbstractTaskFragment fragment = (AbstractTaskFragment) pageAdapter.getFragment(this, curPage);
                    fragment.updateTaskStatus("Completed");

                    MissionTaskPageAdapter.PageInfo pageInfo = pageAdapter.getPage(curPage);
                    UserTask userTask = TasksDatabaseAccess.getInstance().getUserTaskFromDb(pageInfo.getArguments().getInt(AbstractTaskFragment.EXTRA_USER_TASK_ID));

                    // The page holds only the task id; the task itself is read from and saved to
                    // the DB, where the page reads it back. Nothing is saved when no task has the id.
                    if (userTask != null) {
                        userTask.setStatus("Completed");
                        userTask.setEndDate(JsonDateHelper.parseDate(new Date()));
                    }
                    TasksDatabaseAccess.getInstance().saveTaskInDb(userTask);

                    // The page's entry is replaced with its unchanged arguments, so the page shows
                    // the status just saved.
                    pageAdapter.changePage(curPage, AbstractTaskFragment.class, pageInfo.getArguments());  

                    Log.d(TAG, "Marked agent task completed "+curPage);

                    //mark the next page as started
                    if (pageAdapter.getCount() > curPage + 1) {
                        fragment = (AbstractTaskFragment)pageAdapter.getFragment(this, curPage + 1);
                        pageInfo = pageAdapter.getPage(curPage + 1);
                        userTask = TasksDatabaseAccess.getInstance().getUserTaskFromDb(pageInfo.getArguments().getInt(AbstractTaskFragment.EXTRA_USER_TASK_ID));
                        // In sequential missions the next task starts now. Otherwise its start is
                        // derived from the mission's start date and allotted time.
                        if (userTask != null && mission.allowCompleteTaskNonSequential() == false) {
                            userTask.setSequentialTaskAsStarted(JsonDateHelper.parseDate(new Date()));
                        } else if (userTask != null) {
                            userTask.setNonSequentialTaskAsStarted(mission.getStartDate(), mission.getAllottedTime());
                        }
                        TasksDatabaseAccess.getInstance().saveTaskInDb(userTask);

                        pageAdapter.changePage(curPage + 1, AbstractTaskFragment.class, pageInfo.getArguments());  
                        pager.setCurrentItem(curPage + 1, true);

                        // This fragment was fetched before changePage was called and is updated
                        // after the pager has scrolled to it.
                        fragment.updateTaskStatus("Started");
                        Log.d(TAG, "Marked next agent task completed "+curPage);
                    } else {
                        Log.d(TAG, "The agent " + teamMemberName + " has completed all the tasks");
                    }
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public void onTaskResourcesIconClicked(UserTask taskId) {
        // Copies fields of the UserTask named taskId into new TaskType and AirplaneSection
        // objects, and mission fields into a new MissionType. It then passes them with the airline
        // and the configuration id to TaskProcessActivity.
        Airline airline = mission.getAirplaneConfiguration().getAirline();

        TaskType taskType = new TaskType();
        taskType.name = taskId.getName();
        taskType.setId(taskId.getTaskTypeId());
        taskType.setDescription(taskId.getDescription());
        taskType.setPhoto(taskId.getPhoto());

        AirplaneSection airplaneSection = new AirplaneSection();
        airplaneSection.name = taskId.getSectionName();
        airplaneSection.setId(taskId.getSectionId());

        MissionType missionType = new MissionType();
        missionType.name = mission.getMissionTypeFullName();
        missionType.setId(mission.getMissionType().getId());

        Intent intent = new Intent(mActivity, TaskProcessActivity.class);

        // With FLAG_ACTIVITY_CLEAR_TOP, if TaskProcessActivity is already in the task, the
        // activities above it are finished instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(TasksActivity.TASK_TYPE_KEY, taskType);
        intent.putExtra(TasksActivity.MISSION_TYPE_KEY, missionType);
        intent.putExtra(TasksActivity.AIRLINE_KEY, airline);
        intent.putExtra(TasksActivity.AIRPLANE_SECTION_KEY, airplaneSection);
        intent.putExtra(TasksActivity.AIRPLANE_CONFIG_ID, mission.getAirplaneConfiguration().getId());

        startActivity(intent);
        
    }

    /**
     * The lead's view does not react to the completed icon.
     */
    @Override
    public void onTaskCompletedIconClicked(UserTask task, int index) {
    }

    @Override
    public void onStop() {
        super.onStop();
        // The TaskFragment cast below is reached only in WORK_OBJECT_MAP mode, where onCreateView
        // adds its pages as TaskFragment.
        if (pageAdapter == null || Mission.TaskViewMode.obtainValue(mission.getTaskViewMode()) != Mission.TaskViewMode.WORK_OBJECT_MAP) {
            return;
        }

        for (int i=0; i< pageAdapter.getCount(); i++) {
            TaskFragment fragment = (TaskFragment)pageAdapter.getFragment(this, i);
            if (fragment != null) {
                fragment.activityStopped();
                // Only the first page that has a live fragment is told the activity stopped, after
                // which the loop ends.
                break;
            }
        }
    }

    /**
     * This class handles page changes.
     */
    private final class MissionTaskPageChangeListener implements ViewPager.OnPageChangeListener {


        @Override
        public void onPageScrollStateChanged(int page) {
        }

        @Override
        public void onPageScrolled(int page, float offset, int position) {
        }

        @Override
        public void onPageSelected(int page) {
            dotIndicatorView.setSelectedDot(page);
        }
    }
}
