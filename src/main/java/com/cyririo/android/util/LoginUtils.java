package com.cyririo.android.util;

import android.content.Context;
import android.content.Intent;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.cache.controller.WakeServiceController;
import com.cyririo.android.channels.server.channelservice.ChannelServer;
import com.cyririo.android.channels.server.mattermost.MatterMostServer;
import com.cyririo.android.firebase.NotificationFirebase;
import com.cyririo.android.firebase.UserPresence;
import com.cyririo.android.locationtracking.LocationTrackingService;
import com.cyririo.android.login.LoginActivity;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.observation.dataaccess.ObservationServer;
import com.cyririo.android.retrofitservices.AuditServiceRetrofit;

/**
 * What starts and ends with a signed-in session, beyond the main server's token.
 */
public class LoginUtils {

    /** The code of the observer's job (WorkActivity shows it the observation list). */
    private static final String OBSERVATION_JOB_CODE = "O-AUD";

    /**
     * The sign-in's last step, run once the user's jobs are loaded, after a sign-in
     * (LoginActivity) and on a start with a live session (InitialUploadActivity): Firebase
     * presence and pushed notifications, the Firebase switches of channels and observations, the observer's forms and
     * observation sync, the auditor's list of auditable members, and location tracking.
     */
    public static void login() {
        Context context = CyriRioApplication.getInstance().getApplicationContext();
        GlobalUserService userService = GlobalUserService.getInstance();

        UserPresence.getInstance().present();
        NotificationFirebase.getInstance().refresh();
        ChannelServer.getInstance().checkFirebaseFlag();

        if (userService.getJobId(OBSERVATION_JOB_CODE) != null) {
            ObservationServer observationServer = ObservationServer.getInstance();
            observationServer.checkFirebaseFlag();
            observationServer.downloadObservationForms();
            observationServer.startRecurringSync();
        }
        // Auditors' jobs have no supervisor job.
        if (userService.notSupervisorJob()) {
            AuditServiceRetrofit.getInstance().getAuditableMembers();
        }

        context.startService(new Intent(context, LocationTrackingService.class)
                .putExtra("requestCode", LocationTrackingService.START_SERVICE));
    }

    /** Signs in to the chat server, for a user whose account has channels. */
    public static void processMatterMostLogin() {
        MatterMostServer.getInstance().login();
    }

    /**
     * Ends the logins kept beside the session token: the chat login (if signed in to chat) and
     * Firebase presence; then the background updates stop and the sign-in screen opens in place of
     * the app's screens.
     */
    public static void logout(Context context) {
        if (MatterMostServer.getInstance().getUser() != null) {
            MatterMostServer.getInstance().logout();
        }
        UserPresence.getInstance().notPresent();
        stopBackgroundUpdates(context);
        context.startActivity(new Intent(context, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Stops the work that runs for a session in the background (when it ends or expires): the
     * picture cache and current airport alarms, the observation sync and location tracking.
     */
    public static void stopBackgroundUpdates(Context context) {
        WakeServiceController.cancelAlarm(context, WakeServiceController.Operation.RefreshPictureCache);
        WakeServiceController.cancelAlarm(context, WakeServiceController.Operation.DetectCurrentAirport);
        ObservationServer.getInstance().stopRecurringSync();
        // Its onDestroy stops the location updates.
        context.stopService(new Intent(context, LocationTrackingService.class));
    }
}
