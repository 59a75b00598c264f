package com.cyririo.android.newsfeed.controller;

import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;

import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.profile.ProfileActivity;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.stats.LeaderboardActivity;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.PreferencesHelper;

public class URIParser {
	
	public static final String TAG = "UriParser";

	public static final String SCHEME = "cyririo://";
	
	/**
	 * Match codes: each registered pattern maps to one of these, but the small and large photo
	 * variants collapse to the base PROFILE_PHOTO or FOUND_ITEM_PHOTO type in the returned data.
	 */
	public static final int PROFILE_PHOTO = 10;
	public static final int PROFILE_PHOTO_SMALL = 11;
	public static final int PROFILE_PHOTO_LARGE = 12;
	
	public static final int FOUND_ITEM_PHOTO = 20;
	public static final int FOUND_ITEM_PHOTO_SMALL = 21;
	public static final int FOUND_ITEM_PHOTO_LARGE = 22;
	
	public static final int PROFILE_PRIVATE = 1;
	public static final int PROFILE_AWARDS = 3;
	public static final int PROFILE_ABOUT = 4;
	
	public static final int STATS = 30;
	
	private static final int AIRLINE_LOGO = 40;
	
	public static final String PROFILE_AUTHORITY = "profile";
	private static final String PROFILE_INFO_USER_PATH = "user/#";
	private static final String PROFILE_AWARDS_PATH = "awards/user/#";
	private static final String PROFILE_ABOUT_PATH = "about/user/#";
	
	public static final String IMAGE_LARGE_AUTHORITY = "image/large";
	public static final String IMAGE_SMALL_AUTHORITY = "image/small";
	public static final String IMAGE_AUTHORITY = "image";
	private static final String PROFILE_PHOTO_PATH = "user/#";
	private static final String FOUND_ITEM_PHOTO_PATH = "item/teammission/#/missionother/#";
	private static final String AIRLINE_LOGO_PATH = "airline/*";
	
	public static final String STATS_AUTHORITY = "stats";
	private static final String STATS_DEFAULT_PATH = "default";
	
	public static final String DRAWABLE_PATH = "file:///android_res/drawable/";
	
	/**
	 * Filled once in the constructor; match returns NO_MATCH for anything not registered, which
	 * lands in the default branch of parseURI.
	 */
	private UriMatcher uriMatcher;

	public URIParser() {
		super();
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROFILE_AUTHORITY, PROFILE_INFO_USER_PATH, PROFILE_PRIVATE);
		uriMatcher.addURI(PROFILE_AUTHORITY, PROFILE_AWARDS_PATH, PROFILE_AWARDS);
		uriMatcher.addURI(PROFILE_AUTHORITY, PROFILE_ABOUT_PATH, PROFILE_ABOUT);
		
		uriMatcher.addURI(IMAGE_AUTHORITY, PROFILE_PHOTO_PATH, PROFILE_PHOTO);
		uriMatcher.addURI(IMAGE_AUTHORITY, "small/" + PROFILE_PHOTO_PATH, PROFILE_PHOTO_SMALL);
		uriMatcher.addURI(IMAGE_AUTHORITY, "large/" + PROFILE_PHOTO_PATH, PROFILE_PHOTO_LARGE);
		uriMatcher.addURI(IMAGE_AUTHORITY, FOUND_ITEM_PHOTO_PATH, FOUND_ITEM_PHOTO);
		uriMatcher.addURI(IMAGE_AUTHORITY, "small/" + FOUND_ITEM_PHOTO_PATH, FOUND_ITEM_PHOTO_SMALL);
		uriMatcher.addURI(IMAGE_AUTHORITY, "large/" + FOUND_ITEM_PHOTO_PATH, FOUND_ITEM_PHOTO_LARGE);
		
		uriMatcher.addURI(IMAGE_AUTHORITY, AIRLINE_LOGO_PATH, AIRLINE_LOGO);
		
