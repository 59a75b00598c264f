/*
 * Stores a Mission in its own ORMLite table. Each constructor passes its arguments unchanged to
 * Mission, so all fields and the JSON parsing are inherited.
 */
package com.cyririo.android.missions.model;

import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entidadn que refleja la misi√≥n en curso.
 * 
 *
 */
@DatabaseTable
public class CurrentMission extends Mission {

	public CurrentMission() {
		super();
	}

	public CurrentMission(Mission other) {
		super(other);
	}

	// Constructor para deserializaciones.
	public CurrentMission(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
	}

    public CurrentMission(JSONObject json, boolean withExtendedProperties) throws JSONException {
        super(json, withExtendedProperties);
    }

}
