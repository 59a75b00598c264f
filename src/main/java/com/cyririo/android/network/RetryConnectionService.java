/*
 * Runs a background worker that retries a forced token check against the server until it succeeds,
 * is told to stop, or hits an error it does not retry, then marks the app online again. Callers
 * send Start or Stop through execute, which passes the action's ordinal as an extra.
 * onStartCommand runs on the main thread as each intent arrives, so a Stop flips the shared
 * cancellation flag at once, even while an earlier Start loop is still running in onHandleIntent
 * on the worker thread.
 */
package com.cyririo.android.network;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.server.UserService;
import com.cyririo.android.util.PreferencesHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class RetryConnectionService extends IntentService {
    public static final String ACTION_EXTRA = "retryConnectionActionExtra";
    public static final String TAG = "RetryConnService";

    /**
     * Atomic because it is written on the main thread and read on the worker thread.
     */
    private AtomicBoolean isCanceled;
    private Handler handler;

    public RetryConnectionService() {
        super(TAG);
        this.isCanceled = new AtomicBoolean(false);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Without the extra the action defaults to None, which neither sets nor clears the flag.
        int actionIndex = intent.getIntExtra(ACTION_EXTRA, Action.None.ordinal());
        if(actionIndex >= Action.values().length) {
            CyririoErrorHelper.logMessage(TAG, "Invalid action index");
            return super.onStartCommand(intent, flags, startId);
        }
        Action action = Action.values()[actionIndex];
        switch (action) {
            case Stop:
                isCanceled.set(true);
                break;
            case Start:
                // Start clears an earlier cancellation so the new retry loop can run.
                isCanceled.set(false);
                break;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static void execute(Context context, Action action) {
        Intent intent = new Intent(context, RetryConnectionService.class);
        intent.putExtra(ACTION_EXTRA, action.ordinal());
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int actionIndex = intent.getIntExtra(ACTION_EXTRA, Action.None.ordinal());
        if(actionIndex >= Action.values().length) {
            CyririoErrorHelper.logMessage(TAG, "Invalid action index");
            return;
        }

        Action action = Action.values()[actionIndex];
        // Only Start does work here; a queued Stop or None intent passes straight through.
        switch (action) {
            case Start:
                boolean successful = false;
                while (!successful) {
                    if (isCanceled.get()) {
                        //if the service was signaled to stop
                        return;
                    }
                    // An outage caused by OfflineManager's random mode is left alone, so retries
                    // do not end it early.
                    if(OfflineManager.getInstance().isArtificialOffline()){
                        return;
                    }
                    try {
                        String token = PreferencesHelper.getToken(getApplicationContext());
                        // With no stored token the loop goes straight back to the cancellation
                        // checks without pausing.
                        if (TextUtils.isEmpty(token)) {
                            continue;
                        }
                        // Returning normally counts as success; failures arrive as
                        // AsyncRequestException.
                        UserService.getInstance().checkTokenLoggedInForced(token);
                        successful = true;
                        // goOnline is posted to the main looper so the flag changes on the main
                        // thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                OfflineManager.getInstance().goOnline();
                            }
                        });
                        //we can finish this service if we are successful
                        return;
                    } catch (AsyncRequestException e) {
                        CyririoErrorHelper.logException(e);
                        ServerErrorCodes.ServerError errorCode = ServerErrorCodes.parseError(e.getErrorCode());
                        // A client error waits 10 seconds and tries again; any other error, or an
                        // interrupt during the wait, ends the loop.
                        switch (errorCode) {
                            case ClientError:
                                try {
                                    //in case of client error, wait before trying again
                                    Thread.sleep(10000);
                                } catch (InterruptedException e1) {
                                    successful = true;
                                    break;
                                }
                                break;
                            default:
                                successful = true;
                                break;
                        }
                    }
                }
                // Reached after a non-client error or an interrupt, but not after success, Stop or
                // artificial offline, since those return.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        OfflineManager.getInstance().goOnline();
                    }
                });
                break;

        }
    }

    public enum Action {
        None,
        Start,
        Stop
    }
}
