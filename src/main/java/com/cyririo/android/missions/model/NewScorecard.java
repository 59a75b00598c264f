package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.errors.AsyncRequestException;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A user's scorecard for one mission: the mission's details, the XP earned per task and per
 * reported item, and the speed and engagement scores. Read by Gson with UPPER_CAMEL_CASE naming
 * (MissionId, UserName, Tasks...), kept one row per mission, and passed to ScorecardFragment as a
 * Parcelable.
 */
@DatabaseTable
public class NewScorecard implements Parcelable {

    /**
     * The same key as Scorecard.EXTRA_SCORECARD, so a scorecard put under either name is found
     * under the other.
     */
    public static final String EXTRA_SCORECARD = Scorecard.EXTRA_SCORECARD;
    public static final String EXTRA_FROM_SAS = NewScorecard.class.getName() + "extraFromSas";

    @DatabaseField(id = true)
    private int missionId;
    @DatabaseField
    private int userId;
    @DatabaseField
    private String userName;
    @DatabaseField
    private String photo;
    @DatabaseField
    private String airport;
    @DatabaseField
    private String airlineCode;
    @DatabaseField
    private String airlineLogoUri;
    @DatabaseField
    private String date;
    @DatabaseField
    private String startDate;
    @DatabaseField
    private String endDate;
    @DatabaseField
    private String missionType;
    @DatabaseField
    private String missionVariant;
    @DatabaseField
    private String aircraftType;
    @DatabaseField
    private String aircraftTailNumber;
    @DatabaseField
    private int timeUsed;
    @DatabaseField
    private int earnedXp;
    @DatabaseField
    private double speed;
    @DatabaseField
    private double engagementScore;
    @DatabaseField(persisterClass = ScoreTaskListPersister.class)
    private ArrayList<Task> tasks;
    @DatabaseField(persisterClass = ScoreBonusListPersister.class)
    private ArrayList<OtherItemBonus> otherItems;

    public NewScorecard() {
        tasks = new ArrayList<>();
        otherItems = new ArrayList<>();
    }

    /**
     * Earned XP is the XP of every task plus the bonus of every reported item.
     */
    public void calculateOverallXp() {
        int xp = 0;
        if (tasks != null) {
            for (Task task : tasks) {
                xp += task.getAwardedXp();
            }
        }
        if (otherItems != null) {
            for (OtherItemBonus otherItem : otherItems) {
                xp += otherItem.getXP();
            }
        }
        earnedXp = xp;
    }

    public int getMissionId() {
        return missionId;
    }

