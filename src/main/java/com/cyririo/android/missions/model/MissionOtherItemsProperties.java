/*
 * Maps the property keys that appear in item property values to enum constants, in both
 * directions. getName gives the key string. At class initialization a static block fills a map
 * from each key to its constant, and obtainValue uses that map for reverse lookups.
 */
package com.cyririo.android.missions.model;

import java.util.EnumSet;
import java.util.HashMap;

public enum MissionOtherItemsProperties {
    AIRCRAFT_ITEM("aircraftItem"), AIRCRAFT_ITEM_ROW("aircraftItemRow"), AIRCRAFT_ITEM_SECTION("aircraftItemSection"), AIRCRAFT_ITEM_SEAT("aircraftItemSeat"),
    PASSENGER_FIRST_NAME("passengerFirstName"), PASSENGER_LAST_NAME("passengerLastName"), PASSENGER_NAME_RECORD("passengerNameRecord"),
    FREE_TEXT("freeText"), BARCODE_SCAN_COMPLETE("barcodeScanCompleted"), PHOTO_URL("photoUrl"), BAG_TAG_NUMBER("bagTagNumber");

    String propertyName;

    MissionOtherItemsProperties(String name) {
        this.propertyName = name;
    }

    public String getName() {
        return propertyName;
    }

    /**
     * The lookup map is filled once with the initial names, so renaming a constant later does not
     * change what obtainValue finds.
     */
    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    private static final HashMap<String, MissionOtherItemsProperties> values = new HashMap<String, MissionOtherItemsProperties>();

    static {
        for (MissionOtherItemsProperties a : EnumSet
                .allOf(MissionOtherItemsProperties.class))
            values.put(a.getName(), a);
    }

    /**
     * Returns null for a null input or an unknown name. The match is case-sensitive: "freeText"
     * gives FREE_TEXT, while "FreeText" gives null.
     */
    public static MissionOtherItemsProperties obtainValue(String inputName) {
        if (inputName == null)
            return null;
        else
            return values.get(inputName);
    }
}
