package eu.pellavio.sdk.calibrator;

import android.content.Context;
import android.content.SharedPreferences;

import eu.pellavio.sdk.core.SBBeacon;
import eu.pellavio.sdk.core.SBBeacon.Proximity;
import eu.pellavio.sdk.utils.SBLogger;

import java.util.Locale;
import java.util.Map;

/**
 * This class help to create a calibrator of
 * iBeacons using Java methods
 *
 */
public final class SBCalibrator {
	/**
	 * Singleton calibrator used by all iBeacons
	 */
	private static SBCalibrator _defaultCalibrator;
	/**
	 * Base TXPower used by the default singleton calibrator to compute the distance
	 * TXPOWER_DEFAULT = -68
	 */
	private static int baseTxPower = -68;
	/**
	 * Key name used to store calibration user defaults in shared preferences
	 */
	private static String prefKeyName = "calibration_user_defaults";
	/**
	 * Root name used to store calibration user defaults in shared preferences
	 */
	private static String prefRootName = "eu.pellavio.sdk.utils.prefs";
	/**
	 * Default value for invalid limit
	 */
	private static float invalidLimit = -1;
	/**
	 * Minimum distance accepted by the calibrator
	 */
	private static float minDistance = 0;
	/**
	 * Key string to use the Android platform in the "values" key of the map
	 * received from the server
	 */
	private static final String devicePlatformKey = "Android";

	/**
	 * Base tx power used by the calibrator to compute distance
	 */
	private int _baseTxPower;
	/**
	 * Immediate accuracy limit for this calibrator set by user. If there is no
	 * value (-1), the immediate accuracy has to be calculated by the distance
	 * calculator
	 */
	private float _immediateLimit;
	/**
	 * Near accuracy limit for this calibrator set by user. If there is no value
	 * (-1), the near accuracy has to be calculated by the distance calculator
	 */
	private float _nearLimit;
	/**
	 * Far accuracy limit for this calibrator set by user. If there is no value
	 * (-1), the far accuracy has to be calculated by the distance calculator
	 */
	private float _farLimit;

	/**
	 * Minimum distance accepted by the calibrator
	 */
	private float _minDistance;
	/**
	 * Context for SharedPreferences methods
	 */
	private Context _context;

	/**
	 * Return the default singleton calibrator
	 * @param context the actual context
	 * @return the default SBCalibrator
	 */
	public static SBCalibrator defaultCalibrator(Context context) {
		// Created on first call only. The context from that first call is kept, and contexts
		// passed later are ignored.
		if (_defaultCalibrator == null) {
			_defaultCalibrator = new SBCalibrator();

			_defaultCalibrator._context = context;

			// Starts with tx power -68, minimum distance 0 and all limits at -1, so hasValues() is
			// false. Nothing is read from prefs here; importConfigurationFromPrefs() must be
			// called for that.
			_defaultCalibrator._baseTxPower = baseTxPower;
			_defaultCalibrator._minDistance = minDistance;
			_defaultCalibrator._immediateLimit = invalidLimit;
			_defaultCalibrator._nearLimit = invalidLimit;
			_defaultCalibrator._farLimit = invalidLimit;
		}
		return _defaultCalibrator;
	}

	/**
	 * Returns if the calibrator has values for proximity. Every value has to be
	 * different of invalid limit value to have a valid value
	 * @return true if calibrator has every proximity value, false otherwise
	 */
	public boolean hasValues() {
		// Exact comparison with -1 holds because the sentinel is assigned, never computed.
		return this._immediateLimit != invalidLimit && this._nearLimit != invalidLimit && this._farLimit != invalidLimit;
	}

	/**
	 * Compute proximity using distance for this calibrator
	 * @param distance distance calculated for the beacon
	 * @return proximity represented by the given distance
	 */
	public Proximity customProximity(float distance) {
		// The ranges are (min, immediate], (immediate, near] and (near, far]. With min 0 and
		// limits 0.5, 5 and 15: 0.3 gives IMMEDIATE, 5 gives NEAR, 20 gives UNKNOWN. While all
		// limits are -1, every distance gives UNKNOWN.
		if (distance > this._minDistance && distance <= this._immediateLimit)
			return Proximity.IMMEDIATE;
		else if (distance > this._immediateLimit && distance <= this._nearLimit)
			return Proximity.NEAR;
		else if (distance > this._nearLimit && distance <= this._farLimit)
			return Proximity.FAR;
		else
			return Proximity.UNKNOWN;
	}

