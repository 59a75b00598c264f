/*
 * Turns a Firebase DataSnapshot into a Notification by writing the snapshot's plain value out as
 * JSON with Gson and reading that JSON back as a Notification.
 */
package com.cyririo.android.gson;

import com.google.firebase.database.DataSnapshot;
import com.google.gson.Gson;
import com.cyririo.android.notification.Notification;

public class GsonNotification {


    public Notification getNotificationObject(DataSnapshot dataSnapshot){

       Gson gson = new Gson();
       Object map = dataSnapshot.getValue();

        String json = gson.toJson(map);
        Notification notification = gson.fromJson(json, Notification.class);

        return notification;

    }
}
