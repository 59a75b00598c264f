/*
 * Holds one comment on a news post as received from the server, built either by Gson through the
 * annotated fields or from a JSONObject. It is passed between Android components as a Parcelable.
 * toCreateJson builds the body for posting a new comment with only post id, text and location. The
 * selected and waitingDelete flags are local UI state, neither sent to the server nor written to
 * the parcel.
 */
package com.cyririo.android.newsfeed.model;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.google.gson.annotations.SerializedName;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.util.JsonDateHelper;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable {
	public static int PENDING_ID = Integer.MIN_VALUE;
	
	@SerializedName("Id")
	private int commentId;
	@SerializedName("NewsId")
	private int newsPostId;
	@SerializedName("Comment")
	private String message;
	@SerializedName("DateCreated")
	private String dateCreatedString;
	@SerializedName("User")
	private UserContact author;
	@SerializedName("Location")
	private String location;
	
	// available only locally
	private Calendar dateCreated;
	private boolean selected;
	private boolean waitingDelete;
	
	
	public Comment() {
	}
	
	public Comment(JSONObject json) throws JSONException {
		this.commentId = json.getInt("Id");
		this.newsPostId = json.getInt("NewsId");
		// Html.fromHtml strips markup and decodes entities, so message holds plain text; "a &amp;
		// b" becomes "a & b".
		this.message = Html.fromHtml(json.getString("Comment")).toString();
		this.dateCreated = Calendar.getInstance();
		// The Calendar is filled here from the DateCreated text, while dateCreatedString is set
		// only when Gson builds the object.
		this.dateCreated.setTime(JsonDateHelper.parseDate(json.getString("DateCreated")));
		this.author = new UserContact(json.getJSONObject("User"));
		this.location = json.getString("Location");
		// getString returns a JSON null as the text "null", so that and an empty string are both
		// stored as null and callers need test location only for null.
		if (this.location != null && (this.location.equalsIgnoreCase("") || this.location.equalsIgnoreCase("null"))) {
			this.location = null;
		}
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone
	 * misreads every later value.
	 */
	public Comment(Parcel in) {
		this.commentId = in.readInt();
		this.newsPostId = in.readInt();
		this.message = in.readString();
		this.location = in.readString();
		this.dateCreated = Calendar.getInstance();
		this.dateCreated.setTime(new Date(in.readLong()));
		this.author = in.readParcelable(UserContact.class.getClassLoader());
	}
	
	/**
	 * putOpt leaves out the Location key when location is null; id, author and date are not sent.
	 */
	public JSONObject toCreateJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("NewsId", this.newsPostId);
		json.put("Comment", this.message);
		json.putOpt("Location", this.location);
		return json;
	}

	public int getCommentId() {
		return commentId;
	}
	
	public void setCommentId(int commentId) {
		this.commentId = commentId;
	}
	
	public int getNewsPostId() {
		return newsPostId;
	}
	
	public void setNewsPostId(int newsPostId) {
		this.newsPostId = newsPostId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public Calendar getDateCreated() {
		return dateCreated;
	}
	
	public void setDateCreated(Calendar dateCreated) {
		this.dateCreated = dateCreated;
	}
	
	public String getLocation() {
		return location;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}
	
	/**
	 * Locality "Lyon" with country code "FR" gives "Lyon, FR". Without a locality the feature name
	 * is used instead, and with neither, or a null address, the UNKNOWN text.
	 */
	public void setLocation(Address location) {
		if (location == null) {
			this.location = CreatedNewsPost.UNKNOWN;
		} else if (location.getLocality() == null) {
			if (location.getFeatureName() != null) {
				this.location = location.getFeatureName() + ", " + location.getCountryCode();
			} else {
				this.location = CreatedNewsPost.UNKNOWN;
			}
		} else {
			this.location = location.getLocality() + ", " + location.getCountryCode();
		}
	}
	
	public UserContact getAuthor() {
		return author;
	}
	
	public void setAuthor(UserContact author) {
		this.author = author;
	}

	/********** Parcelable realization **********/
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.commentId);
		out.writeInt(this.newsPostId);
		out.writeString(this.message);
		out.writeString(this.location);
		// dateCreated must be set before parcelling or getTimeInMillis throws, and the no-argument
		// constructor leaves it null.
		out.writeLong(this.dateCreated.getTimeInMillis());
		out.writeParcelable(this.author, flags);
	}
	
	public static Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel parcel) {
			return new Comment(parcel);
		}
		
		public Comment[] newArray(int size) {
		   	return new Comment[size];
		}
	};
	
	/********** Local, not server fields **********/
	
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isWaitingDelete() {
		return waitingDelete;
	}

	public void setWaitingDelete(boolean waitingDelete) {
		this.waitingDelete = waitingDelete;
	}
}
