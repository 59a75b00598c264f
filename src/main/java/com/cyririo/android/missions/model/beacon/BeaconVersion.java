package com.cyririo.android.missions.model.beacon;

/**
 * A version is a necessary concept for beacons, but this object can also be
 * used to represent "any" version.
 *
 */
public class BeaconVersion {

    public static enum Type { All, Single }

    private final Integer value;
    private final Type type;

    /**
     * EstimoteRegionFactory compares against this instance by identity, and the private
     * constructor means no other All instance can be created.
     */
    public static final BeaconVersion ALL = new BeaconVersion(Type.All);

    public BeaconVersion(final Integer value) {
        this.value = value;
        this.type = Type.Single;
    }

    private BeaconVersion(final Type type) {
        this.type = type;
        // Placeholder only. Check the type, or compare with ALL, before treating the value as a
        // real version.
        this.value = Integer.MIN_VALUE;
    }

    public Integer getValue() {
        return value;
    }

    public Type getType() {
        return type;
    }
}
