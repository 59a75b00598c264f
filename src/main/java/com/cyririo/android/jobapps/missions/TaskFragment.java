/*
 * Shows one mission task: a diagram of the airplane with the task's locations, the task icon and
 * name, and a countdown whose state follows the task status. onCreate finds the tail number and
 * builds an AirplaneType with one area, "A", parsed from the task's locations. onCreateView then
 * binds the views and creates the diagram controller. Refreshes asked for while the controller
 * does not exist yet are queued and replayed when it is created. The diagram is also refreshed on
 * resume and when EventBus reports a successful diagram load. onResume applies the status to the
 * timer, the flashing and the click listener.
 */
package com.cyririo.android.jobapps.missions;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.airplane.AirplaneDataHandler;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.missions.model.AirplaneTailNumber;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.util.Log;
import com.cyririo.android.views.AirplaneSimpleView;
import com.cyririo.android.views.AirplaneType;
import com.cyririo.android.views.controller.AirplaneSimpleViewController;

import de.greenrobot.event.EventBus;

public class TaskFragment extends AbstractTaskFragment {
    private final static String TAG = TaskFragment.class.getCanonicalName();
    private AirplaneSimpleView airplane;
    private AirplaneType airplaneType;
    /**
     * Set when the fragment becomes visible before onCreateView has created the controller.
     * Cleared once a queued or counter-reset refresh has run.
     */
    private boolean airplaneRefreshQueued;
    private AirplaneSimpleViewController airplaneController;
    private String airplaneDiagramUrl;
    /**
     * Stays 0, and the diagram URL stays null, when no tail number is found; AirplaneType then
     * receives these defaults.
     */
    private int airplaneTailNumberId;
    private TaskIdView taskIdView;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps onEventMainThread receiving events
        // while the view is destroyed and rebuilt.
        EventBus.getDefault().register(this);
        AirplaneTailNumber tailNumber = null;
        // The airplane configuration's tail number wins. The flight's tail number is used only
        // when the configuration or its tail number is null.
        if (mission != null && mission.getAirplaneConfiguration() != null && mission.getAirplaneConfiguration().getTailNumber() != null){
            tailNumber = mission.getAirplaneConfiguration().getTailNumber();
        }
        else if (mission != null && mission.getFlight() != null && mission.getFlight().getAirplaneTailNumber() != null){
            tailNumber = mission.getFlight().getAirplaneTailNumber();
        }
        if (tailNumber != null) {
            airplaneTailNumberId = tailNumber.getId();
            airplaneDiagramUrl = tailNumber.getDiagramUrl();
        }
        Log.i(TAG, "I'm recreating the fragment " + this + "with status " + status);
        airplaneType = new AirplaneType();
        airplaneType.setTailNumberId(airplaneTailNumberId);
        airplaneType.setDiagramUrl(airplaneDiagramUrl);
        if (task != null) {
            // The area is named "A" to match setActiveAreaName("A") in onCreateView.
            airplaneType.getAreas().add(AirplaneDataHandler.parseTaskLocations(task.getLocations(),"A"));
        } else {
            CyririoErrorHelper.logException(TAG,new Throwable("Task is null and mission id is " + (mission != null ? mission.getId() : "not a valid mission")));
            getActivity().finish();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        layout = super.onCreateView(inflater, container, savedInstanceState);
        // When the task is null, the views below are never set up and airplaneController stays
        // null, so every refresh path skips its work.
        if (task == null) {
            CyririoErrorHelper.logException("TaskNull", new Exception("Task is null"));
            getActivity().finish();
        }
        // The task id view is looked up even when the task is null, so initTimer and initListeners
        // still have a view to work on.
        taskIdView = (com.cyririo.android.jobapps.missions.TaskIdView) layout.findViewById(R.id.taskIdIcon);
        if (task != null) {
            taskIdView.setTaskIcon(task.getIconBlack());
            String taskName = task.getName();
            StringBuilder taskNameBuilder = new StringBuilder(taskName);
            taskIdView.setTaskName(taskNameBuilder.toString());
            airplane = (AirplaneSimpleView) layout.findViewById(R.id.airplaneView);
            airplane.setAirplaneType(airplaneType);
            airplane.setActiveAreaName("A");
            // The task's direction number is used as an index into the declaration order of
            // UserTask.TaskDirection. A value outside that range throws
            // ArrayIndexOutOfBoundsException.
            airplane.setTaskDirection(UserTask.TaskDirection.values()[task.getTaskDirection()]);
            // Three flag bitmaps: green for the start, red for the finish, and a combined one for
            // a location that is both.
            airplane.getAirplaneSurface().setStartFlag(BitmapFactory.decodeResource(getResources(),
                    R.drawable.green_flag));
            airplane.getAirplaneSurface().setFinishFlag(BitmapFactory.decodeResource(getResources(),
                    R.drawable.red_flag));
            airplane.getAirplaneSurface().setStartFinishFlag(BitmapFactory.decodeResource(getResources(),
                    R.drawable.green_red_flag));
            airplaneController = new AirplaneSimpleViewController(airplane);
            airplaneController.refreshAirplaneMap(getActivity());
            // Runs again a refresh that setUserVisibleHint asked for before the controller
            // existed, then clears the flag.
            refreshAirplaneIfQueued();
        }
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The visibility hint can arrive before onCreateView, while the controller is still null;
        // the refresh is then queued instead.
        if (isVisibleToUser) {
            if (airplaneController != null) {
                airplaneController.refreshAirplaneMap(getActivity());
            } else {
                queueAirplaneRefresh();
            }
        }
    }

