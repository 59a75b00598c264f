/*
 * Shows a list of task processes, each with a header row and a container of its outcomes that is
 * either shown or hidden. Tapping a header flips that process's open flag and updates the
 * container, arrow and animation in place. Tapping an outcome hands its TaskOutcomeData to the
 * registered listener. The open flag lives on each TaskProcessData so getView redraws rows in the
 * right state, and a separate listener is told when the last process opens.
 */
package com.cyririo.android.resources.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;

import java.util.ArrayList;

public class TaskOutcomesAdapter extends BaseAdapter {

    /**
     * Length in milliseconds of the scale animation played when a process is opened or closed.
     */
    public static final int EXPAND_ANIMATION_TIME = 100;
    private ArrayList<TaskProcessData> processes;
    private OnOutcomeSelectedListener outcomeSelectedListener;
    private View.OnClickListener onLastItemExpandedListener;
    private View.OnClickListener nameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row position that getView stored on the header container.
            int index = (Integer) v.getTag();
            expandOrCollapse(v, index);
        }
    };
    private View.OnClickListener outcomeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the outcome object set on each outcome row in getView. With no listener
            // set, the tap is ignored.
            if (outcomeSelectedListener != null) {
                outcomeSelectedListener.onOutcomeSelected((TaskOutcomeData) v.getTag());
            }
        }
    };

    public TaskOutcomesAdapter(ArrayList<TaskProcessData> processes) {
        this.processes = processes;
    }

    protected void expandOrCollapse(View taskProcessName, int index) {
        // Guards against a position tag left over from a larger list: the message is logged and
        // nothing changes.
        if (index >= processes.size()) {
            CyririoErrorHelper.logMessage("OutcomesAdapter", "Index out of bounds");
            return;
        }
        TaskProcessData process = processes.get(index);
        if (process != null) {
            process.setOpen(!process.isOpen());
            // The last-item listener runs only when the final process opens, not when it closes,
            // and it receives the tapped header view.
            if (index == processes.size() - 1 && process.isOpen()) {
                if (onLastItemExpandedListener != null) {
                    onLastItemExpandedListener.onClick(taskProcessName);
                }
            }
            // The container and arrow are found through the header's parent, so in the row layout
            // they must sit under the same parent as the header container.
            ViewGroup outcomesContainer = (ViewGroup) ((View) taskProcessName.getParent()).findViewById(R.id.outcomesContainer);
            ImageView downArrow = (ImageView) ((View) taskProcessName.getParent()).findViewById(R.id.taskProcessItemIcon);
            outcomesContainer.setVisibility(process.isOpen() ? View.VISIBLE : View.GONE);
            downArrow.setImageResource(process.isOpen() ? R.drawable.outcome_up_arrow : R.drawable.outcome_down_arrow);
            // Scales the container vertically from 0 to full height while the width stays
            // unchanged.
            ScaleAnimation animation = new ScaleAnimation(1, 1, 0, 1);
            animation.setDuration(EXPAND_ANIMATION_TIME);
            outcomesContainer.startAnimation(animation);
        }
    }

    @Override
    public int getCount() {
        return processes.size();
    }

    @Override
    public Object getItem(int position) {
        return processes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return processes.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // A fresh row is inflated on every call and convertView is not reused, so the outcome
        // views added below always go onto a new, empty container.
        final View itemView = inflater.inflate(R.layout.task_process_list_item, null);
        final TaskProcessData process = processes.get(position);
        final ImageView downArrow = (ImageView) itemView.findViewById(R.id.taskProcessItemIcon);
        if (process.isOpen()) {
            downArrow.setImageResource(R.drawable.outcome_up_arrow);
        } else {
            downArrow.setImageResource(R.drawable.outcome_down_arrow);
        }
        LinearLayout taskProcessSubjectView = (LinearLayout) itemView.findViewById(R.id.taskProcessNameContainer);
        // Stores the position so nameClickListener can find which process to toggle.
        taskProcessSubjectView.setTag(position);

        TextView textView = (TextView) itemView.findViewById(R.id.taskProcessItemText);
        textView.setText(process.getName());
        textView.setTextColor(parent.getContext().getResources().getColor(R.color.cyririoBlue));

        //Add outcomes
        ViewGroup currentContainer = (ViewGroup) itemView.findViewById(R.id.outcomesContainer);
        // Each outcome reuses the process row layout with a right arrow, and a divider is added
        // before it. So n outcomes add 2n children, and the first child is a divider.
        for (TaskOutcomeData outcome : process.getOutcomes()) {
            View outcomeItem = inflater.inflate(R.layout.task_process_list_item, null);
            TextView outcomeLabel = (TextView) outcomeItem.findViewById(R.id.taskProcessItemText);
            outcomeLabel.setText(outcome.getName());
            outcomeLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.blue_right_arrow, 0);
            outcomeItem.setTag(outcome);
            outcomeItem.setOnClickListener(outcomeClickListener);
            //Add a separator
            currentContainer.addView(createDivider(parent.getContext()));
            currentContainer.addView(outcomeItem);
        }
        // Visibility comes from the stored open flag, which keeps rows consistent when the list
        // redraws.
        if (process.isOpen()) {
            currentContainer.setVisibility(View.VISIBLE);
        } else {
            currentContainer.setVisibility(View.GONE);
        }
        taskProcessSubjectView.setOnClickListener(nameClickListener);
        return itemView;
    }

    /**
     * Builds a full-width line whose height is the whitePanelBorderWidth dimension in pixels.
     */
    private ImageView createDivider(Context ctx) {
        ImageView ret = new ImageView(ctx);
        ret.setBackgroundColor(ctx.getResources().getColor(R.color.cyririoBorderGray));
        ret.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ctx.getResources().getDimensionPixelOffset(R.dimen.whitePanelBorderWidth)));
        return ret;
    }

    public void setOutcomeSelectedListener(OnOutcomeSelectedListener outcomeSelectedListener) {
        this.outcomeSelectedListener = outcomeSelectedListener;
    }

    public void setOnLastItemExpandedListener(View.OnClickListener onLastItemExpandedListener) {
        this.onLastItemExpandedListener = onLastItemExpandedListener;
    }

    public interface OnOutcomeSelectedListener {
        public void onOutcomeSelected(TaskOutcomeData outcome);
    }

}
