/*
 * Builds a proxy for the bulletin endpoints and handles local files for bulletin attachments and
 * signature images. getApi creates the Retrofit proxy on first use with a default Gson converter,
 * and resetApi discards it. downloadAttachment writes bytes the caller has already fetched to a
 * file. getOrCreateSignatureFile returns a fixed path under the app cache directory. The shared
 * instance comes from the nested wrapper class.
 */
package com.cyririo.android.retrofitservices;

import android.content.Context;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.bulletins.model.Bulletin;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.retrofitservices.model.PaginationResponse;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import retrofit2.Call;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class BulletinServiceRetrofit {
    private static final String TAG = BulletinServiceRetrofit.class.getCanonicalName();
    /**
     * Prefix for three of the endpoints; markBulletinAsRead uses a different service path.
     */
    private static final String BULLETIN_SERVICE = "/BulletinService/";
    private Context mContext;

    public static BulletinServiceRetrofit getInstance() {
        return BulletinServiceRetrofit.BulletinServiceWrapper.INSTANCE;
    }

    private BulletinServiceRetrofit.BulletinServiceApi api;

    public void resetApi() {
        Log.d(TAG, "resetApi");
        this.api = null;
    }

    public BulletinServiceRetrofit(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Unlike the other services, this proxy uses a plain Gson converter and passes no header
     * types.
     */
    public BulletinServiceRetrofit.BulletinServiceApi getApi() {
        if (api == null) {
            api = new RestManager(mContext)
                    .createRetrofitService(BulletinServiceApi.class,
                            GsonConverterFactory.create());
        }
        return api;
    }

    /**
     * Writes body to file, creating the parent directories and the file when it is missing. It
     * either returns true or throws, never false. A null body throws with the "fileNotFound" key
     * before touching the disk.
     */
    public boolean downloadAttachment(byte[] body, File file) throws AsyncRequestException {
        if(body == null){
            throw new AsyncRequestException(new ApplicationException("The file was not downloaded", "fileNotFound"));
        }else{
            try {
                if(!file.exists()){
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                // FileOutputStream opens in non-append mode, so any earlier contents of the file
                // are replaced.
                final OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
                try {
                    output.write(body);
                    output.flush();
                } finally {
                    // Closing in finally releases the stream even when the write or flush throws.
                    output.close();
                }

                return true;
            } catch (FileNotFoundException e) {
                throw new AsyncRequestException(new ApplicationException("Couldn't open the file", e));
            } catch (IOException e) {
                throw new AsyncRequestException(new ApplicationException("Couldn't write data to file", e));
            }
        }
    }

    /**
     * Returns cacheDir/Bulletins/signature-<id>.png; for example, id 42 gives signature-42.png. A
     * missing file is created empty, and an existing file is returned untouched.
     */
    public File getOrCreateSignatureFile(int signatureId) throws IOException {
        final File cacheDirectory = BitmapCache.getAppCacheDirectory(CyriRioApplication.getInstance().getApplicationContext());
        final File folderBulletins = new File(
                cacheDirectory,
                "Bulletins");
        // mkdir creates only this last level, so it relies on the cache directory already
        // existing.
        if(!folderBulletins.exists()) folderBulletins.mkdir();

        final File retVal = new File(folderBulletins, "signature-"+signatureId+".png");
        if(!retVal.exists()){
            retVal.createNewFile();
        }
        return retVal;
    }

    public interface BulletinServiceApi {

        @GET(BULLETIN_SERVICE + "bulletins/{token}/{bulletinId}")
        Call<Bulletin> getBulletin(
                @Path(value = "token") String token,
                @Path(value = "bulletinId") int bulletinId);

        @POST(BULLETIN_SERVICE + "bulletins/{token}/ustatus")
        Call<ServiceResult> updateBulletinViewStatus(
                @Path(value = "token") String token,
                @Query(value = "bulletinId") int bulletinId,
                @Query(value = "viewStatus") int status);

        /**
         * page and pageCount control paging; Retrofit leaves out a null text, so a null search
         * sends no text filter.
         */
        @GET(BULLETIN_SERVICE + "bulletins/ownedreceived/{token}")
        Call<PaginationResponse<Bulletin>> getBulletins(
                @Path(value = "token") String token,
                @Query(value = "page") int page,
                @Query(value = "pageCount") int pageCount,
                @Query(value = "info") boolean info,
                @Query(value = "text") String search);

        /**
         * No leading slash, so Retrofit resolves this path relative to the base URL's path instead
         * of the host root.
         */
        @POST("MessageService/messages/{token}/read")
        Call<ServiceResult> markBulletinAsRead(
                @Path(value = "token") String token,
                @Query(value = "messageId") int messageId);
    }

    public static final class BulletinServiceWrapper {
        /**
         * Created with the application object as Context when the wrapper class is first
         * initialized.
         */
        public static BulletinServiceRetrofit INSTANCE = new BulletinServiceRetrofit(CyriRioApplication.getInstance());
    }
}
