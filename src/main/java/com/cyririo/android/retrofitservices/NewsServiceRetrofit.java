/*
 * Exposes the news feed endpoints for posts, likes, comments and voter lists through a Retrofit
 * proxy that is built on first getApi call and cached in a process-wide instance. The proxy is
 * created by RestManager with the shared Gson converter. resetApi drops the cached proxy so the
 * next getApi builds a new one. Every endpoint takes the session token as a path segment.
 */
package com.cyririo.android.retrofitservices;

import android.content.Context;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.newsfeed.model.Comment;
import com.cyririo.android.newsfeed.model.CreatedNewsPost;
import com.cyririo.android.newsfeed.model.NewsPostRedesign;
import com.cyririo.android.retrofitservices.model.PaginationResponse;
import com.cyririo.android.retrofitservices.model.PaginationResponseUpperCase;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.server.UtilBuilderConverter;
import com.cyririo.android.util.Log;

import java.util.List;

import retrofit2.Call;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class NewsServiceRetrofit
{
    public NewsServiceRetrofit(Context context)
    {
        this.context = context;
    }

    /**
     * Cached proxy. It is null until the first getApi call and again after resetApi.
     */
    private NewsfeedServicesApi api;

    private static final String TAG = NewsServiceRetrofit.class.getName();

    private Context context;

    public void resetApi()
    {
        Log.d(TAG,"resetApi");
        api = null;
    }

    /**
     * Builds the proxy only when none is cached; later calls return the same object until resetApi
     * runs.
     */
    public NewsfeedServicesApi getApi()
    {
        if (api == null)
            api = new RestManager(context).createRetrofitService(NewsfeedServicesApi.class,
                    GsonConverterFactory.create(UtilBuilderConverter.getBuilder().create()));
        return api;
    }

    public static final NewsServiceRetrofit getInstance()
    {
        return NewsfeedServicesWrapper.INSTANCE;
    }

    /**
     * Holder class: INSTANCE is created on first access, with the application object as its
     * context.
     */
    public static final class NewsfeedServicesWrapper
    {
        public static NewsServiceRetrofit INSTANCE = new NewsServiceRetrofit(CyriRioApplication.getInstance());
    }

    /**
     * Every path starts from NEWS_SERVICE, a prefix with no leading slash, so Retrofit resolves
     * these paths under the base URL's path instead of replacing it.
     */
    public interface NewsfeedServicesApi
    {
        String NEWS_SERVICE = "NewsService/";

        @GET(NEWS_SERVICE + "news/v2/{token}")
        Call<PaginationResponse<NewsPostRedesign>> getNewsList(@Path("token") String token, @Query("page") int page, @Query("count") int count );

        @POST(NEWS_SERVICE + "news/a/v2/{token}")
        Call<ServiceResult> addNewsPost(@Path("token") String token, @Body CreatedNewsPost createdNewsPost );

        @POST(NEWS_SERVICE + "news/like/{token}")
        Call<ServiceResult> likeNewsPost(@Path("token") String token, @Query("newsfeed") int newsfeed, @Query("like") boolean like );

        /**
         * Delete requests carry the target id as a query parameter rather than as a path segment.
         */
        @DELETE(NEWS_SERVICE + "news/d/{token}")
        Call<ServiceResult> deleteNewsPost(@Path("token") String token, @Query("newsfeed") int newsfeed );

        /**
         * Comments come back as PaginationResponseUpperCase rather than PaginationResponse.
         * newerthan is sent as a string, and a null value is left out of the query.
         */
        @GET(NEWS_SERVICE + "news/comments/{token}")
        Call<PaginationResponseUpperCase<Comment>> getCommentsList(@Path("token") String token, @Query("newsfeed") int newsfeed,
                                                                   @Query("page") int page, @Query("count") int count,
                                                                   @Query("pageInfo") boolean pageInfo, @Query("newerthan") String newerthan);


        @POST(NEWS_SERVICE + "news/comments/a/{token}")
        Call<ServiceResult> addComment(@Path("token") String token, @Body Comment comment );

        @DELETE(NEWS_SERVICE + "news/comments/d/{token}")
        Call<ServiceResult> deleteComment(@Path("token") String token, @Query("comment") int comment );

        @GET(NEWS_SERVICE + "news/voters/detailed/{token}")
        Call<List<UserContact>> getVotersDetailed(@Path("token") String token, @Query("newsfeed") int newsfeed );
    }
}
