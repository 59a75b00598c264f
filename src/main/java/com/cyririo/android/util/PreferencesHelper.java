/*
 * Stores and reads the user's session, team, mission, beacon and server settings in Android
 * SharedPreferences through static methods. Most values live in one private preferences file
 * reached through getPrefs and getEditor, which fall back to the application context when given
 * null. The phone number, its source, the ACRA user id and the user language live in the default
 * preferences instead. Service URLs are lowercased on write and held in static caches that their
 * getters fill lazily. Structured values are stored as text: Gson JSON for beacons, org.json for
 * account info, languages, team data and favourite airlines, underscore-separated airline ids, and
 * Joda ISO strings for one timestamp. resetUserValues removes the session keys but keeps the
 * service URLs and environment.
 */
package com.cyririo.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.lead.manageteam.model.MyTeamData;
import com.cyririo.android.login.LoginActivity;
import com.cyririo.android.login.model.Language;
import com.cyririo.android.missions.model.beacon.AbstractBeacon;
import com.cyririo.android.missions.model.beacon.ibeacon.IBeacon;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.sync.TimeChangedReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesHelper {

	public static final String TAG = "PreferencesHelper";

	/**
	 * Per-category counters. In this class they are only removed, by resetUserValues, and never
	 * read or written.
	 */
	private static final String LOST_AND_FOUND_COUNT = "lostandfoundcount";
	private static final String MAINTENANCE_COUNT = "maintenancecount";
	private static final String SECURITY_COUNT = "securitycount";

	/**
	 * Key for the current team position id. setCurrentPosition and updateTeamInfo write it, and
	 * getCurrentPositionId reads it, returning -1 when it is absent.
	 */
	private static String CURRENT_TEAM_POSITION_ID = "CurrentPositionId";
	private static final String ACTIVE_MISSION_ID = "activeMissionId";
	private static final String USER_LANGUAGES = "languages";
	private static final String PENDING_COMPLETE_MISSION = "pendingCompleteMission";
	private static final String USER_AIRLINES = "preferedAirlines";
	private static final String TEAM_SIZE = "teamSize";
	/**
	 * Holds the must-change-credentials flag written by setMustChangeCredentials, not a password.
	 */
	public static final String TEMPORARY_PASSWORD_KEY = "temporaryPassword";
    public static final String TEAM_POSITION_CHANGED = "teamPositionChanged";
	private static final String UNREAD_NOTES = "unreadNotes";
	private static final String UNRECOVERED_ITEMS_COUNT = "unrecoveredItems";
	public static final String IS_CHANNEL = "isChannel";
    public static final String FIREBASE_TOKEN = "firebaseToken";


	/**
	 * The keys from here to MATTER_MOST_URL are public, so other classes may read these entries by
	 * name. Changing a value leaves data already stored under the old key unreachable.
	 */
	public static final String TOKEN = "token";
	public static final String USER_ID = "userId";
    public static final String EMAIL = "email";
    public static final String TEAM_JOB_GROUP_ID = "teamJobGroupId";
    public static final String TEAM_ID = "teamId";
    public static final String JOB_ID = "jobId";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String JOB_NAME = "jobName";
    public static final String TEAM_NAME = "teamName";
    public static final String MY_TEAM_DATA = "myTeamData";
    public static final String USER_IS_TEAM_LEAD = "userIsTeamLead";
    public static final String CURRENT_TEAM_JOB_GROUP_HAS_OTHER_LEAD = "currentTeamJobGroupHasOtherLead";
    /**
     * This class has no getter for this key. setHasLeadRights writes it and resetUserValues
     * removes it.
     */
    private static final String HAS_LEAD_RIGHTS = "hasLeadRights";
    public static final String ACTIVE_COMPANY_ID = "activeCompanyId";
    public static final String USER_ACCOUNT_INFO = "userAccountInfo";
	public static final String SERVER_URL = "serverUrl";
	public static final String AMAZON_IMAGES_URL = "amazonImagesUrl";
	public static final String LOGGED_IN = "loggedIn";
	public static final String EXPIRED_TOKEN = "expired";
	public static final String CONTACT_REFRESH_TIMESTAMP = "contactRefreshTimestamp";
	public static final String SESSION_START_TIME = "sessionStartTime";
	public static final String LAST_ACTIVITY_DATE = "timeSinceLastActivity";
	public static final String LAST_UNRECOVERED_ITEMS_REFRESH = "lastUnrecoveredItemsRefresh";
	public static final String FAVOURITE_AIRLINES = "favouriteAirlines";
	/**
	 * Both time corrections are stored as longs. setUserAccountInfo rewrites both of them together
	 * when the server time offset changes.
	 */
	public static final String ELAPSED_TIME_DIFFERENCE = "elapsedTimeDifference";
	public static final String ANTI_CHEATING_TIME_OFFSET = "cheatingOffset";
	public static final String NOTES_READ_DATE = "NOTES_READ_DATE";
	public static final String DATA_CLEARED = "DataCleared";
	public static final String CURRENT_MISSION_FIRST_START = "currentMissionFirstStart";
	public static final String CHAT_TOKEN = "chatToken";
	public static final String HAS_BLUETOOTH_LE = "HasBluetoothLe";
	public static final String CHANNEL_URL = "channelUrl";
	public static final String FIREBASE_URL = "firebaseUrl";
	public static final String OBSERVATION_URL = "observationUrl";
	public static final String PHONE = "phoneNumber";
	public static final String AMAZON_PHOTO = "userAmazonPhoto";
	public static final String PHONE_NUMBER_SOURCE = "phoneNumberSource";
	public static final String PENDING_AUDIT_OUTCOMES = "pendingAuditOutcomes";
	public static final String NEAREST_BEACON = "currentNearestBeacon";
	public static final String SCANNED_ALL_BEACONS = "scannedAllBeacons";
	public static final String COUNTRY = "country";
	public static final String MATTER_MOST_URL = "matterMostUrl";

	
	public static final String PHONE_PENDING = "pending";
	/**
	 * Returned by getActiveMissionId when no mission id has been stored.
	 */
	public static final int NO_ACTIVE_MISSION = 0;
	public static final String DEFAULT_MISSION_TYPE = "DefaultMissionType";
	private static final String CURRENT_ENVIRONMENT = "currentEnvironment";

	/**
	 * Lazy caches for the service URLs. A null cache means the value is not loaded yet, so its
	 * getter reads the private file. Each URL setter updates its cache at the same time as storage
	 * when it writes.
	 */
	private static String CACHED_SERVICE_URL;
	private static String CACHED_AMAZON_URL;
	private static String CACHED_FIREBASE_SERVICE_URL;
	private static String CACHED_MATTER_MOST_SERVICE_URL;
	private static String CACHED_OBSERVATION_SERVICE_URL;
	private static String CACHED_CHANNEL_SERVICE_URL;




	/**
	 * Removes all session keys from the private file through one editor and one commit. A second
	 * commit then removes the language and ACRA email entries from the default preferences.
	 * Service URLs, environment, phone number, team job group id, current position, duplicate
	 * photo id and the two time corrections are not removed.
	 */
	public static void resetUserValues(Context context) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.remove(PreferencesHelper.TOKEN);
        editor.remove(PreferencesHelper.FIREBASE_TOKEN);
        editor.remove(PreferencesHelper.CHAT_TOKEN);
        editor.remove(PreferencesHelper.IS_CHANNEL);
        editor.remove(PreferencesHelper.EMAIL);
        editor.remove(PreferencesHelper.FIRST_NAME);
        editor.remove(PreferencesHelper.LAST_NAME);
        editor.remove(PreferencesHelper.JOB_ID);
        editor.remove(PreferencesHelper.JOB_NAME);
        editor.remove(PreferencesHelper.TEAM_ID);
        editor.remove(PreferencesHelper.TEAM_NAME);
        editor.remove(PreferencesHelper.USER_ACCOUNT_INFO);
        editor.remove(PreferencesHelper.USER_ID);
        editor.remove(PreferencesHelper.ACTIVE_COMPANY_ID);
        editor.remove(PreferencesHelper.USER_IS_TEAM_LEAD);
        editor.remove(PreferencesHelper.USER_LANGUAGES);
        editor.remove(PreferencesHelper.ACTIVE_MISSION_ID);
        editor.remove(PreferencesHelper.PENDING_AUDIT_OUTCOMES);
        editor.remove(PreferencesHelper.LOGGED_IN);
        editor.remove(PreferencesHelper.TEAM_SIZE);
        editor.remove(PreferencesHelper.CONTACT_REFRESH_TIMESTAMP);
        editor.remove(PreferencesHelper.SESSION_START_TIME);
        editor.remove(PreferencesHelper.LAST_ACTIVITY_DATE);
        editor.remove(PreferencesHelper.UNREAD_NOTES);
        editor.remove(PreferencesHelper.FAVOURITE_AIRLINES);
        editor.remove(PreferencesHelper.MY_TEAM_DATA);
        editor.remove(PreferencesHelper.LAST_UNRECOVERED_ITEMS_REFRESH);
		editor.remove(PreferencesHelper.LOST_AND_FOUND_COUNT);
		editor.remove(PreferencesHelper.MAINTENANCE_COUNT);
		editor.remove(PreferencesHelper.SECURITY_COUNT);
		editor.remove(PreferencesHelper.UNRECOVERED_ITEMS_COUNT);
		editor.remove(PreferencesHelper.CURRENT_MISSION_FIRST_START);
		editor.remove(PreferencesHelper.NEAREST_BEACON);
		editor.remove(PreferencesHelper.HAS_LEAD_RIGHTS);
        editor.commit();

        // The language preference and ACRA email live in the default preferences, not the private
        // file, so they need their own editor and commit.
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor defaultEditor = defaultPrefs.edit();
        defaultEditor.remove(context.getResources().getString(R.string.prefUserLanguage));
		defaultEditor.remove(context.getString(R.string.acraEmailPreference));
		defaultEditor.commit();

		// Only the server URL cache is dropped; the other URL caches keep their values. SERVER_URL
		// itself stays stored, so the next getServerURL reads the same value back.
		CACHED_SERVICE_URL = null;
	}

	public static String getToken(Context context) {
		// Returns an empty string rather than null when no token is stored.
		return getPrefs(context).getString(TOKEN, "");
	}

	public static void setToken(Context context, String token) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(PreferencesHelper.TOKEN, token);
        editor.commit();
    }

    public static void setFireBaseToken(Context context, String firebaseToken) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(PreferencesHelper.FIREBASE_TOKEN, firebaseToken);
        editor.commit();
    }

	public static String getFirebaseToken(Context context) {
		return getPrefs(context).getString(FIREBASE_TOKEN, "");
	}

    public static void setChatToken(Context context, String chatToken) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(PreferencesHelper.CHAT_TOKEN, chatToken);
        editor.commit();
    }

    public static void setIsChannel(Context context, boolean isChannelEnabled) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(PreferencesHelper.IS_CHANNEL, isChannelEnabled);
        editor.commit();
    }

    public static boolean isChannelEnabled(Context context)
	{
		return getPrefs(context).getBoolean(IS_CHANNEL, false);
	}

	public static String getChatToken(Context context) {
		return getPrefs(context).getString(PreferencesHelper.CHAT_TOKEN, "");
	}


	/**
	 * The beacon is stored as Gson JSON. Gson writes a null beacon as the text "null".
	 */
	public static void setNearestBeacon(Context context, AbstractBeacon beacon) {
		SharedPreferences.Editor editor = getEditor(context);
		Gson gson = new Gson();
		String json = gson.toJson(beacon);
		editor.putString(PreferencesHelper.NEAREST_BEACON, json);
		editor.commit();
	}

	/**
	 * Always deserializes into IBeacon, whatever AbstractBeacon subtype was stored, so only
	 * IBeacon's fields are filled.
	 */
	public static AbstractBeacon getNearestBeacon(Context context) {
		Gson gson = new Gson();
		return gson.fromJson(getPrefs(context).getString(PreferencesHelper.NEAREST_BEACON, ""), IBeacon.class);
	}

	/**
	 * The whole string-keyed map is stored as one Gson JSON object under a single key.
	 */
	public static void setScannedAllBeacons(Context context, HashMap<String, AbstractBeacon> beaconList) {
		SharedPreferences.Editor editor = getEditor(context);
		Gson gson = new Gson();
		String json = gson.toJson(beaconList);
		editor.putString(PreferencesHelper.SCANNED_ALL_BEACONS, json);
		editor.commit();
	}

	/**
	 * The anonymous TypeToken subclass keeps the generic type at runtime, so Gson builds a HashMap
	 * whose values are IBeacon instances. That map is then returned as HashMap<String,
	 * AbstractBeacon> through fromJson's inferred return type.
	 */
	public static HashMap<String, AbstractBeacon> getScannedAllBeacons(Context context) {
		Gson gson = new Gson();
		return gson.fromJson(getPrefs(context).getString(PreferencesHelper.SCANNED_ALL_BEACONS, ""), new TypeToken<HashMap<String, IBeacon>>() {
		}.getType());
	}

    /**
     * Returns -1 when no user id is stored.
     */
    public static int getUserId(Context context) {
		return getPrefs(context).getInt(USER_ID, -1);
	}

    /**
     * Returns 0 when the key is absent. Nothing in this class writes this key.
     */
    public static int getActiveCompanyId(Context context) {
        return getPrefs(context).getInt(ACTIVE_COMPANY_ID, 0);
    }

	/**
	 * Writes the id as a string to the private file, then copies it into the default preferences
	 * under "acra.user.email". A null id removes USER_ID from the private file, because putString
	 * with null acts as remove. String.valueOf stores the text "null" in the default preferences.
	 */
	public static void setUserId(Context context, String userID) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(USER_ID, userID);
        editor.commit();

        // Set userId for ACRA app report
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor defaultEditor = defaultPrefs.edit();
        defaultEditor.putString("acra.user.email", String.valueOf(userID));
        defaultEditor.commit();

	}

	public static String getEmail(Context context) {
		return getPrefs(context).getString(EMAIL, "");
	}

	public static void setEmail(Context context, String email) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(EMAIL, email);
        editor.commit();
    }

    public static void setTeamJobGroupId(Context context, int teamJobGroupId)
	{
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt(TEAM_JOB_GROUP_ID, teamJobGroupId);
		editor.commit();
	}

    public static int getTeamJobGroupId(Context context) {
        // Returns -1 when absent, like team id and position. updateTeamInfo writes -1 explicitly
        // when it has no team data.
        return getPrefs(context).getInt(TEAM_JOB_GROUP_ID, -1);
    }
    public static void setTeamId(Context context, int teamId)
	{
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt(TEAM_ID, teamId);
		editor.commit();
	}

    public static int getTeamId(Context context) {
        return getPrefs(context).getInt(TEAM_ID, -1);
    }

	/**
	 * Every accessor of the private file goes through here, and a null context falls back to the
	 * application instance's context. The file name is fixed, so all callers share one file.
	 * Methods that call PreferenceManager directly have no such null fallback.
	 */
	private static SharedPreferences getPrefs(Context context) {
		Context applicationContext =
				context != null ? context : CyriRioApplication.getInstance().getApplicationContext();
		return applicationContext.getSharedPreferences("joinTempFile", Context.MODE_PRIVATE);
	}
	
	/**
	 * The phone number and its source live in the default preferences, so resetUserValues leaves
	 * them in place. The number is written to the debug log.
	 */
	public static void setPhoneNumber(Context context, String phoneNumber) {
		Log.d(TAG, "setting phone number " + phoneNumber);
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		defaultPrefs.edit().putString(PHONE,phoneNumber).commit();
	}

	public static void removePhoneNumber(Context context) {
		Log.d(TAG, "remove phone number ");
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		defaultPrefs.edit().remove(PHONE).commit();
	}
	
	/**
	 * Returns null when no number is stored.
	 */
	public static String getPhoneNumber(Context context) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String phone = defaultPrefs.getString(PHONE, null);
		Log.d(TAG, "getting phone number " + phone);
		return phone;
		
	}
	
	/**
	 * Stores the enum's integer value, not its name, so getPhoneNumberSource returns an int rather
	 * than the enum.
	 */
	public static void setPhoneNumberSource(Context context, LoginActivity.PhoneNumberSource value) {
		Log.d(TAG, "remove phone number ");
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		defaultPrefs.edit().putInt(PHONE_NUMBER_SOURCE, value.getValue()).commit();
	}
	
	/**
	 * Falls back to the integer value of Unknown when nothing has been stored.
	 */
	public static int getPhoneNumberSource(Context context) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		int sourceValue = defaultPrefs.getInt(PreferencesHelper.PHONE_NUMBER_SOURCE,
                LoginActivity.PhoneNumberSource.Unknown.getValue());
		Log.d(TAG, "getting phone number source" + sourceValue);
		return sourceValue;
	}

    /**
     * Returns a fresh editor on each call. Its changes reach storage only when commit or apply is
     * called on that same editor.
     */
    private static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }


	/**
	 * The first call reads storage and caches the string, and later calls return the cache without
	 * touching storage. If nothing is stored, the cache stays null, so every call reads storage
	 * again until a URL is set.
	 */
	public static String getServerURL(Context context) {
		if (CACHED_SERVICE_URL == null) {
			CACHED_SERVICE_URL = getPrefs(context).getString(SERVER_URL, null);
		}
		return CACHED_SERVICE_URL;
	}

	/**
	 * Uses the same lazy cache as getServerURL, for the images URL.
	 */
	public static String getAmazonImagesUrl(Context context) {
		if (CACHED_AMAZON_URL == null) {
			CACHED_AMAZON_URL = getPrefs(context).getString(AMAZON_IMAGES_URL, null);
		}
		return CACHED_AMAZON_URL;
	}

	/**
	 * Uses the same lazy cache as getServerURL, for the Firebase URL.
	 */
	public static String getFirebaseUrl(Context context) {
		if (CACHED_FIREBASE_SERVICE_URL == null) {
			CACHED_FIREBASE_SERVICE_URL = getPrefs(context).getString(FIREBASE_URL, null);
		}
		return CACHED_FIREBASE_SERVICE_URL;
	}


	/**
	 * Uses the same lazy cache as getServerURL, for the observation URL.
	 */
	public static String getObservationUrl(Context context) {
		if (CACHED_OBSERVATION_SERVICE_URL == null) {
			CACHED_OBSERVATION_SERVICE_URL = getPrefs(context).getString(OBSERVATION_URL, null);
		}
		return CACHED_OBSERVATION_SERVICE_URL;
	}

	/**
	 * Uses the same lazy cache as getServerURL, for the MatterMost URL.
	 */
	public static String getMatterMostUrl(Context context) {
		if (CACHED_MATTER_MOST_SERVICE_URL == null) {
			CACHED_MATTER_MOST_SERVICE_URL = getPrefs(context).getString(MATTER_MOST_URL, null);
		}
		return CACHED_MATTER_MOST_SERVICE_URL;
	}

	/**
	 * Uses the same lazy cache as getServerURL, for the channel URL.
	 */
	public static String getChannelUrl(Context context) {
		if (CACHED_CHANNEL_SERVICE_URL == null) {
			CACHED_CHANNEL_SERVICE_URL = getPrefs(context).getString(CHANNEL_URL, null);
		}
		return CACHED_CHANNEL_SERVICE_URL;
	}

	/**
	 * Lowercases the URL before storing and caching it, so "ABC" becomes "abc". A null URL is
	 * skipped, which leaves both the stored and the cached value unchanged. The log line runs
	 * either way.
	 */
	public static void setServerURL(Context context, String serverUrl) {
        SharedPreferences.Editor editor = getEditor(context);
        if (serverUrl != null) {
            serverUrl = serverUrl.toLowerCase();
            editor.putString(SERVER_URL, serverUrl);
			editor.commit();
			CACHED_SERVICE_URL = serverUrl;
		}
		Log.d(TAG, "Set server url to " + serverUrl);
	}

	/**
	 * Unlike the other URL setters, this one also skips an empty string. It writes with apply,
	 * which updates memory at once and writes to disk in the background, and then updates the
	 * cache.
	 */
	public static void setAmazonImagesUrl(Context context, String serverUrl) {
		if (!TextUtils.isEmpty(serverUrl)) {
			serverUrl = serverUrl.toLowerCase();
			getPrefs(context).edit().putString(AMAZON_IMAGES_URL, serverUrl).apply();
			CACHED_AMAZON_URL = serverUrl;
		}
	}

	/**
	 * Works like setServerURL for the Firebase key: the URL is lowercased, null is ignored, then
	 * it is committed and cached.
	 */
	public static void setFirebaseURL(Context context, String serverUrl) {
		SharedPreferences.Editor editor = getEditor(context);
		if (serverUrl != null) {
			serverUrl = serverUrl.toLowerCase();
			editor.putString(FIREBASE_URL, serverUrl);
			editor.commit();
			CACHED_FIREBASE_SERVICE_URL = serverUrl;
		}
		Log.d(TAG, "Set firebase server url to " + serverUrl);
	}

	/**
	 * Works like setServerURL for the observation key.
	 */
	public static void setObservationURL(Context context, String serverUrl) {
		SharedPreferences.Editor editor = getEditor(context);
		if (serverUrl != null) {
			serverUrl = serverUrl.toLowerCase();
			editor.putString(OBSERVATION_URL, serverUrl);
			editor.commit();
			CACHED_OBSERVATION_SERVICE_URL = serverUrl;
		}
		Log.d(TAG, "Set observation server url to " + serverUrl);
	}

	/**
	 * Works like setServerURL for the MatterMost key.
	 */
	public static void setMatterMostUrl(Context context, String serverUrl) {
		SharedPreferences.Editor editor = getEditor(context);
		if (serverUrl != null) {
			serverUrl = serverUrl.toLowerCase();
			editor.putString(MATTER_MOST_URL, serverUrl);
			editor.commit();
			CACHED_MATTER_MOST_SERVICE_URL = serverUrl;
		}
		Log.d(TAG, "Set MatterMost server url to " + serverUrl);
	}

	/**
	 * Works like setServerURL for the channel key.
	 */
	public static void setChannelUrl(Context context, String serverUrl) {
		SharedPreferences.Editor editor = getEditor(context);
		if (serverUrl != null) {
			serverUrl = serverUrl.toLowerCase();
			editor.putString(CHANNEL_URL, serverUrl);
			editor.commit();
			CACHED_CHANNEL_SERVICE_URL = serverUrl;
		}
		Log.d(TAG, "Set CHANNEL server url to " + serverUrl);
	}



	/**
	 * Reads the previous server time offset from the singleton before setUserAccountInfo replaces
	 * it. Doing that read later would compare the new offset with itself.
	 */
	public static void setUserAccountInfo(Context context, UserAccountInfo userAccountInfo) {
		try {
            int existingTimeZoneOffset = 0;
			if (UserAccountInfo.getInstance() != null) {
				existingTimeZoneOffset = UserAccountInfo.getInstance().getServerTimeOffset();
			}

			SharedPreferences.Editor editor = getEditor(context);
			// The account info is serialized via toJSONObject. If that throws JSONException,
			// nothing is stored and the singleton keeps its old value, because the catch only
			// logs.
			editor.putString(USER_ACCOUNT_INFO, userAccountInfo.toJSONObject().toString());
			editor.commit();
			UserAccountInfo.setUserAccountInfo(userAccountInfo);

			// When the offset changes, for example from 0 to 3600, the elapsed time difference is
			// recomputed from TimeChangedReceiver and the cheating offset is reset to 0. With no
			// previous singleton the old offset counts as 0, so a first account whose offset is 0
			// triggers no reset.
			if (userAccountInfo.getServerTimeOffset() != existingTimeZoneOffset) {
				setElapsedTimeDifference(context, TimeChangedReceiver.GetCurrentBaseTimeDifference());
				setTimeCheatingOffset(context, 0);
			}
        } catch (JSONException ex) {
            CyririoErrorHelper.logException(TAG, "Failed to save user account info", ex);
        }
	}

	/**
	 * Ignores the context and returns the in-memory singleton. That singleton is null until
	 * something has installed it.
	 */
	public static UserAccountInfo getUserAccountInfo(Context context) {
		return UserAccountInfo.getInstance();
	}

	/**
	 * Reads the stored JSON and builds a new UserAccountInfo from it. Returns null when nothing is
	 * stored or parsing fails, and logs both cases. The result is not installed as the singleton.
	 */
	public static UserAccountInfo retrieveUserAccountInfo(Context context) {
		String userDataJson = getPrefs(context).getString(USER_ACCOUNT_INFO, null);
		if (userDataJson != null) {
			try {
				JSONObject data = new JSONObject(userDataJson);
				return new UserAccountInfo(data);
			} catch (JSONException ex) {
                CyririoErrorHelper.logException(TAG, "Failed to parse user account info json", ex);
            }
		} else {
			CyririoErrorHelper.logMessage(TAG, "No user account info stored");
		}
		return null;
	}

	/**
	 * Passing null is fine because getUserAccountInfo never uses its context. Returns 0 when no
	 * account info is loaded.
	 */
	public static int getServerTimeOffset() {
		UserAccountInfo userAccountInfo = getUserAccountInfo(null);
		if (userAccountInfo != null) {
			return userAccountInfo.getServerTimeOffset();
		}
		return 0;
	}

	public static void setCurrentJobId(Context context, int currentJobId) {
		SharedPreferences.Editor editor = getEditor(context);
        editor.putInt(JOB_ID, currentJobId);
        editor.commit();
	}

    /**
     * Returns -1 when no job id is stored.
     */
    public static int getCurrentJobId(Context context) {
        return getPrefs(context).getInt(JOB_ID, -1);
    }

	public static void setFirstName(Context context, String firstName) {
		SharedPreferences.Editor editor = getEditor(context);
        editor.putString(FIRST_NAME, firstName);
        editor.commit();
	}

    public static String getFirstName(Context context) {
        return getPrefs(context).getString(FIRST_NAME, "");
    }

	public static void setLastName(Context context, String lastName) {
		SharedPreferences.Editor editor = getEditor(context);
        editor.putString(LAST_NAME, lastName);
        editor.commit();
	}

    public static String getLastName(Context context) {
        return getPrefs(context).getString(LAST_NAME, "");
    }

	
	/**
	 * Stored under a literal key rather than a constant, and resetUserValues does not remove it.
	 */
	public static void setDuplicatePhotoId(Context context, int duplicatePhotoId) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt("duplicatePhotoId", duplicatePhotoId);
        editor.commit();
    }
	
	public static int getDuplicatePhotoId(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getInt("duplicatePhotoId", -1);
	}
	
	public static void clearDuplicatePhotoId(Context context) {
		SharedPreferences prefs = getPrefs(context);
		// Checks contains first, so nothing is committed when there is nothing to remove.
		if (prefs.contains("duplicatePhotoId")) {
		
			SharedPreferences.Editor editor = getEditor(context);
			editor.remove("duplicatePhotoId");
            editor.commit();
		}
			
	}

	public static void setJobType(Context context, String source) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString("source", source);
        editor.commit();
    }
	
	/**
	 * Reads the key "source" and defaults to "CabinAgent" when it was never set.
	 */
	public static String getJobType(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getString("source", "CabinAgent");
	}

    public static void setTeamName(Context context, String teamName) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString(TEAM_NAME, teamName);
        editor.commit();
    }

    /**
     * putBoolean takes a primitive, so a null Boolean throws NullPointerException on unboxing. The
     * same holds for the other Boolean-object setters below.
     */
    public static void setUserIsTeamLead(Context context, Boolean userIsTeamLead) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(USER_IS_TEAM_LEAD, userIsTeamLead);
        editor.commit();
    }

	public static void setCurrentTeamJobGroupHasOtherLead(Context context, Boolean otherLeadInTeamGroup) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean(CURRENT_TEAM_JOB_GROUP_HAS_OTHER_LEAD, otherLeadInTeamGroup);
		editor.commit();
	}

    public static Boolean getUserIsTeamLead(Context context) {
        return getPrefs(context).getBoolean(USER_IS_TEAM_LEAD, false);
    }

	public static Boolean getCurrentTeamJobGroupHasOtherLead(Context context) {
		return getPrefs(context).getBoolean(CURRENT_TEAM_JOB_GROUP_HAS_OTHER_LEAD, false);
	}

    public static void setHasLeadRights(Context context, Boolean hasLeadRights) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putBoolean(HAS_LEAD_RIGHTS, hasLeadRights);
        editor.commit();
    }

	/**
	 * Expects the text of a JSON array of language objects, the format getUserLanguages parses.
	 */
	public static void setUserLanguages(Context context, String languages) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(USER_LANGUAGES, languages);
        editor.commit();
	}

	/**
	 * Returns null when nothing is stored, or when the JSON fails to parse, which is logged.
	 * Otherwise each array element becomes a Language, in array order.
	 */
	public static ArrayList<Language> getUserLanguages(Context ctx) {
        try {
            SharedPreferences prefs = getPrefs(ctx);
            String langs = prefs.getString(USER_LANGUAGES, null);
            if (langs == null)
                return null;
            JSONArray arr = new JSONArray(langs);
            ArrayList<Language> outArr = new ArrayList<Language>(arr.length());

            boolean amAllowed = (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1);

            for (int j = 0; j < arr.length(); j++) {
                Language lang = new Language(arr.getJSONObject(j));
                // On SDK 10 (GINGERBREAD_MR1) or lower, cultures starting with "am" are dropped,
                // so stored cultures "en" and "am" yield only "en". On SDK 11 and up every
                // language passes.
                if ( (amAllowed) || (!lang.getCulture().startsWith("am")) )
                    outArr.add(lang);
            }
            return outArr;
        } catch (JSONException e) {
            CyririoErrorHelper.logException(TAG, "Error while loading user languages", e);
            return null;
        }
	}

	/**
	 * Expects ids joined by underscores, the format getUserAirlines splits.
	 */
	public static void setUserAirlines(Context context, String airlines) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(USER_AIRLINES, airlines);
		editor.commit();
	}

	/**
	 * Splits on "_" and parses each part, so "3_17_42" gives [3, 17, 42]. An absent key gives an
	 * empty list, not null. Any part that is not a whole number throws an uncaught
	 * NumberFormatException, including the single empty part that an empty string produces.
	 */
	public static ArrayList<Integer> getUserAirlines(Context context) {
		SharedPreferences prefs = getPrefs(context);
		String airlines = prefs.getString(USER_AIRLINES, null);
		if (airlines != null) {
			ArrayList<Integer> outArr = new ArrayList<Integer>();
			String[] split = airlines.split("_");
			for (int j = 0; j < split.length; j++) {
				outArr.add(new Integer(split[j]));
			}
			return outArr;
		} else {
			return new ArrayList<Integer>();
		}
	}

	public static void setActiveMissionId(Context context, int missionId) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt(ACTIVE_MISSION_ID, missionId);
        editor.commit();
	}

	/**
	 * Returns NO_ACTIVE_MISSION (0) when no mission id was ever set.
	 */
	public static int getActiveMissionId(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getInt(ACTIVE_MISSION_ID, NO_ACTIVE_MISSION);
	}


	/**
	 * The caller chooses the key, and it lives in the same private file as every other entry. A
	 * key equal to one of the constants here would overwrite that entry. resetUserValues does not
	 * remove arbitrary queue keys.
	 */
	public static String getPendingQueue(Context context, String key) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getString(key, null);
	}

	public static void setPendingQueue(Context context, String key, String queueData) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(key, queueData);
        editor.commit();
    }

	public static void setPendingCompleteMission(Context context, boolean value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean(PENDING_COMPLETE_MISSION, value);
        editor.commit();
    }

	public static boolean getPendingCompleteMission(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean(PENDING_COMPLETE_MISSION, false);
	}

	public static void setTeamPositionChanged(Context context, boolean value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean(TEAM_POSITION_CHANGED, value);
		editor.commit();
	}

	public static boolean getTeamPositionChanged(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean(TEAM_POSITION_CHANGED, false);
	}

	public static void setLoggedIn(Context context, Boolean value)
	{
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean(LOGGED_IN, value);
		editor.commit();
	}

	public static boolean getLoggedIn(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean(LOGGED_IN, false);
	}


	/**
	 * Negative sizes are stored as 0, so -3 becomes 0. A -1 from getTeamSize therefore only means
	 * nothing is stored.
	 */
	public static void setTeamSize(Context context, int value) {
		if (value < 0) {
			value = 0;
		}
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt(TEAM_SIZE, value);
		editor.commit();
	}

	public static int getTeamSize(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getInt(TEAM_SIZE, -1);
	}

	/**
	 * Returns 0 when no refresh timestamp has been stored.
	 */
	public static long getLastContactRefreshTimestamp(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getLong(CONTACT_REFRESH_TIMESTAMP, 0);
	}

	public static void setLastContactRefreshTimestamp(Context context, long timestamp) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putLong(CONTACT_REFRESH_TIMESTAMP, timestamp);
		editor.commit();
	}

	public static void setMustChangeCredentials(Context context, boolean value) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean(TEMPORARY_PASSWORD_KEY, value);
		editor.commit();
	}

	/**
	 * Reads the flag stored under TEMPORARY_PASSWORD_KEY, defaulting to false.
	 */
	public static Boolean getMustChangeCredentials(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean(TEMPORARY_PASSWORD_KEY, false);
	}

	/**
	 * Stores whatever string the caller passes; getSessionStartTime returns null when absent.
	 */
	public static void setSessionStartTime(Context context, String startTime) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(SESSION_START_TIME, startTime);
		editor.commit();
	}
	
	public static String getSessionStartTime(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getString(SESSION_START_TIME, null);
	}

	/**
	 * Logs the timestamp before committing. getLastActivityDate returns 0 when nothing is stored.
	 */
	public static void setLastActivityDate(Context context, long timestamp) {
		Log.d(TAG, "Set last activity date " + timestamp);
		SharedPreferences.Editor editor = getEditor(context);
		editor.putLong(LAST_ACTIVITY_DATE, timestamp);
		editor.commit();
	}

	public static long getLastActivityDate(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getLong(LAST_ACTIVITY_DATE, 0);
	}

	/**
	 * Writes the same default-preferences entry that resetUserValues removes through the
	 * acraEmailPreference string resource.
	 */
	public static void setAcraUserId(Context context, String userId) {
        // Set userId for ACRA app report
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor defaultEditor = defaultPrefs.edit();
		defaultEditor.putString(context.getString(R.string.acraEmailPreference), userId);
		defaultEditor.commit();
	}

	/**
	 * Returns null when no ACRA user id is stored.
	 */
	public static String getAcraUserId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String acraUserId = prefs.getString(context.getString(R.string.acraEmailPreference), null);
		return acraUserId;
	}

	public static void setUnreadNotes(Context context, int numberOfUnreadNotes) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt(UNREAD_NOTES, numberOfUnreadNotes);
		editor.commit();
	}

	public static int getUnreadNotes(Context ctx) {
		SharedPreferences prefs = getPrefs(ctx);
		return prefs.getInt(UNREAD_NOTES, 0);
	}

	/**
	 * Stores the ids as a JSON array string built with JSONArray's collection constructor, so [4,
	 * 9] is stored as "[4,9]".
	 */
	public static void setFavouriteAirlines(Context ctx, List<Integer> ids) {
		JSONArray jsonIds = new JSONArray(ids);
		SharedPreferences.Editor editor = getEditor(ctx);
		editor.putString(FAVOURITE_AIRLINES, jsonIds.toString());
		editor.commit();
	}

	/**
	 * Returns null when nothing was ever stored, unlike getUserAirlines, which returns an empty
	 * list. Malformed JSON or a non-integer element raises ApplicationException wrapping the
	 * JSONException.
	 */
	public static ArrayList<Integer> getFavouriteAirlines(Context ctx) throws ApplicationException {
		try {
			SharedPreferences prefs = getPrefs(ctx);
			String ids = prefs.getString(FAVOURITE_AIRLINES, null);
			if (ids == null) {
				// not available
				return null;
			}

			JSONArray jsonIds = new JSONArray(ids);
			ArrayList<Integer> idList = new ArrayList<Integer>(jsonIds.length());

			for (int j = 0; j < jsonIds.length(); j++) {
				idList.add(jsonIds.getInt(j));
			}
			return idList;
		} catch (JSONException e) {
			throw new ApplicationException("Failed to parse airline ids", e);
		}
	}


        /**
         * Stores the object's JSON text, and getMyTeamData returns that raw string, not a parsed
         * object. A null object throws NullPointerException.
         */
        public static void setMyTeamData(Context ctx, JSONObject myTeamData) {
        SharedPreferences.Editor editor = getEditor(ctx);
        editor.putString(MY_TEAM_DATA, myTeamData.toString());
        editor.commit();
    }

    public static String getMyTeamData(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString(MY_TEAM_DATA, null);
    }

	/**
	 * Stored with DateTime.toString, an ISO 8601 string that DateTime.parse reads back together
	 * with its offset.
	 */
	public static void setLastUnrecoveredItemsRefresh(Context context, DateTime time) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(LAST_UNRECOVERED_ITEMS_REFRESH, time.toString());
		editor.commit();
	}

	public static DateTime getLastUnrecoveredItemsRefresh(Context context) {
		SharedPreferences prefs = getPrefs(context);
		String timeStr = prefs.getString(LAST_UNRECOVERED_ITEMS_REFRESH, null);
		if (timeStr != null) {
			// A stored string that is not valid ISO 8601 makes DateTime.parse throw
			// IllegalArgumentException, which is not caught here.
			return DateTime.parse(timeStr);
		} else {
			// bit of a hack to ensure refresh is performed first time
			return new DateTime().minusHours(12);
		}
	}

	/**
	 * setUserAccountInfo writes this with the value from TimeChangedReceiver when the server
	 * offset changes. The getter returns 0 when it is absent.
	 */
	public static void setElapsedTimeDifference(Context context, long timeDiff){
		SharedPreferences.Editor editor = getEditor(context);
		editor.putLong(ELAPSED_TIME_DIFFERENCE, timeDiff);
		editor.commit();
	}

	public static long getElapsedTimeDifference(Context context){
		SharedPreferences prefs = getPrefs(context);
		return prefs.getLong(ELAPSED_TIME_DIFFERENCE, 0);
	}

	/**
	 * Reset to 0 together with the elapsed difference whenever the server offset changes.
	 */
	public static void setTimeCheatingOffset(Context context, long timeDiff){
		SharedPreferences.Editor editor = getEditor(context);
		editor.putLong(ANTI_CHEATING_TIME_OFFSET, timeDiff);
		editor.commit();
	}

	public static long getTimeCheatingOffset(Context context){
		SharedPreferences prefs = getPrefs(context);
		return prefs.getLong(ANTI_CHEATING_TIME_OFFSET, 0);
	}
	
	public static  void setNotesReadDate(Context context, String date) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(NOTES_READ_DATE, date);
		editor.commit();

	}
	
	public static String getNotesReadDate(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getString(NOTES_READ_DATE, null);
	}
	
	/**
	 * getCurrentMissionFirstStart defaults to true, so a mission counts as a first start until
	 * false is written.
	 */
	public static  void setCurrentMissionFirstStart(Context context, boolean firstStart) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean(CURRENT_MISSION_FIRST_START, firstStart);
		editor.commit();

	}
	
	public static Boolean getCurrentMissionFirstStart(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean(CURRENT_MISSION_FIRST_START, true);
	}
	
	public static  void setDataCleared(Context context, boolean dataCleared) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean(DATA_CLEARED, dataCleared);
		editor.commit();

	}
	
	public static boolean getDataCleared(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean(DATA_CLEARED, false);
	}

	/**
	 * Uses apply, so the flag is in memory at once but reaches disk in the background.
	 */
	public static void setHasBluetoothLe(Context context, boolean hasBluetoothLe) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putBoolean(HAS_BLUETOOTH_LE, hasBluetoothLe);
		editor.apply();
	}

	public static boolean hasBluetoothLe(Context context) {
		SharedPreferences prefs = getPrefs(context);
		return prefs.getBoolean(HAS_BLUETOOTH_LE, false);
	}

	public static String getAmazonPhoto(Context context){
		return getPrefs(context).getString(AMAZON_PHOTO, "");
	}

	/**
	 * Also uses apply. getAmazonPhoto returns an empty string when nothing is stored.
	 */
	public static void setAmazonPhoto(Context context,String amazonPhoto) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(AMAZON_PHOTO, amazonPhoto);
		editor.apply();
	}

	/**
	 * Delegates with userIsLead set to false, so the lead flag comes from the team data alone.
	 */
	public static void updateTeamInfo(Context context, MyTeamData myTeamData) {
		updateTeamInfo(context, myTeamData, false);
	}

	/**
	 * With team data, copies its team, job group and position ids and its size, and stores the
	 * lead flag as isLead OR userIsLead. For example, isLead false with userIsLead true stores
	 * true. Without data, ids and position become -1, size becomes 0, and both flags become false.
	 * Each setter commits on its own, so the six values are written one after another, not as a
	 * single write.
	 */
	public static void updateTeamInfo(Context context, MyTeamData myTeamData, Boolean userIsLead) {
		if (myTeamData != null) {
			PreferencesHelper.setTeamId(context, myTeamData.getTeamId());
			PreferencesHelper.setTeamJobGroupId(context, myTeamData.getTeamJobGroupId());
			PreferencesHelper.setCurrentPosition(context,myTeamData.getCurrentPositionId());
			// setTeamSize stores any negative size from the team data as 0.
			PreferencesHelper.setTeamSize(context, myTeamData.getTeamSize());
			PreferencesHelper.setUserIsTeamLead(context, myTeamData.isLead() || userIsLead);
			PreferencesHelper.setCurrentTeamJobGroupHasOtherLead(context,
					myTeamData.getCurrentTeamJobGroupHasOtherLead());
		}
		else {
			PreferencesHelper.setTeamId(context, -1);
			PreferencesHelper.setTeamJobGroupId(context, -1);
			PreferencesHelper.setUserIsTeamLead(context, false);
			PreferencesHelper.setCurrentPosition(context,-1);
			PreferencesHelper.setCurrentTeamJobGroupHasOtherLead(context,false);
			PreferencesHelper.setTeamSize(context,0);
		}
	}

	public static void setCurrentPosition(Context context, int positionId) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putInt(CURRENT_TEAM_POSITION_ID, positionId);
		editor.commit();
	}

	/**
	 * Returns -1 when no position id is stored.
	 */
	public static int getCurrentPositionId(Context context)
	{
		return getPrefs(context).getInt(CURRENT_TEAM_POSITION_ID, -1);
	}

	/**
	 * Returns "Production" when no environment is stored. resetUserValues keeps this key.
	 */
	public static String getEnvironment(Context context) {
		return getPrefs(context).getString(CURRENT_ENVIRONMENT, "Production");
	}

	public static void setEnvironment(Context context, String environment) {
		SharedPreferences.Editor editor = getEditor(context);
		editor.putString(PreferencesHelper.CURRENT_ENVIRONMENT, environment);
		editor.commit();
	}
}
