/*
 * Describes a set of beacons by proximity UUID, an optional major and an optional minor, under a
 * required identifier. Static factories build the fixed-UUID regions and custom ones. isMatching
 * decides whether a beacon belongs, treating a null major or minor as "any". equals and hashCode
 * both come from SBUtils.uniqueIDForRegion, which SBLocationManager also uses as the region key.
 */
package eu.pellavio.sdk.core;

import eu.pellavio.sdk.utils.SBUtils;

public class SBRegion {

    /**
     * No major or minor, so every beacon with this UUID matches.
     */
    public static SBRegion entireSBRegion() {
        return new SBRegion("eu.pellavio.region.id.entire", "85FC11DD-4CCA-4B27-AFB3-876854BB5C3B");
    }

    @Deprecated
    public static SBRegion estimoteRegion() {
        return new SBRegion(".estimote", "B9407F30-F5F8-466E-AFF9-25556B57FE6D");
    }

    /**
     * Same UUID as entireSBRegion, narrowed by major and optionally by minor.
     */
    public static SBRegion sbCreate(String identifier, Integer major) {
        return new SBRegion(identifier, "85FC11DD-4CCA-4B27-AFB3-876854BB5C3B", major);
    }

    public static SBRegion sbCreate(String identifier, Integer major, Integer minor) {
        return new SBRegion(identifier, "85FC11DD-4CCA-4B27-AFB3-876854BB5C3B", major, minor);
    }

    public static SBRegion create(String identifier, String proximityUuid) {
        return new SBRegion(identifier, proximityUuid);
    }

    public static SBRegion create(String identifier, String proximityUuid, Integer major) {
        return new SBRegion(identifier, proximityUuid, major);
    }

    public static SBRegion create(String identifier, String proximityUuid, Integer major, Integer minor) {
        return new SBRegion(identifier, proximityUuid, major, minor);
    }

    /**
     * The identifier is checked only after assignment, and null throws. A null proximityUuid is
     * accepted, but such a region never matches a beacon.
     */
    private SBRegion(String identifier, String proximityUuid) {
        this.identifier = identifier;
        this.proximityUuid = proximityUuid;

        if (this.identifier == null) {
            throw new NullPointerException("Identifier may not be null!");
        }
    }

    private SBRegion(String identifier, String proximityUuid, Integer major) {
        this(identifier, proximityUuid);
        this.major = major;
    }

    private SBRegion(String identifier, String proximityUuid, Integer major, Integer minor) {
        this(identifier, proximityUuid, major);
        this.minor = minor;
    }

    /**
     * Copy constructor used by clone.
     */
    private SBRegion(SBRegion region) {
        this(region.identifier, region.proximityUuid, region.major, region.minor);
    }

    //	getters
    public String getIdentifier() {
        return identifier;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    //	public methods
    public boolean isMatching(SBBeacon beacon) {
        //matching sb configuration
        if (this.proximityUuid != null && this.major != null && this.minor != null) {
            // UUID, major and minor are all set: the region matches when its unique ID equals the
            // beacon's unique ID.
            String region = SBUtils.uniqueIDForRegion(this);
            String b = SBUtils.uniqueIDForBeacon(beacon);

            if (region.equals(b)) {
                return true;
            }
        }

        //matching major and uuid
        if (this.proximityUuid != null && this.major != null && this.minor == null && this.proximityUuid.equalsIgnoreCase(beacon.getProximityUuid()) && this.major.equals(beacon.getMajor())) {
            // Only minor is null: the UUID must match ignoring case and major must be equal;
            // Integer.equals boxes the beacon's int.
            return true;
        }

        //matching uuid
        if (this.proximityUuid != null && this.major == null && this.proximityUuid.equalsIgnoreCase(beacon.getProximityUuid())) {
            // Any region with a null major reaches this case, so a minor set without a major is
            // ignored and only the UUID is compared.
            return true;
        }

        return false;
    }

    /**
     * Consistent with equals, because both use the unique ID; SBLocationManager checks separately
     * that identifiers are distinct.
     */
    @Override
    public int hashCode() {
        return SBUtils.uniqueIDForRegion(this).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SBRegion) {
            return SBUtils.uniqueIDForRegion(this).equals(SBUtils.uniqueIDForRegion((SBRegion) o));
        }
        return false;
    }

    @Override
    public String toString() {
        return "proximityUUID= " + this.proximityUuid + " | major= " + this.major + " | minor= " + this.minor;
    }

    /**
     * Builds the copy through the copy constructor instead of super.clone.
     */
    @Override
    protected Object clone() {
        return new SBRegion(this);
    }

    //	private variables
    private String identifier;

    private String proximityUuid;

    private Integer major;

    private Integer minor;

}
