package com.cyririo.android.observation.util;

/**
 * A tag type (GATE, MISSION_TYPE, BUSINESS_PARTNER, FLIGHT, USER, AIRCRAFT) a form allows; the
 * form's allowedTagTypes map is keyed by it, and only the key is read.
 */
public class AllowedTag {
}
