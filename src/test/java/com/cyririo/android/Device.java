package com.cyririo.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.cyririo.android.lead.mission.util.MissionOtherDialogCreator;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.missions.service.beacon.TimeBasedBeaconScanning;
import com.cyririo.android.network.OfflineManager;
import com.cyririo.android.observation.dataaccess.ObservationServer;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import eu.pellavio.sdk.core.SBLocationManager;
import eu.pellavio.sdk.core.SBProximityFilter;
import eu.pellavio.sdk.platform.SBPlatform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;

/**
 * The host's part in tests (what Android and the user do): the stand-in server the app is pointed
 * at, permissions granted as a user would, started activities and services run as Android would
 * run them, and waiting until the app's background work is done.
 */
public final class Device {

    /** The seeded users (stubs/server/seed/users.json). */
    public static final String AGENT = "agent@example.com", AGENT_PASSWORD = "agent123";
    public static final String LEAD = "lead@example.com", LEAD_PASSWORD = "lead1234";
    public static final String AUDITOR = "auditor@example.com", AUDITOR_PASSWORD = "audit123";
    public static final String OBSERVER = "observer@example.com", OBSERVER_PASSWORD = "observe1";

    static {
        // As on Android, Retrofit hands its callbacks to the main thread. It tells Android by the
        // VM's name, which OkHttp reads too (for its TLS set-up, which must stay the JVM's here):
        // OkHttp reads it first, and the name is given back once Retrofit has read it.
        String vm = System.getProperty("java.vm.name");
        try {
            Class.forName("okhttp3.internal.platform.Platform");
            System.setProperty("java.vm.name", "Dalvik");
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /** The app's singletons that keep a Context. */
    private static final String[] SINGLETONS = {"login.model.GlobalUserService", "server.UserService", "server.NewsService",
            "server.ProfileService", "server.ConfigurationService", "server.TeamService", "server.MessageService",
            "server.ResourcesService", "server.MissionService", "server.AuditService", "server.StatsService",
            "jobapps.missions.database.TasksDatabaseAccess", "jobapps.missions.database.MissionDatabaseAccess",
            "network.OfflineManager", "sync.EventQueue", "notificationservice.NotificationQueueController",
            "retrofitservices.ConfigurationServiceRetrofit", "retrofitservices.CompanyServiceRetrofit",
            "retrofitservices.MissionServiceRetrofit", "retrofitservices.UtilServiceRetrofit", "retrofitservices.RestManager",
            "retrofitservices.TeamServiceRetrofit", "retrofitservices.CommunicationServiceRetrofit",
            "retrofitservices.FriendsServiceRetrofit", "retrofitservices.SearchServiceRetrofit",
            "retrofitservices.UserServiceRetrofit", "channels.server.mattermost.MatterMostServer"};

    private static StubServer server;
    /** The Application of the test that last set the device up. */
    private static Application process;
    private static final List<ActivityController<?>> activities = new ArrayList<>();

    private Device() {
    }

    /** The stand-in server, started once per test sandbox on a free port. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /**
     * A fresh device: the app's settings point at the stand-in server (as the developer settings
     * would), and the user grants what the app asks for. The first time in a test, the app also
     * starts as a new process would.
     */
    public static void setUp() {
        activities.clear();
        Application app = RuntimeEnvironment.getApplication();
        if (process != app) {
            process = app;
            newProcess(app);
        }
        String base = "http://localhost:" + server().port();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.server_url_key), base)
                .putString(app.getString(R.string.firebase_url_key), base + "/firebase")
                .putString(app.getString(R.string.observation_url_key), base + "/")
                .putString(app.getString(R.string.amazon_images_url_key), base + "/images")
                .putString(app.getString(R.string.connectivity_check_url_key), base + "/generate_204")
                .commit();
        PreferencesHelper.setServerURL(app, base);
        PreferencesHelper.setFirebaseURL(app, base + "/firebase");
        PreferencesHelper.setObservationURL(app, base + "/");
        PreferencesHelper.setAmazonImagesUrl(app, base + "/images");
        PreferencesHelper.setChannelUrl(app, base + "/");
        grantAsUser();
    }

