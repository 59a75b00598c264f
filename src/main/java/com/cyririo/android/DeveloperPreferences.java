/*
 * A developer settings screen, built from an XML preference resource, lets the user switch the
 * backend environment, override single service URLs, toggle background alarms, and set test values
 * for timeouts, delays, offline mode and a forced crash. Choosing an environment moves each URL
 * list preference to the entry named after that environment and copies the resulting values into
 * PreferencesHelper. The individual URL listeners write the same PreferencesHelper stores, so the
 * last change wins. Two helpers map an environment name to a value, either through a
 * ListPreference's entries or through its position in the environments array. The offline chance
 * and length fields are enabled only while random offline mode is selected, both when the screen
 * opens and when the mode changes.
 */
package com.cyririo.android;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.cyririo.android.cache.controller.WakeServiceController;
import com.cyririo.android.network.OfflineManager;
import com.cyririo.android.util.AsyncRequestWithError;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

public class DeveloperPreferences extends PreferenceActivity {

    private final static String TAG = DeveloperPreferences.class.getName();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.developer_preferences);

        // The current entry is appended to the title once, at creation; the change listener later
        // replaces the title with a fixed "Environment: " prefix, so the title reads differently
        // before and after the first change.
        final ListPreference envPreference = (ListPreference) findPreference(getString(R.string.global_environment_key));
        envPreference.setTitle(envPreference.getTitle() + ": " + envPreference.getEntry());
        envPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // The chosen value is used as the environment name and is matched against the
                // entries of each URL list and against the environments array.
                String env = (String) newValue;
                Log.d(TAG, "Setting environment to: " + env);

                ListPreference lpServerUrl = ((ListPreference) findPreference(getString(R.string.server_url_key)));
                // setValueToEntry must run before getValue so that the saved URL belongs to the
                // new environment; if no entry matches, the list keeps its old value and that old
                // URL is saved again.
                setValueToEntry(lpServerUrl, env);
                PreferencesHelper.setServerURL(getApplicationContext(), lpServerUrl.getValue());

                // These two URLs have no list preference on this screen, so they are taken from
                // resource arrays by the environment's position in the environments array.
                PreferencesHelper.setMatterMostUrl(
                        getApplicationContext(),
                        getValueByEntry(getResources().getStringArray(R.array.mattermost_url_list), env));

                PreferencesHelper.setChannelUrl(
                        getApplicationContext(),
                        getValueByEntry(getResources().getStringArray(R.array.channel_url_list), env));

                ListPreference lpFirebaseUrl = ((ListPreference) findPreference(getString(R.string.firebase_url_key)));
                setValueToEntry(lpFirebaseUrl, env);
                PreferencesHelper.setFirebaseURL(getApplicationContext(), lpFirebaseUrl.getValue());

                ListPreference lpObservationUrl = ((ListPreference) findPreference(getString(R.string.observation_url_key)));
                setValueToEntry(lpObservationUrl, env);
                PreferencesHelper.setObservationURL(getApplicationContext(), lpObservationUrl.getValue());

                ListPreference lpAmazonUrl = ((ListPreference) findPreference(getString(R.string.amazon_images_url_key)));
                setValueToEntry(lpAmazonUrl, env);
                PreferencesHelper.setAmazonImagesUrl(getApplicationContext(), lpAmazonUrl.getValue());

                PreferencesHelper.setEnvironment(getApplicationContext(), env);

                envPreference.setTitle("Environment: " + env);

                // Returning true lets the framework persist the new value into the environment
                // preference itself.
                return true;
            }
        });

        // Editing one URL here updates only that URL and leaves the stored environment unchanged,
        // so URLs can differ from the selected environment until it is chosen again.
        Preference pServerUrl = findPreference(getString(R.string.server_url_key));
        pServerUrl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {

                String newUrl = (String) value;

                PreferencesHelper.setServerURL(getApplicationContext(), newUrl);

                return true;
            }
        });

        Preference pAmazonUrl = findPreference(getString(R.string.amazon_images_url_key));
        pAmazonUrl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {

                String newUrl = (String) value;

                PreferencesHelper.setAmazonImagesUrl(getApplicationContext(), newUrl);

                return true;
            }
        });

        Preference pFirebaseUrl = findPreference(getString(R.string.firebase_url_key));
        pFirebaseUrl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {

                String newUrl = (String) value;

                PreferencesHelper.setFirebaseURL(getApplicationContext(), newUrl);

                return true;
            }
        });

        Preference pObservationUrl = findPreference(getString(R.string.observation_url_key));
        pObservationUrl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {

                String newUrl = (String) value;

                PreferencesHelper.setObservationURL(getApplicationContext(), newUrl);

                return true;
            }
        });

        CheckBoxPreference randomRefreshPreference = (CheckBoxPreference) findPreference(getString(R.string.cache_refresh_preference));
        randomRefreshPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {

                // Both alarms are scheduled together when checked and cancelled together when
                // unchecked, so they stay paired.
                if ((Boolean) value) {
                    WakeServiceController.setAlarm(getApplicationContext(), WakeServiceController.Operation.RefreshPictureCache);
                    WakeServiceController.setAlarm(getApplicationContext(), WakeServiceController.Operation.DetectCurrentAirport);

                } else {
                    WakeServiceController.cancelAlarm(getApplicationContext(), WakeServiceController.Operation.RefreshPictureCache);
                    WakeServiceController.cancelAlarm(getApplicationContext(), WakeServiceController.Operation.DetectCurrentAirport);
                }
                return true;
            }
        });

        // phone number
        Preference pNumberPreference = findPreference(getString(R.string.phoneNumber));

        Preference pPreferredCamera = findPreference(getString(R.string.preferredCamera));

        Preference pTimeoutPreference = findPreference(getString(R.string.timeoutPreferenceKey));
        pTimeoutPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The string is parsed with Integer.valueOf and passed on with no range limit,
                // unlike the offline chance below.
                AsyncRequestWithError.setTimeoutChance(Integer.valueOf((String)newValue));
                return true;
            }
        });

        Preference pDelayPreference = findPreference(getString(R.string.delayPreferenceKey));
        pDelayPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AsyncRequestWithError.setArtificialDelay(Integer.valueOf((String)newValue));
                return true;
            }
        });

        Preference pOfflineModePreference = findPreference("randomOfflineMode");
        pOfflineModePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String mode = (String)newValue;

                // A value other than "random" or "normal" (case ignored) leaves the enabled states
                // and OfflineManager unchanged, but it is still persisted because true is
                // returned.
                if (mode.equalsIgnoreCase("random")) {
                    findPreference("offlineModeChance").setEnabled(true);
                    findPreference("offlineModeLength").setEnabled(true);
                    OfflineManager.getInstance().setRandomMode(true);
                } else if (mode.equalsIgnoreCase("normal")) {
                    findPreference("offlineModeChance").setEnabled(false);
                    findPreference("offlineModeLength").setEnabled(false);
                    OfflineManager.getInstance().setRandomMode(false);

                }
                return true;
            }
        });

        Preference pTestCrashPreference = findPreference("simulateCrash");
        pTestCrashPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Integer division by zero makes every click throw ArithmeticException, and
                // nothing catches it inside the listener.
                int bad = 2 / 0;
                return true;
            }
        });

        // The stored mode is read at creation so the enabled state of the two fields matches the
        // saved setting. A missing key gives null, which goes to the disabled branch, because
        // equalsIgnoreCase is called on the literal.
        String offlineMode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("randomOfflineMode", null);

        if ("random".equalsIgnoreCase(offlineMode)) {
            findPreference("offlineModeChance").setEnabled(true);
            findPreference("offlineModeLength").setEnabled(true);
        } else {
            findPreference("offlineModeChance").setEnabled(false);
            findPreference("offlineModeLength").setEnabled(false);
        }

        Preference pOfflineModeChance = findPreference("offlineModeChance");
        pOfflineModeChance.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The value is clamped to 0..100. For example, "150" becomes 100 and "-5" becomes
                // 0. Only the clamped number reaches OfflineManager, while the raw string is still
                // persisted.
                Integer chance = Integer.valueOf((String) newValue);
                if (chance < 0) {
                    chance = 0;
                } else if (chance > 100) {
                    chance = 100;
                }
                OfflineManager.getInstance().setRandomChance(chance);
                return true;
            }
        });

        Preference pOfflineModeLength = findPreference("offlineModeLength");
        pOfflineModeLength.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The interval is passed through without clamping.
                Integer length = Integer.valueOf((String) newValue);
                OfflineManager.getInstance().setRandomInterval(length);
                return true;
            }
        });
    }

    /**
     * Linear search over the displayed entries: the first entry equal to environment becomes the
     * selected index and the loop stops. When nothing matches, the list keeps its value.
     */
    private void setValueToEntry(ListPreference listPreference, String environment) {

        for (int i = 0; i < listPreference.getEntries().length; i++) {

            if (listPreference.getEntries()[i].equals(environment)) {

                listPreference.setValueIndex(i);
                break;
            }
        }

    }

    /**
     * values must be parallel to R.array.environments, in the same order. For example, with
     * environments {a, b, c} and environment "b", the method returns values[1]. An unknown name
     * falls back to values[0].
     */
    private String getValueByEntry(String[] values, String environment) {

        String[] envList = getResources().getStringArray(R.array.environments);

        for (int i = 0; i < envList.length; i++) {

            if (envList[i].equals(environment)) {

                return values[i];
            }
        }

        return values[0];
    }

}
