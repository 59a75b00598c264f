/*
 * Wraps the shared Retrofit client in a lazily created singleton and declares the MatterMost REST
 * calls as a Retrofit interface. The singleton takes its Retrofit object from
 * MatterMostRestManager once, in its constructor. resetInstance clears both caches together;
 * clearing only this one would rebuild on the old client. Each getMatterMostApi call asks Retrofit
 * for a new proxy of IMatterMostApi.
 */
package com.cyririo.android.channels.server.mattermost.retrofit;

import android.content.Context;

import com.google.gson.JsonObject;
import com.cyririo.android.channels.model.Channel;
import com.cyririo.android.channels.model.MatterMostUser;
import com.cyririo.android.channels.model.Post;
import com.cyririo.android.channels.model.server.PostResponse;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class MatterMostServerRetrofit {

    private static final String TAG = MatterMostServerRetrofit.class.getName();

    private IMatterMostApi api;
    /**
     * Holds the built Retrofit object taken from MatterMostRestManager, not a builder.
     */
    private Retrofit builder;
    private Context mContext;
    private static MatterMostServerRetrofit instance = null;

    public static MatterMostServerRetrofit getInstance() {
        if (instance == null) {
            instance = new MatterMostServerRetrofit();
        }
        return instance;
    }

    // single ton
    private MatterMostServerRetrofit() {
        this.builder = MatterMostRestManager.getInstance();
    }

    /**
     * Retrofit creates a new proxy on each call; callers may keep and reuse the result.
     */
    public IMatterMostApi getMatterMostApi() {
        return this.builder.create(IMatterMostApi.class);
    }

    public static void resetInstance() {
        MatterMostRestManager.resetInstance();
        instance = null;
    }

    public interface IMatterMostApi {

        @GET("/api/v4/teams/{team_id}/channels/")
        Call<List<Channel>> getChannelsForTeamId(@Path("team_id") String teamId);

        @POST("/api/v4/posts")
        Call<Post> createPost(@Body JsonObject post);

        /**
         * Unlike the other endpoints this path has no leading slash, so Retrofit appends it to any
         * path in the base URL instead of resolving it from the host root.
         */
        @POST("api/v4/channels/members/{user_id}/view")
        Call<ResponseBody> notifyChannelAsViewed(@Path("user_id") String userId, @Body JsonObject channel);

        /**
         * Page and limit go into the query string as text; for example page "0" and limit "50" ask
         * for the first 50 posts of the channel.
         */
        @GET("/api/v4/channels/{channel_id}/posts")
        Call<PostResponse> getPostForChannel(@Path("channel_id") String channelId, @Query("page") String page, @Query("limit") String limit);

        @DELETE("/api/v4/posts/{post_id}")
        Call<ResponseBody> deletePost(@Path("post_id")String postId);

        @POST("/api/v4/channels/{channel_id}/members")
        Call<ResponseBody> addUserToMatterMost(@Path("channel_id") String channelId, @Body JsonObject user);

        @POST("/api/v4/users/login")
        Call<MatterMostUser> login(@Body JsonObject credential);

        @POST("/api/v4/users/logout")
        Call<ResponseBody> logout();
    }

    /**
     * Returns a newly built client, not the one inside the cached Retrofit, though it has the same
     * timeouts and interceptors.
     */
    public OkHttpClient getOkHttpClient(){
        return MatterMostRestManager.getRetrofitOkHttpClient();
    }
}
