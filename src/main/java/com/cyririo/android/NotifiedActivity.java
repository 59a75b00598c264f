/*
 * Contract for screens that take part in notification handling: registering and unregistering
 * ActivityTypes, registering for and requesting pending-update counts, fresh or cached, and
 * reporting a screen tag.
 */
package com.cyririo.android;

import com.cyririo.android.server.NewsService.UpdateType;
import com.cyririo.android.services.ActivityType;

import java.util.List;

public interface NotifiedActivity {

  public void registerNotification(ActivityType type, Boolean muteService);
	public void registerNotification(ActivityType type);

	public void unregisterNotification(ActivityType type);

	public void registerForUpdates(List<UpdateType> updateTypes);

	public void requestUpdates(List<UpdateType> updateTypes);
	
	public void requestUpdatesFromCache(UpdateType updateTypes);
    
    public void requestUpdatesFromCache();


	public String getScreenTag();

}
