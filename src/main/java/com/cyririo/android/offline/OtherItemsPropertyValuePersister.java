/*
 * Stores a list of KeyValueAsStringDTO items in one string column as JSON array text, and rebuilds
 * the list on load. On save, javaToSqlArg turns each item into its JSON form. On load, ORMLite
 * reads the column through resultToSqlArg and passes that string to sqlArgToJava. A JSON error in
 * either direction comes out as SQLException.
 */
package com.cyririo.android.offline;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.support.DatabaseResults;
import com.cyririo.android.util.KeyValueAsStringDTO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *  j256 persister to handle List<KeyValueAsStringDTO>
 */
public class OtherItemsPropertyValuePersister extends BaseDataType {

	/**
	 * This is the shared instance returned by getSingleton, the static method ORMLite looks up to
	 * obtain a persister.
	 */
	private static OtherItemsPropertyValuePersister INSTANCE = new OtherItemsPropertyValuePersister();

	public OtherItemsPropertyValuePersister() {
		super(SqlType.STRING, new Class[] { OtherItemsPropertyValuePersister.class });
	}

	public static OtherItemsPropertyValuePersister getSingleton() {
		return INSTANCE;
	}

	public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
		if (javaObject == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			List<KeyValueAsStringDTO> items = (List<KeyValueAsStringDTO>)javaObject;
			JSONArray jsonArray = new JSONArray();
			// Each item goes in at its own index, so list order survives the round trip. An empty
			// list is written as "[]" and reads back as an empty list.
			for (int i=0; i<items.size(); i++) {
				jsonArray.put(i, items.get(i).getJson());
			}
			return jsonArray.toString();
		} catch (JSONException ex) {
			throw new SQLException(ex);
		}
	}

    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
    	try {
    		JSONArray jsonArray = new JSONArray((String)sqlArg);
    		// Every array element must be a JSON object; otherwise getJSONObject throws
    		// JSONException, which is rethrown as SQLException.
    		List<KeyValueAsStringDTO> listItems = new ArrayList<KeyValueAsStringDTO>(jsonArray.length());
    		for (int i=0; i<jsonArray.length(); i++) {
    			KeyValueAsStringDTO value = new KeyValueAsStringDTO(jsonArray.getJSONObject(i));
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
		return null;
	}
}
