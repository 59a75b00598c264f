package com.cyririo.android.inbox.model;

import android.content.Context;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.notification.NotificationConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the inbox: a conversation, or a single message of another type, with its last
 * message. Gson reads it with upper camel case naming ("ConversationId", "LastMessage",
 * "DisplayedUser", "ParticipantsCount", "UnreadCount").
 */
public class InboxMessage {

	public static final String EXTRA_CONVERSATION_ID = InboxMessage.class.getName() + ".conversationId";

	private int conversationId;
	private Message lastMessage;
	/** The other person of the conversation, or the sender of the message. */
	private UserContact displayedUser;
	private int participantsCount;
	private int unreadCount;
	private transient boolean beingDeleted;

	/**
	 * The row for the message a MessageReceived notification carries: unread, from its sender.
	 */
	public static InboxMessage fromNotification(JSONObject notification) throws JSONException {
		JSONObject metadata = notification.optJSONObject(NotificationConstants.METADATA);
		if (metadata == null) {
			metadata = new JSONObject(notification.getString(NotificationConstants.METADATA));
		}
		InboxMessage inboxMessage = new InboxMessage();
		inboxMessage.lastMessage = Message.getReceivedMessage(notification, metadata);
		inboxMessage.conversationId = inboxMessage.lastMessage.conversationId;
		inboxMessage.displayedUser = inboxMessage.lastMessage.from;
		inboxMessage.participantsCount = metadata.optInt("ParticipantsCount", 2);
		inboxMessage.unreadCount = 1;
		return inboxMessage;
	}

	/**
	 * The other person's name, followed for a group by the count of the others, e.g. "Ann Lee & 2
	 * others".
	 */
	public static String getChatTitle(Context context, UserContact user, int participantsCount) {
		String title = user.getFullName();
		if (participantsCount > 2) {
			title += " & " + context.getResources().getQuantityString(R.plurals.conversationOthers, participantsCount - 2, participantsCount - 2);
		}
		return title;
	}

	/**
	 * Takes the newer message of the same conversation.
	 */
	public void merge(InboxMessage newer) {
		lastMessage = newer.lastMessage;
	}

	public int getConversationId() {
		return conversationId;
	}

	public Message getLastMessage() {
		return lastMessage;
	}

	public Message.MessageType getType() {
		return lastMessage.type;
	}

	public UserContact getDisplayedUser() {
		return displayedUser;
	}

	public int getParticipantsCount() {
		return participantsCount;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public boolean isBeingDeleted() {
		return beingDeleted;
	}

	public void setBeingDeleted(boolean beingDeleted) {
		this.beingDeleted = beingDeleted;
	}
}
