/*
 * Lazily builds and caches the Retrofit proxy for the user search endpoints. The proxy carries the
 * location and address headers that RestManager adds, but no extra header types. The single
 * instance is created when the class loads, and resetApi drops the cached proxy so that getApi
 * rebuilds it with the current server URL.
 */
package com.cyririo.android.retrofitservices;

import android.content.Context;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.CompanyUserContact;
import com.cyririo.android.profile.model.CompanyUserProfile;
import com.cyririo.android.retrofitservices.model.PaginationResponseUpperCase;
import com.cyririo.android.util.Log;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class SearchServiceRetrofit {

    private static final String TAG = SearchServiceRetrofit.class.getName();
    /**
     * Created eagerly when the class loads, so the CyriRioApplication instance must already exist
     * by then.
     */
    private static final SearchServiceRetrofit instance = new SearchServiceRetrofit();

    private final Context context;
    private SearchUsersApi api;

    private SearchServiceRetrofit() {
        this.context = CyriRioApplication.getInstance().getApplicationContext();
    }

    public static SearchServiceRetrofit getInstance() {
        return instance;
    }

    public void resetApi() {
        Log.d(TAG, "resetApi");
        this.api = null;
    }

    /**
     * Builds with Gson's default settings and keeps the result until resetApi sets it back to
     * null.
     */
    public SearchUsersApi getApi() {
        if (this.api == null) {
            RestManager restManager = new RestManager(this.context);
            this.api = restManager.createRetrofitService(SearchUsersApi.class, GsonConverterFactory.create());
        }
        return this.api;
    }

    /**
     * These paths have no leading slash, so Retrofit appends them to the base URL's path: a base
     * path of /api/ gives /api/SearchService/searchallusers/{token}. Retrofit leaves out a query
     * parameter whose argument is null, such as a null term.
     */
    public interface SearchUsersApi {
        @GET("SearchService/searchallusers/{token}")
        Call<PaginationResponseUpperCase<CompanyUserContact>> searchAllUsers(@Path("token") String token, @Query("page") int page, @Query("pageCount") int pageCount, @Query("term") String term, @Query("excludefriends") boolean excludeFriends, @Query("pageInfo") boolean pageInfo);

        @GET("SearchService/usersearch/{token}/talk")
        Call<ArrayList<CompanyUserProfile>> searchTalkUsers(@Path("token") String token, @Query("pagenumber") int pageNumber, @Query("pagesize") int pageSize, @Query("includerestrictionairport") boolean includeRestrictionAirport, @Query("term") String term);
    }
}
