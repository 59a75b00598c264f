/*
 * Wraps one lazily created Retrofit instance from ChannelServerRestManager and exposes it as a
 * typed API for the channel service's channel and member endpoints. resetInstance drops the REST
 * manager, this wrapper and ChannelServer's cached channels and members, so the next getInstance
 * builds everything again on a new connection.
 */
package com.cyririo.android.channels.server.channelservice.retrofit;

import com.cyririo.android.channels.model.Channel;
import com.cyririo.android.channels.model.ChannelMember;
import com.cyririo.android.channels.model.server.ChannelRequest;
import com.cyririo.android.channels.server.channelservice.ChannelServer;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class ChannelServerRetrofit {
    private static final String TAG = ChannelServerRetrofit.class.getName();
    private static ChannelServerRetrofit instance;

    private Retrofit builder;

    /**
     * Created on the first call; later calls return the same object until resetInstance sets the
     * field back to null.
     */
    public static ChannelServerRetrofit getInstance() {

        if (instance == null) {
            instance = new ChannelServerRetrofit();
        }

        return instance;
    }

    private ChannelServerRetrofit() {
        this.builder = ChannelServerRestManager.getInstance();
    }

    /**
     * Builds a new proxy on every call; its methods return Call objects that do nothing until the
     * caller executes or enqueues them.
     */
    public IChannelServerApi getChannelServerApi() {
        return builder.create(IChannelServerApi.class);
    }

    public interface IChannelServerApi {
        @GET("/api/v1/user_channels/{id}")
        Call<Channel> getChannelById(@Path("id") String id, @Query("userId") String userId);

        @GET("/api/v1/user_channels")
        Call<ResponseBody> getUserChannels(@Query("userId") String userId);

        @GET("/api/v1/users")
        Call<List<ChannelMember>> getAllChannelMembers();

        /**
         * The caller's id goes into the path, while the type and the member list each travel as a
         * single query string.
         */
        @GET("/api/v1/user_channels/{callerMMId}/by_members")
        Call<List<Channel>> getChannelsByMembers(@Path("callerMMId") String callerMMId, @Query("cyririoType") String cyririoType, @Query("members") String members);

        @POST("/api/v1/user_channels")
        Call<Channel> createDirectMessageChannel(@Body ChannelRequest channelRequest);
    }

    //reset the instance to re initialize the connection
    public static void resetInstance() {
        // The manager is reset before this field is cleared, so the constructor run by the next
        // getInstance takes a new Retrofit instance.
        ChannelServerRestManager.resetInstance();
        instance = null;
        ChannelServer.getInstance().setChannels(null);
        ChannelServer.getInstance().setChannelMembers(null);
    }

}
