package eu.pellavio.sdk.platform;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import eu.pellavio.sdk.analytics.data.common.DBManager;
import eu.pellavio.sdk.analytics.data.models.AnalyticData;
import eu.pellavio.sdk.app.json.JSONResponse;
import eu.pellavio.sdk.app.utils.ASyncTaskUtils;
import eu.pellavio.sdk.app.utils.PrefUtils;
import eu.pellavio.sdk.calibrator.SBCalibrator;
import eu.pellavio.sdk.calibrator.SBCalibratorManager;
import eu.pellavio.sdk.connectivity.NetworkConnectivityListener;
import eu.pellavio.sdk.core.SBBeacon;
import eu.pellavio.sdk.core.SBLocationManager;
import eu.pellavio.sdk.core.SBLocationManagerListener;
import eu.pellavio.sdk.core.SBRegion;
import eu.pellavio.sdk.http.AHttpRequest;
import eu.pellavio.sdk.http.OnAHttpRequestListener;
import eu.pellavio.sdk.utils.SBLogger;
import eu.pellavio.sdk.utils.SBUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * SBPlatform is the main entry point of the beacon platform.
 * This singleton loads beacon data from the server, notifies listeners when a beacon gets closer
 * and uploads the collected analytics datas.
 */
public final class SBPlatform implements SBLocationManagerListener {

    // Save state user preferences
    private static final String SB_PREFS_KEY = "eu.pellavio.platform.prefs";
    private static final String SB_PREFS_KEY_USER_ID = ".user_id";
    private static final String SB_PREFS_KEY_LAST_UPDATE_DATE = ".last_update_date";

    // Save state usefull filenames
    private static final String SB_DATA_BACKUP_FILENAME = "SB_data_backup.sbd";
    private static final String SB_PLATFORM_DATA_BACKUP_FILENAME = "SB_platfrom_data_backup.sbd";

    // Beacon region used by the platform
    private static final String SB_PLATFORM_REGION_ID = "eu.pellavio.platform.region.id.ABCD";

    // Handler constants
    private static final int SB_CONNECTIVITY_HANDLER_ID = 100;

    // Debug constant
    private static final int SB_ANALYTICS_DEBUG = 0;

    // HTTP REST API URLs
    private static final String SB_API_GET_DATAS_URL = "https://cms.beacon-platform.example/api/get/datas";
    private static final String SB_API_GET_CALIBRATION_URL = "https://cms.beacon-platform.example/api/get/calibration";

    private String apiKey;
    private boolean useCustomCalibration;
    private boolean httpInProgress = false;
    private Context context;
    private DBManager dbManager;
    private SBPlatformListener listener;
    private SBPlatformActivityListener activityListener;
    private JSONObject beaconsDatasMap;
    private JSONObject beaconsMap;


    // Check the network status
    private NetworkConnectivityListener networkNotifier;

    // Network connectivity handler
    private static Handler _networkHandler;

    // Singleton implementation
    private static SBPlatform _instance;

    /**
     * Returns a shared instance of SBPlatform
     *
     * @param context The application context object.
     * @return the shared instance {@link SBPlatform}.
     */
    public static SBPlatform getInstance(final Context context) {
        // Only the first call creates the instance. Later calls replace the context, but the
        // handler, database manager and region set up with the first context are kept.
        if (_instance == null) {
            _instance = new SBPlatform(context);
            // Reset only on creation. Later getInstance calls keep whatever
            // setUseCustomCalibration set.
            _instance.useCustomCalibration = false;
        } else {
            _instance.context = context;
        }
        return _instance;
    }

    /**
     * Private SBPlatform constructor to avoid external instantiation.
     *
     * @param context The application context object.
     */
    private SBPlatform(final Context context) {
        // Set shared preference name
        PrefUtils.setSharedPrefName(SBPlatform.SB_PREFS_KEY);

        // Store the application context instance.
        this.context = context;

        // Init the network handler
        _networkHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);

