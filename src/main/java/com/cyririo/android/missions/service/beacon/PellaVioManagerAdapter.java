/*
 * Adapts the PellaVio SBLocationManager to the BeaconSource interface. It registers itself as the
 * SDK's location listener and converts entered SBBeacons into AbstractBeacon lists for the
 * BeaconListener. Each request adds a region and starts monitoring every region the manager holds,
 * and finishing stops all of them at once.
 */
package com.cyririo.android.missions.service.beacon;

import android.content.Context;

import com.cyririo.android.missions.model.beacon.AbstractBeacon;
import com.cyririo.android.missions.model.beacon.AbstractBeaconRegion;
import com.cyririo.android.missions.model.beacon.pellavio.PellaVioAdapter;
import com.cyririo.android.missions.model.beacon.pellavio.PellaVioRegionFactory;

import eu.pellavio.sdk.core.SBBeacon;
import eu.pellavio.sdk.core.SBLocationManager;
import eu.pellavio.sdk.core.SBLocationManagerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * BeaconSource over the PellaVio SDK. Only enter events reach the BeaconListener.
 */
public class PellaVioManagerAdapter implements BeaconSource, SBLocationManagerListener
{
    private final SBLocationManager manager;
    private BeaconListener          beaconListener;

    public PellaVioManagerAdapter(Context applicationContext)
    {
        this.manager = SBLocationManager.getInstance(applicationContext);
        this.manager.setSilentMode(false);
        // The adapter registers as a listener once, and the entire SB region is added before any
        // requestBeacons call.
        this.manager.addBeaconLocationListener(this);

        //TODO listen for store-boundaries.. etc

        manager.addEntireSBRegion();
    }

    @Override
    public void requestBeacons(final AbstractBeaconRegion beaconRegion)
    {
        // Nothing here removes regions, so they accumulate across calls, and monitoring covers all
        // of them, including the entire SB region added in the constructor.
        manager.addBeaconRegion(PellaVioRegionFactory.create(beaconRegion));
        manager.startMonitoringAllBeaconRegions();
    }

    @Override
    public void finishBeaconRequest(final AbstractBeaconRegion region)
    {
        // The region argument is ignored, and every monitored region stops.
        manager.stopMonitoringAllBeaconRegions();
    }

    @Override
    public void setBeaconListener(final BeaconListener listener)
    {
        this.beaconListener = listener;
    }

    @Override
    public void onDiscoveredBeacons(List<SBBeacon> beacons)
    {
        // NO-OP
    }

    @Override
    public void onEnteredBeacons(final List<SBBeacon> beacons)
    {
        if (beaconListener != null)
        {
            // Creates one PellaVioAdapter per SBBeacon, preserving the SDK's order.
            ArrayList<AbstractBeacon> list = new ArrayList<>(beacons.size());
            for (final SBBeacon beacon : beacons)
            {
                list.add(new PellaVioAdapter(beacon));
            }
            beaconListener.onBeaconsDiscovered(list);
        }
    }

    @Override
    public void onExitedBeacons(List<SBBeacon> beacons)
    {
        // NO-OP
    }

    @Override
    public void onUpdatedProximity(SBBeacon sbBeacon, SBBeacon.Proximity oldProximity, SBBeacon.Proximity newProximity)
    {
        // NO-OP
    }

    @Override
    public boolean isActive()
    {
        // Always reports inactive, whatever monitoring has been started.
        return false;
    }
}
