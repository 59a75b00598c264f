/*
 * Builds Retrofit service proxies whose OkHttp client adds location, address and caller-chosen
 * headers to every request, and which refuses to send a request once the user is logged out.
 * createRetrofitService reads the server URL from PreferencesHelper and passes the header types to
 * getRetrofitOkHttpClient. That client's interceptor calls initRequestHeaders, which calls
 * setUserAddressHeader, on each outgoing request. Wrappers such as SearchServiceRetrofit cache the
 * proxy they get here. resetRetrofitApi clears those caches, so the next getApi call builds a
 * fresh client that uses the URL current at that time.
 */
package com.cyririo.android.retrofitservices;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.newsfeed.controller.AddressProvider;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestManager {

    private static final String TAG = RestManager.class.getName();
    private static final String USER_LOCATION = "User-Location";
    private static final String USER_ADDRESS = "User-Address";
    private static final String UNKNOWN = "Unknown";

    /**
     * Used for the server URL, the package info in error messages, AddressProvider lookups and the
     * unauthorized-result handling.
     */
    private Context mContext;


    public RestManager(Context context) {
        mContext = context;
    }

    /**
     * Each call builds a new Retrofit and a new OkHttpClient, so callers cache the result. The
     * base URL is fixed at this moment, and a later preference change takes effect only after a
     * new call. The header types are sent after the location and address headers, in the order
     * given.
     */
    public <T> T createRetrofitService(final Class<T> clazz, GsonConverterFactory factory, final HeaderTypes... headerTypes) {
        Retrofit restAdapter = new Retrofit.Builder()
                .baseUrl(PreferencesHelper.getServerURL(mContext))
                .client(getRetrofitOkHttpClient(headerTypes))
                .addConverterFactory(factory)
                .build();
        T service = restAdapter.create(clazz);

        return service;
    }


    /**
     * Returns a client even when TLS setup throws: the exception is logged through
     * CyririoErrorHelper, and the builder is built with whatever was configured before the throw.
     * Because the socket factory is set before the timeouts and interceptors, a failure there
     * leaves those unset.
     */
    public OkHttpClient getRetrofitOkHttpClient(final HeaderTypes... headerTypes) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        try {
            HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
            logger.setLevel(HttpLoggingInterceptor.Level.NONE);

            builder.hostnameVerifier(new CustomHostnameVerifier());
            builder.sslSocketFactory(getSSLSocketFactory());

            // Both timeouts are in milliseconds, so 20000 gives 20 seconds to connect and 20
            // seconds between reads.
            final long defMaxSeconds = 20000;
            builder.connectTimeout(defMaxSeconds, TimeUnit.MILLISECONDS);
            builder.readTimeout(defMaxSeconds, TimeUnit.MILLISECONDS);


            builder.interceptors().add(logger);

            // Runs for every request, after the logger. It rebuilds the request with its headers,
            // then either rejects it or passes it on.
            builder.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();
                    Request.Builder requestBuilder = initRequestHeaders(original, headerTypes);
                    Request request = requestBuilder.build();

                    // A URL containing /expired is rejected before it reaches the network. The
                    // IOException makes Retrofit report the call as failed through its normal
                    // failure path.
                    if (request.url().toString().contains("/expired")) {
                            throw new IOException(request.url().toString() + " Invalid token");
                    }

                    // The logged-in state is checked on each request rather than when the client
                    // is built, so a cached service stops sending as soon as the user logs out.
                    // ErrorHandling is told first, then the call fails.
                    if (!GlobalUserService.getInstance().isLoggedIn()) {
                        ErrorHandling.handleUnauthorizedResult(mContext);
                        throw new IOException(request.url().toString() + " Invalid token");
                    }

                    return chain.proceed(request);
                }
            });

        } catch (NoSuchAlgorithmException e) {
            // The version code only adds detail to the log message. If the package lookup itself
            // fails, the message falls back to the lookup error plus the URL.
            try {
                String exceptionErrorString = "Exception while trusting the RetroFit HTTPS connection to URL:" + PreferencesHelper.getServerURL(mContext) +
                        " on App version " + mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                CyririoErrorHelper.logException(new RuntimeException(exceptionErrorString));
            } catch (PackageManager.NameNotFoundException e1) {
                String exceptionErrorString = e1.getMessage() + " Exception while trusting the RetroFit HTTPS connection to URL:" + PreferencesHelper.getServerURL(mContext);
                CyririoErrorHelper.logException(new RuntimeException(exceptionErrorString));
            }
        } catch (Exception e) {
            String exceptionErrorString = e.getMessage() + " Exception while trusting the RetroFit HTTPS connection to URL:" + PreferencesHelper.getServerURL(mContext);
            CyririoErrorHelper.logException(new RuntimeException(exceptionErrorString));
        }

        return builder.build();
    }

    /**
     * The location header is added only when AddressProvider has a location. For example, latitude
     * 48.85 and longitude 2.35 give User-Location 48.85,2.35. The address header is always
     * attempted, and uses Unknown when there is no address or neither locality nor feature name is
     * set.
     */
    public void setUserAddressHeader(Context context, Request.Builder requestBuilder)
    {
        Location mLocation = AddressProvider.getInstance(context).getCurrentBestLocation();
        String userLocationValue = "";
        //setting location
        if (mLocation != null)
        {
            double latitude = mLocation.getLatitude();
            double longitude = mLocation.getLongitude();
            userLocationValue = Double.toString(latitude) + "," + Double.toString(longitude);

            requestBuilder.addHeader(USER_LOCATION, userLocationValue);
        }

        //setting address
        String userAddressValue = "";
        Address mAdress = AddressProvider.getInstance(context).getCurrentBestAddress();
        if (mAdress != null)
        {
                // Locality is preferred over feature name, and the chosen value is joined with the
                // country code as returned. For example, locality Paris and code FR give Paris,
                // FR.
                if (mAdress.getLocality() != null) {
                    // this should be the city name
                    userAddressValue = mAdress.getLocality() + ", " + mAdress.getCountryCode();
                } else if (mAdress.getFeatureName() != null) {
                    // The second choice will be the feature name
                    userAddressValue = mAdress.getFeatureName() + ", " + mAdress.getCountryCode();
                } else {
                    userAddressValue = UNKNOWN;
                }
        }
        else
        {
            userAddressValue = UNKNOWN;
        }

        try
        {
            // The value is URL-encoded as UTF-8, so São Paulo, BR becomes S%C3%A3o+Paulo%2C+BR,
            // with spaces turned into plus signs. If addHeader throws, the request goes on without
            // User-Address and only a log entry records it.
            requestBuilder.addHeader(USER_ADDRESS, URLEncoder.encode(userAddressValue, StandardCharsets.UTF_8.name()));
        }
        catch (IllegalArgumentException e)
        {
            // OkHttp rejects some header values
            Log.e(TAG, "OkHttpClient bug " + e.getMessage() + " \n the address string is " + userAddressValue);
            CyririoErrorHelper.logMessage(TAG, "OkHttpClient bug " + e.getMessage());
            } catch (UnsupportedEncodingException e) {
                Log.e(RestManager.class.getName(), "OkHttpClient bug ");
                CyririoErrorHelper.logException(e);
            }

    }

    /**
     * Copies the original request with its method and body unchanged. addHeader appends rather
     * than replaces, so a name that is already present, or repeated in headerTypes, is sent more
     * than once.
     */
    private Request.Builder initRequestHeaders(Request original, final HeaderTypes... headerTypes) {
        Request.Builder requestBuilder = original.newBuilder()
                .method(original.method(), original.body());

        setUserAddressHeader(mContext, requestBuilder);

        for (int i = 0; i < headerTypes.length; i++) {
            requestBuilder.addHeader(headerTypes[i].getName(), headerTypes[i].getValue());
        }
        return requestBuilder;
    }

    /**
     * The TLS context uses CustomTrustManager for certificate checks. Checked exceptions from
     * getInstance and init propagate to the catch blocks in getRetrofitOkHttpClient.
     */
    private SSLSocketFactory getSSLSocketFactory() throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new X509TrustManager[]{new CustomTrustManager()}, new SecureRandom());
        return context.getSocketFactory();
    }

    /**
     * The holder class is initialized only on the first call, so the application context is read
     * then and not when RestManager loads. JVM class initialization ensures the instance is
     * created once.
     */
    public static final RestManager getInstance() {
        return RestManagerWrapper.INSTANCE;
    }

    private static class RestManagerWrapper {
        public static RestManager INSTANCE = new RestManager(CyriRioApplication.getInstance().getApplicationContext());
    }

    /**
     * Resets the APIs of all the retrofit services.
     */
    public static void resetRetrofitApi() {
        // Sets the cached proxy of each of the thirteen wrappers listed to null; each one builds a
        // new proxy on its next getApi call.
        MissionServiceRetrofit.getInstance().resetApi();
        ConfigurationServiceRetrofit.getInstance().resetApi();
        AuditServiceRetrofit.getInstance().resetApi();
        CachingServiceRetrofit.getInstance().resetApi();
        BulletinServiceRetrofit.getInstance().resetApi();
        UtilServiceRetrofit.getInstance().resetApi();
        CommunicationServiceRetrofit.getInstance().resetApi();
        CompanyServiceRetrofit.getInstance().resetApi();
        NewsServiceRetrofit.getInstance().resetApi();
        UserServiceRetrofit.getInstance().resetApi();
        FriendsServiceRetrofit.getInstance().resetApi();
        SearchServiceRetrofit.getInstance().resetApi();
        TeamServiceRetrofit.getInstance().resetApi();
    }

}
