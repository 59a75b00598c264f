/*
 * An ORMLite data persister that keeps a MissionVariant as JSON text in a string column. Writes
 * store the string form of toJson; reads take the column string, parse it into a JSONObject and
 * construct a new MissionVariant from it. Any JSONException is wrapped in SQLException.
 */
package com.cyririo.android.offline;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.cyririo.android.missions.model.MissionVariant;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionVariantPersister extends BaseDataType {

	private static final MissionVariantPersister singleton = new MissionVariantPersister();

	/**
	 * Singleton access to the persister.
	 */
	public static MissionVariantPersister getSingleton() {
		return singleton;
	}

	public MissionVariantPersister() {
		// Declares SqlType.STRING as the column type, with MissionVariant as the Java class.
		super(SqlType.STRING, new Class[] { MissionVariant.class });
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object obj) throws SQLException {
		// A null variant is written as SQL NULL.
		if (obj == null) {
			return null;
		}
		try {
			return ((MissionVariant) obj).toJson().toString();
		} catch (JSONException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		try {
			// A new MissionVariant is built from the parsed JSON on every read.
			return new MissionVariant(new JSONObject((String) sqlArg));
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
