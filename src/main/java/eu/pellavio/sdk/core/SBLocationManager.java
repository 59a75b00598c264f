/*
 * Runs a periodic BLE scan loop that turns advertisement sightings into per-window beacon sets and
 * reports enter, stay, exit and proximity changes to listeners. A Handler alternates scanning on
 * and off every frequencyDelay milliseconds while monitoring is set. During a window, onLeScan
 * parses each record, filters it through the registered regions and collects it in rangingBeacons.
 * When the window stops, onStopLeScan compares it with the previous window in rangedBeacons,
 * smooths proximity through SBProximityFilter, and then makes the current window the previous one.
 * Regions are keyed by SBUtils.uniqueIDForRegion and must have distinct identifiers.
 */
package eu.pellavio.sdk.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import eu.pellavio.sdk.calibrator.SBCalibrator;
import eu.pellavio.sdk.utils.SBLogger;
import eu.pellavio.sdk.utils.SBUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class SBLocationManager implements BluetoothAdapter.LeScanCallback {

    private Context context;
    private boolean isDebug;
    private boolean isMonitoring;
    private boolean isScanning;

    /**
     * Beacons seen in the last completed scan window, keyed by SBUtils.uniqueIDForBeacon.
     */
    private HashMap<String, SBBeacon> rangedBeacons;
    /**
     * Beacons seen in the window now running; it is emptied at the end of each window.
     */
    private HashMap<String, SBBeacon> rangingBeacons;
    /**
     * The calibrated proximity from a beacon's first sighting, stored as Proximity.getValue(), and
     * never overwritten afterwards.
     */
    private HashMap<String, Integer> rangedBeaconsProximities;
    private ArrayList<SBScanDeviceListener> scanDeviceListeners;
    private ArrayList<SBLocationManagerListener> locationListeners;

    /**
     * Both the length of each scan window and the pause after it.
     */
    private Frequency frequencyDelay;
    private Handler serviceHandler;
    private HashMap<String, SBRegion> regions;
    private BluetoothGatt bluetoothGatt;
    private BluetoothAdapter bluetoothAdapter;


    //	getters setters public methods
    private static SBLocationManager _instance;

    /**
     * Lazy singleton: the context passed on the first call is kept, and contexts passed later are
     * ignored.
     */
    public static SBLocationManager getInstance(Context context) {
        if (null == SBLocationManager._instance) {
            _instance = new SBLocationManager(context);
        }

        return _instance;
    }

    /**
     * bluetoothAdapter is assigned only when BLE is reported supported;
     * startMonitoringAllBeaconRegions and addBeaconRegion check the same condition before going
     * further.
     */
    private SBLocationManager(Context context) {
        super();

        this.context = context;

        this.isMonitoring = false;
        this.rangedBeacons = new HashMap<String, SBBeacon>();
        this.rangingBeacons = new HashMap<String, SBBeacon>();
        this.rangedBeaconsProximities = new HashMap<String, Integer>();
        this.scanDeviceListeners = new ArrayList<SBScanDeviceListener>();
        this.locationListeners = new ArrayList<SBLocationManagerListener>();
        this.frequencyDelay = Frequency.DEFAULT;
        this.serviceHandler = new Handler();
        this.regions = new HashMap<String, SBRegion>();

        if (this.bleIsSupported()) {
            BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();

            // A missing or disabled adapter is only logged; construction still completes.
            if (this.bluetoothAdapter == null || !this.bluetoothAdapter.isEnabled()) {
                SBLogger.e("Bluetooth seems to be inactive! Switch on to use PellaVio library!");
            }
        } else {
            SBLogger.w("Bluetooth Low Energy (BLE) not supported!");
        }

    }

    /**
     * Silent mode is the inverse of the debug flag.
     */
    public void setSilentMode(boolean isSilent) {
        this.isDebug = !isSilent;
    }

    public boolean isDebug() {
        return isDebug;
    }

    private boolean bleIsSupported() {
        return SBUtils.bluetoothLowEnergyIsSupported(context);
    }

    public void setUpdateFrequency(Frequency frequency) {
        this.frequencyDelay = frequency;
    }

    /**
     * A listener already present, found via contains and so equals, is not added twice; returning
     * this allows chained calls.
     */
    public SBLocationManager addScanDeviceListener(SBScanDeviceListener listener) {
        if (!this.scanDeviceListeners.contains(listener)) {
            this.scanDeviceListeners.add(listener);
        }
        return this;
    }

    public SBLocationManager removeScanDeviceListener(SBScanDeviceListener listener) {
        if (this.scanDeviceListeners.contains(listener)) {
            this.scanDeviceListeners.remove(listener);
        }
        return this;
    }

    public SBLocationManager addBeaconLocationListener(SBLocationManagerListener listener) {
        System.out.println("addBeaconLocationListener(" + listener);
        if (!this.locationListeners.contains(listener)) {
            this.locationListeners.add(listener);
        }
        return this;
    }

    public SBLocationManager removeBeaconLocationListener(SBLocationManagerListener listener) {
        if (this.locationListeners.contains(listener)) {
            this.locationListeners.remove(listener);
        }
        return this;
    }

    public boolean addEntireSBRegion() {
        return addBeaconRegion(SBRegion.entireSBRegion());
    }

    /**
     * Returns false without changes when BLE is unsupported, the region is null, another region
     * has the same identifier ignoring case, or a region with the same unique ID is already
     * stored; otherwise it stores the region and returns true.
     */
    public boolean addBeaconRegion(SBRegion region) {

        if (!this.bleIsSupported()) {
            SBLogger.e("Bluetooth seems to be inactive! Switch on to use PellaVio library!");
            return false;
        }

        if (region == null) {
            return false;
        }

        boolean providedId = false;
        for (SBRegion r: this.regions.values()) {
            if (r.getIdentifier().equalsIgnoreCase(region.getIdentifier())) {
                providedId = true;
                break;
            }
        }

        if (providedId) {
            SBLogger.w("Another region with same identifier [%s] was found! Region skipped! Pick another one!");
            return false;
        }

        // The unique ID, not the identifier, is the map key, so removeBeaconRegion later finds the
        // region by its UUID, major and minor data.
        String uniqueId = SBUtils.uniqueIDForRegion(region);
        if (this.regions.keySet().contains(uniqueId)) {
            return false;
        }

        this.regions.put(uniqueId, region);
        return true;
    }

    /**
     * Looks the region up by its unique ID, so any region object with the same ID removes the
     * stored one.
     */
    public boolean removeBeaconRegion(SBRegion region) {
        if (region == null) {
            return false;
        }

        String uniqueId = SBUtils.uniqueIDForRegion(region);
        if (!this.regions.keySet().contains(uniqueId)) {
            return false;
        }

        this.regions.remove(uniqueId);
        return true;
    }

    /**
     * Each call schedules the next one with the flag inverted. With DEFAULT, scanning runs from 0
     * to 3000 ms, stops and is evaluated at 3000, restarts at 6000, and so on.
     */
    private void startScanBLEDevices(boolean flag) {
        // When monitoring is off, even a scheduled "start" call takes this branch, so stopping
        // always ends with one last stop and window evaluation.
        if (flag && this.isMonitoring) {
            this.isScanning = true;
            bluetoothAdapter.startLeScan(null, this);
        } else {
            this.isScanning = false;
            bluetoothAdapter.stopLeScan(this);
            this.onStopLeScan();
        }

        // Rescheduling happens only while monitoring, so the call made after monitoring is
        // switched off is the last one of the loop.
        if (this.isMonitoring) {
            this.serviceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScanBLEDevices(!flag);
                }
            }, frequencyDelay.getValue());
        }
    }

    public void startMonitoringAllBeaconRegions() {
        if (!this.bleIsSupported()) {
            SBLogger.e("Bluetooth seems to be inactive! Switch on to use PellaVio library!");
            return;
        }

        this.isMonitoring = true;

        // Drops pending toggles, so calling start again while monitoring restarts the cycle
        // instead of running two interleaved loops.
        this.serviceHandler.removeCallbacksAndMessages(null);
        this.startScanBLEDevices(true);
    }

    /**
     * Takes effect at the next scheduled toggle; scanning continues until then, and that toggle
     * still reports the window.
     */
    public void stopMonitoringAllBeaconRegions() {
        this.isMonitoring = false;
    }

    public boolean isMonitoring() {
        return isMonitoring;
    }

    public boolean isScanning() {
        return isScanning;
    }

    /**
     * A view of the map's values, so its contents change when each window ends and rangedBeacons
     * is replaced.
     */
    public Collection<SBBeacon> getRangedBeacons() {
        return rangedBeacons.values();
    }

    //	override methods
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        final SBBeacon beacon = SBBeacon.fromScanData(scanRecord, rssi);

        if (beacon == null) {
            // Records that are not beacons reach scan listeners only when no region is registered.
            if (this.regions.isEmpty()) {
                for (SBScanDeviceListener listener : this.scanDeviceListeners) {
                    listener.onDeviceScan(device, rssi, scanRecord);
                }
            }
            return;
        }

        // With no regions every parsed beacon is accepted; otherwise a single matching region is
        // enough.
        boolean insideOneOfTheRegions = this.regions.isEmpty();
        if (!insideOneOfTheRegions) {
            for (SBRegion region : this.regions.values()) {
                if (region.isMatching(beacon)) {
                    insideOneOfTheRegions = true;
                    break;
                }
            }
        }

        if (!insideOneOfTheRegions) {
            return;
        }

        String uniqueId = SBUtils.uniqueIDForBeacon(beacon);
        // Shares the lock with onStopLeScan, so a sighting is never added while the window is
        // being compared and cleared.
        synchronized (this) {
            // Repeat sightings in one window overwrite each other, so the stored beacon carries
            // the latest rssi.
            rangingBeacons.put(uniqueId, beacon);
        }

        // Only a beacon's first sighting gets a calibrated proximity here; later sightings leave
        // the stored value unchanged.
        if (!this.rangedBeaconsProximities.containsKey(uniqueId)) {

            SBCalibrator calibrator = SBCalibrator.defaultCalibrator(context);
            SBBeacon.Proximity p = calibrator.proximityUsingCustomAccuracy(beacon);

            rangedBeaconsProximities.put(uniqueId, p.getValue());
        }

        if (!this.scanDeviceListeners.isEmpty()) {
            for (SBScanDeviceListener listener : this.scanDeviceListeners) {
                listener.onDeviceScan(device, rssi, scanRecord);
            }
        }

    }

    /**
     * Called once per window from the stop branch of startScanBLEDevices; listener callbacks run
     * while the lock is held.
     */
    private void onStopLeScan() {

        synchronized (this) {
            // check for entered and exited beacons
            ArrayList<SBBeacon> enteredBeacons = new ArrayList<SBBeacon>();
            ArrayList<SBBeacon> discoveredBeacons = new ArrayList<SBBeacon>();
            ArrayList<SBBeacon> exitedBeacons = new ArrayList<SBBeacon>();

            ArrayList<String> scannedIds = new ArrayList<String>();

            // Example: previous window {A, B} and current window {B, C} give entered [C],
            // discovered [B] and exited [A].
            for (SBBeacon beacon : this.rangingBeacons.values()) {
                String uniqueId = SBUtils.uniqueIDForBeacon(beacon);
                scannedIds.add(uniqueId);

                if (!this.rangedBeacons.keySet().contains(uniqueId)) {
                    //entered beacon
                    enteredBeacons.add(beacon);
                } else {
                    discoveredBeacons.add(beacon);
                }
            }

            for (String uniqueId : this.rangedBeacons.keySet()) {
                if (!scannedIds.contains(uniqueId)) {
                    //exited beacon
                    exitedBeacons.add(this.rangedBeacons.get(uniqueId));
                }
            }

            // Callbacks fire in the order entered, discovered, exited, and each one only when its
            // list is non-empty.
            if (!enteredBeacons.isEmpty()) {
                for (SBLocationManagerListener listener : this.locationListeners) {
                    listener.onEnteredBeacons(enteredBeacons);
                }
            }

            if (!discoveredBeacons.isEmpty()) {
                for (SBLocationManagerListener listener : this.locationListeners) {
                    listener.onDiscoveredBeacons(discoveredBeacons);
                }
            }

            if (!exitedBeacons.isEmpty()) {
                for (SBLocationManagerListener listener : this.locationListeners) {
                    listener.onExitedBeacons(exitedBeacons);
                }
            }


            SBCalibrator calibrator = SBCalibrator.defaultCalibrator(this.context);
            SBProximityFilter proximityFilter = SBProximityFilter.getInstance();

            for (SBBeacon beacon : this.rangingBeacons.values()) {
                // Calculate proximity
                SBBeacon.Proximity previousBeaconProximity = proximityFilter.getProximity(beacon);
                SBBeacon.Proximity beaconProximity = beacon.getProximity();
                // Calibrated thresholds, when the calibrator has values, replace the
                // default-threshold result from getProximity.
                if (calibrator.hasValues()) {
                    beaconProximity = calibrator.proximityUsingCustomAccuracy(beacon);
                }

                // Add value to filter
                proximityFilter.addValue(SBUtils.uniqueIDForBeacon(beacon), beaconProximity);
                beaconProximity = proximityFilter.getProximity(beacon);

                // Listeners hear only changes in the smoothed value, not changes in the raw
                // reading.
                if (previousBeaconProximity != beaconProximity) {
                    for (SBLocationManagerListener listener : this.locationListeners) {
                        listener.onUpdatedProximity(beacon, previousBeaconProximity, beaconProximity);
                    }
                }

            }

            // The swap must follow both the comparison and the proximity loop, which still read
            // the previous window and the current one.
            this.rangedBeacons.clear();
            this.rangedBeacons.putAll(this.rangingBeacons);
            this.rangingBeacons.clear();

        }

    }

    /**
     * Values are milliseconds for Handler.postDelayed; HIGH gives 1-second scan windows and
     * 1-second pauses.
     */
    public enum Frequency {

        HIGH(1000),
        DEFAULT(3000),
        LOW(5000);

        private final long value;

        private Frequency(long value) {
            this.value = value;
        }

        public final long getValue() {
            return this.value;
        }
    }

}
