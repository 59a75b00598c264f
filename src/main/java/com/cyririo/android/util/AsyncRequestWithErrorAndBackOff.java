/*
 * Retries requests that fail with a socket or I/O error, timeouts included, waiting longer before
 * each try. doRequest runs the request once through the parent. On such a failure it sleeps 1, 2,
 * 3, 5, 8, 13 and then 21 seconds between retries, stopping at the first other result or after the
 * retry that follows the 21-second wait.
 */
package com.cyririo.android.util;

import android.content.Context;

import com.cyririo.android.errors.CyririoErrorHelper;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Request that retries timed out calls with a growing (Fibonacci-like) delay
 */
public class AsyncRequestWithErrorAndBackOff extends AsyncRequestWithError {

    private int retries;
    /**
     * Once a wait reaches this many milliseconds, the retry after it is the last.
     */
    int TRACKING_INTERVAL = 20*1000;

    private int previousDelay = 0;
    private int delay = 1;

    public AsyncRequestWithErrorAndBackOff(Context context) {
        super(context);
    }

    public AsyncRequestWithErrorAndBackOff(Context context, String requestName) {
        super(context, requestName);
    }

    @Override
    public AsyncRequestResponse doRequest(HttpUriRequest requestUri) {
        AsyncRequestResponse r = super.doRequest(requestUri);
        if (isTimeoutResponse(r)) {
            try {

                // Reset on each call, so a reused instance starts again from one second.
                previousDelay = 0;
                delay = 1;
                do {
                    int old = delay;
                    // Each delay is the sum of the two before it: 1 and 0 give 1, then 2, 3, 5, 8,
                    // 13 and 21.
                    delay += previousDelay;
                    previousDelay = old;
                    Thread.sleep(delay * 1000);
                    r = super.doRequest(requestUri);
                    if (!isTimeoutResponse(r) || delay * 1000 >= TRACKING_INTERVAL) {
                        break;
                    }
                } while (true);

            } catch (InterruptedException e) {
                CyririoErrorHelper.logException("BackoffRequest","Backoff wait interrupted",e);
                // Restores the interrupt flag and returns the last response received.
                Thread.currentThread().interrupt();
            }
        }
        return r;
    }

    private boolean isTimeoutResponse(AsyncRequestResponse r) {
        // Since ERROR_CONNECTION_TIMEOUT equals ERROR_IO_EXCEPTION, timeouts and every other I/O
        // failure both count here.
        if (AsyncRequestWithError.ERROR_CODE_CLIENT_EXCEPTION.equalsIgnoreCase(r.getErrorCode())) {
            if (AsyncRequestWithError.ERROR_SOCKET_EXCEPTION.equalsIgnoreCase(r.getExceptionType())||
                AsyncRequestWithError.ERROR_IO_EXCEPTION.equalsIgnoreCase(r.getExceptionType())) {
                return true;
            }
        }
        return false;
    }



}
