/*
 * A custom ORMLite data type that stores a UserCompany in one text column as its JSON string. When
 * writing, javaToSqlArg serializes the company through toJson. When reading, resultToSqlArg
 * fetches the raw string and sqlArgToJava parses it back into a UserCompany. A JSONException in
 * either direction is wrapped as a SQLException. ORMLite gets the shared instance through the
 * static getSingleton.
 */
package com.cyririo.android.contacts.model;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.cyririo.android.talk.model.UserCompany;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCompanyPersister extends BaseDataType {

	private static UserCompanyPersister singleton = new UserCompanyPersister();

	public static UserCompanyPersister getSingleton() {
		return singleton;
	}

	public UserCompanyPersister() {
		// SqlType.STRING makes the column text. The class array lists the Java type this persister
		// handles.
		super(SqlType.STRING, new Class[] { UserCompany.class });
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		// A null company is stored as SQL NULL instead of as JSON.
		if (javaObject == null)
			return null;
		try {
			return ((UserCompany) javaObject).toJson().toString();
		} catch (JSONException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
		return results.getString(columnPos);
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
		try {
			return new UserCompany(new JSONObject((String) sqlArg));
		} catch (JSONException e) {
			throw new SQLException(e);
		}
	}

	@Override
	public Object parseDefaultString(FieldType fieldType, String defaultString) throws SQLException {
		return null;
	}
}
