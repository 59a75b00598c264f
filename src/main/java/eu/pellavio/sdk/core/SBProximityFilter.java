/*
 * Smooths proximity readings per beacon with a short history and a weighted vote. A single shared
 * instance holds, for each beacon unique ID, its recent Proximity values, oldest first. addValue
 * appends and drops the oldest entry once the limit is reached. getProximity weights later entries
 * more heavily and returns the bucket with the largest total.
 */
package eu.pellavio.sdk.core;

import eu.pellavio.sdk.utils.SBLogger;
import eu.pellavio.sdk.utils.SBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class SBProximityFilter {

    public static final int SB_DEFAULT_MAX_HISTORY_VALUES = 5;

    /**
     * Keyed by SBUtils.uniqueIDForBeacon; values are Proximity.getValue() ints in the order they
     * were added.
     */
    private HashMap<String, ArrayList<Integer>> datas;
    private int historyValues;

    // Singleton
    private static SBProximityFilter _instance;

    /**
     * Lazily built with a history limit of 5 and an empty map.
     */
    public static SBProximityFilter getInstance() {
        if (_instance == null) {
            _instance = new SBProximityFilter();
            _instance.historyValues = SB_DEFAULT_MAX_HISTORY_VALUES;
            _instance.datas = new HashMap<String, ArrayList<Integer>>();
        }

        return _instance;
    }

    public void setMaxHistoryValues(int historyValues) {
        this.historyValues = historyValues;
    }

    /**
     * When the list already holds historyValues or more entries, only the oldest one is removed
     * before the new value is appended.
     */
    public void addValue(String identifier, SBBeacon.Proximity proximity) {
        if (!datas.containsKey(identifier)) {
            datas.put(identifier, new ArrayList<Integer>());
        }

        if (datas.get(identifier).size() >= historyValues) {
            datas.get(identifier).remove(0);
        }

        datas.get(identifier).add(proximity.getValue());
    }

    public SBBeacon.Proximity getProximity(SBBeacon beacon) {
        String identifier = SBUtils.uniqueIDForBeacon(beacon);

        // Reading an unknown beacon creates an empty history for it as a side effect.
        if (!datas.containsKey(identifier)) {
            datas.put(identifier, new ArrayList<Integer>());
        }

        SBLogger.d("VALUES FOR (" + identifier + ")" + String.valueOf(datas.get(identifier)));

        float immediatePercentage = 0;
        float nearPercentage = 0;
        float farPercentage = 0;
        float unknownPercentage = 0;

        // newer values weigh more
        float weigh = 1.0f;

        for (int value : datas.get(identifier)) {
            SBBeacon.Proximity proximity = SBBeacon.Proximity.fromValue(value);
            switch (proximity) {
                case IMMEDIATE:
                    immediatePercentage += weigh;
                    break;
                case NEAR:
                    nearPercentage += weigh;
                    break;
                case FAR:
                    farPercentage += weigh;
                    break;
                default:
                    unknownPercentage += weigh;
                    break;
            }

            weigh += 0.2;
        }

        float max = Math.max(Math.max(unknownPercentage, farPercentage), Math.max(nearPercentage, immediatePercentage));

        // Ties resolve in the order FAR, NEAR, IMMEDIATE, UNKNOWN; an empty history makes all
        // totals 0, so it returns FAR.
        if (max == farPercentage) {
            return SBBeacon.Proximity.FAR;
        } else if (max == nearPercentage) {
            return SBBeacon.Proximity.NEAR;
        } else if (max == immediatePercentage) {
            return SBBeacon.Proximity.IMMEDIATE;
        } else {
            return SBBeacon.Proximity.UNKNOWN;
        }
    }

    public Set<String> allKeys() {
        return datas.keySet();
    }

    public void clear() {
        datas.clear();
    }

    /**
     * Removes one beacon's history so its next vote starts from empty.
     */
    public void clearValuesForBeaconId(String identifier) {
        if (datas.containsKey(identifier)) {
            datas.remove(identifier);
        }
    }

}
