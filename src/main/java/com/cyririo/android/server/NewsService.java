/*
 * Issues blocking newsfeed HTTP calls (news pages, posts, likes, likers, comments) and parses
 * their JSON replies. It also keeps an in-memory list of pending update counts per type and job.
 * Most public methods follow one path: ServiceRequestCreator builds the request,
 * AsyncRequestWithError.doRequest runs it, and the body is parsed on success. A failed response is
 * thrown as AsyncRequestException, and a parse failure is wrapped in ApplicationException.
 * getPostLikersAsync and getUpdatesCount run their request off the calling thread and answer
 * through Callback; the update-count listener rewrites pendingUpdates, which the set and increment
 * methods also change.
 */
package com.cyririo.android.server;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.cache.model.PhotoResourceType;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.model.Job;
import com.cyririo.android.login.model.UserJob;
import com.cyririo.android.newsfeed.controller.URIParser;
import com.cyririo.android.newsfeed.model.Comment;
import com.cyririo.android.newsfeed.model.CreatedNewsPost;
import com.cyririo.android.newsfeed.model.NewsCache;
import com.cyririo.android.newsfeed.model.NewsPost;
import com.cyririo.android.retrofitservices.CachingServiceRetrofit;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithError;
import com.cyririo.android.util.AsyncRequestWithErrorListener;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.JsonAsyncRequestWithError;
import com.cyririo.android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NewsService {
	public static final String TAG = "NewsService";
	/**
	 * Each constant's code equals its ordinal, and UpdateTypeCount turns server integers into
	 * constants by indexing values(), so inserting or reordering constants changes which server
	 * code maps to which type.
	 */
	public static enum UpdateType {
		// ordinals are used to map server type codes, keep the order of those
		None(0),
		NewMessagesCount(1),
		NewBulletinsCount(2),
		NewMissionsCount(3),
		NewSpringshotsCount(4),
		NewAwardsCount(5),
		NewCertificationsCount(6),
		NewProfileCount(7),
		NewMissionsForAudit(8),
		MissedCalls(9),
		NewHomeNewsCount(10),
		FriendsRequestsCount(11),
		PlaceholderCount(12);
		
		private int code;
		private UpdateType(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
		
		/**
		 * Changing the code of a constant is seen by every user of that constant in the process;
		 * it does not change the ordinal, so the values() index mapping in UpdateTypeCount is
		 * unaffected.
		 */
		public void setCode(int code) {
			this.code = code;
		}
		
		public static final int NumberOfUpdateTypes = 12;
	};
	
	/**
	 * Every method has an empty default body, so a subclass overrides only the results it waits
	 * for; onPostLikersResult is fed by getPostLikersAsync and onGetUpdatesCountResult by
	 * getUpdatesCount.
	 */
	public static abstract class Callback {
		public void onPostLikersResult(List<Pair<Integer, String>> result, Throwable throwable) {
		}
		
		public void onGetUpdatesCountResult(List<UpdateTypeCount> result, AsyncRequestResponse arr, Throwable throwable) {}
		public void onMarkedActivityViewed(ServiceResult result, AsyncRequestResponse arr, Throwable throwable) {}
	}
	
    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * guarantees it is built once, using the application context.
     */
    private static final class NewServiceInstanceWrapper
    {
        public static final NewsService INSTANCE = new NewsService(CyriRioApplication.getInstance());
    }
   
    public static final NewsService getInstance()
    {
        return NewServiceInstanceWrapper.INSTANCE;
    }
    
    private final Context mContext;
    /**
     * The list is presized to the number of enum constants but starts empty; entries appear only
     * through getUpdatesCount or incrementPendingUpdates with addIfNotExists.
     */
    private NewsService(Context context) {
		mContext = context;
		pendingUpdates = new ArrayList<NewsService.UpdateTypeCount>(UpdateType.values().length);
	}
    
    public ArrayList<NewsPost> getNews(String sessionToken, 
			boolean isPrivate, 
			Date date, 
			int position, 
			int numberOfPosts, 
			boolean forCurrentJobOrAllJobs) throws AsyncRequestException, ApplicationException {
    	HttpGet request = ServiceRequestCreator.News.createGetNewsRequest(sessionToken, 
    			isPrivate, 
    			date, 
    			position, 
    			numberOfPosts, 
    			forCurrentJobOrAllJobs);
    	ArrayList<NewsPost> result = executeGetNewsRequest(request);
    	// The private flag is set after executeGetNewsRequest returns, that is after the posts
    	// were handed to NewsCache.addAll.
    	if (isPrivate) {
    		for (NewsPost post : result) {
    			post.setPrivate(true);
    		}
    	}
    	
		return result;
    }
    
	/**
	 * Expects a JSON object whose "List" array holds one object per post; a missing "List" gives
	 * an empty list that is not cached, while a non-JSON body becomes an ApplicationException.
	 */
	private ArrayList<NewsPost> executeGetNewsRequest(HttpUriRequest request) throws ApplicationException, AsyncRequestException {
		AsyncRequestWithError arr = new AsyncRequestWithError(mContext, "GetNewsRequest");
		AsyncRequestResponse response = arr.doRequest(request);
		URIParser uriParser = new URIParser();
		
		ArrayList<Integer> users = new ArrayList<Integer>();
		boolean processImages;
		if (response.isSuccessful()) {
			try {
				JSONObject resultObject = new JSONObject(response.getMessage());
				JSONArray postsArray = resultObject.optJSONArray("List");
				if (postsArray == null) {
					return new ArrayList<NewsPost>();
				}
				
				ArrayList<NewsPost> posts = new ArrayList<NewsPost>(postsArray.length());				
				// Posts dated after this user-photo timestamp are candidates for image URL
				// rewriting; older posts keep processImages false.
				long newTimeStamp = CachingServiceRetrofit.getInstance().getPhotoCategoryTimestamp(PhotoResourceType.User);
				
				for (int i = 0; i < postsArray.length(); i++) {
					NewsPost post = new NewsPost(postsArray.getJSONObject(i));
					
					// only refresh image URLs once per user for posts newer than the cached user photos
					if (post.getDate().getTime() > newTimeStamp) {
						// users holds the ids already processed in this call; for three new posts
						// by user 7, only the first gets processImages true and the other two
						// false.
						if (!users.contains(post.getUser().getUserId())) {
							processImages = true;
						} else {
							processImages = false;
						}
					} else {
						processImages = false;
					}
					
					String html = uriParser.replaceImageURLs(mContext, post.getHtmlCode(), processImages);
					post.setHtmlCode(html);
					posts.add(post);
					
					// The id is recorded only after a processed post, so a user whose earlier
					// posts were all older than the timestamp is still processed on the first
					// newer post.
					if (processImages) {
						users.add(post.getUser().getUserId());
					}
				}
				
				// An empty page is not passed to NewsCache.
				if (posts.size() > 0) {
					NewsCache.addAll(mContext, posts);
				}

				return posts;
			} catch (JSONException e) {
				throw new ApplicationException("Failed to parse newsfeed data", e);
			}
		}
		
		throw new AsyncRequestException(response);
	}
	
	/**
	 * The try also covers request creation, which is where the UnsupportedEncodingException can
	 * come from; a reply without an integer "EntityId" fails in getInt and is wrapped as a parse
	 * error.
	 */
	public int createNewsPost(String sessionToken, CreatedNewsPost newsPost) throws ApplicationException, AsyncRequestException {
		try {
			HttpPost request = ServiceRequestCreator.News.createPostNewsPostRequest(sessionToken, newsPost);
			AsyncRequestWithError arr = new AsyncRequestWithError(mContext, "CreateNewsPostRequest");
			AsyncRequestResponse response = arr.doRequest(request);

			if (response.isSuccessful()) {
				JSONObject responseObj = new JSONObject(response.getMessage());
				int entityId = responseObj.getInt("EntityId");
				return entityId;
			}

			throw new AsyncRequestException(response);
		} catch (JSONException e) {
			throw new ApplicationException("NewsPost data parse error", e);
		} catch (UnsupportedEncodingException e) {
			throw new ApplicationException("Unsupported message encoding", e);
		}
	}
    
    /**
     * A transport or HTTP failure throws, while a reply the server marks as unsuccessful returns
     * false, so callers must handle both.
     */
    public boolean deleteNewsPost(String sessionToken, int newsPostId) throws AsyncRequestException, ApplicationException {
    	HttpDelete request = ServiceRequestCreator.News.createDeleteNewsPostRequest(sessionToken, newsPostId);
    	AsyncRequestWithError arr = new AsyncRequestWithError(mContext, "DeleteNewsPostRequest");
		AsyncRequestResponse response = arr.doRequest(request);
		
		if (response.isSuccessful()) {
			try {
	    		JSONObject responseObj = new JSONObject(response.getMessage());
	    		ServiceResult result = new ServiceResult(responseObj);
	    		return result.isSuccess();
			} catch (JSONException e) {
				throw new ApplicationException("Failed to parse server response", e);
			}
		}
		
		throw new AsyncRequestException(response);
    }

	/**
	 * Same pattern as deleteNewsPost: the like flag goes into the request, and the ServiceResult
	 * success flag is returned.
	 */
	public boolean likeNewsPost(String sessionToken, int postId, boolean like) throws AsyncRequestException, ApplicationException {
		HttpPost request = ServiceRequestCreator.News.createLikeNewsPostRequest(sessionToken, postId, like);
		AsyncRequestWithError arr = new AsyncRequestWithError(mContext, "LikeNewsPostRequest");
		AsyncRequestResponse response = arr.doRequest(request);
		
		if (response.isSuccessful()) {
			try {
	    		JSONObject responseObj = new JSONObject(response.getMessage());
	    		ServiceResult result = new ServiceResult(responseObj);
	    		return result.isSuccess();
			} catch (JSONException e) {
				throw new ApplicationException("Failed to parse server response", e);
			}
		}
		
		throw new AsyncRequestException(response);
	}
	
	/**
	 * Request creation sits outside the try, so UnsupportedEncodingException and JSONException
	 * from building the request reach the caller directly.
	 */
	public int submitComment(String sessionToken, Comment comment) throws UnsupportedEncodingException, JSONException, ApplicationException, AsyncRequestException {
		HttpPost request = ServiceRequestCreator.News.createSubmitCommentRequest(sessionToken, comment);
		AsyncRequestWithError arr = new AsyncRequestWithError(mContext, "SubmitCommentRequest");
		AsyncRequestResponse response = arr.doRequest(request);
		
		if (response.isSuccessful()) {
			try {
	    		JSONObject responseObj = new JSONObject(response.getMessage());
	    		ServiceResult result = new ServiceResult(responseObj);
	    		// Integer.MIN_VALUE marks a reply the server flagged as unsuccessful; callers must
	    		// check for it before using the value as the new comment id.
	    		return result.isSuccess() ? responseObj.getInt("EntityId") : Integer.MIN_VALUE;
			} catch (JSONException e) {
				throw new ApplicationException("Failed to parse server response", e);
			}
		}
		
		throw new AsyncRequestException(response);
	}

	/**
	 * The body is a JSON array of objects with an integer "Key" and a string "Value", turned into
	 * pairs in array order; an entry missing either field fails the whole call.
	 */
	public List<Pair<Integer, String>> getPostLikers(String sessionToken, int postId) throws AsyncRequestException, ApplicationException {
		HttpGet request = ServiceRequestCreator.News.createGetPostLikers(sessionToken, postId);
		AsyncRequestWithError arr = new AsyncRequestWithError(mContext, "GetLikers");
		AsyncRequestResponse response = arr.doRequest(request);
		
		if (response.isSuccessful()) {
			try {
	    		JSONArray likersArray = new JSONArray(response.getMessage());
	    		ArrayList<Pair<Integer, String>> likers = new ArrayList<Pair<Integer,String>>(likersArray.length());
	    		for (int i = 0; i < likersArray.length(); i++) {
	    			JSONObject liker = likersArray.getJSONObject(i);
	    			likers.add(new Pair<Integer, String>(Integer.valueOf(liker.getInt("Key")), liker.getString("Value")));
	    		}
	    		
	    		return likers;
			} catch (JSONException e) {
				throw new ApplicationException("Failed to parse likers data", e);
			}
		}
		
		throw new AsyncRequestException(response);
	}
	
	/**
	 * The lock covers only creating and starting the thread, not the request, so concurrent calls
	 * still run in parallel and the callback runs on the new background thread.
	 */
	synchronized public void getPostLikersAsync(final Callback callback, 
			final String sessionToken, 
			final int postId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Pair<Integer, String>> result;
				try {
					result = getPostLikers(sessionToken, postId);
					callback.onPostLikersResult(result, null);
				} catch (AsyncRequestException e) {
					// Each of the two checked exceptions reaches the callback as the throwable
					// with a null result.
					callback.onPostLikersResult(null, e);
					return;
				} catch (ApplicationException e) {
					callback.onPostLikersResult(null, e);
					return;
				}
			}
		}).start();
	}

	/**
	 * Unlike getNews, a reply without a "List" array fails in getJSONArray and ends as
	 * ApplicationException.
	 */
	public List<Comment> getComments(String sessionToken, 
			int newsPostId, 
			Calendar issuedAfter, 
			int position, 
			int numberOfComments, 
			boolean forCurrentJobOrAllJobs) throws ApplicationException, AsyncRequestException {
		HttpGet request = ServiceRequestCreator.News.createGetCommentsRequest(sessionToken, 
				newsPostId, 
				issuedAfter, 
				position, 
				numberOfComments, 
				forCurrentJobOrAllJobs);
		AsyncRequestWithError arr = new AsyncRequestWithError(mContext, "GetComments");
		AsyncRequestResponse response = arr.doRequest(request);
		
		if (response.isSuccessful()) {
			try {
	    		JSONObject commentsObj = new JSONObject(response.getMessage());
	    		JSONArray commentsArray = commentsObj.getJSONArray("List");
	    		
	    		ArrayList<Comment> result = new ArrayList<Comment>(commentsArray.length());
	    		
	    		// parse the server result
	    		for (int i = 0; i < commentsArray.length(); i++) {
	    			result.add(new Comment(commentsArray.getJSONObject(i)));
	    		}
	    		
	    		// sort them 
	    		Collections.sort(result, new Comparator<Comment>() {
					@Override
					public int compare(Comment lhs, Comment rhs) {
						// Ascending by creation time, oldest first: creation times of 300, 100 and
						// 200 ms sort to 100, 200, 300. Long.compare avoids the overflow a
						// subtraction of two longs cast to int could give.
						return Long.compare(lhs.getDateCreated().getTimeInMillis(), rhs.getDateCreated().getTimeInMillis());
					}
				});
	    		
	    		return result;
			} catch (JSONException e) {
				throw new ApplicationException("Failed to parse comments data", e);
			}
		}
		
		throw new AsyncRequestException(response);
	}
	
	/**
	 * Same result rules as deleteNewsPost: exception on request failure, false when the server
	 * reports failure.
	 */
	public boolean deleteComment(String sessionToken,int commentId) throws ApplicationException, AsyncRequestException {
		HttpDelete request = ServiceRequestCreator.News.createDeleteCommentRequest(sessionToken, commentId);
    	AsyncRequestWithError arr = new AsyncRequestWithError(mContext, "DeleteCommentRequest");
		AsyncRequestResponse response = arr.doRequest(request);
		
		if (response.isSuccessful()) {
			try {
	    		JSONObject responseObj = new JSONObject(response.getMessage());
	    		ServiceResult result = new ServiceResult(responseObj);
	    		return result.isSuccess();
			} catch (JSONException e) {
				throw new ApplicationException("Failed to parse server response", e);
			}
		}
		
		throw new AsyncRequestException(response);
	}
	
	/**
	 * The updateTypes list is mutated inside the listener, so it must be modifiable, and the
	 * caller's copy changes. A null or empty token is only logged, and the callback is never
	 * called.
	 */
	public void getUpdatesCount(final Callback callback,
            final String sessionToken,
            final List<UpdateType> updateTypes,
            final ArrayList<UserJob> jobs,
            final int jobId) throws UnsupportedEncodingException, JSONException {
	    
		if (sessionToken == null || sessionToken.length() == 0) {
		    CyririoErrorHelper.logException(new Throwable("Called getUpdates() with null token" +
		    		". Airport " + jobId));
		    return;
		}
	    
		HttpGet request = ServiceRequestCreator.createGetUpdatesCountRequest(sessionToken, updateTypes, jobId);
		
		// The listener runs when the request finishes; onErrorResult passes a null result and a
		// null throwable, leaving the error details in the response.
		new JsonAsyncRequestWithError(mContext, "GetUpdatesCount", new AsyncRequestWithErrorListener() {
			@Override
			public void onResult(AsyncRequestResponse response, Object userData) {
				try {
					for ( UpdateType ut : updateTypes ){
					    // Zeroes every stored entry of each requested type, whatever its job,
					    // before the reply is merged. Types the server leaves out then stay at
					    // zero.
					    for (UpdateTypeCount updateTypeCount: NewsService.this.pendingUpdates) {
                            if (ut == updateTypeCount.getType()) {
                                updateTypeCount.count = 0;
                            }
                        }
					}

					JSONObject responseObj = new JSONObject(response.getMessage());
					JSONArray pendingUpdates = responseObj.getJSONArray("Updates");
					Log.d(TAG, "Received pending updates: " + pendingUpdates.toString());
					
					ArrayList<UpdateTypeCount> resultItems = new ArrayList<UpdateTypeCount>(pendingUpdates.length());
					for (int i = 0 ; i < pendingUpdates.length(); i++) {
						JSONObject newUpdateTypeCountJSON = pendingUpdates.getJSONObject(i);
						UpdateTypeCount updateTypeCount = new UpdateTypeCount(newUpdateTypeCountJSON);
						resultItems.add(updateTypeCount);
						// Removes one occurrence of the reported type from the caller's list, so
						// afterwards the list holds only the requested types the reply did not
						// mention.
						updateTypes.remove(updateTypeCount.getType());

                        boolean found = false;
                        for (int ii = 0; ii < NewsService.this.pendingUpdates.size(); ii++) {
                            UpdateTypeCount utc = NewsService.this.pendingUpdates.get(ii);
                            // Entries are keyed by job id and type together; a match is replaced
                            // by the new object, so an UpdateTypeCount obtained earlier from
                            // getPendingUpdates keeps its old count.
                            if (utc.jobId == updateTypeCount.jobId && utc.type.equals(updateTypeCount.type)) {
                                NewsService.this.pendingUpdates.set(ii, updateTypeCount);
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            NewsService.this.pendingUpdates.add(updateTypeCount);
                        }
					}
					// types not reported by the server have no pending updates
					for ( UpdateType ut : updateTypes ){
					    setPendingUpdates(ut, 0);
					}
					// The callback gets only the items parsed from this reply, not the merged
					// pendingUpdates list.
					callback.onGetUpdatesCountResult(resultItems, response, null);
				} catch (JSONException e) {
					callback.onGetUpdatesCountResult(null, response, e);
				}
			}
			
			@Override
			public void onErrorResult(AsyncRequestResponse response, Object userData) {
				callback.onGetUpdatesCountResult(null, response, null);
			}
		}, null).execute(request);		
	}
	
	/**
	 * jobId stays -1 for instances built without a job. The parcel form carries only the type and
	 * count, so an unparceled instance also ends with jobId -1.
	 */
	public static class UpdateTypeCount implements Parcelable {
		private int count;
		private UpdateType type;
		private int jobId = -1;
		
		/**
		 * updateType is used as an index into UpdateType.values(), so a value outside 0..12 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public UpdateTypeCount(int count, int updateType) {
			this.count = count;
			this.type = UpdateType.values()[updateType];
		}

		public UpdateTypeCount(int count, UpdateType type) {
			this.count = count;
			this.type = type;
		}

        public UpdateTypeCount(int count, UpdateType type, int jobId) {
            this.count = count;
            this.type = type;
            this.jobId = jobId;
        }

		public UpdateTypeCount(android.os.Parcel source) {
			readFromParcel(source);
		}

		/**
		 * A missing "Count" reads as 0 and a missing "JobId" as 0, not -1; "Type" is required, and
		 * getInt throws JSONException without it.
		 */
		public UpdateTypeCount(JSONObject json) throws JSONException {
			count = json.optInt("Count", 0);
			type = UpdateType.values()[json.getInt("Type")];
            jobId = json.optInt("JobId");
		}
		public int getCount() {
			return count;
		}

		public UpdateType getType() {
			return type;
		}
		
		@Override
		public int describeContents() {
			return 0;
		} 

		@Override
		public void writeToParcel(android.os.Parcel dest, int flags) {
			// The write order, type ordinal then count, must match the read order in
			// readFromParcel.
			dest.writeInt(type.ordinal());
			dest.writeInt(count);
		}
		
		private void readFromParcel(android.os.Parcel source) {
			type = UpdateType.values()[source.readInt()];
			count = source.readInt();
		}
		
		public static final Parcelable.Creator<UpdateTypeCount> CREATOR = new Creator<UpdateTypeCount>() {
			@Override
			public UpdateTypeCount[] newArray(int size) {
				return new UpdateTypeCount[size];
			}
			
			@Override
			public UpdateTypeCount createFromParcel(android.os.Parcel source) {
				return new UpdateTypeCount(source);
			} 
		}; 

        public int getJobId() {
            return jobId;
        }

        public void setJobId(int jobId) {
            this.jobId = jobId;
        }

		@Override
	    public String toString() {
		    return "UpdateTypeCount{" +
                "count=" + count +
                ", type=" + type +
                ", jobId=" + jobId +
                '}';
	    }
	}
	
	/**
	 * Returns nothing itself: it starts BackgroundOperationService for the GetNotViewedAwards
	 * operation, with the user id and job id as intent extras, and that service does the work.
	 */
	public void getNotViewedAwardsCount(int appUserID, int compId) {
	    mContext.startService(BackgroundOperationService.createIntent(mContext, BackgroundOperationService.BackgroundOperationType.GetNotViewedAwards,
	            new BundleBuilder().putInt(UserContact.EXTRA_ID, appUserID)
	            .putInt(Job.EXTRA_ID, compId).build()
	            , true));
	}
	
	/**
	 * Holds entries keyed by type and job id; lookups by type alone return the first match.
	 * getPendingUpdates returns this same list object, so callers see and can change the live
	 * state.
	 */
	private ArrayList<UpdateTypeCount> pendingUpdates;
	public ArrayList<UpdateTypeCount> getPendingUpdates() {
		return pendingUpdates;
	}
	
	public void setPendingUpdates(ArrayList<NewsService.UpdateTypeCount> pendingUpdates) {
		this.pendingUpdates = pendingUpdates;
	}
	
	/**
	 * Returns the first entry of the type, whatever its job, or null when none exists.
	 */
	public UpdateTypeCount getPendingUpdates(NewsService.UpdateType updateType) {
		for (UpdateTypeCount updateTypeCount : pendingUpdates) {
			if (updateTypeCount.getType().equals(updateType)) {
				return updateTypeCount;
			}
		}
		return null;
	}
	
	/**
	 * Overwrites the count of every entry of the type across all jobs; it never adds an entry, so
	 * a type with no entry stays absent.
	 */
	public void setPendingUpdates(final NewsService.UpdateType updateType, int updateCount) {
		synchronized (this) {
			for (UpdateTypeCount updateTypeCount : pendingUpdates) {
				if (updateTypeCount.getType().equals(updateType)) {
					updateTypeCount.count = updateCount;
				}
			}
		}
	}

	/**
	 * Matching entries must agree on type and job id and are clamped at zero: a count of 2
	 * incremented by -5 becomes 0. A new entry added through addIfNotExists stores quantity as
	 * given, without that clamp.
	 */
	public void incrementPendingUpdates(final NewsService.UpdateType updateType, final int quantity, int jobId, boolean addIfNotExists) {
		Log.d(TAG, "Incrementing " + updateType.toString() + " with " + quantity);
	    boolean added = false;
		for (UpdateTypeCount updateTypeCount : pendingUpdates) {
			if (updateTypeCount.getType().equals(updateType) && updateTypeCount.getJobId() == jobId) {
				updateTypeCount.count += quantity;
                added = true;
				if (updateTypeCount.count < 0) {
					updateTypeCount.count = 0;
				}
			}
		}
		if (addIfNotExists && !added) {
		    pendingUpdates.add(new UpdateTypeCount(quantity, updateType, jobId));
		}
	}

	/**
	 * Applies the change to every job's entry of the type, clamping each at zero, and never
	 * creates an entry.
	 */
	public void incrementPendingUpdates(final NewsService.UpdateType updateType, final int quantity) {
		Log.d(TAG, "Incrementing " + updateType.toString() + " with " + quantity);
		for (UpdateTypeCount updateTypeCount : pendingUpdates) {
			if (updateTypeCount.getType().equals(updateType)) {
				updateTypeCount.count += quantity;
				if (updateTypeCount.count < 0) {
					updateTypeCount.count = 0;
				}
			}
		}
	}
	
}
