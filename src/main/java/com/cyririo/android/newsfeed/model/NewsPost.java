package com.cyririo.android.newsfeed.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.offline.UserContactPersister;
import com.cyririo.android.util.JsonDateHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newsfeed posts used to display a Title and content
 * 
 */
@DatabaseTable
public class NewsPost {

	// Database column names
	public static final String NEWS_POST_ID = "newsPostId";
	/**
	 * These strings are the stored column names used in the annotations below and in NewsCache
	 * queries. Changing one renames the column for both.
	 */
	public static final String OWNER_COLUMN = "owner";
	public static final String CONTENT_COLUMN = "content";
	public static final String LOCATION_COLUMN = "location";
	public static final String DATE_COLUMN = "date";
	public static final String IS_PRIVATE_COLUMN = "isPrivate";
	public static final String LIKED_BY_ME_COLUMN = "likedByMe";
	public static final String LIKES_COLUMN = "likes";
	public static final String COMMENTS_COLUMN = "comments";	
	
	public static final int PENDING_ID = Integer.MIN_VALUE;
	
	/** Not an existing extra. Denotes whether we have to send the like request after the user registers */
	public static final String EXTRA_LIKE = "extra_like";
	
	// Internet repository data
	@DatabaseField(columnName = OWNER_COLUMN, persisterClass = UserContactPersister.class)
	private UserContact user;

	@DatabaseField(columnName = LOCATION_COLUMN)
	private String location;

	@DatabaseField(columnName = DATE_COLUMN)
	private Date date;

	@DatabaseField(columnName = CONTENT_COLUMN)
	private String htmlCode;

	@DatabaseField(columnName = LIKES_COLUMN)
	private int likes;

	@DatabaseField(columnName = COMMENTS_COLUMN)
	private int comments;

	/**
	 * The primary key. createOrUpdate, getById and deleteById all find rows by this column, so two
	 * posts with the same id share one row.
	 */
	@DatabaseField(columnName = NEWS_POST_ID, id = true)
	private int id;

	@DatabaseField(columnName = LIKED_BY_ME_COLUMN)
	private boolean isLikedByMe;

	@DatabaseField(columnName = IS_PRIVATE_COLUMN)
	private boolean isPrivate;

	// Local presentation layer data
	private boolean selected;
	private boolean waitingLike;
	private boolean waitingDelete;
	
	// If this post is updated, the date it was refreshed from server. 
	// This is not stored in DB
	private long updatedTimestamp = 0;

	/**
	 * Empty constructor for ORMLite persistence
	 */
	public NewsPost() {
		// Initialize the default post values
		comments = 0;
		// ORMLite builds rows through this no-argument constructor. Fields missing from a row keep
		// these defaults.
		likes = 0;
		isLikedByMe = false;
	}

	/**
	 * Constructs the news post from a newly created post. The constructor
	 * copies the post properties assigns a new id to the post
	 * 
	 * @param newPostId
	 *            the id to assign to the post
	 * @param user
	 *            the post user
	 * @param date
	 *            the post date
	 * @param newPost
	 *            the newly created post to copy from
	 */
	public NewsPost(int newPostId, UserContact user, Date date,
			CreatedNewsPost newPost) {
		// isLikedByMe is not set here and stays false. Likes and comments start at zero whatever
		// the source post holds.
		this.id = newPostId;
		this.user = user;
		this.location = newPost.getLocation();
		// A missing location, an empty one, or the literal text "null" in any case is stored as
		// "Unknown".
		if (location == null || "null".equalsIgnoreCase(location) || "".equalsIgnoreCase(location)) {
			this.location = CreatedNewsPost.UNKNOWN;
		}
		this.date = date;
		this.htmlCode = newPost.getMessage();
		this.likes = 0;
		this.comments = 0;
		this.isPrivate = newPost.isPrivate();		
		this.selected = false;
		this.waitingLike = false;
		this.waitingDelete = false;
	}

	/**
	 * Creates a newsfeed post from the JSON in the internet repository
	 * 
	 * @param jsonObject
	 *            the json object from the repository
	 * @throws JSONException
	 *             if the JSON data cannot be parsed
	 */
	public NewsPost(JSONObject jsonObject) throws JSONException {
		// Id, Owner, CreatedDate and Message are required: getInt, getJSONObject and getString
		// throw JSONException if they are absent. The counts and flags below are optional and
		// default to 0 or false.
		this.id = jsonObject.getInt("Id");
		this.user = new UserContact(jsonObject.getJSONObject("Owner"));
		this.date = JsonDateHelper.parseDate(jsonObject.getString("CreatedDate"));
		this.htmlCode = jsonObject.getString("Message");
		this.likes = jsonObject.optInt("LikesCount");
		this.comments = jsonObject.optInt("CommentsCount");
		this.isLikedByMe = jsonObject.optBoolean("IsUserLiked");
		this.isPrivate = jsonObject.optBoolean("IsPrivate");
		this.location = jsonObject.optString("Location");
		// optString returns "" for an absent key, and a JSON null comes back as the text "null",
		// so both cases are caught here along with a real null.
		if (location == null || "null".equalsIgnoreCase(location) || "".equalsIgnoreCase(location)) {
			this.location = CreatedNewsPost.UNKNOWN;
		}
	}

