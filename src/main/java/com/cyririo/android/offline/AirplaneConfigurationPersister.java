/*
 * An ORMLite data persister that stores an AirplaneConfiguration in a single string column as JSON
 * text. On write, javaToSqlArg serialises the object through its toJson; on read, resultToSqlArg
 * fetches the raw column string and sqlArgToJava parses it into a new AirplaneConfiguration. JSON
 * errors in either direction are rethrown as SQLException so that they surface through the ORM's
 * normal error path.
 */
package com.cyririo.android.offline;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.cyririo.android.missions.model.AirplaneConfiguration;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class AirplaneConfigurationPersister extends BaseDataType {

	
	private static final AirplaneConfigurationPersister singleton = new AirplaneConfigurationPersister();
	

	/**
	 * Singleton access to the persister.
	 */
	public static AirplaneConfigurationPersister getSingleton() {
		return singleton;
	}
	
	public AirplaneConfigurationPersister() {
		// Declares SqlType.STRING as the column type and AirplaneConfiguration as the Java class
		// handled.
		super(SqlType.STRING, new Class[] { AirplaneConfiguration.class });
	}
	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		// A null field is written as SQL NULL rather than being serialised.
		if (javaObject == null) {
			return null;
		}
		try {
			return ((AirplaneConfiguration) javaObject).toJson().toString();
		} catch (JSONException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		try {
			// Each read builds a new AirplaneConfiguration from the stored JSON text.
			return new AirplaneConfiguration(new JSONObject((String) sqlArg));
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