    private void queueAirplaneRefresh() {
        airplaneRefreshQueued = true;
    }

    private void refreshAirplaneIfQueued() {
        if (airplaneRefreshQueued && airplaneController!=null) {
            airplaneController.refreshAirplaneMap(getActivity());
            airplaneRefreshQueued = false;
        }
    }

    /**
     * Unlike the other refresh paths, this one resets the controller's counter first and drops any
     * queued request. It does nothing before the view has been created.
     */
    public void refreshAirplaneMap() {
        if (airplaneController!=null) {
            airplaneController.resetCounterAndRefreshAirplaneMap(getActivity());
            airplaneRefreshQueued = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (airplaneController!=null) {
            airplaneController.refreshAirplaneMap(getActivity());
        }
        initTaskStatus();
    }

    /**
     * Frees the view's memory and destroys the controller. Both fields keep their references after
     * this call.
     */
    public void activityStopped() {
        if (airplane != null) {
            airplane.clearMemory();
        }
        if (airplaneController!=null) {
            airplaneController.destroy();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.mission_task_diagram_layout;
    }


    /**
     * A mission status of COMPLETED or AUDITED overrides the task status to "Completed", and then
     * each status branch sets up the timer views. A status that matches no branch leaves the views
     * unchanged.
     */
    private void initTimer(){
        if (pulsingBackground != null) {
            pulsingBackground.setVisibility(View.INVISIBLE);
        }
        if (missionStatus != null && (missionStatus.equalsIgnoreCase( MissionStatus.COMPLETED ) || missionStatus.equalsIgnoreCase( MissionStatus.AUDITED ))) {
            status = "Completed";
        }
        // A view that is not the lead's always shows "--". The lead's view shows "--" only when
        // the mission requires tasks in order and this is not the first task (index 0); otherwise
        // the text is left as it was. The tick chain is stopped.
        if (status.equalsIgnoreCase( "Assigned" )) {
            if (!isLeadView) {
                timerTextView.setText("--");
            } else {
                if (!mission.allowCompleteTaskNonSequential() && taskIndex != 0){
                    timerTextView.setText("--");
                }
            }
            timerTextView.setTextColor(ContextCompat.getColor(CyriRioApplication.getInstance().getApplicationContext(), R.color.black));
            timerHandler.removeCallbacks( timerTaskRunnable );
            Log.i(TAG, "I've set allotted time, task not started");
        }
        // Shows the remaining time at once, then restarts a single tick chain. Flashing starts
        // only for the active user.
        if (status.equalsIgnoreCase( "Started" )) {
            timerTextView.setText( getMissionTimeString( getRemainingTime() ) );
            timerHandler.removeCallbacks( timerTaskRunnable );
            timerHandler.post( timerTaskRunnable );
            if (activeUser) {
                taskIdView.startFlashing();
            }
            pulsingBackground.setVisibility(View.VISIBLE);
            Log.i(TAG, "I've set remaining time, task started. Remaining minutes: " + timerTextView.getText());
        }
        if (status.equalsIgnoreCase( "Paused" ) ) {
            handlePauseStatus();
         }
        // Stops the flashing and hides the timer text.
        if (status.equalsIgnoreCase( "Completed" )) {
            taskIdView.stopFlashing();
            timerTextView.setText( "--"  );
            timerTextView.setVisibility(View.INVISIBLE);
            Log.i(TAG, "I've set remaining time, task already completed. Remaining minutes: " + timerTextView.getText());
        }
    }
    /**
     * Missions that allow tasks in any order show this task's own remaining time, rounded; other
     * missions show the mission's remaining time. Ticking stops, so the shown value stays fixed.
     */
    private void handlePauseStatus(){
        taskIdView.stopFlashing();
        if (mission.allowCompleteTaskNonSequential()) {
            timerTextView.setText(getMissionTimeString(Math.round(
                            mission.getTaskRemainingTime(task))));
        } else {
            timerTextView.setText(getMissionTimeString(mission.getRemainingTime()));
        }
        timerHandler.removeCallbacks( timerTaskRunnable );
    }

    @Override
    protected void initTaskStatus(){
        initTimer();
        initListeners();
        super.initTaskStatus();
    }

    private void initListeners(){
        Log.i(TAG, "Init listeners, status=" + status);
        // Only Started and Paused count as working. For the active user, a tap on the task id
        // completes the task; in every other case the listener is set to null, so one left from an
        // earlier status is removed.
        final boolean working = "Started".equalsIgnoreCase( status )
                || "Paused".equalsIgnoreCase( status );
        if (working && activeUser) {
            taskIdView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    completeTask();
                }
            });
        } else {
            taskIdView.setOnClickListener(null);
        }

    }

    /**
     * EventBus delivers this on the main thread. Failed loads are ignored.
     */
    public void onEventMainThread(AirplaneSimpleViewController.DiagramLoadEvent event){
        if (event.success) {
            if (airplaneController!=null) {
                airplaneController.refreshAirplaneMap(getActivity());
            }
        }
    }

}
