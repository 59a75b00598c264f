package com.cyririo.android.jobapps.lead;

import static com.cyririo.android.jobapps.MissionJobsTest.answer;
import static com.cyririo.android.jobapps.WorkJobsTest.next;
import static com.cyririo.android.jobapps.WorkJobsTest.openWork;
import static com.cyririo.android.jobapps.WorkJobsTest.shown;
import static com.cyririo.android.jobapps.WorkJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cyririo.android.jobapps.missions.MissionTimeActivity;
import com.cyririo.android.lead.manageteam.activities.ModifyTeamActivity;
import com.cyririo.android.lead.manageteam.model.TeamMember;
import com.cyririo.android.server.UtilBuilderConverter;

import java.time.Duration;

import com.cyririo.android.Device;
import com.cyririo.android.R;
import com.cyririo.android.jobapps.WorkJobsTest;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.jobapps.view.LeadWorkFragment;
import com.cyririo.android.lead.manageteam.activities.ManageTeamActivity;
import com.cyririo.android.util.PreferencesHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Api;

/** The team jobs: join, leave, create and disband a team; teammates removed and added; positions swapped. */
@RunWith(RobolectricTestRunner.class)
public class TeamJobsTest {

    private static final String HUGO = "hugo@example.com", HUGO_PASSWORD = "hugo1234";
    private static final String FINN = "finn@example.com", FINN_PASSWORD = "finn1234";

    @Before
    public void newProcess() throws Exception {
        new WorkJobsTest().newProcess();
    }

    @After
    public void leaveApp() {
        new WorkJobsTest().leaveApp();
    }

