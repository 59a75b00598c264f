/*
 * Saves a User as the text of its JSON object in a string column and rebuilds it on read.
 * javaToSqlArg writes the result of getJson as text. sqlArgToJava parses the stored text and
 * passes the JSONObject to the User constructor. JSON failures are wrapped in SQLException so they
 * travel through ORMLite's checked exception.
 */
package com.cyririo.android.offline;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.cyririo.android.contacts.model.User;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPersister extends BaseDataType {

    private static final UserPersister singleton = new UserPersister();
    public static UserPersister getSingleton() {
        return singleton;
    }
    public UserPersister() {
        super(SqlType.STRING, new Class[]{User.class });
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        // A null user is kept as SQL null.
        if (javaObject == null) {
            return null;
        }

        try {
            User user = (User)javaObject;
            JSONObject jsonUser = user.getJson();
            return jsonUser.toString();
        } catch (JSONException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        try {
            // Invalid JSON, or text that is not a JSON object, throws JSONException, which is
            // reported as SQLException.
            JSONObject jsonUser = new JSONObject((String)sqlArg);
            User user = new User(jsonUser);
            return user;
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
        // defaultStr is ignored, so the column has no parsed default.
        return null;
    }

}
