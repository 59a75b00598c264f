package com.cyririo.android.firebase;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.notificationservice.CyririoNotificationIntent;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.util.Map;

import org.json.JSONException;

/**
 * Where server pushes enter the app: listens on the signed-in user's notifications node and sends
 * each notification not yet delivered as the app's notification broadcast (the JSON of the node),
 * then marks it delivered so it is sent once.
 */
public class NotificationFirebase implements ValueEventListener {

    private static final String TAG = NotificationFirebase.class.getName();

    private static NotificationFirebase instance;

    private DatabaseReference notificationsRef;

    private NotificationFirebase() {
    }

    public static synchronized NotificationFirebase getInstance() {
        if (instance == null) {
            instance = new NotificationFirebase();
        }
        return instance;
    }

    /**
     * Listens on the node of the user signed in now, leaving the node of an earlier user.
     */
    public void refresh() {
        Context context = CyriRioApplication.getInstance().getApplicationContext();
        DatabaseReference userRef = FirebaseUtil.getFirebaseDatabase().getReference()
                .child(String.format(FirebaseConstant.NOTIFICATIONSREF, PreferencesHelper.getUserId(context)));
        if (notificationsRef != null) {
            if (notificationsRef.toString().equals(userRef.toString())) {
                return;
            }
            notificationsRef.removeEventListener(this);
        }
        notificationsRef = userRef;
        notificationsRef.addValueEventListener(this);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (!(dataSnapshot.getValue() instanceof Map)) {
            return;
        }
        Context context = CyriRioApplication.getInstance().getApplicationContext();
        Gson gson = new Gson();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) dataSnapshot.getValue()).entrySet()) {
            if (!(entry.getValue() instanceof Map)) {
                continue;
            }
            Map<?, ?> notification = (Map<?, ?>) entry.getValue();
            if (Boolean.TRUE.equals(notification.get(NotificationConstants.DELIVERED))) {
                continue;
            }
            try {
                context.sendOrderedBroadcast(new CyririoNotificationIntent(gson.toJson(notification)), null);
                Log.d(TAG, "Notification delivered: " + entry.getKey());
            } catch (JSONException e) {
                CyririoErrorHelper.logException(TAG, e);
            }
            dataSnapshot.getRef().child(String.valueOf(entry.getKey())).child(NotificationConstants.DELIVERED)
                    .setValue(true, FirebaseConstant.ErrorCompletionListener);
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        FirebaseConstant.logFirebaseError("Cancelled value listener at: " + notificationsRef, databaseError);
    }
}
