/*
 * An ORMLite data persister that stores a MissionOtherCategory as JSON text in a string column. On
 * write it takes the category's getJsonObject result and stores its string form; on read, the
 * column string is parsed and passed to the MissionOtherCategory constructor. JSON errors are
 * wrapped in SQLException.
 */
package com.cyririo.android.offline;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.cyririo.android.missions.model.MissionOtherCategory;
import com.cyririo.android.missions.model.MissionVariant;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionOtherCategoryPersister extends BaseDataType {

	private static final MissionOtherCategoryPersister singleton = new MissionOtherCategoryPersister();

	/**
	 * Singleton access to the persister.
	 */
	public static MissionOtherCategoryPersister getSingleton() {
		return singleton;
	}

	public MissionOtherCategoryPersister() {
		// Declares a string column with MissionOtherCategory as the Java class.
		super(SqlType.STRING, new Class[] { MissionOtherCategory.class });
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object obj) throws SQLException {
		// A null category is written as SQL NULL.
		if (obj == null) {
			return null;
		}
		try {
			// Serialises through getJsonObject rather than toJson; the string form of its result
			// is what gets stored.
			return ((MissionOtherCategory) obj).getJsonObject().toString();
		} catch (JSONException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		try {
			// Each read builds a new MissionOtherCategory from the parsed object.
			return new MissionOtherCategory(new JSONObject((String) sqlArg));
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
