package com.cyririo.android.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyririo.android.Device;
import com.cyririo.android.R;
import com.cyririo.android.channels.controller.GCMService;
import com.cyririo.android.channels.server.channelservice.ChannelServer;
import com.cyririo.android.channels.view.ChannelActivity;
import com.cyririo.android.channels.view.ChannelConversationActivity;
import com.cyririo.android.channels.view.ChannelConversationFragment;
import com.cyririo.android.channels.view.DisableChannelsActivity;
import com.cyririo.android.util.PreferencesHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.Api;
import stubserver.State;

/** Chat sign-in, channels, chat push and the switch that turns channels off. */
@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private int mark;

    @Before
    public void setUp() {
        Device.setUp();
        mark = state().received.size();
    }

    // Chat sign-in

    @Test
    public void signInAlsoSignsInToChatAndItsSocketBringsOthersPosts() throws IOException {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        Device.await("the chat sign-in and its socket", () -> received("GET", "/api/v4/websocket"));
        synchronized (state()) {
            assertEquals("mm101", Api.str(state().area("chat").getAsJsonObject("sessions"), PreferencesHelper.getChatToken(app)));
        }
        Device.await("the chat users", () -> ChannelServer.getInstance().getChannelMemberByIDFromDB("mm104") != null);
        assertEquals("Dan", ChannelServer.getInstance().getChannelMemberByIDFromDB("mm104").getFirstName());

        String group = group("Gate 12", "mm102");
        ChannelActivity channels = openChannels(home);
        Device.await("the new group's row", () -> unread(channels, group) != -1);
        assertEquals(0, unread(channels, group));
        leadPosts("g" + group.substring(group.lastIndexOf(' ') + 1), "Briefing moved to 7");
        Device.await("the post's event to refresh the list", () -> unread(channels, group) == 1);
    }

    @Test
    public void chatSocketCutByTheNetworkIsOpenedAgainAndBringsOthersPosts() throws Exception {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        Device.await("the chat sign-in and its socket", () -> received("GET", "/api/v4/websocket"));
        String group = group("Ramp crew", "mm102");
        ChannelActivity channels = openChannels(home);
        Device.await("the new group's row", () -> unread(channels, group) != -1);

        mark = state().received.size();
        cutChatSockets();
        Device.await("the socket opened again", () -> received("GET", "/api/v4/websocket"));
        leadPosts("g" + group.substring(group.lastIndexOf(' ') + 1), "Pushback at 9");
        Device.await("the post's event to refresh the list", () -> unread(channels, group) == 1);
    }

    // Channels and chat

    @Test
    public void channelListShowsUnreadFirstAndAChatSendsCopiesAndDeletesPosts() {
        String group = group("Lavatory team", "mm103");
        posts(group, "mm103", 1);
        ChannelActivity channels = openChannels(Device.signIn(Device.AGENT, Device.AGENT_PASSWORD));
        List<String> rows = texts(laidOut((RecyclerView) channels.findViewById(R.id.list_view_channel)));
        assertTrue(rows.toString(), rows.indexOf(channels.getString(R.string.channel_un_reads)) < rows.indexOf(group)
                && rows.indexOf(group) < rows.indexOf(channels.getString(R.string.channel_direct_msg))
                && rows.indexOf(channels.getString(R.string.channel_direct_msg)) < rows.indexOf("Ben Carter"));

        ChannelConversationActivity chat = openChat(channels, "Ben Carter");
        RecyclerView posts = (RecyclerView) chat.findViewById(R.id.channel_post_list);
        Device.await("the posts", () -> texts(laidOut(posts)).contains("Yes, gate 12."));
        Device.await("the channel marked viewed", () -> received("POST", "/api/v4/channels/members/mm101/view"));

        ((TextView) chat.findViewById(R.id.channel_post_edit)).setText("On my way");
        chat.findViewById(R.id.channel_post_send).performClick();
        Device.await("the post", () -> texts(laidOut(posts)).contains("On my way"));
        JsonObject sent = newestPost();
        assertEquals("ch1", sent.get("channel_id").getAsString());
        assertEquals("mm101", sent.get("user_id").getAsString());

        postMenu(posts, "On my way", chat.getString(R.string.menu_copy));
        assertEquals("On my way", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        postMenu(posts, "On my way", chat.getString(R.string.delete));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Device.await("the delete", () -> post(sent.get("id").getAsString()) == null);
        Device.await("the row to go", () -> !texts(laidOut(posts)).contains("On my way"));
    }

    @Test
    public void chatLoadsOlderPostsOnceItsTopIsShown() {
        String group = group("Night shift", "mm103");
        posts(group, "mm103", 55);
        String id = "g" + group.substring(group.lastIndexOf(' ') + 1);
        synchronized (state()) { // seen up to Round 7: 48 of the newest 50 unread, so the "new" header is row 2
            state().area("chat").getAsJsonObject("viewed").getAsJsonObject("mm101").add(id, post(id + "-7").get("create_at"));
        }
        ChannelConversationActivity chat = openChat(openChannels(Device.signIn(Device.AGENT, Device.AGENT_PASSWORD)), group);
        RecyclerView posts = (RecyclerView) chat.findViewById(R.id.channel_post_list);
        Device.await("the newest page", () -> texts(laidOut(posts)).contains("Round 55"));
        Device.await("the page before it", () -> texts(laidOut(posts)).contains("Round 1"));
        assertEquals(56, posts.getAdapter().getItemCount());
    }

    @Test
    public void newDirectMessageWithAChatUserOpensItsChannel() {
        ChannelActivity channels = openChannels(Device.signIn(Device.AGENT, Device.AGENT_PASSWORD));
        RecyclerView list = laidOut((RecyclerView) channels.findViewById(R.id.list_view_channel));
        View create = null;
        for (View v : all(list)) if (v.getId() == R.id.create_direct_message_image && v.getVisibility() == View.VISIBLE) create = v;
        create.performClick();
        ChannelConversationActivity chat = Device.next(channels);
        Device.settle();
        RecyclerView members = laidOut((RecyclerView) chat.findViewById(R.id.list_view_channel_member));
        check(members, "Dan Evans");
        chat.findViewById(R.id.action_bar_title_next).performClick();
        Device.await("the channel", () -> chat.getSupportFragmentManager().findFragmentByTag(ChannelConversationFragment.TAG) != null);
        JsonObject created = channel(Set.of("mm101", "mm104"));
        assertNotNull(created);
        assertEquals("D", created.get("mattermostType").getAsString());
        Device.await("the title", () -> "Dan Evans".equals(((TextView) chat.findViewById(R.id.action_bar_title)).getText().toString()));
    }

    @Test
    public void membersAreAddedToAGroupChannel() {
        ChannelActivity channels = openChannels(Device.signIn(Device.AGENT, Device.AGENT_PASSWORD));
        ChannelConversationActivity chat = openChat(channels, "Morning crew");
        Device.await("the posts", () -> texts(laidOut((RecyclerView) chat.findViewById(R.id.channel_post_list))).contains("Noted, thanks."));
        chat.findViewById(R.id.action_bar_details_image).performClick();
        Device.settle();
        ListView info = (ListView) chat.findViewById(R.id.direct_info_user_list_view);
        assertEquals(3, info.getAdapter().getCount() - info.getFooterViewsCount());
        info.getAdapter().getView(info.getAdapter().getCount() - 1, null, info).findViewById(R.id.add_channel_member_view).performClick();
        Device.settle();

        check(laidOut((RecyclerView) chat.findViewById(R.id.list_view_channel_member)), "Dan Evans");
        chat.findViewById(R.id.action_bar_title_next).performClick();
        Device.await("the question whether to add to this chat", () -> chat.findViewById(R.id.add_member_confirmation_view).getVisibility() == View.VISIBLE);
        chat.findViewById(R.id.add_member_confirmation_view).findViewById(R.id.confirm_add_btn).performClick();
        Device.await("the member added", () -> channel(Set.of("mm101", "mm102", "mm103", "mm104")) != null);
    }

    @Test
    public void aMemberTheChatServerRefusesIsReportedAndTheMemberPickerStays() {
        String kim = chatUser("Kim", "Lane"), lou = chatUser("Lou", "Moss");
        String group = group("Cargo team", "mm102");
        ChannelConversationActivity chat = openChat(openChannels(Device.signIn(Device.AGENT, Device.AGENT_PASSWORD)), group);
        Device.settle();
        chat.findViewById(R.id.action_bar_details_image).performClick();
        Device.settle();
        ListView info = (ListView) chat.findViewById(R.id.direct_info_user_list_view);
        info.getAdapter().getView(info.getAdapter().getCount() - 1, null, info).findViewById(R.id.add_channel_member_view).performClick();
        Device.settle();
        RecyclerView members = laidOut((RecyclerView) chat.findViewById(R.id.list_view_channel_member));
        check(members, "Kim Lane");
        check(members, "Lou Moss");
        synchronized (state()) { // Lou's chat account is closed meanwhile, so the chat server refuses him
            for (java.util.Iterator<JsonElement> i = state().list("chat", "users").iterator(); i.hasNext(); ) if (lou.equals(Api.str(i.next().getAsJsonObject(), "id"))) i.remove();
        }
        chat.findViewById(R.id.action_bar_title_next).performClick(); // the chat has no posts, so no question whether to add to it
        Device.await("the message", () -> "Something went wrong, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(channel(Set.of("mm101", "mm102", kim)));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.add_member_view).getVisibility());
    }

    @Test
    public void chatUsersWithoutALastOrFirstNameShowInTheChatAndAmongItsMembers() {
        String fay = chatUser("Fay", ""), ito = chatUser("", "Ito");
        String group = group("Apron team", fay);
        String id = "g" + group.substring(group.lastIndexOf(' ') + 1);
        posts(group, fay, 1);
        synchronized (state()) { // Ito is in the channel too, and answered
            for (JsonElement e : state().list("chat", "channels")) {
                if (id.equals(e.getAsJsonObject().get("channelId").getAsString())) e.getAsJsonObject().getAsJsonArray("members").add(ito);
            }
            state().list("chat", "posts").add(Api.obj("id", id + "-ito", "channel_id", id, "user_id", ito,
                    "message", "Thanks", "type", "", "create_at", System.currentTimeMillis() + 1000));
        }
        ChannelConversationActivity chat = openChat(openChannels(Device.signIn(Device.AGENT, Device.AGENT_PASSWORD)), group);
        RecyclerView posts = (RecyclerView) chat.findViewById(R.id.channel_post_list);
        Device.await("the posts", () -> texts(laidOut(posts)).containsAll(List.of("Round 1", "Thanks")));
        assertTrue(texts(posts).toString(), texts(posts).containsAll(List.of("Fay", "Ito")));

        chat.findViewById(R.id.action_bar_details_image).performClick();
        Device.settle();
        ListView info = (ListView) chat.findViewById(R.id.direct_info_user_list_view);
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < info.getAdapter().getCount() - info.getFooterViewsCount(); i++) {
            shown.addAll(texts(info.getAdapter().getView(i, null, info)));
        }
        assertTrue(shown.toString(), shown.contains("Fay") && shown.contains("Ito") && shown.contains("Ana Morales"));
    }

    /** A chat user of company 1 with these names (the other fields as Eva's); their chat id. */
    private static String chatUser(String first, String last) {
        synchronized (state()) {
            int id = state().newId();
            JsonObject user = state().user(105).deepCopy();
            user.addProperty("Id", id);
            user.addProperty("Email", "user" + id + "@example.com");
            user.addProperty("FirstName", first);
            user.addProperty("LastName", last);
            state().list("users", "users").add(user);
            state().list("chat", "users").add(Api.obj("id", "mm" + id, "userId", id));
            return "mm" + id;
        }
    }

    // Chat push

    @Test
    public void chatPushShowsANotificationThatOpensItsChannel() {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        Device.await("the chat sign-in", () -> received("GET", "/api/v4/websocket"));
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        try {
            Intent push = new Intent(app, GCMService.class).putExtra("from", "chat-sender")
                    .putExtra("channel_id", "ch2").putExtra("message", "Ben Carter: Briefing moved to 7").putExtra("type", "message");
            Robolectric.buildService(GCMService.class, push).create().startCommand(0, 1);
        } finally {
            shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        }
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Ben Carter: Briefing moved to 7", shadowOf(shown.get(0)).getContentText().toString());
        Device.await("the channel asked for", () -> received("GET", "/api/v1/user_channels/ch2"));

        ChannelConversationActivity chat = Device.launch(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        Device.await("the channel's posts", () -> texts(laidOut((RecyclerView) chat.findViewById(R.id.channel_post_list))).contains("Noted, thanks."));
    }

    @Test
    public void chatPushOfADirectMessageFromAChatUserNewToTheAppFetchesItsChannel() {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        Device.await("the chat users", () -> ChannelServer.getInstance().getChannelMemberByIDFromDB("mm104") != null);
        String gus = chatUser("Gus", "Hart"), channel = "d" + gus; // he got a chat account after the agent signed in
        synchronized (state()) {
            state().list("chat", "channels").add(Api.obj("channelId", channel, "displayName", "", "mattermostType", "D",
                    "members", List.of("mm101", gus)));
        }
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        try {
            Intent push = new Intent(app, GCMService.class).putExtra("from", "chat-sender")
                    .putExtra("channel_id", channel).putExtra("message", "Gus: Hi").putExtra("type", "message");
            Robolectric.buildService(GCMService.class, push).create().startCommand(0, 1);
        } finally {
            shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        }
        Device.await("the channel fetched", () -> ChannelServer.getInstance().getChannelById(channel) != null);
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }

    @Test
    public void chatPushWhileAnotherAppIsInFrontShowsANotification() {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        Device.await("the chat sign-in", () -> received("GET", "/api/v4/websocket"));
        ShadowActivityManager am = shadowOf(app.getSystemService(ActivityManager.class));
        ActivityManager.RunningAppProcessInfo away = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
                android.os.Process.myPid(), new String[] {app.getPackageName()});
        away.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED; // the user went to another app, screen on
        am.setProcesses(List.of(away));
        try {
            Intent push = new Intent(app, GCMService.class).putExtra("from", "chat-sender")
                    .putExtra("channel_id", "ch2").putExtra("message", "Ben Carter: Gate changed to 14").putExtra("type", "message");
            Robolectric.buildService(GCMService.class, push).create().startCommand(0, 1);
        } finally {
            am.setProcesses(List.of(new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
                    android.os.Process.myPid(), new String[] {app.getPackageName()})));
        }
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Ben Carter: Gate changed to 14", shadowOf(shown.get(0)).getContentText().toString());
    }

    // Channels switched off

    @Test
    public void channelsSwitchedOffInFirebaseTurnMessagesOff() {
        flag(true);
        try {
            Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
            Device.await("the switch read", () -> ChannelServer.disableChannels);
            home.findViewById(R.id.messages).performClick();
            assertTrue(Device.next(home) instanceof DisableChannelsActivity);
        } finally {
            flag(false);
            // the next sign-in reads it again; not left for another test's Messages tap to race
            ChannelServer.disableChannels = false;
        }
    }

    // helpers

    private static ChannelActivity openChannels(Activity home) {
        home.findViewById(R.id.messages).performClick();
        ChannelActivity channels = Device.next(home);
        RecyclerView list = (RecyclerView) channels.findViewById(R.id.list_view_channel);
        Device.await("the channels", () -> list.getAdapter() != null && texts(laidOut(list)).contains("Ben Carter"));
        return channels;
    }

    private static ChannelConversationActivity openChat(ChannelActivity channels, String name) {
        for (View v : all(laidOut((RecyclerView) channels.findViewById(R.id.list_view_channel)))) {
            if (v.getId() == R.id.channel_name_text && name.equals(((TextView) v).getText().toString())) v.performClick();
        }
        return Device.next(channels);
    }

    /** A new group channel of the agent and another chat user, as the channel service makes them; its name. */
    private static String group(String name, String other) {
        synchronized (state()) {
            int n = state().newId();
            state().list("chat", "channels").add(Api.obj("channelId", "g" + n, "displayName", name + " " + n, "mattermostType", "P",
                    "members", List.of("mm101", other)));
            return name + " " + n;
        }
    }

    /** Posts of another user in a group channel, one a minute, the last one now. */
    private static void posts(String group, String from, int count) {
        synchronized (state()) {
            String id = "g" + group.substring(group.lastIndexOf(' ') + 1);
            for (int i = 1; i <= count; i++) {
                state().list("chat", "posts").add(Api.obj("id", id + "-" + i, "channel_id", id, "user_id", from,
                        "message", "Round " + i, "type", "", "create_at", System.currentTimeMillis() - (count - i) * 60000L));
            }
        }
    }

    /** The unread count shown on a channel's row (0 when none is shown). */
    private static int unread(ChannelActivity channels, String name) {
        RecyclerView list = laidOut((RecyclerView) channels.findViewById(R.id.list_view_channel));
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.channel_name_text);
            if (title != null && name.equals(title.getText().toString())) {
                TextView count = (TextView) row.findViewById(R.id.channel_notify_txt);
                return count.getVisibility() == View.VISIBLE ? Integer.parseInt(count.getText().toString()) : 0;
            }
        }
        return -1;
    }

    /** Ticks a chat user in a member picker. */
    private static void check(RecyclerView members, String name) {
        for (int i = 0; i < members.getChildCount(); i++) {
            View row = members.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.user_name_txt)).getText().toString())) {
                row.findViewById(R.id.user_check_box).performClick();
                return;
            }
        }
        throw new AssertionError(name + " not offered in " + texts(members));
    }

    /** Opens a post's menu and picks an entry, as the user taps them. */
    private static void postMenu(RecyclerView posts, String message, String entry) {
        for (int i = 0; i < posts.getChildCount(); i++) {
            View row = posts.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.post_message_txt);
            if (text != null && message.equals(text.getText().toString())) row.findViewById(R.id.post_more_image).performClick();
        }
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                posts.getContext().getSystemService(Context.WINDOW_SERVICE));
        List<View> popups = windows.getViews();
        for (View v : all(popups.get(popups.size() - 1))) {
            if (v instanceof ListView) {
                ListView menu = (ListView) v;
                for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                    if (entry.equals(menu.getAdapter().getItem(i).toString())) {
                        menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                        Device.settle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }

    /** The connections of the open chat sockets end, as when the network drops them. */
    private static void cutChatSockets() throws Exception {
        java.lang.reflect.Field clients = Class.forName("stubserver.ChatSocket").getDeclaredField("clients");
        clients.setAccessible(true);
        for (Object client : (List<?>) clients.get(null)) {
            java.lang.reflect.Method socket = client.getClass().getDeclaredMethod("socket");
            socket.setAccessible(true);
            ((java.net.Socket) socket.invoke(client)).close();
        }
    }

    /** Ben (the lead) posts in a channel from his own app: chat sign-in, then the post. */
    private static void leadPosts(String channel, String message) throws IOException {
        String base = "http://localhost:" + Device.server().port();
        String password;
        synchronized (state()) {
            password = state().area("chat").get("password").getAsString();
        }
        String token = call(base + "/api/v4/users/login", null,
                Api.obj("login_id", Device.LEAD, "password", password)).getHeaderField("Token");
        call(base + "/api/v4/posts", token, Api.obj("channel_id", channel, "message", message));
    }

    private static HttpURLConnection call(String url, String token, JsonObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
        return c;
    }

    /** The Firebase switch android/global/disableChannels, as the administrators set it. */
    private static void flag(boolean on) {
        synchronized (state()) {
            JsonObject firebase = state().area("firebase");
            if (!firebase.has("android")) firebase.add("android", Api.obj("global", new JsonObject()));
            firebase.getAsJsonObject("android").getAsJsonObject("global").addProperty("disableChannels", on);
        }
    }

    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    private static List<View> all(View root) {
        List<View> out = new java.util.ArrayList<>();
        out.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(all(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    private static List<String> texts(View root) {
        List<String> out = new java.util.ArrayList<>();
        for (View v : all(root)) if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
        return out;
    }

    private static State state() {
        return Device.server().state();
    }

    private boolean received(String method, String path) {
        synchronized (state().received) {
            return state().received.subList(mark, state().received.size()).stream()
                    .anyMatch(r -> r.method().equals(method) && r.path().equals(path));
        }
    }

    private static JsonObject post(String id) {
        synchronized (state()) {
            for (JsonElement e : state().list("chat", "posts")) if (id.equals(Api.str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
            return null;
        }
    }

    private static JsonObject newestPost() {
        synchronized (state()) {
            return state().list("chat", "posts").get(state().list("chat", "posts").size() - 1).getAsJsonObject();
        }
    }

    /** The channel with exactly these members, or null. */
    private static JsonObject channel(Set<String> members) {
        synchronized (state()) {
            for (JsonElement e : state().list("chat", "channels")) {
                Set<String> has = new HashSet<>();
                for (JsonElement m : e.getAsJsonObject().getAsJsonArray("members")) has.add(m.getAsString());
                if (has.equals(members)) return e.getAsJsonObject();
            }
            return null;
        }
    }
}
