package eu.pellavio.sdk.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * PrefUtils is a SharedPreferences wrapper made to storing easyly informations
 *
 */
public class PrefUtils {

	/**
	 * Starts out null. Call setSharedPrefName before any overload that takes no file name.
	 */
	private static String _sharedPrefName;
	
	/**
	 * Set the default name for the local storage
	 * @param name
	 */
	public static void setSharedPrefName(String name) {
		_sharedPrefName = name;
	}

	/**
	 * Set a pref using the default SharedPref name
	 * @param name name of the preference
	 * @param value value of the preference
	 */
	public static void setPref(Context context, String name, Object value) {
		setPref(context, _sharedPrefName, name, value);
	}

	/**
	 * Set a pref using the passed SharedPref name
	 * @param sharedPrefName SharedPref name
	 * @param name name of the pref
	 * @param value value of the pref
	 */
	public static void setPref(Context context, String sharedPrefName,
			String name, Object value) {
		// MODE_PRIVATE limits the file to this app.
		SharedPreferences.Editor editor = context.getSharedPreferences(sharedPrefName,
				Context.MODE_PRIVATE).edit();

		// Only String, Integer, Float, Boolean and Long are stored. Any other type is only logged
		// and nothing is written. A null value throws NullPointerException at getClass().
		if (value instanceof String)
			editor.putString(name, (String) value);
		else if (value instanceof Integer)
			editor.putInt(name, (Integer) value);
		else if (value instanceof Float)
			editor.putFloat(name, (Float) value);
		else if (value instanceof Boolean)
			editor.putBoolean(name, (Boolean) value);
		else if (value instanceof Long)
			editor.putLong(name, (Long) value);
		else
			System.out.println("(" + value.getClass()
					+ ") not supported by setPrefs");

		// commit() writes synchronously and blocks the calling thread until the file is saved.
		editor.commit();
	}
	
	/**
	 * 
	 * Remove a pref using the default SharedPreference name
	 * 
	 * @param context
	 * @param name the name of the variable to remove
	 */
	public static void removePref(Context context, String name) {
		removePref(context, _sharedPrefName, name);
	}
	
	/**
	 * 
	 * Remove a pref using a custom SharedPreference name
	 * 
	 * @param context
	 * @param sharedPrefName the SharedPreference name
	 * @param name the name of the variable to remove
	 */
	public static void removePref(Context context, String sharedPrefName, String name) {
		// An absent key causes no write at all.
		if (context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).contains(name))
			context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE)
				.edit().remove(name).commit();
	}
	
	/**
	 * Get a pref associated to the name passed using the default name for SharedPref
	 * @param name name of the pref
	 * @return the pref
	 */
	public static Object getPref(Context context, String name) {
		return getPref(context, _sharedPrefName, name);
	}

	/**
	 * Get a pref associated to the name passed using the passed name for SharedPref
	 * @param sharedPrefName name for the SharedPref
	 * @param name name of the pref
	 * @return the pref or null if the pref doesn't exist
	 */
	public static Object getPref(Context context, String sharedPrefName,
			String name) {
		// getAll() keeps the stored type, so callers must cast. An absent key gives null.
		return context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE)
				.getAll().get(name);
	}
	
	/**
	 * Get a pref associated to the name passed using the default name for SharedPref
	 * @param name name of the pref
	 * @param defaultValue default value to return
	 * @return the pref or defaultValue is the pref doesn't exist
	 */
	public static Object getPrefOrDefault(Context context, String name, Object defaultValue) {
		return getPrefOrDefault(context, _sharedPrefName, name, defaultValue);
	}
	
	/**
	 * Get a pref associated to the name passed using the passed name for SharedPref
	 * @param sharedPrefName name for the SharedPref
	 * @param name name of the pref
	 * @param defaultValue default value to return
	 * @return the pref or defaultValue is the pref doesn't exist
	 */
	public static Object getPrefOrDefault(Context context, String sharedPrefName, String name, Object defaultValue) {
		// The default is returned only when the key is absent from the file.
		if (prefContainsKey(context, sharedPrefName, name))
			return getPref(context, sharedPrefName, name);
		return defaultValue;
	}
	
	/**
	 * Check if a Shared pref with the name passed as argument exists or not
	 * @param name name of the Shared Pref
	 * @return true if the Shared Pref is stored into the device, false otherwise
	 */
	public static boolean prefContainsKey(Context context, String name) {
		return prefContainsKey(context, _sharedPrefName, name);
	}
	
	/**
	 * Check if a Shared pref with the name passed as argument exists or not
	 * @param sharedPrefName name for the SharedPref
	 * @param name name of the Shared Pref
	 * @return true if the Shared Pref is stored into the device, false otherwise
	 */
	public static boolean prefContainsKey(Context context, String sharedPrefName, String name) {
		return context.getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE).contains(name);
	}
}
