/*
 * Preference screen built from an XML resource, with two entries. One loads user jobs from the
 * local database and shows them joined together in a dialog. The other opens the queued-events
 * screen.
 */
package com.cyririo.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.model.UserJob;
import com.cyririo.android.offline.view.QueuedEventsTestScreen;
import com.cyririo.android.server.UserService;

import java.util.ArrayList;
import java.util.Iterator;

public class SqlPreferences extends PreferenceActivity {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.sql);

		final Preference userJobsPref = findPreference("userJobsPref");
		userJobsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				ArrayList<UserJob> userJobs = null;
				try {
					// The load runs directly in the click handler, on the calling thread. An
					// AsyncRequestException is logged and its message is shown in the dialog
					// instead.
					userJobs = UserService.getInstance().getUserJobsFromDb();
					StringBuilder sb = new StringBuilder();
					
					Iterator iterator = userJobs.iterator();
					while (iterator.hasNext()) {
						UserJob job = (UserJob) iterator.next();
						// Each job's toString is appended with no separator, so the entries run
						// together in the dialog.
						sb.append(job.toString());
					}
					// A ProgressDialog serves as a message box here; both indeterminate and
					// cancelable are true, so the user closes it with the back button.
					ProgressDialog.show(SqlPreferences.this, "", sb, true, true);
				} catch (AsyncRequestException e) {
					CyririoErrorHelper.logException(e);
					ProgressDialog.show(SqlPreferences.this, "", e.getMessage(), true, true);
				}

				return true;
			}
		});
		
		final Preference queuedSevents = findPreference("queuedEventsPref");
		queuedSevents.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens the queued-events screen from this activity with no extras in the intent.
				Intent myIntent = new Intent(SqlPreferences.this, QueuedEventsTestScreen.class);
				SqlPreferences.this.startActivity(myIntent);
				return true;
			}
		});
	}
}
