/*
 * Declares two View-taking handlers, one to pause a mission and one to complete it.
 */
package com.cyririo.android.missions.model;

import android.view.View;

public interface IPauseCompleteMissionActivity {

	public void pauseMission(View view);
	public void completeMission(View view);

}
