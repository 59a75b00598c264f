package com.cyririo.android.friends;

import static com.cyririo.android.profile.ProfileJobsTest.await;
import static com.cyririo.android.profile.ProfileJobsTest.awaitDialog;
import static com.cyririo.android.profile.ProfileJobsTest.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.cyririo.android.Device;
import com.cyririo.android.R;
import com.cyririo.android.profile.ProfileActivity;
import com.cyririo.android.profile.ProfileJobsTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.Api;
import stubserver.State;

/** Friends and their requests, and finding people to add. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp") // a tall screen lays out both lists whole
public class FriendsJobsTest {

    @Before
    public void setUp() {
        ProfileJobsTest.freshContexts();
    }

    /** The row of a recycler list that shows the text. */
    public static View row(RecyclerView list, String shown) {
        View[] row = new View[1];
        try {
            Device.await("a row '" + shown + "'", () -> {
                for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i)).contains(shown)) row[0] = list.getChildAt(i);
                return row[0] != null;
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; " + list.getAdapter().getItemCount() + " rows, shown:\n" + text(list.getRootView())
                    + ProfileJobsTest.requests());
        }
        return row[0];
    }

    private static FriendsActivity friends(String email, String password) {
        Activity home = Device.signIn(email, password);
        home.findViewById(R.id.more).performClick();
        Activity more = Device.next(home);
        more.findViewById(R.id.friends).performClick();
        return Device.next(more);
    }

    /** A seeded request or friendship (seed/social.json), as the server holds it now; null once gone. */
    private static JsonObject seeded(int id) {
        State s = Device.server().state();
        synchronized (s) {
            return Api.byId(s.list("social", "friendships"), id);
        }
    }

    /** The request (or friendship) from one user to another on the server, the latest; or null. */
    private static JsonObject friendship(int from, int to) {
        State s = Device.server().state();
        JsonObject found = null;
        synchronized (s) {
            for (JsonElement e : s.list("social", "friendships")) {
                JsonObject f = e.getAsJsonObject();
                if (f.get("FromUserId").getAsInt() == from && f.get("ToUserId").getAsInt() == to) found = f;
            }
        }
        return found;
    }

    @Test
    public void friendsAndRequestsAcceptDenyRemove() {
        FriendsActivity screen = friends(Device.AGENT, Device.AGENT_PASSWORD);
        RecyclerView friends = screen.findViewById(R.id.friends_list), requests = screen.findViewById(R.id.friend_requests_list);
        row(friends, "Ben Carter");
        // Chloe's request is accepted: she is a friend.
        row(requests, "Chloe Diaz").findViewById(R.id.accept_friend_request).performClick();
        row(friends, "Chloe Diaz");
        Device.await("the request accepted", () -> seeded(8003).get("Relation").getAsInt() == 1);
        // Dan's is denied.
        row(requests, "Dan Evans").findViewById(R.id.decline_friend_request).performClick();
        Device.await("the request denied", () -> seeded(8001).get("Relation").getAsInt() == 2
                && !text(requests).contains("Dan Evans"));
        // A long press removes Ben.
        row(friends, "Ben Carter").performLongClick();
        android.app.AlertDialog confirm = (android.app.AlertDialog) awaitDialog("Ben Carter");
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Device.await("Ben removed", () -> seeded(8002) == null
                && !text(friends).contains("Ben Carter"));
    }

    /** The user touches the search field of the friends screen. */
    private static SearchUsersActivity search(FriendsActivity screen) {
        long now = SystemClock.uptimeMillis();
        screen.findViewById(R.id.search_frame).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        return Device.next(screen);
    }

    @Test
    public void findPeopleAndSendARequest() {
        FriendsActivity screen = friends(Device.LEAD, Device.LEAD_PASSWORD);
        SearchUsersActivity search = search(screen);
        RecyclerView found = search.findViewById(R.id.searched_users);
        row(found, "Dan Evans");
        ((EditText) search.findViewById(R.id.search_frame)).setText("Evans");
        Device.await("only Dan found", () -> text(found).contains("Dan Evans") && !text(found).contains("Chloe Diaz"));
        row(found, "Dan Evans").findViewById(R.id.add_friend_btn).performClick();
        Device.await("the request sent", () -> friendship(102, 104) != null);
        assertEquals(0, friendship(102, 104).get("Relation").getAsInt());
        assertEquals(102, friendship(102, 104).get("FromUserId").getAsInt());
        Device.await("the toast", () -> screen.getString(R.string.contact_request_sent_successfully_toast_text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void addingFromAProfileTwiceSaysTheRequestWasSent() {
        SearchUsersActivity search = search(friends(Device.LEAD, Device.LEAD_PASSWORD));
        RecyclerView found = search.findViewById(R.id.searched_users);
        row(found, "Chloe Diaz").performClick();
        ProfileActivity chloe = Device.next(search);
        await(chloe, "CHLOE\nDIAZ");
        chloe.findViewById(R.id.profileAddButton).performClick();
        Device.await("the request sent", () -> friendship(102, 103) != null && chloe.isFinishing());
        assertEquals(search.getString(R.string.contact_request_sent_successfully_toast_text), ShadowToast.getTextOfLatestToast());
        // A second time, the user is told it was sent already.
        row(found, "Chloe Diaz").performClick();
        ProfileActivity again = Device.next(search);
        again.findViewById(R.id.profileAddButton).performClick();
        Device.await("told it was sent", () -> "A contact request was already sent to Chloe Diaz.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, friendship(102, 103).get("Relation").getAsInt());
    }
}
