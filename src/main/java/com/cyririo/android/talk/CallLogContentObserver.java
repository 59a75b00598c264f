/*
 * Sends one request per observed change burst: on the first change it asks the background service
 * to fetch and update the last call for the callee held in its CallLogEntry. The updateTriggered
 * flag blocks further requests until it is reset through setUpdateTriggered. When the service
 * reports RESULT_OK through the embedded ResultReceiver, the observer unregisters itself from the
 * context's content resolver.
 */
package com.cyririo.android.talk;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.talk.fragments.TalkFragment;
import com.cyririo.android.talk.model.CallLogEntry;

public class CallLogContentObserver extends ContentObserver {

    private boolean updateTriggered;
    private CallLogEntry callLogEntry;
    private Context context;

    public CallLogContentObserver(Handler handler, CallLogEntry callLogEntry, Context context) {
        super(handler);
        this.callLogEntry = callLogEntry;
        this.context = context;
    }


    //on the first change, send the request to the server to update the last call
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (!updateTriggered) {
            sentLastCallToServer();
            updateTriggered = true;
        }
    }


    private void sentLastCallToServer() {
        // new Handler() binds to the Looper of the thread running onChange, so onReceiveResult is
        // delivered on that thread, which must have a Looper.
        ResultReceiver saveReceiver = new ResultReceiver(new Handler()) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == BackgroundOperationService.RESULT_OK) {
                    // Unregistering happens only on success; on any other result the observer
                    // stays registered, but updateTriggered is still true, so later changes send
                    // nothing until it is reset.
                    context.getContentResolver().unregisterContentObserver(CallLogContentObserver.this);
                }
            }
        };

        Bundle bundle = new Bundle();
        bundle.putParcelable(BackgroundOperationService.EXTRA_RECEIVER, saveReceiver);
        bundle.putInt(TalkFragment.CALLEE_ID, callLogEntry.getCallingUser().getUserId());
        Intent intent = BackgroundOperationService.createIntent(context,
                BackgroundOperationService.BackgroundOperationType.GetLastCallAndUpdate, bundle, true);

        context.startService(intent);

    }


    public void setUpdateTriggered(boolean updateTriggered) {
        this.updateTriggered = updateTriggered;
    }


    public CallLogEntry getCallLogEntry() {
        return callLogEntry;
    }


    public void setCallLogEntry(CallLogEntry callLogEntry) {
        this.callLogEntry = callLogEntry;
    }


    @Override
    public boolean deliverSelfNotifications() {
        // Returning true means changes notified through this observer's own notifications are
        // delivered to onChange as well.
        return true;
    }
}
