/*
 * Keeps one photo timestamp per category in private SharedPreferences and asks the server which
 * categories changed since those times. Callers save times with setPhotoCategoryTimestamp, read
 * them back with getPhotoCategoryTimestamp to build the CategoryTimestamp list, and post that list
 * through getClientCachedExpiredPhotos. The proxy's Gson uses UPPER_CAMEL_CASE field naming, so
 * Java fields map to JSON keys with a capitalized first letter, and the proxy is built with the
 * UPDATE_SESSION_HEADER_FALSE header type.
 */
package com.cyririo.android.retrofitservices;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.cache.model.CategoryTimestamp;
import com.cyririo.android.cache.model.PhotoResourceType;
import com.cyririo.android.cache.model.UpdatedCategory;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class CachingServiceRetrofit {
    private static final String TAG = CachingServiceRetrofit.class.getCanonicalName();
    /**
     * Cached proxy, created by getApi and cleared by resetApi.
     */
    private CachingServiceRetrofit.CachingServiceApi api;
    private Context mContext;

    public void resetApi(){
        Log.d(TAG, "resetApi");
        this.api = null;
    }
    public CachingServiceRetrofit.CachingServiceApi getApi() {
        if (api == null) {
            api = new RestManager(mContext)
                    .createRetrofitService(CachingServiceApi.class,
                            GsonConverterFactory.create(
                                    new GsonBuilder()
                                            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                                            .create()),HeaderTypes.UPDATE_SESSION_HEADER_FALSE);
        }
        return api;
    }
    private static final String PHOTO_TIMESTAMPS = "PHOTO_TIMESTAMPS";

    /**
     * Opened in the constructor from the PHOTO_TIMESTAMPS file, with one long entry per category
     * name.
     */
    private SharedPreferences preferences;

    /**
     * Private, so the only instance is the one the wrapper creates.
     */
    private CachingServiceRetrofit (Context appContext) {
        this.mContext = appContext;
        this.preferences = this.mContext.getSharedPreferences(PHOTO_TIMESTAMPS, Context.MODE_PRIVATE);
    }

    public static final CachingServiceRetrofit getInstance() {
        return CachingServiceWrapper.INSTANCE;
    }

    /**
     * The key is the category's toString() value; commit writes synchronously before returning.
     */
    public void setPhotoCategoryTimestamp(PhotoResourceType category, long timestamp) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(category.toString(),timestamp);
        editor.commit();
    }

    public long getPhotoCategoryTimestamp(PhotoResourceType category) {
        // An unset category falls back to a fixed instant built with the deprecated Date
        // constructor, so a value is always returned.
        return preferences.getLong(category.toString(), new Date(111, 1, 1).getTime());
    }

    /**
     * execute() runs the request synchronously and blocks the calling thread. It uses the
     * singleton's proxy, returns the parsed body on success, and throws on any failure.
     */
    public List<UpdatedCategory> getClientCachedExpiredPhotos(String token, ArrayList<CategoryTimestamp> timestampsList) throws ApplicationException, AsyncRequestException {
        Call<List<UpdatedCategory>> call = CachingServiceRetrofit.getInstance().getApi().getCachedExpiredPhotos(token, timestampsList);
        try {
            Response<List<UpdatedCategory>> response = call.execute();
            if (response.isSuccessful()){
                return response.body();
            }
            else{
                // An HTTP error is handled, and an IOException logged, then thrown: an empty list
                // would read as no category changed.
                ErrorHandling.handleHttpsErrors(mContext, response);
                // The exception carries the HTTP status code and message after the error handler
                // has run.
                throw new AsyncRequestException(response.code(), null, null, response.message(), null);
            }
        } catch (IOException e) {
            CyririoErrorHelper.logException("getClientCachedExpiredPhotos", e);
            // Code 0 marks a failure where no HTTP status was received.
            throw new AsyncRequestException(0, null, null, e.getMessage(), null, e);
        }
    }



    public interface CachingServiceApi {

        /**
         * Absolute path under the utility service; the timestamps list is sent as the JSON body.
         */
        @POST("/UtilService/pictureupdates/{token}")
        public Call<List<UpdatedCategory>> getCachedExpiredPhotos(@Path("token") String sessionToken, @Body ArrayList<CategoryTimestamp> timestampsList);
    }




    private static class CachingServiceWrapper {
        /**
         * Uses the application context, so the SharedPreferences lookup does not depend on any
         * screen.
         */
        public static CachingServiceRetrofit INSTANCE = new CachingServiceRetrofit(CyriRioApplication.getInstance().getApplicationContext());
    }
}
