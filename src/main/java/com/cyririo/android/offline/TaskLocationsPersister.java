/*
 * Saves a list of PlaneRowLocation values in one string column as JSON array text. On save, each
 * location's toJson result is put at its list index. On load, the string from resultToSqlArg is
 * parsed, and each array element is rebuilt through the PlaneRowLocation constructor. Both
 * directions report JSON problems as SQLException, the checked type that ORMLite's methods
 * declare.
 */
package com.cyririo.android.offline;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.cyririo.android.missions.model.PlaneRowLocation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TaskLocationsPersister extends BaseDataType {

    /**
     * This final shared instance is the one handed out by getSingleton.
     */
    private static final TaskLocationsPersister singleton = new TaskLocationsPersister();
    public static TaskLocationsPersister getSingleton() {
        return singleton;
    }
    public TaskLocationsPersister() {
        super(SqlType.STRING, new Class[]{TaskLocationsPersister.class});
    }

    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        // A null list maps to SQL null, not to an empty array.
        if (javaObject == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            List<PlaneRowLocation> locations = (List<PlaneRowLocation>)javaObject;
            JSONArray jsonArray = new JSONArray();
            for (int i=0; i<locations.size(); i++) {
                // For example, locations [A, B] become the text of [A.toJson(), B.toJson()], with
                // A kept first.
                jsonArray.put(i, locations.get(i).toJson());
            }
            return jsonArray.toString();
        } catch (JSONException ex) {
            throw new SQLException(ex);
        }
    }

    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        try {
            JSONArray jsonArray = new JSONArray((String)sqlArg);
            List<PlaneRowLocation> locations = new ArrayList<PlaneRowLocation>(jsonArray.length());
            for (int i=0; i<jsonArray.length(); i++) {
                // Each element is read with getJSONObject, so a single non-object element, such as
                // a number, aborts the whole load with SQLException.
                locations.add(new PlaneRowLocation(jsonArray.getJSONObject(i)));
            }
            return locations;
        } catch (JSONException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public Object resultToSqlArg(FieldType type, DatabaseResults results, int columnPos) throws SQLException {
        return results.getString(columnPos);
    }

    @Override
    public Object parseDefaultString(FieldType type, String defaultStr) throws SQLException {
        // Defaults declared on the column are not parsed; this method always returns null.
        return null;
    }

}
