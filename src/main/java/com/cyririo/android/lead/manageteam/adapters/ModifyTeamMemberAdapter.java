/*
 * Fills a ListView with a mission's team members. Each row shows the member's name and position, a
 * set of task icons, and one of four controls. Members whose position id equals TeamPosition.E's
 * ordinal get a star. In edit mode the others get a selection toggle, and outside it either a
 * spinning loader or an edit button. The edit and select click listeners come from outside and are
 * attached only when a row view is first inflated. Each button carries its row position as a tag,
 * so a listener can tell which row was tapped.
 */
package com.cyririo.android.lead.manageteam.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.jobapps.missions.model.TeamMissionMemberWithTasksSummary;
import com.cyririo.android.jobapps.missions.model.TeamMissionTaskSummary;
import com.cyririo.android.lead.manageteam.model.TeamPosition;
import com.cyririo.android.missions.model.MissionTaskIcon;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the team mates of a mission.
 */
public class ModifyTeamMemberAdapter extends BaseAdapter implements ListAdapter {
    /**
     * Changing this does not redraw anything; the caller has to call notifyDataSetChanged for rows
     * to switch mode.
     */
    private boolean editMode = false;
    private Context context;
    private List<TeamMissionMemberWithTasksSummary> members;
    // Task refs whose icons are shown for each member.
    private ArrayList<String> displayedTaskRefs;

    private View.OnClickListener editButtonClickListener;
    private View.OnClickListener selectButtonClickListener;
    private AdapterView.OnItemClickListener showTasksClickListener;

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public ModifyTeamMemberAdapter(Context context, List<TeamMissionMemberWithTasksSummary> members) {
        this.context = context;
        this.members = members;

        this.displayedTaskRefs = new ArrayList<>();
        this.displayedTaskRefs.add("T#11");
        this.displayedTaskRefs.add("T#12");
        this.displayedTaskRefs.add("T#13");
        this.displayedTaskRefs.add("T#19");
    }

    @Override
    public int getCount() {
        // members is not null-checked, so it must be set before the list asks for a count.
        return members.size();
    }

    @Override
    public Object getItem(int pos) {
        return members.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The id is the position, so it changes whenever the list changes.
        return pos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only new rows inflate the layout and attach listeners; recycled rows reuse the
        // ViewHolder stored in the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.team_mate_modify_list_item, null);
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.userName = (TextView) convertView.findViewById(R.id.nameText);
            viewHolder.positionName = (TextView) convertView.findViewById(R.id.positionText);
            viewHolder.editButton = (ImageView) convertView.findViewById(R.id.editButtonImage);
            viewHolder.taskIconsContainer = (LinearLayout) convertView.findViewById(R.id.taskIconContainer);
            viewHolder.loading = (ImageView) convertView.findViewById(R.id.switchLoadingAnimation);
            viewHolder.star = (ImageView) convertView.findViewById(R.id.switchLeadStar);

            // The listener is read at inflate time, so one set later never reaches rows already
            // created.
            viewHolder.editButton.setOnClickListener(getEditButtonClickListener());

            // Handle selection when in edit mode!
            viewHolder.select = (ImageView) convertView.findViewById(R.id.selectButton);
            viewHolder.select.setOnClickListener(getSelectButtonClickListener());

            convertView.setTag(viewHolder);
        }

