package com.cyririo.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.cyririo.android.Device;
import com.cyririo.android.R;
import com.cyririo.android.profile.view.ProfileScorecardActivity;
import com.cyririo.android.profile.view.StatHistoryActivity;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.server.StatsService;
import com.cyririo.android.server.UserService;
import com.cyririo.android.stats.LeaderboardActivity;
import com.google.gson.JsonObject;


import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

/** Profiles, stats, awards, the photo, scorecards and the leaderboard. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    // Host helpers shared by the social tests

    private static int mark;

    /** The app starts as a new process would; the requests of this test are counted from here. */
    public static void freshContexts() {
        mark = Device.server().state().received.size();
        Device.setUp();
    }


    /** The visible text of a view tree, one text per line. */
    public static String text(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
    }

    public static String text(Activity a) {
        return text(a.getWindow().getDecorView());
    }

    /** Waits until the screen shows the text. */
    public static void await(Activity a, String shown) {
        try {
            Device.await("'" + shown + "' on " + a.getClass().getSimpleName(), () -> text(a).contains(shown));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; shown:\n" + text(a) + requests());
        }
    }

    /** The requests the server received in this test (Firebase's left out), for failure messages. */
    public static String requests() {
        StringBuilder b = new StringBuilder();
        java.util.List<State.Received> all = Device.server().state().received;
        synchronized (all) {
            for (State.Received r : all.subList(mark, all.size())) {
                if (!r.path().startsWith("/firebase")) b.append(r.method()).append(' ').append(r.path()).append('?').append(r.query()).append('\n');
            }
        }
        return b.toString();
    }

    /** Waits until the dialog (the latest one) shows the text, and returns it. */
    public static Dialog awaitDialog(String shown) {
        Device.await("a dialog showing '" + shown + "'", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(shown));
        return ShadowDialog.getLatestDialog();
    }

    /** The row of a list (ListView, GridView) that shows the text, as the user sees it. */
    public static View row(AbsListView list, String shown) {
        try {
            awaitRow(list, shown);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; " + (list.getAdapter() == null ? "no adapter" : list.getAdapter().getCount() + " rows")
                    + ", shown:\n" + text(list.getRootView()));
        }
        for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i)).contains(shown)) return list.getChildAt(i);
        throw new AssertionError();
    }

    private static void awaitRow(AbsListView list, String shown) {
        Device.await("a row '" + shown + "'", () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            for (int i = 0; i < list.getChildCount(); i++) if (text(list.getChildAt(i)).contains(shown)) return true;
            return false;
        });
    }

    /** Taps the row of a list that shows the text. */
    public static void tapRow(AbsListView list, String shown) {
        View row = row(list, shown);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Picks an item of a list dialog (the platform's or the support library's). */
    public static void pickItem(Dialog dialog, int index) {
        android.widget.ListView items = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
    }

    /** The user scrolls the home feed to the news card with the link and taps the link. */
    public static void tapLink(Activity home, String url) {
        WebView card = card(home, url);
        assertTrue(shadowOf(card).getWebViewClient().shouldOverrideUrlLoading(card, url));
    }

    /** The content of the news card with the link, scrolled to. */
    public static WebView card(Activity home, String url) {
        WebView[] card = new WebView[1];
        int[] next = {0};
        Device.await("a news card linking " + url, () -> {
            android.support.v7.widget.RecyclerView feed = feed(home.getWindow().getDecorView());
            if (feed == null || (card[0] = webViewWith(feed, url)) != null) return card[0] != null;
            feed.scrollToPosition(next[0]++ % Math.max(1, feed.getAdapter().getItemCount()));
            return false;
        });
        return card[0];
    }

    private static android.support.v7.widget.RecyclerView feed(View v) {
        if (v instanceof android.support.v7.widget.RecyclerView && v.isShown()) return (android.support.v7.widget.RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.support.v7.widget.RecyclerView r = feed(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    private static WebView webViewWith(View v, String url) {
        if (v instanceof WebView) {
            String html = shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null
                    ? shadowOf((WebView) v).getLastLoadDataWithBaseURL().data : shadowOf((WebView) v).getLastLoadData() != null
                    ? shadowOf((WebView) v).getLastLoadData().data : null;
            return html != null && html.contains(url) ? (WebView) v : null;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webViewWith(((ViewGroup) v).getChildAt(i), url);
                if (w != null) return w;
            }
        }
        return null;
    }

    /** Taps the profile's tab whose title starts with the text. */
    private static void tab(ProfileActivity profile, String title) {
        ViewGroup tabs = profile.findViewById(R.id.pagerIndicator);
        Device.await("the " + title + " tab", () -> {
            for (int i = 0; i < tabs.getChildCount(); i++) {
                if (text(tabs.getChildAt(i)).startsWith(title)) return tabs.getChildAt(i).performClick();
            }
            return false;
        });
    }

    /** Signs in and opens the user's own profile from More. */
    public static ProfileActivity ownProfile(String email, String password) {
        Activity home = Device.signIn(email, password);
        home.findViewById(R.id.more).performClick();
        Activity more = Device.next(home);
        more.findViewById(R.id.btn_profile).performClick();
        return Device.next(more);
    }

    /** The requests the stand-in server received on a path holding the text. */
    public static long received(String method, String pathPart, String queryPart) {
        java.util.List<State.Received> all = Device.server().state().received;
        synchronized (all) {
            return all.stream().filter(r -> r.method().equals(method) && r.path().contains(pathPart)
                    && (queryPart == null || r.query() != null && r.query().contains(queryPart))).count();
        }
    }

    public static JsonObject row(String list, String key, int id) {
        State s = Device.server().state();
        synchronized (s) {
            for (com.google.gson.JsonElement e : s.list("social", list)) {
                if (e.getAsJsonObject().get(key).getAsInt() == id) return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Before
    public void setUp() {
        freshContexts();
    }

    // Jobs

    @Test
    public void viewOwnProfileWithTabsAndJobMenu() {
        ProfileActivity profile = ownProfile(Device.AGENT, Device.AGENT_PASSWORD);
        await(profile, "ANA\nMORALES");
        await(profile, "LEVEL 3");
        String shown = text(profile);
        assertTrue(shown, shown.contains("Cabin agent") && shown.contains("Stats") && shown.contains("About"));
        // Career missions of the stats tab, from the server's experience
        await(profile, "Missions completed in your career\n7");
        assertTrue(received("GET", "/ProfileService/experience/", "job=1&userId=101") > 0);
        // The job menu lists the user's jobs; picking one makes it current and reloads the stats.
        TextView job = profile.findViewById(R.id.workMenuItemName);
        assertEquals("Cabin Cleaning", job.getText().toString());
        profile.findViewById(R.id.profileMenuButton).performClick();
        AbsListView menu = profile.findViewById(R.id.workMenuListView);
        long before = received("GET", "/ProfileService/experience/", null);
        tapRow(menu, "Cabin Cleaning");
        Device.await("the stats reloaded", () -> received("GET", "/ProfileService/experience/", null) > before);
        // The menu's main-menu button leaves the profile.
        Device.settle();
        ((ViewGroup) menu.getParent()).getChildAt(0).performClick();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void viewAnotherProfileFromNewsLink() {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        tapLink(home, "cyririo://profile/user/102");
        ProfileActivity profile = Device.next(home);
        await(profile, "BEN\nCARTER");
        await(profile, "Team lead");
        assertTrue(received("GET", "/UserService/userjobs/", "userid=102") > 0);
        assertTrue(received("GET", "/ProfileService/experience/", "job=1&userId=102") > 0);
        // Another's profile can't be edited.
        assertEquals(View.GONE, profile.findViewById(R.id.profileEditIcon).getVisibility());
    }

    /** A colleague's profile opens on his first job; asking for another period keeps that job. */
    @Test
    public void anotherProfilesPeriodKeepsHisJob() {
        JsonObject ben = Device.server().state().user(102);
        com.google.gson.JsonArray jobs = ben.getAsJsonArray("Jobs");
        com.google.gson.JsonArray secondFirst = new com.google.gson.JsonArray();
        secondFirst.add(jobs.get(1));
        secondFirst.add(jobs.get(0));
        synchronized (Device.server().state()) {
            ben.add("Jobs", secondFirst);
        }
        try {
            Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
            tapLink(home, "cyririo://profile/user/102");
            ProfileActivity profile = Device.next(home);
            Device.await("his first job's stats", () -> received("GET", "/ProfileService/experience/", "job=2&userId=102") > 0);
            long before = received("GET", "/ProfileService/experience/", "job=2&userId=102");
            // The month card's calendar: the user takes the month offered.
            ((ViewGroup) ((ViewGroup) profile.findViewById(R.id.monthStats)).getChildAt(0)).getChildAt(1).performClick();
            ((android.app.AlertDialog) awaitDialog(profile.getString(R.string.select_month))).getButton(Dialog.BUTTON_POSITIVE).performClick();
            Device.await("the month's stats of his job", () -> received("GET", "/ProfileService/experience/", "job=2&userId=102") > before);
        } finally {
            synchronized (Device.server().state()) {
                ben.add("Jobs", jobs);
            }
        }
    }

    @Test
    public void statHistoryWithPeriodsAndItemRows() {
        ProfileActivity profile = ownProfile(Device.AGENT, Device.AGENT_PASSWORD);
        await(profile, "Missions completed in your career\n7");
        profile.findViewById(R.id.profileMonthlySpeed).performClick();
        StatHistoryActivity history = Device.next(profile);
        AbsListView list = history.findViewById(R.id.listView);
        row(list, "Turn clean");
        assertTrue(received("GET", "/ProfileService/usermetrichistory/", "userid=101&job=1&metric=3") > 0);
        // The period picker: the whole career brings the older missions.
        history.findViewById(R.id.statTimePeriod).performClick();
        Dialog picker = awaitDialog("Career");
        pickItem(picker, 1);
        await(history, "Career");
        row(list, "B737 #N201XS");
        Device.await("a request for the career", () -> Device.server().state().received.stream()
                .anyMatch(r -> r.path().contains("usermetrichistory") && r.query().contains("metric=3") && !r.query().contains("startDate")));
        history.finish();
        // An item tile lists the items found; a row shows the item.
        profile.findViewById(R.id.profileCareerLostFound).performClick();
        StatHistoryActivity items = Device.next(profile);
        AbsListView itemList = items.findViewById(R.id.listView);
        tapRow(itemList, "Phone");
        awaitDialog("Black phone in seat pocket 12C");
        items.finish();
        // A quality row opens the audit report of the mission.
        profile.findViewById(R.id.profileMonthlyQuality).performClick();
        StatHistoryActivity quality = Device.next(profile);
        tapRow(quality.findViewById(R.id.listView), "B737 #N201XS");
        Activity report = Device.next(quality);
        assertEquals(7001, report.getIntent().getIntExtra("auditIdExtra", -1));
        Device.await("the report asked for", () -> received("GET", "/AuditService/auditreport/v2/", "audit=7001") > 0);
    }

    @Test
    public void missionScorecardFromStatHistory() {
        ProfileActivity profile = ownProfile(Device.AGENT, Device.AGENT_PASSWORD);
        await(profile, "Missions completed in your career\n7");
        profile.findViewById(R.id.profileMonthlyXp).performClick();
        StatHistoryActivity history = Device.next(profile);
        AbsListView list = history.findViewById(R.id.listView);
        tapRow(list, "A320 #N101XH");
        ProfileScorecardActivity scorecard = Device.next(history);
        await(scorecard, "Ana Morales");
        await(scorecard, "140");
        assertTrue(received("GET", "/MissionService/scoreboardhistory/", "userid=101&teamMissionId=5101") > 0);
    }

    @Test
    public void awardsListHideViewedAndDetails() {
        ProfileActivity profile = ownProfile(Device.AGENT, Device.AGENT_PASSWORD);
        tab(profile, "Awards");
        AbsListView grid = profile.findViewById(R.id.grid_view);
        row(grid, "Eagle Eye");
        // Seen by their owner, the awards are viewed on the server.
        Device.await("awards marked viewed", () -> row("awards", "Id", 9003).get("IsViewed").getAsBoolean());
        // A long press hides an award.
        View team = row(grid, "Team Player");
        grid.getOnItemLongClickListener().onItemLongClick(grid, team, grid.getPositionForView(team), 0);
        android.app.AlertDialog confirm = (android.app.AlertDialog) awaitDialog("Remove Award?");
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Device.await("the award hidden", () -> row("awards", "Id", 9004).get("Hidden").getAsBoolean()
                && !text(grid).contains("Team Player"));
        // A tap shows the award with its comments.
        tapRow(grid, "Eagle Eye");
        Activity details = Device.next(profile);
        await(details, "Two lost items found in one week");
    }

    /** A hundred kinds of awards fill the first answer; once they are shown the tab stops loading. */
    @Test
    public void aHundredKindsOfAwardsLoadOnce() {
        com.google.gson.JsonArray awards = Device.server().state().list("social", "awards");
        java.util.List<com.google.gson.JsonElement> added = new java.util.ArrayList<>();
        for (int i = 0; i < 100; i++) {
            added.add(com.google.gson.JsonParser.parseString("{\"Id\": " + (9100 + i) + ", \"UserId\": 101, \"JobId\": 1, \"Title\": \"Kind "
                    + i + "\", \"Category\": \"Team\", \"RefCode\": \"KIND" + i + "\", \"PhotoUrl\": \"awards/team.png\", \"Date\": \""
                    + java.time.LocalDateTime.now().withNano(0).minusMinutes(i) + "\", \"IsViewed\": true, \"IsNotified\": true, "
                    + "\"Hidden\": false, \"FromUserId\": 102, \"Comment\": \"\"}"));
        }
        synchronized (Device.server().state()) {
            added.forEach(awards::add);
        }
        try {
            ProfileActivity profile = ownProfile(Device.AGENT, Device.AGENT_PASSWORD);
            tab(profile, "Awards");
            AbsListView grid = profile.findViewById(R.id.grid_view);
            row(grid, "Kind 0");
            Device.await("no more awards asked for", () -> grid.getAdapter().getCount() == 100);
        } finally {
            synchronized (Device.server().state()) {
                added.forEach(awards::remove);
            }
        }
    }

    /** The app flags the award check at sign-in; at the next start a new award shows in a dialog over the home screen. */
    @Test
    public void newAwardsDialogAtTheNextStart() {
        State s = Device.server().state();
        synchronized (s) {
            s.list("social", "awards").add(com.google.gson.JsonParser.parseString("{\"Id\": 9020, \"UserId\": 102, \"JobId\": 1, "
                    + "\"Title\": \"Night Owl\", \"Category\": \"Team\", \"RefCode\": \"OWL\", \"PhotoUrl\": \"awards/owl.png\", "
                    + "\"Date\": \"2020-01-01T10:00:00\", \"IsViewed\": false, \"IsNotified\": false, \"Hidden\": false, "
                    + "\"FromUserId\": 101, \"Comment\": \"Ten overnight turns\"}"));
        }
        Device.signIn(Device.LEAD, Device.LEAD_PASSWORD);
        Activity home = Device.next(Device.start());
        assertSame(home, awaitDialog("Night Owl").getOwnerActivity());
        assertTrue(row("awards", "Id", 9020).get("IsNotified").getAsBoolean());
    }

    /**
     * Robolectric's image decoder (no native graphics) lacks API 35's decoding from a file
     * descriptor, which ImageView.setImageURI uses for a file: the file is decoded as a stream.
     */
    @Implements(value = android.graphics.ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends org.robolectric.shadows.ShadowImageDecoder {
        @Implementation
        protected static android.graphics.ImageDecoder nCreate(java.io.FileDescriptor fd, long length, boolean preferAnimation,
                android.graphics.ImageDecoder.Source source) {
            return ImageDecoder_nCreateInputStream(new java.io.FileInputStream(fd), new byte[0], source);
        }
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void changePhotoFromGalleryCroppedAndUploaded() throws Exception {
        // Robolectric closes a decoded file through java.io's internals, which the test JVM must
        // open (the pom's argLine opens java.lang only; through it java.io is opened here).
        java.lang.reflect.Method open = Module.class.getDeclaredMethod("implAddOpens", String.class);
        open.setAccessible(true);
        open.invoke(Object.class.getModule(), "java.io");
        ProfileActivity profile = ownProfile(Device.AGENT, Device.AGENT_PASSWORD);
        await(profile, "LEVEL 3");
        String before = Device.server().state().user(101).get("Photo").getAsString();
        profile.findViewById(R.id.profilePhoto).performClick();
        pickItem(awaitDialog(profile.getString(R.string.profile_photo_choose)), 1);
        // The gallery: the user picks a photo.
        File picked = new File(profile.getCacheDir(), "gallery.jpg");
        Files.write(picked.toPath(), jpeg());
        answer(profile, Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // android-crop's screen: the user keeps the square and taps done.
        Intent cropping = startedForResult(profile, "com.soundcloud.android.crop.CropImageActivity");
        Activity crop = Device.launch(cropping);
        Device.await("the photo ready to crop", () -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());
        crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        Device.await("the crop saved", crop::isFinishing);
        shadowOf(profile).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) awaitDialog(profile.getString(R.string.profile_photo_confirm));
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Device.await("the photo uploaded", () -> !before.equals(Device.server().state().user(101).get("Photo").getAsString()));
        assertTrue(Device.server().state().images.get(Device.server().state().user(101).get("Photo").getAsString()).length > 0);
        Device.await("the success shown", () -> profile.getString(R.string.profile_photo_update_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A small JPEG, as a camera or gallery gives. */
    public static byte[] jpeg() throws java.io.IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(240, 180, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.ORANGE);
        g.fillRect(40, 30, 160, 120);
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Waits for the activity the screen starts for a result, by its action or class. */
    public static Intent startedForResult(Activity from, String actionOrClass) {
        Intent[] started = new Intent[1];
        Device.await(actionOrClass + " started for a result by " + from.getClass().getSimpleName(), () -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
            if (next != null && (actionOrClass.equals(next.intent.getAction())
                    || next.intent.getComponent() != null && actionOrClass.equals(next.intent.getComponent().getClassName()))) {
                started[0] = next.intent;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Answers the screen's request (another app's screen, e.g. the gallery) with a result. */
    public static void answer(Activity from, String action, int resultCode, Intent data) {
        shadowOf(from).receiveResult(startedForResult(from, action), resultCode, data);
    }

    @Test
    public void aboutWithCertifications() {
        ProfileActivity profile = ownProfile(Device.AGENT, Device.AGENT_PASSWORD);
        tab(profile, "About");
        await(profile, "Skyline Cabin Services");
        await(profile, "John F. Kennedy International");
        await(profile, "# 101");
        AbsListView grid = profile.findViewById(R.id.certificationsGridView);
        Device.await("the two certifications", () -> grid.getAdapter().getCount() == 2);
        assertTrue(received("GET", "/UserService/getairlinecertification/", "userId=101") > 0);
    }

    @Test
    public void leaderboardFromNewsLinkByPeriod() {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        tapLink(home, "cyririo://stats");
        LeaderboardActivity board = Device.next(home);
        await(board, "JFK Team");
        await(board, "Quality Goal 90%");
        // The XP page ranks the airport's agents; a row opens that agent's profile.
        board.gotoNextFragmentClicked(null);
        AbsListView ranks = leaderboard(board, "XP");
        row(ranks, "Ana Morales");
        tapRow(ranks, "Ben Carter");
        ProfileActivity ben = Device.next(board);
        await(ben, "BEN\nCARTER");
        // The calendar picks the period: today's board is asked for.
        long before = received("GET", "/StatsService/leaderboardheader/", null);
        board.displaySettings();
        android.app.AlertDialog periods = (android.app.AlertDialog) awaitDialog("Today");
        pickItem(periods, 0);
        Device.await("today's board", () -> received("GET", "/StatsService/leaderboardheader/", null) > before);
        await(board, "Today");
        // The pages the pager keeps (XP and Speed score) then ask for today's ranks.
        String today = Device.server().state().received.stream().filter(r -> r.path().contains("/StatsService/leaderboardheader/"))
                .reduce((first, last) -> last).get().query().replaceAll(".*(startDate=[^&]*).*", "$1");
        Device.await("today's ranks", () -> received("GET", "/StatsService/leaderboardtop/", today) >= 2);
    }

    // Rules the jobs rest on

    @Test
    public void ownProfileShowsFromTheCacheOffline() {
        long profiles = received("GET", "/ProfileService/companyuserprofile/", "userid=101");
        ProfileActivity online = ownProfile(Device.AGENT, Device.AGENT_PASSWORD);
        await(online, "Missions completed in your career\n7");
        Device.await("the profile loaded", () -> received("GET", "/ProfileService/companyuserprofile/", "userid=101") > profiles);
        online.finish();
        long asked = received("GET", "/ProfileService/", null);
        network(false);
        try {
            Activity more = moreFrom(Device.next(Device.start()));
            more.findViewById(R.id.btn_profile).performClick();
            ProfileActivity cached = Device.next(more);
            await(cached, "LEVEL 3");
            await(cached, "Missions completed in your career\n7");
            assertEquals(asked, received("GET", "/ProfileService/", null));
        } finally {
            network(true);
            // The requests that failed meanwhile put the app offline; Robolectric keeps that
            // state for the next tests, which a fresh app process would start without.
            com.cyririo.android.network.OfflineManager.getInstance().goOnline();
        }
    }

    /** Each user's stats are kept apart in the cache: a colleague's profile seen last leaves one's own. */
    @Test
    public void ownStatsShowOfflineAfterAColleaguesProfile() {
        ProfileActivity own = ownProfile(Device.AGENT, Device.AGENT_PASSWORD);
        await(own, "Missions completed in your career\n7");
        own.finish();
        Activity home = Device.next(Device.start());
        tapLink(home, "cyririo://profile/user/102");
        ProfileActivity ben = Device.next(home);
        await(ben, "Missions completed in your career\n3");
        ben.finish();
        awaitOwnProfileOffline("Missions completed in your career\n7");
    }

    /** The same month of last year, looked at, leaves this month's stats in the cache for offline. */
    @Test
    public void ownMonthStatsShowOfflineAfterTheSameMonthLastYear() {
        ProfileActivity own = ownProfile(Device.AGENT, Device.AGENT_PASSWORD);
        await(own, "Experience points you have earned\n400\nCAREER");
        long before = received("GET", "/ProfileService/experience/", "userId=101");
        // The month card's calendar: the user takes this month of the year before.
        ((ViewGroup) ((ViewGroup) own.findViewById(R.id.monthStats)).getChildAt(0)).getChildAt(1).performClick();
        Dialog picker = awaitDialog(own.getString(R.string.select_month));
        net.simonvt.numberpicker.NumberPicker year = picker.findViewById(R.id.yearNumberPicker);
        year.setValue(year.getValue() - 1);
        ((android.app.AlertDialog) picker).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Device.await("last year's month asked for", () -> received("GET", "/ProfileService/experience/", "userId=101") > before);
        await(own, "Experience points you have earned\nNO DATA\nCAREER");
        own.finish();
        awaitOwnProfileOffline("Experience points you have earned\n400\nCAREER");
    }

    /** The own profile, opened from More with the network down, shows the text from the cache. */
    private static void awaitOwnProfileOffline(String text) {
        network(false);
        try {
            Activity more = moreFrom(Device.next(Device.start()));
            more.findViewById(R.id.btn_profile).performClick();
            await(Device.next(more), text);
        } finally {
            network(true);
            com.cyririo.android.network.OfflineManager.getInstance().goOnline();
        }
    }

    /** The phone's network drops or comes back, and Android tells the app. */
    public static void network(boolean up) {
        Device.setNetwork(up);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        Device.settle();
    }

    @Test
    public void profileOfAUserWithAnAuditJobOnly() {
        // From the name on his news card
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        View card = card(home, "cyririo://stats");
        while (card.findViewById(R.id.user_name) == null) card = (View) card.getParent();
        card.findViewById(R.id.user_name).performClick();
        ProfileActivity dan = Device.next(home);
        await(dan, "DAN\nEVANS");
        Device.await("his jobs", () -> received("GET", "/UserService/userjobs/", "userid=104") > 0);
        Device.settle();
        assertFalse(dan.isFinishing());
    }

    @Test
    public void ownProfileWithAnAuditJobOnly() {
        ProfileActivity own = ownProfile(Device.OBSERVER, Device.OBSERVER_PASSWORD);
        await(own, "DAN\nEVANS");
        Device.await("his profile loaded", () -> received("GET", "/ProfileService/companyuserprofile/", "userid=104") > 0);
        Device.settle();
        assertFalse(own.isFinishing());
    }

    @Test
    public void monthHistoryIncludesTheMonthsLastDay() {
        org.joda.time.LocalDate lastDay = new org.joda.time.LocalDate().withDayOfMonth(1).minusDays(1);
        State s = Device.server().state();
        com.google.gson.JsonElement mission = com.google.gson.JsonParser.parseString("{\"MissionId\": 5199, \"UserId\": 101, "
                + "\"JobId\": 1, \"Date\": \"" + lastDay + "T15:00:00\", \"MissionTypeId\": 3, \"AirlineId\": 1, \"AirplaneTailId\": 13, "
                + "\"AirplaneTailCode\": \"N103XH\", \"AircraftTypeCode\": \"A321\", \"Variant\": \"Standard\", \"Engagement\": 0.9, "
                + "\"Quality\": 0.9, \"Speed\": 0.9, \"Xp\": 100, \"TimeUsed\": 2000}");
        synchronized (s) {
            s.list("social", "missions").add(mission);
        }
        try {
            ProfileActivity profile = ownProfile(Device.AGENT, Device.AGENT_PASSWORD);
            await(profile, "Missions completed in your career\n8");
            profile.findViewById(R.id.profileMonthlySpeed).performClick();
            StatHistoryActivity history = Device.next(profile);
            history.findViewById(R.id.statTimePeriod).performClick();
            pickItem(awaitDialog("Career"), 0);
            android.app.AlertDialog months = (android.app.AlertDialog) awaitDialog(history.getString(R.string.select_month));
            ((net.simonvt.numberpicker.NumberPicker) months.findViewById(R.id.monthNumberPicker)).setValue(lastDay.getMonthOfYear() - 1);
            ((net.simonvt.numberpicker.NumberPicker) months.findViewById(R.id.yearNumberPicker)).setValue(lastDay.getYear());
            months.getButton(Dialog.BUTTON_POSITIVE).performClick();
            row(history.findViewById(R.id.listView), "A321 #N103XH");
        } finally {
            synchronized (s) {
                s.list("social", "missions").remove(mission);
            }
        }
    }

    private static Activity moreFrom(Activity home) {
        home.findViewById(R.id.more).performClick();
        return Device.next(home);
    }

    /** The ranking list of the leaderboard's page of the stat. */
    private static AbsListView leaderboard(LeaderboardActivity board, String stat) {
        ViewGroup pager = board.findViewById(R.id.leaderboardPager);
        AbsListView[] list = new AbsListView[1];
        Device.await("the " + stat + " page", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                TextView type = pager.getChildAt(i).findViewById(R.id.scoreType);
                if (type != null && stat.contentEquals(type.getText())) list[0] = pager.getChildAt(i).findViewById(R.id.leaderboardList);
            }
            return list[0] != null;
        });
        return list[0];
    }
}
