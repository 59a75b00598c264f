/*
 * An ORMLite data persister that keeps a List of ExtendedProperties in one string column as a JSON
 * array. javaToSqlArg converts each element with toJson and places it at the same index in the
 * array; sqlArgToJava walks the stored array in order and rebuilds each element from its JSON
 * object, so list order survives a round trip. JSON failures are wrapped in SQLException.
 */
package com.cyririo.android.offline;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.cyririo.android.missions.model.AirplaneConfiguration;
import com.cyririo.android.missions.model.ExtendedProperties;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ExtendedPropertiesPersister extends BaseDataType {

	
	private static final ExtendedPropertiesPersister singleton = new ExtendedPropertiesPersister();
	

	/**
	 * Singleton access to the persister.
	 */
	public static ExtendedPropertiesPersister getSingleton() {
		return singleton;
	}
	
	public ExtendedPropertiesPersister() {
		// Declares SqlType.STRING as the stored column type.
		super(SqlType.STRING, new Class[] { AirplaneConfiguration.class });
	}
	@Override
	public Object javaToSqlArg(FieldType fieldType, Object value) throws SQLException {

		if (value == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			List<ExtendedProperties> properties = ((List<ExtendedProperties>)value);
			JSONArray jsonArray = new JSONArray();
			
			// Example: a two-element list becomes a two-element array, with index 0 and index 1
			// each holding that element's toJson output; an empty list is stored as [].
			for(int i=0;i<properties.size();i++) {
				jsonArray.put(i, properties.get(i).toJson());
			}
			
			return jsonArray.toString();

		} catch (JSONException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		try {
			JSONArray jsonArray = new JSONArray((String) sqlArg);
			// Sized to the array length so that the list does not have to grow while it is filled.
			List<ExtendedProperties> properties = new ArrayList<ExtendedProperties>(jsonArray.length());
			
			for(int i=0;i<jsonArray.length();i++) {
				// getJSONObject throws JSONException if an entry is not an object, and that is
				// rethrown as SQLException.
				properties.add(new ExtendedProperties(jsonArray.getJSONObject(i)));
			}
			
			return properties;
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
