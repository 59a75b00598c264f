package eu.pellavio.sdk.core;

import java.util.List;

/**
 * Receives the beacon events of {@link SBLocationManager}.
 */
public interface SBLocationManagerListener {

	void onDiscoveredBeacons(List<SBBeacon> beacons);

	void onEnteredBeacons(List<SBBeacon> beacons);

	void onExitedBeacons(List<SBBeacon> beacons);

	void onUpdatedProximity(SBBeacon beacon, SBBeacon.Proximity oldProximity, SBBeacon.Proximity newProximity);
}
