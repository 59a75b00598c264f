package com.cyririo.android.util;

/**
 * One listener can serve several requests; the requestName passed back tells them apart.
 */
public interface AsyncRequestResultListener {

	/**
	 * Method called after an AsyncRequest execution is finished.
	 * @param requestName The AsyncRequest name used to identify it
	 * @param responseObj Optional response parameter. Response will include errors if any.
	 */
	void onResult(String requestName, Object responseObj);
	
	/**
	 * Method called after an AsyncRequest error occurs during handling response.
	 * @param requestName The AsyncRequest name used to identify it
	 * @param responseObj Optional response parameter. Response will include errors if any.
	 */
	void onErrorResult(String requestName, Object responseObj);
}
