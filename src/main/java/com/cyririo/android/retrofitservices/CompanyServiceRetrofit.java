/*
 * Wraps the company REST endpoints and the local ORMLite store that caches their results. getApi
 * lazily builds one Retrofit proxy and keeps it until resetApi clears it. The load methods check
 * connectivity where they do so, enqueue an asynchronous call and, when the response is 2xx, pass
 * the body to a save method. The save and read methods each take an OpenHelperManager helper and
 * release it in a finally block. OpenHelperManager counts references, so every getHelper must be
 * paired with exactly one releaseHelper. Callers start a load and later read the cached rows
 * through the FromDB methods; these methods return no network results themselves.
 */
package com.cyririo.android.retrofitservices;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.cache.model.JobDetails;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.observation.model.database.Company;
import com.cyririo.android.offline.OfflineDatabaseHelper;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.server.UtilBuilderConverter;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class CompanyServiceRetrofit {
    protected static final String TAG = CompanyServiceRetrofit.class.getCanonicalName();
    private Context mContext;
    /**
     * Cached Retrofit proxy. It stays null until the first getApi call and becomes null again
     * after resetApi.
     */
    private CompanyServiceApi api;

    public CompanyServiceRetrofit(Context context) {
        mContext = context;
    }



    /**
     * Holder class for the shared instance. The JVM initializes INSTANCE once, when this class is
     * first used, which is the first getInstance call. The instance is bound to the application
     * context rather than to an Activity.
     */
    public static final class AuditServiceWrapper {
        public static CompanyServiceRetrofit INSTANCE = new CompanyServiceRetrofit(CyriRioApplication.getInstance());
    }


    /**
     * Every endpoint puts the auth token in the URL path. Because each path starts with "/",
     * Retrofit resolves it from the host root and drops any path segment of the base URL.
     */
    public interface CompanyServiceApi {
        @GET("/CompanyService/companyjobs/active/{token}")
        Call<ArrayList<JobDetails>> loadJobDetailsList(@Path("token") String token);

        @GET("/CompanyService/companies/{token}/servicedAirlines")
        Call<ArrayList<Airline>> loadAirlines(@Path("token") String token);

        @GET("/CompanyService/companies/{token}/servicingcompanies")
        Call<List<Company>> loadServicingCompanies(@Path("token") String token);
    }

    public static CompanyServiceRetrofit getInstance() {
        return AuditServiceWrapper.INSTANCE;
    }

    /**
     * Only drops the cached proxy. The next getApi call rebuilds it from the current RestManager
     * and converter settings; calls already enqueued keep using the old proxy.
     */
    public void resetApi() {
        Log.d(TAG, "resetApi");
        api = null;
    }

    public CompanyServiceApi getApi() {
        if (api == null) {
            // Builds the service with a Gson converter from the shared UtilBuilderConverter
            // builder and with the ACCEPT_HEADER and CONTENT_TYPE header types. The result is
            // cached, so this runs only while api is null.
            api = new RestManager(mContext).
                    createRetrofitService(CompanyServiceApi.class,
                            GsonConverterFactory.create(UtilBuilderConverter.getBuilder().create()), HeaderTypes.ACCEPT_HEADER, HeaderTypes.CONTENT_TYPE);

        }
        return api;
    }

    /**
     * Each item is written with its own createOrUpdate, which inserts a new row or updates the row
     * with the same id. A failing item is logged and the loop continues, so a bad record does not
     * stop the rest. An empty list writes nothing but still takes and releases the helper.
     */
    public void saveJobDetailsList(ArrayList<JobDetails> jobDetailsArrayList) {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            for (int i = 0; i < jobDetailsArrayList.size(); i++) {
                try {
                    databaseHelper.getDao(JobDetails.class).createOrUpdate(jobDetailsArrayList.get(i));
                } catch (SQLException sqle) {
                    CyririoErrorHelper.logException(TAG, "Exception saving job details object: " + jobDetailsArrayList.get(i).toString(), sqle);
                }
            }
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    public ArrayList<JobDetails> getJobDetailsFromDb() {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            // Returns every cached row, or an empty list when the table is empty. It returns null
            // only when the query throws, so callers must handle both cases.
            return (ArrayList<JobDetails>) databaseHelper.getDao(JobDetails.class).queryForAll();

        } catch (SQLException e) {
            CyririoErrorHelper.logException("Get job details list failed ", e);
            return null;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Fire-and-forget: the method returns before the response arrives and reports nothing to the
     * caller. The results become visible only through getAllServicingCompaniesFromDB after the
     * callback has saved them.
     */
    public void getServicingCompaniesFromServer() {
        Log.d(TAG, "getServicingCompaniesFromServer: ");
        CompanyServiceRetrofit.getInstance().getApi()
                .loadServicingCompanies(PreferencesHelper.getToken(CyriRioApplication.getInstance()))
                .enqueue(new Callback<List<Company>>() {
                    @Override
                    public void onResponse(Call<List<Company>> call, Response<List<Company>> response) {
                        if (response.isSuccessful()) {
                            // An empty 2xx body is skipped. The save method only inserts anyway,
                            // so no stored company is ever removed here.
                            if(response.body().size() > 0){
                                saveServicingCompaniesToDB(response.body());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Company>> call, Throwable t) {
                        CyririoErrorHelper.logException("Error getting list of servicing companies", t);
                    }
                });
    }

    /**
     * createIfNotExists inserts only companies whose id is not already stored, so an existing row
     * keeps its stored values even if the server sends new ones.
     */
    private void saveServicingCompaniesToDB(final List<Company> companies) {
        Log.d(TAG, "saveServicingCompaniesToDB: ");
        try {
            OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
            final Dao<Company, Integer> companyDao = databaseHelper.getCompanyDao();
            // callBatchTasks runs the inserts as one batch. The inner catch keeps one failed
            // insert from aborting the remaining companies.
            companyDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (Company company : companies) {
                        try {
                            companyDao.createIfNotExists(company);
                        } catch (SQLException sqle) {
                            CyririoErrorHelper.logException(TAG, "Exception saving Company: " + company, sqle);
                        }
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            CyririoErrorHelper.logException(TAG, "Exception saving Company: ", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /**
     * Returns the cached companies sorted by name. On a SQLException it logs the error and returns
     * an empty list instead of null.
     */
    public List<Company> getAllServicingCompaniesFromDB() {
        Log.d(TAG, "getAllServicingCompaniesFromDB: ");
        List<Company> foundCompanies = new ArrayList<>();
        try {
            OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
            final Dao<Company, Integer> companyDao = databaseHelper.getCompanyDao();
            foundCompanies = companyDao.queryForAll();
            Collections.sort(foundCompanies, new Comparator<Company>() {
                @Override
                public int compare(Company lhs, Company rhs) {
                    // String.compareTo is case-sensitive and compares UTF-16 code units, so "Zulu"
                    // (Z = 90) sorts before "alpha" (a = 97).
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
        } catch (SQLException e) {
            CyririoErrorHelper.logException("getAllServicingCompaniesFromDB ", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return foundCompanies;
    }

    /**
     * Builds WHERE id IN (ids) on the "id" column, so that column name must match the Company
     * table. Companies are returned in database order, unsorted, and an empty list is returned on
     * a SQLException.
     */
    public List<Company> getAllServicingCompaniesByIdsFromDB(List<Integer> ids) {
        Log.d(TAG, "getAllServicingCompaniesByIdsFromDB: ");
        List<Company> foundCompanies = new ArrayList<>();
        try {
            OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
            final Dao<Company, Integer> companyDao = databaseHelper.getCompanyDao();
            QueryBuilder<Company, Integer> companyQb = companyDao.queryBuilder();
            Where<Company, Integer> companyWhere = companyQb.where();
            companyWhere.in("id", ids);
            PreparedQuery<Company> companyPreparedQuery = companyQb.prepare();
            foundCompanies = companyDao.query(companyPreparedQuery);
        } catch (SQLException e) {
            CyririoErrorHelper.logException("getAllServicingCompaniesByIdsFromDB ", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return foundCompanies;
    }

    public void loadJobDetails() {
        // Returns before any request is made when the device reports no connection; nothing is
        // queued for a retry later.
        if (!CheckNetworkConnectivity.checkNow(CyriRioApplication.getInstance())) {
            CyririoErrorHelper.logMessage("No wireless connection");
            return;
        }

        CompanyServiceRetrofit.getInstance().getApi()
                .loadJobDetailsList(PreferencesHelper.getToken(CyriRioApplication.getInstance()))
                .enqueue(new Callback<ArrayList<JobDetails>>() {
                    @Override
                    public void onResponse(Call<ArrayList<JobDetails>> call, Response<ArrayList<JobDetails>> response) {
                        if (response.isSuccessful()) {
                            // For a 2xx response the body is the parsed job list, and
                            // saveJobDetailsList upserts it.
                            saveJobDetailsList(response.body());
                        } else {
                            // For non-2xx responses ErrorHandling reads the error body; a 401 may
                            // broadcast a session-expired notification.
                            ErrorHandling.handleHttpsErrors(CyriRioApplication.getInstance(), response);
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<JobDetails>> call, Throwable t) {
                        CyririoErrorHelper.logException("Load AppearanceSetting failed ?network error", t);
                    }
                });

    }
}
