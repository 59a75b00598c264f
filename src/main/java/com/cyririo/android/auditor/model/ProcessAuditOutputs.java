/*
 * Pairs a process id with the audit outputs recorded for it. It can be built from JSON or rebuilt
 * from a Parcel, and compares by process id so lists can be sorted.
 */
package com.cyririo.android.auditor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProcessAuditOutputs implements Parcelable, Comparable<ProcessAuditOutputs>
{

    @SerializedName("ProcessId")
    private int activityId;
    @SerializedName("LocationAuditOutputs")
    private ArrayList<AuditOutput> outputs;


    /**
     * ProcessId defaults to 0 when absent. LocationAuditOutputs must be present, because
     * optJSONArray returns null for a missing key and the loop's length() call would then throw
     * NullPointerException. Elements are added in array order.
     */
    public ProcessAuditOutputs(JSONObject object)
    {
        activityId=object.optInt("ProcessId");
        outputs = new ArrayList<AuditOutput>();
        JSONArray outputsArray=object.optJSONArray("LocationAuditOutputs");
        for (int i=0; i<outputsArray.length(); i++){
            AuditOutput auditOutput =new AuditOutput(outputsArray.optJSONObject(i));
            outputs.add(auditOutput);
        }
    }

    public ProcessAuditOutputs(Parcel in){
        this.readFromParcel(in);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes the id and then the outputs; readFromParcel must read them in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(activityId);
        dest.writeTypedList(outputs);
    }

    /**
     * Installs a fresh list before reading, because readTypedList fills an existing list rather
     * than creating one.
     */
    public void readFromParcel(Parcel in)
    {
        activityId=in.readInt();
        outputs=new ArrayList<AuditOutput>();
        in.readTypedList(outputs, AuditOutput.CREATOR);
    }

    public int getActivityId()
    {
        return activityId;
    }

    public void setActivityId(int activityId)
    {
        this.activityId = activityId;
    }

    public ArrayList<AuditOutput> getOutputs()
    {
        return outputs;
    }

    public void setOutputs(ArrayList<AuditOutput> outputs)
    {
        this.outputs = outputs;
    }

    public static final Parcelable.Creator<ProcessAuditOutputs> CREATOR = new Parcelable.Creator<ProcessAuditOutputs>()
    {
        public ProcessAuditOutputs[] newArray(int size)
        {
            return new ProcessAuditOutputs[size];
        }

        @Override
        public ProcessAuditOutputs createFromParcel(Parcel source)
        {
            return new ProcessAuditOutputs(source);
        }
    };

    /**
     * Orders ascending by process id using direct comparisons rather than subtraction, so extreme
     * ids cannot overflow. For example, ids 3 and 5 give -1.
     */
    @Override
    public int compareTo(ProcessAuditOutputs arg0)
    {
        if (activityId < arg0.getActivityId())
            return -1;
        else if (activityId == arg0.getActivityId())
            return 0;
        else
            return 1;
    }

}
