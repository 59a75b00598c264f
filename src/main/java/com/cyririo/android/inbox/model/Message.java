package com.cyririo.android.inbox.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.gson.DateTimeFromJsonNETDeserializer;
import com.cyririo.android.notification.NotificationConstants;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One inbox message. Gson reads it with upper camel case naming ("Id", "ConversationId", "Body",
 * "From", "DateCreated", "Type", "EntityId", "IsRead"). It travels to the contact request screen
 * as a Parcelable.
 */
public class Message implements Parcelable {

	public enum MessageType {
		Text, ContactRequest, AuditReport, BulletinReminder;

		/**
		 * Only text messages belong to a conversation between users.
		 */
		public boolean isConversation() {
			return this == Text;
		}
	}

	public int id;
	public int conversationId;
	public String subject;
	public String body;
	public DateTime dateCreated;
	public UserContact from;
	public MessageType type;
	/** The thing the message is about: the contact request, audit report or bulletin. */
	public int entityId;
	public boolean isRead;
	/** Set while a delete of this message is on its way; never sent or read. */
	public transient boolean isBeingDeleted;

	public Message() {
	}

	private Message(Parcel in) {
		id = in.readInt();
		conversationId = in.readInt();
		subject = in.readString();
		body = in.readString();
		long date = in.readLong();
		dateCreated = date != Long.MIN_VALUE ? new DateTime(date) : null;
		from = in.readParcelable(UserContact.class.getClassLoader());
		int typeOrdinal = in.readInt();
		type = typeOrdinal >= 0 ? MessageType.values()[typeOrdinal] : null;
		entityId = in.readInt();
		isRead = in.readByte() != 0;
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor; a missing date or type is written as a marker.
		dest.writeInt(id);
		dest.writeInt(conversationId);
		dest.writeString(subject);
		dest.writeString(body);
		dest.writeLong(dateCreated != null ? dateCreated.getMillis() : Long.MIN_VALUE);
		dest.writeParcelable(from, flags);
		dest.writeInt(type != null ? type.ordinal() : -1);
		dest.writeInt(entityId);
		dest.writeByte((byte) (isRead ? 1 : 0));
	}

	/**
	 * The message a MessageReceived notification carries: its metadata is the message, in the
	 * form the conversation calls send. A message without a sender gets the notification's sender.
	 */
	public static Message getReceivedMessage(JSONObject notification, JSONObject metadata) throws JSONException {
		Message message = new GsonBuilder()
				.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
				.registerTypeAdapter(DateTime.class, new DateTimeFromJsonNETDeserializer())
				.create()
				.fromJson(metadata.toString(), Message.class);
		if (message.from == null) {
			message.from = new UserContact(notification.getInt(NotificationConstants.SENDER_ID), notification.optString(NotificationConstants.SENDER_FIRST_NAME),
					notification.optString(NotificationConstants.SENDER_LAST_NAME));
		}
		if (message.dateCreated == null) {
			message.dateCreated = new DateTime();
		}
		return message;
	}

	/**
	 * Keeps the body's line breaks when it is shown as HTML.
	 */
	public void fixBodyHtml() {
		if (body != null) {
			body = body.replace("\r\n", "<br/>").replace("\n", "<br/>");
		}
	}
}
