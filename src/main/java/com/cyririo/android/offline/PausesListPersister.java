/*
 * Keeps a list of PauseEvent values in one string column as JSON array text. javaToSqlArg
 * serializes each event with toJson, and resultToSqlArg reads the raw column string. sqlArgToJava
 * then rebuilds the events from the parsed array. JSON failures are rethrown as SQLException.
 */
package com.cyririo.android.offline;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.cyririo.android.missions.model.PauseEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PausesListPersister extends BaseDataType {

	private static PausesListPersister INSTANCE = new PausesListPersister();

	public PausesListPersister() {
		super(SqlType.STRING, new Class[] { PausesListPersister.class });
	}

	public static PausesListPersister getSingleton() {
		return INSTANCE;
	}

	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		// A null list is stored as SQL null, not as "[]".
		if (javaObject == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			List<PauseEvent> pauses = (List<PauseEvent>) javaObject;
			JSONArray jsonArray = new JSONArray();
			for (int i=0; i<pauses.size(); i++) {
				// For example, two pauses produce "[{...},{...}]", with element 0 holding the
				// first pause.
				jsonArray.put(i, pauses.get(i).toJson());
			}
			return jsonArray.toString();
		} catch (JSONException ex) {
			throw new SQLException(ex);
		}
	}

    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
    	try {
    		JSONArray jsonArray = new JSONArray((String)sqlArg);
    		// The capacity matches the array length, so the list never resizes while it is filled.
    		List<PauseEvent> listItems = new ArrayList<PauseEvent>(jsonArray.length());
    		for (int i=0; i<jsonArray.length(); i++) {
    			PauseEvent value = new PauseEvent(jsonArray.getJSONObject(i));
    			listItems.add(value);
    		}
    		return listItems;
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
		// Column default strings are ignored, and null is returned whatever defaultStr holds.
		return null;
	}

}
