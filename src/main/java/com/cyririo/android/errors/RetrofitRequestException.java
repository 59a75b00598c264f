package com.cyririo.android.errors;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's error envelope as a Retrofit call's error body carries it, read with Gson:
 * {"HttpCode", "ExceptionType", "Message", "ErrorCode", "Metadata"} (the keys AsyncRequestResponse
 * reads from the Apache client's error bodies). Metadata comes as a JSON object or as its text.
 */
public class RetrofitRequestException extends Exception {

    @SerializedName("HttpCode")
    private int statusCode;

    @SerializedName("ExceptionType")
    private String exceptionType;

    @SerializedName("Message")
    private String message;

    @SerializedName("ErrorCode")
    private String errorCode;

    @SerializedName("Metadata")
    private JsonElement metadata;

    public int getStatusCode() {
        return statusCode;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * null when there is none or it is no JSON object.
     */
    public JSONObject getMetadata() {
        if (metadata == null || metadata.isJsonNull()) {
            return null;
        }
        try {
            return new JSONObject(metadata.isJsonPrimitive() ? metadata.getAsString() : metadata.toString());
        } catch (JSONException e) {
            return null;
        }
    }
}
