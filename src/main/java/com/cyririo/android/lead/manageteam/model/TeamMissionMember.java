package com.cyririo.android.lead.manageteam.model;

import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.missions.model.CompletedTaskUpdate;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.PlaneRowLocation;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.offline.JsonArrayPersister;
import com.cyririo.android.offline.OfflineDatabaseHelper;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member of a team mission: the team member with the tasks assigned to them in this mission,
 * their membership (joined, left) and the state of their device as the roster shows it. Stored in
 * its own table; its tasks live in the UserTask table and are found again by the task ids kept
 * here.
 */
@DatabaseTable
public class TeamMissionMember extends TeamMember {

	public static final String EXTRA_ID = "extraTeamMissionMemberId";

	private static final String TASKS = "Tasks";
	private static final String MEMBERSHIP_STATUS = "MembershipStatus";
	private static final String LAST_UPLOAD_DATE = "LastUploadDate";
	private static final String CONFIRM_START_STATUS = "ConfirmStartStatus";
	private static final String DOWNLOAD_DATA_STATUS = "DownloadDataStatus";
	private static final String HAS_ACTIVE_SESSION = "HasActiveSession";
	private static final String IS_SECURITY_SEARCH = "IsSecuritySearch";

	/**
	 * The roster's connection indicator: None before the member confirmed the start, Red without
	 * an active session, Yellow while the mission data is not downloaded, OK otherwise.
	 */
	public enum Status {
		None, Red, Yellow, OK
	}

	@SerializedName(TASKS)
	private ArrayList<UserTask> tasks = new ArrayList<>();

	/**
	 * Ids of the tasks, kept with the row so loadTasksFromDb finds them.
	 */
	@DatabaseField(persisterClass = JsonArrayPersister.class)
	private JSONArray taskIds;

	@SerializedName(MEMBERSHIP_STATUS)
	@DatabaseField
	private int membershipStatus;

	@SerializedName(LAST_UPLOAD_DATE)
	@DatabaseField
	private String lastUploadDate;

	@DatabaseField
	private boolean allowCompleteNonSequentialTasks;

	/**
	 * True when one of the member's tasks is a security search.
	 */
	@DatabaseField
	private boolean securityTasks;

	private Status status = Status.None;

	/**
	 * Used by ORMLite, and as the Gson deserializer registered in UtilBuilderConverter.
	 */
	public TeamMissionMember() {
		super();
	}

	/**
	 * Reads the team member keys, then Tasks (each merged with the mission's locations when given),
	 * MembershipStatus, LastUploadDate and the three status flags. Tasks is required.
	 */
	public TeamMissionMember(JSONObject json, SparseArray<PlaneRowLocation> locations, boolean allowCompleteNonSequentialTasks)
			throws JSONException {
		super(json);
		this.allowCompleteNonSequentialTasks = allowCompleteNonSequentialTasks;
		JSONArray tasksJson = json.getJSONArray(TASKS);
		ArrayList<UserTask> parsedTasks = new ArrayList<>(tasksJson.length());
		for (int i = 0; i < tasksJson.length(); i++) {
			JSONObject taskJson = tasksJson.getJSONObject(i);
			parsedTasks.add(new UserTask(taskJson, locations));
			securityTasks |= taskJson.optBoolean(IS_SECURITY_SEARCH);
		}
		setTasks(parsedTasks);
		membershipStatus = json.optInt(MEMBERSHIP_STATUS, 0);
		lastUploadDate = json.isNull(LAST_UPLOAD_DATE) ? null : json.optString(LAST_UPLOAD_DATE);
		updateStatus(json.optBoolean(CONFIRM_START_STATUS), json.optBoolean(DOWNLOAD_DATA_STATUS),
				json.optBoolean(HAS_ACTIVE_SESSION));
	}

	private void setTasks(ArrayList<UserTask> tasks) {
		this.tasks = tasks != null ? tasks : new ArrayList<UserTask>();
		taskIds = new JSONArray();
		for (UserTask task : this.tasks) {
			taskIds.put(task.getId());
		}
	}

	public String getFullName() {
		return getFirstName() + " " + getLastName();
	}

	public ArrayList<UserTask> getTasks() {
		return tasks;
	}

	/**
	 * Tasks started or paused, in task order.
	 */
	public ArrayList<UserTask> getTasksInProgress() {
		ArrayList<UserTask> result = new ArrayList<>();
		for (UserTask task : tasks) {
			if (task.statusIn("Started", "Paused")) {
				result.add(task);
			}
		}
		return result;
	}

	public ArrayList<UserTask> getPausedTasks() {
		ArrayList<UserTask> result = new ArrayList<>();
		for (UserTask task : tasks) {
			if (task.statusIn("Paused")) {
				result.add(task);
			}
		}
		return result;
	}

	/**
	 * In a sequential mission, the task the member is on: the first one not finished; null when all
	 * are.
	 */
	public UserTask getTaskInProgress() {
		for (UserTask task : tasks) {
			if (task.getEndDate() == null) {
				return task;
			}
		}
		return null;
	}

