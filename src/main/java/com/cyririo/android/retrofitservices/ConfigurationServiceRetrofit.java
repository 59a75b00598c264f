/*
 * Gives access to the configuration REST endpoints and caches the company's appearance settings in
 * the local ORMLite database. A single shared instance lazily builds its Retrofit proxy, and
 * resetApi discards it so the next getApi call rebuilds it. loadAppearanceSettings checks
 * connectivity, enqueues the request, and on a 2xx response upserts the result through
 * saveAppearanceSettings. getAppearanceSettingsFromDb later reads that row back for the current
 * user's company. Every database method takes an OpenHelperManager helper and releases it in
 * finally, keeping the helper's reference count balanced.
 */
package com.cyririo.android.retrofitservices;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.model.SharedAirportLocation;
import com.cyririo.android.cache.model.AppearanceSettings;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.missions.model.AirplaneModelCarrier;
import com.cyririo.android.missions.model.SimpleAirplaneTailNumber;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.observation.model.database.ObservationAirplane;
import com.cyririo.android.offline.OfflineDatabaseHelper;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.server.UtilBuilderConverter;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class ConfigurationServiceRetrofit {
    /**
     * Application context taken from the holder below; it is used for both RestManager and
     * database helper access.
     */
    private final Context mContext;
    private static final String TAG = ConfigurationServiceRetrofit.class.getCanonicalName();
    private ConfigurationServiceApi api;

    public ConfigurationServiceRetrofit(Context context) {
        mContext = context;
    }
    /**
     * The JVM creates INSTANCE once, on the first getInstance call. The public constructor still
     * allows other, separate instances.
     */
    private static final class ConfigurationServiceWrapper {
        public static final ConfigurationServiceRetrofit INSTANCE = new ConfigurationServiceRetrofit(CyriRioApplication.getInstance());
    }

    /**
     * Paths begin with "/", so Retrofit resolves them from the host root. For boxed Integer query
     * parameters Retrofit omits a null value, so variantCode = null sends no variantcode
     * parameter, while int and boolean parameters are always sent.
     */
    public interface ConfigurationServiceApi {

        @GET("/ConfigurationService/company/appearanceSettings/{token}")
        Call<AppearanceSettings> loadAppearanceSettings(@Path("token") String token);

        /**
         * Same path as loadAllSharedLocations; the two differ only in whether locationid is added
         * to the query and in the list type they declare.
         */
        @GET("/ConfigurationService/shareairportlocations/{token}")
        Call<ArrayList<SharedAirportLocation>> loadSharedLocations(@Path("token") String token, @Query("locationid") int locationid,
                                                                   @Query("isautoshare") boolean isAutoShare);

        @GET("/ConfigurationService/shareairportlocations/{token}")
        Call<List<SharedAirportLocation>> loadAllSharedLocations(@Path("token") String token,
                                                               @Query("isautoshare") boolean isAutoShare);

        @GET("/ConfigurationService/airplanetailnumbersforobservation/{token}")
        Call<List<ObservationAirplane>> getAllAirplaneTailForObservation(@Path("token") String token);

        @GET("/ConfigurationService/airline/airplaneTailNumbers/v2/{token}")
        Call<List<SimpleAirplaneTailNumber>> getAirplaneTailNumbers(@Path("token") String token,
                                                                    @Query("airlineid") int airlineId,
                                                                    @Query("airplanemodel") int airplaneModelId,
                                                                    @Query("variantcode") Integer variantCode,
                                                                    @Query("withRegionalCarriers") boolean withCarriers,
                                                                    @Query("regionalCarrier") Integer regionalCarrier);

        /**
         * dateRef is sent as a plain long query value, formatted as a decimal number by Retrofit.
         */
        @GET("/ConfigurationService/airline/airplanemodels/v2/{token}")
        Call<List<AirplaneModelCarrier>> getAirplaneModels(@Path("token") String token,
                                                           @Query("airlineid") int airlineId,
                                                           @Query("withRegionalCarriers") boolean withCarriers,
                                                           @Query("regionalCarrier") Integer regionalCarrier,
                                                           @Query("dateRef") long dateRef);

        @GET("/ConfigurationService/airports/{token}")
        Call<List<Airport>> getAirportFullList(@Path("token") String token);

        @GET("/ConfigurationService/missionTypesForCurrentUser/{token}")
        Call<List<MissionType>> getAvailableMissionTypes(@Path("token") String token);

    }

    public static ConfigurationServiceRetrofit getInstance() {
        return ConfigurationServiceWrapper.INSTANCE;
    }

    public void resetApi() {
        Log.d(TAG, "resetApi");
        api = null;
    }

    public ConfigurationServiceApi getApi() {
        if (api == null) {
            // Unlike CompanyServiceRetrofit, no header types are passed here, only the Gson
            // converter from the shared builder.
            api = new RestManager(mContext).
                    createRetrofitService(ConfigurationServiceApi.class,
                            GsonConverterFactory.create(UtilBuilderConverter.getBuilder().create()));

        }
        return api;
    }

    /**
     * createOrUpdate inserts the settings or updates the row with the same id. The inner catch
     * covers the write and the outer catch covers getDao; both only log, so the caller never
     * learns whether the save failed.
     */
    public void saveAppearanceSettings(AppearanceSettings settings) {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {
            Dao<AppearanceSettings, ?> dao = databaseHelper.getDao(AppearanceSettings.class);
            try {
                dao.createOrUpdate(settings);
            } catch (SQLException sqle) {
                CyririoErrorHelper.logException(TAG, "Exception saving appearance settings: " + settings.toString(), sqle);
            }
        } catch (SQLException e) {
            CyririoErrorHelper.logException(TAG, "Exception saving appearance settings: " + settings.toString(), e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    public AppearanceSettings getAppearanceSettingsFromDb() {
        OfflineDatabaseHelper databaseHelper = OpenHelperManager.getHelper(mContext, OfflineDatabaseHelper.class);
        try {

            // Filters on the companyId column using the company id of the current UserAccountInfo.
            // When several rows match, the first one in query order is returned.
            ArrayList<AppearanceSettings> list = (ArrayList<AppearanceSettings>) databaseHelper.getDao(AppearanceSettings.class).queryForEq("companyId", UserAccountInfo.getInstance().getCompanyId());
            if (list.size() > 0) {
                return list.get(0);
            } else {
                // null means either that no row is cached for this company or, in the catch below,
                // that the query failed; callers cannot tell these cases apart.
                return null;
            }
        } catch (SQLException e) {
            CyririoErrorHelper.logException("Get appearance settings failed ", e);
            return null;
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    public void loadAppearanceSettings() {

        // Offline calls return at once after logging; the previously cached settings remain in the
        // database.
        if (!CheckNetworkConnectivity.checkNow(CyriRioApplication.getInstance())) {
            CyririoErrorHelper.logMessage("No wireless connection");
            return;
        }

        ConfigurationServiceRetrofit.getInstance().getApi()
                .loadAppearanceSettings(PreferencesHelper.getToken(CyriRioApplication.getInstance()))
                .enqueue(new Callback<AppearanceSettings>() {
                    @Override
                    public void onResponse(Call<AppearanceSettings> call, Response<AppearanceSettings> response) {
                        if (response.isSuccessful()) {
                            // A 2xx body replaces or creates the cached row; any other status goes
                            // to ErrorHandling, which handles 401 specially.
                            saveAppearanceSettings(response.body());
                        } else {
                            ErrorHandling.handleHttpsErrors(CyriRioApplication.getInstance(), response);
                        }
                    }

                    @Override
                    public void onFailure(Call<AppearanceSettings> call, Throwable t) {
                        CyririoErrorHelper.logException("Load AppearanceSetting failed ?network error", t);
                    }
                });


    }
}
