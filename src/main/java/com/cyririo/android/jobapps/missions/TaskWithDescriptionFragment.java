/*
 * Shows a task's title, a scrollable description and a complete button. When the mission has more
 * than one task, it also shows the allotted time and a row of position dots. ButterKnife binds the
 * fields right after the superclass builds the layout. On each resume, initTimer, then
 * initListeners, then the superclass apply the task status: they set the timer text, whether the
 * button is enabled and its click handler. A missing task goes to handleTaskNotFound and no view
 * is returned.
 */
package com.cyririo.android.jobapps.missions;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.util.Log;
import com.cyririo.android.views.ResizableDrawableButton;

public class TaskWithDescriptionFragment extends AbstractTaskFragment {
    public static final String TAG = TaskWithDescriptionFragment.class.getCanonicalName();

    @InjectView(R.id.task_title)
    TextView taskTitle;

    @InjectView(R.id.task_description)
    TextView taskDescription;

    @InjectView(R.id.task_remaining_time)
    TextView taskRemainingTime;

    @InjectView(R.id.completeTask)
    ResizableDrawableButton completeTaskBtn;

    @InjectView(R.id.dotIndicatorLayout)
    LinearLayout bulletViewLayout;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        layout = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.inject(this, layout);
        if (task == null) {
            handleTaskNotFound();
            return null;
        }

        Bundle taskArgs = null;
        if(getArguments()!=null){
            taskArgs = getArguments();
        }


        taskTitle.setText(task.getName());
        taskTitle.setMovementMethod(new ScrollingMovementMethod());

        // Bundle.getInt returns 0 for a missing key, so an argument bundle without "TaskSize"
        // takes the else branch. For example, TaskSize 3 and TaskOrder 1 give three dots with the
        // second one selected.
        if (taskArgs != null && taskArgs.getInt("TaskSize") > 1) {
            int taskSize = taskArgs.getInt("TaskSize");
            int taskOrder = taskArgs.getInt("TaskOrder");
            // Shows the task's allotted time, not the time left.
            taskRemainingTime.setText(getMissionTimeString(task.getAllottedTime()));
            createBullets(taskSize, taskOrder);
        } else {
            taskRemainingTime.setVisibility(View.GONE);
            bulletViewLayout.setVisibility(View.GONE);
        }

        taskDescription.setText(task.getDescription());
        taskDescription.setMovementMethod(new ScrollingMovementMethod());

        // The button starts disabled on the lead's view when arguments exist. initTimer enables it
        // again on resume if the status is Started.
        if(taskArgs != null && isLeadView) {
            completeTaskBtn.setEnabled(false);
        }
        return layout;
    }
    @Override
    public void onResume() {
        super.onResume();
        initTaskStatus();
    }

    /**
     * Old dots are removed first, so rebuilding the view does not append duplicates.
     * currentTaskOrder is compared with the zero-based dot index, so an out-of-range order leaves
     * every dot unselected.
     */
    private void createBullets(int taskSize, int currentTaskOrder) {
        bulletViewLayout.removeAllViews();
        for (int i = 0; i < taskSize; i++) {
            ImageView bullet;
            if (i == currentTaskOrder) {
                bullet = createBullet(i, R.drawable.gray_selected_dot);
            } else {
                bullet = createBullet(i, R.drawable.gray_unselected_dot);
            }
            bulletViewLayout.addView(bullet);
        }
    }

    private ImageView createBullet(int bulletId, int imgResoruceId) {
        ImageView bullet = new ImageView(getActivity());
        bullet.setId(bulletId);
        bullet.setImageDrawable(getActivity().getResources().getDrawable(imgResoruceId));
        bullet.setPadding(5, 5, 5, 5);

        return bullet;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_task_description;
    }

    /**
     * Works like TaskFragment's timer set-up but also controls the complete button: the button is
     * enabled only in the Started branch.
     */
    private void initTimer() {
        if (missionStatus != null && (missionStatus.equalsIgnoreCase(MissionStatus.COMPLETED) || missionStatus.equalsIgnoreCase(MissionStatus.AUDITED))) {
            status = "Completed";
        }
        if (status.equalsIgnoreCase("Assigned")) {
            if (!isLeadView) {
                timerTextView.setText("--");
            } else {
                if (!mission.allowCompleteTaskNonSequential() && taskIndex != 0){
                    timerTextView.setText("--");
                }
            }
            timerTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            timerHandler.removeCallbacks( timerTaskRunnable );
            completeTaskBtn.setEnabled(false);
            Log.i(TAG, "I've set allotted time, task not started");
        }
        if (status.equalsIgnoreCase("Started")) {
            completeTaskBtn.setEnabled(true);
            timerTextView.setText( getMissionTimeString( getRemainingTime() ) );
            timerHandler.removeCallbacks( timerTaskRunnable );
            timerHandler.post( timerTaskRunnable );
            Log.i(TAG, "I've set remaining time, task started. Remaining minutes: " + timerTextView.getText());
        }
        if (status.equalsIgnoreCase("Paused")) {
            completeTaskBtn.setEnabled(false);
            // Paused shows getRemainingTime whether or not the mission allows tasks in any order,
            // then stops ticking so the value stays fixed.
            timerTextView.setText( getMissionTimeString( getRemainingTime() ) );
            timerHandler.removeCallbacks( timerTaskRunnable );
        }
        // A completed task hides the timer text, the allotted time and the stopwatch view, greys
        // out the title and description, and disables the button.
        if (status.equalsIgnoreCase("Completed")) {
            timerTextView.setText( "--"  );
            timerTextView.setVisibility(View.INVISIBLE);
            taskRemainingTime.setVisibility(View.INVISIBLE);
            layout.findViewById( R.id.stopWatch ).setVisibility( View.GONE  );
            setTitleAndDescriptionColor(R.color.gray_task_description);

            completeTaskBtn.setEnabled(false);
            Log.i(TAG, "I've set remaining time, task already completed. Remaining minutes: " + timerTextView.getText());
        }
    }

    private void setTitleAndDescriptionColor(int colorId) {
        taskDescription.setTextColor(ContextCompat.getColor(getContext(), colorId));
        taskTitle.setTextColor(ContextCompat.getColor(getContext(), colorId));
    }

    @Override
    protected void initTaskStatus(){
        initTimer();
        initListeners();
        super.initTaskStatus();
    }

    /**
     * Only Started and Paused count as working. The active user's button completes the task; in
     * every other case the listener is set to null, so one left from an earlier status is removed.
     */
    private void initListeners(){
        Log.i(TAG, "Init listeners, status=" + status);
        final boolean working = "Started".equalsIgnoreCase( status )
                || "Paused".equalsIgnoreCase( status );
        if (working && activeUser) {
            completeTaskBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    completeTask();
                }
            });
        } else {
            completeTaskBtn.setOnClickListener(null);
        }

    }

}
