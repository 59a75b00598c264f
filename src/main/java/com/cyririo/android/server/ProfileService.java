/*
 * Provides the app's profile operations as one shared instance. It builds HTTP requests through
 * ServiceRequestCreator, sends them, parses the JSON replies into model objects and mirrors much
 * of the data into the offline ORMLite database. Most methods block: they call doRequest and throw
 * AsyncRequestException when the response is not successful. The portrait and contact loaders run
 * asynchronously and report through the Callback hooks. Image helpers hand URLs to a shared
 * Picasso instance, intent builders prepare ProfileActivity launches, and getCertifications and
 * getAwards fall back to the database when no connection is reported.
 */
package com.cyririo.android.server;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.CompanyUserContact;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.Job;
import com.cyririo.android.login.model.SecurityAnswer;
import com.cyririo.android.login.model.SecurityQuestion;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.offline.OfflineDatabaseHelper;
import com.cyririo.android.offline.SqlRequestException;
import com.cyririo.android.profile.ProfileActivity;
import com.cyririo.android.profile.model.Award;
import com.cyririo.android.profile.model.AwardComment;
import com.cyririo.android.profile.model.AwardDetails;
import com.cyririo.android.profile.model.Certification;
import com.cyririo.android.profile.model.CertificationsList;
import com.cyririo.android.profile.model.CompanyUserProfile;
import com.cyririo.android.profile.model.ItemHistoryData;
import com.cyririo.android.profile.model.ProfileExperience;
import com.cyririo.android.profile.model.StatsMetricData;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.profile.model.controller.StatType;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.AsyncDownloadRequest;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithError;
import com.cyririo.android.util.AsyncRequestWithErrorListener;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.JsonAsyncRequestWithError;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.util.phototransformation.BlurGrayscaleTransformation;
import com.cyririo.android.util.phototransformation.CircleTransform;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from the two fields below the service keeps no state; each call builds its own request,
 * DAO and parser objects. Every database method pairs OpenHelperManager.getHelper with
 * releaseHelper in a finally block.
 */
public class ProfileService {
	/**
	 * This is the application context supplied by the holder class, so the singleton never holds
	 * an activity. It is used for requests, preferences, caches and the database helper.
	 */
	private Context mContext;
    /**
     * Default EventBus instance; checkForNewAwards posts downloaded award lists on it.
     */
    private final EventBus eventBus;
	
	/**
	 * Lazy holder: the JVM initialises INSTANCE only when getInstance first touches this class,
	 * and class initialisation is thread-safe, so exactly one service is created without any
	 * locking.
	 */
	private static final class ProfileServiceWrapper {

		public static final ProfileService INSTANCE = new ProfileService(
				CyriRioApplication.getInstance().getApplicationContext());

	}

	/**
	 * Private so that only the holder can create the instance.
	 */
	private ProfileService(Context context) {
		mContext = context;
        eventBus = EventBus.getDefault();
	}

	/**
	 * The application object must already exist, because the holder reads its application context
	 * when it is first loaded.
	 */
	public static ProfileService getInstance() {
		return ProfileServiceWrapper.INSTANCE;
	}
	
	/**
	 * Wraps the ImageView that getUserProfilePhoto should fill. The view may be null, and then the
	 * callback reports failure instead of showing the image.
	 */
	public static class PortraitDestination {
		public ImageView imageView = null;
		
		public PortraitDestination(ImageView imageView) {
			this.imageView = imageView;
		}
	}

	/**
	 * Every hook has an empty default body, so callers override only the results they need.
	 * getUserContact reports through onUserContactResult and getUserProfilePhoto through
	 * onUserProfilePhotoResult.
	 */
	public static class Callback {

		public void onProfileDataResult(ProfileExperience profileExperience,
                                        CertificationsList certifications,
                                        Throwable exception) {
		}

        public void onProfileExperienceResult(ProfileExperience profileExperience,
                                              AsyncRequestResponse response,
                                              Throwable exception) {
		}
		
		public void onUserContactResult(UserContact userContact,
				AsyncRequestResponse result,
				Throwable exception) {
		}

		public void onCertificationsResult(CertificationsList certifications,
			 	AsyncRequestResponse result,
			 	Throwable exception) {
		}

		public void onUserProfilePhotoResult(ServiceResult result,
				AsyncRequestResponse result2, Throwable exception) {
		}
	}

