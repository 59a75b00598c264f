/*
 * Mirrors Firebase "loggedIn" flags of users onto views and, optionally, onto EventBus. One shared
 * instance registers itself as the value listener on each /users/<id>/loggedIn node. userViewMap
 * maps that node's URL string to the view to update, and onDataChange finds the view again from
 * the snapshot's reference URL. A bound view shows either online/offline text or a green/gray dot
 * background. After the id-only subscribe has run, every change is also posted as a UserContact
 * event. unSubscribeForAll rebuilds references from the stored URLs to detach the listener, then
 * empties the map.
 */
package com.cyririo.android.firebase;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class UserOnlineStatus implements ValueEventListener {

    /**
     * Keyed by DatabaseReference.toString(), which is the node's absolute URL, so
     * unSubscribeForAll can turn a key back into a reference with getReferenceFromUrl. It is
     * static but is replaced with a new empty map whenever the constructor runs.
     */
    private static ConcurrentHashMap<String, View> userViewMap;

    private DatabaseReference baseRef;
    /**
     * One flag covers every tracked view, so the most recent subscribe call decides text mode or
     * dot mode for all text views. Other views always use dot mode.
     */
    private boolean isUpdateTextView = false;
    /**
     * Lets only one unSubscribeForAll run at a time. A call that overlaps a running one returns at
     * once without detaching anything.
     */
    private AtomicBoolean unsubscribing = new AtomicBoolean(false);

    private static final String TAG = UserOnlineStatus.class.getName();

    private static UserOnlineStatus instance;
    /**
     * Set to true by the id-only subscribe and never set back to false in this class. From then
     * on, changes on every tracked node post events.
     */
    private boolean shouldSendEvent;

    private UserOnlineStatus() {
        baseRef = FirebaseUtil.getFirebaseDatabase().getReference();
        userViewMap = new ConcurrentHashMap<>();
    }

    public static UserOnlineStatus getInstance() {
        if (instance == null) {
            instance = new UserOnlineStatus();
        }
        return instance;
    }


    /**
     * Adds this listener on the user's loggedIn node and binds view to that node's URL, replacing
     * any view bound before for the same user. updateTextView also sets the text-mode flag shared
     * by all views.
     */
    public void subscribeForOnlineStatus(int userId, View view, Boolean updateTextView) {
        isUpdateTextView = updateTextView;
        DatabaseReference userRef = baseRef.child("/users/" + userId + "/loggedIn");
        userRef.addValueEventListener(this);
        if (userViewMap.containsKey(userRef.toString())){
            userViewMap.remove(userRef.toString());
        }
        userViewMap.put(userRef.toString(), view);
    }

    /**
     * Adds no map entry, so updateView finds no view for this node and only posts events. For the
     * same reason, neither unsubscribe method detaches this listener, because both look only at
     * map keys.
     */
    public void subscribeForOnlineStatus(int userId) {
        DatabaseReference userRef = baseRef.child("/users/" + userId + "/loggedIn");
        userRef.addValueEventListener(this);
        shouldSendEvent = true;
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        updateView(snapshot);
    }

    /**
     * A missing value counts as offline, and any other value is cast to boolean. In text mode the
     * view is changed only while the application reports a current activity, which supplies the
     * strings and colors. For example, snapshot .../users/42/loggedIn = true on a dot view gives
     * green_dot_shape.
     */
    public void updateView(DataSnapshot snapshot) {
        View view = userViewMap.get(snapshot.getRef().toString());
        boolean loggedIn = false;
        if (snapshot.getValue() != null){
            loggedIn = (boolean) snapshot.getValue();
        }
        if (view != null) {
            if (isUpdateTextView && view instanceof TextView) {
                TextView userView = (TextView) view;
                Activity currentActivity = CyriRioApplication.getInstance().getCurrentActivity();
                if (currentActivity != null) {
                    if (loggedIn) {
                        userView.setText(currentActivity.getString(R.string.online));
                        userView.setTextColor(currentActivity.getResources().getColor(R.color.cyririoGreen));
                    } else {
                        userView.setText(currentActivity.getString(R.string.offline));
                        userView.setTextColor(currentActivity.getResources().getColor(android.R.color.white));
                    }
                }
            } else {
                view.setBackgroundResource(loggedIn ? R.drawable.green_dot_shape : R.drawable.gray_dot_shape);
            }
        }
        if (shouldSendEvent && snapshot != null) {
            // the user id is the path segment before "loggedIn"
            String path[] = snapshot.getRef().toString().split("/");
            // For example, ".../users/42/loggedIn" split on "/" ends with "42", "loggedIn", so
            // index length - 2 gives "42".
            String userId = path[path.length - 2];
            EventBus.getDefault().post(new UserContact(Integer.parseInt(userId), snapshot.getValue() != null ? (boolean) snapshot.getValue() : false));
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // Wraps only the error message in a DatabaseException so the error helper can log it.
        CyririoErrorHelper.logException("Firebase cancelled error: ", new DatabaseException(databaseError.getMessage()));
    }

    /**
     * Detaches only when a view is bound for this user, removing the map entry at the same time.
     */
    public void unSubscribeForOnlineStatus(int userId) {
        DatabaseReference userRef = baseRef.child("/users/" + userId + "/loggedIn");
        if (userViewMap.containsKey(userRef.toString())){
            userRef.removeEventListener(this);
            userViewMap.remove(userRef.toString());
        }
    }

    public void unSubscribeForAll() {
        // The flag is cleared in finally, so an exception during removal does not block later
        // calls.
        if (userViewMap == null || baseRef == null || !unsubscribing.compareAndSet(false, true))
            return;
        try {
            if (userViewMap.size() > 0) {
                DatabaseReference dbReference = null;
                FirebaseDatabase database = FirebaseUtil.getFirebaseDatabase();
                for (Map.Entry<String, View> entry : userViewMap.entrySet()) {
                    // Rebuilds the reference from its stored URL key so the same node loses this
                    // listener.
                    dbReference = database.getReferenceFromUrl(entry.getKey());
                    if (dbReference != null) {
                        dbReference.removeEventListener(this);
                    }
                }
                userViewMap.clear();
            }
        } finally {
            unsubscribing.set(false);
        }
    }

    /**
     * Works like the three-argument subscribe with text mode forced on. put alone already replaces
     * any earlier view for this user.
     */
    public void subscribeForOnlineStatusText(int userId, TextView userOnlineStatus) {
        isUpdateTextView = true;
        DatabaseReference userRef = baseRef.child("/users/" + userId + "/loggedIn");
        userRef.addValueEventListener(this);
        userViewMap.put(userRef.toString(), userOnlineStatus);
    }
}
