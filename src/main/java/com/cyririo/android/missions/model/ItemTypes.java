/*
 * Holds an item type's id, name, rank and experience points. It is built from a JSON object or
 * restored from a Parcel, and can be written back to a Parcel so it can be passed between Android
 * components.
 */
package com.cyririo.android.missions.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemTypes implements Parcelable {

    private int id;
    private String name;
    private int rank;
    private int xpPoints;


    public ItemTypes() {
    }

    public ItemTypes(int id, String name, int rank, int xpPoints) {
        this.id = id;
        this.name = name;
        this.rank = rank;
        this.xpPoints = xpPoints;
    }

    /**
     * All four keys are required. A missing key, or a value that cannot be read as the requested
     * type, throws JSONException.
     */
    public ItemTypes(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getInt("id");
        this.name = jsonObject.getString("name");
        this.rank = jsonObject.getInt("rank");
        this.xpPoints = jsonObject.getInt("xpPoints");

    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getXpPoints() {
        return xpPoints;
    }

    public void setXpPoints(int xpPoints) {
        this.xpPoints = xpPoints;
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so the content flags are 0.
        return 0;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: id, name, rank, xpPoints.
     * Changing one side without the other scrambles the values.
     */
    protected ItemTypes(Parcel in) {
        id = in.readInt();
        name = in.readString();
        rank = in.readInt();
        xpPoints = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(rank);
        dest.writeInt(xpPoints);
    }

    /**
     * Android uses this creator to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<ItemTypes> CREATOR = new Parcelable.Creator<ItemTypes>() {
        @Override
        public ItemTypes createFromParcel(Parcel in) {
            return new ItemTypes(in);
        }

        @Override
        public ItemTypes[] newArray(int size) {
            return new ItemTypes[size];
        }
    };

    @Override
    public String toString() {
        return "ItemTypes{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", rank=" + rank +
                ", xpPoints=" + xpPoints +
                '}';
    }
}
