/*
 * Declares the observation API, covering missions, their answers and photos, forms and form
 * versions, and hands out a Retrofit proxy for it from a process-wide instance. The proxy is built
 * on the first getApi call through ObservationServiceRestManager and is kept until resetApi clears
 * it. That manager adds the Accept and Content-Type headers passed here to every request, and
 * appends the token as well.
 */
package com.cyririo.android.retrofitservices;

import android.content.Context;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.observation.controller.request.ObservationMissionRequest;
import com.cyririo.android.observation.model.ObservationForm;
import com.cyririo.android.observation.model.mission.ObservationMission;
import com.cyririo.android.server.UtilBuilderConverter;
import com.cyririo.android.util.Log;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class ObservationServiceRetrofit
{

    public ObservationServiceRetrofit(Context context)
    {
        this.mContext = context;
    }

    /**
     * Cached proxy. It is null until the first getApi call and again after resetApi.
     */
    private ObservationServiceApi api;

    private static String TAG = ObservationServiceRetrofit.class.getName();

    private Context mContext;

    // Factory method for getting the singleton instance of ObservationServiceRetrofit
    public static ObservationServiceRetrofit getInstance()
    {
        return ObservationServiceWrapper.INSTANCE;
    }

    public void resetApi()
    {
        Log.d(TAG,"resetApi");
        api = null;
    }

    /**
     * Each build creates a new ObservationServiceRestManager with this object's context rather
     * than using that class's shared instance, so the base URL is read again whenever the proxy is
     * rebuilt.
     */
    public ObservationServiceApi getApi()
    {
        if (api == null) {
            api = new ObservationServiceRestManager(mContext).createRetrofitService(ObservationServiceApi.class,
                    GsonConverterFactory.create(UtilBuilderConverter.getBuilder().create()),
                    HeaderTypes.ACCEPT_HEADER,
                    HeaderTypes.CONTENT_TYPE
            );
        }
        return api;
    }


    /**
     * No endpoint here takes a token argument, because the client's interceptor appends the token
     * as api_key on every request.
     */
    public interface ObservationServiceApi
    {

        /**
         * The page number and page size go in page and per_page.
         */
        @GET("/api/v1/missions")
        Call <List<ObservationMission>>
        getPerformedMissionsList(@Query("all") boolean all, @Query("page") int pageNumber, @Query("per_page") int count);


        @GET("/api/v1/missions/{missionId}/answers")
        Call <ObservationMission>
        getPerformedMissionAnswers(@Path("missionId") int missionId);


        /**
         * Returns the raw ResponseBody, so callers parse the form version themselves.
         */
        @GET("/api/v1/form_versions/{formVersionID}")
        Call <ResponseBody>
        getObservationFormVersionByID(@Path("formVersionID") int formVersionID);


        @GET("/api/v1/forms")
        Call <List<ObservationForm>> getObservationFormsList();


        @POST("/api/v1/missions")
        Call <ResponseBody> submitObservationMission(@Body ObservationMissionRequest requestBody);

        /**
         * Multipart upload with the image sent as a single part built by the caller.
         */
        @Multipart
        @POST("/api/v1/photos")
        Call <ResponseBody> submitPhoto(@Part MultipartBody.Part image);

        @Multipart
        @POST("/api/v1/missions/{missionId}/answers/{answerId}/photos")
        Call <ResponseBody> submitPhotoForMissionIdAndAnswerId(@Path("missionId") int missionId,
                                                               @Path("answerId") int answerId,
                                                               @Part MultipartBody.Part image);


        @PUT("/api/v1/missions/{missionId}")
        Call<ResponseBody> updateObservationMission(@Path("missionId") int missionId, @Body ObservationMissionRequest requestBody);

        @DELETE("/api/v1/missions/{missionId}")
        Call <ResponseBody> deleteObservationMission(@Path("missionId") int missionId);

    }

    /**
     * Holder class: INSTANCE is created on first access, with the application object as its
     * context.
     */
    public static final class ObservationServiceWrapper
    {
        public static ObservationServiceRetrofit INSTANCE = new ObservationServiceRetrofit(CyriRioApplication.getInstance());
    }
}
