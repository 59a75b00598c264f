/*
 * Stores a UserContact as the text of its JSON object in one string column. javaToSqlArg gets the
 * contact's JSON from getJson and writes it as text. On load, resultToSqlArg fetches the column
 * string, and sqlArgToJava parses it into a JSONObject for the UserContact constructor. JSON
 * errors become SQLException.
 */
package com.cyririo.android.offline;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.cyririo.android.contacts.model.UserContact;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * J256 OR-mapping persister for UserContact objects stored as JSON in sqlite.
 */
public class UserContactPersister extends BaseDataType {

    private static final UserContactPersister singleton = new UserContactPersister();
    public static UserContactPersister getSingleton() {
        return singleton;
    }

    public UserContactPersister() {
        super(SqlType.STRING, new Class[]{UserContact.class });
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        // A null contact is written as SQL null.
        if (javaObject == null) {
            return null;
        }

        try {
            UserContact userContact = (UserContact)javaObject;
            JSONObject jsonUserContact = userContact.getJson();
            return jsonUserContact.toString();
        } catch (JSONException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        try {
            // The stored text must be a single JSON object; anything else throws JSONException,
            // which is rethrown as SQLException.
            JSONObject jsonUserContact = new JSONObject((String)sqlArg);
            UserContact userContact = new UserContact(jsonUserContact);
            return userContact;
        } catch (JSONException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public Object resultToSqlArg(FieldType type, DatabaseResults results, int columnPos) throws SQLException {
        // The value is returned as read; parsing happens later in sqlArgToJava.
        return results.getString(columnPos);
    }

    @Override
    public Object parseDefaultString(FieldType type, String defaultStr) throws SQLException {
        // Column default strings yield no value.
        return null;
    }

}
