// Stand-in for the Estimote beacon SDK: the beacons to watch (a null major or minor matches any).
package com.estimote.sdk;

public class Region {

    private final String identifier;
    private final String proximityUUID;
    private final Integer major;
    private final Integer minor;

    public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString() {
        return "Region " + identifier + " " + proximityUUID + " " + major + "/" + minor;
    }
}
