package com.cyririo.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyririo.android.Device.IBeacon;
import com.cyririo.android.missions.model.beacon.AbstractBeacon;
import com.cyririo.android.missions.model.beacon.AbstractBeaconRegion;
import com.cyririo.android.missions.model.beacon.BeaconVersion;
import com.cyririo.android.missions.service.beacon.BeaconException;
import com.cyririo.android.missions.service.beacon.BeaconListener;
import com.cyririo.android.missions.service.beacon.PellaVioManagerAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.pellavio.sdk.core.SBBeacon;
import eu.pellavio.sdk.core.SBLocationManager;
import eu.pellavio.sdk.platform.SBPlatform;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.State;

/**
 * The bundled beacon SDK's example (README), not a test: ranging through the app's adapter with the
 * device's Bluetooth LE advertising two gates' iBeacons, then the SDK's platform on the stand-in
 * server (its data, a beacon's content screen, the analytics). Prints what each step received.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconSdkExample {

    /** The app's key on the beacon platform (stubs/server/seed/platform.json). */
    static final String API_KEY = "cyririo-beacons-1";

    @Test
    public void run() {
        Device.setUp();
        Device.bluetoothLe();
        Application app = RuntimeEnvironment.getApplication();
        JsonArray gates = Device.server().state().list("missions", "gates");
        IBeacon a1 = gate(gates, 0, -60), a2 = gate(gates, 1, -75), g40 = gate(gates, 2, -60);
        System.out.println("== Ranging through PellaVioManagerAdapter; advertising " + a1 + " and " + a2);
        List<AbstractBeacon> received = new ArrayList<>();
        PellaVioManagerAdapter source = new PellaVioManagerAdapter(app);
        source.setBeaconListener(listener(received));
        AbstractBeaconRegion gateA1 = new AbstractBeaconRegion("Gate A1", dashed(a1.uuid()), new BeaconVersion(a1.major()), new BeaconVersion(a1.minor()));
        AbstractBeaconRegion all = new AbstractBeaconRegion("gates", dashed(a1.uuid()), BeaconVersion.ALL, BeaconVersion.ALL);
        for (AbstractBeaconRegion region : List.of(gateA1, all)) {
            int before = received.size();
            source.requestBeacons(region);
            Device.advertise(4, a1, a2);
            System.out.println("request " + region.getIdentifier() + " (" + region.getProximityUuid()
                    + (region.getMajor() == BeaconVersion.ALL ? "" : " " + region.getMajor().getValue() + "/" + region.getMinor().getValue()) + "): received");
            for (AbstractBeacon b : received.subList(before, received.size())) {
                System.out.printf("  %s %d/%d, distance %.1f m%n", b.getUuid(), b.getMajor(), b.getMinor(), b.getDistance());
            }
        }
        source.finishBeaconRequest(all);
        int finished = received.size();
        Device.advertise(12, a1, a2, g40);
        System.out.println("request finished: in 12 s more of advertising (gate 40's too) the listener received " + (received.size() - finished));

        System.out.println("== Platform (SBPlatform, API key " + API_KEY + ") on the stand-in server");
        JsonArray seeded = Device.server().state().list("platform", "beacons");
        IBeacon near = platformBeacon(seeded, 0, -55), far = platformBeacon(seeded, 1, -80);
        List<Intent> opened = new ArrayList<>();
        SBPlatform platform = SBPlatform.getInstance(app);
        platform.setPlatformListener(datas -> System.out.println("platform listener: " + datas.get("title")));
        platform.setPlatformActivityListener(opened::add);
        platform.setApiKey(API_KEY);
        SBBeacon first = SBBeacon.fromScanData(near.record(), near.rssi());
        Device.await("the platform's data", () -> platform.getBeaconName(first) != null);
        System.out.print("platform data, beacon names:");
        for (int i = 0; i < seeded.size(); i++) {
            IBeacon b = platformBeacon(seeded, i, -60);
            System.out.print(" " + platform.getBeaconName(SBBeacon.fromScanData(b.record(), b.rssi())) + ";");
        }
        System.out.println();
        platform.startListening();
        Device.advertise(4, near, far);
        Device.await("the content", () -> !opened.isEmpty());
        for (SBBeacon b : SBLocationManager.getInstance(app).getRangedBeacons()) {
            System.out.printf("ranged: %s %d/%d (%s), rssi %d, %s%n", b.getProximityUuid(), b.getMajor(), b.getMinor(), platform.getBeaconName(b), b.getRssi(), b.getProximity());
        }
        System.out.println("content screen: " + title(Device.launch(opened.get(0))));
        JsonArray analytics = Device.server().state().list("platform", "analytics");
        Device.await("the analytics sent", () -> analytics.size() > 0);
        synchronized (Device.server().state()) {
            System.out.println("analytics the platform server got: " + analytics);
        }
        // the network comes back: the platform's calibration is fetched
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.await("the calibration", () -> asked("/api/get/calibration"));
        platform.stopListening();
    }

    /** Whether the stand-in server was asked for the path. */
    static boolean asked(String path) {
        List<State.Received> received = Device.server().state().received;
        synchronized (received) {
            return received.stream().anyMatch(r -> r.path().equals(path));
        }
    }

    /** A seeded gate's iBeacon (stubs/server/seed/missions.json), received at the given signal strength. */
    static IBeacon gate(JsonArray gates, int i, int rssi) {
        JsonObject g = gates.get(i).getAsJsonObject();
        return new IBeacon(g.get("BeaconUuid").getAsString(), g.get("Major").getAsInt(), g.get("Minor").getAsInt(), rssi);
    }

    /** A beacon of the platform's data (stubs/server/seed/platform.json), received at the given signal strength. */
    static IBeacon platformBeacon(JsonArray beacons, int i, int rssi) {
        JsonObject b = beacons.get(i).getAsJsonObject();
        return new IBeacon(b.get("uuid").getAsString(), b.get("major").getAsInt(), b.get("minor").getAsInt(), rssi);
    }

    /** 32 hex digits in the form the SDK reads a UUID: dashed 8-4-4-4-12, lower-case. */
    static String dashed(String hex) {
        return hex.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5").toLowerCase();
    }

    /** A beacon listener that keeps what it receives. */
    static BeaconListener listener(List<AbstractBeacon> received) {
        return new BeaconListener() {
            @Override
            public void onBeaconsDiscovered(List<AbstractBeacon> beacons) {
                received.addAll(beacons);
            }

            @Override
            public void onBeaconError(BeaconException error) {
                throw new AssertionError(error);
            }
        };
    }

    /** The beacons as major/minor, e.g. "[1/11, 1/12]". */
    static String ids(List<AbstractBeacon> beacons) {
        List<String> ids = new ArrayList<>();
        for (AbstractBeacon b : beacons) ids.add(b.getMajor() + "/" + b.getMinor());
        return ids.toString();
    }

    /** The title of the SDK's content screen (its first view). */
    static String title(Activity content) {
        ViewGroup root = (ViewGroup) ((ViewGroup) content.findViewById(android.R.id.content)).getChildAt(0);
        return ((TextView) root.getChildAt(0)).getText().toString();
    }
}
