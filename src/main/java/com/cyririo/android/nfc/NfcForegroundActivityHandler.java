/*
 * Lets an activity receive NFC tag intents while it is in the foreground, through the adapter's
 * foreground dispatch. Each constructor builds the dispatch arguments once: a pending intent that
 * reopens the same activity class, one filter for the given action optionally narrowed by MIME
 * types, and an NfcF tech list. enable and disable hand these to the adapter and record the
 * outcome in a flag. The platform expects enable to be called while the activity is resumed and
 * disable before it pauses.
 */
package com.cyririo.android.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcF;

import java.util.List;

public final class NfcForegroundActivityHandler {

    private final Activity mActivity;
    private final PendingIntent mNfcCallbackPendingIntent;
    private final IntentFilter[] mNfcCallbackIntentFilters;
    private final String[][] mNfcCallbackTechList;
    private final String mNfcAction;
    private final NfcAdapter mNfcAdapter;

    /**
     * Set by enable and disable; the setter overwrites it without calling the adapter.
     */
    private Boolean isForegroundEnabled = false;

    public NfcForegroundActivityHandler(Activity context, String action, String mimeType) {
        mActivity = context;
        // Null on devices without NFC hardware; enable and disable test for this.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);
        mNfcAction = action;
        // SINGLE_TOP makes a tag delivered while this activity is on top reach the existing
        // instance through onNewIntent instead of starting a new one.
        mNfcCallbackPendingIntent = PendingIntent.getActivity(mActivity, 0, new Intent(mActivity, mActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter filter = new IntentFilter(mNfcAction);
        mNfcCallbackIntentFilters = new IntentFilter[]{ filter };
        mNfcCallbackTechList = new String[][] { new String[] { NfcF.class.getName() } };

        if (mimeType != null && mimeType.length() > 0) {
            try {
                // addDataType throws a checked exception on a malformed type, which is rethrown
                // unchecked so the constructor need not declare it.
                filter.addDataType(mimeType);
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
    }

    public NfcForegroundActivityHandler(Activity context, String action, List<String> mimeTypes) {
        mActivity = context;
        mNfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);

        mNfcAction = action;
        mNfcCallbackPendingIntent = PendingIntent.getActivity(mActivity, 0, new Intent(mActivity, mActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter filter = new IntentFilter(mNfcAction);
        mNfcCallbackIntentFilters = new IntentFilter[]{ filter };
        mNfcCallbackTechList = new String[][] { new String[] { NfcF.class.getName() } };

        if (mimeTypes != null) {
            try {
                for (String mimeType : mimeTypes) {
                    // Null or empty entries are skipped; the first malformed one aborts
                    // construction.
                    if (mimeType != null && mimeType.length() > 0)
                        filter.addDataType(mimeType);
                }
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected NfcForegroundActivityHandler(Activity context, String action) {
        // Passes a zero-length type, which the length check skips, so the filter matches on the
        // action alone.
        this(context, action, "");
    }

    public final void enable() {
        if(mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(mActivity, mNfcCallbackPendingIntent,  mNfcCallbackIntentFilters, mNfcCallbackTechList);
            isForegroundEnabled = true;
        } else
            isForegroundEnabled = false;
    }

    public final void disable() {
        if(mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(mActivity);
            isForegroundEnabled = false;
        }
    }

    public Boolean getForegroundEnabled() {
        return isForegroundEnabled;
    }

    public void setForegroundEnabled(Boolean isEnabled) {
        this.isForegroundEnabled = isEnabled;
    }
}
