/*
 * Stores a JSONObject as its string form in a string column and rebuilds it with the JSONObject
 * string constructor on read. Writing needs no conversion step beyond toString; reading wraps
 * parse errors in SQLException.
 */
package com.cyririo.android.offline;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectPersister extends BaseDataType {

	private static final JsonObjectPersister singleton = new JsonObjectPersister();
	
	public JsonObjectPersister() {
		super(SqlType.STRING, new Class[] { JSONObject.class });
	}

	/**
	 * Singleton access to the persister.
	 */
	public static JsonObjectPersister getSingleton() {
		return singleton;
	}
	
	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		if (javaObject == null) {
			return null;
		}
		// No cast is made; the value's toString is stored, which for a JSONObject is its JSON
		// text.
		return javaObject.toString();
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		try {
			// Text that does not parse as a JSON object raises JSONException, surfaced as
			// SQLException.
			return new JSONObject((String) sqlArg);
		} catch (JSONException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		// The raw column string is handed on unchanged to sqlArgToJava.
		return results.getString(columnPos);
	}

	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultStr) throws SQLException {
		// we always return null, there are no known defaults
		return null;
	}
	
}
