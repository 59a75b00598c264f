/*
 * Holds one task's speed and quality results: points earned, points available and a score for
 * each. It converts to and from JSON under fixed keys, and to and from an Android Parcel so it can
 * be passed between components. The two formats are independent, but within each the read and
 * write sides must agree. The Parcel format depends on field order, and the JSON format depends on
 * key names.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskWithPoints implements Parcelable
{

    /**
     * These keys are shared by the JSON constructor and toJson, so whatever toJson produces can be
     * parsed back by the JSON constructor.
     */
    private static final String TASK_ID_FIELD = "TaskId";
    private static final String SPEED_POINTS_EARNED_FIELD = "SpeedPointsEarned";
    private static final String SPEED_POINTS_AVAILABLE_FIELD = "SpeedPointsAvailable";
    private static final String SPEED_SCORE_FIELD = "SpeedScore";
    private static final String QUALITY_POINTS_EARNED_FIELD = "QualityPointsEarned";
    private static final String QUALITY_POINTS_AVAILABLE_FIELD = "QualityPointsAvailable";
    private static final String QUALITY_SCORE_FIELD = "QualityScore";

    private int taskId;
    private int speedPoints;
    private int speedPointsAvailable;
    private double speedScore;
    private int qualityPoints;
    private int qualityPointsAvailable;
    private double qualityScore;

    /**
     * Only the id and speed score are set; all four point counts and the quality score keep Java's
     * default of 0.
     */
    public TaskWithPoints(int taskId, double speedScore)
    {
        this.taskId = taskId;
        this.speedScore = speedScore;
    }

    /**
     * The id and the four point counts use getInt, so a missing or non-numeric key throws
     * JSONException and no object is built. The two scores use optDouble and fall back to 0.0 when
     * absent.
     */
    public TaskWithPoints(JSONObject taskWithPointsJson) throws JSONException
    {
        taskId = taskWithPointsJson.getInt(TASK_ID_FIELD);
        speedPoints = taskWithPointsJson.getInt(SPEED_POINTS_EARNED_FIELD);
        speedPointsAvailable = taskWithPointsJson.getInt(SPEED_POINTS_AVAILABLE_FIELD);
        speedScore = taskWithPointsJson.optDouble(SPEED_SCORE_FIELD, 0.0);

        qualityPoints = taskWithPointsJson.getInt(QUALITY_POINTS_EARNED_FIELD);
        qualityPointsAvailable = taskWithPointsJson.getInt(QUALITY_POINTS_AVAILABLE_FIELD);
        qualityScore = taskWithPointsJson.optDouble(QUALITY_SCORE_FIELD, 0.0);
    }

    /**
     * All seven fields are written as boxed primitives, so putOpt never skips one. Android's
     * JSONObject rejects a NaN or infinite score with a JSONException.
     */
    public JSONObject toJson() throws JSONException
    {
        JSONObject taskJson = new JSONObject();

        taskJson.putOpt(TASK_ID_FIELD, taskId);
        taskJson.putOpt(SPEED_POINTS_EARNED_FIELD, speedPoints);
        taskJson.putOpt(SPEED_POINTS_AVAILABLE_FIELD, speedPointsAvailable);
        taskJson.putOpt(SPEED_SCORE_FIELD, speedScore);

        taskJson.putOpt(QUALITY_POINTS_EARNED_FIELD, qualityPoints);
        taskJson.putOpt(QUALITY_POINTS_AVAILABLE_FIELD, qualityPointsAvailable);
        taskJson.putOpt(QUALITY_SCORE_FIELD, qualityScore);

        return taskJson;
    }

    public int getTaskId()
    {
        return taskId;
    }

    public void setTaskId(int taskId)
    {
        this.taskId = taskId;
    }

    public int getSpeedPoints()
    {
        return speedPoints;
    }

    public void setSpeedPoints(int speedPoints)
    {
        this.speedPoints = speedPoints;
    }

    public int getSpeedPointsAvailable()
    {
        return speedPointsAvailable;
    }

    public void setSpeedPointsAvailable(int speedPointsAvailable)
    {
        this.speedPointsAvailable = speedPointsAvailable;
    }

    public double getSpeedScore()
    {
        return speedScore;
    }

    public void setSpeedScore(double speedScore)
    {
        this.speedScore = speedScore;
    }

    public int getQualityPoints()
    {
        return qualityPoints;
    }

    public void setQualityPoints(int qualityPoints)
    {
        this.qualityPoints = qualityPoints;
    }

    public int getQualityPointsAvailable()
    {
        return qualityPointsAvailable;
    }

    public void setQualityPointsAvailable(int qualityPointsAvailable)
    {
        this.qualityPointsAvailable = qualityPointsAvailable;
    }

    public double getQualityScore()
    {
        return qualityScore;
    }

    /**
     * Android unparcels through a public static field named exactly CREATOR; createFromParcel
     * delegates to the Parcel constructor below.
     */
    public static final Parcelable.Creator<TaskWithPoints> CREATOR = new Parcelable.Creator<TaskWithPoints>() {
        @Override
        public TaskWithPoints createFromParcel(Parcel in)
        {
            return new TaskWithPoints(in);
        }

        @Override
        public TaskWithPoints[] newArray(int size)
        {
            return new TaskWithPoints[size];
        }
    };

    /**
     * Reads follow the exact order writeToParcel writes: int, int, int, double, int, int, double.
     * Reordering, or adding a field on only one side, shifts every later read and silently
     * corrupts the values.
     */
    public TaskWithPoints(Parcel in)
    {
        taskId = in.readInt();
        speedPoints = in.readInt();
        speedPointsAvailable = in.readInt();
        speedScore = in.readDouble();
        qualityPoints = in.readInt();
        qualityPointsAvailable = in.readInt();
        qualityScore = in.readDouble();
    }

    /**
     * Zero means the parcelled contents carry no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This order must stay in step with the Parcel constructor, which reads the values back
        // positionally.
        dest.writeInt(taskId);
        dest.writeInt(speedPoints);
        dest.writeInt(speedPointsAvailable);
        dest.writeDouble(speedScore);
        dest.writeInt(qualityPoints);
        dest.writeInt(qualityPointsAvailable);
        dest.writeDouble(qualityScore);
    }

    public void setQualityScore(double qualityScore)
    {
        this.qualityScore = qualityScore;
    }
}
