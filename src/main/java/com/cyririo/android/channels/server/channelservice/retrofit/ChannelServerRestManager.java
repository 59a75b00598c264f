package com.cyririo.android.channels.server.channelservice.retrofit;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.channels.server.mattermost.retrofit.MatterMostRestManager;
import com.cyririo.android.util.PreferencesHelper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit on the channel service (the channelUrl setting). It speaks for the chat user, so it
 * uses the chat client of MatterMostRestManager, which sends the chat token.
 */
public class ChannelServerRestManager {

    private static Retrofit instance = null;

    public static Retrofit getInstance() {
        if (instance == null) {
            String channelUrl = PreferencesHelper.getChannelUrl(CyriRioApplication.getInstance().getApplicationContext());
            instance = new Retrofit.Builder().baseUrl(channelUrl).addConverterFactory(GsonConverterFactory.create())
                    .client(MatterMostRestManager.getRetrofitOkHttpClient())
                    .build();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }
}