	/**
	 * Compute proximity using calculated distance for the iBeacon specified
	 * @param beacon the iBeacon which has to be proximity
	 * @return custom proximity of the beacon
	 */
	public Proximity proximityUsingCustomAccuracy(SBBeacon beacon) {
		return customProximity(getAccuracy(beacon));
	}

	/**
	 * Set a maximum distance for the immediate proximity of this calibrator
	 * @param limit 
	 */
	public void setImmediateLimit(float limit) {
		// Each limit setter saves the whole configuration to prefs at once.
		this._immediateLimit = limit;
		saveConfigurationIntoPrefs();
	}
	/**
	 * Return the maximum limit of the iBeacon in immediate distance
	 * @return the immediate limit
	 */
	public float getImmediateLimit() {
		return this._immediateLimit;
	}

	/**
	 * Set a maximum distance for the near proximity of this calibrator
	 * @param limit
	 */
	public void setNearLimit(float limit) {
		this._nearLimit = limit;
		saveConfigurationIntoPrefs();
	}
	/**
	 * Return the maximum limit of the iBeacon in near distance
	 * @return the near limit
	 */
	public float getNearLimit() {
		return this._nearLimit;
	}

	/**
	 * Set a maximum distance for the far proximity of this calibrator
	 * @param limit 
	 */
	public void setFarLimit(float limit) {
		this._farLimit = limit;
		saveConfigurationIntoPrefs();
	}
	/**
	 * Return the maximum limit of the iBeacon in far distance
	 * @return the far limit
	 */
	public float getFarLimit() {
		return this._farLimit;
	}

	/**
	 * Clean configuration by setting the base tx power to the default, the
	 * immediate limit to the minimum distance and the near and far limits
	 * to invalid limit
	 */
	public void cleanConfiguration() {
		_baseTxPower = baseTxPower;
		// The immediate limit becomes the minimum distance 0, so IMMEDIATE covers no distance
		// until a new limit is set.
		_immediateLimit = _minDistance = minDistance;
		_nearLimit = _farLimit = invalidLimit;
		saveConfigurationIntoPrefs();
	}

	/**
	 * Set the base tx power of this calibrator
	 * @param txPower
	 */
	public void setBaseTxPower(int txPower) {
		// Unlike the limit setters, this does not save. The value is stored only with the next
		// save.
		_baseTxPower = txPower;
	}
	/**
	 * Return the base tx power of this calibrator
	 * @return the base tx power
	 */
	public int getBaseTxPower() {
		return this._baseTxPower;
	}

	/**
	 * Try to convert the received values from the server to accuracy limits for
	 * this calibrator
	 * @param values received from the server
	 */
	public void setValues(Map<String, Object> values) {
		// Reads only the "Android" entry. Its four keys must all be present and numeric, or an
		// exception stops the update partway. Nothing read here is saved to prefs.
		if (values != null && !values.isEmpty()
				&& values.containsKey(devicePlatformKey)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> androidDatas = (Map<String, Object>) values
					.get(devicePlatformKey);
			this._baseTxPower = Integer.valueOf(androidDatas.get("tx_power")
					.toString());
			this._immediateLimit = Float.valueOf(androidDatas.get(
					"immediate_limit").toString());
			this._nearLimit = Float.valueOf(androidDatas.get("near_limit")
					.toString());
			this._farLimit = Float.valueOf(androidDatas.get("far_limit")
					.toString());
		}
	}

	/**
	 * Verifies if all limit values are set. If it is true, the calibrator is
	 * considered valid.
	 * @return true if immediate, near and far limits are set
	 */
	public boolean allValuesAreSet() {
		// SBCalibratorManager.getError() relies on this to find calibrators missing limits.
		return this._immediateLimit > -1 && this._nearLimit > -1
				&& this._farLimit > -1;
	}