    /**
     * Robolectric makes an Application per test but keeps the app's static state: the singletons
     * get this test's Application (the last test's holds stale settings), the mission service, the
     * observation sync (whose last run may wait on a callback Robolectric dropped) and the other
     * statics start afresh, the app starts online with no award check pending, and EventBus lets
     * go of the last test's screens and of the message its main-thread poster still waits on
     * (Robolectric dropped it with the last looper queue, and the poster would deliver nothing more).
     */
    private static void newProcess(Application app) {
        try {
            for (String name : SINGLETONS) {
                Class<?> type = Class.forName("com.cyririo.android." + name);
                Object single = type.getMethod("getInstance").invoke(null);
                for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (!Modifier.isStatic(f.getModifiers()) && Context.class.isAssignableFrom(f.getType())) {
                            f.setAccessible(true);
                            f.set(single, app);
                        }
                    }
                }
            }
            field(GlobalMissionService.class, "INSTANCE").set(null, null);
            field(TimeBasedBeaconScanning.class, "_instance").set(null, null);
            field(MissionOtherDialogCreator.class, "DIALOG_SHOWING").set(null, false);
            field(Class.forName("com.cyririo.android.observation.dataaccess.ObservationSyncServer"), "syncInstance").set(null, null);
            field(ObservationServer.class, "missionsToSync").set(ObservationServer.getInstance(), new ArrayList<>());
            field(ObservationServer.class, "isSyncing").set(ObservationServer.getInstance(), new AtomicBoolean(false));
            field(SBLocationManager.class, "_instance").set(null, null);
            field(SBProximityFilter.class, "_instance").set(null, null);
            field(SBPlatform.class, "_instance").set(null, null);
            EventBus bus = EventBus.getDefault();
            Object poster = field(EventBus.class, "mainThreadPoster").get(bus);
            field(poster.getClass(), "handlerActive").set(poster, false);
            Object queue = field(poster.getClass(), "queue").get(poster);
            field(queue.getClass(), "head").set(queue, null);
            field(queue.getClass(), "tail").set(queue, null);
            for (Object subscriber : new ArrayList<>(((Map<?, ?>) field(EventBus.class, "typesBySubscriber").get(bus)).keySet())) {
                if (subscriber instanceof Activity || subscriber instanceof android.support.v4.app.Fragment) bus.unregister(subscriber);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        OfflineManager.getInstance().goOnline();
        GlobalUserService.getInstance().setPendingCheckAwards(false);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The permissions and the battery exemption the app asks for, granted; the phone has a number
     * and a Wi-Fi connection.
     */
    public static void grantAsUser() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.getSystemService(android.os.PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15555550101");
        setNetwork(true);
    }

    /** The device's Wi-Fi connects or drops (mobile data stays off). */
    public static void setNetwork(boolean up) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setActiveNetworkInfo(up ? wifi : null);
    }

    /** An iBeacon near the device: its UUID (32 hex digits), major and minor, and the signal strength received. */
    public record IBeacon(String uuid, int major, int minor, int rssi) {

        /** Its advertisement: flags, Apple's manufacturer data, uuid, major, minor, tx power. */
        public byte[] record() {
            byte[] r = new byte[30];
            byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
            System.arraycopy(head, 0, r, 0, head.length);
            for (int i = 0; i < 16; i++) r[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
            r[25] = (byte) (major >> 8);
            r[26] = (byte) major;
            r[27] = (byte) (minor >> 8);
            r[28] = (byte) minor;
            r[29] = (byte) -59;
            return r;
        }

        @Override
        public String toString() {
            return uuid + " " + major + "/" + minor + " at " + rssi + " dBm";
        }
    }

    /** The device has Bluetooth LE, switched on. */
    public static BluetoothAdapter bluetoothLe() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** For the given seconds of the device's time, the iBeacons advertise once a second to the Bluetooth LE scans running. */
    public static void advertise(int seconds, IBeacon... beacons) {
        BluetoothAdapter adapter = bluetoothLe();
        for (int s = 0; s < seconds; s++) {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                for (IBeacon b : beacons) {
                    callback.onLeScan(adapter.getRemoteDevice(String.format("00:11:22:33:%02X:%02X", b.major & 0xff, b.minor & 0xff)), b.rssi, b.record());
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /**
     * Waits until the condition holds, running the main looper and the services the app starts. A
     * condition that meets the server changing the state it reads is asked again.
     */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.getAsBoolean()) return;
            } catch (ConcurrentModificationException e) {
                // asked again below
            }
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits for the jobs and airports that sign-in loads; until then the Work tab sends the user back to the feed. */
    public static void awaitUserData() {
        await("the user's jobs and airports", () -> GlobalUserService.getInstance().getJobs() != null
                && GlobalUserService.getInstance().getAirports() != null);
    }

    /** Lets pending background work settle (the main looper and started services) for a moment. */
    public static void settle() {
        long end = System.currentTimeMillis() + 500;
        await("settling", () -> System.currentTimeMillis() > end);
    }

    /** Runs the services that the app started, as Android would. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends android.app.Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts an activity from its Intent, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            ComponentName c = intent.getComponent();
            Class<T> type = (Class<T>) Class.forName(c.getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user leaves the app (Home): Android pauses and stops its screens. */
    public static void leaveApp() {
        for (ActivityController<?> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop();
            }
        }
    }

    /** Another screen covers this one for a while (or the screen goes off), then it comes back. */
    public static void leaveAndComeBack(Activity screen) {
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.runOnMainSync(() -> {
            android.callActivityOnPause(screen);
            android.callActivityOnStop(screen);
            android.callActivityOnRestart(screen);
            android.callActivityOnStart(screen);
            android.callActivityOnResume(screen);
        });
    }

    /** The app from its launcher icon. */
    public static Activity start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("a launcher activity", main);
        return launch(main);
    }

    /** Waits for the activity that {@code from} starts next, and starts it. */
    public static <T extends Activity> T next(Activity from) {
        Intent[] started = new Intent[1];
        await("an activity started by " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return launch(started[0]);
    }

    /** Signs in from the app's start with e-mail and password, and returns the screen that opens. */
    public static Activity signIn(String email, String password) {
        setUp();
        Activity login = next(start());
        ((EditText) login.findViewById(R.id.emailAddressText)).setText(email);
        ((EditText) login.findViewById(R.id.passwordText)).setText(password);
        login.findViewById(R.id.signInBtn).performClick();
        return next(login);
    }
}
