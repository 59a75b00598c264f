/*
 * Lets the presenter hand the screen the item to display.
 */
package com.cyririo.android.jobapps.missions.lead.view;

import com.cyririo.android.missions.model.MissionOtherItem;

public interface RecoveryView {

    void setItem(MissionOtherItem item);
}
