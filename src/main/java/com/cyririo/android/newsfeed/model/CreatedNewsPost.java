/*
 * Builds a news post the user is about to publish: the text is wrapped in a fixed HTML page, the
 * location comes from an Address, and toJson produces the request body. The post can be passed
 * between Android components as a Parcelable, with writeToParcel and the Parcel constructor using
 * the same field order.
 */
package com.cyririo.android.newsfeed.model;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyririo.android.util.KeyValueAsObjectDTO;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatedNewsPost implements Parcelable {
	
	private static final String USER_MESSAGE_PLACEHOLDER = "{news.userMessage}";
	
	public static final String UNKNOWN = "Unknown";
	
	private static final String TEMPLATE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n"
			+ "<html>\n"
			+ "<head>\n"
			+ "<title></title>\n"
			+ "</head>\n"
			+ "<body>\n"
			+ "<div style=\"font-size:12px; line-height:16px; color:#222;\">\n"
			+ "{news.userMessage}\n"
			+ "\n"
			+ "</div>\n"
			+ "</body>\n"
			+ "</html>\n";
	
	/**
	 * Each constant carries the numeric code sent as Type. setType stores that code rather than
	 * the ordinal, so UserPhotoNews gives 12 while its ordinal is 8.
	 */
	public enum NewsCode {
		
		UserNews(0),
		ProfilePictureChanged(1), 
		ConfirmedFriendship(2), 
		SpecialMissionOtherRecovered(3),
		XpAboveDailyThreshold(3),
		XpLevelUp(4),
		FirstMissionCompleted(5),
		FirstAuditPassed(6),
		UserPhotoNews(12);
		
		private int code;
		
		NewsCode(int code) {
			this.code = code;
		}
	}
	
	public enum Priority {
		Private,
		Public
	}
	
	private int type;
	
	private boolean isPrivate;
	
	/**
	 * Holds a Priority ordinal as a double: Private is 0.0 and Public is 1.0.
	 */
	private double priority;
	
	private String message;
	
	/**
	 * Plain user text kept next to the HTML-wrapped message. transient keeps it out of Java
	 * serialization, but toJson and the parcel still write it explicitly.
	 */
	private transient String externalMessage;
	
	private String location;
	
	private ArrayList<KeyValueAsObjectDTO> dataDefinition;
	
	public CreatedNewsPost() {
		// Defaults are UserNews (0) and Public priority (1.0).
		this.type = NewsCode.UserNews.ordinal();
		this.priority = Priority.Public.ordinal();
	}
	
	public CreatedNewsPost(Parcel input) {
		type = input.readInt();
		// The boolean travels as an int, 1 for true and 0 for false.
		isPrivate = input.readInt() > 0;
		priority = input.readDouble();
		message = input.readString();
		externalMessage = input.readString();
		location = input.readString();
	}

	public int getType() {
		return type;
	}

	public void setType(NewsCode type) {
		this.type = type.code;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		// message gets the whole HTML page with the text in place of the placeholder, while
		// externalMessage keeps the text unchanged.
		this.message = TEMPLATE.replace(USER_MESSAGE_PLACEHOLDER, message);
		this.externalMessage = message;
	}
	
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put("Type", type);
		json.put("Private", isPrivate);
		json.putOpt("Priority", priority);
		// JSONObject.put drops a key whose value is null, so Message, ExternalMessage and Location
		// are left out until set.
		json.put("Message", message);
		json.put("ExternalMessage", externalMessage);
		json.put("Location", location);
		
		return json;
	}

	public void setPriority(Priority priority) {
		this.priority = priority.ordinal();
	}
	
	public String getLocation() {
		return location;
	}
	
	/**
	 * Same formatting as the Comment version: "locality, country code", falling back to the
	 * feature name, then to UNKNOWN.
	 */
	public void setLocation(Address location) {
		if (location != null) {
			if (location.getLocality() == null) {
				if (location.getFeatureName() != null) {
					this.location = location.getFeatureName() + ", " + location.getCountryCode();
				} else {
					this.location = UNKNOWN;
				}
			} else {
				this.location = location.getLocality() + ", " + location.getCountryCode();
			}
		} else {
			this.location = UNKNOWN;
		}
	}
	
	public ArrayList<KeyValueAsObjectDTO> getDataDefinition() {
		return dataDefinition;
	}
	
	public void setDataDefinition(ArrayList<KeyValueAsObjectDTO> dataDefinition) {
		this.dataDefinition = dataDefinition;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(type);
		out.writeInt(isPrivate ? 1 : 0);
		out.writeDouble(priority);
		out.writeString(message);
		out.writeString(externalMessage);
		out.writeString(location);
	}
	
	public static Parcelable.Creator<CreatedNewsPost> CREATOR = new Parcelable.Creator<CreatedNewsPost>() {
		public CreatedNewsPost createFromParcel(Parcel parcel) {
			return new CreatedNewsPost(parcel);
		}
		
		public CreatedNewsPost[] newArray(int size) {
		   	return new CreatedNewsPost[size];
		}
	};
}