	public UserTask getTaskByMissionTaskId(int missionTaskId) {
		for (UserTask task : tasks) {
			if (task.getMissionTaskId() == missionTaskId) {
				return task;
			}
		}
		return null;
	}

	public boolean hasSecurityTasks() {
		return securityTasks;
	}

	public boolean isAllowCompleteNonSequentialTasks() {
		return allowCompleteNonSequentialTasks;
	}

	/**
	 * Marks each task the server reports completed (matched by mission task id) with its dates.
	 */
	public void updateTasks(ArrayList<CompletedTaskUpdate> completedTasks) {
		for (CompletedTaskUpdate update : completedTasks) {
			UserTask task = getTaskByMissionTaskId(update.id);
			if (task != null) {
				task.setStartDate(update.startDate);
				task.setEndDate(update.endDate);
				task.setStatus("Completed");
			}
		}
	}

	public void updateStatus(boolean confirmStartStatus, boolean downloadDataStatus, boolean hasActiveSession) {
		if (!confirmStartStatus) {
			status = Status.None;
		} else if (!hasActiveSession) {
			status = Status.Red;
		} else if (!downloadDataStatus) {
			status = Status.Yellow;
		} else {
			status = Status.OK;
		}
	}

	public Status getStatus() {
		return status;
	}

	public Mission.MembershipStatus getMembershipStatus() {
		return Mission.MembershipStatus.obtainValue(membershipStatus);
	}

	public void setMembershipStatus(Mission.MembershipStatus membershipStatus) {
		this.membershipStatus = membershipStatus.getValue();
	}

	public String getLastUploadDate() {
		return lastUploadDate;
	}

	public void setLastUploadDate(String lastUploadDate) {
		this.lastUploadDate = lastUploadDate;
	}

	/**
	 * Swaps position and tasks with the other member; the tasks then belong to their new owner.
	 */
	public void switchAssignments(TeamMissionMember other) {
		int positionId = getSelectedPositionId();
		String position = getSelectedPosition();
		int subPosition = getSubPosition();
		setSelectedPositionId(other.getSelectedPositionId());
		setSelectedPosition(other.getSelectedPosition());
		setSubPosition(other.getSubPosition());
		other.setSelectedPositionId(positionId);
		other.setSelectedPosition(position);
		other.setSubPosition(subPosition);

		ArrayList<UserTask> otherTasks = other.tasks;
		JSONArray otherTaskIds = other.taskIds;
		boolean otherSecurityTasks = other.securityTasks;
		other.tasks = tasks;
		other.taskIds = taskIds;
		other.securityTasks = securityTasks;
		tasks = otherTasks;
		taskIds = otherTaskIds;
		securityTasks = otherSecurityTasks;
		for (UserTask task : tasks) {
			task.setUserId(getId());
		}
		for (UserTask task : other.tasks) {
			task.setUserId(other.getId());
		}
	}

	/**
	 * Replaces the tasks with the stored UserTask rows named by the kept task ids.
	 */
	public void loadTasksFromDb(OfflineDatabaseHelper helper) throws SQLException {
		ArrayList<UserTask> loaded = new ArrayList<>();
		if (taskIds != null) {
			Dao<UserTask, Integer> taskDao = helper.getDao(UserTask.class);
			for (int i = 0; i < taskIds.length(); i++) {
				UserTask task = taskDao.queryForId(taskIds.optInt(i));
				if (task != null) {
					loaded.add(task);
				}
			}
		}
		tasks = loaded;
	}

	/**
	 * As TeamMember's deserializer, plus the tasks, their ids and the status flags.
	 */
	@Override
	public TeamMissionMember deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		JsonObject object = json.getAsJsonObject();
		TeamMissionMember member = new Gson().fromJson(json, TeamMissionMember.class);
		if (object.has("CurrentPositionId") && !object.get("CurrentPositionId").isJsonNull()) {
			member.setSelectedPositionId(object.get("CurrentPositionId").getAsInt());
		} else if (object.has("PositionId") && !object.get("PositionId").isJsonNull()) {
			member.setSelectedPositionId(object.get("PositionId").getAsInt());
		}
		member.setIsLead(isTrue(object, "IsLead") || isTrue(object, "IsTeamMissionLead"));
		member.setTasks(member.tasks);
		JsonArray tasksJson = object.has(TASKS) && object.get(TASKS).isJsonArray() ? object.getAsJsonArray(TASKS) : new JsonArray();
		for (JsonElement taskJson : tasksJson) {
			member.securityTasks |= isTrue(taskJson.getAsJsonObject(), IS_SECURITY_SEARCH);
		}
		member.updateStatus(isTrue(object, CONFIRM_START_STATUS), isTrue(object, DOWNLOAD_DATA_STATUS),
				isTrue(object, HAS_ACTIVE_SESSION));
		return member;
	}

	private static boolean isTrue(JsonObject object, String key) {
		return object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsBoolean();
	}

	@Override
	public String toString() {
		return "TeamMissionMember{" + super.toString()
				+ ", membershipStatus=" + membershipStatus
				+ ", lastUploadDate='" + lastUploadDate + '\''
				+ ", status=" + status
				+ ", tasks=" + tasks + '}';
	}
}
