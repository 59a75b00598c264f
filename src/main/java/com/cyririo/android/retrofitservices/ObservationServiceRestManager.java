/*
 * Builds Retrofit services for the observation API, reading its base URL from preferences each
 * time a service is built. Each service gets its own OkHttp client with a custom hostname
 * verifier, a TLS socket factory backed by CustomTrustManager, a connect timeout from
 * RequestConstants, and two interceptors. The second interceptor copies each request with the
 * caller's fixed headers and refuses it when the URL contains "/expired" or no user is logged in.
 * Otherwise it appends the stored token as the api_key query parameter.
 */
package com.cyririo.android.retrofitservices;

import android.content.Context;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.util.PreferencesHelper;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ObservationServiceRestManager
{

    /**
     * Supplies the base URL, the token and the context for unauthorized handling.
     */
    private Context context;


    /**
     * The header types are captured by the client's interceptor and added to every request made
     * through the returned service.
     */
    public <T> T createRetrofitService(Class<T> clazz, GsonConverterFactory factory, HeaderTypes... headerTypes)
    {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(PreferencesHelper.getObservationUrl(context))
                .client(getRetrofitOkHttpClient(headerTypes))
                .addConverterFactory(factory)
                .build();
        return retrofit.create(clazz);
    }


    /**
     * Any exception while setting up TLS or the interceptors is logged and rethrown as a
     * RuntimeException naming the observation URL, so service creation fails instead of returning
     * a client.
     */
    public OkHttpClient getRetrofitOkHttpClient(final HeaderTypes... headerTypes)
    {
        final OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        try {
            // Logging interceptor, with logging turned off.
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

            httpClient.hostnameVerifier(new com.cyririo.android.retrofitservices.CustomHostnameVerifier());

            // Build HTTPS connection
            httpClient.sslSocketFactory(getSSLSocketFactory());
            // Only the connect timeout is set; read and write timeouts keep OkHttp's defaults.
            httpClient.connectTimeout(RequestConstants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);

            // Interceptors run in the order added, so the logging interceptor sees each request
            // before headers and api_key are added.
            httpClient.interceptors().add(interceptor);
            httpClient.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request originalRequest = chain.request();

                    Request request = initRequestHeaders(originalRequest, headerTypes).build();


                    // Throwing an IOException here stops the request from being sent, and an
                    // enqueued call reports it through onFailure.
                    if (request.url().toString().contains("/expired")) {
                        throw new IOException(request.url().toString() + " Invalid token");
                    }

                    // When no user is logged in, unauthorized handling runs first and then the
                    // call fails without sending anything.
                    if (!GlobalUserService.getInstance().isLoggedIn()) {
                        ErrorHandling.handleUnauthorizedResult(context);
                        throw new IOException(request.url().toString() + " Invalid token");
                    }

                    // An empty token leaves the URL unchanged. A non-empty token is added as
                    // api_key alongside any query parameters the request already has.
                    String pintoken = PreferencesHelper.getToken(context);
                    if (!pintoken.isEmpty()) {
                        HttpUrl url = request.url().newBuilder().addQueryParameter("api_key", pintoken).build();
                        request = request.newBuilder().url(url).build();
                    }
                    return chain.proceed(request);
                }
            });

        } catch (Exception e) {
            String errorMessage = e.getMessage() + " Exception while trusting the RetroFit HTTPS connection to URL:" + PreferencesHelper.getObservationUrl(context);
            RuntimeException failure = new RuntimeException(errorMessage, e);
            CyririoErrorHelper.logException(failure);
            throw failure;
        }
        return httpClient.build();
    }

    /**
     * Copies the request with its method and body, then adds each header in order. addHeader
     * appends, so a header of the same name already on the request is kept alongside the new
     * value.
     */
    private Request.Builder initRequestHeaders(Request original, HeaderTypes ... headerTypes)
    {
        Request.Builder requestBuilder = original.newBuilder().method(original.method(), original.body());
        setUserAddressHeader(context, requestBuilder);
        for (int i = 0; i < headerTypes.length; ++i)
            requestBuilder.addHeader(headerTypes[i].getName(), headerTypes[i].getValue());

        return requestBuilder;
    }

    private void setUserAddressHeader(Context context, Request.Builder requestBuilder)
    {
    }

   /**
    * Creates a TLS context with no key managers and with CustomTrustManager as its only trust
    * manager.
    */
   private SSLSocketFactory getSSLSocketFactory() throws Exception
    {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new X509TrustManager[] { new com.cyririo.android.retrofitservices.CustomTrustManager() }, new SecureRandom());

        return sslContext.getSocketFactory();
    }


    public ObservationServiceRestManager(Context _context)
    {
        this.context = _context;
    }

    /**
     * Clears only the ObservationServiceRetrofit proxy. Its next getApi builds a new client and
     * reads the base URL again.
     */
    public static void resetRetrofitApi()
    {
        com.cyririo.android.retrofitservices.ObservationServiceRetrofit.getInstance().resetApi();
    }

    // Lazily created, thread-safe singleton via holder class.
    public static ObservationServiceRestManager getInstance()
    {
        return ObservationRestManagerWrapper.INSTANCE;
    }

    private static class ObservationRestManagerWrapper
    {
        public static ObservationServiceRestManager INSTANCE = new ObservationServiceRestManager(CyriRioApplication.getInstance().getApplicationContext());
    }
}
