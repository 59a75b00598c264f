package eu.pellavio.sdk.app.utils;

import android.content.Context;

import eu.pellavio.sdk.http.AHttpRequest;
import eu.pellavio.sdk.http.AHttpRequest.HttpMethod;
import eu.pellavio.sdk.http.OnAHttpRequestListener;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;

/**
 * 
 * ASyncTaskUtils is a utility class used to make http POST request easier
 *
 */
public class ASyncTaskUtils {
	
	/**
	 * Shorthand that always shows the loader, with the default text and no tag.
	 */
	private static boolean requestHttp(Context context, HttpMethod httpMethod, String url, HashMap<String, Object> params, OnAHttpRequestListener listener) {
		return requestHttp(context, httpMethod, url, params, true, null, listener);
	}
	
	/**
	 * 
	 * Method used to make http request easy.
	 * 
	 * @param baseContext it represents a context of the current activity
	 * @param httpMethod `GET` or `POST`
	 * @param uri the request url
	 * @param params to be used depending if the request is a GET or POST
	 * @param loader true to display a loader, false otherwise
	 * @param optionalText the custom text for the loader
	 * @param tag is a note-object that respresents the current request
	 * @param httpRequestListener used to handle the response
	 * @return whether the AsyncTask has been called or not
	 */
	public static boolean requestHttp(Context baseContext,HttpMethod httpMethod, String uri, HashMap<String, Object> params, boolean loader, String optionalText, Object tag, OnAHttpRequestListener httpRequestListener) {
		AHttpRequest asyncTask = new AHttpRequest(baseContext, uri);
		
		asyncTask.setTag(tag);
		// Requests made here are always asynchronous, whatever the caller wants.
		asyncTask.setMethod(httpMethod).setParameters(params).setAsynchronous(true);
		
		// The loading text is set even when loader is false. A null text falls back to
		// "Loading...".
		if(optionalText != null)
			asyncTask.setLoadingText(optionalText);
		else
			asyncTask.setLoadingText("Loading...");
		
		if(loader)
			asyncTask.displayLoader(true);

		// Attached before start() so it is in place for the request.
		asyncTask.setOnHttpRequestListener(httpRequestListener);

		// The result of start() is returned as is. A ClientProtocolException or IOException is
		// printed and becomes false.
		try { return asyncTask.start(); } catch (ClientProtocolException e) { e.printStackTrace(); } catch (IOException e) { e.printStackTrace(); }
		return false;
	}
	
	/**
	 * 
	 * Method used to make http request easy.
	 * 
	 * @param baseContext it represents a context of the current activity
	 * @param httpMethod `GET` or `POST`
	 * @param uri the request url
	 * @param params to be used depending if the request is a GET or POST
	 * @param loader true to display a loader, false otherwise
	 * @param tag is a note-object that respresents the current request
	 * @param httpRequestListener used to handle the response
	 * @return whether the AsyncTask has been called or not
	 */
	public static boolean requestHttp(Context baseContext, HttpMethod httpMethod, String uri, HashMap<String, Object> params, boolean loader, Object tag, OnAHttpRequestListener httpRequestListener) {
		// Passes a null text, so the loader uses "Loading...".
		return requestHttp(baseContext, httpMethod, uri, params, loader, null, tag, httpRequestListener);
	}
	
	/**
	 * 
	 * Method used to make http request easy. Note that loader will be displayed
	 * 
	 * @param baseContext it represents a context of the current activity
	 * @param url the request url
	 * @param params to be used depending if the request is a GET or POST
	 * @param httpRequestListener used to handle the response
	 * @return whether the AsyncTask has been called or not
	 */
	public static boolean httpPOST(Context baseContext, String url, HashMap<String, Object> params, OnAHttpRequestListener httpRequestListener) {
		// Always shows the loader, with the default text and no tag.
		return requestHttp(baseContext, HttpMethod.POST, url, params, httpRequestListener);
	}
	
	/**
	 * 
	 * Method used to make http request easy.
	 * 
	 * @param baseContext it represents a context of the current activity
	 * @param url the request url
	 * @param params to be used depending if the request is a GET or POST
	 * @param loader true to display a loader, false otherwise
	 * @param optionalText the custom text for the loader
	 * @param tag is a note-object that respresents the current request
	 * @param httpRequestListener used to handle the response
	 * @return whether the AsyncTask has been called or not
	 */
	public static boolean httpPOST(Context baseContext, String url, HashMap<String, Object> params, boolean loader, String optionalText, Object tag, OnAHttpRequestListener httpRequestListener) {
		// Same as requestHttp with the method fixed to POST.
		return requestHttp(baseContext, HttpMethod.POST, url, params, loader, optionalText, tag, httpRequestListener);
	}
}
