/*
 * Lazily builds and caches the Retrofit proxy for the team membership endpoints: reading a team,
 * listing candidates, adding and removing members. Unlike the other wrappers, it converts JSON
 * with a Gson instance made by UtilBuilderConverter's builder, so custom type handling applies to
 * both responses and request bodies. A shared instance comes from a holder class, and resetApi
 * clears the cached proxy so the next getApi call rebuilds it.
 */
package com.cyririo.android.retrofitservices;

import android.content.Context;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.lead.manageteam.model.AddTeammateServerResult;
import com.cyririo.android.lead.manageteam.model.TeamMember;
import com.cyririo.android.lead.manageteam.model.TeamMemberRequest;
import com.cyririo.android.retrofitservices.model.PaginationResponse;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.server.UtilBuilderConverter;
import com.cyririo.android.util.Log;

import java.util.List;

import retrofit2.Call;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class TeamServiceRetrofit {

    private static final String TAG = TeamServiceRetrofit.class.getName();
    private Context context;
    private TeamServiceApi api;

    /**
     * The constructor is public, so callers may create separate instances with their own context
     * and cache, apart from the shared one.
     */
    public TeamServiceRetrofit(Context context) {
        this.context = context;
    }

    public void resetApi() {
        Log.d(TAG, "resetApi");
        this.api = null;
    }

    public TeamServiceApi getApi() {
        if (this.api == null) {
            RestManager restManager = new RestManager(this.context);
            // Every call through this proxy, including the TeamMemberRequest bodies, is serialized
            // and parsed with this configured Gson rather than with default settings.
            this.api = restManager.createRetrofitService(TeamServiceApi.class, GsonConverterFactory.create(UtilBuilderConverter.getBuilder().create()));
        }
        return this.api;
    }

    public static final TeamServiceRetrofit getInstance() {
        return TeamServiceRetrofitWrapper.INSTANCE;
    }

    public static final class TeamServiceRetrofitWrapper {
        /**
         * The holder is initialized on the first getInstance call. It passes the application
         * object itself as the context, not getApplicationContext.
         */
        public static TeamServiceRetrofit INSTANCE = new TeamServiceRetrofit(CyriRioApplication.getInstance());
    }

    public interface TeamServiceApi {
        @GET("TeamService/myteammember/V2/{token}")
        Call<List<TeamMember>> getMyTeamData(@Path("token") String token, @Query("job") int job);

        @GET("TeamService/teammembers/{token}")
        Call<List<TeamMember>> getTeamMembers(@Path("token") String token, @Query("teamId") int teamId, @Query("job") int job);

        /**
         * airport is an Integer so that passing null makes Retrofit omit the query parameter
         * entirely. The paging values are always sent, because they are primitives.
         */
        @GET("TeamService/potentialteammembers/{token}")
        Call<PaginationResponse<TeamMember>> getPotentialTeamMembers(@Path("token") String token, @Query("job") int job, @Query("page") int page, @Query("pageCount") int pageCount, @Query("pageOffset") int pageOffset, @Query("pageInfo") boolean pageInfo, @Query("airport") Integer airport, @Query("searchTerm") String searchTerm);

        @POST("TeamService/removemember/{token}")
        Call<ServiceResult> removeTeamMember(@Path("token") String token, @Query("job") int job, @Body TeamMemberRequest request);

        @POST("TeamService/addmember/{token}")
        Call<AddTeammateServerResult> addTeamMember(@Path("token") String token, @Query("job") int job, @Body TeamMemberRequest request);
    }
}
