/*
 * Connects to the communication service in two ways: a Retrofit proxy for the call-log endpoints,
 * and a call notification sent as an Apache HttpPost. getApi builds the proxy lazily with
 * UPPER_CAMEL_CASE Gson naming and the UPDATE_SESSION_HEADER_FALSE header type, and resetApi
 * clears it. sendCallNotification skips Retrofit: ServiceRequestCreator builds the request,
 * AsyncRequestWithError runs it, and the reply text is parsed as JSON. The single instance is held
 * by the private wrapper class.
 */
package com.cyririo.android.retrofitservices;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.notificationservice.NotificationRequestData;
import com.cyririo.android.server.ServiceRequestCreator;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.talk.model.CallLogEntry;
import com.cyririo.android.talk.model.NewCallLogEntry;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AsyncRequestWithError;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class CommunicationServiceRetrofit {
    private static final String TAG = CommunicationServiceRetrofit.class.getCanonicalName();
    /**
     * Cached proxy; null until the first getApi call and again after resetApi.
     */
    private CommunicationServiceRetrofit.CommunicationServiceApi api;
    private Context mContext;

    public void resetApi(){
        Log.d(TAG, "resetApi");
        this.api = null;
    }
    public CommunicationServiceRetrofit.CommunicationServiceApi getApi() {
        if (api == null) {
            api = new RestManager(mContext)
                    .createRetrofitService(CommunicationServiceApi.class,
                            GsonConverterFactory.create(
                                    new GsonBuilder()
                                            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                                            .create()),HeaderTypes.UPDATE_SESSION_HEADER_FALSE);
        }
        return api;
    }

    private CommunicationServiceRetrofit(Context appContext) {
        this.mContext = appContext;
    }

    public static final CommunicationServiceRetrofit getInstance() {
        return CommunicationServiceRetrofit.CommunicationServiceWrapper.INSTANCE;
    }

    public interface CommunicationServiceApi {
        /**
         * No leading slash, so these paths are resolved relative to the base URL's path.
         */
        final String COMMUNICATION_SERVICE = "CommunicationService/";

        final String TOKEN = "token";
        final String TOKEN_IN_PATH = "{" + TOKEN + "}";

        /**
         * page and count select one page of call log entries.
         */
        @GET(COMMUNICATION_SERVICE + "getCallLog/" + TOKEN_IN_PATH)
        public
        Call<ArrayList<CallLogEntry>> getCallLog(@Path(TOKEN) String sessionToken,
                                                 @Query("page") int page,
                                                 @Query("count") int count);

        /**
         * The new entry is sent as the JSON body to the v2 logging endpoint.
         */
        @POST(COMMUNICATION_SERVICE + "logcall/v2/" + TOKEN_IN_PATH)
        Call<ServiceResult> logCall(@Path(TOKEN) String sessionToken,
                                     @Body NewCallLogEntry callLogEntry);
    }

    /**
     * Sends an AgentCalling notification to a single user with the stored session token. A failed
     * result becomes an AsyncRequestException that wraps it; on success the message is parsed into
     * a ServiceResult. JSON and encoding errors are rethrown as ApplicationException.
     */
    public ServiceResult sendCallNotification(int receiverUserId)
            throws AsyncRequestException, ApplicationException {
        NotificationRequestData requestData = new NotificationRequestData();
        // The receivers field is an array, so the single user id is wrapped in a one-element
        // array.
        requestData.receivers = new int[] {receiverUserId};
        requestData.type = ActivityType.AgentCalling.getValue();

        try {

            HttpPost request = ServiceRequestCreator.TalkService.createCallRequest(PreferencesHelper.getToken(mContext), requestData);

            AsyncRequestResponse result = new AsyncRequestWithError(mContext, "SendCall").doRequest(request);
            if (!result.isSuccessful()) {
                throw new AsyncRequestException(result);
            }

            // The response message must be the text of a JSON object, or the JSONObject
            // constructor throws JSONException.
            return new ServiceResult(new JSONObject(result.getMessage()));
        }
        catch (JSONException ex) {
            throw new ApplicationException(ex);
        }
        catch (UnsupportedEncodingException ex) {
            throw new ApplicationException(ex);
        }
    }

    private static class CommunicationServiceWrapper {
        public static
        CommunicationServiceRetrofit INSTANCE = new CommunicationServiceRetrofit(CyriRioApplication.getInstance().getApplicationContext());
    }
}
