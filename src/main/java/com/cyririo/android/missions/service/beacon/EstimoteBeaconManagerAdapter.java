/*
 * Wraps the Estimote BeaconManager as a BeaconSource, turning SDK region callbacks into lists of
 * AbstractBeacon for a single BeaconListener. requestBeacons converts the app's region, connects
 * to the SDK service asynchronously and starts monitoring once the service is ready.
 * finishBeaconRequest stops monitoring and disconnects. The SDK callbacks share the listener and
 * the isActive flag with the caller's methods, and a null listener silently drops beacons and
 * start errors.
 */
package com.cyririo.android.missions.service.beacon;

import android.content.Context;
import android.os.RemoteException;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.missions.model.beacon.AbstractBeacon;
import com.cyririo.android.missions.model.beacon.AbstractBeaconRegion;
import com.cyririo.android.missions.model.beacon.estimote.EstimoteBeaconAdapter;
import com.cyririo.android.missions.model.beacon.estimote.EstimoteRegionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EstimoteBeaconManagerAdapter implements BeaconSource
{
    private final BeaconManager beaconManager;
    /**
     * Becomes true only after the service-ready callback has started monitoring, so it stays false
     * between requestBeacons and the connection completing.
     */
    private boolean            isActive = false;
    private BeaconListener     listener;

    public EstimoteBeaconManagerAdapter(final Context context)
    {
        beaconManager = new BeaconManager(context);

        // TODO - calm down in low energy mode
        beaconManager.setBackgroundScanPeriod(TimeUnit.SECONDS.toMillis(5), TimeUnit.SECONDS.toMillis(5));

        beaconManager.setMonitoringListener(new BeaconManager.MonitoringListener()
        {
            @Override
            public void onEnteredRegion(final Region region, final List<Beacon> list)
            {
                if (listener != null)
                {
                    // Each SDK beacon is wrapped one to one in an EstimoteBeaconAdapter, so the
                    // listener sees the SDK's count and order, and an empty list is forwarded as
                    // an empty list.
                    final List<AbstractBeacon> discoveredBeacons = new ArrayList<>(list.size());

                    for (final Beacon beacon : list)
                    {
                        discoveredBeacons.add(new EstimoteBeaconAdapter(beacon));
                    }

                    listener.onBeaconsDiscovered(discoveredBeacons);
                }
            }

            @Override
            public void onExitedRegion(final Region region)
            {
                // NO-OP - At some time in the future this may need to support
                // this region-exit event
            }
        });

        beaconManager.setRangingListener(new BeaconManager.RangingListener()
        {
            @Override
            public void onBeaconsDiscovered(final Region region, final List<Beacon> list)
            {
                if (listener != null)
                {
                    // Uses the same conversion as the monitoring path, so both callbacks deliver
                    // the same AbstractBeacon shape to onBeaconsDiscovered.
                    final List<AbstractBeacon> discoveredBeacons = new ArrayList<>(list.size());

                    for (final Beacon beacon : list)
                    {
                        discoveredBeacons.add(new EstimoteBeaconAdapter(beacon));
                    }

                    listener.onBeaconsDiscovered(discoveredBeacons);
                }
            }
        });
    }

    @Override
    public void requestBeacons(final AbstractBeaconRegion beaconRegion)
    {
        // TODO - report error if there's no Bluetooth Support (may need to
        // do this with if (isActive)?
        final Region region = new EstimoteRegionFactory().create(beaconRegion);

        // connect returns before the service is ready, and monitoring can only start in
        // onServiceReady, so isActive is not yet true when requestBeacons returns.
        beaconManager.connect(new BeaconManager.ServiceReadyCallback()
        {
            @Override
            public void onServiceReady()
            {
                try
                {
                    beaconManager.startMonitoring(region);
                    isActive = true;
                }
                catch (final RemoteException e)
                {
                    if (listener != null)
                    {
                        listener.onBeaconError(new BeaconException("Failed to start monitoring, the beacon service has probably died", e));
                    }

                    // The error goes only to the listener; with no listener set it is dropped
                    // without being logged.
                    isActive = false;
                }
            }
        });
    }

    @Override
    public void finishBeaconRequest(final AbstractBeaconRegion region)
    {
        // The region is rebuilt from the argument with the same factory that requestBeacons uses.
        final Region estiRegion = new EstimoteRegionFactory().create(region);
        // Cleared before stopping, so isActive reads false even if stopMonitoring throws.
        isActive = false;

        try
        {
            beaconManager.stopMonitoring(estiRegion);
        }
        catch (RemoteException e)
        {
            CyririoErrorHelper.logException(e);

            if (listener != null)
            {
                listener.onBeaconError(new BeaconException("Failed to stop monitoring, the beacon service has probably died", e));
            }
        }
        finally
        {
            // Runs in finally, so the SDK service connection is released whether or not
            // stopMonitoring failed.
            beaconManager.disconnect();
        }
    }

    @Override
    public void setBeaconListener(final BeaconListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean isActive()
    {
        return isActive;
    }
}
