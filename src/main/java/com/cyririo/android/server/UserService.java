/*
 * Groups the app's user-related server calls and the local storage of user jobs behind one
 * process-wide instance, which getInstance returns and which holds the application context every
 * request needs. Callback methods build a request through ServiceRequestCreator, run it with
 * JsonAsyncRequestWithError, parse the JSON reply and report through one method of a Callback
 * subclass. Blocking methods run AsyncRequestWithError and wait for the reply. Most of them throw
 * AsyncRequestException on an unsuccessful response and ApplicationException on unparseable JSON.
 * User jobs come from the server through getUserJobs, which also writes the raw reply to a file,
 * are stored by saveUserJobsToDb and are read back by getUserJobsFromDb.
 */
package com.cyririo.android.server;

import android.content.Context;
import android.content.pm.PackageManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.cache.controller.WakeServiceController;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.lead.manageteam.model.TeamMember;
import com.cyririo.android.login.LoginActivity;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.Job;
import com.cyririo.android.login.model.LogoutRequest;
import com.cyririo.android.login.model.UserJob;
import com.cyririo.android.login.model.UserRight;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.offline.LoadingSource;
import com.cyririo.android.offline.OfflineDatabaseHelper;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithError;
import com.cyririo.android.util.AsyncRequestWithErrorListener;
import com.cyririo.android.util.JsonAsyncRequestWithError;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.LoginUtils;
import com.cyririo.android.util.PreferencesHelper;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserService
{
	/**
	 * Name of the local file that the blocking getUserJobs writes each successful raw jobs reply
	 * to, before parsing it.
	 */
	public static final String USERJOBS_JSON_FILE = "userjobs.json";

	private static final String TAG = "UserService";

	public static final String LOGGED_IN = "logged";

	/**
	 * Application context passed in by the holder class, so the instance is not tied to any
	 * activity; used for requests, preferences, services and the offline database helper.
	 */
	private Context mContext;

	private UserService(Context appContext)
	{
		mContext = appContext;
	}

	/**
	 * Returns the single instance. The holder class is only initialised on the first call, and the
	 * JVM's class initialisation ensures that creation happens once, even when first calls run
	 * concurrently.
	 */
	public static UserService getInstance()
	{
		return UserServiceWrapper.INSTANCE;
	}

	/**
	 * Listener whose methods all have empty bodies, so a caller subclasses it and overrides only
	 * the result it asked for; each service method here reports through one of these.
	 */
	public static class Callback
	{
		public void onLoginResult(String jsonResult, Throwable errorMsg) {};
		public void onLogoutResult(AsyncRequestResponse response) {};
		public void onUserListHeartbeatResult(ArrayList<TeamMember.TeamMemberOnlineStatus> result, AsyncRequestResponse response, Throwable exception) {};
		public void onHeartbeatResult(boolean accepted, AsyncRequestResponse response, AsyncRequestException error) {};
		public void onGetUserAccountInfoResult(UserAccountInfo accountInfo, AsyncRequestResponse response, Throwable exception){};
		public void onSetLanguageResult(String langCode, AsyncRequestResponse response, JSONException exception) {};
		public void onCheckedLoggedIn(ServiceResult result, Throwable error){};
		public void onMinimumVersionNumberResult(int minimumVersionNumber, int maximumVersionNumber, Throwable ex){};
		public void onSetFavoritesAirline(boolean success){};
		public void onJobsResult(ArrayList<UserJob> userJobs, AsyncRequestException error){};
	}


	/**
	 * Installs a socket factory as the process-wide default for HttpsURLConnection. The factory
	 * comes from a TLS context initialised with null key and trust managers, which selects the
	 * platform defaults. Failures are never rethrown. They are logged as a RuntimeException naming
	 * the configured server URL, plus the app's version code when the package info can be read.
	 */
	public void trustAllHttpsConnection()
	{
		try
		{
			HttpsURLConnection.setDefaultSSLSocketFactory(getSSLSocketFactory());
		}
		catch (NoSuchAlgorithmException ex)
		{
			// The version lookup can fail on its own. The message is then built without the
			// version and prefixed with the lookup error's message.
			try
			{
				int version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
				final String msg = "Exception while trusting the HTTPS connection to URL:" + PreferencesHelper.getServerURL(mContext) + " on App version "+ version;
				CyririoErrorHelper.logException(new RuntimeException(msg));
			}
			catch (PackageManager.NameNotFoundException e)
			{
				final String msg = e.getMessage() + " Exception while trusting the HTTPS connection to URL:" + PreferencesHelper.getServerURL(mContext);
				CyririoErrorHelper.logException(new RuntimeException(msg));
			}
		}
		catch(Exception e)
		{
			final String msg = e.getMessage() + " Exception while trusting the HTTPS connection to URL:" + PreferencesHelper.getServerURL(mContext);
			CyririoErrorHelper.logException(new RuntimeException(msg));
		}
	}

	// Creates an HTTP client that uses the platform's SSL socket factory for HTTPS; falls back to a default client on failure.
	public HttpClient getNewHttpClient(HttpParams params)
	{
		try
		{
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			// These settings are written into the caller's params object, which the connection
			// manager and client then share, so the caller's object is changed too.
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			SchemeRegistry registry = new SchemeRegistry();
			// Ports 80 and 443 apply when a request URL gives no explicit port.
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// A thread-safe connection manager lets the returned client serve several threads at
			// once. The fallback client in the catch block is built without the caller's params or
			// this scheme registry.
			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		}
		catch (Exception e)
		{
			return new DefaultHttpClient();
		}
	}

	/**
	 * Builds a TLS context with default key and trust managers and a fresh SecureRandom.
	 * SSLContext.getInstance can throw NoSuchAlgorithmException, which trustAllHttpsConnection
	 * handles separately.
	 */
	private javax.net.ssl.SSLSocketFactory getSSLSocketFactory() throws Exception
	{
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, null, new SecureRandom());
		return ctx.getSocketFactory();
	}

	/**
	 * Sends the login request and reports through onLoginResult: the raw JSON reply on success, or
	 * null with an AsyncRequestException carrying the failed response. If building the request
	 * fails with a JSON, encoding or application error, the callback is invoked at once on the
	 * calling thread with an ApplicationException, and no request is sent.
	 */
	public void signIn(final Callback callback, String userName, String password, String liveLicenseId, String timeZone, String localeCode, LoginActivity.PhoneNumberSource phoneNumberSource, String applicationName)
	{
		try
		{
			HttpPost post = ServiceRequestCreator.createLoginServiceRequest(userName, password, liveLicenseId, timeZone, localeCode, phoneNumberSource.getValue(), applicationName);

			JsonAsyncRequestWithError asyncRequest = new JsonAsyncRequestWithError(mContext, "SignInRequest", new AsyncRequestWithErrorListener() {
				@Override
				public void onResult(AsyncRequestResponse response, Object requestId) {
					callback.onLoginResult(response.getMessage(), null);
				}

				@Override
				public void onErrorResult(AsyncRequestResponse response, Object requestId) {
					callback.onLoginResult(null, new AsyncRequestException(response));
				}
			});
			asyncRequest.executeForced(post);
		}
		catch (JSONException | UnsupportedEncodingException | ApplicationException e1)
		{
			callback.onLoginResult(null, new ApplicationException("Failed to create login request", e1));
		}
	}

	/**
	 * Asks the server to set the user's current airport and waits for the reply, so call it only
	 * from a thread that may block. Returns a ServiceResult built from the reply's JSON object.
	 */
	public ServiceResult setCurrentAirport(String token, int airportId) throws AsyncRequestException, ApplicationException
	{
		HttpPost post = ServiceRequestCreator.UserService.createSetCurrentAirport(token, airportId);
		AsyncRequestWithError asyncRequest = new AsyncRequestWithError(mContext, "SetCurrentAirport");
		AsyncRequestResponse response = asyncRequest.doRequest(post);

		if(!response.isSuccessful())
		{
			throw new AsyncRequestException(response);
		}
		
		try
		{
			JSONObject jobj = new JSONObject(response.getMessage());
			return new ServiceResult(jobj);
		} catch (JSONException e1)
		{
			throw new ApplicationException("Couldn't parse set airport response", e1);
		}
	}

	/**
	 * With LoadingSource.Prefs, rebuilds the airlines from the favourite ids stored in
	 * preferences, setting only each Airline's id. Only a null stored list falls through to the
	 * server. An empty stored list returns an empty result without a request. Any other source
	 * always queries the server.
	 */
	public ArrayList<Airline>  getFavoriteAirlines(String token, LoadingSource loadingSource) throws AsyncRequestException, ApplicationException
	{
		if(loadingSource.equals(LoadingSource.Prefs))
		{
			List<Integer> favoriteAirlines = PreferencesHelper.getFavouriteAirlines(mContext);

			ArrayList<Airline> airlines = null;
			if(favoriteAirlines != null)
			{
				airlines = new ArrayList<Airline>(favoriteAirlines.size());
				for(int i = 0; i < favoriteAirlines.size(); ++i)
				{
					Airline al = new Airline();
					al.id = favoriteAirlines.get(i);
					airlines.add(al);
				}
			}
			if(airlines != null)
			{
				return airlines;
			}
		}
		HttpGet post = ServiceRequestCreator.CompanyService.createGetFavoriteAirlines(token);
		AsyncRequestWithError asyncRequest = new AsyncRequestWithError(mContext, "GetFavoriteAirlines");
		AsyncRequestResponse response = asyncRequest.doRequest(post);

		if(!response.isSuccessful())
		{
			throw new AsyncRequestException(response);
		}
		
		try
		{
			// Each array element becomes one Airline through its JSON constructor; an empty array
			// gives an empty list.
			JSONArray jsonArray = new JSONArray(response.getMessage());

			ArrayList<Airline> airlines = new ArrayList<Airline>();
			for (int i = 0; i < jsonArray.length(); i++)
			{
				airlines.add(new Airline(jsonArray.getJSONObject(i)));
			}

			return airlines;
		} catch (JSONException e1)
		{
			throw new ApplicationException("Couldn't parse get favorite airlines response", e1);
		}
	}

	/**
	 * Sends the airline ids currently selected in GlobalUserService and returns the reply's
	 * Success flag, or false when the flag is missing. An unsuccessful response also returns false
	 * instead of throwing, unlike the other blocking calls here.
	 */
	public boolean setFavoriteAirlines(String token) throws AsyncRequestException, ApplicationException
	{
		try
		{
			ArrayList<Integer> temp = GlobalUserService.getInstance().getSelectedAirlines();
			// Joins the ids with underscores and no trailing separator. Ids 3, 7 and 12 give
			// "3_7_12", a single id 5 gives "5", and an empty selection sends an empty string.
			String param = "";
			int size = temp.size();
			for(int i = 0; i < size ; ++i)
			{
				param += temp.get(i);
				param += i == size - 1 ? "" : "_";
			}

			HttpPost post = ServiceRequestCreator.CompanyService.createSetFavoriteAirlines(token, param);
			AsyncRequestWithError asyncRequest = new AsyncRequestWithError(mContext, "SetFavoriteAirlines");
			AsyncRequestResponse response = asyncRequest.doRequest(post);

			if (response.isSuccessful())
			{
					JSONObject jobj = new JSONObject(response.getMessage());
					boolean success = jobj.optBoolean("Success", false);
					return success;
			}
		} catch (JSONException e)
		{
			throw new ApplicationException("Couldn't parse set favorite ailines response", e);
		}
		return false;
	}

	/**
	 * Fetches the account info, passing the current time to the request builder. On success the
	 * callback gets the parsed info. On a parse error it gets null plus the JSONException. On a
	 * server error it gets null with the response and no exception, so callers check the response
	 * to tell these last two cases apart.
	 */
	public void getUserAccountInfo(final Callback callback, String token)
	{
		HttpGet get = ServiceRequestCreator.UserService.createGetUserAccountInfoRequest(token, new Date());
		JsonAsyncRequestWithError asyncRequest = new JsonAsyncRequestWithError(mContext, "UserAccountInfoRequest", new AsyncRequestWithErrorListener() {
			@Override
			public void onResult(AsyncRequestResponse response, Object requestId) {
				try {
					UserAccountInfo userAccountInfo = new UserAccountInfo(new JSONObject(response.getMessage()));
					callback.onGetUserAccountInfoResult(userAccountInfo, response, null);
				} catch (JSONException e) {
					callback.onGetUserAccountInfoResult(null, response, e);
				}
			}

			@Override
			public void onErrorResult(AsyncRequestResponse response, Object requestId) {
				callback.onGetUserAccountInfoResult(null, response, null);
			}
		});

		asyncRequest.executeForced(get);
	}

	/**
	 * Asks the server to set the preferred language by id; on success the callback receives the
	 * reply's "Language" string. A reply without that field is reported as a JSONException with a
	 * null language. A server error gives a null language and a null exception, with the details
	 * in the response.
	 */
	public void setUserPreferredLanguage(final Callback callback, String token, int languageId)
	{
		HttpPost get = ServiceRequestCreator.UserService.createSetUserLanguage(token, languageId);
		JsonAsyncRequestWithError asyncRequest = new JsonAsyncRequestWithError(mContext, "SetLanguageRequest", new AsyncRequestWithErrorListener()
		{
			@Override
			public void onResult(AsyncRequestResponse response, Object requestId)
			{
				try
				{
					JSONObject data = new JSONObject(response.getMessage());
					String language = data.getString("Language");
					callback.onSetLanguageResult(language, response, null);
				} catch (JSONException e)
				{
					callback.onSetLanguageResult(null, response, e);
				}
			}

			@Override
			public void onErrorResult(AsyncRequestResponse response, Object requestId)
			{
				callback.onSetLanguageResult(null, response, null);
			}
		});

		asyncRequest.execute(get);
	}

	/**
	 * Clears the local session, starting with releasing missions and clearing their cache. With
	 * LogoutRequest.Send, the server logout is handed to BackgroundOperationService and
	 * preferences are not reset here; otherwise the user values in preferences are reset directly.
	 * On both paths the stored logins are removed, the logged-in flag is cleared, and the
	 * picture-cache and current-airport alarms are cancelled.
	 */
	public void logOut(LogoutRequest request)
	{
		GlobalMissionService.getInstance().release();
		GlobalMissionService.getInstance().clearCachedMissions();

		if(LogoutRequest.Send.equals(request))
		{
			mContext.startService(BackgroundOperationService.createIntent(mContext, BackgroundOperationService.BackgroundOperationType.LogOut, null));
		}
		else
		{
			PreferencesHelper.resetUserValues(mContext);
		}

		// Remove stored Logins.
		LoginUtils.logout(mContext);

		PreferencesHelper.setLoggedIn(mContext, false);

		WakeServiceController.cancelAlarm(mContext, WakeServiceController.Operation.RefreshPictureCache);
		WakeServiceController.cancelAlarm(mContext, WakeServiceController.Operation.DetectCurrentAirport);	
	}

	/**
	 * Requests the online status of the given user ids and reports one entry per returned element.
	 * If building the request fails, the callback gets a null list and a null response with the
	 * exception. A server error reports a null list with the response and no exception.
	 */
	public void getUserListHeartbeat(final Callback callback, String token, ArrayList<Integer> userIds)
	{

		try
		{
			HttpPost post = ServiceRequestCreator.UserService.createGetUserListOnlineStatus(token, userIds);
			JsonAsyncRequestWithError asyncRequest = new JsonAsyncRequestWithError(mContext, "Heartbeat", new AsyncRequestWithErrorListener() {
				@Override
				public void onResult(AsyncRequestResponse response, Object requestId)
				{
					try {
						Log.d("Heartbeat", response.getMessage());
						JSONArray jusers = new JSONArray(response.getMessage());
						ArrayList<TeamMember.TeamMemberOnlineStatus> users = new ArrayList<TeamMember.TeamMemberOnlineStatus>(jusers.length());

						for (int i = 0; i < jusers.length(); i++) {
							JSONObject juser = jusers.getJSONObject(i);
							TeamMember.TeamMemberOnlineStatus user = new TeamMember.TeamMemberOnlineStatus();
							user.id = juser.getInt("Id");
							// A user counts as online only when Status equals "Online", ignoring
							// case. A missing Status reads as an empty string and so as offline,
							// while a missing or non-integer Id fails the whole list.
							user.isOnline = "Online".equalsIgnoreCase(juser.optString("Status"));
							users.add(user);
						}
						callback.onUserListHeartbeatResult(users, response, null);
					} catch (Exception e1) {
						callback.onUserListHeartbeatResult(null, response, e1);
					}
				}

				@Override
				public void onErrorResult(AsyncRequestResponse response, Object requestId) {
					callback.onUserListHeartbeatResult(null, response, null);
				}
			});

			asyncRequest.execute(post);
		} catch (UnsupportedEncodingException e2)
		{
			callback.onUserListHeartbeatResult(null, null, e2);
		} catch (JSONException e2)
		{
			callback.onUserListHeartbeatResult(null, null, e2);
		}
	}

	/**
	 * Reports whether the token is still logged in. With no network, no request is made and the
	 * result is reported as logged in. Otherwise the reply's Token field decides: non-empty means
	 * logged in, empty means not. A missing Token or bad JSON is reported as an
	 * ApplicationException, and a server error is wrapped the same way.
	 */
	public void checkTokenLoggedIn(final Callback callback, String token)
	{
		if(!CheckNetworkConnectivity.checkNow(mContext))
		{
			callback.onCheckedLoggedIn(new ServiceResult(true, null), null);
		}
		else
		{
			HttpGet post = ServiceRequestCreator.createCheckLoginServiceRequest(token);
			JsonAsyncRequestWithError asyncRequest = new JsonAsyncRequestWithError(mContext, "CheckLoggedId", new AsyncRequestWithErrorListener() {
				@Override
				public void onResult(AsyncRequestResponse response, Object requestId) {
					try {
						JSONObject jobj;
						jobj = new JSONObject(response.getMessage());
						String tok = jobj.getString("Token");
						if (tok.length() > 0) {
							callback.onCheckedLoggedIn(new ServiceResult(true, ""), null);
						} else {
							callback.onCheckedLoggedIn(new ServiceResult(false, "Not logged in"), null);
						}
					} catch (JSONException e) {
						callback.onCheckedLoggedIn(null, new ApplicationException("Failed to parse login result", e));
					}
				}

				@Override
				public void onErrorResult(AsyncRequestResponse response, Object requestId) {
					callback.onCheckedLoggedIn(null, new ApplicationException("Check login server error", new AsyncRequestException(response)));
				}
			});
			// When execute returns false, the result is reported as not logged in, the opposite of
			// the no-network branch above.
			boolean isOffline = !asyncRequest.execute(post);
			if (isOffline) {
				callback.onCheckedLoggedIn(new ServiceResult(false, "Not logged in"), null);
			}
		}
	}
	
	/**
	 * Blocking form of the login check, using a forced request with no request tag. It applies the
	 * same Token rule, non-empty means logged in. A parse failure surfaces as an
	 * AsyncRequestException wrapping an ApplicationException, and an unsuccessful response as an
	 * AsyncRequestException.
	 */
	public ServiceResult checkTokenLoggedInForced(String token) throws AsyncRequestException
	{
		HttpGet post = ServiceRequestCreator.createCheckLoginServiceRequest(token);

		AsyncRequestWithError arwe = new AsyncRequestWithError(mContext);
		AsyncRequestResponse resp = arwe.doForcedRequest(post);

		if(!resp.isSuccessful())
		{
			throw new AsyncRequestException(resp);
		}

		try
		{
			JSONObject jobj = new JSONObject(resp.getMessage());
			String tok = jobj.getString("Token");
			if (tok.length() > 0)
			{
				return new ServiceResult(true, "");
			}
			return new ServiceResult(false, "Not logged in");
		} catch (JSONException e)
		{
			throw new AsyncRequestException(new ApplicationException(e.getMessage()));
		}
	}

	/**
	 * Fetches, blocking, the users whose profile photos changed; each array element becomes one
	 * UserContact, and an empty array gives an empty list.
	 */
	public ArrayList<UserContact> getUsersWithUpdatedPhotos(String token) throws AsyncRequestException, ApplicationException
	{
		HttpGet get = ServiceRequestCreator.UserService.createGetUsersWithNewPhotoRequest(token);
		AsyncRequestWithError asyncRequest = new AsyncRequestWithError(mContext, "UpdatedPhotosRequest");

		AsyncRequestResponse response = asyncRequest.doRequest(get);
		if(!response.isSuccessful())
		{
			throw new AsyncRequestException(response);
		}

		try
		{
			JSONArray jusers = new JSONArray(response.getMessage());
			ArrayList<UserContact> users = new ArrayList<UserContact>(jusers.length());

			for (int i = 0; i < jusers.length(); i++) {
				UserContact contact = new UserContact(jusers.getJSONObject(i));
				users.add(contact);
			}
			Log.d(TAG, "Updated profile photos for: " + users);
			return users;
		} catch (JSONException e) {
			throw new ApplicationException("Failed to parse updated profile photos data", e);
		}
	}

	/**
	 * Reads the supported version range for a platform. The reply's AndroidVersion goes to the
	 * callback's minimum argument and SasVersion to its maximum. Every failure, including a null
	 * body, a missing field or a server error, reports -1 for both values together with the cause.
	 */
	public void getMinimumSupportedVersion(final Callback callback, int platformId, String token)
	{
		HttpGet get = ServiceRequestCreator.UtilService.createGetSupportedApplicationVersion(platformId, token);
		JsonAsyncRequestWithError asyncRequest = new JsonAsyncRequestWithError(mContext, "CheckVersionRequest", new AsyncRequestWithErrorListener() {
			@Override
			public void onResult(AsyncRequestResponse response, Object requestId) {
				try {
					// Gives a null body its own message instead of leaving it to the generic catch
					// below.
					if (response.getMessage() == null) {
						callback.onMinimumVersionNumberResult(-1, -1, new Exception("Version check, null server response"));
						return;
					}
					JSONObject sv = new JSONObject(response.getMessage());
					int sasVersion = sv.getInt("SasVersion");
					int androidVersion = sv.getInt("AndroidVersion");

					callback.onMinimumVersionNumberResult(androidVersion, sasVersion, null);
				}
				catch(NumberFormatException ex)
				{
					callback.onMinimumVersionNumberResult(-1, -1, ex);
				}
				catch (Exception e) {
					callback.onMinimumVersionNumberResult(-1, -1, e);
				}
			}

			@Override
			public void onErrorResult(AsyncRequestResponse response, Object requestId) {
				callback.onMinimumVersionNumberResult(-1, -1, new AsyncRequestException(response));
			}
		});
		asyncRequest.execute(get);
	}

	/**
	 * Fetches the company's user jobs with a forced request, blocking. An unsuccessful response
	 * throws before anything is written. Otherwise the raw reply is written to USERJOBS_JSON_FILE
	 * before parsing, so the file is written even when the reply then fails to parse and
	 * ApplicationException is thrown.
	 */
	public ArrayList<UserJob> getUserJobs(String token, int companyId) throws AsyncRequestException, ApplicationException
	{
		
		
		HttpGet get = ServiceRequestCreator.UserService.createGetUserJobsRequest(token, companyId);
		AsyncRequestWithError asyncRequest = new AsyncRequestWithError(mContext, "GetJobs");

		AsyncRequestResponse response = asyncRequest.doForcedRequest(get);
		if(!response.isSuccessful())
		{
			throw new AsyncRequestException(response);
		}

		try
		{
			//Store the json string in the local file
			ConfigurationService.getInstance().writeStringToFile(response.getMessage(), USERJOBS_JSON_FILE);
			JSONArray jUserJobs = new JSONArray(response.getMessage());
			
			ArrayList<UserJob> userJobs = new ArrayList<UserJob>(jUserJobs.length());
			for(int i = 0; i < jUserJobs.length(); ++i)
			{
				UserJob job = new UserJob(jUserJobs.getJSONObject(i));
				userJobs.add(job);
			}
			return userJobs;
		} catch (JSONException e)
		{
			throw new ApplicationException("Couldn't parse jobs response", e);
		}
		
	}
	
	/**
	 * Callback form of the jobs fetch. It uses a non-forced request and, unlike the blocking
	 * version, does not write the reply to the jobs file. Parse failures and server errors both
	 * reach onJobsResult as an AsyncRequestException with a null list.
	 */
	public void getUserJobs(final Callback callback, String token, int companyId)
	{
		HttpGet get = ServiceRequestCreator.UserService.createGetUserJobsRequest(token, companyId);

		JsonAsyncRequestWithError asyncRequest = new JsonAsyncRequestWithError(mContext, "GetJobs", new AsyncRequestWithErrorListener() {
			@Override
			public void onResult(AsyncRequestResponse response, Object requestId) {
				try {
					JSONArray jUserJobs = new JSONArray(response.getMessage());
					
					ArrayList<UserJob> userJobs = new ArrayList<UserJob>(jUserJobs.length());
					for(int i = 0; i < jUserJobs.length(); ++i)
					{
						UserJob job = new UserJob(jUserJobs.getJSONObject(i));
						userJobs.add(job);
					}
					callback.onJobsResult(userJobs, null);
				} catch (JSONException e) {
					callback.onJobsResult(null, new AsyncRequestException(new ApplicationException("Failed to parse jobs result", e)));
				}
			}

			@Override
			public void onErrorResult(AsyncRequestResponse response, Object requestId) {
				callback.onJobsResult(null, new AsyncRequestException(response));
			}
		});
		asyncRequest.execute(get);
	}
	
	/**
	 * Loads every stored UserJob, then fills each entry's Job and its user rights from their own
	 * tables. SQL errors become an AsyncRequestException with status 500 and the client SQL error
	 * code. Any other failure is wrapped in an ApplicationException. The helper is released in the
	 * finally block on every path, keeping OpenHelperManager's use count balanced.
	 */
	public ArrayList<UserJob> getUserJobsFromDb() throws AsyncRequestException
	{
		final ArrayList<UserJob> userJobs;
		try
		{
			final OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
			Dao<UserJob, Integer> userJobsDao = helper.getUserJobDao();
			userJobs = (ArrayList<UserJob>)userJobsDao.queryForAll();
			
			// Running the per-entry reads through callBatchTasks lets ORMLite carry them out as
			// one batch instead of separately.
			userJobsDao.callBatchTasks(new Callable<Object>()
			{
				@Override
				public Object call() throws Exception
				{
					Dao<UserRight, Integer> userRightDao = helper.getDao(UserRight.class);
					Dao<Job, Integer> jobDao = helper.getDao(Job.class);
					for(UserJob uj : userJobs)
					{
						// Also fetch any UserRights fields.
						jobDao.refresh(uj.getJob());

						uj.refreshUserRightsFromDatabase(userRightDao);
					}
					return null;
				}
			});
		}
		catch(SQLException e)
		{
			throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError, ServerErrorCodes.ClientSqlError,
					e.getMessage(), null, e);
		}
		catch(Exception ex)
		{
			throw new AsyncRequestException(new ApplicationException("Failed to retrieve user job rights", ex));
		}
		finally
		{
			OpenHelperManager.releaseHelper();
		}
		
		return userJobs;
	}

	/**
	 * Replaces the stored jobs: all three tables are cleared, then each entry is written in one
	 * batch, together with its Job and its rights. The clears run before the batch and outside it,
	 * so an exception during insertion leaves only the rows written up to that point. Failures map
	 * to AsyncRequestException as in getUserJobsFromDb, and the helper is released in finally.
	 */
	public void saveUserJobsToDb(final List<UserJob> userJobs) throws AsyncRequestException
	{
		final OfflineDatabaseHelper helper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
		try
		{
			final Dao<UserJob, Integer> userJobsDao = helper.getUserJobDao();
			final Dao<Job, Integer> jobDao = helper.getDao(Job.class);
			final Dao<UserRight, Integer> userRightDao = helper.getDao(UserRight.class);

			// Clear tables before inserting new entities.
			TableUtils.clearTable(userJobsDao.getConnectionSource(), UserJob.class);
			TableUtils.clearTable(jobDao.getConnectionSource(), Job.class);
			TableUtils.clearTable(userRightDao.getConnectionSource(), UserRight.class);

			userJobsDao.callBatchTasks(new Callable<Void>()
			{
				@Override
				public Void call() throws Exception
				{
					for(UserJob uj : userJobs)
					{
						// Create/update the job first.
						jobDao.createOrUpdate(uj.getJob());

						// The Job above goes through createOrUpdate, so a Job shared by several
						// entries is written once rather than inserted twice. The UserJob uses a
						// plain create, relying on its table having just been cleared.
						userJobsDao.create(uj);

						uj.saveUserRightsToDb(userRightDao);
					}
					return null;
				}
			});
		}
		catch(SQLException e)
		{
			throw new AsyncRequestException(500, ServerErrorCodes.ClientSqlError, ServerErrorCodes.ClientSqlError,
					e.getMessage(), null, e);
		}
		catch(Exception ex)
		{
			throw new AsyncRequestException(new ApplicationException(ex));
		}
		finally
		{
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Sends the lock pattern to the server, blocking, and returns a ServiceResult built from the
	 * reply's JSON object.
	 */
	public ServiceResult setLockPattern(String token, String pattern) throws AsyncRequestException, ApplicationException
	{
		HttpPost post = ServiceRequestCreator.UserService.createSsetLockpattern(token, pattern);
		AsyncRequestWithError asyncRequest = new AsyncRequestWithError(mContext, "SetLockpattern");
		AsyncRequestResponse response = asyncRequest.doRequest(post);

		if(!response.isSuccessful())
		{
			throw new AsyncRequestException(response);
		}
		
		try
		{
			JSONObject jobj = new JSONObject(response.getMessage());
			return new ServiceResult(jobj);
		} catch (JSONException e1)
		{
			throw new ApplicationException("Failed to parse response from set lockpattern", e1);
		}
	}


	/**
	 * Holder class for the lazily created singleton. INSTANCE is built with the application's
	 * context the first time getInstance touches this class, so CyriRioApplication must already be
	 * initialised by then.
	 */
	private static final class UserServiceWrapper
	{
		public static final UserService INSTANCE = new UserService(CyriRioApplication.getInstance().getApplicationContext());
	}
}
