/*
 * Holds a server result (HTTP code, exception type, message, error code, optional metadata,
 * request name) and can be sent between Android components as a Parcelable. It is filled either by
 * setters or from a server JSON object, where missing fields fall back to defaults. isSuccessful
 * judges the result by the stored code alone.
 */
package com.cyririo.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncRequestResponse implements Parcelable {

	private int statusCode;
	private String exceptionType;
	private String message;
	private String errorCode;
    private JSONObject metadata;
	private String requestName;
	
	public AsyncRequestResponse() {
		
	}
	
	public AsyncRequestResponse (int statusCode, String exceptionType, String message, String errorCode) {
		this.statusCode = statusCode;
		this.exceptionType = exceptionType;
		this.message = message;
		this.errorCode = errorCode;
	}
	
	public AsyncRequestResponse (JSONObject resultObj) {
		// optInt and optString never throw: a missing HttpCode becomes 0 and missing strings
		// become "".
		this.statusCode = resultObj.optInt("HttpCode");
		this.exceptionType = resultObj.optString("ExceptionType");
		this.message = resultObj.optString("Message");
		this.errorCode = resultObj.optString("ErrorCode");
		try {
			// Metadata arrives as a string with escaped quotes, so a value like {\"a\":1} is
			// unescaped to {"a":1} before parsing. If the key is absent or the text does not
			// parse, metadata stays null.
			String metadata = resultObj.getString("Metadata");
			metadata = metadata.replace("\\\"", "\"");
			this.metadata = new JSONObject(metadata);
		} catch (JSONException e) {

		}
	}
	
	public boolean isSuccessful() {
        // Any 2xx code counts as success; the default 0 of a missing HttpCode is a failure.
        return statusCode >= 200 && statusCode < 300;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	public String getExceptionType() {
		return exceptionType;
	}
	public void setExceptionType(String exceptionType) {
		this.exceptionType = exceptionType;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public JSONObject getMetadata() {
		return metadata;
	}
	public void setMetadata(JSONObject metadata) {
		this.metadata = metadata;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields must be read in the same order writeToParcel writes them. Metadata is not in the
	 * parcel, so it is null after unparceling.
	 */
	protected AsyncRequestResponse(Parcel in) {
		statusCode = in.readInt();
		exceptionType = in.readString();
		message = in.readString();
		errorCode = in.readString();
        requestName = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of writes is the wire format that the Parcel constructor reads back.
		dest.writeInt(statusCode);
		dest.writeString(exceptionType);
		dest.writeString(message);
		dest.writeString(errorCode);
        dest.writeString(requestName);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<AsyncRequestResponse> CREATOR = new Parcelable.Creator<AsyncRequestResponse>() {
		@Override
		public AsyncRequestResponse createFromParcel(Parcel in) {
			return new AsyncRequestResponse(in);
		}

		@Override
		public AsyncRequestResponse[] newArray(int size) {
			return new AsyncRequestResponse[size];
		}
	};

	public String getRequestName() {
		return requestName;
	}

	public void setRequestName(String requestName) {
		this.requestName = requestName;
	}

    @Override
    public String toString() {
        return "AsyncRequestResponse{" +
                "statusCode=" + statusCode +
                ", exceptionType='" + exceptionType + '\'' +
                ", message='" + message + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", metadata=" + metadata +
                ", requestName='" + requestName + '\'' +
                '}';
    }
}
