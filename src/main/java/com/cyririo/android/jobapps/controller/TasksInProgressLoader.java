package com.cyririo.android.jobapps.controller;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.database.MissionDatabaseAccess;
import com.cyririo.android.lead.manageteam.model.TeamMissionMember;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.MissionTeamMemberUpdate;
import com.cyririo.android.missions.model.TeamMemberTask;
import com.cyririo.android.missions.model.UpdateMissionData;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.notificationservice.CyririoNotificationIntent;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.JsonDateHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * Loads the flat list of team member tasks for the current mission. Each load first refreshes the
 * mission from the server when online, then builds one TeamMemberTask per listed task.
 */
public class TasksInProgressLoader extends AsyncTaskLoader<List<TeamMemberTask>>
{
	private List<TeamMemberTask> mTasksInProgress;
	private AsyncRequestException exception;
	private boolean justForCurrentUser=false;
	private int pauseWorkEventsCount;
	

	public TasksInProgressLoader(Context context) {
		super(context);

	}

	@Override
	protected void onReset() {
		// Ensure the loader is stopped
		onStopLoading();

		mTasksInProgress = null;

	}

	@Override
	protected void onStartLoading() {
		
		if (mTasksInProgress != null) {
			// Deliver any previously loaded data immediately.
			deliverResult(mTasksInProgress);		
		}

		// Always reload to refresh the data.
		forceLoad();

	}

	@Override
	protected void onForceLoad()
	{
		// Without a current mission no load starts, so onStartLoading only redelivers the cached
		// list, if any.
		if (GlobalMissionService.getInstance().getCurrentMission() != null)
			super.onForceLoad();
	}

	// Handles a request to stop the Loader.
	@Override protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	@Override
	public List<TeamMemberTask> loadInBackground()
	{

		List<TeamMemberTask> teamMembersTasks = null;
		Mission mission;
		// Each load reports only its own failure.
		exception = null;
		try
		{
			if (GlobalMissionService.getInstance().isFinished())
			{
				return null;
			}
			mission = GlobalMissionService.getInstance().getCurrentMission();
			updateMissionData(mission);
			// In current-user mode the server refresh still runs, but the result is null, which
			// also clears the cached list in deliverResult.
			if(justForCurrentUser)
			{
				return null;
			}
				
			 teamMembersTasks = getTeamMembersInProgressTasks(mission);

		} catch (AsyncRequestException e)
		{
			// A refresh failure is logged and kept for getException. teamMembersTasks is still null
			// here, so a null list is delivered.
			exception = e;
			CyririoErrorHelper.logException(e);
		}
		return teamMembersTasks;

	}

	private List<TeamMemberTask> getTeamMembersInProgressTasks(Mission mission)
	{
		List<TeamMemberTask> tasksInProgress = new ArrayList<TeamMemberTask>();
		// Tasks are grouped by member in the iteration order of getTeamMembers().values().
		for (TeamMissionMember member : mission.getTeamMembers().values())
		{
			List<TeamMemberTask> teamMemberTasksInProgress = new ArrayList<TeamMemberTask>();
			List<UserTask> memberTasksInProgress = new ArrayList<UserTask>();
			// Completed missions list all tasks, others only the tasks in progress
			boolean enableShowingCompletedTasks = !mission.statusIn(MissionStatus.COMPLETED);
			if(enableShowingCompletedTasks){
				memberTasksInProgress = member.getTasksInProgress();
			}else{
				memberTasksInProgress = member.getTasks();
			}
			// Force parent property for all tasks in progress
			for (UserTask task : memberTasksInProgress)
			{
				TeamMemberTask teamMemberTask = new TeamMemberTask(member, task);
				// A member without an upload date gets the load time as lastUpdated.
				if (member.getLastUploadDate() != null)
					teamMemberTask.setLastUpdated(JsonDateHelper.parseDate(member.getLastUploadDate()));
				else
					teamMemberTask.setLastUpdated(new Date());

				teamMemberTask.setMembershipStatus(member.getMembershipStatus());
				teamMemberTasksInProgress.add(teamMemberTask);
			}
			tasksInProgress.addAll(teamMemberTasksInProgress);
		}

		return tasksInProgress;
	}

