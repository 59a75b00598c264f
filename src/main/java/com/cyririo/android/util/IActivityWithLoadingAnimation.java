package com.cyririo.android.util;

/**
 * A screen that shows a loading animation while something is fetched for it.
 *
 * @param <T> what the loading is started with
 */
public interface IActivityWithLoadingAnimation<T> {

    void startLoading(T param);

    /**
     * @param error null when the loading succeeded
     */
    void stopLoading(Throwable error);
}
