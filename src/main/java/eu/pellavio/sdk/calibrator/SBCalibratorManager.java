package eu.pellavio.sdk.calibrator;

import eu.pellavio.sdk.core.SBBeacon;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * This class is a manager for every SBCalibrator used in the application.
 * 
 */
public class SBCalibratorManager {
	
	/**
	 * Unique instance
	 */
	private static SBCalibratorManager _instance;
	
	/**
	 * HashMap to save calibrators for every beacon
	 */
	private HashMap<String, SBCalibrator> valuesMap;
	
	/**
	 * Map containing beacon representation with their beacon id for making comparisons in the dashboard
	 */
	private HashMap<String, Object> beaconsMap;
	
	/**
	 * Return the unique instance of this class
	 * @return the unique instance of this class
	 */
	public static SBCalibratorManager getInstance() {
		// Created on first use; every caller then shares the same two maps.
		if(_instance == null)
			_instance = new SBCalibratorManager();
		
		return _instance;
	}
	
	private SBCalibratorManager() {
		valuesMap = new HashMap<String, SBCalibrator>();
		beaconsMap = new HashMap<String, Object>();
	}
	
	/**
	 * Check if there is datas in the map or not
	 * @return true if it has datas, false otherwise
	 */
	public boolean hasDatas() {
		// Only calibrators count. Stored beacon representations alone do not make this true.
		return !valuesMap.isEmpty();
	}
	
	/**
	 * Return a representation of the calibrators
	 * @return an empty Map<String, Object>
	 */
	public Map<String, Object> getRepresentation() {
		// Always returns a new empty map.
		Map<String, Object> datas = new HashMap<String, Object>();
		
		return datas;
	}
	
	/**
	 * Has no effect
	 * @param values received from the server for every iBeacon
	 */
	public void updateValuesWithMap(JSONObject values) {
	}
	
	/**
	 * Has no effect
	 * @param calibrator the calibrator configuration
	 */
	public void applyToAllUsingCalibratorConfiguration(SBCalibrator calibrator) {
	}
	
	/**
	 * Add a beacon representation with beaconId, proximity uuid, major and minor
	 * @param beaconRepresentation received from server
	 */
	@SuppressWarnings("unchecked")
	public void addBeaconRepresentation(JSONObject beaconRepresentation) {
		// The "id" field must be present. Its string form becomes the map key.
		String beaconId = beaconRepresentation.get("id").toString();
		
		// A repeated id replaces the earlier representation.
		if(beaconsMap.containsKey(beaconId))
			beaconsMap.remove(beaconId);
		
		// The caller's own object loses its "id" key and is stored without a copy.
		beaconRepresentation.remove("id");
		beaconsMap.put(beaconId, beaconRepresentation);
	}
	
	/**
	 * Return an error describing the first calibrator with missing values
	 * @return the error, or null if every calibrator has all its values
	 */
	@SuppressWarnings("unchecked")
	public Error getError() {
		// HashMap order is unspecified, so which incomplete calibrator gets reported may vary.
		for (String key : valuesMap.keySet()) {
			SBCalibrator beaconCalibrator = valuesMap.get(key);
			
			if(!beaconCalibrator.allValuesAreSet()) {
				// Each calibrator key needs a matching representation added through
				// addBeaconRepresentation.
				Map<String, Object> beaconDescription = (Map<String, Object>) beaconsMap.get(key);
				return new Error("Missing values for beacon with proximity uuid: " + beaconDescription.get("pu") + ", major: " + beaconDescription.get("ma") + " and minor: " + beaconDescription.get("mi"));
			}
		}
		
		return null;
	}
	
	/**
	 * Reset the values map by emptying it
	 */
	public void reset() {
		// Only calibrators are cleared; beacon representations are kept.
		valuesMap.clear();
	}
	
	/**
	 * Return the SBCalibrator to the given beacon
	 * @param beacon
	 * @return always null
	 */
	public SBCalibrator getCalibratorByBeacon(SBBeacon beacon) {
		return null;
	}
	
	/**
	 * Return the SBCalibrator to the given beaconId
	 * @param beaconId the beaconId of the beacon requested
	 * @return always null
	 */
	public SBCalibrator getCalibratorByBeaconId(String beaconId) {
		return null;
	}
}
