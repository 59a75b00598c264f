/*
 * Lazily builds and caches the Retrofit proxy for user endpoints: restricted airports, token
 * generation, airport arrival or departure, and sending a notification to another user. The single
 * instance is created when the class loads, and resetApi drops the cached proxy so that getApi
 * rebuilds it with the current server URL. Requests carry only the location and address headers
 * that RestManager adds.
 */
package com.cyririo.android.retrofitservices;

import android.content.Context;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.notificationservice.NotificationRequestData;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.util.Log;
import okhttp3.ResponseBody;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class UserServiceRetrofit {
    private static final String TAG = UserServiceRetrofit.class.getName();

    private final Context context;
    private UserServiceApi api;

    /**
     * Created eagerly at class load, so the CyriRioApplication instance must exist before this
     * class is first used.
     */
    private static final UserServiceRetrofit instance = new UserServiceRetrofit();
    private static final String USER_SERVICE = "/UserService/";
    /**
     * Values for the changeLocationType query of userChangeAirportLocation: 0 for arriving at an
     * airport, 1 for leaving it.
     */
    public static final int CHANGE_LOCATION_TYPE_ARRIVE = 0;
    public static final int CHANGE_LOCATION_TYPE_LEAVE = 1;
    
    private UserServiceRetrofit() {
        this.context = CyriRioApplication.getInstance().getApplicationContext();
    }

    public static UserServiceRetrofit getInstance() {
        return instance;
    }

    public void resetApi() {
        Log.d(TAG, "resetApi");
        this.api = null;
    }

    public UserServiceApi getApi() {
        if (this.api == null) {
            RestManager restManager = new RestManager(this.context);
            this.api = restManager.createRetrofitService(UserServiceApi.class, GsonConverterFactory.create());
        }
        return this.api;
    }

    public interface UserServiceApi {
        /**
         * The leading slash makes Retrofit resolve the path from the host root and ignore any path
         * in the base URL: a base path of /api/ still yields
         * /UserService/restrictedAirports/{token}.
         */
        @GET(USER_SERVICE + "restrictedAirports/{token}")
        Call<ArrayList<Airport>> loadRestrictedAirports(@Path("token") String token);

        /**
         * The Gson converter expects the response body to be a JSON string value, which it parses
         * into the returned String.
         */
        @POST(USER_SERVICE + "generateFirebaseToken/{token}")
        Call<String> getNewFirebaseToken(@Path("token") String token, @Query("type") int type);

        /**
         * Returns the raw ResponseBody, so no JSON parsing happens and the caller must read and
         * close the body.
         */
        @POST(USER_SERVICE + "userchangeairportlocation/{token}")
        Call<ResponseBody> userChangeAirportLocation(@Path("token") String token, @Query("airportLocationId") long airportLocationId, @Query("changeLocationType") int changeLocationType);

        @POST(USER_SERVICE + "sendusernotification/{token}")
        Call<ServiceResult> sendCallNotification(@Path("token") String token, @Body NotificationRequestData notificationRequestData);

    }
}
