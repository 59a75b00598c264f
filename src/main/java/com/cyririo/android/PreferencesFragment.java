/*
 * Settings screen built from an XML preference resource, with listeners attached to its entries.
 * Picking a language applies it locally, sends it to the server through the background service and
 * restarts at the upload screen. Favourite airlines are read from and saved through the global
 * user service, and other entries open the security-question, EULA, privacy and lock-pattern
 * screens. The lock-pattern screen is started with request code 1, and onActivityResult passes the
 * resulting pattern on to the background service. All wiring happens in onCreateView, so it is
 * redone each time the view is created.
 */
package com.cyririo.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.SecurityQuestionActivity;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.Language;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.AuthenticationUtils;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.ListPreferenceMultiSelect;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PreferencesFragment extends PreferenceFragment {

    private static final String PREFERENCES = "Preferences";
    public static final String VERSION_PREFERENCE = "versionPreference";
    public static final String LANGUAGE = "userLanguage";
    public static final String AIRLINES = "airlines";

    public PreferencesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The base view is created first and returned unchanged at the end of this method.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Every findPreference call below depends on a key defined in this XML; a missing key
        // would return null and fail at the next method call.
        addPreferencesFromResource(R.xml.preferences);

        ListPreference prefLanguage = (ListPreference) findPreference(LANGUAGE);
        prefLanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The value is one of the culture strings set as entry values in assignLanguages.
                String culture = (String) newValue;

                final Language language = getLanguageByCulture(culture);
                if (language != null) {
                    // Nothing happens when the culture is not among the stored languages or
                    // matches the account's current language id. Returning true still saves the
                    // new value either way.
                    if (UserAccountInfo.getInstance().getLanguage().getLanguageId() != language.getLanguageId()) {
                        // Order: the locale is applied locally first, then the server request
                        // starts in the background, then the screen stack is restarted so views
                        // reload in the new locale.
                        setNewLocale(language.getCulture());
                        sendServerChangeLanguageRequest(language.getLanguageId());
                        refresh();
                    }
                }
                return true;
            }
        });

        Preference securityQuestionsPref = findPreference(getString(R.string.security_questions_key));
        securityQuestionsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), SecurityQuestionActivity.class));
                return true;
            }
        });

        ListPreferenceMultiSelect prefFavoriteAirlines =(ListPreferenceMultiSelect) findPreference(AIRLINES);
        // Logged-out users get neither the airline picker nor the security-question entry.
        if(GlobalUserService.getInstance().isLoggedIn()) {
            List<Airline> airlines = GlobalUserService.getInstance().getAirlines();

            List<String> airlineNames = new ArrayList<>();
            List<String> airlinesIds = new ArrayList<>();
            if (airlines != null) {
                for (Airline airline : airlines) {
                    airlineNames.add(airline.name);
                    // Ids are stored as strings because list entry values are strings; the change
                    // listener turns them back into ints with Integer.parseInt.
                    airlinesIds.add("" + airline.getId());
                }
            }

            // A null selection list removes the picker even when airlines are known, while an
            // empty list keeps it.
            ArrayList<Integer> selectedAirlines = GlobalUserService.getInstance().getSelectedAirlines();
            if (selectedAirlines != null) {
                prefFavoriteAirlines.setInitialValue(selectedAirlines);
                prefFavoriteAirlines.setEntries(airlineNames.toArray(new CharSequence[airlineNames.size()]));
                prefFavoriteAirlines.setEntryValues(airlinesIds.toArray(new CharSequence[airlinesIds.size()]));
                prefFavoriteAirlines.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(final Preference preference, Object newValue) {
                        // The shared selection is cleared and rebuilt from the stored value. Empty
                        // tokens are skipped so parseInt is never given an empty string.
                        GlobalUserService.getInstance().getSelectedAirlines().clear();
                        for (String airlineId : ListPreferenceMultiSelect.parseStoredValue((CharSequence) newValue)) {
                            if (airlineId.length() > 0) {
                                GlobalUserService.getInstance().addSelectedAirline(Integer.parseInt(airlineId));
                            }
                        }

                        // The entry stays disabled until the save callback arrives, which blocks
                        // another change while the request runs. The callback re-enables it
                        // whether the save succeeded or not.
                        preference.setEnabled(false);
                        GlobalUserService.getInstance().setFavoritesAirline(new GlobalUserService.OnLoadListener() {
                            @Override
                            public void onLoadResult(Boolean success) {
                                preference.setEnabled(true);
                            }
                        });

                        return true;
                    }
                });
                getPreferenceScreen().addPreference(prefFavoriteAirlines);
            } else {
                getPreferenceScreen().removePreference(prefFavoriteAirlines);
            }
        }
        else {
            getPreferenceScreen().removePreference(prefFavoriteAirlines);
            getPreferenceScreen().removePreference(securityQuestionsPref);
        }

        Preference eulaPref = findPreference(getString(R.string.eula_key));
        eulaPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent showEulaIntent = new Intent(getActivity(), EulaActivity.class);
                startActivity(showEulaIntent);
                return true;
            }
        });

        Preference privacyPref = findPreference(getString(R.string.privacy_key));
        privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent showPrivacyIntent = new Intent(getActivity(), PrivacyPolicyActivity.class);
                startActivity(showPrivacyIntent);
                return true;
            }
        });

        Preference lockPatternPref = findPreference(getString(R.string.lockPattern));

        lockPatternPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(),LockPatternActivity.class);
                // The extras select pattern-creation mode, a no-title theme, and
                // AuthenticationUtils as the encrypter class the library uses for the pattern.
                intent.putExtra(LockPatternActivity._Mode, LockPatternActivity.LPMode.CreatePattern );
                intent.putExtra(LockPatternActivity._Theme, android.R.style.Theme_NoTitleBar);
                intent.putExtra(LockPatternActivity._EncrypterClass, AuthenticationUtils.class);

                // Request code 1 is the value onActivityResult checks for.
                startActivityForResult(intent, 1);
                return true;
            }
        });


        assignLanguages(prefLanguage);

        // Display version number in the preferences screen
        Preference versionPref = findPreference(VERSION_PREFERENCE);
        try {
            // versionCode and versionName come from this app's own package info. A
            // NameNotFoundException is only logged and leaves the summary unchanged.
            final int versionCode = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
            versionPref.setSummary(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName
                    + " ("
                    + versionCode
                    + ")");
        } catch (PackageManager.NameNotFoundException e) {
            CyririoErrorHelper.logException(e);
        }


        // Show the build branch and commit when the version entry is clicked
        versionPref
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The toast text is a fixed literal and is not read from the package info.
                        Toast.makeText(getActivity().getBaseContext(), "origin/release-7.8.10 (ebf43849f)", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
        return view;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and other request codes are ignored; data is read only after
        // RESULT_OK.
        if( requestCode==1 && resultCode==Activity.RESULT_OK ){
            String pattern = data.getStringExtra(LockPatternActivity._Pattern);

            Bundle bundle = new Bundle();
            bundle.putString(LockPatternActivity._Pattern, pattern);

            // The pattern is passed to the background service in a bundle and is not stored by
            // this fragment.
            getActivity().startService(BackgroundOperationService.createIntent(getActivity(),
                    BackgroundOperationService.BackgroundOperationType.SetLockPattern, bundle, true));
        }
    }

    /**
     * Matches culture without regard to case, so "en-us" finds "en-US". Returns the first match,
     * or null when nothing matches or no languages are stored.
     */
    protected Language getLanguageByCulture(String culture) {
        ArrayList<Language> languages = PreferencesHelper.getUserLanguages(getActivity());

        if (languages != null) {
            for (Language l : languages) {
                if (l.getCulture()
                        .equalsIgnoreCase(culture)) {
                    return l;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first stored language with the given id, or null when there is none or no
     * languages are stored.
     */
    private Language getLanguageById(int id) {
        ArrayList<Language> languages = PreferencesHelper.getUserLanguages(getActivity());

        if (languages != null) {
            for (Language l : languages) {
                if (l.getLanguageId() == id) {
                    return l;
                }
            }
        }
        return null;
    }

    /**
     * Labels and values are filled by the same index, so each entry shows a language's name and
     * stores its culture. With no stored languages the built-in arrays are used instead. Picking
     * from those only saves the value, because getLanguageByCulture then returns null.
     */
    private void assignLanguages(ListPreference prefLanguage) {
        ArrayList<Language> languages = PreferencesHelper.getUserLanguages(getActivity());

        if (languages != null) {
            String[] languageLabels = new String[languages.size()];
            String[] languageValues = new String[languages.size()];

            for (int i=0; i<languages.size(); i++) {
                languageLabels[i] = languages.get(i).getName();
                languageValues[i] = languages.get(i).getCulture();
            }

            prefLanguage.setEntries(languageLabels);
            prefLanguage.setEntryValues(languageValues);
        } else {
            prefLanguage.setEntries(R.array.languagesLabels);
            prefLanguage.setEntryValues(R.array.languagesValues);
        }
    }

    /**
     * The change goes out as a started-service intent carrying the operation type and the language
     * id; this method does not wait for a result.
     */
    protected void sendServerChangeLanguageRequest(int languageId) {

        Intent i = new Intent(getActivity(), BackgroundOperationService.class);
        i.putExtra(BackgroundOperationService.EXTRA_OPERATION_TYPE, BackgroundOperationService.BackgroundOperationType.ChangeLanguage);
        i.putExtra(Language.EXTRA_LANGUAGE_ID, languageId);
        getActivity().startService(i);
    }

    public void refresh() {
        Intent refreshIntent = new Intent(getActivity(), InitialUploadActivity.class);
        // CLEAR_TOP brings back an existing InitialUploadActivity and finishes the activities
        // above it in the task, or starts a new one if there is none.
        refreshIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(refreshIntent);
    }

    protected void setNewLocale(String locale) {
        // Requires a language-country culture such as "pt-BR"; a value with no dash yields one
        // token, and reading toks[1] would throw.
        String[] toks = locale.split("-");
        Locale myLocale = new Locale(toks[0], toks[1]);//language, country
        // Unlike the application's onCreate, this applies the locale even when the language
        // already matches. It changes both the JVM default locale and the activity's base
        // resources.
        Locale.setDefault(myLocale);
        Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
        config.locale = myLocale;
        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
    }
}
