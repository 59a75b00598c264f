/*
 * Turns incoming GCM pushes into local notifications that open a channel conversation. A push
 * whose "type" is "clear" is dropped. Any other push goes through shouldSendPush, which checks for
 * a MatterMostServer user and then checks whether the screen is off or this process is not in the
 * foreground. When that check passes, a notification is posted and then the push's channel is
 * requested from ChannelServer. The sent-message, send-error and deleted-message callbacks only
 * pass through to GcmListenerService.
 */
package com.cyririo.android.channels.controller;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.channels.model.Channel;
import com.cyririo.android.channels.server.channelservice.ChannelServer;
import com.cyririo.android.channels.server.mattermost.MatterMostServer;
import com.cyririo.android.channels.view.ChannelConversationActivity;
import com.cyririo.android.channels.util.ChannelStringUtil;

import java.util.Date;

/**
 * Receives GCM pushes and shows a local notification only when a user is logged in and either the
 * screen is off or the app is not in the foreground.
 */
public class GCMService extends GcmListenerService {
    private static final String TAG = GCMService.class.getCanonicalName();

    int count = 0;

    @Override
    public void onMessageReceived(String serverId, Bundle bundle) {
        super.onMessageReceived(serverId, bundle);

        Log.d(TAG, "MSG RECEIVED: serverId: "+serverId);
        Log.d(TAG, "MSG RECEIVED: bundle: "+bundle);

        // A missing "type" key gives null, which does not equal "clear", so such pushes continue
        // to the push check.
        String type = bundle.getString("type");

        if ("clear".equals(type)) {
            return;
        }

        //send the notification only if a user is logged in and his screen is off
        //or the app is in background
        if(shouldSendPush()) {
            Log.d(TAG, "Send PUSH notification ...");
            // The channel id is read straight from the bundle and is not checked. If the key is
            // absent, null goes to both the notification intent and the server lookup.
            String channelId = bundle.getString(Channel.CHANNEL_ID);

            sendNotification(channelId, bundle);

            // The channel lookup starts only after the notification has been posted, and only for
            // pushes that passed shouldSendPush.
            ChannelServer.getInstance().getChannelByIDFromServer(channelId);
        }
    }

    /**
     * Builds an intent that opens the channel conversation from a push, wraps it in a
     * PendingIntent and posts one notification. The same time-derived id serves as both the
     * PendingIntent request code and the notification id.
     */
    private void sendNotification(final String channelId, Bundle bundle) {
        Context context = getBaseContext();

        Intent intent = new Intent(context, ChannelConversationActivity.class);
        count ++;
        // The id is whole seconds since the epoch, taken modulo Integer.MAX_VALUE so it fits an
        // int. For example, 5,000,123 ms gives 5,000 seconds and id 5,000. Two pushes in the same
        // second get the same id.
        int id = (int) (new Date().getTime()/1000 % Integer.MAX_VALUE);
        intent.putExtra(ChannelStringUtil.ACTION_KEY, ChannelStringUtil.ACTION_OPEN_CHANNEL);
        intent.putExtra(Channel.CHANNEL_ID, channelId);
        intent.putExtra(ChannelStringUtil.ACTION_FROM_PUSH, true);
        // NEW_TASK is needed because a Service, not an Activity, starts the conversation.
        // CLEAR_TOP together with SINGLE_TOP reuses an existing conversation instance instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // a distinct request code per notification keeps each one pointing to its own channel
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The "message" value is used twice, as the collapsed text and as the expanded
        // BigTextStyle text.
        String messageContent = bundle.getString("message");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_ss)
                .setContentTitle(Html.fromHtml("<font color = #0399cf>New Message</font>"))
                .setDefaults(23)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setContentText(messageContent)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageContent))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon))
                .setLights(Color.RED, 1, 1)
                .setAutoCancel(true);

        // Posting under an id that is already showing replaces that notification. Two pushes in
        // the same second therefore leave only the later one visible.
        notificationManager.notify(id, notificationBuilder.build());
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
    }

    @Override
    public void onSendError(String msgId, String error) {
        super.onSendError(msgId, error);
    }

    /**
     * Returns true only when MatterMostServer has a user and either the screen is not interactive
     * or this process is not in the foreground. With no user the result is always false, and the
     * screen and process state are not checked.
     */
    private boolean shouldSendPush()
    {
        boolean shouldSendPush = false;
        if(MatterMostServer.getInstance().getUser() != null) {
            if (isScreenOn() == false) {
                shouldSendPush = true;
            }
            else if(isApplicationSentToBackground()){
                shouldSendPush = true;
            }
        }

        return shouldSendPush;
    }

    public boolean isApplicationSentToBackground() {
        // Only this process's own importance is checked. Anything other than foreground counts as
        // being in the background, so a push is sent.
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);

        // Importance values such as visible, service or cached all count as background here.
        return processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * PowerManager.isInteractive reports whether the device is ready for user interaction, which
     * in practice means the screen is on. The application context comes from CyriRioApplication,
     * not from this service.
     */
    private boolean isScreenOn() {
        Context context = CyriRioApplication.getInstance().getApplicationContext();
        PowerManager pw = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pw.isInteractive();
    }
}
