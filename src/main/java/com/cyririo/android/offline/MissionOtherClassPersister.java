/*
 * An ORMLite data persister that keeps a List of MissionOtherClass in one string column as a JSON
 * array. On write each element's toJson is placed at its own index; on read each array entry is
 * turned back into a MissionOtherClass in the same order. JSON failures in either direction are
 * rethrown as SQLException.
 */
package com.cyririo.android.offline;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.cyririo.android.missions.model.MissionOtherClass;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MissionOtherClassPersister extends BaseDataType {

	private static MissionOtherClassPersister INSTANCE = new MissionOtherClassPersister();
	
	public static MissionOtherClassPersister getSingleton() {
		return INSTANCE;
	}

	public MissionOtherClassPersister() {
		// Declares SqlType.STRING as the stored column type.
		super(SqlType.STRING, new Class[] { MissionOtherClassPersister.class });
	}
	
	
	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject)	throws SQLException {
		if (javaObject == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			List<MissionOtherClass> otherClasses = ((List<MissionOtherClass>)javaObject);
			JSONArray jsonArray = new JSONArray();
			
			// Example: a list of three classes yields a JSON array of three objects at indexes 0
			// to 2; an empty list yields [].
			for(int i=0;i<otherClasses.size();i++) {
				jsonArray.put(i, otherClasses.get(i).toJson());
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
			// Presized to the number of stored entries.
			List<MissionOtherClass> otherClasses = new ArrayList<MissionOtherClass>(jsonArray.length());
			
			for(int i=0;i<jsonArray.length();i++) {
				// An entry that is not a JSON object makes getJSONObject throw JSONException,
				// which becomes SQLException.
				otherClasses.add(new MissionOtherClass(jsonArray.getJSONObject(i)));
			}
			
			return otherClasses;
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
