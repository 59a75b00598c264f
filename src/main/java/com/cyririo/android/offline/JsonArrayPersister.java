/*
 * Stores a JSONArray as its string form in a string column and parses it back with the JSONArray
 * string constructor. No model class is involved, so any JSONArray field can use it as is.
 */
package com.cyririo.android.offline;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayPersister extends BaseDataType {

private static final JsonArrayPersister singleton = new JsonArrayPersister();
	
	public JsonArrayPersister() {
		super(SqlType.STRING, new Class[] { JSONArray.class });
	}

	/**
	 * Singleton access to the persister.
	 */
	public static JsonArrayPersister getSingleton() {
		return singleton;
	}
	
	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		if (javaObject == null) {
			return null;
		}
		// The object is not cast; whatever toString returns is stored, and for a JSONArray that is
		// its JSON text.
		return javaObject.toString();
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		try {
			// Malformed or non-array text raises JSONException, which is reported as SQLException.
			return new JSONArray((String) sqlArg);
		} catch (JSONException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		// The column is read as a plain string, which sqlArgToJava then parses.
		return results.getString(columnPos);
	}

	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		// we always return null, there are no known defaults
		return null;
	}
}
