/*
 * Models a user's job together with its rights, which are loaded from server JSON, stored by
 * ORMLite and passed through parcels. The rights list is not a database column. Their ids are kept
 * instead as a JSON array string in userRightIdsJson, which is rebuilt whenever rights comes from
 * JSON, from a parcel or from setRights. saveUserRightsToDb writes the rights into their own
 * table. refreshUserRightsFromDatabase later rebuilds the list from the stored id string, so an
 * instance read back from the database has no rights list until that refresh runs.
 */
package com.cyririo.android.login.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable
public class UserJob implements Parcelable
{
    public static final String EXTRA_JOB = "extraUserJob";
    public static final String EXTRA_LIST = "extraList";

    @DatabaseField(foreign = true)
    private Job job;

    /**
     * Not persisted by ORMLite itself; only its ids survive, through userRightIdsJson.
     */
    private List<UserRight> rights;

    @DatabaseField(id = true)
    private int id;

    @DatabaseField
    private String userRightIdsJson;
    
    public UserJob()
    {
    }

    /**
     * Reads "Id", "Job" and "Rights", and each array element becomes a UserRight. The id string is
     * built last, because it is derived from the filled rights list.
     */
    public UserJob(JSONObject json) throws JSONException
    {
        id = json.getInt("Id");
        job = new Job(json.getJSONObject("Job"));

        rights = new ArrayList<>();
        JSONArray rightsArray = json.getJSONArray("Rights");
        for(int i=0;i<rightsArray.length();i++)
        {
            rights.add(new UserRight(rightsArray.getJSONObject(i)));
        }

        userRightIdsJson = getUserRightIdsJson();
    }

    /**
     * Reads id, job and then the typed rights list, in the order writeToParcel writes them.
     * userRightIdsJson is not parcelled; it is rebuilt from the rights just read.
     */
    protected UserJob(Parcel in)
    {
        this.id = in.readInt();
        this.job = in.readParcelable(Job.class.getClassLoader());
        this.rights = new ArrayList<>();
        in.readTypedList(rights, UserRight.CREATOR);
        this.userRightIdsJson = getUserRightIdsJson();
    }

    /**
     * Inserts each right whose id has no row yet, and leaves existing rows unchanged. Any
     * exception during the loop, including a null rights list, is wrapped in
     * AsyncRequestException. Rights inserted before a failure remain in the table.
     */
    public void saveUserRightsToDb(Dao<UserRight,Integer> dao) throws AsyncRequestException
    {
        try
        {
            for(UserRight right : rights)
            {
                dao.createIfNotExists(right);
            }
        }
        catch (Exception e)
        {
            throw new AsyncRequestException(new ApplicationException("Failed to insert rights into table",e));
        }
    }

    public void refreshUserRightsFromDatabase(Dao<UserRight,Integer> dao) throws ApplicationException
    {
        // With no stored id string, the current rights list is left as it is.
        if(userRightIdsJson != null)
        {
            try
            {
                JSONArray rightIdsArray = new JSONArray(userRightIdsJson);

                rights = new ArrayList<>(rightIdsArray.length());

                for(int i=0;i<rightIdsArray.length();i++)
                {
                    // Each right starts with only its id, and dao.refresh then fills the name from
                    // the row with that id. For example, "[1,2]" yields two rights with ids 1 and
                    // 2, in that order.
                    UserRight userRight = new UserRight(rightIdsArray.optInt(i),null);

                    dao.refresh(userRight);

                    rights.add(userRight);
                }
            }
            catch(JSONException e)
            {
                throw new ApplicationException("Failed to parse list of ids",e);
            }
            catch(SQLException e)
            {
                throw new ApplicationException("Failed to execute query",e);
            }
        }
    }

    /**
     * Example: rights with ids 1 and 1024 give "[1,1024]", and an empty list gives "[]".
     */
    private String getUserRightIdsJson()
    {
        JSONArray rightIdsArray = new JSONArray();

        for(UserRight right : rights)
        {
            rightIdsArray.put(right.getId());
        }

        return rightIdsArray.toString();
    }

    public Job getJob()
    {
        return job;
    }

    public void setJob(Job job)
    {
        this.job = job;
    }

    public List<UserRight> getRights()
    {
        return rights;
    }

    /**
     * Maps each right id to a Name constant, and ids with no constant become None. The result
     * therefore has the same size and order as rights.
     */
    public List<UserRight.Name> getRightsNames()
    {
        ArrayList<UserRight.Name> rightNames = new ArrayList<>(rights.size());
        for(UserRight right : rights)
        {
            rightNames.add(UserRight.Name.fromValue(right.getId()));
        }

        return rightNames;
    }

    /**
     * The list is stored as given, not copied, and the id string is recomputed so that persistence
     * matches the new list.
     */
    public void setRights(List<UserRight> rights)
    {
        this.rights = rights;
        this.userRightIdsJson = getUserRightIdsJson();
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
        dest.writeParcelable(this.job, flags);
        dest.writeTypedList(this.rights);
    }

    public static final Creator<UserJob> CREATOR = new Creator<UserJob>()
    {
        @Override
        public UserJob createFromParcel(Parcel in)
        {
            return new UserJob(in);
        }

        @Override
        public UserJob[] newArray(int size)
        {
            return new UserJob[size];
        }
    };

    @Override
    public String toString()
    {
        return "id= "+id+" job= "+job.toString()+" rights="+rights.toString();
    }
}
