/*
 * Carries a received notification's fields and lets them pass between Android components as a
 * Parcelable. Fields are filled through setters. writeToParcel and the Parcel constructor then
 * flatten and rebuild them in one fixed order, and CREATOR is the hook the platform calls to run
 * that constructor. The nested subtype enum pairs each subtype constant with a display label and a
 * number.
 */
package com.cyririo.android.notification;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Notification implements INotification, Parcelable {

    private String message;
    /**
     * Returned by getNotificationID and set by setNotificationId, the names the interface uses.
     */
    private int id;
    private List<String> choices;
    private int type;
    private int subType;
    /**
     * Text type, separate from the numeric type and subType.
     */
    private String notificationType;
    private int senderId;
    private int timeout;
    private int companyId;
    private int decisionId;
    private int decisionExecutionId;
    private boolean dispatcher;
    /**
     * Kept as text, unlike the numeric timestamp on Decision.
     */
    private String dateCreated;
    private int ttl;
    private int entityId;
    private int locationId;

    public int getTtl() {
        return ttl;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    @Override
    public int getNotificationID() {
        return id;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public List<String> getChoices() {
        return choices;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public int getCompanyId() {
        return companyId;
    }

    public int getDecisionExecutionId() {
        return decisionExecutionId;
    }

    public int getDecisionId() {
        return decisionId;
    }

    public boolean getDispatcher() {
        return dispatcher;
    }

    public int getEntityId() {
        return entityId;
    }

    public int getLocationId() {
        return locationId;
    }

    public int getSenderId() {
        return senderId;
    }

    public int getSubType() {
        return subType;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getType() {
        return type;
    }

    @Override
    public void setNotificationId(int notificationID) {
        this.id = notificationID;
    }

    @Override
    public void setMessage(String msg) {
        this.message = msg;
    }

    @Override
    public void setChoices(List<String> choices) {
        this.choices = choices;
    }

    public void setCompanyId(int companyId) {
        this.companyId = companyId;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public void setDecisionExecutionId(int decisionExecutionId) {
        this.decisionExecutionId = decisionExecutionId;
    }

    public void setDecisionId(int decisionId) {
        this.decisionId = decisionId;
    }

    public void setDispatcher(boolean dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    private NotificationSubType notificationSubType;

    /**
     * toString gives the label, not the constant name, so several constants print alike:
     * INBOUNDDELAY, OUTBOUNDDELAY and OUTBOUNDDELAYGREATER5MIN all print Flight Delay.
     */
    public enum NotificationSubType {
        NONE("None", 0),
        INBOUNDDELAY("Flight Delay", 1),
        OUTBOUNDDELAY("Flight Delay", 2),
        OUTBOUNDDELAYGREATER5MIN("Flight Delay", 3),
        REROUTE("Reroute", 4),
        REROUTEANDGATECHANGE("Reroute & Gate Change", 5),
        TAILSWAP("Tail Swap", 6),
        TAILSWAPANDGATECHANGE("Tail Swap & Gate Change", 7),
        CANCELATIONDEPARTURE("Flight Canceled", 8),
        CANCELATIONARRIVAL("Flight Canceled", 9),
        GATECHANGEARRIVALSEGMENT("Gate Change", 10),
        GATECHANGEDEPARTURESEGMENT("Gate Change", 11),
        GATECHANGEARRIVALDEPARTURESEGMENT("Gate Change", 12),
        INBOUNDDELAYGREATER15MIN("Flight Delay", 13);

        private String stringValue;
        private int intValue;

        NotificationSubType(String toString, int value) {
            stringValue = toString;
            intValue = value;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    /**
     * Parcelable implementation
     */

    @Override
    public int describeContents() {
        // Zero says the flattened form holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in the Parcel constructor; adding, removing or
        // moving a field in one without the other shifts every later read onto the wrong value.
        dest.writeInt(this.id);
        dest.writeString(this.message);
        dest.writeStringList(this.choices);
        dest.writeInt(this.companyId);
        // writeString accepts null and readString gives null back, so an unset date survives the
        // round trip.
        dest.writeString(this.dateCreated);
        dest.writeInt(this.decisionExecutionId);
        dest.writeInt(this.decisionId);
        // The flag goes as one byte, 1 or 0; reading treats any non-zero byte as true.
        dest.writeByte((byte) (this.dispatcher ? 1 : 0));
        dest.writeInt(this.entityId);
        dest.writeInt(this.locationId);
        dest.writeInt(this.senderId);
        dest.writeInt(this.subType);
        dest.writeInt(this.timeout);
        dest.writeInt(this.type);
        dest.writeInt(this.ttl);
        dest.writeString(this.notificationType);
    }

    public Notification(Parcel in) {
        this.id = in.readInt();
        this.message = in.readString();
        // readStringList fills a list it is given, so an empty one is created first.
        this.choices = new ArrayList<>();
        in.readStringList(this.choices);
        this.companyId = in.readInt();
        this.dateCreated = in.readString();
        this.decisionExecutionId = in.readInt();
        this.decisionId = in.readInt();
        this.dispatcher = in.readByte() != 0;
        this.entityId = in.readInt();
        this.locationId = in.readInt();
        this.senderId = in.readInt();
        this.subType = in.readInt();
        this.timeout = in.readInt();
        this.type = in.readInt();
        this.ttl = in.readInt();
        this.notificationType = in.readString();
    }

    /**
     * The platform finds this static field by name to rebuild instances; newArray serves arrays of
     * them.
     */
    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel source) {
            return new Notification(source);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}
