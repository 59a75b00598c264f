package com.cyririo.android.util;

import android.content.Context;

/**
 * AsyncRequestWithError that hands its result to a listener on the main thread: onResult for a
 * 2xx response (the body in getMessage()), onErrorResult for anything else (the server's JSON
 * error envelope or the client error already parsed by AsyncRequestWithError). The tag is passed
 * back to the listener, so one listener can serve several requests.
 */
public class JsonAsyncRequestWithError extends AsyncRequestWithError {

    private final AsyncRequestWithErrorListener listener;
    private final Object tag;

    public JsonAsyncRequestWithError(Context context, String requestName, AsyncRequestWithErrorListener listener) {
        this(context, requestName, listener, null);
    }

    public JsonAsyncRequestWithError(Context context, String requestName, AsyncRequestWithErrorListener listener, Object tag) {
        super(context, requestName);
        this.listener = listener;
        this.tag = tag;
    }

    @Override
    protected void onPostExecute(AsyncRequestResponse result) {
        super.onPostExecute(result);
        if (listener == null) {
            return;
        }
        if (result.isSuccessful()) {
            listener.onResult(result, tag);
        } else {
            listener.onErrorResult(result, tag);
        }
    }
}
