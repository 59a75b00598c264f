/*
 * Holds the outcome the server reports for a request: a success flag, a message, an entity id and
 * a response code. It moves that outcome between JSON, Gson and Parcel forms. The JSON constructor
 * hands the work to fromJSONObject, and the Parcel constructor reads the fields in the order
 * writeToParcel writes them.
 */
package com.cyririo.android.server;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceResult implements ServiceObject
{
	private static final String JSON_ATTR_SUCCESS = "Success";
	private static final String JSON_ATTR_MESSAGE = "Message";
	private static final String JSON_ATTR_ENTITY_ID = "EntityId";
	private static final String JSON_ATTR_RESPONSE_CODE = "ResponseCode";
	
	public static final Creator<ServiceResult> CREATOR = new Creator<ServiceResult>()
	{
		@Override
		public ServiceResult createFromParcel(Parcel source)
		{
			return new ServiceResult(source);
		}

		@Override
		public ServiceResult[] newArray(int size)
		{
			return new ServiceResult[size];
		}

		@Override
		public ServiceResult createFromJSON(JSONObject json) throws JSONException
		{
			return new ServiceResult(json);
		}
	};
	
	/**
	 * Gson uses the same key names as the hand-written JSON code. The default of -1 holds only for
	 * the (success, message) constructor; fromJSONObject uses optInt, which gives 0 when EntityId
	 * is absent.
	 */
	@SerializedName(JSON_ATTR_ENTITY_ID)
	private int entityId = -1;
	@SerializedName(JSON_ATTR_SUCCESS)
	private boolean mSuccess;
	@SerializedName(JSON_ATTR_MESSAGE)
	private String mMessage;
	
	@SerializedName(JSON_ATTR_RESPONSE_CODE)
	private String responseCode;
	
	/**
	 * Reads int, byte, string, string in the same order as writeToParcel; if one side changes
	 * without the other, every field after the change is read wrongly.
	 */
	public ServiceResult(Parcel readValue)
	{
		this.entityId = readValue.readInt();
		// 1 means true; any other byte reads as false.
		this.mSuccess = readValue.readByte() == 1;
		this.mMessage = readValue.readString();
		this.responseCode = readValue.readString();
	}

	public ServiceResult(JSONObject json) throws JSONException
	{
		this.fromJSONObject(json);
	}
	
	/**
	 * Leaves responseCode null and entityId at -1.
	 */
	public ServiceResult(boolean success, String message) 
	{
		this.mSuccess = success;
		this.mMessage = message;
	}

	public boolean isSuccess() 
	{
		return mSuccess;
	}
	
	public String getMessage() 
	{
		return mMessage;
	}
	
	public int getEntityId() 
	{
		return entityId;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void fromJSONObject(JSONObject json) throws JSONException 
	{
		this.entityId = json.optInt(JSON_ATTR_ENTITY_ID);
		this.mSuccess = json.optBoolean(JSON_ATTR_SUCCESS);
		this.mMessage = json.optString(JSON_ATTR_MESSAGE);
		// Only a ResponseCode that is present and not JSON null overwrites the field; otherwise
		// the field keeps its earlier value, which is null for a new object.
		if(json.has(JSON_ATTR_RESPONSE_CODE) && !json.isNull(JSON_ATTR_RESPONSE_CODE))
		{
			this.responseCode = json.optString(JSON_ATTR_RESPONSE_CODE);
		}
	}

	@Override
	public JSONObject toJSONObject() throws JSONException 
	{
		JSONObject json = new JSONObject();
		json.put(JSON_ATTR_SUCCESS, mSuccess);
		json.put(JSON_ATTR_MESSAGE, mMessage);
		json.put(JSON_ATTR_ENTITY_ID,entityId);
		// org.json removes a key when its value is null, so a null message or response code is
		// left out of the output rather than written as null.
		json.put(JSON_ATTR_RESPONSE_CODE, responseCode);
		return json;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(entityId);	
		dest.writeByte((byte) (mSuccess?1:0));
		dest.writeString(mMessage);
		dest.writeString(responseCode);
	}

	public String getResponseCode() 
	{
		return this.responseCode;
	}

	public void setResponseCode(String responseCode) 
	{
		this.responseCode = responseCode;
	}
	
}
