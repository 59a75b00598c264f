package com.cyririo.android.missions.model.beacon.estimote;

import com.estimote.sdk.Region;
import com.cyririo.android.missions.model.beacon.AbstractBeaconRegion;
import com.cyririo.android.missions.model.beacon.BeaconVersion;

/**
 * This factory is necessary because Estimote regions use version integers, whereas other
 * providers may not. We use a type where nullity is allowed. Therefore, the factory
 * is necessary to translate the type.
 *
 */
public class EstimoteRegionFactory {

    public Region create(final AbstractBeaconRegion abstractBeaconRegion) {
        // ALL is matched by identity and mapped to null, which Region takes as no constraint. A
        // Single version holding a null value also maps to null.
        final Integer major = (BeaconVersion.ALL != abstractBeaconRegion.getMajor()
                ? abstractBeaconRegion.getMajor().getValue() : null);
        final Integer minor = (BeaconVersion.ALL != abstractBeaconRegion.getMinor()
                ? abstractBeaconRegion.getMinor().getValue() : null);

        return new Region(abstractBeaconRegion.getIdentifier(),
                abstractBeaconRegion.getProximityUuid(),
                major, minor);
    }
}
