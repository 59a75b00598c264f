package com.cyririo.android;

import static com.cyririo.android.BeaconSdkExample.API_KEY;
import static com.cyririo.android.BeaconSdkExample.asked;
import static com.cyririo.android.BeaconSdkExample.dashed;
import static com.cyririo.android.BeaconSdkExample.gate;
import static com.cyririo.android.BeaconSdkExample.ids;
import static com.cyririo.android.BeaconSdkExample.listener;
import static com.cyririo.android.BeaconSdkExample.platformBeacon;
import static com.cyririo.android.BeaconSdkExample.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cyririo.android.Device.IBeacon;
import com.cyririo.android.missions.model.beacon.AbstractBeacon;
import com.cyririo.android.missions.model.beacon.AbstractBeaconRegion;
import com.cyririo.android.missions.model.beacon.BeaconVersion;
import com.cyririo.android.missions.service.beacon.PellaVioManagerAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.pellavio.sdk.core.SBBeacon;
import eu.pellavio.sdk.platform.SBPlatform;

import java.util.ArrayList;
import java.util.List;

import stubserver.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The bundled beacon SDK's jobs, through its own classes and the app's adapter over it, with the
 * device's Bluetooth LE and the stand-in server as its platform (BeaconSdkExample runs the same).
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconSdkJobsTest {

    private Application app;

    @Before
    public void setUp() {
        Device.setUp();
        Device.bluetoothLe();
        app = RuntimeEnvironment.getApplication();
    }

    /** A gate's region gets that gate's beacon, its UUID's region the other gate's too (farther); after the request ends no more come. */
    @Test
    public void adapterRangesTheRegionsRequested() {
        JsonArray gates = Device.server().state().list("missions", "gates");
        IBeacon a1 = gate(gates, 0, -60), a2 = gate(gates, 1, -75), g40 = gate(gates, 2, -60);
        List<AbstractBeacon> received = new ArrayList<>();
        PellaVioManagerAdapter source = new PellaVioManagerAdapter(app);
        source.setBeaconListener(listener(received));

        source.requestBeacons(new AbstractBeaconRegion("Gate A1", dashed(a1.uuid()), new BeaconVersion(a1.major()), new BeaconVersion(a1.minor())));
        Device.advertise(4, a1, a2);
        assertEquals("[1/11]", ids(received));
        AbstractBeaconRegion all = new AbstractBeaconRegion("gates", dashed(a1.uuid()), BeaconVersion.ALL, BeaconVersion.ALL);
        source.requestBeacons(all);
        Device.advertise(4, a1, a2);
        assertEquals("[1/11, 1/12]", ids(received));
        assertTrue(received.get(0).getDistance() < received.get(1).getDistance());

        source.finishBeaconRequest(all);
        Device.advertise(12, a1, a2, g40);
        assertEquals("[1/11, 1/12]", ids(received));
    }

    /**
     * The platform's data comes from its server; a beacon come near opens its content, and the
     * proximity change goes to the server; when the network comes back it fetches its calibration.
     */
    @Test
    public void platformOpensContentAndSendsAnalytics() {
        JsonArray seeded = Device.server().state().list("platform", "beacons");
        IBeacon near = platformBeacon(seeded, 0, -55), far = platformBeacon(seeded, 1, -80);
        List<Intent> opened = new ArrayList<>();
        SBPlatform platform = SBPlatform.getInstance(app);
        platform.setPlatformActivityListener(opened::add);
        platform.setApiKey(API_KEY);
        SBBeacon beacon = SBBeacon.fromScanData(near.record(), near.rssi());
        Device.await("the platform's data", () -> platform.getBeaconName(beacon) != null);
        assertEquals("Gate A1 desk", platform.getBeaconName(beacon));

        platform.startListening();
        Device.advertise(4, near, far);
        Device.await("the content", () -> !opened.isEmpty());
        Activity content = Device.launch(opened.get(0));
        assertEquals("Welcome to gate A1", title(content));

        JsonArray analytics = Device.server().state().list("platform", "analytics");
        Device.await("the analytics sent", () -> analytics.size() == 1);
        synchronized (Device.server().state()) {
            JsonObject sent = analytics.get(0).getAsJsonObject();
            assertEquals("1 " + SBBeacon.Proximity.FAR.getValue() + " " + SBBeacon.Proximity.NEAR.getValue(),
                    sent.get("beacon_id") + " " + sent.get("from_proximity") + " " + sent.get("to_proximity"));
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.await("the calibration", () -> asked("/api/get/calibration"));
    }

    /** The platform's first data request fails (its server refuses it); when the network comes back the data is loaded. */
    @Test
    public void platformLoadsItsDataWhenTheNetworkComesBack() {
        JsonArray keys = Device.server().state().list("platform", "apiKeys");
        JsonElement key;
        synchronized (Device.server().state()) {
            key = keys.remove(0);
        }
        List<State.Received> received = Device.server().state().received;
        int sent = received.size();
        SBPlatform platform = SBPlatform.getInstance(app);
        platform.startListening();
        platform.setApiKey(API_KEY);
        Device.await("the data request", () -> received.subList(sent, received.size()).stream().anyMatch(r -> r.path().equals("/api/get/datas")));
        Device.settle();
        synchronized (Device.server().state()) {
            keys.add(key);
        }
        IBeacon near = platformBeacon(Device.server().state().list("platform", "beacons"), 0, -55);
        SBBeacon beacon = SBBeacon.fromScanData(near.record(), near.rssi());
        assertEquals(null, platform.getBeaconName(beacon));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.await("the platform's data", () -> platform.getBeaconName(beacon) != null);
        assertEquals("Gate A1 desk", platform.getBeaconName(beacon));
        platform.stopListening();
    }
}