	/**
	 * Downloads a user's portrait asynchronously, stores it on disk keyed by the user id, then
	 * shows it in the destination view. The callback may be null here, because every call to it is
	 * guarded.
	 */
	public void getUserProfilePhoto(final Callback callback,
			String authToken,
			final int userId,
			final PortraitDestination portraitDestination) {
		// Builds a request that carries the auth token and the user id; nothing is sent until
		// execute at the end of the method.
		HttpGet request = ServiceRequestCreator.createGetUserPortrait(
				authToken,
				userId);
		if (portraitDestination != null && portraitDestination.imageView != null) {
			// The tag has to be set before execute, so the completion check compares against the
			// user most recently requested for this view.
			portraitDestination.imageView.setTag(userId);
		}
		Log.d("ProfileService", "Loading profile photo " + userId);
		final AsyncDownloadRequest downloadRequest = new AsyncDownloadRequest(
				mContext) {
            @Override
            protected void doBackgroundWork(byte[] imgBytes) throws Exception {
                super.doBackgroundWork(imgBytes);
                BitmapCache.getPortraitCache(mContext).saveBitmapToLocalCache(imgBytes, String.valueOf(userId));
            }

			@Override
			protected void onDownloadComplete(byte[] imgBytes) {
                // Reads the cached bitmap instead of decoding imgBytes, so the view shows whatever
                // the background step stored. The bundled portrait drawable is used when nothing
                // can be read.
                Bitmap bitmap = BitmapCache.getPortraitCache(mContext).getBitmap(userId);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.portrait);
                }
                // If even the fallback drawable fails to decode, no callback is made at all.
                if (bitmap != null) {
                    if (portraitDestination != null && portraitDestination.imageView != null) {
                        // Guards against recycled views. Example: the view is requested for user
                        // 7, then reused and tagged 9; when the user-7 download finishes the tags
                        // differ, so the image is skipped, but the callback still reports success.
                        if ((int)portraitDestination.imageView.getTag() ==  userId) {
                            portraitDestination.imageView.setImageBitmap(bitmap);
                        }
                        if (callback != null) {
                            callback.onUserProfilePhotoResult(
                                    new ServiceResult(true, ""),
                                    null,
                                    null);
                        }
                    }
                    else {
                        // Without a destination view the image stays cached, and the caller is
                        // told that the target was missing.
                        if (callback != null) {
                            callback.onUserProfilePhotoResult(
                                    new ServiceResult(false, "Target ImageView is null"),
                                    null,
                                    null);
                        }
                    }
                }
            }
        };
		downloadRequest.execute(request);
	}

    /**
     * Blocking variant: doRequest returns the body on the calling thread. The bytes are cached
     * when non-empty and then returned as they are, possibly null or empty.
     */
    public byte[] downloadProfilePhotoSync(String authToken, final int userId) throws AsyncRequestException, ApplicationException {
        HttpGet request = ServiceRequestCreator.createGetUserPortrait(
                authToken,
                userId);
        // Sets the update-session header to false on this request only.
        request.setHeader(ServiceRequestCreator.UPDATE_SESSION_HEADER, "false");

        // Empty completion hook, because with doRequest the data comes back as the return value
        // instead.
        AsyncDownloadRequest downloadRequest = new AsyncDownloadRequest(mContext) {
            @Override
            protected void onDownloadComplete(byte[] imgBytes) {

            }
        };
        byte[] data = downloadRequest.doRequest(request);

        // Empty or missing payloads are not written, so a portrait cached earlier for this user
        // stays in place.
        if (data != null && data.length > 0) {
            BitmapCache.getPortraitCache(mContext).saveBitmapToLocalCache(data, String.valueOf(userId));
        }

        return data;
    }

    /**
     * Joins the stored photo path to the images base URL read from preferences. Picasso shows the
     * portrait drawable while loading and on error, and fit() sizes the bitmap to the view.
     */
    public void setUserProfilePhoto(String photoUrl, ImageView imageView) {
        final String amazonPath = PreferencesHelper.getAmazonImagesUrl(mContext);
        Uri builtUri = BitmapCache.buildBitmapUri(amazonPath, photoUrl);
        BitmapCache.getPicassoInstance(mContext).load(builtUri).placeholder(R.drawable.portrait).error(R.drawable.portrait).fit().into(imageView);
    }

    /**
     * photoUrl must be non-null, because contains is called on it before any loading starts.
     */
    public void setUserProfilePhotoWithTransformationBlur(String photoUrl, ImageView imageView) {

        final String amazonPath = PreferencesHelper.getAmazonImagesUrl(mContext);

        Uri builtUri = BitmapCache.buildBitmapUri(amazonPath, photoUrl);
        // A path containing no_photo skips the network and shows the static background drawable,
        // so a placeholder image is never blurred.
        if(photoUrl.toString().contains("no_photo")){
            imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.background));
        }
        else{
            Picasso mPicasso = BitmapCache.getPicassoInstance(mContext);
            // The blur-and-grayscale transform gets the same Picasso instance and the context. The
            // background drawable serves as both the placeholder and the error image.
            mPicasso.load(builtUri)
                    .fit()
                    .centerInside()
                    .placeholder(R.drawable.background)
                    .transform(new BlurGrayscaleTransformation(mPicasso,mContext))
                    .error(R.drawable.background)
                    .into(imageView);
        }
    }

    /**
     * Uses the same base-URL lookup as the methods above, but crops the image to a circle, with
     * the no_photo drawable as placeholder and error image.
     */
    public void setUserProfilePhotoWithTransformationCircle(String photoUrl, ImageView imageView) {

        final String amazonPath = PreferencesHelper.getAmazonImagesUrl(mContext);

        Uri builtUri = BitmapCache.buildBitmapUri(amazonPath, photoUrl);

        BitmapCache.getPicassoInstance(mContext)
                .load(builtUri)
                .fit()
                .centerInside()
                .placeholder(R.drawable.no_photo)
                .transform(new CircleTransform())
                .error(R.drawable.no_photo)
                .into(imageView);

    }


    /**
     * No placeholder is set, so the view keeps its current content until the load succeeds or
     * fails.
     */
    public void setUserPhotoWithHideTextViewAndNoPlaceHolder(String photoUrl, final ImageView imageView , final TextView textView) {

        final String amazonPath = PreferencesHelper.getAmazonImagesUrl(mContext);

        Uri builtUri = BitmapCache.buildBitmapUri(amazonPath, photoUrl);

        BitmapCache.getPicassoInstance(mContext)
                .load(builtUri)
                .fit()
                .centerInside()
                .transform(new CircleTransform())
                .into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        // On success the circular photo becomes visible and the text view is
                        // hidden.
                        imageView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        // On error the text view's visibility is left as it was and the image view
                        // gets the rounded solid drawable, so a visible text fallback stays in
                        // place over a plain shape.
                        Context context = CyriRioApplication.getInstance().getApplicationContext();
                        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_rounded_solid_corners));
                    }
                });

    }

    public void setUserProfilePhotoFromUrlPath(String photoUrl, ImageView imageView) {
        // Unlike the methods above, photoUrl is already a full URL and is not joined to the images
        // base URL.
        Uri builtUri = BitmapCache.buildBitmapUri(photoUrl);
        BitmapCache.getPicassoInstance(mContext).load(builtUri).centerInside().placeholder(R.drawable.portrait).error(R.drawable.portrait).fit().into(imageView);
    }

	/**
	 * Fetches a user's contact asynchronously. The callback must be non-null, since every branch
	 * calls it without a check.
	 */
	public void getUserContact(
			final Callback callback,
			String authToken,
			final int userId) {
		HttpGet request = ServiceRequestCreator.createGetUserContact(
				authToken,
				userId);
		final JsonAsyncRequestWithError requestWithError = 
				new JsonAsyncRequestWithError(mContext, 
						"GetUserRequest", 
						new AsyncRequestWithErrorListener() {
				
			@Override
			public void onResult(AsyncRequestResponse requestResult,
					Object extra) {
                UserContact userContact = null;
                try {
					// When parsing fails, the callback still runs, with the JSONException and a
					// null contact, because the constructor never returned.
					userContact = new UserContact(new JSONObject(requestResult.getMessage()));
					callback.onUserContactResult(userContact, requestResult, null);
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onUserContactResult(userContact, requestResult, e);
				}
			}
			
			@Override
			public void onErrorResult(AsyncRequestResponse errorResult,
					Object extra) {
				// A failed request passes a null contact and a null exception. Callers tell this
				// case apart from a parse failure by the response object.
				callback.onUserContactResult(null, errorResult, null);
			}
		});
		requestWithError.execute(request);
	}

	/**
	 * Rejects a null contact early, then launches ProfileActivity with the intent built below. The
	 * toManageTeam flag is forwarded as fromManageTeam.
	 */
	public void openPublicProfile(Context context, CompanyUserContact userContact, boolean toManageTeam) throws IllegalArgumentException {
        if (userContact == null) {
			throw new IllegalArgumentException("User Contact is null");
		}
		Intent intent = getOpenPublicProfileIntent(context, userContact, toManageTeam);
		context.startActivity(intent);
	}

    /**
     * Convenience overload for callers outside the team-management screen; it passes false for
     * fromManageTeam.
     */
    public Intent getOpenPublicProfileIntent(Context context, CompanyUserContact userContact) {
        return getOpenPublicProfileIntent(context, userContact, false);
    }

    /**
     * userContact must be non-null, because getCompany is called on it while the public-mode flag
     * is decided.
     */
    public Intent getOpenPublicProfileIntent(Context context, CompanyUserContact userContact, boolean fromManageTeam) {
        Intent startProfileActivity = new Intent(context, ProfileActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing ProfileActivity in the task to the top and
        // finishes the activities above it, instead of stacking another copy.
        startProfileActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Public mode applies when the contact has no company, belongs to another company than the
        // signed-in account, or the viewer is neither administrator nor supervisor. Even then it
        // is set only if the viewer's company is not privileged. Example: a supervisor viewing a
        // colleague in the same company gets the full profile; a plain member gets the public one
        // unless the company is privileged.
        if (userContact.getCompany() == null ||
                PreferencesHelper.getUserAccountInfo(mContext).getCompanyId() !=
                        userContact.getCompany().getId() ||
                        !(UserAccountInfo.getInstance().isAdministrator() ||
                        UserAccountInfo.getInstance().isSupervisor())) {
            if (!UserAccountInfo.getInstance().isPrivilegedCompany()) {
				startProfileActivity.putExtra(ProfileActivity.PUBLIC_PROFILE_EXTRA, true);
			}
        }
        // The extra is added only when it is true, so the activity has to treat its absence as
        // false.
        if (fromManageTeam) {
            startProfileActivity.putExtra(ProfileActivity.FROM_MANAGE_TEAM, fromManageTeam);
        }
        // The contact itself travels as an extra, so CompanyUserContact has to be Parcelable or
        // Serializable for this putExtra overload.
        startProfileActivity.putExtra(ProfileActivity.USER_CONTACT_EXTRA, userContact);
        return startProfileActivity;
    }

	/**
	 * Opens a profile for a result; the calling activity receives it in onActivityResult with the
	 * request code VIEW_FRIEND.
	 */
	public void openFriendProfile(Activity context, UserContact userContact, boolean startConversation) throws IllegalArgumentException {
		if (userContact == null) {
			throw new IllegalArgumentException("User Contact is null");
		}
		Intent startProfileActivity = new Intent(context, ProfileActivity.class);
		startProfileActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startProfileActivity.putExtra(ProfileActivity.USER_CONTACT_EXTRA, userContact);
		startProfileActivity.putExtra(ProfileActivity.START_CONVERSATION_EXTRA, startConversation);
		// Viewing another user sets the relationship extra to 1. For the signed-in user's own
		// contact the extra is left out.
		if (userContact.getUserId() != GlobalUserService.getInstance().getMe().getUserId()) {
			startProfileActivity.putExtra(ProfileActivity.RELATIONSHIP_EXTRA, 1);
		}
		context.startActivityForResult(startProfileActivity, ProfileActivity.VIEW_FRIEND);
	}
	
	/**
	 * Builds a profile intent from the user id alone. Related users get relationship 1 and
	 * everyone else gets public mode, so exactly one of the two extras is set.
	 */
	public Intent getProfileIntent(Context context, int userId, boolean related) {
		Intent startProfileActivity = new Intent(context, ProfileActivity.class);
		startProfileActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startProfileActivity.putExtra(ProfileActivity.USER_ID_EXTRA, userId);
		if (!related) {
			startProfileActivity.putExtra(ProfileActivity.PUBLIC_PROFILE_EXTRA, true);
		} else {
			startProfileActivity.putExtra(ProfileActivity.RELATIONSHIP_EXTRA, 1);
		}
		return startProfileActivity;
	}
	
	public Intent getProfileTabIntent(Context context, int userId, ProfileActivity.Tab tab) {
		Intent startProfileActivity = new Intent(context, ProfileActivity.class);
		startProfileActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startProfileActivity.putExtra(ProfileActivity.USER_ID_EXTRA, userId);
        // The tab travels as its enum ordinal, so reordering ProfileActivity.Tab changes which tab
        // existing callers open.
        startProfileActivity.putExtra(ProfileActivity.EXTRA_SELECTED_TAB, tab.ordinal());
		return startProfileActivity;
	}

    /**
     * Blocking fetch of experience data for one job and user over an optional date range. A null
     * date is passed to the request builder as a null string.
     */
    public ProfileExperience getProfileExperience(int jobId, int userId, DateTime date, DateTime endDate) throws AsyncRequestException {
        String startDate = date != null ? DateUtil.convertDateToDateTimeString(date.toDate()) : null;
        String endingDate = endDate != null ? DateUtil.convertDateToDateTimeString(endDate.toDate()) : null;

        HttpGet request = ServiceRequestCreator.createGetUserExperienceRequest(PreferencesHelper.getToken(mContext), jobId, userId, startDate, endingDate);

        AsyncRequestResponse response = new AsyncRequestWithError(mContext, "GetProfileXp").doRequest(request);
        // A response that is not successful is rethrown with the response attached. JSON errors
        // are wrapped in ApplicationException inside AsyncRequestException.
        if (!response.isSuccessful()) {
            throw new AsyncRequestException(response);
        }
        ProfileExperience profileExperience = null;
        try {
            profileExperience = new ProfileExperience(new JSONObject(response.getMessage()));
            // The user id is set from the argument, so the cached row can be found by the userId
            // filter in getProfileExperienceFromDb.
            profileExperience.setUserId(userId);
            // Example for the check below: a range that starts and ends in the current month is
            // cached, one that starts last month is not, and a null start or end skips caching.
            // The cache therefore only receives current-month figures from this method.
            DateTime currentDate = DateTime.now();
			//only save the experience when the requested range lies within a single month matching the current month
            if (date != null && endDate != null && date.getMonthOfYear() == endDate.getMonthOfYear() && date.getYear() == endDate.getYear()
					&& date.getMonthOfYear() == currentDate.getMonthOfYear() && date.getYear() == currentDate.getYear())
            	saveProfileExperienceToDb(profileExperience);
			return profileExperience;
        } catch (JSONException e) {
            throw new AsyncRequestException(new ApplicationException("Failed to parse profile XP data", e));
        }
    }

    /**
     * Upserts the row by the entity's id. The object is changed in place around the write, so it
     * should not be read from another thread meanwhile.
     */
    public void saveProfileExperienceToDb(ProfileExperience profileExperience) throws SqlRequestException {
        try {
            // ORMLite reference-counts getHelper calls; each one here is matched by releaseHelper
            // in finally.
            OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
            Dao<ProfileExperience, Integer> profileExperienceDao = databaseHelper.getDao(ProfileExperience.class);
            //NaN values are stored as negative ones because sqlite can't compare NaN
            profileExperience.setNegativeInsteadOfNaN();
            profileExperienceDao.createOrUpdate(profileExperience);
            //we restore NaN value for object
            profileExperience.restoreNaNfromNegative();
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Returns the first cached row that matches both user and job, or null when none exists. The
     * map keys are column names as ORMLite knows them.
     */
    public ProfileExperience getProfileExperienceFromDb(int jobId, int userId) throws SqlRequestException {
        try {
            OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
            Dao<ProfileExperience, Integer> profileExperienceDao = databaseHelper.getDao(ProfileExperience.class);
            HashMap<String, Object> fieldValues = new HashMap<String, Object>();
            fieldValues.put("userId", userId);
			fieldValues.put("jobId", jobId);
            List<ProfileExperience> resultList = profileExperienceDao.queryForFieldValues(fieldValues);
            if (resultList != null && resultList.size() > 0) {
                ProfileExperience profileExperience = resultList.get(0);
                //we restore NaN value for object
                profileExperience.restoreNaNfromNegative();
                return profileExperience;
            }
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return null;
    }

    /**
     * Offline, it returns the cached list; online, it fetches, caches and returns the list.
     * getAirlineCertifications takes userId before jobId, the reverse of this method.
     */
    public ArrayList<Certification> getCertifications(int jobId, int userId) throws AsyncRequestException {
        if (!CheckNetworkConnectivity.checkNow(mContext)) {
            // No network call is attempted when CheckNetworkConnectivity reports no connection.
            return (ArrayList<Certification>) getCertificationsFromDb(jobId, userId);
        }
        else {
            ArrayList<Certification> result = getAirlineCertifications(userId, jobId);
            // A failure while caching propagates, so a fetched list is not returned if it could
            // not be saved.
            saveCertificationsInDb(result);
            return result;
        }
    }

    /**
     * The request is built from the user id alone. jobId is only stamped onto each parsed
     * certification, so that getCertificationsFromDb can filter by it later.
     */
    public ArrayList<Certification> getAirlineCertifications(int userId, int jobId) throws AsyncRequestException {
            HttpGet request = ServiceRequestCreator.ProfileService.createGetAirlineCertifications(PreferencesHelper.getToken(mContext), userId);
            AsyncRequestResponse response = new AsyncRequestWithError(mContext, "GetAirlineCerts").doRequest(request);
            if (!response.isSuccessful()) {
                throw new AsyncRequestException(response);
            }

            try {
                // Parsing into a JSONArray first makes a reply that is not a JSON array fail with
                // JSONException, which is then wrapped below.
                JSONArray jsonArray = new JSONArray(response.getMessage());
                ArrayList<Certification> list = new ArrayList<Certification>(jsonArray.length());
                // UPPER_CAMEL_CASE maps a Java field such as jobId to the JSON key JobId. The
                // TypeToken keeps the generic ArrayList<Certification> type that erasure would
                // otherwise lose.
                Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
                Type type = new TypeToken<ArrayList<Certification>>() {
                }.getType();
                list = gson.fromJson(response.getMessage(), type);
				for (Certification certification : list) {
					certification.setJobId(jobId);
				}
                return list;
            } catch (JSONException e) {
                throw new AsyncRequestException(new ApplicationException("Failed to parse airline certifications", e));
            }
    }

    /**
     * Writes all certifications in one ORMLite batch. Each certification's airline is upserted
     * before the certification itself, so the foreign row exists when the certification refers to
     * it.
     */
    public void saveCertificationsInDb(final List<Certification> certifications) throws SqlRequestException {
        try {
            OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
            final Dao<Certification, Integer> certificationDao = databaseHelper.getDao(Certification.class);
			final Dao<Airline, Integer> airlineDao = databaseHelper.getDao(Airline.class);
			Callable<Object> callable = new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (Certification certification : certifications) {
						if (certification.getAirline() != null)
                            airlineDao.createOrUpdate(certification.getAirline());
						certificationDao.createOrUpdate(certification);
                    }
                    return null;
                }
            };
            // callBatchTasks runs the callable as one batch. Any exception thrown inside it is
            // caught below and wrapped in SqlRequestException.
            certificationDao.callBatchTasks(callable);
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } catch (Exception e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Returns the cached certifications for one user and job; the list is empty when nothing is
     * cached.
     */
    public List<Certification> getCertificationsFromDb(int jobId, int userId) throws SqlRequestException {
        try {
            OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
            Dao<Certification, Integer> certificationDao = databaseHelper.getDao(Certification.class);
			Dao<Airline, Integer> airlineDao = databaseHelper.getDao(Airline.class);
			HashMap<String, Object> fieldValues = new HashMap<String, Object>();
            fieldValues.put("userId", userId);
			fieldValues.put("jobId", jobId);
			List<Certification> certs = certificationDao.queryForFieldValues(fieldValues);
			// ORMLite foreign fields hold only the id unless they are auto-refreshed, so each
			// airline is refreshed to load its other columns.
			for (Certification cert : certs)
				if (cert.getAirline() != null)
					airlineDao.refresh(cert.getAirline());
            return certs;
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

	/**
	 * Blocking fetch of a company user's profile, which is also cached so
	 * getCompanyUserProfileFromDb can serve it later. A caching failure propagates even after a
	 * successful download.
	 */
	public CompanyUserProfile getCompanyUserProfile(int userId) throws AsyncRequestException {
        HttpGet request = ServiceRequestCreator.ProfileService.getCompanyUserProfile(PreferencesHelper.getToken(mContext), userId);
        AsyncRequestResponse response = new AsyncRequestWithError(mContext, "GetProfileInfo").doRequest(request);
        if (!response.isSuccessful()) {
            throw new AsyncRequestException(response);
        }
        CompanyUserProfile profile = null;
        try {
            profile = new CompanyUserProfile(new JSONObject(response.getMessage()));
            saveCompanyUserProfileToDb(profile);
        } catch (JSONException e) {
            throw new AsyncRequestException(new ApplicationException("Failed to parse profile info", e));
        }
        return profile;
    }

	public void saveCompanyUserProfileToDb(CompanyUserProfile profile) throws SqlRequestException {
		OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<CompanyUserProfile, Integer> profileDao = databaseHelper.getDao(CompanyUserProfile.class);
			profileDao.createOrUpdate(profile);
		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Looks the profile up with the user id as the primary key value and returns null when nothing
	 * is cached.
	 */
	public CompanyUserProfile getCompanyUserProfileFromDb(int userId) throws SqlRequestException {
		OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<CompanyUserProfile, Integer> profilesDao = databaseHelper.getDao(CompanyUserProfile.class);
			return profilesDao.queryForId(userId);
		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Starts a credential reset for an email address; no auth token is sent. Unlike the profile
	 * fetches, parse errors are thrown as ApplicationException directly rather than wrapped in
	 * AsyncRequestException.
	 */
	public ServiceResult beginResetCredentials(String email) throws ApplicationException, AsyncRequestException {
		HttpPost request = ServiceRequestCreator.ProfileService.createBeginResetCredentials(email);
		AsyncRequestResponse response = new AsyncRequestWithError(mContext, "BeginResetCreds").doRequest(request);
		if (!response.isSuccessful()) {
			throw new AsyncRequestException(response);
		}
		try {
			return new ServiceResult(new JSONObject(response.getMessage()));
		} catch (JSONException e) {
			throw new ApplicationException("Failed to parse reset credentials response", e);
		}
	}

    /**
     * Completes the reset with the token, the email and the new password. Failures are mapped the
     * same way as in beginResetCredentials.
     */
    public ServiceResult completeResetCredentials(String token, String email, String password) throws ApplicationException, AsyncRequestException {
        HttpPost request = ServiceRequestCreator.ProfileService.createCompleteCredentialsReset(token, email, password);
        AsyncRequestResponse response = new AsyncRequestWithError(mContext, "BeginResetCreds").doRequest(request);
        if (!response.isSuccessful()) {
            throw new AsyncRequestException(response);
        }
        try {
            return new ServiceResult(new JSONObject(response.getMessage()));
        } catch (JSONException e) {
            throw new ApplicationException("Failed to parse reset credentials response", e);
        }
    }

	/**
	 * Confirms credentials with token, email and password. Failures are mapped the same way as in
	 * the reset methods.
	 */
	public ServiceResult confirmCredentials(String token, String email, String password) throws ApplicationException, AsyncRequestException {
		HttpPost request = ServiceRequestCreator.ProfileService.createConfirmCredentialsRequest(token, email, password);
		AsyncRequestResponse response = new AsyncRequestWithError(mContext, "ConfirmResetCreds").doRequest(request);
		if (!response.isSuccessful()) {
			throw new AsyncRequestException(response);
		}
		try {
			return new ServiceResult(new JSONObject(response.getMessage()));
		} catch (JSONException e) {
			throw new ApplicationException("Failed to parse reset credentials response", e);
		}
	}

    /**
     * Builds one SecurityQuestion per element of the reply array, in server order; an empty array
     * gives an empty list.
     */
    public List<SecurityQuestion> getSecurityQuestions(String token) throws ApplicationException, AsyncRequestException {
        HttpGet request = ServiceRequestCreator.ProfileService.getSecurityQuestions(token);
        AsyncRequestResponse response = new AsyncRequestWithError(mContext, "GetSecurityQuestions").doRequest(request);
        if (!response.isSuccessful()) {
            throw new AsyncRequestException(response);
        }
        try {
            JSONArray jsonArray = new JSONArray(response.getMessage());
            ArrayList<SecurityQuestion> questions = new ArrayList<SecurityQuestion>(jsonArray.length());
            for(int i = 0; i < jsonArray.length(); i++) {
                questions.add(new SecurityQuestion(jsonArray.getJSONObject(i)));
            }
            return questions;
        } catch (JSONException e) {
            throw new ApplicationException("Failed to parse security questions response", e);
        }
    }

    /**
     * Parses the reply exactly like getSecurityQuestions, but the request asks for the predefined
     * question list.
     */
    public List<SecurityQuestion> getPossibleSecurityQuestions(String token) throws ApplicationException, AsyncRequestException {
    	HttpGet request = ServiceRequestCreator.ProfileService.getPredefinedSecurityQuestions(token);
    	AsyncRequestResponse response = new AsyncRequestWithError(mContext, "GetSecurityQuestions").doRequest(request);
    	if (!response.isSuccessful()) {
    	throw new AsyncRequestException(response);
    	}
		try {
			JSONArray jsonArray = new JSONArray(response.getMessage());
			ArrayList<SecurityQuestion> questions = new ArrayList<SecurityQuestion>(jsonArray.length());
			for (int i = 0; i < jsonArray.length(); i++) {
				questions.add(new SecurityQuestion(jsonArray.getJSONObject(i)));
			}
			return questions;
		}
		catch (JSONException e) {
			throw new ApplicationException("Failed to parse security questions response", e);
		}
	}

    /**
     * The answer is normalised before it is sent, lowercased and trimmed, so " Blue " becomes
     * "blue". question and answer must both be non-null.
     */
    public ServiceResult validateSecurityAnswer (String token, SecurityQuestion question, String answer) throws ApplicationException, AsyncRequestException {
        try {
			HttpPost request = ServiceRequestCreator.ProfileService.validateSecurityQuestionAnswer(
					token, question.id, answer.toLowerCase().trim());
			AsyncRequestResponse response = new AsyncRequestWithError(mContext, "ValidateAnswer").doRequest(request);
			if (!response.isSuccessful()) {
				throw new AsyncRequestException(response);
			}
			try {
				return new ServiceResult(new JSONObject(response.getMessage()));
			} catch (JSONException e) {
				throw new ApplicationException("Failed to parse validate answer response", e);
			}
		} catch (JSONException e) {
			throw new ApplicationException("Couldn't create request", e);
		}
		catch (UnsupportedEncodingException e) {
			throw new ApplicationException("Couldn't create request", e);
		}
    }
	
	/**
	 * Sends the whole answer list in a single request. Failures while building the request or
	 * parsing the reply become ApplicationException, as in validateSecurityAnswer.
	 */
	public ServiceResult updateSecurityAnswer(String token, ArrayList<SecurityAnswer> answerList) throws ApplicationException, AsyncRequestException {
		try {
			HttpPost request = ServiceRequestCreator.ProfileService.updateSecurityQuestionAnswer(token, answerList);
			AsyncRequestResponse response = new AsyncRequestWithError(mContext, "UpdateAnswers").doRequest(request);
			if (!response.isSuccessful()) {
				throw new AsyncRequestException(response);
			}
			try {
				return new ServiceResult(new JSONObject(response.getMessage()));
			} catch (JSONException e) {
				throw new ApplicationException("Failed to parse update answers response", e);
			}
		} catch (JSONException e) {
			throw new ApplicationException("Couldn't create request", e);
		}
		catch (UnsupportedEncodingException e) {
			throw new ApplicationException("Couldn't create request", e);
		}
	}

    /**
     * Does nothing offline. Otherwise it starts the background service to fetch awards whose
     * notified flag is false and to mark them notified, then posts the resulting ArrayList<Award>
     * on the event bus to subscribers of that type.
     */
    public void checkForNewAwards(int userId, int jobId) {
        if (CheckNetworkConnectivity.checkNow(mContext)) {
            mContext.startService(BackgroundOperationService.createIntent(mContext,
                    BackgroundOperationService.BackgroundOperationType.GetNewAwards,
                    new BundleBuilder().putInt(UserContact.EXTRA_ID, userId)
							.putInt(Job.EXTRA_ID, jobId)
                            .putInt(Award.EXTRA_FILTER_NOTIFIED, Award.FilterValue.False.ordinal())
                            .putBoolean(Award.EXTRA_SET_NOTIFIED, true)
                            .build(),
                    new ResultReceiver(new Handler()) {
                        @Override
                        protected void onReceiveResult(int resultCode, Bundle resultData) {
                            // The receiver's Handler is created on the calling thread, which
                            // therefore needs a Looper, and results arrive on that thread. Other
                            // result codes post nothing.
                            if (resultCode == BackgroundOperationService.RESULT_OK) {
                                ArrayList<Award> awards = resultData.getParcelableArrayList(BackgroundOperationService.EXTRA_RESULT);
                                eventBus.post(awards);
                            }
                        }
                    }));
        }
    }

    /**
     * Online, it downloads awards since the newest cached one and may refresh the cache. Offline,
     * it returns the grouped cache from getAwardsFromDb.
     */
    public List<Award> getAwards(int userId, int jobId, int lastAwardId,
								 Award.FilterValue viewedFilter, Award.FilterValue pinnedFilter,
								 boolean includeArchived, boolean filterIcons) throws AsyncRequestException {
        if (CheckNetworkConnectivity.checkNow(mContext)) {
			//Only awards created after the most recent locally stored one are requested
			Award mostRecentAward = getMostRecentAwardFromDb(userId, jobId);
			// Formatted in GMT whatever the device time zone. The value is null when the cache is
			// empty or the newest row has no creation date.
			String since = (mostRecentAward != null && mostRecentAward.getDateCreated() != null) ? 
					DateUtil.convertDateToDateTimeString(JsonDateHelper.parseDate(mostRecentAward.getDateCreated()), TimeZone.getTimeZone("GMT")) : null;
            HttpGet request = ServiceRequestCreator.ProfileService.getAwardsByUser(PreferencesHelper.getToken(mContext), userId, jobId,  lastAwardId, since,
                    viewedFilter, pinnedFilter, includeArchived, filterIcons);
            AsyncRequestResponse response = new AsyncRequestWithError(mContext, "GetAwards").doRequest(request);
            if (!response.isSuccessful()) {
                throw new AsyncRequestException(response);
            }
            try {
                JSONArray jsonArray = new JSONArray(response.getMessage());
                ArrayList<Award> awards = new ArrayList<Award>(jsonArray.length());
				// resultList starts as the raw downloaded list and is replaced by the grouped
				// cache view below.
				List<Award> resultList = awards;
                for (int i = 0; i < jsonArray.length(); i++) {
                    Award award = new Award(jsonArray.getJSONObject(i));
					// Job and user ids are stamped on each award, because the cache and all of its
					// queries filter by them.
					award.setJobId(jobId);
					award.setUserId(userId);
                    awards.add(award);
                }
				// Clears cached awards of any other user before saving, so after this call the
				// table holds only this user's awards.
				removeAwardsFromDbWithUserIdDifferent(userId);
				// Only unfiltered results are cached. Example: with both filters None the awards
				// are saved and the grouped list from the database is returned; with a viewed
				// filter set, the filtered download is returned as it is and nothing is saved.
				if (pinnedFilter == Award.FilterValue.None && viewedFilter == Award.FilterValue.None) {
					saveAwardsInDb(resultList);
					resultList = getAwardsFromDb(userId, jobId);
				}
                return resultList;
            } catch (JSONException e) {
                throw new AsyncRequestException(new ApplicationException("Failed to parse awards response", e));
            }
        }
        else {
            return getAwardsFromDb(userId, jobId);
        }
    }

    /**
     * Reads one user's cached awards for a job, grouped by iconRefCode. As a side effect it
     * publishes the number of unviewed groups to NewsService as the new-awards count.
     */
    public List<Award> getAwardsFromDb(int userId, int jobId) throws SqlRequestException {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<Award, Integer> awardDao = databaseHelper.getDao(Award.class);
            final GenericRawResults<Award> rawResults = awardDao.queryRaw(
                    "select id, title, description, id, iconUrl, userId, jobId, category, iconRefCode, dateCreated, isViewed, isNotified from award where userId=" +
							userId + " AND jobId=" + jobId + " AND iconRefCode IS NOT NULL ",
                    new RawRowMapper<Award>() {
                        @Override
                        public Award mapRow(String[] columnNames, String[] resultColumns) {
                            return new Award(Integer.parseInt(resultColumns[0]),
                                    resultColumns[1],
                                    resultColumns[2],
                                    Integer.parseInt(resultColumns[3]),
                                    resultColumns[4],
                                    Integer.parseInt(resultColumns[5]),
									Integer.parseInt(resultColumns[6]),
                                    resultColumns[7],
                                    resultColumns[8],
                                    resultColumns[9],
                                    Boolean.parseBoolean(resultColumns[10]),
									Boolean.parseBoolean(resultColumns[11]));
                        }
                    });
            try {
                rawResults.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

						// Counts grouped rows rather than single awards: a group adds 1 when its
						// row's isViewed value parses as false, however many awards share its
						// iconRefCode.
						int notViewedAwardsCount = 0;
            //one row per iconRefCode, holding the number of awards and the latest creation date
            final GenericRawResults<Award> rows = awardDao.queryRaw(
                    "select id, title, description, count(id), iconUrl, userId, jobId, category, iconRefCode, max(dateCreated) as dateCreated, isViewed, isNotified from award where userId=" +
							userId + " AND jobId=" + jobId + " AND iconRefCode IS NOT NULL group by iconRefCode order by dateCreated desc",
                    new RawRowMapper<Award>() {
                        @Override
                        public Award mapRow(String[] columnNames, String[] resultColumns) {
                            return new Award(Integer.parseInt(resultColumns[0]),
                                    resultColumns[1],
                                    resultColumns[2],
                                    Integer.parseInt(resultColumns[3]),
                                    resultColumns[4],
                                    Integer.parseInt(resultColumns[5]),
                                    Integer.parseInt(resultColumns[6]),
                                    resultColumns[7],
                                    resultColumns[8],
                                    resultColumns[9],
                                    Boolean.parseBoolean(resultColumns[10]),
                                    Boolean.parseBoolean(resultColumns[11]));
                        }
                    });
						// Rows come back newest group first, ordered by the aggregated
						// dateCreated; rows with a null iconRefCode are excluded by the query.
						List<Award> awards = rows.getResults();
						for (Award award : awards) {
							if (!award.isViewed()) {
								if (!award.isViewed()) {
									notViewedAwardsCount +=1;
								}
							}
						}

						// The count is pushed each time the cache is read, including on the
						// offline path of getAwards.
						NewsService.getInstance().setPendingUpdates(NewsService.UpdateType.NewAwardsCount, notViewedAwardsCount);
            return awards;
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Returns the newest cached award for the user and job, ordered by descending dateCreated, or
     * null when none is cached. getAwards uses it to build the since parameter.
     */
    public Award getMostRecentAwardFromDb(int userId, int jobId) throws SqlRequestException {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<Award, Integer> awardRequests = databaseHelper.getDao(Award.class);
            QueryBuilder<Award, Integer> qb = awardRequests.queryBuilder()
					.orderBy("dateCreated", false);
            qb.where().eq("userId", userId).and().eq("jobId", jobId);
            return qb.queryForFirst();
        }
        catch (SQLException e) {
            throw new SqlRequestException(e);
        }
        finally {
            OpenHelperManager.releaseHelper();
        }
    }

	/**
	 * Counts single unviewed rows in SQL, unlike the group count in getAwardsFromDb. A jobId of 0
	 * or less drops the job filter; for example, jobId 0 counts the user's unviewed awards across
	 * all jobs.
	 */
	public int getNotViewedAwardsCount(int userId, int jobId) throws SqlRequestException {
		OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<Award, Integer> awardDao = databaseHelper.getDao(Award.class);
			Where<Award, Integer> where = (jobId > 0) ? awardDao.queryBuilder().setCountOf(true).where().eq("userId", userId).and().eq("jobId", jobId).and()
					.eq("isViewed", false) : awardDao.queryBuilder().setCountOf(true).where().eq("userId", userId).and()
					.eq("isViewed", false);
			// countOf returns a long, which is narrowed to int here.
			return (int) awardDao.countOf(where.prepare());
		} catch (SQLException e) {
			throw new SqlRequestException(e);

		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Sets isViewed on every cached award of the user and job in one UPDATE statement. Only the
	 * local cache changes; nothing is sent to the server.
	 */
	public void markAwardsViewed(int userId, int jobId) throws SqlRequestException {
		OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try {
			Dao<Award, Integer> awardDao = databaseHelper.getDao(Award.class);
			UpdateBuilder<Award, Integer> updateBuilder = awardDao.updateBuilder();
			updateBuilder.where().eq("userId", userId).and().eq("jobId", jobId);
			updateBuilder.updateColumnValue("isViewed", true);
			awardDao.update(updateBuilder.prepare());
		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

    /**
     * Builds an upload request from the file. A missing file surfaces as FileNotFoundException,
     * which is wrapped into AsyncRequestException.
     */
    public ServiceResult updateProfilePhoto(int userId, File file) throws AsyncRequestException {
        try {
            HttpPost request = ServiceRequestCreator.UtilService.createUpdateProfilePhotoRequest(PreferencesHelper.getToken(mContext), userId, file);
            return updateProfilePhoto(request);
        }
        catch (FileNotFoundException e) {
            throw new AsyncRequestException(new ApplicationException("Failed to create update photo request", e));
        }
    }

    /**
     * Sends the prepared photo request and parses the reply into a ServiceResult, wrapping parse
     * errors the same way the public fetch methods do.
     */
    private ServiceResult updateProfilePhoto(HttpPost request) throws AsyncRequestException {
        AsyncRequestResponse response = new AsyncRequestWithError(mContext, "UpdateProfilePhoto").doRequest(request);
        if (!response.isSuccessful()) {
            throw new AsyncRequestException(response);
        }
        try {
            return new ServiceResult(new JSONObject(response.getMessage()));
        } catch (JSONException e) {
            throw new AsyncRequestException(new ApplicationException("Failed to parse update photo response", e));
        }
    }

    /**
     * Upserts each award by id in one batch. An award already cached with the same id is
     * overwritten, so repeated downloads add no duplicate rows.
     */
    public void saveAwardsInDb(final List<Award> awards) throws SqlRequestException {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            final Dao<Award, Integer> awardDao = databaseHelper.getDao(Award.class);
            awardDao.callBatchTasks(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    for (Award award : awards) {
                        awardDao.createOrUpdate(award);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } catch (Exception e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }


    /**
     * Deletes on the server first. Local rows are removed only after a successful response and
     * before the reply is parsed, so a parse error still leaves them deleted.
     */
    public ServiceResult removeAward(int userId, int jobId, String iconRefCode) throws AsyncRequestException {
        HttpPost request = ServiceRequestCreator.ProfileService.createDeleteAwardRequest(PreferencesHelper.getToken(mContext), userId, jobId, iconRefCode);
        AsyncRequestResponse response = new AsyncRequestWithError(mContext, "RemoveAward").doRequest(request);
        if (!response.isSuccessful()) {
            throw new AsyncRequestException(response);
        }
        try {
            removeAwardFromDb(iconRefCode);
            return new ServiceResult(new JSONObject(response.getMessage()));
        } catch (JSONException e) {
            throw new AsyncRequestException(new ApplicationException("Failed to parse the delete award result", e));
        }
    }

    /**
     * Deletes every cached award with this iconRefCode, whatever its user or job.
     */
    public void removeAwardFromDb(String iconRefCode) throws SqlRequestException {
        try {
            OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
            Dao<Award, Integer> awardDao = databaseHelper.getDao(Award.class);
            DeleteBuilder<Award, Integer> deleteBuilder = awardDao.deleteBuilder();
            deleteBuilder.where().eq("iconRefCode", iconRefCode);
            deleteBuilder.delete();
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

	/**
	 * Example: called with user 5, it deletes the cached awards of users 3 and 8 and keeps those
	 * of user 5.
	 */
	public void removeAwardsFromDbWithUserIdDifferent(int userId) throws SqlRequestException {
		try {
			OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
			Dao<Award, Integer> awardDao = databaseHelper.getDao(Award.class);
			DeleteBuilder<Award, Integer> deleteBuilder = awardDao.deleteBuilder();
			deleteBuilder.where().not().eq("userId", userId);
			deleteBuilder.delete();
		} catch (SQLException e) {
			throw new SqlRequestException(e);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

    /**
     * Fetches one award's details by iconRefCode. awardId is not sent to the server; it is set on
     * the result so the cached row can be read back by getAwardDetailsFromDb(awardId).
     */
    public AwardDetails getAwardDetails(int userId, int jobId, int awardId, String iconRefCode) throws AsyncRequestException {
        HttpGet getAwardDetailsRequest = ServiceRequestCreator.ProfileService.createGetAwardDetails(PreferencesHelper.getToken(mContext), userId, jobId, iconRefCode);
        AsyncRequestResponse response = new AsyncRequestWithError(mContext, "GetAwardDetails").doRequest(getAwardDetailsRequest);
        if (!response.isSuccessful()) {
            throw new AsyncRequestException(response);
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response.getMessage());
			AwardDetails awardDetails = new AwardDetails(jsonObject);
			awardDetails.setId(awardId);
			// Only the signed-in user's own award details are cached; details for other users are
			// returned without being stored.
			if (userId == GlobalUserService.getInstance().getMe().getUserId())
				saveAwardDetailsToDb(awardDetails);
			return awardDetails;
        } catch (JSONException e) {
            throw new AsyncRequestException(new ApplicationException("Failed to parse award details", e));
        }
    }

    /**
     * Upserts the details row first, then all of its comments in one batch. A failure in the batch
     * becomes SqlRequestException, and the details row stays written because it was saved
     * separately.
     */
    public void saveAwardDetailsToDb(final AwardDetails awardDetails) throws SqlRequestException {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            final Dao<AwardDetails, Integer> awardDetailsDao = databaseHelper.getDao(AwardDetails.class);
            final Dao<AwardComment, Integer> awardCommentDao = databaseHelper.getDao(AwardComment.class);
            awardDetailsDao.createOrUpdate(awardDetails);
            try {
                awardCommentDao.callBatchTasks(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        for (AwardComment awardComment : awardDetails.getAwardComments()) {
                            awardCommentDao.createOrUpdate(awardComment);
                        }
                        return null;
                    }
                });
            }
            catch (Exception e) {
                throw new SqlRequestException(e);
            }
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Returns null when no details are cached for the id. Otherwise it attaches the comments whose
     * awardId column matches.
     */
    public AwardDetails getAwardDetailsFromDb(int awardId) throws SqlRequestException {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<AwardDetails, Integer> awardDetailsDao = databaseHelper.getDao(AwardDetails.class);
            AwardDetails awardDetails = awardDetailsDao.queryForId(awardId);
            if (awardDetails != null) {
                Dao<AwardComment, Integer> awardCommentDao = databaseHelper.getDao(AwardComment.class);
                QueryBuilder<AwardComment, Integer> queryBuilder = awardCommentDao.queryBuilder();
                PreparedQuery<AwardComment> preparedQuery = queryBuilder.where()
                        .eq("awardId", awardId)
                        .prepare();
                List<AwardComment> awardComments = awardCommentDao.query(preparedQuery);
                awardDetails.setAwardComments((ArrayList<AwardComment>) awardComments);
            }
            return awardDetails;
        } catch (SQLException e) {
            throw new SqlRequestException(e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Blocking fetch of one stat's history, parsed by Gson with UPPER_CAMEL_CASE naming. The
     * remaining arguments pass straight through to the request builder.
     */
    public StatsMetricData getProfileStatMetricHistory(int userId, int jobId, StatType type, int months, int currentStat, DateTime currentDate, DateTime today, double timeZoneOffset) throws
			AsyncRequestException {
		// Example: NextLevelXp is requested as Xp and NextLevelEngagement as Engagement, and every
		// other type is sent unchanged. The original type is not used afterwards, so the caller
		// has to apply the next-level meaning.
		StatType requestedType = type;
        //next level stat types are requested as their base stat type
		if (type.equals(StatType.NextLevelEngagement)) {
			requestedType = StatType.Engagement;
		} else if (type.equals(StatType.NextLevelXp)) {
			requestedType = StatType.Xp;
		}
		HttpGet request = ServiceRequestCreator.ProfileService.createGetProfileStatMetricHistory(PreferencesHelper.getToken(mContext)
				, userId, jobId, requestedType, currentDate, today, months, currentStat, timeZoneOffset);

		AsyncRequestResponse response = new AsyncRequestWithError(mContext, "GetStatHistory").doRequest(request);
		if (!response.isSuccessful()) {
			throw new AsyncRequestException(response);
		}
		// Gson errors are not caught here, unlike the JSONException paths above, so a malformed
		// reply surfaces as Gson's own runtime exception.
		Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
		return gson.fromJson(response.getMessage(), StatsMetricData.class);
	}

    /**
     * Blocking fetch of one item's history for a mission within a date range. The reply is parsed
     * with the same Gson naming as the stat history.
     */
    public ItemHistoryData getMissionOtherHistory(int userId, int jobId, int missionId, int itemType, int itemNumber, DateTime minDate, DateTime maxDate) throws AsyncRequestException {
        HttpGet request = ServiceRequestCreator.ProfileService.createGetMissionOtherItemHistoryRequest(PreferencesHelper.getToken(mContext), userId, jobId,
                missionId, itemType, itemNumber, minDate, maxDate);

        AsyncRequestResponse response = new AsyncRequestWithError(mContext, "GetItemsHistory").doRequest(request);
        if (!response.isSuccessful()) {
            throw new AsyncRequestException(response);
        }
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
        return gson.fromJson(response.getMessage(), ItemHistoryData.class);
    }
}
