/*
 * Builds the JSON request body for sending a notification, holding type, receiver ids, message and
 * metadata text.
 */
package com.cyririo.android.notificationservice;

import com.cyririo.android.notification.NotificationConstants;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationRequestData {
	
	public int type;
	public int[] receivers;
	public String message;
	public String metadata;
	
	public JSONObject toJson() throws JSONException {
		JSONObject jData = new JSONObject();
		jData.put(NotificationConstants.TYPE, type);
		// Arrays.toString turns {4, 7} into "[4, 7]", which parses as a JSON array of numbers.
		JSONArray jReceivers = new JSONArray(Arrays.toString(receivers));
		jData.put(NotificationConstants.RECEIVERS, jReceivers);
		jData.put(NotificationConstants.MESSAGE, message);
        // A null metadata removes the key instead of storing a null.
        jData.put(NotificationConstants.METADATA, metadata);

		return jData;
	}
	
}