	private void updateMissionData(Mission mission) throws AsyncRequestException
	{		
		// When offline the server refresh and the database write are both skipped, and the local
		// mission data is used as is.
		boolean isConnected = CheckNetworkConnectivity.checkNow(getContext());
		if (!isConnected)
			return;

		UpdateMissionData updatedData = MissionService.getInstance().getUpdatedMissionInfo(mission.getId(), justForCurrentUser);
		
		// Check if the mission status was changed.
		checkMissionStatusChanged(mission.getStatus(), updatedData.getStatus());
		
		// The server pause event list replaces the local one wholesale.
		pauseWorkEventsCount = mission.getPauseEvents() == null ? 0 : mission.getPauseEvents().size();
		mission.setPausedEvents(updatedData.getPauseEvents());
		
		for (MissionTeamMemberUpdate memberUpdate : updatedData.getUpdatedTeamMembers())
		{
			TeamMissionMember member = null;
			// A member missing from the map, or a mission with no member map, goes to the
			// background fetch below, keyed by the current mission id.
			if (mission != null && mission.getTeamMembers() != null) 
				member = mission.getTeamMembers().get(memberUpdate.id);
			
			if (member != null)
			{
				member.updateStatus(memberUpdate.confirmStartStatus, memberUpdate.downloadDataStatus, memberUpdate.hasActiveSession);
				member.setLastUploadDate(memberUpdate.lastUploadDate);
				member.setMembershipStatus(memberUpdate.getMembershipStatus());
				
				if(memberUpdate.completedTasks!=null && memberUpdate.completedTasks.size() > 0)
				{
					
					if (memberUpdate.completedTasks != null)
						member.updateTasks(memberUpdate.completedTasks);
					// The member is on the next sequential task from the end of the one before,
					// as on their own device (MissionHomeFragment). Left "Assigned", the member
					// dropped off the roster once their first task was done.
					UserTask next = member.getTaskInProgress();
					int index = next == null ? -1 : member.getTasks().indexOf(next);
					if (index > 0 && next.getStartDate() == null && !member.isAllowCompleteNonSequentialTasks()
							&& !memberUpdate.getMembershipStatus().equals(Mission.MembershipStatus.Joined))
						next.setSequentialTaskAsStarted(member.getTasks().get(index - 1).getEndDate());
				}else 
				{
				 // No task updates: mark the sequential task in progress as started at the mission start date
				  UserTask taskInProgress = member.getTaskInProgress();
				  // Joined members and members allowed to complete non-sequential tasks keep their
				  // task start unchanged.
				  if (taskInProgress != null && !member.isAllowCompleteNonSequentialTasks() && !memberUpdate.getMembershipStatus().equals(Mission.MembershipStatus.Joined))
					taskInProgress.setSequentialTaskAsStarted(updatedData.getStartDate());
				}
			}
			else
			{
				// Unknown member: fetch it in the background
				getContext().startService(BackgroundOperationService.createIntent(getContext(), BackgroundOperationService.BackgroundOperationType.GetTeamMissionMember, new BundleBuilder().putInt(Mission.EXTRA_ID, GlobalMissionService.getInstance().getCurrentMission().getId())
					.putInt(TeamMissionMember.EXTRA_ID, memberUpdate.id).build(), true));
			}
		}
		
		// Check if changes should be saved to the DB
		synchronizeTaskInDb(mission);
		
	}
	
	private void synchronizeTaskInDb(Mission mission)
	{
		// The sync id is written only when it goes from null to set during this call.
		boolean needSaveSyncId = mission.getPauseResumeSyncId() == null;
		int missionId = mission.getId();
		
		// Save team member data (status, etc.)
		try{
			MissionDatabaseAccess.getInstance().saveTeamMissionMembersToDb(mission.getTeamMembers());
		
		
		
		// Save the sync id if there were changes
		if (needSaveSyncId && mission.getPauseResumeSyncId() != null)
			MissionService.getInstance().updateSyncIdInDb(missionId, mission.getPauseResumeSyncId());
		
		// Save the pause work events
		if (pauseWorkEventsCount < mission.getPauseEvents().size())
			MissionService.getInstance().updatePauseEventListInDb(missionId, mission.getPauseEvents());
		}catch (AsyncRequestException e) {
			// Database failures are logged and do not change the loader's result.
			CyririoErrorHelper.logException("TasksInProgressLoader", "Failed to update tasks in db",e);
		}
	}

	private void checkMissionStatusChanged(String oldStatus, String newStatus)
	{
		try{
		
		// newStatus must not be null, because a NullPointerException here is not caught. A null
		// oldStatus never matches, so the checks below run.
		if (newStatus.equalsIgnoreCase(oldStatus)) {
			return;
		} else if (MissionStatus.STARTED.equalsIgnoreCase(newStatus) && 
				(MissionStatus.ARRIVED.equalsIgnoreCase(oldStatus) || 
				 MissionStatus.ACCEPTED.equalsIgnoreCase(oldStatus)))   
		{
			// broadcast a notification to reload the mission
			CyririoNotificationIntent intent = new CyririoNotificationIntent(ActivityNotification.createReloadMissionNotification().jsonData.toString());
			// Only three transitions broadcast a reload: Arrived or Accepted to Started, Started
			// to Paused, and Started to Completed. The comparison ignores case, and other changes
			// send nothing.
			getContext().sendOrderedBroadcast(intent, null);
		} else if (MissionStatus.PAUSED.equalsIgnoreCase(newStatus) &&
				MissionStatus.STARTED.equalsIgnoreCase(oldStatus)) 
		{
			CyririoNotificationIntent intent = new CyririoNotificationIntent(ActivityNotification.createReloadMissionNotification().jsonData.toString());
			getContext().sendOrderedBroadcast(intent, null);
		} else if (MissionStatus.COMPLETED.equalsIgnoreCase(newStatus) &&
				MissionStatus.STARTED.equalsIgnoreCase(oldStatus))
		{
			CyririoNotificationIntent intent = new CyririoNotificationIntent(ActivityNotification.createReloadMissionNotification().jsonData.toString());
			getContext().sendOrderedBroadcast(intent, null);
		}
		}catch (JSONException e) {
			CyririoErrorHelper.logException(e);
		}
	}


	@Override
	public void deliverResult( List<TeamMemberTask> tasks) {

		// The result is cached even while stopped, so the next onStartLoading delivers it at once
		// before reloading.
		mTasksInProgress = tasks;

		if (isStarted()) {
			// deliver the results only while the loader is started
			super.deliverResult(tasks);
		}
	}

	/**
	 * @return the exception
	 */
	public AsyncRequestException getException()
	{
		return exception;
	}

	public boolean isJustForCurrentUser()
	{
		return justForCurrentUser;
	}

	public void setJustForCurrentUser(boolean justForCurrentUser)
	{
		this.justForCurrentUser = justForCurrentUser;
	}

}
