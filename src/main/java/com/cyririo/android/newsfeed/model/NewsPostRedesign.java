package com.cyririo.android.newsfeed.model;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cyririo.android.contacts.model.User;

import java.io.Serializable;

/**
 * A post of the home feed (NewsService news/v2), kept in the local cache and handed to the post
 * detail screen. createdDate is in seconds since the epoch. The columns carry the names of the
 * older NewsPost table, which the cache queries by.
 */
@DatabaseTable
public class NewsPostRedesign implements Serializable {

	@SerializedName("id")
	@DatabaseField(columnName = NewsPost.NEWS_POST_ID, id = true)
	private int id;

	@SerializedName("owner")
	@DatabaseField(columnName = NewsPost.OWNER_COLUMN, dataType = DataType.SERIALIZABLE)
	private User owner;

	@SerializedName("message")
	@DatabaseField(columnName = NewsPost.CONTENT_COLUMN)
	private String message;

	@SerializedName("location")
	@DatabaseField(columnName = NewsPost.LOCATION_COLUMN)
	private String location;

	@SerializedName("createdDate")
	@DatabaseField(columnName = NewsPost.DATE_COLUMN)
	private long createdDate;

	@SerializedName("likesCount")
	@DatabaseField(columnName = NewsPost.LIKES_COLUMN)
	private int likesCount;

	@SerializedName("commentsCount")
	@DatabaseField(columnName = NewsPost.COMMENTS_COLUMN)
	private int commentsCount;

	@SerializedName("isUserLiked")
	@DatabaseField(columnName = NewsPost.LIKED_BY_ME_COLUMN)
	private boolean userLiked;

	@SerializedName("isPrivate")
	@DatabaseField(columnName = NewsPost.IS_PRIVATE_COLUMN)
	private boolean isPrivate;

	public NewsPostRedesign() {
	}

	public int getId() {
		return id;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public String getMessage() {
		return message;
	}

	public String getLocation() {
		return location;
	}

	public long getCreatedDate() {
		return createdDate;
	}

	public int getLikesCount() {
		return likesCount;
	}

	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}

	public boolean isUserLiked() {
		return userLiked;
	}

	public void setUserLiked(boolean userLiked) {
		this.userLiked = userLiked;
	}

	public boolean isPrivate() {
		return isPrivate;
	}
}
