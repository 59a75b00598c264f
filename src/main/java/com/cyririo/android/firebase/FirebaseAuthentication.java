package com.cyririo.android.firebase;

import android.content.Context;
import android.text.TextUtils;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.retrofitservices.UserServiceRetrofit;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps the Firebase token fresh: a token lives an hour, so once the last one is older than that
 * a new one is asked from the server and stored.
 */
public class FirebaseAuthentication {

    private static final String TAG = FirebaseAuthentication.class.getName();
    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000;
    /** The token type the sign-in asks for (FirebaseAuthType). */
    private static final int FIREBASE_AUTH_TYPE = 1;

    private static long lastAuthenticationTime;
    private static boolean authenticating;

    public static synchronized void checkLastTimestampAndReAuthenticate() {
        if (authenticating || System.currentTimeMillis() - lastAuthenticationTime < TOKEN_LIFETIME_MS) {
            return;
        }
        authenticating = true;
        final Context context = CyriRioApplication.getInstance().getApplicationContext();
        UserServiceRetrofit.getInstance().getApi().getNewFirebaseToken(PreferencesHelper.getToken(context), FIREBASE_AUTH_TYPE)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        synchronized (FirebaseAuthentication.class) {
                            authenticating = false;
                            if (response.isSuccessful() && !TextUtils.isEmpty(response.body())) {
                                PreferencesHelper.setFireBaseToken(context, response.body());
                                lastAuthenticationTime = System.currentTimeMillis();
                                Log.d(TAG, "Firebase token renewed");
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        synchronized (FirebaseAuthentication.class) {
                            authenticating = false;
                        }
                        CyririoErrorHelper.logException("Firebase re-authentication failed", t);
                    }
                });
    }
}
