/*
 * Runs one HTTP request on a background thread and turns HTTP errors and the caught exceptions
 * into an AsyncRequestResponse instead of throwing. execute or executeForced starts the task, and
 * doInBackground hands the first request to doRequest. doRequest checks connectivity through
 * CheckNetworkConnectivity and OfflineManager, builds a fresh client with fixed timeouts, adds
 * location and address headers, and checks the session unless the request carries a NoToken
 * header. It then sends the request, reads the body and classifies the result. Failures are logged
 * through CyririoErrorHelper, timeouts are counted in OfflineManager, and 401 or 403 answers
 * broadcast a session-expired notification.
 */
package com.cyririo.android.util;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.network.OfflineManager;
import com.cyririo.android.newsfeed.controller.AddressProvider;
import com.cyririo.android.notificationservice.CyririoNotificationIntent;
import com.cyririo.android.server.UserService;
import com.cyririo.android.services.ActivityNotification;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncRequestWithError extends AsyncTask<HttpUriRequest, Void, AsyncRequestResponse> {
    private static final String TAG = AsyncRequestWithError.class.getCanonicalName();

    //Error Codes
    public static final int STATUS_CODE_CLIENT_ERROR = 0;

    //Connection parameters
    public static final int CONNECTION_TIMEOUT = 20000;
    /**
     * SOCKET_TIMEOUT limits each read. SOCKET_LONG_REQUEST_TIMEOUT replaces it when
     * setLongOperation(true) was called, and the 20 s connect timeout applies in both cases.
     */
    public static final int SOCKET_TIMEOUT = 40000;
    public static final int SOCKET_LONG_REQUEST_TIMEOUT = 60000;
    public static final int RETRY_REQUEST_DELAY = 1000;
    public static final int MAXIMUM_RETRY_DELAY = 8000;

    //Input response types
    public static final String ERROR_CLIENT_PROTOCOL_EXCEPTION = "ClientProtocolException";
    /**
     * These strings fill the exception type of a response so callers can tell failure kinds apart.
     * ERROR_CODE_CLIENT_EXCEPTION is the error code paired with them.
     */
    public static final String ERROR_ASYNC_REQUEST_EXCEPTION = "AsyncRequestException";
    public static final String ERROR_RESPONSE_JSON_EXCEPTION = "ResponseJSONException";
    public static final String ERROR_IO_EXCEPTION = "IOException";
    public static final String ERROR_SOCKET_EXCEPTION = "SocketException";
    public static final String ERROR_OUT_OF_MEMORY = "OutOfMemoryError";
    public static final String ERROR_ILLEGAL_ARGUMENT_EXCEPTION = "IllegalArgumentException";
    public static final String ERROR_CODE_CLIENT_EXCEPTION = "ClientException";
    public static final String ERROR_NO_CONNECTION = "NoConnection";
    /**
     * Has the same value, "IOException", as ERROR_IO_EXCEPTION, so a string match on the exception
     * type treats timeouts and other I/O failures alike. The backoff subclass relies on that
     * match, while the message text still differs.
     */
    public static final String ERROR_CONNECTION_TIMEOUT = "IOException";

    /**
     * Used for the connectivity check, localized strings and the session broadcast. When it is
     * null, the connectivity check is skipped.
     */
    private Context context;
    /**
     * Both public constructors overwrite this default, so a name passed as null, or the
     * one-argument constructor, leaves it null. Log messages then show "null".
     */
    private String requestName = "BaseAsyncRequest";

    private boolean isLongRequest;
    // is true if device is offline and we need to ignore this fact and try to make a request
    private boolean isForced = false;

    //Used for Unit Testing, set to 0 to remove unit test effect
    private static int timeoutChance = 0;
    /**
     * Both settings are static, so a value set for a test affects every instance in the process.
     * timeoutChance is a percentage threshold and artificialDelay is in seconds.
     */
    private static int artificialDelay = 0;

    /**
     * Passes a null context and name, so an instance built this way skips the connectivity check.
     */
    private AsyncRequestWithError() {
        this(null, null);
    }


    public AsyncRequestWithError(Context context) {
		this(context, null);
	}

	public AsyncRequestWithError(Context context, String requestName) {
		this.context = context;
        this.requestName = requestName;
        isLongRequest = false;
	}

    public static int getTimeoutChance() {
        return timeoutChance;
    }

    public static void setTimeoutChance(int timeoutChance) {
        AsyncRequestWithError.timeoutChance = timeoutChance;
    }

    public static int getArtificialDelay() {
        return artificialDelay;
    }

    public static void setArtificialDelay(int artificialDelay) {
        AsyncRequestWithError.artificialDelay = artificialDelay;
    }

    public boolean isLongRequest() {
        return isLongRequest;
    }

    /**
     * Takes effect only if set before doRequest builds its connection parameters.
     */
    public void setLongOperation(boolean isLongRequest) {
        this.isLongRequest = isLongRequest;
    }

    /**
	 * Method used to start the Async task.
	 * @param requestUri
	 * @return returns false if the request URI points to an expired token
	 */
	public boolean execute(HttpUriRequest requestUri) {
        // this is a workaround to prevent retries of expired tokens
        if(requestUri.getURI().toString().contains("/expired")){
            // The task is never started, and the false result is the only sign of this to the
            // caller.
            Log.e(TAG, "Invalid token");
            return false;
        }

        // From Honeycomb on, AsyncTask.execute runs tasks one after another on a single thread.
        // The thread pool executor lets several requests run at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUri);
        } else {
        	super.execute(requestUri);
        }

        return true;
	}

    /**
     * Method used to start the Async task. Even if user is offline this method will make an attempt to send а request
     * @param requestUri
     */
    public void executeForced(HttpUriRequest requestUri) {
        // this is a workaround to prevent retries of expired tokens
        if(requestUri.getURI().toString().contains("/expired")) {
            // Unlike execute, this gives the caller no sign that nothing was sent.
            return;
        }

        // Set before the task starts so doRequest on the worker thread sees it. Nothing here
        // clears it again, so this instance stays forced.
        isForced = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestUri);
        } else {
            super.execute(requestUri);
        }
    }


    /**
     * Blocks its calling thread for the whole request. doInBackground calls it on a worker thread,
     * and doForcedRequest calls it on the caller's thread.
     */
    public AsyncRequestResponse doRequest(HttpUriRequest requestUri) {

        // first check if network is available
        if (context != null) {
            // When the device reports no network and OfflineManager still counts as online, the
            // failure is recorded as a timeout. In either state an unforced request returns a
            // no-connection response before any client is built, while a forced one goes on.
            if(!CheckNetworkConnectivity.checkNow(context)) {
                if(OfflineManager.getInstance().isOnline()) {
                    OfflineManager.getInstance().addTimeout();
                    if(!isForced) {
                        return new AsyncRequestResponse(STATUS_CODE_CLIENT_ERROR, ERROR_NO_CONNECTION, "No network connection", ERROR_CODE_CLIENT_EXCEPTION);
                    }
                } else if(!isForced) {
                    // if the calling code has forced the request then even though the state of system report that network is not available
                    // however we will try to execute it
                        return new AsyncRequestResponse(STATUS_CODE_CLIENT_ERROR, ERROR_NO_CONNECTION, "No network connection", ERROR_CODE_CLIENT_EXCEPTION);
                }
            }
        }

    	// Each call builds new parameters and a new client from UserService. The finally block
    	// shuts that client's connection manager down.
    	BasicHttpParams httpParameters = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters,isLongRequest?SOCKET_LONG_REQUEST_TIMEOUT:SOCKET_TIMEOUT);
    	HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);
    	HttpProtocolParams.setHttpElementCharset(httpParameters, HTTP.UTF_8);

        HttpClient httpClient = UserService.getInstance().getNewHttpClient(httpParameters);
    	httpClient.getParams().setParameter("http.useragent", "Android");


        // Latitude 48.85 and longitude 2.35 give the header value "48.85,2.35". No header is set
        // when no location is known.
        Location currentLocation  = AddressProvider.getInstance(context).getCurrentBestLocation();
        if (currentLocation != null) {
            double latitude = currentLocation.getLatitude();
            double longitude = currentLocation.getLongitude();
            requestUri.setHeader("User-Location", Double.toString(latitude) + "," + Double.toString(longitude));
        }

        // Locality is preferred, then feature name. With neither, or with no address, the value
        // stays "Unknown". The value is URL-encoded, so "Paris, FR" is sent as "Paris%2C+FR".
        Address location = AddressProvider.getInstance(context).getCurrentBestAddress();
        String addressString = "Unknown";
        if (location != null) {
            if (location.getLocality()!=null) {
                addressString = location.getLocality()+", "+location.getCountryCode();
            }
            else if (location.getFeatureName()!=null) {
                addressString = location.getFeatureName()+", "+location.getCountryCode();
            }
        }
        try {
            requestUri.setHeader("User-Address",URLEncoder.encode(addressString,StandardCharsets.UTF_8.name()));
        } catch (UnsupportedEncodingException e) {
            //can't happen with UTF-8, just in case
            CyririoErrorHelper.logException(e);
        }
        HttpResponse response;
        String result = "";
        try {
            //requests without a "NoToken" header need a valid, logged-in session
            if(requestUri.getHeaders("NoToken").length==0) {
                // An expired token ends the call with 401 before any network traffic and without a
                // broadcast. The finally block still runs.
                if (GlobalUserService.getInstance().isTokenExpired()) {
                    return new AsyncRequestResponse(HttpStatus.SC_UNAUTHORIZED, "", "Expired token", "");
                }
                // handleUnauthorizedResult broadcasts only while the token is not marked expired,
                // which the check above has just established.
                if (!GlobalUserService.getInstance().isLoggedIn()) {
                    handleUnauthorizedResult();
                    // We need to stop the request here
                    return new AsyncRequestResponse(HttpStatus.SC_UNAUTHORIZED, "", "Invalid authentication information the request won't be sent to server", "");
                }
            }
            if (timeoutChance > 0) {
                Random r = new Random( System.currentTimeMillis() );
                // nextInt(100) gives 0 to 99 and the test is <=. So a timeoutChance of 10 fails 11
                // of 100 draws, and any value of 99 or more fails every request.
                int chance = r.nextInt(100);
                if (chance <= timeoutChance) {
                    //Used for Unit testing, simulation of a Timeout error
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException ie) {
                    }
                    OfflineManager.getInstance().addTimeout();

                    // Built the same way as the real timeout response in the IOException handler,
                    // so callers see no difference.
                    return new AsyncRequestResponse(STATUS_CODE_CLIENT_ERROR, ERROR_CONNECTION_TIMEOUT, context.getString(R.string.error_connection_error_title)+"\n"+context.getString(R.string.error_timeout), ERROR_CODE_CLIENT_EXCEPTION);
                }
            } else {
                // Reached only when timeoutChance is 0 or less. A value of 3 sleeps 3000 ms before
                // sending.
                if (artificialDelay > 0) {
                    try {
                        Thread.sleep(artificialDelay*1000);
                    } catch (InterruptedException ie) {
                    }
                }
            }
            //else continue with the execute request
            response = httpClient.execute(requestUri);
            int status = response.getStatusLine().getStatusCode();

            // It seems that some connections are still using gzip compression even if server asked to return chunks
            // support both

            Header contentEncoding = response.getFirstHeader(HTTP.CONTENT_ENCODING);
            Header transferEncoding = response.getFirstHeader(HTTP.TRANSFER_ENCODING);

            // && binds tighter than ||, so the decompressing helper is chosen when the body is
            // gzip-encoded or the transfer is chunked.
            if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())
                    || transferEncoding != null && "chunked".equalsIgnoreCase(transferEncoding.getValue())) {
                result = HttpHelper.decompressGzipppedResponse(response);
            } else {
                result = HttpHelper.getResult(response);
            }

            // The body is read before this check so the log can include it. Neither status is 200,
            // so the flow then continues into the error branch below.
            if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) {
                //We log non-Logged in server calls to let the backend team know
                CyririoErrorHelper.logException(new RuntimeException("Unauthorized Error (" + requestName + "): Status code " + status + "\nOutput: " + result));
                
                //We also publish a session expired notification to the application
                handleUnauthorizedResult();
            }
            
            // else its all good
            if (status == HttpStatus.SC_OK) {
                // Only 200 counts as success. Other 2xx codes such as 204 go through the error
                // branch.
                return new AsyncRequestResponse(HttpStatus.SC_OK, null, result, null);
            } else {
                CyririoErrorHelper.logMessage("SPRING", "Error (" + requestName + "): Status code " + status);

                // With an empty body, the reason phrase becomes the exception type and the status,
                // as text, becomes the error code; a 500 gives error code "500".
                AsyncRequestResponse errorResponse;

                // A non-empty body is parsed as a JSON error object. A body that is not JSON
                // becomes a ResponseJSONException response carrying the raw text with the real
                // status.
                if (!result.equals("")) {
                    try {
                        JSONObject jsonError = new JSONObject(result);
                        errorResponse = new AsyncRequestResponse(jsonError);
                    } catch (JSONException e1) {
                        // Here we have an http error code but the java client cannot deserialize the response
                        errorResponse = new AsyncRequestResponse(status, ERROR_RESPONSE_JSON_EXCEPTION, result, ERROR_CODE_CLIENT_EXCEPTION);
                    }
                } else {
                    // Create a request response with the status code and reason phrase basically similar to the result of e.printStackTrace
                    errorResponse = new AsyncRequestResponse(status, response.getStatusLine().getReasonPhrase(), "", String.valueOf(status));
                }
                errorResponse.setRequestName(requestName);

                // For 404 the request URI is put in front of the message, so the log shows which
                // address was not found.
                if (status == HttpStatus.SC_NOT_FOUND) {
                    errorResponse.setMessage(requestUri.getURI().toString() + ", " + errorResponse.getMessage());
                    CyririoErrorHelper.logException(new Throwable(errorResponse.toString()));
                } else {
                    CyririoErrorHelper.logException(new Throwable(errorResponse.toString()));
                }

                return errorResponse;
            }
        } catch (ClientProtocolException e) {
            // Catch order matters: ClientProtocolException and SocketException are both
            // IOExceptions. They come before the general IOException handler so they keep their
            // own types.
            CyririoErrorHelper.logException(e);
            return new AsyncRequestResponse(STATUS_CODE_CLIENT_ERROR, ERROR_CLIENT_PROTOCOL_EXCEPTION, e.getMessage(), ERROR_CODE_CLIENT_EXCEPTION);
        } catch (SocketException e) {
            CyririoErrorHelper.logException(e);
            return new AsyncRequestResponse(STATUS_CODE_CLIENT_ERROR, ERROR_SOCKET_EXCEPTION, e.getMessage(), ERROR_CODE_CLIENT_EXCEPTION);
        } catch (IOException e) {
            CyririoErrorHelper.logException(e);
            // Connect and read timeouts are counted in OfflineManager and get the localized
            // timeout message. Other I/O failures carry the exception's own message.
            if (ConnectTimeoutException.class.isInstance(e)||SocketTimeoutException.class.isInstance(e)) {
                OfflineManager.getInstance().addTimeout();
                return new AsyncRequestResponse(STATUS_CODE_CLIENT_ERROR, ERROR_CONNECTION_TIMEOUT, context.getString(R.string.error_connection_error_title)+"\n"+context.getString(R.string.error_timeout), ERROR_CODE_CLIENT_EXCEPTION);
            } else {
                return new AsyncRequestResponse(STATUS_CODE_CLIENT_ERROR, ERROR_IO_EXCEPTION, e.getMessage(), ERROR_CODE_CLIENT_EXCEPTION);
            }
        } catch (OutOfMemoryError oom) {
            // Catching the error means an out-of-memory failure during the request ends with a
            // response instead of propagating from the worker thread.
            oom.printStackTrace();
            AsyncRequestResponse errorResponse = new AsyncRequestResponse(STATUS_CODE_CLIENT_ERROR, ERROR_OUT_OF_MEMORY, "Out of memory", ERROR_CODE_CLIENT_EXCEPTION);
            CyririoErrorHelper.logException(new Throwable(errorResponse.toString()));
            return errorResponse;
        } catch (IllegalArgumentException iae) {
            CyririoErrorHelper.logException(iae);
            // The failure is logged twice: once as the exception, once as the built response.
            AsyncRequestResponse errorResponse = new AsyncRequestResponse(STATUS_CODE_CLIENT_ERROR, ERROR_ILLEGAL_ARGUMENT_EXCEPTION, "Please check the URL", ERROR_CODE_CLIENT_EXCEPTION);
            CyririoErrorHelper.logException(new Throwable(errorResponse.toString()));
            return errorResponse;
        } finally {
            // Runs on every return inside the try, including the token checks and the simulated
            // timeout.
            httpClient.getConnectionManager().shutdown();
        }
	
	}

	@Override
	protected AsyncRequestResponse doInBackground(HttpUriRequest... params) {
		// Only the first request is sent, and any further ones are ignored.
		if (params.length > 0) {
			return doRequest(params[0]);
		} else {
			return new AsyncRequestResponse(STATUS_CODE_CLIENT_ERROR, ERROR_ASYNC_REQUEST_EXCEPTION, "Error: Wrong parameters. Only one (the POST request) needed", ERROR_CODE_CLIENT_EXCEPTION);
		}
	}
	
	@Override
	protected void onPostExecute(AsyncRequestResponse result) {
		super.onPostExecute(result);
	}	
	
    protected void handleUnauthorizedResult() {
    	handleUnauthorizedResult(context,getRequestName());
    }
    
    public static void handleUnauthorizedResult(Context context, String requestName) {
    	// Once the token is marked expired, no further notifications are sent from here.
    	if (!GlobalUserService.getInstance().isTokenExpired()) {
        	try {
    	   		// The notification carries the stored token and the localized session-expired
    	   		// text. An ordered broadcast delivers it to receivers one at a time in priority
    	   		// order.
    	   		ActivityNotification sessionExpiredNotification = ActivityNotification.createSessionExpiredNotification(PreferencesHelper.getToken(context),context.getString(R.string.session_expired),false);
    	   		CyririoNotificationIntent intent = new CyririoNotificationIntent(sessionExpiredNotification.jsonData.toString());
    	   		context.sendOrderedBroadcast(intent, null);
        		CyririoErrorHelper.logMessage("SESSION_EXPIRED", ""+(requestName==null?"":requestName));
			} catch (JSONException je) {
				CyririoErrorHelper.logException(je);
			}
    	}
    }
    

    public String getRequestName() {
        return requestName;
    }

    public void setRequestName(String requestName) {
        this.requestName = requestName;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Sends a HTTP request forcibly
     * Even if network is unavailable this request will be sent
     * @param requestUri
     * @return
     */
    public AsyncRequestResponse doForcedRequest(HttpUriRequest requestUri) {
        // Sets the forced flag for this instance and runs doRequest on the calling thread, which
        // stays blocked for the whole request.
        isForced = true;
        return doRequest(requestUri);
    }
}
