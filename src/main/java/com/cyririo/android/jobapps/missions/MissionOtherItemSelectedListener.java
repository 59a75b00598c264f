/*
 * Callback that receives an Intent when a mission's other item is selected.
 */
package com.cyririo.android.jobapps.missions;

import android.content.Intent;

public interface MissionOtherItemSelectedListener {
    public void onMissionOtherItemSelected(Intent intent);
}
