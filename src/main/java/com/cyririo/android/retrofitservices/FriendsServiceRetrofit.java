/*
 * Holds a single eager instance that builds, and caches until resetApi, a Retrofit proxy for the
 * contacts and friends endpoints. Every endpoint takes the auth token as a path segment. The two
 * GET methods page their results with page, pagecount and readpageinfo, and the POST and DELETE
 * methods change a friendship. Callers get the proxy through getApi and enqueue or execute the
 * returned Call objects themselves, so no caching or error handling happens in this class.
 */
package com.cyririo.android.retrofitservices;

import android.content.Context;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.friends.model.FriendRequest;
import com.cyririo.android.friends.model.PendingFriend;
import com.cyririo.android.retrofitservices.model.PaginationResponseUpperCase;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.Log;

import retrofit2.Call;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class FriendsServiceRetrofit {
    private static final String TAG = FriendsServiceRetrofit.class.getCanonicalName();
    private final Context context;

    /**
     * Created when the class is initialized, so CyriRioApplication.getInstance() must already
     * return the application by then.
     */
    private static final FriendsServiceRetrofit instance = new FriendsServiceRetrofit();

    private FriendsApi api;


    /**
     * These paths have no leading "/", so Retrofit appends them to the path of the base URL. The
     * "/"-prefixed paths in the other services resolve from the host root instead.
     */
    public interface FriendsApi {

        @GET("MessageService/contacts/{token}/friends")
        Call<PaginationResponseUpperCase<UserContact>> getFriends(@Path("token") String token,
                                                                  @Query("page") int page,
                                                                  @Query("pagecount") int pagecount,
                                                                  @Query("readpageinfo") boolean readPageInfo);

        @GET("MessageService/contacts/{token}/pendingfriends")
        Call<PaginationResponseUpperCase<PendingFriend>> getPendingFriendsRequests(@Path("token") String token,
                                                                                   @Query("page") int page,
                                                                                   @Query("pagecount") int pagecount,
                                                                                   @Query("readpageinfo") boolean readPageInfo);

        /**
         * Gson serializes the FriendRequest object into the JSON request body.
         */
        @POST("MessageService/contacts/{token}/u")
        Call<AsyncRequestResponse> handleFriendRequest(@Path("token") String authorizationToken,
                                                       @Body FriendRequest friendRequest);

        @POST("MessageService/contacts/{token}/a?userId")
        Call<ServiceResult> sendFriendRequest(@Path("token") String token,
                                              @Query("userId") int userId);

        /**
         * The userId to remove is sent as a query parameter, because this DELETE has no body.
         */
        @DELETE("MessageService/contacts/{token}/d")
        Call<ServiceResult> deleteFriend(@Path("token") String token,
                                         @Query("userId") int userId);

    }

    private FriendsServiceRetrofit() {
        this.context = CyriRioApplication.getInstance().getApplicationContext();
    }

    public static FriendsServiceRetrofit getInstance() {
        return instance;
    }

    public void resetApi() {
        Log.d(TAG, "resetApi");
        api = null;
    }

    public FriendsApi getApi() {
        if (api == null) {
            api = new RestManager(context)
                    .createRetrofitService(FriendsApi.class,
                            GsonConverterFactory.create());
        }
        return api;
    }
}
