package com.cyririo.android.inbox.model;

import com.cyririo.android.util.JsonDateHelper;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * The answer to the first message of a new conversation: {"Success", "Message", "ConversationId",
 * "MessageId", "MessageDate"}.
 */
public class NewConversationResult {

	private final boolean success;
	private final String message;
	public int conversationId;
	public int messageId;
	public DateTime messageDate;

	public NewConversationResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public NewConversationResult(JSONObject json) {
		success = json.optBoolean("Success");
		message = json.optString("Message");
		conversationId = json.optInt("ConversationId");
		messageId = json.optInt("MessageId");
		String date = json.isNull("MessageDate") ? null : json.optString("MessageDate", null);
		messageDate = date != null ? new DateTime(JsonDateHelper.parseDate(date)) : new DateTime();
	}

	public boolean isSuccess() {
		return success;
	}
}
