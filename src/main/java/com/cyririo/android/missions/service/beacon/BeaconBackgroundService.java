package com.cyririo.android.missions.service.beacon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.FirebaseUtil;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.missions.model.LocationDevice;
import com.cyririo.android.missions.model.beacon.AbstractBeacon;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Started service that scans for beacons for a set window and posts each known beacon seen. It
 * then compares the result with the previous scan saved in preferences, queues changes to
 * Firebase, and stops itself.
 */
public class BeaconBackgroundService extends Service {

    private static final String TAG = BeaconBackgroundService.class.getName();
    private static final long DEFAULT_SCAN_DURATION_SECONDS = 15L;
    private static final int STOP_SERVICE = 0;

    private BeaconDeviceManager beaconDeviceManager;
    private long scanDurationSeconds = DEFAULT_SCAN_DURATION_SECONDS;
    private HashMap<String, AbstractBeacon> scannedBeacons = new HashMap<>();
    private boolean scanInProgress = false;
    private DatabaseReference scanDurationReference;
    private ValueEventListener scanDurationListener;

    /**
     * The listener updates scanDurationSeconds each time the remote value changes. A scan that is
     * already running keeps the duration it started with.
     */
    public BeaconBackgroundService() {
        Log.d(TAG, "initialize background service");

        // Query Firebase for what the scanDurationSeconds should be.
        FirebaseDatabase database = FirebaseUtil.getFirebaseDatabase();
        scanDurationReference =
                database.getReference().child("/android/global/beaconScanDurationSeconds");
        scanDurationListener = scanDurationReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "onDataChange: " + dataSnapshot);
                Object value = dataSnapshot.getValue();

                if (value != null && value instanceof Long) {
                    // The duration never drops below the default: 5 becomes 15, and 30 stays 30. A
                    // missing value or a non-Long value resets it to 15.
                    scanDurationSeconds = Math.max((Long) value, DEFAULT_SCAN_DURATION_SECONDS);
                } else {
                    scanDurationSeconds = DEFAULT_SCAN_DURATION_SECONDS;
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (scanDurationReference != null && scanDurationListener != null) {
            scanDurationReference.removeEventListener(scanDurationListener);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand flags: " + flags + ", startId: " + startId);

        if (intent == null) {
            // We didn't resurrect from a crash, or start with the correct intent, so stop self.
            stopSelf();
            return START_NOT_STICKY;
        }

        // A missing extra counts as STOP_SERVICE, so only an explicit nonzero code starts a scan.
        int requestCode = intent.getIntExtra("requestCode", STOP_SERVICE);

        if (requestCode == STOP_SERVICE) {
            stopSelf();
        } else {
            // Check and set happen under one lock, so two start commands cannot both begin a scan.
            // A request that arrives during a scan is dropped, not queued.
            synchronized (this) {
                if (scanInProgress) {
                    // If we are in the process of scanning for beacons, we return here. The current job will finish, and log for firebase like normal.
                    Log.d(TAG, "Scan in progress, returning");
                    return START_NOT_STICKY;
                }

                // Scan for beacons
                scanInProgress = true;
            }

            startListeningForBeacon();
            // The window is scanDurationSeconds * 1000 ms, e.g. 15 s is 15000 ms. Per-second ticks
            // are ignored.
            new CountDownTimer(1000 * scanDurationSeconds, 1000) {
                // Time is in millis
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    stopListeningForBeacon();

                    // Send an eventBus message for each beacon discovered.
                    for (AbstractBeacon beacon : scannedBeacons.values()) {
                        EventBus.getDefault().post(new BeaconDiscoveredEvent(beacon));
                    }

                    logAllScannedBeacons();

                    stopSelf();
                    scanInProgress = false;
                }
            }.start();
        }

        return START_NOT_STICKY;
    }

    /**
     * Tell the beaconDeviceManager to start listening for new beacons.
     * Discovered beacons that are known location devices are collected in scannedBeacons.
     */
    private void startListeningForBeacon() {
        Log.d(TAG, "startListeningForBeacon");

        // The manager and its listener are created once per service instance and reused by later
        // scans.
        if (beaconDeviceManager == null) {
            beaconDeviceManager = new BeaconDeviceManager(getApplicationContext());
            beaconDeviceManager.setBeaconDeviceListener(new BeaconListener() {
                @Override
                public void onBeaconsDiscovered(List<AbstractBeacon> beacons) {

                    for (AbstractBeacon beacon : beacons) {
                        // Only known location devices are kept. They are keyed by hashKey, so a
                        // repeat sighting replaces the entry and the latest rssi and distance win.
                        if (LocationDeviceManager.getInstance().isKnownLocationDevice(beacon)) {
                            scannedBeacons.put(beacon.hashKey(), beacon);
                            EventBus.getDefault().post(new BeaconDiscoveredEvent(beacon));
                        }
                    }
                }

                @Override
                public void onBeaconError(BeaconException e) {

                }
            });
        }

        beaconDeviceManager.startFindingBeacons();
    }

    private void stopListeningForBeacon() {
        Log.d(TAG, "stopListeningForBeacon");
        if (beaconDeviceManager != null) {
            beaconDeviceManager.stopFindingBeacons();
        }
    }

