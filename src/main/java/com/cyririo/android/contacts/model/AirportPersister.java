/*
 * Stores an Airport in an ORMLite string column as the text of its JSON object and rebuilds it
 * from that text on reads. JSON errors in either direction are wrapped in SQLException, so ORMLite
 * reports them as database failures.
 */
package com.cyririo.android.contacts.model;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.cyririo.android.profile.model.Airport;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AirportPersister extends BaseDataType {

    /**
     * ORMLite calls a persister class's static getSingleton to get this shared instance.
     */
    private final static AirportPersister singleton = new AirportPersister();

    public static AirportPersister getSingleton() {
        return singleton;
    }

    public AirportPersister() {
        super(SqlType.STRING, new Class[]{Airport.class});
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        if (javaObject == null) return null;
        else {
            try {
                // A null Airport is stored as SQL NULL.
                return ((Airport) javaObject).toJsonObject().toString();
            } catch (JSONException e) {
                throw new SQLException(e);
            }
        }
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        return results.getString(columnPos);
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        try {
            return new Airport(new JSONObject((String)sqlArg));
        } catch (JSONException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
        // Any default string for this column yields null, so no default value can be declared.
        return null;
    }
}
