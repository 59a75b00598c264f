/*
 * Callbacks for the success and error outcomes of a request, each given the response and an extra
 * object.
 */
package com.cyririo.android.util;

public interface AsyncRequestWithErrorListener {
	public void onResult(AsyncRequestResponse resultJSON, Object dataOut);

	public void onErrorResult(AsyncRequestResponse errorJSON, Object dataOut);
}
