package com.cyririo.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.cyririo.android.Device;
import com.cyririo.android.R;
import com.cyririo.android.cache.CacheRefreshService;
import com.cyririo.android.cache.controller.WakeServiceController;
import com.cyririo.android.cache.controller.WakeServiceController.Operation;
import com.cyririo.android.firebase.FirebaseUtil;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.missions.service.beacon.LocationDeviceManager;
import com.cyririo.android.missions.service.beacon.TimeBasedBeaconScanning;
import com.cyririo.android.newsfeed.controller.AddressProvider;
import com.cyririo.android.newsfeed.redesign.NewsfeedRedesignActivity;
import com.cyririo.android.offline.view.QueuedEventsTestScreen;
import com.cyririo.android.sync.EventQueue;
import com.cyririo.android.sync.OfflineEvent;
import com.cyririo.android.sync.SyncService;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.PreferencesHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.Api;
import stubserver.State;

/**
 * The app's work without a screen of its own, from its trigger as Android or the app gives it,
 * against the stand-in server: pushed notifications, the offline queue, the periodic refresh and
 * the mission alarms, clock changes, beacon presence reports and badge counts.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the phone is on Wi-Fi (the app reads the Wi-Fi and mobile networks' state)
        Device.setNetwork(true);
    }

    @After
    public void tearDown() {
        Device.setNetwork(true);
        GlobalMissionService.getInstance().setCurrentMission(null);
    }

    /**
     * A server push for the user's team goes to the screen in front; once the user has left the app, it arrives as a
     * status-bar notification. One for another team doesn't.
     */
    @Test
    public void pushedNotificationReachesTheStatusBar() {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        int team = PreferencesHelper.getTeamJobGroupId(app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        String inFront = push(missionCreated(team));
        Device.await("the push read in front", () -> delivered(inFront));
        Device.settle();
        assertNull(shadowOf(notifications).getNotification(42));

        Device.leaveApp();
        String other = push(missionCreated(team + 1000));
        Device.await("the push read", () -> delivered(other));
        Device.settle();
        assertNull(shadowOf(notifications).getNotification(42));

        String mine = push(missionCreated(team));
        Device.await("the status-bar notification", () -> shadowOf(notifications).getNotification(42) != null);
        Notification n = shadowOf(notifications).getNotification(42);
        assertEquals(app.getString(R.string.notification_mission_created), n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NewsfeedRedesignActivity.class.getName(), tap.getComponent().getClassName());
        Device.await("the push marked delivered", () -> delivered(mine));
    }

    /** Android moves the clock while a mission runs: the change goes through the queue to the server, under the sync token. */
    @Test
    public void clockChangeIsReportedThroughTheQueue() {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        bootAndStartMission(9001);

        moveClockBack(5);
        Device.await("the report synced", () -> sentFor(9001).size() == 1);
        JsonObject report = sentFor(9001).get(0);
        assertEquals(101, report.get("UserId").getAsInt());
        JsonObject body = report.getAsJsonArray("Body").get(0).getAsJsonObject();
        assertEquals(9001, body.get("TeamMissionId").getAsInt());
        int offset = body.get("Offset").getAsInt();
        assertTrue("offset " + offset, offset <= -240 && offset >= -300);
        Device.await("the queue drained", () -> queue().isEmpty());
    }

    /** Offline, events stay in the queue (as its debug screen shows) and go out in order once the connection returns. */
    @Test
    public void eventsQueuedOfflineAreSentOnceOnline() throws Exception {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        bootAndStartMission(9002);
        // the app's Firebase connection (.info/connected, which sends the queue when it comes back), heard beside the app
        DatabaseReference connection = FirebaseUtil.getFirebaseDatabase().getReference().child(".info/connected");
        List<Boolean> connected = new ArrayList<>();
        ValueEventListener listener = connection.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                connected.add(snapshot.getValue(Boolean.class));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        Device.await("the connection up", () -> connected.contains(true));

        Device.setNetwork(false);
        moveClockBack(5);
        Device.await("the event queued", () -> queue().size() == 1);
        Device.settle();
        assertTrue(sentFor(9002).isEmpty());
        Activity screen = Device.launch(new Intent(app, QueuedEventsTestScreen.class));
        Device.await("the queue listed", () -> ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount() >= 1);
        ListView list = screen.findViewById(android.R.id.list);
        JSONObject shown = new JSONObject(((OfflineEvent) list.getAdapter().getItem(0)).getData().toString());
        assertEquals(9002, shown.getInt("TeamMissionId"));
        moveClockBack(5);
        Device.await("both events queued", () -> queue().size() == 2);
        // the Wi-Fi stays off until the connection has noticed it is gone, else its return is no change
        Device.await("the connection down", () -> connected.contains(false));
        connection.removeEventListener(listener);

        // the Wi-Fi returns with nothing more queued: the connection coming back sends them
        Device.setNetwork(true);
        Device.await("both reports synced", () -> sentFor(9002).size() == 2);
        List<JsonObject> sent = sentFor(9002);
        assertTrue(offset(sent.get(0)) > offset(sent.get(1)));
        Device.await("the queue drained", () -> queue().isEmpty());
    }

    /** An event left waiting for more retries (after an application error) is sent at the next sync. */
    @Test
    public void eventWaitingForMoreRetriesIsSentAgain() throws Exception {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        OfflineEvent event = new OfflineEvent(101, OfflineEvent.Type.ReportTimeChanged, new JSONObject()
                .put("Offset", 90).put("TeamMissionId", 9003).put("Operation", 1)
                .put("OccurredDate", "2024-01-01T10:00:00Z").put("SyncId", "retry-9003"));
        event.setStatus(OfflineEvent.Status.PendingMoreRetries);
        event.incrementRetries();
        EventQueue.getInstance().add(event);

        SyncService.tickle(app);
        Device.await("the event sent again", () -> sentFor(9003).size() == 1);
        Device.await("the queue drained", () -> queue().isEmpty());
    }

    /** Two notes waiting for a retry are sent again, one for a mission that is gone: the other is sent once and leaves the queue. */
    @Test
    public void retriedNoteSentBesideAFailedOneIsSentOnce() throws Exception {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        for (int mission : new int[] {5003, 99999}) {
            OfflineEvent note = new OfflineEvent(101, OfflineEvent.Type.CreateMissionNote, new JSONObject().put("SyncId", "note-" + mission)
                    .put("Operation", 1).put("Comment", new JSONObject().put("TeamMissionId", mission).put("Comment", "Retried note " + mission)));
            note.setStatus(OfflineEvent.Status.PendingRetry);
            EventQueue.getInstance().add(note);
        }

        SyncService.tickle(app);
        Device.await("the queue drained", () -> queue().isEmpty());
        Device.settle();
        int sent = 0;
        for (JsonElement n : Device.server().state().list("missions", "notes")) if (n.toString().contains("Retried note 5003")) sent++;
        assertEquals(1, sent);
    }

    /** The picture-cache alarm fires: a cached portrait the server changed is downloaded again. */
    @Test
    public void refreshAlarmRenewsChangedPortraits() throws Exception {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        BitmapCache.getPortraitCache(app).saveBitmapToLocalCache(new byte[] {1, 2, 3}, "102");
        Device.settle();
        Thread.sleep(1000);
        newPortrait(102);
        int before = received("/UtilService/getphoto/").size();

        fire(alarm(Operation.RefreshPictureCache));
        Device.await("the portrait downloaded again", () -> received("/UtilService/getphoto/").size() > before);
        assertTrue(received("/UtilService/getphoto/").get(before).path().endsWith("/102"));
        Device.await("the progress notification gone", () ->
                shadowOf(app.getSystemService(NotificationManager.class)).getNotification(111) == null);
    }

    /** A late-start alarm shows the late-start alert online too, and an audio alert's alarm leaves the airport alarm alone. */
    @Test
    public void missionAlarmsRunOnlineAndKeepTheRepeatingAlarms() {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        assertTrue(alarm(Operation.DetectCurrentAirport) != null);

        Bundle late = new Bundle();
        late.putInt(WakeServiceController.EXTRA_OPERATION_UNIQUE_CODE, 1);
        late.putInt("extraTeamMissionId", 1);
        WakeServiceController.setAlarm(app, Operation.LateStartMission, late, 1000);
        Bundle overdue = new Bundle();
        overdue.putInt("com.cyririo.android.missionalert.index", -1);
        overdue.putInt(WakeServiceController.EXTRA_OPERATION_UNIQUE_CODE, GlobalMissionService.MissionAlertType.TaskOverdue.ordinal());
        WakeServiceController.setAlarm(app, Operation.AudioAlert, overdue, 60000);
        WakeServiceController.cancelAlarm(app, Operation.AudioAlert, GlobalMissionService.MissionAlertType.TaskOverdue.ordinal());
        assertTrue(alarm(Operation.DetectCurrentAirport) != null);
        assertTrue(alarm(Operation.RefreshPictureCache) != null);

        fire(alarm(Operation.LateStartMission));
        Device.await("the late-start broadcast", () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                i.getExtras() != null && BackgroundOperationService.BackgroundOperationType.LateMissionStart
                        .equals(i.getExtras().get("com.cyririo.android.services.operation-type"))));
    }

    /** The airport alarm's run starts listening for the location, which goes on once Android has ended its service. */
    @Test
    public void airportAlarmStillGetsTheLocationAfterItsServiceEnds() throws Exception {
        java.lang.reflect.Field provider = AddressProvider.class.getDeclaredField("addressProvider");
        provider.setAccessible(true);
        provider.set(null, null); // the app's provider is made on this device, not on a previous test's
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        Device.settle();

        fire(alarm(Operation.DetectCurrentAirport));
        ServiceController<CacheRefreshService> service = Robolectric.buildService(CacheRefreshService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Device.await("the run over", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(33.94);
        fix.setLongitude(-118.41);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        Device.await("the fix taken", () -> AddressProvider.getInstance(app).getCurrentBestLocation() != null
                && AddressProvider.getInstance(app).getCurrentBestLocation().getLatitude() == 33.94);
    }

    /** The bottom bar shows the server's counts of what is new (bulletins). */
    @Test
    public void homeShowsBadgeCounts() {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        TextView badge = home.findViewById(R.id.bulletins).findViewById(R.id.notificationText);
        Device.await("the bulletins badge", () -> "1".contentEquals(badge.getText()));
        assertEquals(android.view.View.VISIBLE, badge.getVisibility());
    }

    /** The beacon alarm scans: a known gate beacon seen by Bluetooth LE becomes a presence entry in the Firebase tree. */
    @Test
    public void beaconScanReportsArrivalAtAGate() {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // the device has Bluetooth LE, as the app records at its start
        PreferencesHelper.setHasBluetoothLe(app, true);
        Device.settle();

        JsonObject gate = Device.server().state().list("missions", "gates").get(0).getAsJsonObject();
        Device.IBeacon beacon = new Device.IBeacon(gate.get("BeaconUuid").getAsString(), gate.get("Major").getAsInt(), gate.get("Minor").getAsInt(), -60);

        TimeBasedBeaconScanning.getInstance().restartBeaconScanningAlarm();
        fire(scheduled(com.cyririo.android.missions.service.beacon.BeaconBackgroundService.class.getName()));
        Device.await("the scan started", () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // the gate's beacon advertises again and again; the first sighting has the app load the airport's beacons
        Device.advertise(1, beacon);
        Device.await("the airport's beacons loaded", () -> received("/MissionService/locationdevices/").size() > 0);
        // the app knows the gate's beacon once the server's answer has arrived; a sighting before is not kept
        Device.await("the gate's beacon known", () -> LocationDeviceManager.getInstance().isKnownLocationDevice(beacon.uuid(), beacon.major(), beacon.minor()));
        Device.advertise(1, beacon);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Device.await("the presence entry", () -> {
            JsonObject tasks = firebase("locations", "queues", "beacons", "tasks");
            return tasks != null && tasks.entrySet().stream().map(e -> e.getValue().getAsJsonObject()).anyMatch(t ->
                    t.get("userId").getAsInt() == 101 && t.get("locationId").getAsInt() == gate.get("Id").getAsInt()
                            && t.get("atLocation").getAsBoolean());
        });
    }

    // ---- the device's side ----

    /** The device starts (the clock change baseline is taken) and the agent has arrived at a mission. */
    private void bootAndStartMission(int missionId) {
        new com.cyririo.android.sync.TimeChangedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        PreferencesHelper.setToken(app, Device.server().state().sessions.entrySet().stream()
                .filter(e -> e.getValue() == 101).map(e -> e.getKey()).reduce((a, b) -> b).get());
        Mission mission = new Mission();
        mission.setId(missionId);
        mission.setStatus("Arrived");
        GlobalMissionService.getInstance().setCurrentMission(mission);
    }

    /** The device's clock is set back by some minutes (the time since boot runs on, the wall clock doesn't). */
    private void moveClockBack(int minutes) {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
    }

    /** The pending intent of the app's alarm for an operation, null when none is set. */
    private PendingIntent alarm(Operation operation) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getIntExtra(WakeServiceController.EXTRA_OPERATION_ORDINAL, -1) == operation.ordinal()) return a.operation;
        }
        return null;
    }

    /** The pending intent of the alarm that starts the given component. */
    private PendingIntent scheduled(String component) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && component.equals(i.getComponent().getClassName())) return a.operation;
        }
        throw new AssertionError("no alarm for " + component);
    }

    private static byte[] read(java.nio.file.Path file) {
        try {
            return java.nio.file.Files.readAllBytes(file);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** The alarm goes off. */
    private static void fire(PendingIntent operation) {
        try {
            operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<OfflineEvent> queue() {
        try {
            return EventQueue.getInstance().elements();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int offset(JsonObject synced) {
        return synced.getAsJsonArray("Body").get(0).getAsJsonObject().get("Offset").getAsInt();
    }

    // ---- the server's side ----

    private static JsonObject missionCreated(int teamJobGroupId) {
        return Api.obj("type", ActivityType.MissionCreated.getValue(), "senderId", 102, "entityId", 9001,
                "dateCreated", System.currentTimeMillis() / 1000, "message", "A mission was assigned",
                "metadata", Api.obj("AssignedTeamJobGroupId", teamJobGroupId, "JobId", 1, "MissionTypeName", "Turn"));
    }

    /** A user's portrait changes on the server, which lists it in the picture updates from now. */
    private static void newPortrait(int userId) {
        State s = Device.server().state();
        synchronized (s) {
            s.list("background", "photoUpdates").add(Api.obj("Category", 1, "EntityId", userId, "ContextEntityId", 0,
                    "CachedPhotoTimestamp", com.cyririo.android.util.JsonDateHelper.parseDate(new java.util.Date())));
        }
    }

    /** Puts a notification for the agent into the server's Firebase tree, as its notifier does; returns its key. */
    private static String push(JsonObject notification) {
        State s = Device.server().state();
        synchronized (s) {
            JsonObject tree = s.area("firebase");
            if (!tree.has("notifications")) tree.add("notifications", new JsonObject());
            JsonObject all = tree.getAsJsonObject("notifications");
            if (!all.has("101")) all.add("101", new JsonObject());
            String key = "n" + s.newId();
            all.getAsJsonObject("101").add(key, notification);
            return key;
        }
    }

    private static boolean delivered(String key) {
        State s = Device.server().state();
        synchronized (s) {
            JsonObject n = s.area("firebase").getAsJsonObject("notifications").getAsJsonObject("101").getAsJsonObject(key);
            return n.has("delivered") && n.get("delivered").getAsBoolean();
        }
    }

    private static List<State.Received> received(String pathPart) {
        return new ArrayList<>(Device.server().state().received).stream().filter(r -> r.path().contains(pathPart)).toList();
    }

    /** The sync calls of one event type the server received, in order. */
    private static List<JsonObject> synced(String type) {
        State s = Device.server().state();
        List<JsonObject> out = new ArrayList<>();
        synchronized (s) {
            for (JsonElement e : s.list("background", "synced")) {
                if (type.equals(e.getAsJsonObject().get("Type").getAsString())) out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** The clock-change reports of a mission the server received, in order. */
    private static List<JsonObject> sentFor(int missionId) {
        return synced("ReportTimeChanged").stream().filter(s ->
                s.getAsJsonArray("Body").get(0).getAsJsonObject().get("TeamMissionId").getAsInt() == missionId).toList();
    }

    /** The node of the server's Firebase tree at the path, null when absent. */
    private static JsonObject firebase(String... path) {
        State s = Device.server().state();
        synchronized (s) {
            JsonElement node = s.area("firebase");
            for (String p : path) node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(p) : null;
            return node != null && node.isJsonObject() ? node.getAsJsonObject().deepCopy() : null;
        }
    }
}