		uriMatcher.addURI(STATS_AUTHORITY, STATS_DEFAULT_PATH, STATS);
	}
	
	/**
	 * Returns null when the link matches no pattern, and uri must be non-null. Numeric segments go
	 * through Integer.valueOf, so a digit run beyond int range throws NumberFormatException to the
	 * caller.
	 */
	public ParsedData parseURI(Context context, String uri) {
		ParsedData data = new ParsedData();
		// A bare stats link has no path and would not match the "default" pattern, so it is
		// rewritten to the registered form first; the comparison ignores case.
		if (uri.equalsIgnoreCase("cyririo://stats") || uri.equalsIgnoreCase("cyririo://stats/")) {
			uri = "cyririo://stats/default";
		}
		Uri parsedUri = Uri.parse(uri);
		int uriCode = uriMatcher.match(parsedUri);
		
		switch (uriCode) {
		case PROFILE_PRIVATE:
			int userId = Integer.valueOf(parsedUri.getLastPathSegment());
			data.type = PROFILE_PRIVATE;
			data.data = ProfileService.getInstance().getProfileIntent(context, userId, true);
			data.dataClass = Intent.class.getClass();
			break;
			
		case STATS:
			data.type = STATS;
			data.dataClass = Intent.class.getClass();
			
			// CLEAR_TOP closes any activities stacked above an existing leaderboard in the task
			// instead of stacking a second one.
			Intent leaderboardIntent = new Intent(context, LeaderboardActivity.class);
			leaderboardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
		    data.data = leaderboardIntent;
			break;
			
		case PROFILE_ABOUT:
			userId = Integer.valueOf(parsedUri.getLastPathSegment());
			data.type = PROFILE_ABOUT;
			data.data = ProfileService.getInstance().getProfileTabIntent(context, userId, ProfileActivity.Tab.About);
			data.dataClass = Intent.class.getClass();
			break;

		case PROFILE_AWARDS:
			userId = Integer.valueOf(parsedUri.getLastPathSegment());
			data.type = PROFILE_AWARDS;
			data.data = ProfileService.getInstance().getProfileTabIntent(context, userId, ProfileActivity.Tab.Awards);
			data.dataClass = Intent.class.getClass();
			break;
			
		case PROFILE_PHOTO:
		case PROFILE_PHOTO_LARGE:
		case PROFILE_PHOTO_SMALL:
			// All three sizes yield the same payload and the PROFILE_PHOTO type, so the size
			// prefix is dropped.
			int photoUserId = Integer.valueOf(parsedUri.getLastPathSegment());
			
			data = createProfilePhotoData(photoUserId);
			break;
			
		case FOUND_ITEM_PHOTO:
			int missionId = Integer.valueOf(parsedUri.getPathSegments().get(2));
			int itemId = Integer.valueOf(parsedUri.getLastPathSegment());
			data = createMissionItemData(missionId, itemId);
			break;
		case FOUND_ITEM_PHOTO_SMALL:
			// The "small/" prefix shifts the mission id one segment right, to index 3.
			missionId = Integer.valueOf(parsedUri.getPathSegments().get(3));
			itemId = Integer.valueOf(parsedUri.getLastPathSegment());
			data = createMissionItemData(missionId, itemId);
			break;
		case FOUND_ITEM_PHOTO_LARGE:
			missionId = Integer.valueOf(parsedUri.getPathSegments().get(3));
			itemId = Integer.valueOf(parsedUri.getLastPathSegment());
			data = createMissionItemData(missionId, itemId);
			break;
		
		case AIRLINE_LOGO:
			String airlineCode = parsedUri.getLastPathSegment();
			
			data = new ParsedData();
			data.type = AIRLINE_LOGO;
			data.dataClass = String.class.getClass();
			data.data = DRAWABLE_PATH + airlineCode.toLowerCase() + ".png";
			
			break;
			
		default:
			data = null;
			break;
		}
		
		return data;
	}
	
	private ParsedData createProfilePhotoData(int photoUserId) {
		ParsedData data = new ParsedData();
		data.type = PROFILE_PHOTO;
		data.data = photoUserId;
		data.dataClass = Integer.class.getClass();
		
		return data;
	}
	
	private ParsedData createMissionItemData(int missionId, int itemId) {
		ParsedData data = new ParsedData();
		data.type = FOUND_ITEM_PHOTO;
		MissionOtherItem.PhotoId fod = new MissionOtherItem.PhotoId();
		fod.itemId = itemId;
		fod.teamMissionId = missionId;
		data.data = fod;
		data.dataClass = MissionOtherItem.PhotoId.class.getClass();
		return data;
	}
	
	/**
	 * Each link is taken to run from the scheme up to the next double quote, as inside an src
	 * attribute. String.replace swaps every copy of the same link at once, and the rewritten
	 * message is returned.
	 */
	public String replaceImageURLs(Context context, String message, boolean forceImageRefresh) {
		int j = message.indexOf(SCHEME);
		
		while (j > -1) {
			String url = null;
			try {
				// With no closing quote, indexOf gives -1 and substring throws, so the link is
				// logged and skipped.
				url = message.substring(j, message.indexOf("\"", j + 1));
			} catch (IndexOutOfBoundsException e) {
				CyririoErrorHelper.logException(TAG, "URL format error: " + url, e);
				url = null;
			}
			
			if (url == null) {
				CyririoErrorHelper.logMessage(TAG, "Parsing image URL fail: invalid URL");
				
				// Scanning resumes past the scheme text, so the same bad occurrence is not found
				// again.
				j = message.indexOf(SCHEME, j + SCHEME.length());
				continue;
			}
			
			ParsedData data = parseURI(context, url);
			if (data == null) {
				CyririoErrorHelper.logMessage(TAG, "Parsing image URL fail: unsupported URL: " + url);
				
				j = message.indexOf(SCHEME, j + SCHEME.length());
				continue;
			}
			
			switch (data.type) {
			case PROFILE_PHOTO:
			case PROFILE_PHOTO_LARGE:
			case PROFILE_PHOTO_SMALL:
				int userId;
				if (data.dataClass.equals(Integer.class.getClass())) {
					userId = (Integer) data.data;
					message = message.replace(url, BitmapCache.getPortraitCache(context.getApplicationContext()).getAbsolutePath(context, String.valueOf(userId)));
				} else {
					throw new IllegalStateException("Parsed data class doesn't match the type (PROFILE type and " + data.dataClass.getName() + ")");
				}
				// The cache path is written into the message even when the file is absent. Unless
				// the photo is cached and no refresh is forced, the old bitmap is dropped and a
				// photo request is sent for the user.
				if (!forceImageRefresh && BitmapCache.getPortraitCache(context.getApplicationContext()).isInCache(userId)) {
					// do nothing, image is in cache
				} else {
					BitmapCache.getPortraitCache(context).clearBitmap(userId);
					ProfileService.getInstance().getUserProfilePhoto(null, 
							PreferencesHelper.getToken(context.getApplicationContext()), userId, null);
				}
				break;
				
			case FOUND_ITEM_PHOTO:
			case FOUND_ITEM_PHOTO_LARGE:
			case FOUND_ITEM_PHOTO_SMALL:
				MissionOtherItem.PhotoId photoId;
				if (data.dataClass.equals(MissionOtherItem.PhotoId.class.getClass())) {
					photoId = (MissionOtherItem.PhotoId) data.data;
					message = message.replace(url, BitmapCache.getFoundItemsCache(context.getApplicationContext()).getAbsolutePath(context, photoId.teamMissionId + "-" + photoId.itemId));
				} else {
					throw new IllegalStateException("Parsed data class doesn't match the type (FOUND_ITEM_PHOTO type and " + data.dataClass.getName() + ")");
				}
				
				// forceImageRefresh is not consulted here, so a request goes out only when the
				// item photo is not cached. The cache key joins both ids, e.g. "7-9".
				if (!BitmapCache.getFoundItemsCache(context.getApplicationContext()).isInCache(photoId.teamMissionId, photoId.itemId)) {
					MissionService.getInstance().getMissionOtherItemPhoto(
							null, 
							PreferencesHelper.getToken(context.getApplicationContext()), 
							photoId.teamMissionId, 
							photoId.itemId, 
							400);
				}
				break;
				
			case AIRLINE_LOGO:
				if (data.dataClass.equals(String.class.getClass())) {
					message = message.replace(url, (String) data.data);
				} else {
					throw new IllegalStateException("Parsed data class doesn't match type (AIRLINE_LOGO type and " + data.dataClass.getName());
				}
				
				break;
			// Non-image types such as profile or stats links stay in the message as they are.
			default:
				break;
			}
			
			// Searching from j plus the scheme length skips the link just handled, since the text
			// at j is now the inserted path or URL.
			j = message.indexOf(SCHEME, j + SCHEME.length());
		}
		
		return message;
	}
	
	/**
	 * Result of parseURI: type is one of the match codes, and data is a payload whose class
	 * depends on type and is cast back in replaceImageURLs.
	 */
	public static class ParsedData {
		public int type;
		public Object data;
		public Class<?> dataClass;
	}
}
