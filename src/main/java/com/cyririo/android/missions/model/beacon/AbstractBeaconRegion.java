package com.cyririo.android.missions.model.beacon;

/**
 * A basic representation for a set of beacons, which usually consists of a
 * collection to which a beacon might belong.
 *
 */
public class AbstractBeaconRegion {

    private final String identifier;
    private final String proximityUuid;
    /**
     * Major and minor are BeaconVersion so that a region can match any value through
     * BeaconVersion.ALL.
     */
    private final BeaconVersion major;
    private final BeaconVersion minor;

    /**
     *
     * @param identifier required
     * @param proximityUuid required
     * @param major required
     * @param minor required
     */
    public AbstractBeaconRegion(final String identifier, final String proximityUuid,
                                final BeaconVersion major, final BeaconVersion minor) {
            // Arguments are stored without checks. A null major or minor makes
            // EstimoteRegionFactory.create throw NullPointerException.
            this.identifier = identifier;
            this.proximityUuid = proximityUuid;
            this.major = major;
            this.minor = minor;
        }

    public String getIdentifier() {
        return this.identifier;
    }

    public String getProximityUuid() {
        return this.proximityUuid;
    }

    public BeaconVersion getMajor() {
        return this.major;
    }

    public BeaconVersion getMinor() {
        return this.minor;
    }
}
