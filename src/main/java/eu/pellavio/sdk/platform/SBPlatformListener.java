package eu.pellavio.sdk.platform;

import org.json.simple.JSONObject;

/**
 * Receives the datas of a platform beacon the user got closer to.
 */
public interface SBPlatformListener {

	void onBeaconTriggerInformation(JSONObject datas);
}
