package com.cyririo.android.locationtracking;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.DeviceInformationFirebase;
import com.cyririo.android.firebase.FirebaseAuthentication;
import com.cyririo.android.firebase.FirebaseUtil;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.retrofitservices.UserServiceRetrofit;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;
import okhttp3.ResponseBody;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class is using google api client to track locations and submit locations to Firebase.
 */
public class LocationTracking implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Shared by every log call in this file and by LocationTrackingService.
     */
    public static final String TAG = LocationTracking.class.getCanonicalName();

    /**
     * Created lazily by getInstance(); the constructor registers the Firebase settings listener
     * once per instance.
     */
    private static LocationTracking instance = null;

    private static final long DEFAULT_GPS_MOVING_LOG_INTERVAL_SECONDS = 20;
    private static final long DEFAULT_GPS_STATIONARY_LOG_INTERVAL_MINUTES = 5;
    private static final double DEFAULT_MOVING_SPEED = 0.75;
    private static final int DEFAULT_ACCURACY_LIMIT = 100;
    private static final int HIGH_ACCURACY_LIMIT = 10;
    private static final long GPS_MOVING_MINIMUM_LOG_INTERVAL_SECONDS = 5;
    private static final long GPS_STATIONARY_MINIMUM_LOG_INTERVAL_MINUTES = 1;

    private DateTime lastLocationReportedTime;
    private Location lastLocation;
    private boolean isMoving = false;

    private long gpsMovingLogSeconds = DEFAULT_GPS_MOVING_LOG_INTERVAL_SECONDS;
    private long gpsStationaryLogMinutes = DEFAULT_GPS_STATIONARY_LOG_INTERVAL_MINUTES;
    private double gpsMovingSpeed = DEFAULT_MOVING_SPEED;
    // Accuracy in meters
    private long accuracyLimit = DEFAULT_ACCURACY_LIMIT;

    private boolean logIMEIEnabled = true;
    private boolean sendLocationChangeEvent = true;

    private Long lastLocationId = null;

    /**
     * Turns each new location id into a "left" call for the previous positive id and an "arrived"
     * call for the new positive id. The id is stored whatever its value, so after a 0 or negative
     * id no departure is sent for the next change.
     */
    private LocationChangeListener locationChangeListener = new LocationChangeListener(new LocationChangeListener.LocationChangedCallback() {
        @Override
        public void onLocationChanged(long locationId) {
            Log.d(TAG, "onLocationChanged: "+locationId);
            // Long is unboxed here, so the ids are compared by value. A repeated positive id sends
            // no departure but still sends another arrival.
            if (lastLocationId != null && lastLocationId > 0 && lastLocationId != locationId) {
                sendChangeAirportLocation(lastLocationId, false);
            }
            if (locationId > 0) {
                sendChangeAirportLocation(locationId, true);
            }
            lastLocationId = locationId;
        }
    });

    public class LocationTrackingServicesUnavailableException extends Exception {
        public LocationTrackingServicesUnavailableException(String message) {
            super(message);
        }
    }

    /**
     * Runs after the caller has already updated lastLocationId, so while the flag is off the
     * skipped transitions are lost rather than queued.
     */
    private void sendChangeAirportLocation(long locationId, boolean arrival) {
        Log.d(TAG, (arrival?"Arrived at":"Left")+" locationId "+ locationId);
        if (!sendLocationChangeEvent) {
            Log.d(TAG, "sendLocationChangeEvent disabled");
            return;
        }
        String token = PreferencesHelper.getToken(CyriRioApplication.getInstance().getApplicationContext());
        Call<ResponseBody> call = UserServiceRetrofit.getInstance()
                .getApi()
                .userChangeAirportLocation(token, locationId, arrival ? 0 : 1);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d(TAG, "Response: " + response);
                if (!response.isSuccessful()) {
                    CyririoErrorHelper.logException(TAG, null,
                            new RuntimeException("Unsuccessful response changing airport location: " + response.body()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                CyririoErrorHelper.logException(TAG, "Failure changing airport location: " + call.request().url(), t);
            }
        });
    }

    public static LocationTracking getInstance() {
        if (instance == null) {
            instance = new LocationTracking();
        }
        return instance;
    }

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;

    /**
     * Settings are read from the database path below. Every change to that node re-applies all
     * fields, so the latest snapshot always wins.
     */
    private LocationTracking() {
        FirebaseDatabase database = FirebaseUtil.getFirebaseDatabase();
        DatabaseReference myRef = database.getReference().child("/android/global/gpsproperties");
        myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "onDataChange: " + dataSnapshot);
                // Null when the node does not exist. In that case the numeric settings fall back
                // to their defaults, while the two boolean flags keep their previous values.
                Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                Object gpsMovingLogIntervalSeconds = null;
                Object gpsStationaryLogIntervalMinutes = null;
                Object gpsMovingSpeedObject = null;
                Object gpsAccuracy = null;
                Object logIMEIObject = null;
                Object sendLocationChangeEventObject = null;
                if (map != null) {
                    gpsMovingLogIntervalSeconds = map.get("gpsMovingLogIntervalSeconds");
                    gpsStationaryLogIntervalMinutes = map.get("gpsStationaryLogIntervalMinutes");
                    gpsMovingSpeedObject = map.get("gpsMovingSpeed");
                    gpsAccuracy = map.get("gpsAccuracy");
                    logIMEIObject = map.get("logIMEI");
                    sendLocationChangeEventObject = map.get("sendLocationChangeEvent");
                }
                // Whole numbers come back from Firebase as Long, so only Long is accepted. A value
                // below the 5 s minimum is replaced by the 20 s default rather than raised to 5.
                // For example, 3 gives 20 and 8 gives 8.
                if (gpsMovingLogIntervalSeconds != null && gpsMovingLogIntervalSeconds instanceof Long) {
                    Long gpsMovingLogSecondsCandidate = (Long) gpsMovingLogIntervalSeconds;
                    if (gpsMovingLogSecondsCandidate >= GPS_MOVING_MINIMUM_LOG_INTERVAL_SECONDS) {
                        gpsMovingLogSeconds = gpsMovingLogSecondsCandidate;
                    } else {
                        gpsMovingLogSeconds = DEFAULT_GPS_MOVING_LOG_INTERVAL_SECONDS;
                    }
                } else {
                    gpsMovingLogSeconds = DEFAULT_GPS_MOVING_LOG_INTERVAL_SECONDS;
                }
                // Same rule as above: below 1 minute falls back to 5 minutes, so 0 gives 5.
                if (gpsStationaryLogIntervalMinutes != null && gpsStationaryLogIntervalMinutes instanceof Long) {
                    Long gpsStationaryLogCandidate = (Long) gpsStationaryLogIntervalMinutes;
                    if (gpsStationaryLogCandidate >= GPS_STATIONARY_MINIMUM_LOG_INTERVAL_MINUTES) {
                        gpsStationaryLogMinutes = gpsStationaryLogCandidate;
                    } else {
                        gpsStationaryLogMinutes = DEFAULT_GPS_STATIONARY_LOG_INTERVAL_MINUTES;
                    }
                } else {
                    gpsStationaryLogMinutes = DEFAULT_GPS_STATIONARY_LOG_INTERVAL_MINUTES;
                }
                // Must be stored with a fraction. A whole number such as 1 arrives as Long, fails
                // this check and yields 0.75. The default also acts as the floor, so 0.5 gives
                // 0.75.
                if (gpsMovingSpeedObject != null && gpsMovingSpeedObject instanceof Double) {
                    Double gpsMovingSpeedCandidate = (Double) gpsMovingSpeedObject;
                    if (gpsMovingSpeedCandidate >= DEFAULT_MOVING_SPEED) {
                        gpsMovingSpeed = gpsMovingSpeedCandidate;
                    } else {
                        gpsMovingSpeed = DEFAULT_MOVING_SPEED;
                    }
                } else {
                    gpsMovingSpeed = DEFAULT_MOVING_SPEED;
                }
                // No range check. Because fixes are accepted when accuracy <= limit, 0 accepts
                // only exact fixes and a negative value rejects every fix after the first.
                if (gpsAccuracy != null && gpsAccuracy instanceof Long) {
                    accuracyLimit = (Long) gpsAccuracy;
                } else {
                    accuracyLimit = DEFAULT_ACCURACY_LIMIT;
                }
                // Unlike the numeric settings, a missing or non-Boolean value leaves the current
                // flag unchanged.
                if (logIMEIObject != null && logIMEIObject instanceof Boolean) {
                    logIMEIEnabled = (boolean) logIMEIObject;
                }
                if (sendLocationChangeEventObject != null && sendLocationChangeEventObject instanceof Boolean) {
                    sendLocationChangeEvent = (boolean) sendLocationChangeEventObject;
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                StringBuilder sb = new StringBuilder();
                sb.append(TAG + "onCancelled Firebase Connection");
                if (firebaseError != null) {
                    sb.append(firebaseError.getMessage());
                }
                CyririoErrorHelper.logException(TAG, new Throwable(sb.toString()));
            }
        });
    }

    /**
     * Location listening starts only when Play services are available. With a handler, client
     * callbacks arrive on that handler's looper. Each call builds and connects a new client.
     */
    synchronized void connectGoogleLocationClient(Handler handler) {
        Log.d(TAG, "buildGoogleLocationClient");
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(CyriRioApplication.getInstance().getApplicationContext());
        // When Play services are missing, the report includes API level, IMEI and user id, and the
        // device state is logged as false.
        if (resultCode == ConnectionResult.SUCCESS) {
            locationChangeListener.startListening();
            Log.d(TAG, "Google Play service is available");
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(CyriRioApplication.getInstance().getApplicationContext());
            builder.addConnectionCallbacks(this);
            builder.addOnConnectionFailedListener(this);
            builder.addApi(LocationServices.API);
            if (handler != null) {
                builder.setHandler(handler);
            }
            googleApiClient = builder.build();
            googleApiClient.connect();
        } else {
            Log.d(TAG, "Google Play service is not available resultCode: " + resultCode);
            int apiLevel = Build.VERSION.SDK_INT;
            String IMEINumber = getIMEINumber();
            int userId = PreferencesHelper.getUserId(CyriRioApplication.getInstance().getApplicationContext());
            Exception serviceUnavailableException = new LocationTrackingServicesUnavailableException("Google Play Service is not available resultCode: " + resultCode + ", apiLevel: " + apiLevel + ", IMEI: " + IMEINumber + ", userID: " + userId);
            CyririoErrorHelper.logException(serviceUnavailableException);
            logDeviceInformation(false, "Google Play service is not available resultCode: " + resultCode);
        }
    }

    /**
     * The state is checked on every trigger because, if an exception is caught in
     * Google Play Service, it can drop the client from tracking and the link has to be
     * re-established. If the connection was lost, the client is reconnected and no
     * location updates are requested; otherwise location updates are requested again.
     *
     * @param handler handler whose looper receives the location updates, may be null
     */
    void checkReconnect(Handler handler) {
        if (googleApiClient != null) {
            if (!googleApiClient.isConnected()) {
                Log.d(TAG, "Reconnecting Google Play service api client");
                googleApiClient.reconnect();
            } else {
                Context context = CyriRioApplication.getInstance().getApplicationContext();
                if (googleApiClient.isConnected()) {
                    // Both fine and coarse permission are required here; otherwise a toast is
                    // shown and no updates are requested.
                    if (ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(context,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Kept in the field because stopLocationUpdates only removes updates when
                        // it is non-null.
                        locationRequest = createLocationRequest();
                        if (handler != null) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this, handler.getLooper());
                        } else {
                            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                        }
                    } else {
                        Toast.makeText(context, "Please grant Cyririo permissions in order to use the application.",
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");
        logDeviceInformation(true, "onConnected");
        try {
            // Null when there is no cached fix. A cached fix that fails the accuracy limit still
            // becomes lastLocation, but the reported time stays null, so the first update is
            // logged whatever its accuracy.
            lastLocation = LocationServices.FusedLocationApi.
                    getLastLocation(googleApiClient);
            if (lastLocation != null) {
                android.util.Log.d(TAG, "Last location: " + lastLocation);
                if (lastLocation.getAccuracy() <= accuracyLimit) {
                    lastLocationReportedTime = new DateTime();
                    logLocation(lastLocation);
                }
            }
            // These updates are delivered on the current thread's looper, not the handler's, and
            // lastLocationId is not stored here.
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, createLocationRequest(), this);
            }
        } catch (SecurityException se) {
            CyririoErrorHelper.logException(TAG, "Location services error", se);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        logDeviceInformation(false, "onConnectionSuspended");
        CyririoErrorHelper.logException(TAG, null,
                new RuntimeException("onConnectionSuspended: " + cause));
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        logDeviceInformation(false, "onConnectionFailed " + connectionResult.toString());
        CyririoErrorHelper.logException(TAG, null,
                new RuntimeException("onConnectionFailed " + connectionResult.toString()));
    }

    private void logDeviceInformation(boolean state, String reason) {
        DeviceInformationFirebase.getInstance(CyriRioApplication.getInstance().getApplicationContext()).logDeviceInformation(state, reason);
    }

    /**
     * The fused provider runs at a fixed 5 s cadence regardless of the configured log intervals.
     * Logging frequency is throttled in shouldLogLocation instead. A max wait equal to the
     * interval keeps batches to about one update.
     */
    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        //Set the update interval to 5 seconds
        locationRequest.setInterval(5000L);
        //Set the fastest update interval to 1 second
        locationRequest.setFastestInterval(1000L);
        locationRequest.setMaxWaitTime(5000L);
        return locationRequest;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Computed from every update, including inaccurate ones, and before the log decision.
        // Speed is in m/s, so 0.75 m/s or faster counts as moving. A fix without speed reports 0
        // and counts as stationary.
        isMoving = (location.getSpeed() >= gpsMovingSpeed);
        if (shouldLogLocation(location)) {
            logDeviceInformation(true, "locationChanged " + location);
            logLocation(location);
            lastLocation = location;
            lastLocationReportedTime = new DateTime();
        }
    }

    /**
     * Decides whether a location should be logged, based on its accuracy and the
     * moving or stationary log interval.
     */
    private boolean shouldLogLocation(Location location) {
        boolean shouldLog = false;

        // The first fix after start is always logged, without an accuracy check, and it seeds both
        // the location and the time.
        if (lastLocation == null || lastLocationReportedTime == null) {
            shouldLog = true;
            lastLocationReportedTime = new DateTime();
            lastLocation = location;
            return shouldLog;
        }

        // Inaccurate fixes never advance lastLocationReportedTime, so the interval keeps running
        // from the last logged fix.
        boolean isAccurate = (location.getAccuracy()) <= accuracyLimit;
        if (!isAccurate) {
            return shouldLog;
        }
        if (isMoving) {
            long timeDifferenceMillis = new DateTime().getMillis() - lastLocationReportedTime.getMillis();
            // Strictly greater. With the 20 s default, a fix 20 000 ms after the last one is
            // skipped and the next one at 5 s more is logged.
            if (timeDifferenceMillis > (gpsMovingLogSeconds * 1000)) {
                shouldLog = true;
            }
        } else {
            long timeDifferenceMillis = new DateTime().getMillis() - lastLocationReportedTime.getMillis();
            // With the 5 minute default, the threshold is 5 * 60 * 1000 = 300 000 ms.
            if (timeDifferenceMillis > (gpsStationaryLogMinutes * 60 * 1000)) {
                shouldLog = true;
            }
        }
        return shouldLog;
    }

    /**
     * Whether a nearest beacon is stored for the user.
     */
    private boolean isNearBeacon() {
        return PreferencesHelper.getNearestBeacon(CyriRioApplication.getInstance().getApplicationContext()) != null;
    }

    /**
     * The listener always stops. Updates are removed and the client disconnected only when it is
     * connected, a request was stored and both permissions are granted; otherwise the client stays
     * connected.
     */
    void stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates");
        logDeviceInformation(false, "stopLocationUpdates");
        locationChangeListener.stopListening();
        if (googleApiClient != null && googleApiClient.isConnected()) {
            if (locationRequest != null) {
                Context context = CyriRioApplication.getInstance().getApplicationContext();
                if (ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(
                            googleApiClient, this);
                    googleApiClient.disconnect();
                } else {
                    Toast.makeText(context, "Please grant Cyririo permissions in order to use the application.",
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * getDeviceId needs phone-state permission and can return null on devices without an IMEI.
     */
    private String getIMEINumber() {
        TelephonyManager tMgr = (TelephonyManager) CyriRioApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String imeiNumber = tMgr.getDeviceId();
        return imeiNumber;
    }

    /**
     * A null location is ignored. companyId and airportId fall back to 0 when account info or the
     * airport is missing; userId is read without such a fallback.
     */
    private void logLocation(Location location) {
        if (location != null) {
            Map<String, Object> payloadMap = new HashMap<String, Object>();
            UserAccountInfo userAccountInfo = UserAccountInfo.getInstance();
            payloadMap.put("userId", GlobalUserService.getInstance().getMe().getUserId());
            payloadMap.put("companyId", userAccountInfo != null ? userAccountInfo.getCompanyId() : 0);
            // Device time shifted by the Firebase server offset, so timestamps follow the server
            // clock even when the device clock is off.
            payloadMap.put("date", System.currentTimeMillis() + FirebaseUtil.getFirebaseServerOffset());
            payloadMap.put("lat", location.getLatitude());
            payloadMap.put("lon", location.getLongitude());
            payloadMap.put("accuracy", location.getAccuracy());
            payloadMap.put("speed", location.getSpeed());
            if (logIMEIEnabled) {
                payloadMap.put("imei", getIMEINumber());
            }
            payloadMap.put("airportId", userAccountInfo!=null && userAccountInfo.getAirport()!=null?userAccountInfo.getAirport().getId():0);
            Log.d(TAG, "Payload: "+payloadMap);
            submitToServer(payloadMap);
        }
    }

    /**
     * The write is attempted even without network. goOnline and re-authentication run only when
     * the network is up.
     */
    private void submitToServer(Object organizedData) {
        FirebaseDatabase database = FirebaseUtil.getFirebaseDatabase();
        if (!CheckNetworkConnectivity.checkNowDirect(
                CyriRioApplication.getInstance().getApplicationContext())) {
            Log.d(TAG, "NETWORK CONNECTION DOWN");
        } else {
            database.goOnline();
            //Make sure the firebase is authenticated
            FirebaseAuthentication.checkLastTimestampAndReAuthenticate();
        }
        FirebaseDatabase firebaseDatabase = FirebaseUtil.getFirebaseDatabase();
        DatabaseReference myRef = firebaseDatabase.getReference().child("/locations/queues/gps/tasks");
        // Keeps this queue synced locally, so writes made offline are held and sent once
        // connected.
        myRef.keepSynced(true);
        // push() creates a child with a unique, time-ordered key, so each fix becomes its own task
        // and none overwrites another.
        DatabaseReference archiveRef = myRef.push();
        archiveRef.setValue(organizedData, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                // Called after the server accepts or rejects the write, so an offline write
                // reports only after reconnecting.
                if (firebaseError != null) {
                    Log.d(TAG, "onComplete firebaseError " + firebaseError.getMessage());
                    int userId = PreferencesHelper.getUserId(CyriRioApplication
                            .getInstance().getApplicationContext());
                    Exception serviceUnavailableException = new LocationTrackingServicesUnavailableException("Not able to submit Location to firebase: FirebaseErrorMessage: " + firebaseError.getMessage() + ", userID: " + userId);
                    CyririoErrorHelper.logException(serviceUnavailableException);
                }
            }
        });
    }
}
