/*
 * Base class for rows handled by DBManager: every public field, the inherited ID included, is a
 * column, and the simple class name is the table. Reflection over getFields drives both the CREATE
 * TABLE text and the key-value map used for writes and JSON, so only public fields are stored.
 */
package eu.pellavio.sdk.analytics.data.common;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

import org.json.simple.JSONObject;

public abstract class EntityModel implements Serializable {
	private static final long serialVersionUID = 6574990504099094038L;

	/**
	 * Row id, written by DBManager.insertEntity and matched by update and delete; its column name
	 * comes from getPrimaryKey.
	 */
	public Long ID;

	public JSONObject toJSONObject() {
		return new JSONObject(keysValues(false));
	}

	public String getTableName() {
		return this.getClass().getSimpleName();
	}

	public Long getID() {
		return this.ID;
	}

	protected String getSelectAllQuery() {
		return "SELECT * FROM " + getTableName();
	}

	protected String getCreateTableQuery() {
		StringBuilder sb = new StringBuilder();
		Field[] fields = this.getClass().getFields();

		for (Field field : fields) {
			if (!field.getName().equals(getPrimaryKey()))
				sb.append(field.getName() + " "
						+ getTypeOfField(field) + ", ");
		}

		// Cutting the last two characters drops the trailing comma and space, so at least one
		// public field besides the key is needed; e.g. name and count give CREATE TABLE Event (ID
		// INTEGER PRIMARY KEY, name TEXT, count INTEGER ), in getFields order.
		String s = sb.subSequence(0, sb.toString().length() - 2).toString();
		String query = "CREATE TABLE " + getTableName() + " (" + getPrimaryKey()
				+ " INTEGER PRIMARY KEY, " + s + " )";

		return query;
	}

	protected String getDropTableQuery() {
		return "DROP TABLE IF EXISTS " + getTableName();
	}

	private String getTypeOfField(Field f) {
		Class<?> fieldClass = f.getType();

		// Only boxed Integer and Long map to INTEGER, and boxed Float and Double to REAL;
		// primitives and every other type become TEXT.
		if (fieldClass == Integer.class || fieldClass == Long.class)
			return "INTEGER";
		else if (fieldClass == Float.class || fieldClass == Double.class)
			return "REAL";
		else if (fieldClass == String.class) {
		}
		return "TEXT";
	}

	public boolean setValue(String fieldName, Object o) {
		if (Arrays.asList(getFieldNames()).contains(fieldName)) {
			Field[] fields = this.getClass().getFields();
			for (Field f : fields) {
				if (f.getName().equals(fieldName)) {
					try {
						f.set(this, o);
						return true;
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	public String[] getFieldNames() {
		Field[] fields = this.getClass().getFields();
		String[] fieldsNames = new String[fields.length];
		int i = 0;
		for (Field f : fields) {
			fieldsNames[i] = f.getName();
			i++;
		}
		return fieldsNames;
	}

	public HashMap<String, Object> keysValues(boolean withID) {
		HashMap<String, Object> keysValues = new HashMap<String, Object>();
		Field[] fields = this.getClass().getFields();

		for (Field f : fields) {
			try {
				// Null values stay in the map as keys, so every public field is listed.
				if (f.get(this) != null)
					keysValues.put(f.getName(), f.get(this));
				else
					keysValues.put(f.getName(), null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// Dropping the key entry is what lets insertions leave the ID to SQLite.
		if (withID == false && keysValues.containsKey(getPrimaryKey()))
			keysValues.remove(getPrimaryKey());
		return keysValues;
	}

	/*
	 * * /
	 * 
	 * Override the following methods when entity will have relationships with
	 * others.
	 * 
	 * /* * /
	 */

	public static EntityModel createFromJSON(JSONObject json) {
		return null;
	}

	public String getPrimaryKey() {
		return "ID";
	}

	public void hydrateRelationships(DBManager helper) {
	}
}
