/*
 * Maps failed Retrofit responses to app behavior. handleHttpsErrors rejects a null response, reads
 * the error body as a string and passes the status code to handleHTTPStatusErrors. That method
 * turns a 401 into handleUnauthorizedResult and only logs every other code.
 * handleUnauthorizedResult may broadcast a session-expired notification built from the stored
 * token.
 */
package com.cyririo.android.retrofitservices;

import android.content.Context;
import android.util.Log;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.notificationservice.CyririoNotificationIntent;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.util.PreferencesHelper;

import java.io.IOException;

import org.json.JSONException;

import retrofit2.Response;

public class ErrorHandling {
    final private static String TAG = ErrorHandling.class.getCanonicalName();

    public static final int BAD_REQUEST = 400;
    public static final int UNAUTHORIZED = 401;
    public static final int FORBIDDEN = 403;
    public static final int NOT_FOUND = 404;
    public static final int CONFLICT_409 = 409;
    public static final int INTERNAL_SERVER_ERROR = 500;
    public static final int SERVICE_UNAVAILABLE = 503;



    /**
     * Only UNAUTHORIZED has its own branch. Every other code, including 400, 403 and 500, is
     * logged with the error body text and nothing else happens.
     */
    private static <T> void handleHTTPStatusErrors(Context context, int code, String msg) {
        Log.e(TAG, "error code is " + code);
        switch (code) {
            case UNAUTHORIZED:
                handleUnauthorizedResult(context);
                break;
            default:
                Log.e(TAG, "Something went wrong " + code + " " + msg);
                CyririoErrorHelper.logMessage("Invalid error code " + msg);
                break;
        }

    }

    public static void handleUnauthorizedResult(Context context) {
        // The notification is broadcast only when isTokenExpired() returns false. When it returns
        // true, the method does nothing.
        if (!GlobalUserService.getInstance().isTokenExpired()) {
            /* session expired: broadcast a session-expired notification */
            try {
                String msgContent = context.getString(R.string.session_expired);
                ActivityNotification notification = ActivityNotification.createSessionExpiredNotification(PreferencesHelper.getToken(context), msgContent, false);
                CyririoNotificationIntent notifIntent = new CyririoNotificationIntent(notification.jsonData.toString());
                // An ordered broadcast is delivered to receivers one at a time in priority order,
                // and a receiver can stop it from going further. A JSON failure while building the
                // notification is only logged.
                context.sendOrderedBroadcast(notifIntent, null);
            } catch (JSONException e) {
                CyririoErrorHelper.logException(e);
            }
        }
    }

    public static <T> void handleHttpsErrors(Context context, Response<T> response) {

        if (response == null) {
            CyririoErrorHelper.logMessage("The response is null");
            return;
        }

        try {
            // errorBody().string() reads the whole body and can be read only once. An I/O failure
            // while reading is logged and the status handling is skipped.
            handleHTTPStatusErrors(context, response.code(), response.errorBody().string());
        } catch (IOException e) {
            CyririoErrorHelper.logException(e.getMessage(), e);
        }
    }
}
