/*
 * Builds and caches one Retrofit client for the MatterMost server, reading its base URL from
 * preferences the first time it is asked for. Each HTTP client built here has 30-second timeouts,
 * adds a bearer Authorization header from the stored chat token to every request, and logs basic
 * request lines. resetInstance drops the cached client so the next getInstance call rereads the
 * URL and builds a new one.
 */
package com.cyririo.android.channels.server.mattermost.retrofit;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.retrofitservices.CustomTrustManager;
import com.cyririo.android.util.PreferencesHelper;

import java.io.IOException;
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

public class MatterMostRestManager {


    /**
     * Cached client; null until the first getInstance call and again after resetInstance.
     */
    private static Retrofit instance = null;

    public static Retrofit getInstance() {
        // The URL is read only when the cache is empty, so a changed URL preference takes effect
        // only after resetInstance.
        if (instance == null) {
            String matterMostUrl = PreferencesHelper.getMatterMostUrl(CyriRioApplication.getInstance().getApplicationContext());
            instance = new Retrofit.Builder().baseUrl(matterMostUrl).addConverterFactory(GsonConverterFactory.create())
                    .client(getRetrofitOkHttpClient())
                    .build();
        }
        return instance;
    }

    public static OkHttpClient getRetrofitOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // All three timeouts are 30000 ms, that is 30 seconds each.
        builder.readTimeout(30000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(30000L, TimeUnit.MILLISECONDS);
        builder.connectTimeout(30000L, TimeUnit.MILLISECONDS);


        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The token is read on each request, not once when the client is built, so a token
                // saved later is still sent without rebuilding the client.
                String token = PreferencesHelper.getChatToken(CyriRioApplication.getInstance().getApplicationContext());
                Request request = chain.request();
                // addHeader appends rather than replaces, so a request that already has an
                // Authorization header ends up with two.
                Request.Builder newRequest = request.newBuilder().addHeader("Authorization", "Bearer " + token);
                return chain.proceed(newRequest.build());
            }
        });

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BASIC logs only the request and response lines, not headers or bodies, so the bearer
        // token is not written to the log.
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        builder.addInterceptor(logging);

        OkHttpClient client = builder.build();

        return client;
    }

    private static SSLSocketFactory getSSLSocketFactory() throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        sslContext.init(null, new X509TrustManager[] { new CustomTrustManager() }, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    public static void resetInstance() {
        instance = null;
    }

}
