/*
 * Stores a list of NewScorecard.Task objects in one string column as JSON. On a read, ORMLite
 * fetches the raw text with resultToSqlArg, and sqlArgToJava parses it into an ArrayList.
 * javaToSqlArg serializes on write. Keys are written and matched in upper camel case, so stored
 * JSON must use that casing for fields to be filled.
 */
package com.cyririo.android.missions.model;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;

public class ScoreTaskListPersister extends BaseDataType {

    /**
     * Shared instance that ORMLite fetches through getSingleton when this class is named as a
     * field's persister.
     */
    private static final ScoreTaskListPersister singleton = new ScoreTaskListPersister();

    public static ScoreTaskListPersister getSingleton()
    {
        return singleton;
    }

    public ScoreTaskListPersister()
    {
        // Declares a text column. The class array names the Java type this persister is tied to.
        super(SqlType.STRING, new Class[]{NewScorecard.Task.class});
    }

    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        return results.getString(columnPos);
    }

    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        // A null list is stored as SQL NULL rather than as the JSON text null.
        if (javaObject == null) {
            return null;
        }

        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
        return gson.toJson(javaObject);
    }

    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
        // The TypeToken subclass keeps the element type, so Gson builds Task objects rather than
        // generic maps. A null column string comes back as null.
        Type listType = new TypeToken<ArrayList<NewScorecard.Task>>(){}.getType();
        return gson.fromJson((String) sqlArg, listType);
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
        // Column default strings are ignored; every default becomes null.
        return null;
    }
}
