/*
 * Application class that, at process start, restores the user's saved language into the app's
 * resource configuration and turns on crash reporting and logging. It also registers a receiver
 * for background notification broadcasts and records device facts in preferences.
 * onConfigurationChanged applies the saved locale again on top of each new system configuration.
 * getInstance returns the single instance only after onCreate has called super.onCreate, and null
 * before that. The current-activity field is a plain holder that other code sets and reads.
 */
package com.cyririo.android;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.cyririo.android.channels.server.mattermost.MatterMostServer;
import com.cyririo.android.notificationservice.CyririoNotificationIntent;
import com.cyririo.android.notificationservice.receivers.BackgroundNotificationReceiver;
import com.cyririo.android.notificationservice.receivers.NotificationReceiver;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.sync.TimeChangedReceiver;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public final class CyriRioApplication extends MultiDexApplication {
	private static final String TAG = CyriRioApplication.class.getName();

	/**
	 * Assigned in onCreate after super.onCreate, so getInstance returns null to anything that runs
	 * earlier in startup.
	 */
	private static CyriRioApplication sInstance;

	public static final CyriRioApplication getInstance() {
		return sInstance;
	}

	private Handler mUiHandler;

	/**
	 * Read and written only through the two accessors at the end of the class; nothing in this
	 * class clears it.
	 */
	private Activity currentActivity;

	/**
	 * Assigned only when onCreate applies a saved locale, and null otherwise.
	 */
	private Locale locale = null;

	@Override
	public void onCreate() {
		Log.d(TAG, "Crashlytics enabled");
		// Started before the rest of onCreate, so exceptions thrown later in this method can
		// already be reported.
		Fabric.with(this, new Crashlytics());

		// Installs a VM policy built with no checks enabled, which replaces any earlier VM policy.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		Log.setLoggingLevel(BuildConfig.LOG_LEVEL);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Configuration config = getBaseContext().getResources().getConfiguration();

		// The saved locale is applied only when both language and country are known and the
		// current language differs.
		String lang = prefs.getString(getString(R.string.prefUserLanguage), "");
		String country = prefs.getString(PreferencesHelper.COUNTRY, "");
		// A saved value such as "en-US" carries its own country: splitting on "-" gives ["en",
		// "US"], and that country overrides the separately stored one. A value with no dash, such
		// as "en", keeps the stored country.
		String[] langToks = lang.split("-");
		if (langToks.length > 1) {
			lang = langToks[0];
			country = langToks[1];
		}
		// Example: saved "fr-CA" on a device whose language is "en" gives locale fr_CA. If the
		// device language is already "fr", nothing changes, even when the country differs.
		if (!"".equals(lang) && !"".equals(country) && !config.locale.getLanguage().equals(lang)) {
			locale = new Locale(lang, country);
			Locale.setDefault(locale);
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}

		// The locale is applied before super.onCreate runs and before the instance is published.
		super.onCreate();
		sInstance = this;

		MatterMostServer.getInstance().getRegistrationID();

		// Register the broadcast receiver used to handle notifications while the app is in the
		// background.
		IntentFilter filter = new IntentFilter();
		filter.addAction(CyririoNotificationIntent.getAction(ActivityType.MessageReceived));
		filter.addAction(CyririoNotificationIntent.getAction(ActivityType.FriendRequestReceived));
		filter.addAction(CyririoNotificationIntent.getAction(ActivityType.AgentCalling));
		filter.addAction(CyririoNotificationIntent.getAction(ActivityType.MissionCreated));
		filter.addAction(CyririoNotificationIntent.getAction(ActivityType.MissionStatusChanged));
		filter.addAction(CyririoNotificationIntent.getAction(ActivityType.MissionAllottedTimeChanged));
		filter.addAction(CyririoNotificationIntent.getAction(ActivityType.SessionExpired));
		filter.addAction(CyririoNotificationIntent.getAction(ActivityType.TeamMissionMemberPositionChanged));
		// The priority sets this receiver's place among ordered-broadcast receivers for the same
		// actions; the constant comes from NotificationReceiver.
		filter.setPriority(NotificationReceiver.SERVICE_NOTIFICATION_FILTER_PRIORITY);
		// Registered on the application itself and not unregistered in this class, so it stays
		// active for the life of the process.
		registerReceiver(new BackgroundNotificationReceiver(), filter);

		// Initialize the elapsed time difference if it hasn't been set.
		if (PreferencesHelper.getElapsedTimeDifference(this) == 0) {
			PreferencesHelper.setElapsedTimeDifference(this, TimeChangedReceiver.GetCurrentBaseTimeDifference());
		}

        // Record whether the device supports Bluetooth LE
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Written on every start, so the stored flag follows the current device rather than an
            // earlier value.
            PreferencesHelper.setHasBluetoothLe(this, true);
        } else {
            PreferencesHelper.setHasBluetoothLe(this, false);
        }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Unlike onCreate, this returns early when no language is saved. It also applies the
		// locale even when the language already matches.
		super.onConfigurationChanged(newConfig);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String userLanguage = prefs.getString(getString(R.string.prefUserLanguage), null);
		String country = prefs.getString(PreferencesHelper.COUNTRY, null);

		if(userLanguage == null) {
			return;
		}

		String[] toks = userLanguage.split("-");
		if(toks.length > 1) {
			userLanguage = toks[0];
			country = toks[1];
		}

		// userLanguage is non-null at this point, so the check matters only for country. Country
		// is null when the saved value has no dash and no country was stored; for example, "de"
		// alone changes nothing.
		if(userLanguage != null && country != null) {
			// A copy of newConfig is used, so only the locale differs from what the system
			// reported. Locale.setDefault is not called here, unlike in onCreate.
			Configuration config = new Configuration();
			config.updateFrom(newConfig);
			config.locale = new Locale(userLanguage, country);
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}
}
