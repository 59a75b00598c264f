/*
 * An ORMLite data persister that keeps an AirportLocation as JSON text in a string column. Writing
 * calls toJson on the object and stores its string form; reading takes the column as a string and
 * passes the parsed JSONObject to the AirportLocation constructor. Any JSONException is wrapped in
 * SQLException.
 */
package com.cyririo.android.offline;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.cyririo.android.missions.model.AirportLocation;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AirportLocationPersister extends BaseDataType {
	
	private static final AirportLocationPersister singleton = new AirportLocationPersister();
	

	/**
	 * Singleton access to the persister.
	 */
	public static AirportLocationPersister getSingleton() {
		return singleton;
	}
	
	public AirportLocationPersister() {
		// The column is stored as a string, and AirportLocation is the Java class this persister
		// serves.
		super(SqlType.STRING, new Class[] { AirportLocation.class });
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		// Null values are stored as SQL NULL without calling toJson.
		if (javaObject == null) {
			return null;
		}
		try {
			return ((AirportLocation) javaObject).toJson().toString();
		} catch (JSONException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		try {
			// Text that is not a valid JSON object raises JSONException, which is reported as
			// SQLException.
			return new AirportLocation(new JSONObject((String) sqlArg));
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
