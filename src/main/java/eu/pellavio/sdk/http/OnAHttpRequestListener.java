package eu.pellavio.sdk.http;

/**
 * Result of an {@link AHttpRequest}.
 */
public interface OnAHttpRequestListener {

	void onAHttpRequestSuccess(AHttpRequest httpRequest, String response);

	void onAHttpRequestFail(AHttpRequest httpRequest, int responseCode);
}
