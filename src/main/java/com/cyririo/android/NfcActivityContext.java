/*
 * Wraps NFC setup and NDEF tag handling for an activity that implements NfcHandler. onCreate
 * checks the device, sets NFC_SUPPORTED and builds a foreground handler filtered on the app's MIME
 * type, which enableNfc and disableNfc then switch on and off. onNewIntent marks an incoming
 * NDEF_DISCOVERED intent as not yet consumed, and checkForData handles such an intent once,
 * flipping the flag so a repeat call does nothing. Handling reads the first record of the first
 * NDEF message and passes its id and payload to the activity, choosing the callback by whether the
 * record type matches the app's MIME type.
 */
package com.cyririo.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Parcelable;
import android.widget.Toast;

import com.cyririo.android.nfc.NfcForegroundActivityHandler;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class NfcActivityContext {

	private static final Charset CHARSET_ASCII = Charset.forName("US-ASCII");
	
	private static final String MIME_TYPE_CYRIRIO_NFC = "application/com.cyririo.android-nfc";
	private static final String EXTRA_NFC_EVENT_CONSUMED = "EXTRA_NFC_EVENT_CONSUMED";
	private NfcForegroundActivityHandler mNfcForegroundHandler;
	private ArrayList<String> mimeTypes;
	
	/**
	 * Stays false unless onCreate obtained an adapter, and mNfcForegroundHandler is null while it
	 * is false; onNewIntent, checkForData, enableNfc, disableNfc and getEnabled return early on
	 * it.
	 */
	public boolean NFC_SUPPORTED = false;
	
	public interface NfcHandler {

		public abstract void onNfcTag(String id, String payload);

		public abstract void onUnknownNfcTag(String id, String payload, String mimeType);

	}

	public void onCreate(Activity activity, boolean showNotSupportedToast) {

		// Tag results are delivered only through the NfcHandler callbacks, so an activity without
		// them is refused here.
		if(!NfcHandler.class.isInstance(activity))
			throw new RuntimeException("The containing activity must implement NfcActivityContext.NfcHandler");

		// Use Android 2.3 api to check for NFC capability
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
				// This device supports NFC
				NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
				// Support is set, and the foreground handler built, only when an adapter is
				// actually returned.
				if (mNfcAdapter != null) {
					// NFC is available for this device
					NFC_SUPPORTED = true;
					mNfcForegroundHandler = new NfcForegroundActivityHandler(activity, NfcAdapter.ACTION_NDEF_DISCOVERED, MIME_TYPE_CYRIRIO_NFC);
				}
			} else {
				// The toast appears only when the feature is missing; a null adapter or an SDK
				// before Gingerbread leaves NFC unsupported without any message.
				if (showNotSupportedToast)
					Toast.makeText(CyriRioApplication.getInstance().getApplicationContext(), activity.getResources().getString(R.string.nfc_not_supported), Toast.LENGTH_LONG).show();
			}
		}
	}

	public Intent onNewIntent(Intent intent) {
		if(!NFC_SUPPORTED)
			return intent;
		String action = intent.getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			// Flags the NDEF intent as unconsumed so the next checkForData call handles it;
			// intents with other actions pass through unchanged.
			intent.putExtra(EXTRA_NFC_EVENT_CONSUMED, false);
		}
		return intent;
	}

	public boolean checkForData(Activity activity, Intent data) {
		boolean gotData = false;
		if (!NFC_SUPPORTED)
			return gotData;
		final String action = data.getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			// A missing extra defaults to true, so only intents flagged by onNewIntent are
			// handled, and setting it back to true before dispatch means the same intent is
			// handled at most once.
			if (!data.getBooleanExtra(EXTRA_NFC_EVENT_CONSUMED, true)) {
				data.putExtra(EXTRA_NFC_EVENT_CONSUMED, true);
				onNfcTagDiscovered(activity, data);
				gotData = true;
			}
		}
		return gotData;
	}

	public void enableNfc() {
		if (NFC_SUPPORTED)
			mNfcForegroundHandler.enable();
	}

	public void disableNfc() {
		if (NFC_SUPPORTED)
			mNfcForegroundHandler.disable();
	}

	public boolean getEnabled() {
		return NFC_SUPPORTED && mNfcForegroundHandler.getForegroundEnabled();
	}

	public boolean getForegroundEnabled() {
		return mNfcForegroundHandler.getForegroundEnabled();
	}

	private void onNfcTagDiscovered(Activity activity, Intent data) {
		// NDEF exchange mode
		Parcelable[] serialized = data.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (serialized != null && serialized.length > 0) {
			// get NDEF tag details
			NdefMessage[] messages = new NdefMessage[serialized.length];
			for (int i = 0; i < serialized.length; i++) {
				messages[i] = (NdefMessage) serialized[i];
			}
			// Only the first message and, below, its first record are read; any later messages or
			// records are ignored.
			NdefRecord[] records = messages[0].getRecords();
			if(records == null || records.length <= 0)
				return;
			else {
			NdefRecord ndefRecord = records[0];
			// Type, id and payload bytes are decoded as US-ASCII; a record whose type bytes spell
			// the app's MIME string goes to onNfcTag, any other type goes to onUnknownNfcTag along
			// with that type.
			String type = new String(ndefRecord.getType(), CHARSET_ASCII);
			if(MIME_TYPE_CYRIRIO_NFC.equals(type)) {
				String serialNo = new String(ndefRecord.getId(), CHARSET_ASCII);
				String machId = new String(ndefRecord.getPayload(), CHARSET_ASCII);
				if(activity instanceof NfcHandler)
					((NfcHandler) activity).onNfcTag(serialNo, machId);
			} else {
                String serialNo = new String(ndefRecord.getId(), CHARSET_ASCII);
                String payload = new String(ndefRecord.getPayload(), CHARSET_ASCII);
                if(activity instanceof NfcHandler)
                    ((NfcHandler) activity).onUnknownNfcTag(serialNo, payload, type);
            }
			}
		}
	}
}
