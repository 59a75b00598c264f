/*
 * Holds one user's answer to a notification. It is built either empty through the no-arg
 * constructor and setters, or from a Notification plus the chosen option and the user's id. The
 * second constructor copies the company, decision, execution, dispatcher and notification ids from
 * the notification so the answer refers back to it, and stamps the creation time on the server
 * clock. toString prints every field for logging.
 */
package com.cyririo.android.notification;

import com.cyririo.android.firebase.FirebaseUtil;

/**
 * Notification Decision POJO that represent the response of a notification send from the current device.
 */
public class Decision {

    /**
     * Filled from the constructor's selectedDate argument.
     */
    private int choice;
    private int companyId;
    private boolean dispatcher;
    private int decisionExecutionId;
    private int deciderId;
    private int decisionId;
    private int notificationId;
    /**
     * Milliseconds since the epoch, shifted by the server offset.
     */
    private long dateCreated;

    /**
     * Leaves every field at zero or false until the setters fill it.
     */
    public Decision(){
        //Default Constructor
    }
    public int getChoice() {
        return choice;
    }

    public void setChoice(int choice) {
        this.choice = choice;
    }

    public int getCompanyId() {
        return companyId;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public int getDeciderId() {
        return deciderId;
    }

    public void setDeciderId(int deciderId) {
        this.deciderId = deciderId;
    }

    public int getDecisionExecutionId() {
        return decisionExecutionId;
    }

    public void setDecisionExecutionId(int decisionExecutionId) {
        this.decisionExecutionId = decisionExecutionId;
    }

    public int getDecisionId() {
        return decisionId;
    }

    public void setDecisionId(int decisionId) {
        this.decisionId = decisionId;
    }

    public boolean getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(boolean dispatcher) {
        this.dispatcher = dispatcher;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public Decision(Notification notification, int selectedDate, String userId){
        setChoice(selectedDate);
        setCompanyId(notification.getCompanyId());
        // Local clock plus the offset: with the clock at 1000000 and an offset of -250, the stamp
        // is 999750.
        setDateCreated(System.currentTimeMillis() + FirebaseUtil.getFirebaseServerOffset());
        // Throws NumberFormatException if userId is null or not a decimal integer.
        setDeciderId(Integer.parseInt(userId));
        setDecisionId(notification.getDecisionId());
        setDecisionExecutionId(notification.getDecisionExecutionId());
        setDispatcher(notification.getDispatcher());
        setNotificationId(notification.getNotificationID());
    }

    @Override
    public String toString() {
        return " Decision: { "
                + " getChoice: " + getChoice()
                + " getCompanyId: " + getCompanyId()
                + " getDispatcher: " + getDispatcher()
                + " getDecisionExecutionId: " + getDecisionExecutionId()
                + " getDeciderId: " + getDeciderId()
                + " getDecisionId: " + getDecisionId()
                + " getNotificationId: " + getNotificationId()
                + " getDateCreated: " + getDateCreated()
                + " }";
    }

}
