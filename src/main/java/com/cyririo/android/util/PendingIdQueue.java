package com.cyririo.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyririo.android.errors.ApplicationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ids of operations a background service is working on, with their outcome, kept in the default
 * preferences as a JSON object {"id": "state"} under the list's name. A screen records an id
 * before it starts the operation, the service records the outcome, and the screen reads it back
 * even if it was not running when the outcome came.
 */
public class PendingIdQueue {

    public enum PendingIdState {
        Pending, Success, Failed
    }

    public static synchronized void addPendingId(Context context, int id, String listName) throws ApplicationException {
        setPendingIdState(context, id, listName, PendingIdState.Pending);
    }

    public static synchronized void setPendingIdState(Context context, int id, String listName, PendingIdState state) throws ApplicationException {
        JSONObject list = readList(context, listName);
        try {
            list.put(String.valueOf(id), state.name());
        } catch (JSONException e) {
            throw new ApplicationException("Failed to store pending id " + id, e);
        }
        getPrefs(context).edit().putString(listName, list.toString()).apply();
    }

    /**
     * @return null when the id is not in the list
     */
    public static synchronized PendingIdState getPendingIdState(Context context, int id, String listName) throws ApplicationException {
        String state = readList(context, listName).optString(String.valueOf(id), null);
        return state == null ? null : PendingIdState.valueOf(state);
    }

    public static synchronized void clearPendingIdList(Context context, String listName) {
        getPrefs(context).edit().remove(listName).apply();
    }

    private static JSONObject readList(Context context, String listName) throws ApplicationException {
        try {
            return new JSONObject(getPrefs(context).getString(listName, "{}"));
        } catch (JSONException e) {
            throw new ApplicationException("Failed to read pending id list " + listName, e);
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
}
