/*
 * Lazily builds and caches the Retrofit proxy for file transfer endpoints: bulletin attachment
 * download and signature upload, temporary photo upload, and outcome photo upload and deletion. A
 * shared instance comes from a holder class, and resetApi clears the cached proxy so the next
 * getApi call rebuilds it with the current server URL. Uploads take a prebuilt RequestBody, which
 * Retrofit sends as given rather than through Gson.
 */
package com.cyririo.android.retrofitservices;

import android.content.Context;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.model.AuditOutputSimple;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.util.Log;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

 public class UtilServiceRetrofit {
    private static final String TAG = UtilServiceRetrofit.class.getName();
    private UtilServiceApi api;
    private final Context mContext;

    /**
     * The leading slash makes Retrofit resolve these paths from the host root, ignoring any path
     * in the base URL: a base path of /api/ yields /UtilService/bulletins/attachment/{token}.
     */
    private static final String UTIL_SERVICE = "/UtilService/";

    public UtilServiceRetrofit(Context context) {
        mContext = context;
    }

    public static UtilServiceRetrofit getInstance() {
        return UtilServiceWrapper.INSTANCE;
    }

    public void resetApi() {
        Log.d(TAG, "resetApi");
        this.api = null;
    }

    public UtilServiceApi getApi() {
        if (api == null) {
            RestManager restManager = new RestManager(mContext);
            this.api = restManager.createRetrofitService(UtilServiceApi.class, GsonConverterFactory.create());
        }
        return this.api;
    }

    public interface UtilServiceApi {
        final String TOKEN = "token";
        final String TOKEN_IN_PATH = "{" + TOKEN + "}";

        /**
         * Returns the raw ResponseBody so the attachment bytes are not parsed. The caller must
         * read and close it.
         */
        @GET(UTIL_SERVICE + "bulletins/attachment/{token}")
        Call<ResponseBody> downloadBulletinAttachment(@Path(TOKEN) String token, @Query("bulletinid") int bulletinId, @Query("attachmentid") int attachmentId);

        @POST(UTIL_SERVICE + "UploadSignatureBulletin/{token}")
        Call<ServiceResult> uploadBulletinSignature(@Path(TOKEN) String token, @Query("bulletinid") int bulletinId, @Body RequestBody body);

        /**
         * The photo body is sent as given. checkForResize is passed to the server as a query flag,
         * and the reply is parsed as a JSON string.
         */
        @POST(UTIL_SERVICE + "UploadImageToS3TempRepository/{token}")
        Call<String> uploadPhotoToS3(@Path(TOKEN) String token, @Body RequestBody body, @Query("checkForResize") boolean checkForResize);

        @POST(UTIL_SERVICE + "uploadoutcomephoto/v2/{token}")
        Call<ServiceResult> uploadOutcomePhoto(@Path(TOKEN) String token, @Query("auditOutputId") int auditOutputId, @Query("PhotoName") String photoName, @Body RequestBody file);

        @POST(UTIL_SERVICE + "deleteoutcomephoto/{token}")
        Call<ServiceResult> deleteOutcomePhoto(@Path(TOKEN) String token, @Body AuditOutputSimple outputSimple);
    }

    public static final class UtilServiceWrapper {
        /**
         * The holder is initialized on the first getInstance call. It passes the application
         * object itself as the context.
         */
        public static UtilServiceRetrofit INSTANCE = new UtilServiceRetrofit(CyriRioApplication.getInstance());
    }
}
