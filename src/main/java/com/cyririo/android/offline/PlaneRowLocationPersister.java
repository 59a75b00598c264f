/*
 * Maps a single PlaneRowLocation to a string column that holds the text of its JSON object, and
 * maps it back. javaToSqlArg writes the toJson result as text. sqlArgToJava parses the stored text
 * and passes the resulting JSONObject to the PlaneRowLocation constructor. JSON errors become
 * SQLException.
 */
package com.cyririo.android.offline;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.cyririo.android.missions.model.PlaneRowLocation;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaneRowLocationPersister extends BaseDataType {

	private static PlaneRowLocationPersister singleton =
		new PlaneRowLocationPersister();

	public static PlaneRowLocationPersister getSingleton() {
		return singleton;
	}

		public PlaneRowLocationPersister() {
		super(SqlType.STRING, new Class[] {PlaneRowLocationPersister.class });
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		if (javaObject == null) {
			return null;
		}

		try {
			// This cast expects the field to hold a PlaneRowLocation; any other type raises
			// ClassCastException here, not SQLException.
			PlaneRowLocation location = (PlaneRowLocation)javaObject;
			JSONObject jsonLocation = location.toJson();
			return jsonLocation.toString();
		} catch (JSONException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
    	try {
    		// Text that is not a JSON object, such as an array, throws JSONException and is
    		// reported as SQLException.
    		JSONObject jsonLocation = new JSONObject((String)sqlArg);
    		PlaneRowLocation location = new PlaneRowLocation(jsonLocation);
    		return location;
		} catch (JSONException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Object resultToSqlArg(FieldType type, DatabaseResults results, int columnPos) throws SQLException {
		// The column text is returned unparsed, and ORMLite then hands it to sqlArgToJava.
		return results.getString(columnPos);
	}

	@Override
	public Object parseDefaultString(FieldType type, String defaultStr) throws SQLException {
		return null;
	}

}
