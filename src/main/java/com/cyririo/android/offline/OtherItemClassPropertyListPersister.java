/*
 * Lets OrmLite store a list of OtherItemPropertyConfiguration in one text column as a JSON array.
 * On write, javaToSqlArg puts each element's toJson at its own index. On read, resultToSqlArg
 * fetches the column string and sqlArgToJava rebuilds a new ArrayList in the same order. JSON
 * errors on either path are rethrown as SQLException.
 */
package com.cyririo.android.offline;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.cyririo.android.missions.model.OtherItemPropertyConfiguration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherItemClassPropertyListPersister extends BaseDataType {
	/**
	 * OrmLite fetches this instance through getSingleton when a field names this class as its
	 * persister.
	 */
	private static OtherItemClassPropertyListPersister INSTANCE = new OtherItemClassPropertyListPersister();

	public static OtherItemClassPropertyListPersister getSingleton() {
		return INSTANCE;
	}

	public OtherItemClassPropertyListPersister() {
		super(SqlType.STRING, new Class[] { OtherItemClassPropertyListPersister.class });
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object obj) throws SQLException {

		// A null list is stored as SQL NULL rather than as "[]".
		if (obj == null) {
			return null;
		}
		try {
			List<OtherItemPropertyConfiguration> list = (List<OtherItemPropertyConfiguration>) obj;
			JSONArray array = new JSONArray();
			for (int i = 0; i < list.size(); i++) {
				JSONObject currentObject = list.get(i).toJson();
				array.put(i, currentObject);
			}
			return array.toString();
		} catch (JSONException e) {
			
			throw new SQLException(e);
		}
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		try {
			JSONArray jsonArray = new JSONArray((String) sqlArg);
			ArrayList newArray = new ArrayList<OtherItemPropertyConfiguration>(jsonArray.length());
			for (int i = 0; i < jsonArray.length(); i++) {
				// Elements come back in array order, so a list stored as [a, b] is rebuilt as [a,
				// b]; an empty "[]" gives an empty list.
				newArray.add(new OtherItemPropertyConfiguration(jsonArray.getJSONObject(i)));
			}
			return newArray;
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
		// Default-value strings are not parsed, so any default declared on the field becomes null.
		return null;
	}

}
