/*
 * Sends one HTTP request in the background and always produces a String, either the response body
 * or a message that starts with "Error (". Failures are never thrown to the caller: every failure
 * path is turned into text by doRequest. onPostExecute scans that text for a 401 status and,
 * unless the token is already marked expired, broadcasts a session-expired notification. Callers
 * identify the request by requestName, which appears in error messages and logs.
 */
package com.cyririo.android.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.notificationservice.CyririoNotificationIntent;
import com.cyririo.android.server.UserService;
import com.cyririo.android.services.ActivityNotification;

import java.io.IOException;
import java.net.SocketException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;

public class AsyncRequest extends AsyncTask<HttpUriRequest, Void, String> {
	
	/**
	 * Two minutes to connect and three minutes per read, in milliseconds.
	 */
	public static final int CONNECTION_TIMEOUT = 120000;
	public static final int SOCKET_TIMEOUT = 180000;
	
	private String requestName = "BaseAsyncRequest";
	private Context context;
	
	public AsyncRequest(Context context) {
		// Passing null replaces the "BaseAsyncRequest" initializer, so requests built this way
		// report a null name until setRequestName is called.
		this(context, null);
	}
	
	public AsyncRequest(Context context, String requestName) {
		this.context = context;
		this.requestName = requestName;
	}
	
	/**
	 * Uses the parallel thread pool from Honeycomb on instead of the serial default executor.
	 */
	public void execute(HttpUriRequest request) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			super.executeOnExecutor(THREAD_POOL_EXECUTOR, request);
		else 
			super.execute(request);
	}
	
	private String doRequest(HttpUriRequest request) {
		// Returned text, not an exception, so onPostExecute still runs and sees no 401.
		if (!CheckNetworkConnectivity.checkNow(context))
			return "Error (No network connection)";
		
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		HttpClient httpClient = UserService.getInstance().getNewHttpClient(httpParams);
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Android");
		
		try {
			HttpResponse response = httpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// A request named "Login" that gets a 401 yields "Error (Login): Status code 401
			// Unauthorized", the form onPostExecute checks for.
			if (statusCode != HttpStatus.SC_OK) {
				Log.i("SPRING", "Error (" + requestName + "): Status code " + statusCode);
				return "Error (" + requestName + "): Status code " + statusCode + " " + response.getStatusLine().getReasonPhrase();
			}
			return HttpHelper.getResult(response);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace(); 
			return "Error (" + requestName + "): " + e.getMessage();
		} catch (SocketException e) {
			e.printStackTrace(); 
			return "Error (" + requestName + "): " + e.getMessage();
		} catch (IOException e) {
            e.printStackTrace();
            // A SocketTimeoutException is not a SocketException, so it lands here; its toString
            // contains "Socket", which turns it into "Connection timeout".
            if (e.toString().contains("Socket"))
            	return "Error (" + requestName + "): Connection timeout";
            
            return "Error (" + requestName + "): " + e.getMessage();
        } catch (OutOfMemoryError e) {
			e.printStackTrace(); 
			return context.getString(R.string.out_of_memory_error) + getRequestName() + " failed. Not enough memory";
		} catch (IllegalArgumentException e) {
			e.printStackTrace(); 
			return context.getString(R.string.out_of_memory_error) + getRequestName() + " failed. Please check the URL again";
		} finally {
			// Each call owns a fresh client, so its connections are shut down after the body has
			// been read.
			httpClient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected String doInBackground(HttpUriRequest... params) {
		// Only params[0] is used; any extra requests are ignored.
		if (params.length > 0)
			return doRequest(params[0]);
		else
			return "Error: Wrong parameters. Only one (the POST request) needed";
	}
	
	@Override
	protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // check result for AccessToken Expired (401)
        if(result.contains("Status code 401")) {
            handleUnauthorizedResult();
        }
    }

    protected void handleUnauthorizedResult() {
        // Skipped when the token is already known to be expired, so repeated 401s do not raise the
        // notification again; subclasses may override this.
        if (!GlobalUserService.getInstance().isTokenExpired()) {
            try {
                ActivityNotification actNotif = ActivityNotification.createSessionExpiredNotification(PreferencesHelper.getToken(getContext()),
                        getContext().getString(R.string.session_expired), false);
                CyririoNotificationIntent myIntent = new CyririoNotificationIntent(actNotif.jsonData.toString());
                // An ordered broadcast lets receivers handle the notification in priority order
                // and stop it from going further.
                this.context.sendOrderedBroadcast(myIntent, null);
                CyririoErrorHelper.logMessage("SESSION_EXPIRED", getRequestName() + "");
            } catch (JSONException e) {
                CyririoErrorHelper.logException(e);
            }
        }
    }

	public String getRequestName() {
		return requestName;
	}
	
	public void setRequestName(String requestName) {
		this.requestName = requestName;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

    public Context getContext() {
        return context;
    }
}
