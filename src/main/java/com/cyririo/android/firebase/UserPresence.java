/*
 * Publishes the signed-in user's presence to Firebase. present() adds connectedListener on the
 * connection-info node and resolves the user and presence nodes from the signed-in user's id. Each
 * time the connection reports true, the listener marks the app online, starts a sync when events
 * are queued, and writes the connected date. It also arms a server-timestamp write of the
 * disconnected date for when the connection drops, and pushes a session record that the server
 * deletes on disconnect. notPresent() writes the disconnected date itself, cancels those
 * on-disconnect actions, removes the session, detaches the listener and drops the singleton.
 */
package com.cyririo.android.firebase;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.network.OfflineManager;
import com.cyririo.android.offline.SqlRequestException;
import com.cyririo.android.sync.EventQueue;
import com.cyririo.android.sync.SyncService;
import com.cyririo.android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class UserPresence {

    private static UserPresence instance;
    private DatabaseReference amOnlineRef;
    private final static String TAG = UserPresence.class.getSimpleName();
    private DatabaseReference userRef;
    private DatabaseReference presenceRef;
    private DatabaseReference presenceSessionRef;
    private DatabaseReference baseRef;
    /**
     * Static flag that makes present() take effect once until notPresent() clears it, even across
     * new instances.
     */
    private static boolean isPresentCalled;


    private UserPresence() {
        baseRef = FirebaseUtil.getFirebaseDatabase().getReference();
        amOnlineRef = baseRef.child(FirebaseConstant.INFOREF);
    }

    public static UserPresence getInstance() {
        if (instance == null) {
            instance = new UserPresence();
        }
        return instance;
    }

    /**
     * Runs on every change of the connection-info value. Only a true value does any work; a false
     * value leaves all nodes untouched.
     */
    private final ValueEventListener connectedListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot data) {
            Log.d("Firebase: ", data + "");
            boolean connected = data.getValue(Boolean.class);
            if (connected) {
                OfflineManager.getInstance().goOnline();
                syncEventQueue();
                // Estimated server time: local clock plus the server offset. For example, local
                // 1,000,000 ms with offset -2,000 gives 999,000 ms.
                long timeOnline = System.currentTimeMillis() + FirebaseUtil.getFirebaseServerOffset();
                userRef.child(FirebaseConstant.CONNECTEDDATE).setValue(timeOnline, FirebaseConstant.ErrorCompletionListener);
                // The server writes its own timestamp here when this client's connection drops,
                // even if the app cannot send anything then.
                userRef.child(FirebaseConstant.DISCONNECTEDDATE).onDisconnect().setValue(ServerValue.TIMESTAMP, FirebaseConstant.ErrorCompletionListener);
                UserContact me = GlobalUserService.getInstance().getMe();
                // Add to the list of all sessions.
                Map<String, Object> presenceData = new HashMap<>();
                presenceData.put("startDate", timeOnline);
                presenceData.put("companyId", me.getActiveCompanyId());
                presenceData.put("source", FirebaseConstant.ANDROID);
                Map<String, String> info = new HashMap<>();
                Context context = CyriRioApplication.getInstance().getApplicationContext();
                int versionCode = 0;
                try {
                    // appVersion takes the form versionName-(versionCode).
                    versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    info.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "-(" + versionCode + ")");
                    info.put("imei", ((TelephonyManager) CyriRioApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
                    presenceData.put("info", info);
                } catch (PackageManager.NameNotFoundException e) {
                    CyririoErrorHelper.logException(new RuntimeException("PackageManager Error: " + e.getMessage()));
                }

                // push() makes a child with a newly generated key, so each reconnect adds a
                // separate session record. onDisconnect().removeValue() deletes it server-side
                // when the connection drops, and keepSynced keeps it in the local sync cache.
                presenceSessionRef = presenceRef.push();
                presenceSessionRef.setValue(presenceData, FirebaseConstant.ErrorCompletionListener);
                presenceSessionRef.onDisconnect().removeValue();
                presenceSessionRef.keepSynced(true);
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.e("Firebase: ", databaseError + "");
            FirebaseConstant.logFirebaseError("Cancelled value listener at: " + amOnlineRef.toString(), databaseError);
        }
    };

    /**
     * Starts a sync only when the event queue holds elements. SQL errors are logged and not
     * rethrown, so the connected handler still goes on to write presence.
     */
    private void syncEventQueue() {
        try {
            if (!EventQueue.getInstance().elements().isEmpty())
                SyncService.tickle(CyriRioApplication.getInstance().getApplicationContext());
        } catch (SqlRequestException e) {
            CyririoErrorHelper.logException("SQL error", e);
        }
    }

    /**
     * The listener is added before userRef and presenceRef are set from the signed-in user's id.
     */
    public void present() {
        Log.e(TAG, "Firebase present");
        if (isPresentCalled)
            return;
        isPresentCalled = true;
        try {
            amOnlineRef.addValueEventListener(connectedListener);
        } catch (Exception e) {
            CyririoErrorHelper.logException(TAG, e);
        }
        int myUserId = GlobalUserService.getInstance().getMe().getUserId();
        userRef = baseRef.child(String.format(FirebaseConstant.USERREF, myUserId));
        presenceRef = baseRef.child(String.format(FirebaseConstant.PRESENCEREF, myUserId));
    }

    /**
     * Does nothing unless present() has run since the last notPresent().
     */
    public void notPresent() {
        Log.i(TAG, "notPresent");
        if (!isPresentCalled) {
            return;
        }

        if (userRef != null) {
            long timeOffline = System.currentTimeMillis() + FirebaseUtil.getFirebaseServerOffset();

            // Writes an explicit offline time, then cancels the pending server-timestamp write so
            // a later disconnect does not overwrite it.
            userRef.child(FirebaseConstant.DISCONNECTEDDATE).setValue(timeOffline);
            userRef.child(FirebaseConstant.DISCONNECTEDDATE).onDisconnect().cancel();
        }
        if (presenceRef != null) {
            if (presenceSessionRef != null) {
                // Deletes the session record now and cancels its on-disconnect removal, which
                // would otherwise still be pending.
                presenceSessionRef.removeValue();
                presenceSessionRef.onDisconnect().cancel();
            }
        }
        if (amOnlineRef != null) {
            amOnlineRef.removeEventListener(connectedListener);
        }
        // Dropping the instance makes the next getInstance() build fresh references. Clearing the
        // static flag lets present() run again.
        instance = null;
        isPresentCalled = false;

    }
}
