package eu.pellavio.sdk.platform;

import android.content.Intent;

/**
 * Receives the intent of the {@link SBBeaconActivity} that shows a triggered beacon's datas.
 */
public interface SBPlatformActivityListener {

	void onBeaconTriggerActivityIntent(Intent intent);
}
