package com.cyririo.android.observation.dataaccess;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * On failure, enqueues a clone of the call again, waiting twice as long before each new attempt.
 */
public abstract class CallbackWithRetry<T> implements Callback<T> {
    private static final String TAG = CallbackWithRetry.class.getSimpleName();
    private static final int TOTAL_RETRIES = 4;
    private final Call<T> call;
    private int retryCount = 0;
    private long retryDelayMillis = 1000; // Initial delay

    public CallbackWithRetry(Call<T> call) {
        this.call = call;
    }

    /**
     * This is not Retrofit's two-argument onFailure, so subclasses must call it themselves.
     * @return true when a retry is scheduled, false when the retries are used up and the failure
     * is final.
     */
    public boolean onFailure(Throwable t) {
        Log.e(TAG, String.valueOf(t.getLocalizedMessage()));
        // The post-increment allows four retries, for counts 0 to 3, with delays of 1, 2, 4 and 8
        // seconds. The wait is posted, not slept, as Retrofit calls back on the main thread.
        if (retryCount++ < TOTAL_RETRIES) {
            Log.d(TAG, "Retrying... (" + retryCount + " out of " + TOTAL_RETRIES + ")");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    retry();
                }
            }, retryDelayMillis);
            retryDelayMillis *= 2; // Increase delay exponentially
            return true;
        }
        return false;
    }

    private void retry() {
        // A call runs only once, so a clone is sent. It reuses this callback, keeping the count
        // and the delay.
        call.clone().enqueue(this);
    }
}