                // No network info do nothing
                if ((networkNotifier != null) && (networkNotifier.getNetworkInfo() != null)) {
                    int networkType = networkNotifier.getNetworkInfo().getType();
                    boolean networkIsAvailable = ((networkType == ConnectivityManager.TYPE_WIFI) || (networkType == ConnectivityManager.TYPE_WIMAX) || (networkType == ConnectivityManager.TYPE_MOBILE));

                    if ((message.what == SB_CONNECTIVITY_HANDLER_ID)
                            && (networkNotifier.getState() == NetworkConnectivityListener.State.CONNECTED)
                            && networkIsAvailable) {
                        onNetworkAvailable();
                    }
                }
            }
        };

        // Register network connectivity handler
        networkNotifier = new NetworkConnectivityListener();
        // Uses the same ID that handleMessage checks.
        networkNotifier.registerHandler(_networkHandler, SB_CONNECTIVITY_HANDLER_ID);

        this.dbManager = new DBManager(context, "SBAnalytics", 1);
        // The model class is registered before any query on AnalyticData.
        this.dbManager.addEntityModelClass(AnalyticData.class);
        this.dbManager.showLog(true);

        if (bleIsSupported()) {
            // Without BLE the platform region is never added, so no platform beacons are
            // monitored.
            SBLocationManager.getInstance(this.context).addBeaconRegion(SBRegion.create(SB_PLATFORM_REGION_ID, "85FC11DD-4CCA-4B27-AFB3-876854BB5C3B"));
        } else {
            SBLogger.w("Bluetooth Low Energy (BLE) not supported!");
        }
    }

    /* PRIVATE METHODS */

    /**
     * Checks Bluetooth Low Energy (BLE) support on the device.
     *
     * @return <code>true</code> if BLE is supported on the device.
     */
    private boolean bleIsSupported() {
        return SBUtils.bluetoothLowEnergyIsSupported(this.context);
    }

    public void setPlatformListener(SBPlatformListener listener) {
        this.listener = listener;
    }

    public void setPlatformActivityListener(SBPlatformActivityListener listener) {
        this.activityListener = listener;
    }

    private boolean isDebug() {
        return SBLocationManager.getInstance(context).isDebug();
    }

    /**
     * Errors count as zero rows, so onNetworkAvailable sees nothing pending.
     */
    private long getNumberOfAnalyticsDataEntries() {
        long result = 0;
        try {
            result = this.dbManager.getNumberOfRows(AnalyticData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private String getLocalAnalyticsDataJsonString() {
        String result = null;

        ArrayList<AnalyticData> entries = (ArrayList<AnalyticData>) this.dbManager.findAll(AnalyticData.class);
        JSONArray array = new JSONArray();
        for (AnalyticData data : entries) {
            array.add(data.toJSONObject());
        }
        result = array.toJSONString();
        return result;
    }

    /**
     * Retrieve the application files directory.
     *
     * @return the files directory, or <code>null</code> if there is no context.
     */
    private File getFileDir() {
        File result = null;
        if (context != null) {
            // Activities and Application are ContextWrapper subclasses. Any other Context type
            // would fail this cast.
            result = ((ContextWrapper) context).getFilesDir();
        }
        return result;
    }

    /**
     * Writes the given content into the file.
     *
     * @return <code>true</code> if the content was written.
     */
    private boolean writeContentIntoFile(String content, File file) {
        boolean result = false;

        // Null content or a null file writes nothing and returns false. An existing file is
        // overwritten, not appended to.
        if ((content != null) && (file != null)) {
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);
                outputStream.write(content.getBytes());
                outputStream.flush();
                outputStream.close();

                result = true;

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Reads the file lines joined without line separators.
     *
     * @return the content, or <code>null</code> if the file is missing or unreadable.
     */
    private String getContentOfFile(File file) {
        // A missing file, or a read error, gives null.
        if ((file != null) && file.exists()) {
            StringBuilder stringBuilder = new StringBuilder();

            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                String receiveString = "";
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                return stringBuilder.toString();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /* PUBLIC METHODS */

    /**
     * Starts listening to network changes and monitoring all beacon regions.
     *
     * @see #stopListening()
     */
    public void startListening() {

        networkNotifier.startListening(context);

        // Registers this instance so proximity updates reach onUpdatedProximity.
        SBLocationManager.getInstance(this.context).addBeaconLocationListener(this);

        SBLocationManager.getInstance(this.context).startMonitoringAllBeaconRegions();
    }

    /**
     * Stops listening to network changes and monitoring all beacon regions.
     *
     * @see #startListening()
     */
    public void stopListening() {

        networkNotifier.stopListening();

        SBLocationManager.getInstance(this.context).stopMonitoringAllBeaconRegions();

        SBLocationManager.getInstance(this.context).removeBeaconLocationListener(this);
    }

    /**
     * Set the API key identifying your app and load the platform datas.
     *
     * @param apiKey The string representing the key identifying your app.
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;

        // Sends the stored analytics and loads data at once. If a request is already running, only
        // the key is updated.
        loadDatasAndSendAnalytics(getLocalAnalyticsDataJsonString());
    }

    private void loadDatasAndSendAnalytics(String dataString) {
        // Only one data request runs at a time. The flag is cleared on success, on failure, and
        // when the request could not be started.
        if (this.httpInProgress) {
            return;
        }

        if (this.isDebug())
            SBLogger.d("Performs load datas and send analytics");

        // Setup HTTP parameters
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Without an API key nothing is sent and the flag stays false, so a later call can still
        // run.
        if (this.apiKey == null) {
            return;
        } else {
            params.put("api_key", this.apiKey);
        }

        // The user UID and last update date come from an earlier successful response. The first
        // request simply omits them.
        if (PrefUtils.prefContainsKey(this.context, SB_PREFS_KEY_USER_ID)) {
            params.put("user_uid", PrefUtils.getPref(this.context, SB_PREFS_KEY_USER_ID));
        }

        if (PrefUtils.prefContainsKey(this.context, SB_PREFS_KEY_LAST_UPDATE_DATE)) {
            params.put("last_update_date", PrefUtils.getPref(this.context, SB_PREFS_KEY_LAST_UPDATE_DATE));
        }

        // Analytics datas
        if (dataString != null) {
            params.put("analytics_datas", dataString);
        }

        if (this.isDebug()) SBLogger.d("Call GET datas webservice");

        // Set before the request starts so that calls arriving meanwhile are dropped by the check
        // above.
        this.httpInProgress = true;

        boolean result = ASyncTaskUtils.httpPOST(this.context, SB_API_GET_DATAS_URL, params, false, null, null, new OnAHttpRequestListener() {
            @Override
            public void onAHttpRequestSuccess(AHttpRequest httpRequest, String response) {

                // Logger
                if (SBPlatform.this.isDebug()) {
                    SBLogger.d("Response from GET DATAS: " + response);
                }

                // JSON response
                JSONResponse jsonResponse = JSONResponse.fromString(response);

                // Parse and load datas
                if (jsonResponse.isSuccess()) {
                    // Remove all analytics data entries
                    if (SBPlatform.this.isDebug()) {
                        SBLogger.d("SBPlatform clear all AnalyticData entries");
                    }

                    // Clearing the rows only after success keeps them for the next attempt when
                    // the request fails.
                    SBPlatform.this.dbManager.deleteAll(AnalyticData.class);

                    // Store response datas
                    JSONObject datas = jsonResponse.datas();

                    // The received map replaces the one in memory and is written to a backup file.
                    // A later response without this key can then restore it from disk.
                    if (datas.containsKey("beacons_data")) {
                        SBPlatform.this.beaconsDatasMap = (JSONObject) datas.get("beacons_data");
                        String stringMap = SBPlatform.this.beaconsDatasMap.toJSONString();

                        File file = new File(getFileDir(), SB_DATA_BACKUP_FILENAME);

                        if (isDebug()) {
                            SBLogger.d("BPlatform will write string info [" + file.getPath() + "]");
                        }

                        writeContentIntoFile(stringMap, file);
                    }

                    if (datas.containsKey("beacons")) {
                        SBPlatform.this.beaconsMap = (JSONObject) datas.get("beacons");

                        String stringMap = SBPlatform.this.beaconsMap.toJSONString();

                        File file = new File(getFileDir(), SB_PLATFORM_DATA_BACKUP_FILENAME);

                        if (isDebug()) {
                            SBLogger.d("SBPlatform will write [" + stringMap + "] into [" + file.getPath() + "]");
                        }

                        writeContentIntoFile(stringMap, file);
                    }

                    // User UID
                    if (datas.containsKey("user_uid")) {
                        PrefUtils.setPref(SBPlatform.this.context, SB_PREFS_KEY_USER_ID, datas.get("user_uid").toString());

                        if (isDebug()) {
                            SBLogger.d("SBPlatform will set [" + datas.get("user_uid").toString() + "] to user pref using key [" + SB_PREFS_KEY_USER_ID + "]");
                        }
                    }

                    // Last update date
                    if (datas.containsKey("last_update_date")) {
                        PrefUtils.setPref(SBPlatform.this.context, SB_PREFS_KEY_LAST_UPDATE_DATE, datas.get("last_update_date").toString());

                        if (isDebug()) {
                            SBLogger.d("SBPlatform will set [" + datas.get("last_update_date").toString() + "] to user pref using key [" + SB_PREFS_KEY_LAST_UPDATE_DATE + "]");
                        }
                    }
                }

                // No content in server
                if (jsonResponse.success() == -1) {
                    File file = new File(getFileDir(), SB_DATA_BACKUP_FILENAME);
                    boolean rezult = file.delete();
                    if (isDebug()) {
                        SBLogger.d("SBPlatform delete file at [" + file.getPath() + "] | status: " + (rezult ? "deleted" : "not deleted"));
                    }

                    file = new File(getFileDir(), SB_PLATFORM_DATA_BACKUP_FILENAME);
                    rezult = file.delete();
                    if (isDebug()) {
                        SBLogger.d("SBPlatform delete file at [" + file.getPath() + "] | status: " + (rezult ? "deleted" : "not deleted"));
                    }

                    SBPlatform.this.beaconsDatasMap = null;
                    SBPlatform.this.beaconsMap = null;
                } else {
                    File file = new File(getFileDir(), SB_DATA_BACKUP_FILENAME);
                    // The backup is reloaded only when nothing is in memory, so a fresh map from
                    // this response is kept.
                    if (SBPlatform.this.beaconsDatasMap == null && (file.exists())) {
                        String result = getContentOfFile(file);

                        // The file holds a single line of json-simple output, which escapes line
                        // breaks inside strings. Joining the lines without separators therefore
                        // loses nothing.
                        Object object = JSONValue.parse(result);
                        SBPlatform.this.beaconsDatasMap = (JSONObject) object;

                        if (isDebug()) {
                            SBLogger.d("SBPlatform gets content of file [" + file.getPath() + "] | result-size: " + SBPlatform.this.beaconsDatasMap.size());
                        }
                    }

                    file = new File(getFileDir(), SB_PLATFORM_DATA_BACKUP_FILENAME);
                    if (SBPlatform.this.beaconsMap == null && (file.exists())) {
                        String result = getContentOfFile(file);

                        Object object = JSONValue.parse(result);
                        SBPlatform.this.beaconsMap = (JSONObject) object;

                        if (isDebug()) {
                            SBLogger.d("SBPlatform gets content of file [" + file.getPath() + "] | result-size: " + SBPlatform.this.beaconsMap.size());
                        }
                    }
                }

                // Set the flag
                SBPlatform.this.httpInProgress = false;
            }

            @Override
            public void onAHttpRequestFail(AHttpRequest httpRequest, int responseCode) {
                // Set the flag
                SBPlatform.this.httpInProgress = false;
            }
        });

        // A request that never started fires no callback, so the flag must be reset here.
        if (!result) {
            this.httpInProgress = false;
        }
    }

    private void loadCalibrationDatas() {
        // Calibration is fetched only while the manager holds no data. A failure is silently
        // ignored and retried on the next connectivity change.
        if (this.apiKey != null && !SBCalibratorManager.getInstance().hasDatas()) {
            if (this.isDebug())
                SBLogger.d("Load calibration datas");

            // Setup HTTP parameters
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("ak", this.apiKey);
            params.put("dt", SBCalibrator.getPlatformType());

            // HTTP request
            ASyncTaskUtils.httpPOST(this.context, SB_API_GET_CALIBRATION_URL, params, false, null, null, new OnAHttpRequestListener() {
                @Override
                public void onAHttpRequestSuccess(AHttpRequest httpRequest, String response) {
                    // Parse calibration datas
                    JSONResponse jsonResponse = JSONResponse.fromString(response);
                    if (jsonResponse.isSuccess()) {
                        JSONObject values_map = (JSONObject) jsonResponse.datas().get("values");
                        JSONArray beaconsArray = (JSONArray) jsonResponse.datas().get("beacons");

                        // Sanity check
                        if (values_map != null && beaconsArray != null) {
                            if (SBPlatform.this.isDebug())
                                SBLogger.d("We receive calibration values: " + values_map);

                            // Every element of the beacons array must be a JSON object, or the
                            // cast throws.
                            int size = beaconsArray.size();
                            for (int idx = 0; idx < size; idx++) {
                                JSONObject beacon = (JSONObject) beaconsArray.get(idx);
                                SBCalibratorManager.getInstance().addBeaconRepresentation(beacon);
                            }

                            // Add the calibration values to the manager
                            SBCalibratorManager.getInstance().updateValuesWithMap(values_map);
                        }
                    }
                }

                @Override
                public void onAHttpRequestFail(AHttpRequest httpRequest, int responseCode) {
                }
            });
        }
    }

    /**
     * Sets whether a custom calibration is used instead of the automatic one.<br>
     * Default is <code>false</code>.
     *
     * @param yesNo <code>true</code> to use a custom calibration.
     * @see #useCustomCalibration()
     */
    public void setUseCustomCalibration(boolean yesNo) {
        this.useCustomCalibration = yesNo;
    }

    /**
     * Returns <code>true</code> if a custom calibration is used instead of the automatic one.<br>
     * Default is <code>false</code>.
     *
     * @return <code>true</code> if a custom calibration is used.
     * @see #setUseCustomCalibration(boolean)
     */
    public boolean useCustomCalibration() {
        return this.useCustomCalibration;
    }

    /**
     * Called when a network connection becomes available.
     */
    private void onNetworkAvailable() {
        // Sanity check
        if (this.apiKey != null) {
            // Load missing datas, refresh loaded ones and process pending analytic datas
            loadDatasAndSendAnalytics(getLocalAnalyticsDataJsonString());
        }

        // Load calibration datas
        loadCalibrationDatas();
    }

    /**
     * Get the current time in seconds.
     *
     * @return Current time in seconds.
     */
    private long getCurrentTime() {
        // Whole seconds, truncated. For example, 12,345 ms becomes 12.
        return Calendar.getInstance().getTimeInMillis() / 1000;
    }

    /* SBLocationManagerListener interface methods */

    /**
     * Called when Bluetooth Low Energy (BLE) iBeacons are discovered.
     *
     * @param beacons List of {@link SBBeacon}.
     */
    public void onDiscoveredBeacons(List<SBBeacon> beacons) {
    }

    /**
     * Called when a SBBeacon is entering near a PLaform Beacon region
     *
     * @param beacons List of {@link SBBeacon}.
     */
    public void onEnteredBeacons(List<SBBeacon> beacons)
    {
    }

    /**
     * Called when a SBBeacon is exiting from a PLaform Beacon region
     *
     * @param beacons List of {@link SBBeacon}.
     */
    public void onExitedBeacons(List<SBBeacon> beacons)
    {
    }

    /**
     * Called when proximity state of SBBeacon was updated.
     *
     * @param beacon        SBBeacon in new state.
     * @param oldProximity  Old proximity of SBBeacon.
     * @param newProximity  New proximity of SBBeacon.
     */
    public void onUpdatedProximity(SBBeacon beacon, SBBeacon.Proximity oldProximity, SBBeacon.Proximity newProximity) {
        long currentUnixTimestamp = getCurrentTime();
        // Counts as getting closer when the proximity value drops to a known state, or when it
        // leaves UNKNOWN for any known state. For example, a drop from value 2 to 1 counts, and so
        // does UNKNOWN to 2. A move from 1 to 2, or into UNKNOWN, does not.
        boolean transitionUp = ((newProximity.getValue() < oldProximity.getValue()) && (newProximity != SBBeacon.Proximity.UNKNOWN)) || ((oldProximity == SBBeacon.Proximity.UNKNOWN) && (newProximity != SBBeacon.Proximity.UNKNOWN));

        // Sanity check beaconsDatasMap not null
        if (this.beaconsDatasMap == null) {
            return;
        }

        // Keyed by the same unique ID that getBeaconName uses. Beacons without an entry are
        // ignored entirely, including for analytics.
        JSONObject beaconS = (JSONObject) this.beaconsDatasMap.get(SBUtils.uniqueIDForBeacon(beacon));

        if (beaconS != null && !beaconS.isEmpty()) {
            // Notify listeners only when the beacon gets closer
            if (transitionUp) {

                JSONObject proximity = null;
                if (beaconS.containsKey("proximities") && (beaconS.get("proximities") instanceof JSONObject)) {
                    // Proximity entries are keyed by the decimal string of the proximity value, so
                    // value 1 is looked up as "1".
                    proximity = (JSONObject) ((JSONObject) beaconS.get("proximities")).get("" + newProximity.getValue());
                }

                if (proximity != null) {
                    // Both dates are in seconds, matching getCurrentTime. A missing start_date or
                    // end_date throws here, because toString is called on null.
                    long startDate = Long.valueOf(proximity.get("start_date").toString());
                    long endDate = Long.valueOf(proximity.get("end_date").toString());

                    // Both bounds are exclusive. With start 100 and end 200, a time of exactly 100
                    // or 200 triggers nothing.
                    if (startDate < currentUnixTimestamp && currentUnixTimestamp < endDate) {
                        if (this.listener != null) {
                            // Walks the same path as proximity above and yields its "datas"
                            // object.
                            JSONObject datas_map = (JSONObject) ((JSONObject) ((JSONObject) beaconS.get("proximities")).get("" + newProximity.getValue())).get("datas");
                            this.listener.onBeaconTriggerInformation(datas_map);
                        }

                        if (this.activityListener != null) {
                            JSONObject datas_map = (JSONObject) ((JSONObject) ((JSONObject) beaconS.get("proximities")).get("" + newProximity.getValue())).get("datas");

                            Intent intent = new Intent(context, SBBeaconActivity.class);
                            intent.putExtra("datas", datas_map);
                            this.activityListener.onBeaconTriggerActivityIntent(intent);
                        }
                    }
                }
            }

            // Add analytics datas
            AnalyticData analyticData = new AnalyticData();
            analyticData.unix_time = currentUnixTimestamp;
            analyticData.beacon_id = Long.valueOf(beaconS.get("beacon_id").toString());
            analyticData.from_proximity = oldProximity.getValue();
            analyticData.to_proximity = newProximity.getValue();
            // Every row gets the constant SB_ANALYTICS_DEBUG, which is 0.
            analyticData.debug = SB_ANALYTICS_DEBUG;

            this.dbManager.insertEntity(analyticData);

            //Submits an analytics datas if the network connection is available
            if (networkNotifier.getNetworkInfo().isConnected()) {
                // If a request is already running this call returns at once, and the new row waits
                // in the database for a later send.
                loadDatasAndSendAnalytics(getLocalAnalyticsDataJsonString());
            }
        }
    }

    /**
     * Returns null when no data is loaded, the beacon is unknown, or the entry has no beacon_name.
     */
    public String getBeaconName(SBBeacon beacon) {
        String id = SBUtils.uniqueIDForBeacon(beacon);

        String beacon_name = null;
        if ((this.beaconsDatasMap != null) && (this.beaconsDatasMap.get(id) != null)) {
            beacon_name = (String) ((JSONObject) this.beaconsDatasMap.get(id)).get("beacon_name");
        }

        return beacon_name;
    }

    /**
     * Returns null when no data is loaded, the beacon is unknown, or the entry has no
     * beacon_description.
     */
    public String getBeaconDescription(SBBeacon beacon) {
        String id = SBUtils.uniqueIDForBeacon(beacon);

        String beacon_description = null;
        if ((this.beaconsDatasMap != null) && (this.beaconsDatasMap.get(id) != null)) {
            beacon_description = (String) ((JSONObject) this.beaconsDatasMap.get(id)).get("beacon_description");
        }

        return beacon_description;
    }

    public final class DataType {
        public final static String NONE = "none";

        @Deprecated
        public final static String TEXT = "text";

        public final static String IMAGE = "image";
        public final static String SOUND = "sound";
        public final static String VIDEO = "video";
        public final static String WEB = "web";
    }

    /**
     * Keys of the beacon trigger datas.
     */
    public final class DataKey {
        public final static String TITLE = "title";
        public final static String DESCRIPTION = "description";
        public final static String MEDIA_TYPE = "media_type";
        public final static String MEDIA_CONTENT = "media_content";
    }
}
