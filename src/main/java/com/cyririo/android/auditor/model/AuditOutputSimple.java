/*
 * The base holder of an output's id, outcome id and photo names, filled by Gson through the
 * annotations, from an org.json object, or from a Parcel. Only id and outcomeId go through the
 * parcel methods and the JSONObject constructor. photoList is set only by the three-argument
 * constructor, the setter or Gson, and is null otherwise. The parcel methods are protected so
 * AuditOutput can append its own fields to the same stream.
 */
package com.cyririo.android.auditor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.errors.CyririoErrorHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AuditOutputSimple {

    @SerializedName("Id")
    private int id;
    @SerializedName("OutcomeId")
    private int outcomeId;
    @SerializedName("Photo")
    private  ArrayList<String> photoList;


    /**
     * The class doesn't implement Parcelable itself; this creator reads back just the two ints.
     */
    public static Parcelable.Creator<AuditOutputSimple> CREATOR = new Parcelable.Creator<AuditOutputSimple>() {
        @Override
        public AuditOutputSimple[] newArray(int size) {
            return new AuditOutputSimple[size];
        }
        @Override
        public AuditOutputSimple createFromParcel(Parcel source) {
            return new AuditOutputSimple(source);
        }
    };

    public AuditOutputSimple() {

    }

    public AuditOutputSimple(ArrayList<String> photoList, int id, int outcomeId) {
        this.id = id;
        this.outcomeId = outcomeId;
        this.photoList = photoList;
    }

    public AuditOutputSimple(JSONObject in) {
        // If Id is missing, OutcomeId is not read either; both stay 0 and the error is only
        // logged.
        try {
            id = in.getInt("Id");
            outcomeId = in.getInt("OutcomeId");
        } catch (JSONException e) {
            CyririoErrorHelper.logException(e);
        }
    }

    public AuditOutputSimple(Parcel in) {
        // This calls the overridable readFromParcel. A subclass constructor that chained here
        // would run its override before its own field initializers, and those would then overwrite
        // what was read. AuditOutput instead calls readFromParcel from its own constructor.
        readFromParcel(in);
    }

    protected void readFromParcel(Parcel in) {
        id = in.readInt();
        outcomeId = in.readInt();
    }

    protected void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(outcomeId);
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOutcomeId() {
        return outcomeId;
    }

    public void setOutcomeId(int outcomeId) {
        this.outcomeId = outcomeId;
    }

    /**
     * Returns the live list, which may be null.
     */
    public ArrayList<String> getPhotoList() {
        return photoList;
    }

    public void setPhotoList(ArrayList<String> photoList) {
        this.photoList = photoList;
    }

    @Override
    public String toString() {
        return "AuditOutputSimple{" +
          "id=" + id +
          ", outcomeId=" + outcomeId +
          ", photoList=" + photoList +
          '}';
    }
}
