package com.cyririo.android.locationtracking;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.cyririo.android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <ol>
 * <li>{@link #START_SERVICE} to start the service</li>
 * <li>{@link #STOP_SERVICE} is to stop the service</li>
 * </ol>
 */

public class LocationTrackingService extends IntentService {
    /**
     * Values of the "requestCode" int extra in the start intent.
     */
    public static final int START_SERVICE = 101;
    public static final int STOP_SERVICE = -101;
    /**
     * 1000 * 60 is 60 000 ms, one minute; the tracking task reposts itself with this delay.
     */
    public static final int ONE_MINUTE = 1000 * 60;
    /**
     * Static, so all service instances share it. Once set, later ticks call checkReconnect instead
     * of connecting again.
     */
    public static AtomicBoolean isRunning = new AtomicBoolean(false);
    LocationTracking locationTracking;

    /**
     * Bound to the looper of the thread that creates the service, which is the main thread, so
     * location callbacks arrive there.
     */
    Handler backgroundHandler = new Handler();
    Runnable backgroundHandlerTask = new Runnable() {
        @Override
        public void run() {
            Log.d(LocationTracking.TAG, "RUNNING TRACKING HANDLER");
            checkAndStartListening();
            backgroundHandler.postDelayed(backgroundHandlerTask, ONE_MINUTE);
        }
    };

    public LocationTrackingService() {
        super("LocationTrackingService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationTracking = LocationTracking.getInstance();
    }

    /**
     * onStartCommand does not call super, so this method is never handed an intent.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without the extra defaults to STOP_SERVICE and stops tracking. A null intent,
        // as on a sticky restart, starts it.
        if (intent != null && intent.getIntExtra("requestCode", STOP_SERVICE) == STOP_SERVICE) {
            stopInternal();
            return START_NOT_STICKY;
        }
        Log.d(LocationTracking.TAG, "STARTING TRACKING SERVICE");
        backgroundHandler.removeCallbacks(backgroundHandlerTask);
        backgroundHandlerTask.run();
        // The system may restart the service with a null intent, which the check above treats as a
        // start.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopInternal();
        super.onDestroy();
    }

    private void stopInternal() {
        Log.d(LocationTracking.TAG, "STOPPING TRACKING SERVICE");
        stopListening();
        backgroundHandler.removeCallbacks(backgroundHandlerTask);
    }

    private void checkAndStartListening() {
        if (isRunning.compareAndSet(false, true)) {
            // The toast and flag reset happen only when neither permission is granted. The next
            // tick retries the connection.
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(this, "Please grant Cyririo permissions in order to use the application.",
                        Toast.LENGTH_LONG).show();
                isRunning.set(false);
            } else {
                if (locationTracking == null) {
                    locationTracking = LocationTracking.getInstance();
                }
                locationTracking.connectGoogleLocationClient(backgroundHandler);
            }
        } else {
            if (backgroundHandler != null) {
                locationTracking.checkReconnect(backgroundHandler);
            }
        }
    }

    /**
     * Clearing the flag first makes the next tick connect a fresh client.
     */
    private void stopListening() {
        isRunning.set(false);
        locationTracking.stopLocationUpdates();
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

}
