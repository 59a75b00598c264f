/*
 * Represents one user right as an id plus a name, stored by ORMLite with the id as primary key,
 * read from server JSON and passed in parcels. The id also serves as the lookup value for the
 * nested Name enum, which is how UserJob turns its rights into names.
 */
package com.cyririo.android.login.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class UserRight implements Parcelable
{
    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String name;

    /**
     * ORMLite needs a no-argument constructor to build instances when it reads rows.
     */
    public UserRight()
    {

    }

    /**
     * UserJob calls this with a null name to make an id-only object that a DAO refresh then fills.
     */
    public UserRight(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public UserRight(JSONObject json) throws JSONException
    {
        id = json.getInt("Id");
        name = json.getString("Name");
    }

    /**
     * Reads id then name, matching the order in writeToParcel.
     */
    protected UserRight(Parcel in)
    {
        this.id = in.readInt();
        this.name = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.id);
        dest.writeString(this.name);
    }

    public static final Creator<UserRight> CREATOR = new Creator<UserRight>()
    {
        @Override
        public UserRight createFromParcel(Parcel in)
        {
            return new UserRight(in);
        }

        @Override
        public UserRight[] newArray(int size)
        {
            return new UserRight[size];
        }
    };

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return "id="+id+" name="+name;
    }

    /**
     * Each constant's value is the id that fromValue maps to it. None is also returned for any id
     * without a matching case.
     */
    public enum Name
    {
        None(0),
        Agent(1),
        Lead(2),
        Local(1024),
        Senior(2048),
        FlightAttendant( 4096);

        private final int value;

        Name(int value)
        {
            this.value = value;
        }

        /**
         * Looks up a constant by its exact value. Example: 2048 gives Senior, while 0, 3 or any
         * other unlisted value gives None. A value of 3 does not map to Agent or Lead.
         */
        public static Name fromValue(int value)
        {
            switch (value)
            {
                case 1:
                    return Agent;

                case 2:
                    return Lead;

                case 1024:
                    return Local;

                case 2048:
                    return Senior;

                case 4096:
                    return FlightAttendant;
            }

            return None;
        }

        public int getValue()
        {
            return value;
        }
    }
}
