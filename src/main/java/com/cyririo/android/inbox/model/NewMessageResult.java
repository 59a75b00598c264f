package com.cyririo.android.inbox.model;

import org.json.JSONObject;

/**
 * The answer to a message sent in a conversation: {"Success", "Message", "MessageId"}.
 */
public class NewMessageResult {

	private final boolean success;
	private final String message;
	public int messageId;

	public NewMessageResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	public NewMessageResult(JSONObject json) {
		success = json.optBoolean("Success");
		message = json.optString("Message");
		messageId = json.optInt("MessageId");
	}

	public boolean isSuccess() {
		return success;
	}
}
