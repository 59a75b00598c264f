package com.cyririo.android.locationtracking;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.cyririo.android.Device;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.State;

/**
 * Location tracking, started by the sign-in: the phone's GPS fixes become tasks of the GPS queue in
 * the Firebase tree, as the settings in android/global/gpsproperties say (seeded: a moving fix at
 * most every 30 s, 1.5 m/s counts as moving, fixes within 50 m).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** A moving agent's fixes are logged with the user, company and airport; a fix past the accuracy limit is not. */
    @Test
    public void gpsFixesAreLoggedToTheQueue() {
        LocationManager gps = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.35, 11.78, 8, 2.0f));
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        Device.await("the last fix logged as tracking starts", () -> tasks().size() == 1);

        runOn(31);
        shadowOf(gps).simulateLocation(fix(48.36, 11.79, 80, 2.0f));
        runOn(6);
        shadowOf(gps).simulateLocation(fix(48.37, 11.80, 12, 2.5f));
        Device.await("the second fix logged", () -> tasks().size() == 2);
        Device.settle();

        List<JsonObject> tasks = tasks();
        assertEquals(2, tasks.size());
        for (JsonObject t : tasks) {
            assertEquals(101, t.get("userId").getAsInt());
            assertEquals(1, t.get("companyId").getAsInt());
            assertEquals(1, t.get("airportId").getAsInt());
        }
        assertEquals(48.35, tasks.get(0).get("lat").getAsDouble(), 1e-9);
        assertEquals(11.80, tasks.get(1).get("lon").getAsDouble(), 1e-9);
        assertEquals(12, tasks.get(1).get("accuracy").getAsDouble(), 1e-6);
        assertEquals(2.5, tasks.get(1).get("speed").getAsDouble(), 1e-6);
    }

    /** A fix of the phone's GPS, now. */
    private static Location fix(double lat, double lon, float accuracy, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** The phone's time runs on: Android's clock, and the wall clock the app reads through joda-time. */
    private static void runOn(int seconds) {
        DateTimeUtils.setCurrentMillisOffset(DateTimeUtils.currentTimeMillis() - System.currentTimeMillis() + seconds * 1000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The tasks of the GPS queue in the server's Firebase tree, in the order they were pushed. */
    private static List<JsonObject> tasks() {
        State s = Device.server().state();
        synchronized (s) {
            JsonObject tree = s.area("firebase");
            for (String p : new String[] {"locations", "queues", "gps", "tasks"}) {
                tree = tree != null && tree.get(p) != null && tree.get(p).isJsonObject() ? tree.getAsJsonObject(p) : null;
            }
            return tree == null ? List.of() : tree.entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .map(e -> e.getValue().getAsJsonObject().deepCopy()).collect(Collectors.toList());
        }
    }
}
