/*
 * Persists a list of TaskWithPoints in one string column as JSON array text and restores it on
 * read. javaToSqlArg serializes the tasks in list order with toJson. ORMLite reads the column with
 * resultToSqlArg and passes the text to sqlArgToJava. That method parses the text and builds a
 * TaskWithPoints from each array element. JSON errors are wrapped in SQLException.
 */
package com.cyririo.android.offline;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.cyririo.android.missions.model.TaskWithPoints;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TaskWithPointsArrayPersister extends BaseDataType {

    /**
     * This shared instance is public, so callers can read it directly as well as through
     * getSingleton.
     */
    public static TaskWithPointsArrayPersister singleton =
        new TaskWithPointsArrayPersister();

    public static TaskWithPointsArrayPersister getSingleton() {
        return singleton;
    }

    public TaskWithPointsArrayPersister() {
        super(SqlType.STRING, new Class[] {TaskWithPoints.class });
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        if (javaObject == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            List<TaskWithPoints> tasks = (List<TaskWithPoints>) javaObject;
            JSONArray jsonArray = new JSONArray();
            // For example, an empty list skips the loop and is saved as "[]".
            for (int i=0; i<tasks.size(); i++) {
                jsonArray.put(i, tasks.get(i).toJson());
            }
            return jsonArray.toString();
        } catch (JSONException ex) {
            throw new SQLException(ex);
        }
    }

    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        try {
            JSONArray jsonArray = new JSONArray((String)sqlArg);
            // The list is presized to the parsed element count.
            List<TaskWithPoints> listItems = new ArrayList<TaskWithPoints>(jsonArray.length());
            for (int i=0; i<jsonArray.length(); i++) {
                // An element that is not a JSON object raises JSONException. It is rethrown as
                // SQLException, and any tasks already built are discarded.
                TaskWithPoints value = new TaskWithPoints(jsonArray.getJSONObject(i));
                listItems.add(value);
            }
            return listItems;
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
        // No default value is derived from defaultStr.
        return null;
    }

}
