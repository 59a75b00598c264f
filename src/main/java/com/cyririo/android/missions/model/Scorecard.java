/*
 * Holds one mission's scorecard: worked and allocated times, an overall speed score, a completion
 * flag, three bonus scores and a list of per-task results. It can be built empty, from server JSON
 * or from a Parcel. ORMLite stores it, with the task list packed into one column by a custom
 * persister. It is also sent between Android components as a Parcelable, so the field order in the
 * Parcel constructor and writeToParcel must stay identical.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.offline.TaskWithPointsArrayPersister;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class Scorecard implements Parcelable {

    /**
     * Extra key made by appending a fixed suffix to the class's full name, so it is unlikely to
     * clash with other keys.
     */
    public static final String EXTRA_SCORECARD = Scorecard.class.getName() + "extraScorecard";

    /**
     * Primary key. The JSON constructor never sets it, so it stays 0 until setMissionId is called.
     */
    @DatabaseField(id=true)
    private int missionId;

    @DatabaseField
    private int missionWorkedTime;

    @DatabaseField
    private int userWorkedTime;

    @DatabaseField
    private int userAllocatedTime;

    @DatabaseField
    private double overallSpeedScore;

    @DatabaseField
    private boolean allTasksCompleted;

    @DatabaseField
    private int lostAndFoundScore;

    @DatabaseField
    private int maintenanceScore;

    @DatabaseField
    private int securityScore;

    /**
     * The whole task list lives in a single column, converted by TaskWithPointsArrayPersister.
     */
    @DatabaseField(persisterClass = TaskWithPointsArrayPersister.class)
    private ArrayList<TaskWithPoints> tasks;

    public int getMissionWorkedTime() {
        return missionWorkedTime;
    }

    public void setMissionWorkedTime(int missionWorkedTime) {
        this.missionWorkedTime = missionWorkedTime;
    }

    public int getUserWorkedTime() {
        return userWorkedTime;
    }

    public void setUserWorkedTime(int userWorkedTime) {
        this.userWorkedTime = userWorkedTime;
    }

    public int getUserAllocatedTime() {
        return userAllocatedTime;
    }

    public void setUserAllocatedTime(int userAllocatedTime) {
        this.userAllocatedTime = userAllocatedTime;
    }

    public double getOverallSpeedScore() {
        return overallSpeedScore;
    }

    public void setOverallSpeedScore(double overallSpeedScore) {
        this.overallSpeedScore = overallSpeedScore;
    }

    public boolean isAllTasksCompleted() {
        return allTasksCompleted;
    }

    public void setAllTasksCompleted(boolean allTasksCompleted) {
        this.allTasksCompleted = allTasksCompleted;
    }

    public int getLostAndFoundScore() {
        return lostAndFoundScore;
    }

    public void setLostAndFoundScore(int lostAndFoundScore) {
        this.lostAndFoundScore = lostAndFoundScore;
    }

    public int getMaintenanceScore() {
        return maintenanceScore;
    }

    public void setMaintenanceScore(int maintenanceScore) {
        this.maintenanceScore = maintenanceScore;
    }

    public int getSecurityScore() {
        return securityScore;
    }

    public void setSecurityScore(int securityScore) {
        this.securityScore = securityScore;
    }

    public ArrayList<TaskWithPoints> getTasks() {
        return tasks;
    }

    public void setTasks(ArrayList<TaskWithPoints> tasks) {
        this.tasks = tasks;
    }

    /**
     * Sum of the three bonus scores; for example 10 + 5 + 0 gives 15.
     */
    public int getBonusXp() {
        return getLostAndFoundScore() + getMaintenanceScore() + getSecurityScore();
    }

    /**
     * Linear scan that returns the first task whose id matches, or null when none does. The tasks
     * list must not be null.
     */
    public TaskWithPoints getTaskById(int taskId) {
        for (TaskWithPoints task : tasks) {
            if (task.getTaskId() == taskId) {
                return task;
            }
        }

        return null;
    }

    /**
     * Starts with an empty list so that getTaskById and calculateOverallSpeedScore can loop
     * without a null check.
     */
    public Scorecard() {
        tasks = new ArrayList<TaskWithPoints>();
    }

    public int getMissionId() {
        return missionId;
    }

    /**
     * Some JSON keys differ from the field names, for example UserWorkedTasksTime fills
     * userWorkedTime. Any missing key throws JSONException.
     */
    public Scorecard(JSONObject json) throws JSONException {
        missionWorkedTime = json.getInt("MissionWorkedTime");
        userWorkedTime = json.getInt("UserWorkedTasksTime");
        userAllocatedTime = json.getInt("UserAllocatedTasksTime");
        overallSpeedScore = json.getDouble("OverallSpeedScore");
        allTasksCompleted = json.getBoolean("AllMissionTasksCompleted");
        lostAndFoundScore = json.getInt("LostAndFoundPoints");
        maintenanceScore = json.getInt("Maintenance");
        securityScore = json.getInt("Security");
        JSONArray taskArray = json.getJSONArray("TaskList");
        // Pre-sized to the array length to avoid growing the list while filling it.
        tasks = new ArrayList<TaskWithPoints>((taskArray.length()));
        for (int i = 0; i < taskArray.length(); ++i) {
            tasks.add(new TaskWithPoints(taskArray.getJSONObject(i)));
        }
    }

    public static final Parcelable.Creator<Scorecard> CREATOR =
            new Parcelable.Creator<Scorecard>() {
                public Scorecard createFromParcel(Parcel in) {
                    return new Scorecard(in);
                }

                public Scorecard[] newArray(int size) {
                    return new Scorecard[size];
                }
            };

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Any change to one method
     * must be mirrored in the other.
     */
    public Scorecard(Parcel in) {
        missionId = in.readInt();
        missionWorkedTime = in.readInt();
        userWorkedTime = in.readInt();
        userAllocatedTime = in.readInt();
        overallSpeedScore = in.readDouble();
        // The flag travels as an int; any nonzero value reads as true.
        allTasksCompleted = in.readInt() != 0;
        lostAndFoundScore = in.readInt();
        maintenanceScore = in.readInt();
        securityScore = in.readInt();
        tasks = new ArrayList<TaskWithPoints>();
        in.readTypedList(tasks, TaskWithPoints.CREATOR);
    }

    public void setMissionId(int missionId) {
        this.missionId = missionId;
    }

    /**
     * No file descriptors are written, so no content flags are set.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(missionId);
        out.writeInt(missionWorkedTime);
        out.writeInt(userWorkedTime);
        out.writeInt(userAllocatedTime);
        out.writeDouble(overallSpeedScore);
        // Written as 1 or 0 because the constructor reads the flag back with readInt.
        out.writeInt(allTasksCompleted ? 1 : 0);
        out.writeInt(lostAndFoundScore);
        out.writeInt(maintenanceScore);
        out.writeInt(securityScore);
        // Read back by readTypedList with TaskWithPoints.CREATOR, so list elements must be
        // TaskWithPoints.
        out.writeTypedList(tasks);

    }

    /**
     * Averages only speed scores above zero. For example, scores 0.8, 0.0 and 0.6 give sum 1.4 and
     * count 2, which is 0.7. With no positive scores, the double division 0.0 / 0 yields NaN.
     */
    public void calculateOverallSpeedScore()
    {
        double sum = 0.0;
        int count = 0;
        for (TaskWithPoints task: tasks)
        {
            if (task.getSpeedScore() > 0.0) {
                sum += task.getSpeedScore();
                count++;
            }
        }
        overallSpeedScore = sum / (double)count;
    }

    @Override
    public String toString() {
        return "Scorecard{" +
                "missionId=" + missionId +
                ", missionWorkedTime=" + missionWorkedTime +
                ", userWorkedTime=" + userWorkedTime +
                ", userAllocatedTime=" + userAllocatedTime +
                ", overallSpeedScore=" + overallSpeedScore +
                ", allTasksCompleted=" + allTasksCompleted +
                ", lostAndFoundScore=" + lostAndFoundScore +
                ", maintenanceScore=" + maintenanceScore +
                ", securityScore=" + securityScore +
                ", tasks=" + tasks +
                '}';
    }
}
