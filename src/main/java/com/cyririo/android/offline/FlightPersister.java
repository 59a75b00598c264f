/*
 * An ORMLite data persister that stores a Flight as JSON text in a string column. javaToSqlArg
 * writes the string form of Flight.toJson, resultToSqlArg reads the column back as a plain string,
 * and sqlArgToJava parses it into a new Flight. JSON problems on either side become SQLException.
 */
package com.cyririo.android.offline;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.cyririo.android.missions.model.Flight;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FlightPersister extends BaseDataType {
	
	private static final FlightPersister singleton = new FlightPersister();

	/**
	 * Singleton access to the persister.
	 */
	public static FlightPersister getSingleton() {
		return singleton;
	}
	
	public FlightPersister() {
		// Declares a string column for Flight values.
		super(SqlType.STRING, new Class[] { Flight.class });
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		// A null Flight is stored as SQL NULL.
		if (javaObject == null) {
			return null;
		}
		try {
			return ((Flight) javaObject).toJson().toString();
		} catch (JSONException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		try {
			// Every read constructs a fresh Flight from the parsed JSONObject.
			return new Flight(new JSONObject((String) sqlArg));
		} catch (JSONException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		return results.getString(columnPos);
	}

	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		// we always return null, there are no known defaults
		return null;
	}
}
