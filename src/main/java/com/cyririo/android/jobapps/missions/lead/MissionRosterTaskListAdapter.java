/*
 * Turns a list of team-member task pairs into roster rows, one row per list entry in list order.
 * getView reuses row views through a ViewHolder kept in the view tag. It fills the connection
 * status and last-update line from the member first. Only when GlobalMissionService has a current
 * mission does it go on to fill the task icon, time or completion mark, name, divider and
 * background. The list is held by reference, so setTasks and remove change what getCount and
 * getView report; neither method calls notifyDataSetChanged.
 */
package com.cyririo.android.jobapps.missions.lead;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.lead.manageteam.model.TeamMissionMember;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.TeamMemberTask;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.DateTimeUtils;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MissionRosterTaskListAdapter extends BaseAdapter {
   private final Context context;
   /**
    * May be null, in which case getCount reports zero rows.
    */
   private List<TeamMemberTask> tasks;

   public MissionRosterTaskListAdapter(Context context, ArrayList<TeamMemberTask> tasks) {
      this.tasks = tasks;
      this.context = context;
   }

   @Override public int getCount() {
      return tasks == null ? 0 : tasks.size();
   }

   @Override public Object getItem(int position) {
      return tasks.get(position);
   }

   @Override public long getItemId(int position) {
      // The id is just the position, so after remove the same id points to a different entry.
      return position;
   }

   /**
    * Caches the row layout's child views so findViewById runs once per inflated row rather than on
    * every bind.
    */
   private static class ViewHolder {
      public TextView name, time, lastUpdated;
      public ImageView taskIcon, completeIcon, divider, status;

      public ViewHolder(View v) {
         name = (TextView) v.findViewById(R.id.agentInfoRowName);
         taskIcon = (ImageView) v.findViewById(R.id.agentInfoTaskType);
         completeIcon = (ImageView) v.findViewById(R.id.taskCompletedIcon);
         time = (TextView) v.findViewById(R.id.agentInfoRowTime);
         divider = (ImageView) v.findViewById(R.id.divider);
         status = (ImageView) v.findViewById(R.id.statusIndicator);
         lastUpdated = (TextView) v.findViewById(R.id.agentLastUpdated);
      }
   }

   @Override public View getView(int row, View convertView, ViewGroup parent) {
      ViewHolder holder;
      View v;

      if (convertView == null) {
         LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
         // attachToRoot is false because the ListView attaches the returned row itself; only
         // freshly inflated rows get a new holder, and recycled rows keep theirs.
         v = layoutInflater.inflate(R.layout.mission_agent_info_row, parent, false);
         v.setTag(new ViewHolder(v));

      } else {
         v = convertView;
      }

      holder = (ViewHolder) v.getTag();

      TeamMemberTask memberTask = tasks.get(row);
      UserTask ut = memberTask.getTask();
      TeamMissionMember teamMember = memberTask.getTeamMember();

      // These two run before the mission check, so status and last-update are refreshed even when
      // there is no current mission.
      handleStatus(holder, teamMember);
      handleLastUpdate(holder, teamMember, memberTask, parent.getContext());

      Mission curMission = GlobalMissionService.getInstance().getCurrentMission();
      if (curMission == null) {
         // With no current mission the row is returned here, so name, task details, divider and
         // background are not set on this pass.
         return v;
      }

      boolean isMissionCompleted = MissionStatus.COMPLETED.equals(curMission.getStatus());
      setTaskDetails(isMissionCompleted, curMission, holder, memberTask, ut, v);


      // row name
      holder.name.setText(teamMember.getFullName());


      // A wide divider marks the boundary where a lead row is followed by a non-lead row; for rows
      // [lead, lead, member] only row 1 gets it. The row < size - 1 check keeps the last row from
      // reading past the end.
      if (teamMember.isLead() && row < tasks.size() - 1 && !tasks.get(row + 1).getTeamMember().isLead()) {
         holder.divider.setBackgroundResource(R.drawable.dark_wide_divider);
      } else {
         holder.divider.setBackgroundResource(R.drawable.dark_divider);
      }

      // grey background if member left the mission.
      if (memberTask.getMembershipStatus().equals(Mission.MembershipStatus.Left)) {
         // This runs after setTaskDetails, so the gray here overrides the white that method sets
         // for a completed mission.
         v.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.cyririoBorderGray));
      } else {
         v.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
      }

      return v;
   }

   /**
    * Shows the live task icon and time only while the mission is not completed and a task exists;
    * every other case shows a completion mark instead, including an active mission with no task,
    * which gets the check mark.
    */
   private void setTaskDetails(boolean isMissionCompleted, Mission curMission, ViewHolder holder,
                               TeamMemberTask memberTask, UserTask ut, View v) {
      if (!isMissionCompleted && ut != null) {
         if (memberTask.getMembershipStatus().equals(Mission.MembershipStatus.Left)) {
            // The later colour blocks skip members who left, so this very light gray is what such
            // rows keep.
            holder.name.setTextColor(context.getResources().getColor(R.color.cyririoVeryLightGray));
            holder.time.setTextColor(context.getResources().getColor(R.color.cyririoVeryLightGray));
         }

         holder.completeIcon.setVisibility(View.GONE);
         holder.time.setVisibility(View.VISIBLE);

         String iconUrl = PreferencesHelper.getAmazonImagesUrl(context);
         // The icon URI joins the images base URL from preferences with the task's black icon
         // name; Picasso then loads it into the holder's ImageView.
         Uri iconUri = BitmapCache.buildBitmapUri(iconUrl, ut.getIconBlack());

         BitmapCache.getPicassoInstance(context).load(iconUri).into(holder.taskIcon);
         holder.taskIcon.setVisibility(View.VISIBLE);

         String formatted;

         // if task is not started yet, show the allotted time, else - show the remaining time
         if (ut.statusIn("Assigned")) {
            // An Assigned task has not started, so its full allotted seconds are shown in place of
            // a countdown.
            int allottedTime = ut.getAllottedTime();
            formatted = DateUtil.formatTimeSeconds(allottedTime);
            if (!memberTask.getMembershipStatus().equals(Mission.MembershipStatus.Left)) {
               holder.name.setTextColor(ContextCompat.getColor(context, R.color.cyririoCharcoal));
               holder.time.setTextColor(ContextCompat.getColor(context, R.color.cyririoBlue));
            }
         } else {
            // Remaining seconds are cast to int; a negative value means the task is overdue, so
            // for example -90 turns both name and time red.
            int remainingTime = (int) curMission.getTaskRemainingTime(ut);
            formatted = DateUtil.formatTimeSeconds(remainingTime);

            if (!memberTask.getMembershipStatus().equals(Mission.MembershipStatus.Left)) {
               if (remainingTime < 0) {
                  holder.name.setTextColor(ContextCompat.getColor(context, R.color.cyririoRed));
                  holder.time.setTextColor(ContextCompat.getColor(context, R.color.cyririoRed));

               } else {
                  holder.name.setTextColor(ContextCompat.getColor(context, R.color.cyririoCharcoal));
                  holder.time.setTextColor(ContextCompat.getColor(context, R.color.cyririoBlue));
               }
            }
         }
         holder.time.setText(formatted);
      } else {

         // An X is shown only when the mission is completed and this member's task did not reach
         // Completed; all other cases in this branch get the check.
         if (isMissionCompleted && ut != null && !ut.statusIn("Completed")) {
            holder.completeIcon.setImageResource(R.drawable.incomplete_task_x);

         } else {
            holder.completeIcon.setImageResource(R.drawable.completed_task_check);
         }

         holder.completeIcon.setVisibility(View.VISIBLE);
         holder.time.setVisibility(View.GONE);
         holder.taskIcon.setVisibility(View.INVISIBLE);

         v.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
      }
   }

   /**
    * Leads never show the line. For other members it shows only when a last-update time exists, a
    * task exists and the member's status is not OK. Offline members get the no-data text in place
    * of the relative time, but visibility still follows the status check.
    */
   private void handleLastUpdate(ViewHolder holder, TeamMissionMember member, TeamMemberTask memberTask, Context context) {
      if (member.isLead()) {
         holder.lastUpdated.setVisibility(View.GONE);

      } else {
         if (memberTask.getLastUpdated() == null) {
            holder.lastUpdated.setVisibility(View.GONE);
            return;
         }

         String timeAgoStr = context.getString(R.string.lead_roster_last_updated);
         // A minimum resolution of 0 with the abbreviated flag gives a short relative span from
         // the update time to now, which replaces the {time_ago} placeholder in the string
         // resource.
         CharSequence timeAgo = DateTimeUtils.getRelativeTimeSpanString(
            memberTask.getLastUpdated().getTime(), new Date().getTime(), 0, DateUtils.FORMAT_ABBREV_RELATIVE);
         holder.lastUpdated.setText(timeAgoStr.replace("{time_ago}", timeAgo));

         if (memberTask.getTask() == null) {
            holder.lastUpdated.setVisibility(View.GONE);

         } else {
            if (!member.isOnline()) {
               holder.lastUpdated.setText(context.getString(R.string.mission_roster_no_data));
            }

            if (!member.getStatus().equals(TeamMissionMember.Status.OK)) {
               holder.lastUpdated.setVisibility(View.VISIBLE);
            } else {
               holder.lastUpdated.setVisibility(View.GONE);
            }
         }
      }
   }

   private void handleStatus(ViewHolder holder, TeamMissionMember member) {

      // With no network the indicator is hidden outright, before membership or member status is
      // looked at.
      if (!CheckNetworkConnectivity.checkNow(context)) {
         holder.status.setVisibility(View.GONE);
         return;
      }

      // Having left the mission takes priority over the connection strength icon.
      if (member.getMembershipStatus().equals(Mission.MembershipStatus.Left)) {
         holder.status.setImageResource(R.drawable.leave_mission_icon_black);
         holder.status.setVisibility(View.VISIBLE);
         return;
      }

      // Each of the four statuses maps to a wireless icon strength, except None, which hides the
      // indicator.
      switch (member.getStatus()) {
         case None:
            holder.status.setVisibility(View.GONE);
            break;
         case Yellow:
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setImageResource(R.drawable.wireless_half);
            break;
         case Red:
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setImageResource(R.drawable.wireless_off);
            break;
         case OK:
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setImageResource(R.drawable.wireless_full);
            break;
      }
   }

   public List<TeamMemberTask> getTasks() {
      return tasks;
   }

   public void setTasks(List<TeamMemberTask> tasks) {
      // Replaces the reference only; callers must refresh the list view for the change to appear.
      this.tasks = tasks;
   }

   /**
    * Removes only the first entry whose member id matches, changing the shared list in place; if
    * no entry matches, nothing changes.
    */
   public void remove(int teamMemberId) {
      for (int i = 0; i < tasks.size(); i++) {
         TeamMemberTask task = tasks.get(i);

         if (task.getTeamMember().getId() == teamMemberId) {
            tasks.remove(i);
            break;
         }
      }
   }
}
