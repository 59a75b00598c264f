/*
 * Contract for a notification's numeric id, message text and list of answer choices, each with a
 * getter and a setter.
 */
package com.cyririo.android.notification;

import java.util.List;

public interface INotification {
    int getNotificationID();

    String getMessage();

    List<String> getChoices();

    void setNotificationId(int notificationID);

    void setMessage(String msg);

    void setChoices(List<String> choices);
}