    /**
     * A lead invited to another lead's team joins it, leaves it, makes a team of their
     * own and disbands it.
     */
    @Test
    public void joinLeaveCreateAndDisband() {
        WorkActivity work = openWork(HUGO, HUGO_PASSWORD);
        shown(work, LeadWorkFragment.class);
        Device.await("invited to Finn's team", () -> PreferencesHelper.getTeamJobGroupId(work) == 702);
        work.findViewById(R.id.teamButton).performClick();
        next(ManageTeamActivity.class);
        Device.await("join offered", () -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        answer(AlertDialog.BUTTON_POSITIVE);
        WorkActivity joined = next(WorkActivity.class);
        assertEquals(3, team(702).getAsJsonArray("Members").size());

        shown(joined, LeadWorkFragment.class);
        Device.await("a member now", () -> PreferencesHelper.getCurrentPositionId(joined) == 3);
        joined.findViewById(R.id.teamButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        Device.await("left", () -> team(702).getAsJsonArray("Members").size() == 2);
        assertEquals(joined.getString(R.string.manage_team_you_have_left_the_team), ShadowToast.getTextOfLatestToast());

        WorkActivity alone = next(WorkActivity.class);
        shown(alone, LeadWorkFragment.class);
        alone.findViewById(R.id.teamButton).performClick();
        ManageTeamActivity manage = next(ManageTeamActivity.class);
        Device.await("team made", () -> ledBy(109) != null);
        shadowOf(manage).clickMenuItem(R.id.disband_team);
        answer(AlertDialog.BUTTON_POSITIVE);
        Device.await("team disbanded", () -> ledBy(109) == null);
    }

    /** The lead's teammates: one removed by swiping their row, one found by name and added. */
    @Test
    public void teammatesRemovedAndAdded() {
        WorkActivity work = openWork(FINN, FINN_PASSWORD);
        shown(work, LeadWorkFragment.class);
        Device.await("team loaded", () -> PreferencesHelper.getUserIsTeamLead(work));
        work.findViewById(R.id.teamButton).performClick();
        ManageTeamActivity manage = next(ManageTeamActivity.class);
        RecyclerView mine = manage.findViewById(R.id.manage_team_view_pager).findViewById(R.id.container_list);
        Device.await("teammates listed", () -> mine.getAdapter() != null && mine.getAdapter().getItemCount() > 0
                && texts(mine).contains("Eva Fischer"));
        int eva = -1;
        for (int i = 0; i < mine.getChildCount(); i++) if (texts(mine.getChildAt(i)).contains("Eva Fischer")) eva = mine.getChildAdapterPosition(mine.getChildAt(i));
        swipeAndTapUnderlay(mine, eva);
        answer(AlertDialog.BUTTON_POSITIVE);
        Device.await("removed on the server", () -> !Api.has(team(702).getAsJsonArray("Members"), 105));

        ((TabLayout) manage.findViewById(R.id.manage_team_tabs)).getTabAt(1).select();
        Device.settle();
        View add = null;
        ViewPager pages = manage.findViewById(R.id.manage_team_view_pager);
        for (int i = 0; i < pages.getChildCount(); i++) if (pages.getChildAt(i).findViewById(R.id.search_bar) != null) add = pages.getChildAt(i);
        RecyclerView found = add.findViewById(R.id.container_list);
        Device.await("first page of users", () -> found.getAdapter() != null && found.getAdapter().getItemCount() > 0);
        ((EditText) add.findViewById(R.id.search_bar)).setText("Gia");
        Device.await("Gia found", () -> found.getAdapter().getItemCount() == 1 && found.getChildCount() == 1
                && texts(found).contains("Gia Hart"));
        found.getChildAt(0).findViewById(R.id.add_button).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        Device.await("added on the server", () -> Api.has(team(702).getAsJsonArray("Members"), 107));

        ((EditText) add.findViewById(R.id.search_bar)).setText("Morales"); // Ana, in Ben's team
        Device.await("Ana found", () -> found.getAdapter().getItemCount() == 1 && found.getChildCount() == 1
                && texts(found).contains("Ana Morales"));
        found.getChildAt(0).findViewById(R.id.add_button).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        Device.await("the refusal", () -> "This agent is already in a team led by Ben Carter.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The lead swaps two agents' positions and tasks before the mission starts. */
    @Test
    public void positionsSwapped() {
        WorkActivity work = openWork(Device.LEAD, Device.LEAD_PASSWORD);
        shown(work, LeadWorkFragment.class);
        WorkJobsTest.tapMission(work.findViewById(R.id.missionListView), 5016);
        MissionTimeActivity time = next(MissionTimeActivity.class);
        time.findViewById(R.id.secondaryMissionButton).performClick();
        ModifyTeamActivity modify = next(ModifyTeamActivity.class);
        ListView members = modify.findViewById(R.id.teamMemberListView);
        Device.await("members listed", () -> members.getAdapter().getCount() == 3);
        int ana = -1, gia = -1;
        for (int i = 0; i < 3; i++) {
            String row = texts(members.getAdapter().getView(i, null, members));
            if (row.contains("Ana")) ana = i;
            if (row.contains("Gia")) gia = i;
        }
        members.getAdapter().getView(ana, null, members).findViewById(R.id.editButtonImage).performClick();
        members.getAdapter().getView(gia, null, members).findViewById(R.id.selectButton).performClick();
        Device.await("swapped on the server", () -> WorkJobsTest.member(5016, 101).get("PositionId").getAsInt() == 3
                && WorkJobsTest.member(5016, 107).get("PositionId").getAsInt() == 2);
        // the app tells once it has the server's answer, which may come after the server swapped them
        Device.await("the app's answer shown", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(modify.getString(R.string.positions_changed), ShadowToast.getTextOfLatestToast());
    }

    /** A teammate the server sends with its lead flags as JSON null is read, as no lead. */
    @Test
    public void teammateWithNullLeadFlagsIsReadAsNoLead() {
        TeamMember member = UtilBuilderConverter.getBuilder().create().fromJson("{\"Id\": 5, \"FirstName\": \"Eva\","
                + " \"CurrentPositionId\": 2, \"IsLead\": null, \"IsTeamMissionLead\": null}", TeamMember.class);
        assertFalse(member.isLead());
        assertEquals(2, member.getSelectedPositionId());
    }

    /** Drags a row of the list to the left, as a finger would, and taps the button it uncovers. */
    static void swipeAndTapUnderlay(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getTop() + row.getHeight() / 2f, x = row.getRight() - 10;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x - step * row.getWidth() / 12f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - row.getWidth() * 10 / 12f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.draw(new Canvas(Bitmap.createBitmap(Math.max(1, list.getWidth()), Math.max(1, list.getHeight()), Bitmap.Config.ARGB_8888)));
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        long tap = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(tap, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0);
            e.offsetLocation(-at[0], -at[1]);
            list.dispatchTouchEvent(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static JsonObject team(int group) {
        synchronized (Device.server().state()) {
            for (JsonElement e : Device.server().state().list("missions", "teams")) {
                if (e.getAsJsonObject().get("GroupId").getAsInt() == group) return e.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject ledBy(int userId) {
        synchronized (Device.server().state()) {
            for (JsonElement e : Device.server().state().list("missions", "teams")) {
                if (e.getAsJsonObject().get("LeadId").getAsInt() == userId) return e.getAsJsonObject();
            }
        }
        return null;
    }
}