    /**
     * Helper method used for submitting the scanned beacon data, including which ones are true/false, to Firebase.
     */
    private void logAllScannedBeacons() {
        Log.d(TAG, "AllScannedBeacons: " + scannedBeacons.values());
        // The previous set must be read before it is overwritten below. Saving first would make
        // the comparison see no changes.
        HashMap<String, AbstractBeacon> oldScannedBeacons = PreferencesHelper.getScannedAllBeacons(this);

        PreferencesHelper.setScannedAllBeacons(this, scannedBeacons);

        // First loop through the old scanned beacons that are not in the new list.
        // This will happen if you turn them off and that prevents them from sending any signal
        // (but could also be when enough time elapses without the beacon sending a signal).
        if (oldScannedBeacons != null) {
            for (AbstractBeacon beacon : oldScannedBeacons.values()) {
                if (!scannedBeacons.containsKey(beacon.hashKey())) {
                    submitPayloadToFirebase(getLocationFalsePayload(beacon));
                }
            }
        }

        // Together with the loop above, this logs only changes: beacons that left get
        // atLocation=false, newly seen beacons get atLocation=true, and beacons still present
        // write nothing.
        for (AbstractBeacon beacon : scannedBeacons.values()) {

            // If we've already logged this beacon, then skip writing to firebase.
            if (oldScannedBeacons != null && oldScannedBeacons.containsKey(beacon.hashKey())) {
                continue;
            }

            LocationDevice device = LocationDeviceManager.getInstance().getKnownLocationDevice(beacon);
            Map<String, Object> payload = getUserPayload();

            // If no device is found, the payload carries only the user fields.
            if (device != null) {
                payload.put("beaconId", device.getId());
                payload.put("locationId", device.getAirportLocationId());
                payload.put("name", device.getAirportLocation().getName());
                payload.put("airportId", device.getAirportLocation().getAirportId());
                payload.put("lat", device.getAirportLocation().getLatitude());
                payload.put("lon", device.getAirportLocation().getLongitude());
                payload.put("terminal", device.getAirportLocation().getTerminal());
                payload.put("rssi", beacon.getRssi());
                payload.put("distance", beacon.getDistance());
                payload.put("atLocation", true);
            }

            submitPayloadToFirebase(payload);
        }
    }

    /**
     * Helper method that creates a data structure with the user, company and current server date.
     */
    private Map<String, Object> getUserPayload() {
        Map<String, Object> payload = new HashMap<>();
        payload.put("userId", GlobalUserService.getInstance().getMe().getUserId());
        payload.put("companyId", UserAccountInfo.getInstance().getCompanyId());
        // The local clock plus the Firebase server offset approximates server time.
        payload.put("date", System.currentTimeMillis() + FirebaseUtil.getFirebaseServerOffset());
        return payload;
    }

    /**
     * Helper method that creates a user payload marking the user as not at the beacon's location.
     */
    private Map<String, Object> getLocationFalsePayload(AbstractBeacon beacon) {
        Map<String, Object> payload = getUserPayload();
        // When the device is no longer known, the ids are left out but atLocation=false is still
        // sent.
        LocationDevice device = LocationDeviceManager.getInstance().getKnownLocationDevice(beacon);

        if (device != null) {
            payload.put("beaconId", device.getId());
            payload.put("locationId", device.getAirportLocationId());
        }

        payload.put("atLocation", false);
        return payload;
    }

    /**
     * Helper method used to push a data structure to firebase with information about the scanned beacons.
     *
     * @param payload, Map with information about the beacons.
     */
    private void submitPayloadToFirebase(Map<String, Object> payload) {
        Log.d(TAG, "submitPayloadToFirebase: Payload: " + payload);
        FirebaseDatabase database = FirebaseUtil.getFirebaseDatabase();
        DatabaseReference beaconsFirebaseRef =
                database.getReference().child("/locations/queues/beacons/tasks");
        // push() creates a new unique child, so each payload becomes its own queue entry. A failed
        // write is logged with the user id stored in preferences.
        beaconsFirebaseRef.push().setValue(payload, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                if (firebaseError != null) {
                    Log.d(TAG, "onComplete firebaseError " + firebaseError.getMessage());
                    Context context = CyriRioApplication.getInstance().getApplicationContext();
                    int userId = PreferencesHelper.getUserId(context);
                    DatabaseException databaseException = new DatabaseException("Not able to submit beacon to firebase: " +
                            "FirebaseErrorMessage: " + firebaseError.getMessage() + ", " +
                            "userID: " + userId);
                    CyririoErrorHelper.logException(databaseException);
                }
            }
        });
        // Keeps this queue location synced in the local Firebase cache.
        beaconsFirebaseRef.keepSynced(true);
    }

    /**
     * Posted through EventBus for every known beacon seen during a scan and again when the scan
     * ends.
     */
    public class BeaconDiscoveredEvent {
        AbstractBeacon beacon;

        public BeaconDiscoveredEvent(AbstractBeacon beacon) {
            this.beacon = beacon;
        }

        public AbstractBeacon getBeacon() {
            return beacon;
        }
    }
}
