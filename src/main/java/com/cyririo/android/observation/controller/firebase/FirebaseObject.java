/*
 * Fetches single Firebase Realtime Database nodes by numeric ID, once each, and turns them into
 * Airport or AuditableMember models. Each getter builds a child path under one root reference and
 * listens for a single value. It wraps the snapshot's map in a JSONObject for the model's
 * constructor, passes the model to the caller's callback, then saves it to the local store through
 * ConfigurationService or AuditServiceRetrofit. Results arrive asynchronously through
 * FirebaseObjectCallback as a plain Object, with null standing for failure, so callers cast to the
 * type the method they called produces.
 */
package com.cyririo.android.observation.controller.firebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.cyririo.android.auditor.model.AuditableMember;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.firebase.FirebaseConstant;
import com.cyririo.android.firebase.FirebaseUtil;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.retrofitservices.AuditServiceRetrofit;
import com.cyririo.android.server.ConfigurationService;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseObject {

    private static final String TAG = FirebaseObject.class.getName();
    /**
     * Root reference of the database, taken once per instance; every read goes through a child
     * path under it.
     */
    private DatabaseReference baseRef = FirebaseUtil.getFirebaseDatabase().getReference();

    private static FirebaseObject instance;

    private FirebaseObject() {

    }


    /**
     * Lazy singleton: the first call creates the instance and later calls return the same one, so
     * all reads share one baseRef.
     */
    public static FirebaseObject getInstance() {
        if (instance == null)
            instance = new FirebaseObject();
        return instance;
    }

    /**
     * Reads /airports/{id} once. The listener gets the Airport, or null when the node is absent,
     * parsing fails, an exception is caught or the read is cancelled.
     */
    public void getAirportObject(int id, FirebaseObjectCallback listener) {
        // For id 42 this gives "/airports/42"; child() accepts the slash-separated path.
        String airportPath = "/airports/"+id;
        baseRef.child(airportPath).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        try {
                            if (dataSnapshot.getValue() == null) {
                                listener.callback(null);
                                return;
                            }
                            // A node with children comes back from getValue() as a Map, which
                            // JSONObject wraps so the Airport constructor can read its fields.
                            Airport airport = new Airport(new JSONObject((Map) dataSnapshot.getValue()));
                            listener.callback(airport);
                            // The listener gets the airport before it is saved; it goes into a
                            // one-item list because saveAirportsToDb takes a list.
                            ArrayList<Airport> airports = new ArrayList<>();
                            airports.add(airport);
                            ConfigurationService.getInstance().saveAirportsToDb(airports);
                        } catch (JSONException | AsyncRequestException e) {
                            listener.callback(null);
                            CyririoErrorHelper.logException("getAirportObject: for ID: " + id, e);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.callback(null);
                        FirebaseConstant.logFirebaseError("Cancelled getAirportObject for ID: " + id, databaseError);
                    }
                });
    }

    /**
     * Reads /users/{id} once in the same way as getAirportObject, builds an AuditableMember from
     * the node's map and saves it through AuditServiceRetrofit after handing it to the listener.
     */
    public void getAuditableMemberObject(int id, FirebaseObjectCallback listener) {
        String userPath = "/users/"+id;
        baseRef.child(userPath).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        JSONObject jsonObject = new JSONObject((Map) dataSnapshot.getValue());
                        AuditableMember auditableMember = new AuditableMember(jsonObject);
                        listener.callback(auditableMember);
                        ArrayList<AuditableMember> auditableMembers = new ArrayList<>();
                        auditableMembers.add(auditableMember);
                        AuditServiceRetrofit.getInstance().saveAuditableMembersToDb(auditableMembers);
                    }
                } catch (JSONException | AsyncRequestException e) {
                    listener.callback(null);
                    CyririoErrorHelper.logException("getAuditableMemberObject: for ID: " + id, e);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.callback(null);
                FirebaseConstant.logFirebaseError("Cancelled getAuditableMemberObject for ID: " + id, databaseError);
            }
        });
    }

    /**
     * Single result hook for both getters; the argument is an Airport or an AuditableMember
     * depending on the call, or null.
     */
    public interface FirebaseObjectCallback {
        void callback(Object object);
    }
}
