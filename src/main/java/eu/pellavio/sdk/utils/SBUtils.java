/*
 * Static helpers for beacon handling: a Bluetooth LE capability check, building and parsing
 * upper-case keys of the form uuid#major#minor for beacons and regions, and mapping proximity
 * values to English labels. The key builders and the major/minor parsers use the same separator,
 * so a key built here can be split back into its numbers.
 */
package eu.pellavio.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import eu.pellavio.sdk.core.SBBeacon;
import eu.pellavio.sdk.core.SBRegion;

public class SBUtils {
    private static final String SBDefaultSeparator = "#";
	private static final String SBDefaultLogTypeName = "-";
	private static final String SBDefaultFromObjectName = "Unknown";
	public static final String SBBaseProximityUuid = "85FC11DD-4CCA-4B27-AFB3-876854BB5C3B";
	@Deprecated
	public static final String SBEstimoteProximityUuid = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
	
	@Deprecated
	public static final String SBDefaultRegionIdentifier = "eu.pellavio.region.identifier.one";
	@Deprecated
	public static final String SBDefaultTwoRegionIdentifier = "eu.pellavio.region.identifier.two";
	@Deprecated
	public static final String SBDefaultThreeRegionIdentifier = "eu.pellavio.region.identifier.three";
	
	public static final String SBRegionID_A = "eu.pellavio.region.id.A";
	public static final String SBRegionID_B = "eu.pellavio.region.id.B";
	public static final String SBRegionID_C = "eu.pellavio.region.id.C";
	
	/**
	 * Returns false rather than throwing when the context or its package manager is null.
	 */
	public static boolean bluetoothLowEnergyIsSupported(final Context context) {
		if (context != null && context.getPackageManager() != null) {
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}
		return false;
	}
	
	/**
	 * For uuid abc, major 12 and minor 7 this yields ABC#12#7; upper-casing makes two keys compare
	 * equal whatever the case of the uuid.
	 */
	public static String uniqueIDForBeacon(SBBeacon beacon) {
		StringBuilder uniqueID = new StringBuilder();
		uniqueID.append(beacon.getProximityUuid()+SBDefaultSeparator+beacon.getMajor()+SBDefaultSeparator+beacon.getMinor());
		return uniqueID.toString().toUpperCase();
	}
	
	public static String uniqueIDForRegion(SBRegion region) {
		StringBuilder uniqueID = new StringBuilder();
		uniqueID.append(region.getProximityUuid()+SBDefaultSeparator+region.getMajor()+SBDefaultSeparator+region.getMinor());
		return uniqueID.toString().toUpperCase();
	}
	
	/**
	 * Reads the second field of a key such as ABC#12#7, giving 12; returns null when there is no
	 * second field, and Integer.valueOf throws NumberFormatException if the field is not numeric.
	 */
	public static Integer majorForBeaconId(String beaconID) {
		String[] splittedBeaconID = beaconID.split(SBDefaultSeparator);
		if (splittedBeaconID != null && splittedBeaconID.length > 1) {
			return Integer.valueOf(splittedBeaconID[1]);
		}
		return null;
	}
	
	/**
	 * Works like majorForBeaconId on the third field, giving 7 for ABC#12#7.
	 */
	public static Integer minorForBeaconId(String beaconID) {
		String[] splittedBeaconID = beaconID.split(SBDefaultSeparator);
		if (splittedBeaconID != null && splittedBeaconID.length > 2) {
			return Integer.valueOf(splittedBeaconID[2]);
		}
		return null;
	}
	
	public static String englishNameForProximity(SBBeacon.Proximity proximity) {
    	switch (proximity) {
		case FAR:
			return "Far";
		case IMMEDIATE:
			return "Immediate";
		case NEAR:
			return "Near";
		default:
			return "Unknown";
		}
    }
}
