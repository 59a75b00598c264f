/*
 * Declares a view that accepts update-count notifications and can clear them.
 */
package com.cyririo.android.home;

import com.cyririo.android.server.NewsService;

public interface NotificationView {
   void addNotification(NewsService.UpdateTypeCount notification);
   void clearNotification();
}