    public void setMissionId(int missionId) {
        this.missionId = missionId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhoto() {
        return photo;
    }

    public String getAirport() {
        return airport;
    }

    public void setAirlineCode(String airlineCode) {
        this.airlineCode = airlineCode;
    }

    public String getAirlineLogoUri() {
        return airlineLogoUri;
    }

    public String getDate() {
        return date;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getMissionType() {
        return missionType;
    }

    public void setMissionType(String missionType) {
        this.missionType = missionType;
    }

    public String getMissionVariant() {
        return missionVariant;
    }

    public String getAircraftType() {
        return aircraftType;
    }

    public void setAircraftType(String aircraftType) {
        this.aircraftType = aircraftType;
    }

    public String getAircraftTailNumber() {
        return aircraftTailNumber;
    }

    public void setAircraftTailNumber(String aircraftTailNumber) {
        this.aircraftTailNumber = aircraftTailNumber;
    }

    /**
     * Seconds the mission took.
     */
    public int getTimeUsed() {
        return timeUsed;
    }

    public int getEarnedXp() {
        return earnedXp;
    }

    public double getSpeed() {
        return speed;
    }

    public double getEngagementScore() {
        return engagementScore;
    }

    public ArrayList<Task> getTasks() {
        return tasks;
    }

    public ArrayList<OtherItemBonus> getOtherItems() {
        return otherItems;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(missionId);
        dest.writeInt(userId);
        dest.writeString(userName);
        dest.writeString(photo);
        dest.writeString(airport);
        dest.writeString(airlineCode);
        dest.writeString(airlineLogoUri);
        dest.writeString(date);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(missionType);
        dest.writeString(missionVariant);
        dest.writeString(aircraftType);
        dest.writeString(aircraftTailNumber);
        dest.writeInt(timeUsed);
        dest.writeInt(earnedXp);
        dest.writeDouble(speed);
        dest.writeDouble(engagementScore);
        dest.writeSerializable(tasks);
        dest.writeSerializable(otherItems);
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    @SuppressWarnings("unchecked")
    private NewScorecard(Parcel in) {
        missionId = in.readInt();
        userId = in.readInt();
        userName = in.readString();
        photo = in.readString();
        airport = in.readString();
        airlineCode = in.readString();
        airlineLogoUri = in.readString();
        date = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        missionType = in.readString();
        missionVariant = in.readString();
        aircraftType = in.readString();
        aircraftTailNumber = in.readString();
        timeUsed = in.readInt();
        earnedXp = in.readInt();
        speed = in.readDouble();
        engagementScore = in.readDouble();
        tasks = (ArrayList<Task>) in.readSerializable();
        otherItems = (ArrayList<OtherItemBonus>) in.readSerializable();
    }

    public static final Parcelable.Creator<NewScorecard> CREATOR = new Parcelable.Creator<NewScorecard>() {
        public NewScorecard createFromParcel(Parcel in) {
            return new NewScorecard(in);
        }

        public NewScorecard[] newArray(int size) {
            return new NewScorecard[size];
        }
    };

    @Override
    public String toString() {
        return "NewScorecard{" +
                "missionId=" + missionId +
                ", userId=" + userId +
                ", missionType='" + missionType + '\'' +
                ", earnedXp=" + earnedXp +
                ", tasks=" + tasks +
                ", otherItems=" + otherItems +
                '}';
    }

    /**
     * The XP one task earned.
     */
    public static class Task implements Serializable {
        private static final long serialVersionUID = 1L;

        private int taskId;
        private String taskName;
        private String photo;
        private int awardedXp;
        private double speedScore;

        /**
         * A task the user completed locally: it earns its full XP, and a full speed score when it
         * was done within its allotted time.
         */
        public static Task fromUserTask(UserTask userTask, boolean completedInTime) {
            Task task = new Task();
            task.taskId = userTask.getId();
            task.taskName = userTask.getName();
            task.photo = userTask.getPhoto();
            task.awardedXp = userTask.getXp();
            task.speedScore = completedInTime ? 100 : 0;
            return task;
        }

        public int getTaskId() {
            return taskId;
        }

        public String getTaskName() {
            return taskName;
        }

        public String getPhoto() {
            return photo;
        }

        public int getAwardedXp() {
            return awardedXp;
        }

        public void setAwardedXp(int awardedXp) {
            this.awardedXp = awardedXp;
        }

        public double getSpeedScore() {
            return speedScore;
        }

        @Override
        public String toString() {
            return "Task{taskId=" + taskId + ", taskName='" + taskName + "', awardedXp=" + awardedXp + '}';
        }
    }

    /**
     * The bonus XP one reported item earned, by mission-other category.
     */
    public static class OtherItemBonus implements Serializable {
        private static final long serialVersionUID = 1L;

        private int categoryId;
        @SerializedName("XP")
        private int xp;

        public int getCategoryId() {
            return categoryId;
        }

        public int getXP() {
            return xp;
        }

        @Override
        public String toString() {
            return "OtherItemBonus{categoryId=" + categoryId + ", xp=" + xp + '}';
        }
    }

    /**
     * A failed scorecard request, posted on the EventBus.
     */
    public static class Exception extends AsyncRequestException {
        public Exception(AsyncRequestException e) {
            super(e);
        }
    }
}