        TeamMissionMemberWithTasksSummary summary = members.get(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.userName.setText(summary.getUser().getFullName());
        // Null, empty and the literal text "null" all leave the position label blank.
        if (summary.getDisplayPositionName() != null && summary.getDisplayPositionName().length() > 0 && !summary.getDisplayPositionName().equalsIgnoreCase("null")) {
            holder.positionName.setText(summary.getDisplayPositionName());
        } else holder.positionName.setText("");
        // The tags are refreshed on every bind so that a recycled row's buttons report their new
        // position.
        holder.editButton.setTag(position);
        holder.select.setTag(position);

        // Remove the icons before we continue.
        for (int i = 0; i < holder.taskIconsContainer.getChildCount(); i++) {
            BitmapCache.getPicassoInstance(parent.getContext()).cancelRequest((ImageView) holder.taskIconsContainer.getChildAt(i));
            ((ImageView) holder.taskIconsContainer.getChildAt(i)).setImageDrawable(null);
        }

        String amazonImagesUrl = PreferencesHelper.getAmazonImagesUrl(parent.getContext());
        int childIndex = 0;

        // The first two refs T#11/T#12 share one slot.
        // Meaning - if both exist only one slot is used. If only one of them exists that one is displayed.
        boolean taskUsed = false;
        int usedIndex = -1;
        // Slots fill left to right and refs not in the list take no slot. With three slots and
        // tasks T#11, T#19, T#12, T#11 takes slot 0, T#19 takes slot 1, and T#12 loads into slot
        // 0, replacing T#11's icon, so childIndex ends at 2.
        for (TeamMissionTaskSummary task : summary.getAssignedTasks()) {
            ImageView imageHolder = (ImageView) holder.taskIconsContainer.getChildAt(childIndex);
            String taskRefCode = MissionTaskIcon.getInstance().getTaskRefCode(task.getTaskTypeId());

            if (taskRefCode.equalsIgnoreCase(displayedTaskRefs.get(0)) // First two tasks that should be displayed as one.
                    || taskRefCode.equalsIgnoreCase(displayedTaskRefs.get(1))) {
                if (taskUsed) {
                    ImageView holderToUse = (ImageView) holder.taskIconsContainer.getChildAt(usedIndex);
                    Uri uri = BitmapCache.buildBitmapUri(amazonImagesUrl, task.getIconBlue());
                    BitmapCache.getPicassoInstance(parent.getContext()).load(uri).into(holderToUse);
                    continue;
                }
                usedIndex = childIndex;
                taskUsed = true;
            }

            if (!displayedTaskRefs.contains(taskRefCode)) {
                continue;
            }

            Uri uri = BitmapCache.buildBitmapUri(amazonImagesUrl, task.getIconBlue());
            BitmapCache.getPicassoInstance(parent.getContext()).load(uri).into(imageHolder);

            childIndex++;
            // Once every slot is used, later tasks are ignored.
            if (childIndex == holder.taskIconsContainer.getChildCount()) break;
        }

        // Reset here so only the edit-mode branch can show or enable the select toggle.
        holder.select.setVisibility(View.GONE);
        holder.select.setEnabled(false);

        // The star wins over edit mode and loading, so these members are never selectable or
        // editable.
        if (summary.getPositionId() == TeamPosition.E.ordinal()) {
            // Display a star.
            holder.star.setVisibility(View.VISIBLE);
            holder.editButton.setVisibility(View.INVISIBLE);
            holder.editButton.setEnabled(false);
            holder.loading.setVisibility(View.GONE);
            holder.loading.clearAnimation();
        } else if (editMode) {
            // Display check list item.
            holder.star.setVisibility(View.GONE);
            holder.editButton.setVisibility(View.INVISIBLE);
            holder.editButton.setEnabled(false);
            holder.loading.setVisibility(View.GONE);
            holder.loading.clearAnimation();

            holder.select.setVisibility(View.VISIBLE);
            holder.select.setSelected(summary.isSelected());
            holder.select.setEnabled(true);
        } else if (summary.isLoading()) {
            // Display the loading only.
            holder.star.setVisibility(View.GONE);
            holder.editButton.setVisibility(View.INVISIBLE);
            holder.editButton.setEnabled(false);
            holder.loading.setVisibility(View.VISIBLE);
            // The rotation is loaded and started anew on each bind of a loading row.
            Animation anim = AnimationUtils.loadAnimation(parent.getContext(), R.anim.rotation);
            holder.loading.startAnimation(anim);
        } else {
            // Display the edit button.
            holder.star.setVisibility(View.GONE);
            holder.editButton.setEnabled(true);
            holder.editButton.setVisibility(View.VISIBLE);
            holder.loading.setVisibility(View.GONE);
            holder.loading.clearAnimation();
        }

        return convertView;
    }

    public View.OnClickListener getEditButtonClickListener() {
        return editButtonClickListener;
    }

    public void setEditButtonClickListener(View.OnClickListener editButtonClickListener) {
        this.editButtonClickListener = editButtonClickListener;
    }

    public AdapterView.OnItemClickListener getShowTasksClickListener() {
        return showTasksClickListener;
    }

    public View.OnClickListener getSelectButtonClickListener() {
        return selectButtonClickListener;
    }

    public void setSelectButtonClickListener(View.OnClickListener selectButtonClickListener) {
        this.selectButtonClickListener = selectButtonClickListener;
    }

    public boolean getEditMode() {
        return this.editMode;
    }

    /**
     * Caches each row's child views so getView looks them up only once per inflated row.
     */
    private static class ViewHolder {
        TextView userName;
        TextView positionName;
        LinearLayout taskIconsContainer;
        ImageView loading;
        ImageView editButton;
        public ImageView select;
        public ImageView star;
    }
}
