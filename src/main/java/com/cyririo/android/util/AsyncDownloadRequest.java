/*
 * Runs one HTTP GET/POST on a background thread and hands the raw response bytes to a subclass on
 * the UI thread. doRequest checks connectivity, builds a fresh client with short timeouts, tags
 * the request with the device location, and reads the body only for status 200. Any failure is
 * stored in mError, and onPostExecute later reads it to choose between onDownloadError and
 * onDownloadComplete. Subclasses must implement onDownloadComplete and may override
 * doBackgroundWork to process the bytes off the UI thread first.
 */
package com.cyririo.android.util;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.newsfeed.controller.AddressProvider;
import com.cyririo.android.server.UserService;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;

public abstract class AsyncDownloadRequest extends AsyncTask<HttpUriRequest, Void, byte[]> {
	public static final String TAG = AsyncDownloadRequest.class.getName();
	
	private final static int SOCKET_TIMEOUT = 30000;
	private final static int CONNECTION_TIMEOUT = 20000;
	
	private final Context mContext;
	private Throwable mError;
	
	public AsyncDownloadRequest(Context context) {
		mContext = context;
	}
	
	/**
	 * From Honeycomb on, plain AsyncTask.execute runs tasks one at a time, so the thread pool lets
	 * several downloads run in parallel.
	 */
	public void execute(HttpUriRequest request) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			super.executeOnExecutor(THREAD_POOL_EXECUTOR, request);
		else
			super.execute(request);
	}
	
	@Override
	protected byte[] doInBackground(HttpUriRequest... params) {
		// Only the first request is used; an empty argument array would throw here, but the
		// execute wrapper always passes exactly one.
		return doRequest(params[0]);
	}
	
	public byte[] doRequest(HttpUriRequest request) {
		if (!CheckNetworkConnectivity.checkNow(mContext)) {
			try {
				// Toast needs a Looper thread, so from doInBackground makeText throws and the
				// error path is taken. If the toast does show, mError stays null and
				// onDownloadComplete receives null.
				Toast.makeText(mContext, "No network connection", Toast.LENGTH_SHORT).show();
			} catch (RuntimeException e) {
				CyririoErrorHelper.logException(TAG, "No network connection", e);
				mError = e;
			}
			return null;
		}
		
		// Each call builds its own client with a 20 s connect and 30 s read timeout, much shorter
		// than AsyncRequest's.
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT);
		HttpClient httpClient = UserService.getInstance().getNewHttpClient(httpParams);
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Android");
		
		// Send current location
		AddressProvider addressProvider = AddressProvider.getInstance(mContext);
		Location location = addressProvider.getCurrentBestLocation();
		if (location != null) {
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			// A location of 48.2, 16.37 is sent as "48.2,16.37"; with no known location the header
			// is omitted.
			request.setHeader("User-Location", Double.toString(lat) + "," + Double.toString(lng));
		}

		try {
			HttpResponse response = httpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// Only exactly 200 counts as success, so a 204 is also an error. The body becomes the
			// exception message and is caught below.
			if (statusCode != HttpStatus.SC_OK) {
				Log.i(TAG, "Error (AsyncDownloadRequest): Status code " + statusCode);
                String result = HttpHelper.getResult(response);
                throw new Exception(result);
			}
			
			byte[] data = HttpHelper.getRawResult(response);
			// If this throws, the bytes are discarded, null is returned and the exception reaches
			// onDownloadError.
			doBackgroundWork(data);
			return data;
			
		} catch (Throwable e) {
			CyririoErrorHelper.logException(TAG, "Error processing async download request", e);
			mError = e;
			return null;
		} finally {
			// The client was created for this call alone, so its connections are shut down once
			// the body has been read or the request has failed.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * Override to do some background work before onDownloadComplete is called
	 * @param data the data of the downloaded file
	 * @throws Exception
	 */
	protected void doBackgroundWork(byte[] data) throws Exception {}
	
	@Override
	protected void onPostExecute(byte[] result) {
		// Runs on the UI thread after doInBackground, so mError written in the background is
		// visible here.
		if (mError != null) 
			onDownloadError(mError);
		else
			onDownloadComplete(result);
	}
	
	/** 
	 * This is called only after the download completed.
	 * 
	 * @param data The byte array containing downloaded data
	 */
	protected abstract void onDownloadComplete(byte[] data);
	
	/**
	 * This is called when an error occured
	 */
	protected void onDownloadError(Throwable error) {}
	
	public Context getContext() {
		return mContext;
	}
}
