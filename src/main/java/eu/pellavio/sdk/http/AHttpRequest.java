package eu.pellavio.sdk.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP request whose parameters travel form-encoded (in the body for POST, in the query for
 * GET); the response body or the failing status code goes to the {@link OnAHttpRequestListener}
 * on the main thread. An asynchronous request runs on its own thread, optionally behind a
 * progress dialog.
 */
public class AHttpRequest {

	public enum HttpMethod {
		GET, POST
	}

	private final Context context;
	private final String url;
	private HttpMethod method = HttpMethod.GET;
	private HashMap<String, Object> parameters;
	private boolean asynchronous;
	private boolean displayLoader;
	private String loadingText;
	private Object tag;
	private OnAHttpRequestListener listener;
	private ProgressDialog loader;

	public AHttpRequest(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	public AHttpRequest setMethod(HttpMethod method) {
		this.method = method;
		return this;
	}

	public AHttpRequest setParameters(HashMap<String, Object> parameters) {
		this.parameters = parameters;
		return this;
	}

	public AHttpRequest setAsynchronous(boolean asynchronous) {
		this.asynchronous = asynchronous;
		return this;
	}

	public void setLoadingText(String loadingText) {
		this.loadingText = loadingText;
	}

	/**
	 * The loader is shown only when the request runs for an Activity.
	 */
	public void displayLoader(boolean displayLoader) {
		this.displayLoader = displayLoader;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public void setOnHttpRequestListener(OnAHttpRequestListener listener) {
		this.listener = listener;
	}

	/**
	 * Sends the request. Returns true once an asynchronous request is under way; a synchronous
	 * one returns whether the server answered 2xx, and its I/O errors are thrown.
	 */
	public boolean start() throws IOException {
		if (!asynchronous) {
			return execute();
		}
		if (displayLoader && context instanceof Activity) {
			loader = ProgressDialog.show(context, null, loadingText, true, false);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					execute();
				} catch (IOException e) {
					e.printStackTrace();
					notifyFail(-1);
				}
			}
		}).start();
		return true;
	}

	private boolean execute() throws IOException {
		String query = encodeParameters();
		URL target = new URL(method == HttpMethod.GET && query.length() > 0 ? url + (url.contains("?") ? "&" : "?") + query : url);
		HttpURLConnection connection = (HttpURLConnection) target.openConnection();
		try {
			connection.setRequestMethod(method.name());
			if (method == HttpMethod.POST) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				notifyFail(code);
				return false;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, read);
			}
			in.close();
			notifySuccess(body.toString("UTF-8"));
			return true;
		} finally {
			connection.disconnect();
		}
	}

	private String encodeParameters() throws IOException {
		StringBuilder sb = new StringBuilder();
		if (parameters != null) {
			for (Map.Entry<String, Object> entry : parameters.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private void notifySuccess(final String response) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				dismissLoader();
				if (listener != null) {
					listener.onAHttpRequestSuccess(AHttpRequest.this, response);
				}
			}
		});
	}

	private void notifyFail(final int responseCode) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				dismissLoader();
				if (listener != null) {
					listener.onAHttpRequestFail(AHttpRequest.this, responseCode);
				}
			}
		});
	}

	private void dismissLoader() {
		if (loader != null && loader.isShowing()) {
			loader.dismiss();
		}
		loader = null;
	}
}
