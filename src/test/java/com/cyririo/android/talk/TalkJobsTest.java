package com.cyririo.android.talk;

import static com.cyririo.android.friends.FriendsJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.CallLog;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.cyririo.android.Device;
import com.cyririo.android.R;
import com.cyririo.android.channels.server.mattermost.MatterMostServer;
import com.cyririo.android.channels.view.ChannelConversationActivity;
import com.cyririo.android.profile.ProfileJobsTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/** Talk: the call log and the contacts, calling, their online dots. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp") // a tall screen lays out the whole lists
public class TalkJobsTest {

    @Before
    public void setUp() {
        ProfileJobsTest.freshContexts();
    }

    private static TalkActivity talk() {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        home.findViewById(R.id.more).performClick();
        Activity more = Device.next(home);
        more.findViewById(R.id.talk).performClick();
        return Device.next(more);
    }

    /** The list of the talk tab shown. */
    private static RecyclerView tab(TalkActivity talk, int index) {
        ViewPager pager = talk.findViewById(R.id.talk_view_pager);
        pager.setCurrentItem(index);
        RecyclerView[] list = new RecyclerView[1];
        Device.await("tab " + index, () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                boolean contacts = page.findViewById(R.id.search_bar) != null;
                if (contacts == (index == 1)) list[0] = page.findViewById(R.id.container_list);
            }
            return list[0] != null;
        });
        return list[0];
    }

    /** Whether the user is signed in now, as Firebase tells the app. */
    private static void online(int userId, boolean loggedIn) {
        State s = Device.server().state();
        synchronized (s) {
            JsonObject user = s.area("firebase").getAsJsonObject("users").getAsJsonObject(String.valueOf(userId));
            user.add("loggedIn", new JsonPrimitive(loggedIn));
        }
    }

    /** Whether the server pushed the receiver a notification that the sender calls (AgentCalling). */
    private static boolean toldOfACall(int receiver, int sender) {
        State s = Device.server().state();
        synchronized (s) {
            JsonObject notifications = s.area("firebase").getAsJsonObject("notifications");
            JsonObject mine = notifications == null ? null : notifications.getAsJsonObject(String.valueOf(receiver));
            if (mine != null) {
                for (java.util.Map.Entry<String, JsonElement> e : mine.entrySet()) {
                    JsonObject n = e.getValue().getAsJsonObject();
                    if (n.get("type").getAsInt() == 1025 && n.get("senderId").getAsInt() == sender) return true;
                }
            }
            return false;
        }
    }

    private static long calls(int caller, int callee) {
        State s = Device.server().state();
        synchronized (s) {
            long n = 0;
            for (JsonElement e : s.list("social", "calls")) {
                JsonObject c = e.getAsJsonObject();
                if (c.get("CallerUserId").getAsInt() == caller && c.get("CalleeUserId").getAsInt() == callee) n++;
            }
            return n;
        }
    }

    @Test
    public void callLogContactsOnlineDotsAndACall() {
        online(102, true);
        TalkActivity talk = talk();
        RecyclerView log = tab(talk, 0);
        row(log, "Ben Carter");
        row(log, "Chloe Diaz");
        RecyclerView contacts = tab(talk, 1);
        View ben = row(contacts, "Ben Carter");
        Device.await("Ben's dot green", () -> shadowOf(row(contacts, "Ben Carter").findViewById(R.id.user_status).getBackground())
                .getCreatedFromResId() == R.drawable.green_dot_shape);
        // The call: the phone dials Ben, and Ben is told.
        long before = calls(101, 102);
        row(contacts, "Ben Carter").findViewById(R.id.call_btn).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Device.await("the dialer", () -> dial != null);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+15555550102", dial.getData().toString());
        Device.await("Ben told of the call", () -> toldOfACall(102, 101));
        // The call ends: the phone's call log gets it, and the app logs it with the server.
        RoboCursor phoneLog = new RoboCursor();
        phoneLog.setColumnNames(java.util.Arrays.asList(CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE));
        phoneLog.setResults(new Object[][] {{"+15555550102", 42L, System.currentTimeMillis()}});
        shadowOf(talk.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, phoneLog);
        talk.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        Device.await("the call logged", () -> calls(101, 102) > before);
        // The app stops watching the call log once the call is logged; a second call is logged too.
        Device.await("the call log let go", () -> shadowOf(talk.getContentResolver()).getContentObservers(CallLog.Calls.CONTENT_URI).isEmpty());
        row(contacts, "Ben Carter").findViewById(R.id.call_btn).performClick();
        RoboCursor secondLog = new RoboCursor();
        secondLog.setColumnNames(java.util.Arrays.asList(CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE));
        secondLog.setResults(new Object[][] {{"+15555550102", 7L, System.currentTimeMillis()}});
        shadowOf(talk.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, secondLog);
        talk.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        Device.await("the second call logged", () -> calls(101, 102) > before + 1);
        // His name opens his profile.
        row(contacts, "Ben Carter").findViewById(R.id.user_section).performClick();
        ProfileJobsTest.await(Device.next(talk), "BEN\nCARTER");
    }

    /** The user leaves Talk before the call log comes: the answer, when it comes, is dropped. */
    @Test
    public void leavingTalkBeforeTheCallLogComes() {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        home.findViewById(R.id.more).performClick();
        Activity more = Device.next(home);
        long before = ProfileJobsTest.received("GET", "/getCallLog/", null);
        synchronized (Device.server().state()) { // the server answers once the user has left
            more.findViewById(R.id.talk).performClick();
            TalkActivity talk = Device.next(more);
            Device.await("the call log asked for", () -> ProfileJobsTest.received("GET", "/getCallLog/", null) > before);
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(talk);
                InstrumentationRegistry.getInstrumentation().callActivityOnStop(talk);
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(talk);
            });
        }
        Device.settle();
    }

    @Test
    public void aMessageOpensAChat() {
        TalkActivity talk = talk();
        RecyclerView contacts = tab(talk, 1);
        // The app signed in to the chat server (https://localhost, port 443) at sign-in.
        Device.await("the chat sign-in", () -> MatterMostServer.getInstance().getUser() != null);
        row(contacts, "Ben Carter").findViewById(R.id.message_btn).performClick();
        Intent chat = shadowOf(talk).getNextStartedActivity();
        assertEquals(ChannelConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("lead@example.com", chat.getStringExtra("email"));
        long before = ProfileJobsTest.received("POST", "/api/v1/user_channels", null);
        Device.launch(chat);
        Device.await("the direct channel with Ben", () -> ProfileJobsTest.received("POST", "/api/v1/user_channels", null) > before);
    }

    @Test
    public void callingSomeoneOfflineOrWithoutANumber() {
        online(103, false);
        online(104, true);
        TalkActivity talk = talk();
        RecyclerView contacts = tab(talk, 1);
        row(contacts, "Chloe Diaz").findViewById(R.id.call_btn).performClick();
        Device.await("told she's offline", () -> "Chloe Diaz is offline.".equals(ShadowToast.getTextOfLatestToast()));
        Device.await("Dan's dot green", () -> shadowOf(row(contacts, "Dan Evans").findViewById(R.id.user_status).getBackground())
                .getCreatedFromResId() == R.drawable.green_dot_shape);
        row(contacts, "Dan Evans").findViewById(R.id.call_btn).performClick();
        Device.await("told he has no number", () -> "Dan Evans has no phone number.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