	@Override
	public String toString() {
		// Requires user and date to be non-null; either being null throws NullPointerException.
		String str = "\nUser:" + this.user.toString() + "\n" + location 
				+ "\nDate:" + this.date.toString() + "\n HTML: " + this.htmlCode 
				+ "\nLikes: " + this.likes + ", Comments: " + this.comments;
		
		return str;
	}
	
	/**
	 * Gets the post user
	 * 
	 * @return the post user
	 */
	public UserContact getUser() {
		return user;
	}

	/**
	 * Changes the post user
	 * 
	 * @param user
	 *            the post user
	 */
	public void setUser(UserContact user) {
		this.user = user;
	}

	/**
	 * Gets the post location
	 * 
	 * @return the post location
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * Sets the post location
	 * 
	 * @param location
	 *            the post location
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * Gets the post date
	 * 
	 * @return the post date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Sets the post date
	 * 
	 * @param date
	 *            the post date
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Gets the post HTML content
	 * 
	 * @return the post HTML content
	 */
	public String getHtmlCode() {
		return htmlCode;
	}

	/**
	 * Sets the post HTML content
	 * 
	 * @param htmlCode
	 *            the post HTML content
	 */
	public void setHtmlCode(String htmlCode) {
		this.htmlCode = htmlCode;
	}

	/**
	 * Gets the number of likes
	 * 
	 * @return the number of likes
	 */
	public int getLikes() {
		return likes;
	}

	/**
	 * Sets the number of likes
	 * 
	 * @param likes
	 *            the number of likes
	 */
	public void setLikes(int likes) {
		this.likes = likes;
	}

	/**
	 * Gets the number of comments
	 * 
	 * @return the number of comments
	 */
	public int getComments() {
		return comments;
	}

	/**
	 * Sets the number of comments
	 * 
	 * @param comments
	 *            the number of comments
	 */
	public void setComments(int comments) {
		this.comments = comments;
	}

	/**
	 * Gets the internal post id
	 * 
	 * @return the internal post id
	 */
	public int getPostId() {
		return id;
	}

	/**
	 * Sets the internal post id
	 * 
	 * @param postId
	 *            the internal post id
	 */
	public void setPostId(int postId) {
		// Changing the id changes which row createOrUpdate, getById and deleteById address.
		this.id = postId;
	}

	/**
	 * Checks if the post has been liked by the current user
	 * 
	 * @return true if the post has been liked by the current user, false
	 *         otherwise
	 */
	public boolean isLikedByMe() {
		return isLikedByMe;
	}

	/**
	 * Sets whether the post has been liked by the current user
	 * 
	 * @param isLikedByMe
	 *            set to true the post has been liked by the current user, false
	 *            otherwise
	 */
	public void setLikedByMe(boolean isLikedByMe) {
		this.isLikedByMe = isLikedByMe;
	}

	/**
	 * Checks if the post is private
	 * 
	 * @return true if the post is private, false otherwise
	 */
	public boolean isPrivate() {
		return isPrivate;
	}

	/**
	 * Sets whether the post is private
	 * 
	 * @param isPrivate
	 *            set to true the post is private, false otherwise
	 */
	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	/**
	 * Checks if the post has been selected by the current user
	 * 
	 * @return true if the post has been selected by the current user, false
	 *         otherwise
	 */
	public boolean getSelected() {
		return selected;
	}

	/**
	 * Sets whether the post has been selected by the current user
	 * 
	 * @param selected
	 *            set to true if the post has been selected by the current user
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Checks if the post is waiting for a like response
	 * 
	 * @return true if the post is waiting for a like response, false otherwise
	 */
	public boolean isWaitingLike() {
		return waitingLike;
	}

	/**
	 * Sets whether the post is waiting for a like response
	 * 
	 * @param waitingLike
	 *            set to true the post is waiting for a like response, false
	 *            otherwise
	 */
	public void setWaitingLike(boolean waitingLike) {
		this.waitingLike = waitingLike;
	}

	/**
	 * Checks if the post is waiting for a delete response
	 * 
	 * @return true if the post is waiting for a delete response, false
	 *         otherwise
	 */
	public boolean isWaitingDelete() {
		return waitingDelete;
	}

	/**
	 * Sets whether the post is waiting for a delete response
	 * 
	 * @param waitingDelete
	 *            set to true the post is waiting for a delete response, false
	 *            otherwise
	 */
	public void setWaitingDelete(boolean waitingDelete) {
		this.waitingDelete = waitingDelete;
	}

	/**
	 * Gets when the post was last updated from server.
	 * 
	 * @return the last update timestamp
	 */
	public long getUpdatedTimestamp() {
		return updatedTimestamp;
	}

	/** 
	 * Sets the timestamp for last update.
	 * 
	 * @param updatedTimestamp
	 *            the last update timestamp
	 */
	public void setUpdatedTimestamp(long updatedTimestamp) {
		this.updatedTimestamp = updatedTimestamp;
	}
	

}
