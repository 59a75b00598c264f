package com.cyririo.android.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyririo.android.Device;
import com.cyririo.android.R;
import com.cyririo.android.auditor.AuditReportActivity;
import com.cyririo.android.bulletins.ReadBulletinActivity;
import com.cyririo.android.friends.FriendsActivity;
import com.cyririo.android.inbox.model.InboxMessage;
import com.cyririo.android.inbox.model.Message;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Api;
import stubserver.State;

/** The inbox when channels are off, from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class InboxJobsTest {

    private static final int AGENT_ID = 101;

    @Before
    public void setUp() {
        Device.setUp();
        channels(false);
    }

    @After
    public void tearDown() {
        channels(true);
    }

    // The inbox

    @Test
    public void inboxListsConversationsAndOpensAConversationAReportAndABulletin() {
        int report = messageFrom(103, "AuditReport", 7001), reminder = messageFrom(102, "BulletinReminder", 902);
        InboxActivity inbox = openInbox();
        ListView list = (ListView) inbox.findViewById(R.id.messagesListView);
        InboxMessage ben = item(list, m -> m.getConversationId() == 7201);
        assertEquals("Great, thanks!", ben.getLastMessage().body);
        assertEquals("Ben Carter", ben.getDisplayedUser().getFullName());
        assertEquals(1, ben.getUnreadCount());
        assertEquals("Chloe Diaz & 1 other", InboxMessage.getChatTitle(inbox, item(list, m -> m.getConversationId() == 7202).getDisplayedUser(),
                item(list, m -> m.getConversationId() == 7202).getParticipantsCount()));

        tap(list, m -> m.getLastMessage().id == report);
        Intent audit = started(inbox);
        assertEquals(AuditReportActivity.class.getName(), audit.getComponent().getClassName());
        assertEquals(7001, audit.getIntExtra("AuditReportId", 0));
        tap(list, m -> m.getLastMessage().id == reminder);
        Intent bulletin = started(inbox);
        assertEquals(ReadBulletinActivity.class.getName(), bulletin.getComponent().getClassName());
        assertTrue(bulletin.hasExtra(ReadBulletinActivity.EXTRA_BULLETIN));
        Device.await("both marked read", () -> Api.has(message(report).getAsJsonArray("ReadBy"), AGENT_ID)
                && Api.has(message(reminder).getAsJsonArray("ReadBy"), AGENT_ID));

        tap(list, m -> m.getConversationId() == 7201);
        ConversationActivity conversation = Device.next(inbox);
        assertEquals("Ben Carter", ((TextView) conversation.findViewById(R.id.header_text_title)).getText().toString());
    }

    @Test
    public void deletingAConversationOrAMessageHidesItOnTheServer() {
        int request = pendingRequest(104), chat = conversationFrom(104, 1);
        InboxActivity inbox = openInbox();
        ListView list = (ListView) inbox.findViewById(R.id.messagesListView);

        longPress(list, m -> m.getConversationId() == chat);
        Device.await("the conversation's delete", () -> Api.has(conversation(chat).getAsJsonArray("HiddenFor"), AGENT_ID));
        Device.await("its row to go", () -> position(list, m -> m.getConversationId() == chat) < 0);
        assertEquals(inbox.getString(R.string.inbox_delete_conversation_success), ShadowToast.getTextOfLatestToast());

        longPress(list, m -> m.getLastMessage().entityId == request);
        Device.await("the request message's delete", () -> {
            JsonObject m = requestMessage(request);
            return m != null && Api.has(m.getAsJsonArray("DeletedFor"), AGENT_ID);
        });
        Device.await("its row to go", () -> position(list, m -> m.getLastMessage().entityId == request) < 0);
    }

    // Conversation, new conversation, contact requests

    @Test
    public void conversationShowsItsMessagesAndASentMessageReachesTheServerThenIsDeleted() {
        InboxActivity inbox = openInbox();
        ListView list = (ListView) inbox.findViewById(R.id.messagesListView);
        tap(list, m -> m.getConversationId() == 7202);
        ConversationActivity conversation = Device.next(inbox);
        ListView messages = (ListView) conversation.findViewById(R.id.list_conversation_messages);
        Device.await("the messages", () -> count(messages) >= 1);
        assertTrue("seen on opening", Api.has(message(7304).getAsJsonArray("ReadBy"), AGENT_ID));

        ((EditText) conversation.findViewById(R.id.edit_chat_response)).setText("See you at 10");
        conversation.findViewById(R.id.send_chat_button).performClick();
        Device.await("the message", () -> "See you at 10".equals(Api.str(newest("messages"), "Body")));
        JsonObject sent = newest("messages");
        assertEquals(7202, sent.get("ConversationId").getAsInt());
        assertTrue(Api.has(sent.getAsJsonArray("ToIds"), 103) && Api.has(sent.getAsJsonArray("ToIds"), 104));
        assertEquals(AGENT_ID, sent.get("FromId").getAsInt());
        int id = sent.get("Id").getAsInt();
        Device.await("the server's id on the message", () -> ((Message) messages.getAdapter().getItem(0)).id == id);

        // the newest message is drawn last
        messages.getOnItemLongClickListener().onItemLongClick(messages, null, count(messages) - 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.await("the delete", () -> Api.has(message(id).getAsJsonArray("DeletedFor"), AGENT_ID));
        Device.await("the message to go", () -> ((Message) messages.getAdapter().getItem(0)).id != id);
        assertEquals(conversation.getString(R.string.conversation_delete_message_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLongConversationLoadsItsOlderMessagesWhenScrolledToItsTop() {
        int chat = conversationFrom(104, 35);
        InboxActivity inbox = openInbox();
        tap((ListView) inbox.findViewById(R.id.messagesListView), m -> m.getConversationId() == chat);
        ConversationActivity conversation = Device.next(inbox);
        ListView messages = (ListView) conversation.findViewById(R.id.list_conversation_messages);
        Device.await("the newest page", () -> count(messages) >= 30);
        messages.getAdapter().getView(0, null, messages); // the loading row, on top once a page is in
        Device.await("the older page", () -> count(messages) > 30);
        assertEquals(35, count(messages));
        assertEquals("Hi 34", ((Message) messages.getAdapter().getItem(34)).body);
    }

    @Test
    public void newMessageStartsAConversationWithAFriend() {
        InboxActivity inbox = openInbox();
        shadowOf(inbox).clickMenuItem(R.id.add_new_message);
        FriendsActivity friends = Device.next(inbox);
        RecyclerView list = (RecyclerView) friends.findViewById(R.id.friends_list);
        Device.await("the friends", () -> list.getAdapter().getItemCount() > 0 && laidOut(list).getChildCount() > 0);
        list.getChildAt(0).performClick();
        ConversationActivity conversation = Device.next(friends);
        String friend = ((TextView) conversation.findViewById(R.id.header_text_title)).getText().toString();

        ((EditText) conversation.findViewById(R.id.edit_chat_response)).setText("Hello from the inbox");
        conversation.findViewById(R.id.send_chat_button).performClick();
        Device.await("the new conversation", () -> "Hello from the inbox".equals(Api.str(newest("messages"), "Body")));
        JsonObject created = conversation(newest("messages").get("ConversationId").getAsInt());
        JsonArray participants = created.getAsJsonArray("ParticipantIds");
        assertEquals(2, participants.size());
        assertTrue(Api.has(participants, AGENT_ID));
        JsonObject other = state().user(participants.get(1).getAsInt());
        assertEquals(friend, other.get("FirstName").getAsString() + " " + other.get("LastName").getAsString());
    }

    @Test
    public void contactRequestsAreAcceptedAndDeclinedFromTheInbox() {
        int fromDan = pendingRequest(104), fromBen = pendingRequest(102);
        InboxActivity inbox = openInbox();
        ListView list = (ListView) inbox.findViewById(R.id.messagesListView);

        tap(list, m -> m.getLastMessage().entityId == fromDan);
        ContactRequest request = Device.next(inbox);
        assertEquals("Dan Evans", ((TextView) request.findViewById(R.id.contactNameText)).getText().toString());
        request.findViewById(R.id.acceptButton).performClick();
        Device.await("the acceptance", request::isFinishing);
        assertEquals(1, friendship(fromDan).get("Relation").getAsInt());

        tap(list, m -> m.getLastMessage().entityId == fromBen);
        request = Device.next(inbox);
        request.findViewById(R.id.declineButton).performClick();
        Device.await("the refusal", request::isFinishing);
        assertEquals(2, friendship(fromBen).get("Relation").getAsInt());
    }

    // helpers

    /** A message of another kind (audit report, bulletin reminder) sent to the agent about an entity; its id. */
    private static int messageFrom(int from, String type, int entityId) {
        synchronized (state()) {
            int id = state().newId();
            state().list("messages", "messages").add(Api.obj("Id", id, "ConversationId", 0, "FromId", from,
                    "ToIds", new int[] {AGENT_ID}, "Type", type, "EntityId", entityId, "ReadBy", new int[0], "DeletedFor", new int[0],
                    "Subject", type, "Body", type + " for you", "Created", System.currentTimeMillis()));
            return id;
        }
    }

    /** A conversation another user starts with the agent, of that many messages a minute apart ("Hi 0" the newest); its id. */
    private static int conversationFrom(int from, int messages) {
        synchronized (state()) {
            int id = state().newId();
            state().list("messages", "conversations").add(Api.obj("Id", id, "ParticipantIds", new int[] {from, AGENT_ID},
                    "HiddenFor", new int[0]));
            for (int i = 0; i < messages; i++) {
                state().list("messages", "messages").add(Api.obj("Id", state().newId(), "ConversationId", id, "FromId", from,
                        "ToIds", new int[] {AGENT_ID}, "Type", "Text", "EntityId", 0, "ReadBy", new int[0], "DeletedFor", new int[0],
                        "Subject", "", "Body", "Hi " + i, "Created", System.currentTimeMillis() - i * 60000L));
            }
            return id;
        }
    }

    /** Signs in as the agent and opens Messages from the bottom bar. */
    private static InboxActivity openInbox() {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        home.findViewById(R.id.messages).performClick();
        InboxActivity inbox = Device.next(home);
        ListView list = (ListView) inbox.findViewById(R.id.messagesListView);
        Device.await("the inbox", () -> position(list, m -> m.getConversationId() == 7201) >= 0);
        return inbox;
    }

    /** The company's channels feature, as its administrator sets it (read at sign-in). */
    private static void channels(boolean on) {
        synchronized (state()) {
            state().company().getAsJsonObject("FeatureFlags").addProperty("Channels", on);
        }
    }

    /** A contact request to the agent, as the sender's app would make it; its id. */
    private static int pendingRequest(int from) {
        synchronized (state()) {
            int id = state().newId();
            state().list("social", "friendships").add(Api.obj("Id", id, "FromUserId", from, "ToUserId", AGENT_ID, "Relation", 0,
                    "Date", "2024-05-01T10:00:00"));
            return id;
        }
    }

    private static int position(ListView list, Predicate<InboxMessage> which) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof InboxMessage && which.test((InboxMessage) o)) return i;
        }
        return -1;
    }

    private static InboxMessage item(ListView list, Predicate<InboxMessage> which) {
        return (InboxMessage) list.getAdapter().getItem(position(list, which));
    }

    private static void tap(ListView list, Predicate<InboxMessage> which) {
        int at = position(list, which);
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
    }

    /** Long-presses a row and confirms the delete. */
    private static void longPress(ListView list, Predicate<InboxMessage> which) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position(list, which), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The messages drawn (the endless adapter's loading row left out). */
    private static int count(ListView messages) {
        int n = 0;
        for (int i = 0; i < messages.getAdapter().getCount(); i++) if (messages.getAdapter().getItem(i) instanceof Message) n++;
        return n;
    }

    private static Intent started(Activity from) {
        Intent[] next = new Intent[1];
        Device.await("a screen opened", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    private static State state() {
        return Device.server().state();
    }

    private static JsonObject message(int id) {
        synchronized (state()) {
            return Api.byId(state().list("messages", "messages"), id);
        }
    }

    private static JsonObject conversation(int id) {
        synchronized (state()) {
            return Api.byId(state().list("messages", "conversations"), id);
        }
    }

    private static JsonObject friendship(int id) {
        synchronized (state()) {
            return Api.byId(state().list("social", "friendships"), id);
        }
    }

    private static JsonObject requestMessage(int request) {
        synchronized (state()) {
            for (JsonElement e : state().list("messages", "messages")) {
                JsonObject m = e.getAsJsonObject();
                if ("ContactRequest".equals(Api.str(m, "Type")) && m.get("EntityId").getAsInt() == request) return m;
            }
            return null;
        }
    }

    private static JsonObject newest(String list) {
        synchronized (state()) {
            JsonArray a = state().list("messages", list);
            return a.get(a.size() - 1).getAsJsonObject();
        }
    }
}
