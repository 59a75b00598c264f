/*
 * Maps an AbstractBeaconRegion to an SBRegion by how specific its major and minor are: an All
 * major gives a UUID-wide region, a Single major with an All minor adds the major, and Single for
 * both adds both values. Any other type combination falls back to SBRegion.entireSBRegion().
 */
package com.cyririo.android.missions.model.beacon.pellavio;

import com.cyririo.android.missions.model.beacon.AbstractBeaconRegion;

import eu.pellavio.sdk.core.SBRegion;

public class PellaVioRegionFactory {
    public static SBRegion create(AbstractBeaconRegion r) {
        switch (r.getMajor().getType()) {
            case All:
                return SBRegion.create(r.getIdentifier(), r.getProximityUuid());
            case Single:
                // The minor is consulted only when the major is Single, so a Single minor under an
                // All major is ignored.
                switch (r.getMinor().getType()) {
                    case All:
                        return SBRegion.create(r.getIdentifier(), r.getProximityUuid(), r.getMajor().getValue());
                    case Single:
                        return SBRegion.create(r.getIdentifier(), r.getProximityUuid(), r.getMajor().getValue(), r.getMinor().getValue());
                    default:
                        return SBRegion.entireSBRegion();
                }
            default:
                return SBRegion.entireSBRegion();
        }
    }

}
