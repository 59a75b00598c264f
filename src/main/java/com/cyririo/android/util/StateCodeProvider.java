package com.cyririo.android.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The two-letter postal code of a US state or territory from its name, as the geocoder gives it
 * in an address's admin area.
 */
public class StateCodeProvider {

    private static final Map<String, String> STATE_CODES = new HashMap<>();

    static {
        STATE_CODES.put("alabama", "AL");
        STATE_CODES.put("alaska", "AK");
        STATE_CODES.put("arizona", "AZ");
        STATE_CODES.put("arkansas", "AR");
        STATE_CODES.put("california", "CA");
        STATE_CODES.put("colorado", "CO");
        STATE_CODES.put("connecticut", "CT");
        STATE_CODES.put("delaware", "DE");
        STATE_CODES.put("district of columbia", "DC");
        STATE_CODES.put("florida", "FL");
        STATE_CODES.put("georgia", "GA");
        STATE_CODES.put("hawaii", "HI");
        STATE_CODES.put("idaho", "ID");
        STATE_CODES.put("illinois", "IL");
        STATE_CODES.put("indiana", "IN");
        STATE_CODES.put("iowa", "IA");
        STATE_CODES.put("kansas", "KS");
        STATE_CODES.put("kentucky", "KY");
        STATE_CODES.put("louisiana", "LA");
        STATE_CODES.put("maine", "ME");
        STATE_CODES.put("maryland", "MD");
        STATE_CODES.put("massachusetts", "MA");
        STATE_CODES.put("michigan", "MI");
        STATE_CODES.put("minnesota", "MN");
        STATE_CODES.put("mississippi", "MS");
        STATE_CODES.put("missouri", "MO");
        STATE_CODES.put("montana", "MT");
        STATE_CODES.put("nebraska", "NE");
        STATE_CODES.put("nevada", "NV");
        STATE_CODES.put("new hampshire", "NH");
        STATE_CODES.put("new jersey", "NJ");
        STATE_CODES.put("new mexico", "NM");
        STATE_CODES.put("new york", "NY");
        STATE_CODES.put("north carolina", "NC");
        STATE_CODES.put("north dakota", "ND");
        STATE_CODES.put("ohio", "OH");
        STATE_CODES.put("oklahoma", "OK");
        STATE_CODES.put("oregon", "OR");
        STATE_CODES.put("pennsylvania", "PA");
        STATE_CODES.put("rhode island", "RI");
        STATE_CODES.put("south carolina", "SC");
        STATE_CODES.put("south dakota", "SD");
        STATE_CODES.put("tennessee", "TN");
        STATE_CODES.put("texas", "TX");
        STATE_CODES.put("utah", "UT");
        STATE_CODES.put("vermont", "VT");
        STATE_CODES.put("virginia", "VA");
        STATE_CODES.put("washington", "WA");
        STATE_CODES.put("west virginia", "WV");
        STATE_CODES.put("wisconsin", "WI");
        STATE_CODES.put("wyoming", "WY");
        STATE_CODES.put("puerto rico", "PR");
        STATE_CODES.put("guam", "GU");
        STATE_CODES.put("u.s. virgin islands", "VI");
        STATE_CODES.put("american samoa", "AS");
        STATE_CODES.put("northern mariana islands", "MP");
    }

    /**
     * @return the code for a known name (any letter case); anything else, a code included, as given
     */
    public String getStateCode(String stateName) {
        if (stateName == null) {
            return null;
        }
        String code = STATE_CODES.get(stateName.trim().toLowerCase(Locale.US));
        return code != null ? code : stateName;
    }
}