	/**
	 * Compute distance with RSSI and tx power in parameter
	 * @param beacon for accuracy calculus
	 * @return calculated distance
	 */
	public float getAccuracy(SBBeacon beacon) {
		// An RSSI of 0 gives distance -1, which customProximity maps to UNKNOWN.
		if (beacon.getRssi() == 0)
			return -1.0f;

		// With RSSI -68 and tx power -68 the ratio is 1.0 and the distance is 0.8998 + 0.111 ≈
		// 1.01. RSSI -80 gives a ratio of 1.176 and about 3.26.
		float ratioDB = beacon.getRssi() * 1.0f / this._baseTxPower;

		double accuracy = (Math.pow(ratioDB, 7.709499835968018)
				* 1.0 * 0.8997600078582764 + 0.11100000143051147);

		return (float) accuracy;
	}

	/**
	 * Return a string representation of the user defaults with format :
	 * "baseTxPower|immediateLimit|nearLimit|farLimit"
	 * 
	 * @return string with baseTxPower and limits separate with the "|" symbol
	 */
	public String configurationAsString() {
		// Limits are rounded to one decimal, e.g. "-68|0.5|5.0|15.0". importFromString reads the
		// fields in this same order.
		return String.format(Locale.US, "%d|%.1f|%.1f|%.1f", _baseTxPower, _immediateLimit, _nearLimit, _farLimit);
	}

	/**
	 * Try to import user defaults from shared preference file. The
	 * configuration is stored with key name :
	 * "calibration_user_defaults" in root name
	 * "eu.pellavio.sdk.utils.prefs"
	 */
	public void importConfigurationFromPrefs() {
		SharedPreferences sharedPref = _context.getSharedPreferences(
				prefRootName, Context.MODE_PRIVATE);

		// The stored string is read only when present and non-null; otherwise the current values
		// stay.
		if (sharedPref.contains(prefKeyName)
				&& sharedPref.getString(prefKeyName, null) != null) {
			importFromString(sharedPref.getString(prefKeyName, null));
		}
	}
	/**
	 * Import configuration from a string with format "tx_power|immediate_limit|near_limit|far_limit"
	 * @param configuration
	 */
	private void importFromString(String configuration) {
		if (configuration == null) {
			SBLogger.w("importFromString: string argument is null!");
			return;
		}

		// split takes a regex, so the separator has to be escaped
		String[] params = configuration.split("\\|");
		// Anything other than exactly four fields leaves the configuration unchanged.
		if (params.length != 4) {
			SBLogger.w("importFromString: invalid format for string argument");
			return;
		}
		
		// A bad number stops at that field. Fields parsed before it keep their new values.
		try {
			_baseTxPower = Integer.valueOf(params[0]);
			_immediateLimit = Float.valueOf(params[1]);
			_nearLimit = Float.valueOf(params[2]);
			_farLimit = Float.valueOf(params[3]);
		} catch (NumberFormatException e) {
			SBLogger.w("importFromString: invalid format for string argument");
		}
	}
	
	/**
	 * Store this configuration into preferences
	 * @return whether the configuration has been correctly saved or not
	 */
	public final boolean saveConfigurationIntoPrefs() {
		SharedPreferences sharedPref = this._context.getSharedPreferences(
				prefRootName, Context.MODE_PRIVATE);
		
		// The tx power is saved along with the limits. commit() is synchronous and reports whether
		// the write succeeded.
		return sharedPref.edit()
			.putString(prefKeyName, this.configurationAsString())
			.commit();
	}

	@Override
	public String toString() {
		return this.configurationAsString();
	}
	
	
	
	/**
	 * @return the default immediate limit , in meters
	 */
	public static final float getDefaultImmediateMaxAccuracy() {
		return 0.5f;
	}
	/**
	 * @return the default near limit , in meters
	 */
	public static final float getDefaultNearMaxAccuracy() {
		return 5;
	}
	/**
	 * @return the default far limit , in meters
	 */
	public static final float getDefaultFarMaxAccuracy() {
		return 15;
	}
	
	/**
	 * @return the default unknown limit , in meters
	 */
	public static final float getDefaultUnknwonMaxAccuracy() {
		return 0;
	}
	
	
	/**
	 * return the platform type which is identified by 'Android'
	 * @return 'Android';
	 */
	public static final String getPlatformType() {
		return devicePlatformKey;
	}
}
