/*
 * Shows the preference_frame_layout and, on each create, replaces the preferencesContainer
 * contents with a new PreferencesFragment tagged by its class name.
 */
package com.cyririo.android;

import android.app.Activity;
import android.os.Bundle;

public class PreferencesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preference_frame_layout);
		
		this.getFragmentManager().beginTransaction().replace(R.id.preferencesContainer, new PreferencesFragment(), PreferencesFragment.class.getName() ).commit();
	}
	
}
