package com.cyririo.android.jobapps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyririo.android.Device;
import com.cyririo.android.R;
import com.cyririo.android.auditor.model.MissionAudit;
import com.cyririo.android.jobapps.audit.AuditAdapter;
import com.cyririo.android.jobapps.missions.model.MissionListAdapter;
import org.json.JSONArray;
import org.json.JSONObject;
import com.cyririo.android.jobapps.missions.CreateMissionActivity;
import com.cyririo.android.jobapps.missions.MissionAccept;
import com.cyririo.android.jobapps.missions.MissionArrive;
import com.cyririo.android.jobapps.missions.MissionBaseActivity;
import com.cyririo.android.jobapps.missions.MissionListItemView;
import com.cyririo.android.jobapps.missions.MissionOtherSelector;
import com.cyririo.android.jobapps.missions.MissionTimeActivity;
import com.cyririo.android.jobapps.view.PlaceholderMissionsActivity;
import com.cyririo.android.jobapps.view.TitledItem;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.CurrentMission;
import com.cyririo.android.offline.OfflineDatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;

import com.cyririo.android.jobapps.model.WorkMenuItem;
import com.cyririo.android.jobapps.view.AgentWorkFragment;
import com.cyririo.android.jobapps.view.AuditorWorkFragment;
import com.cyririo.android.jobapps.view.LeadWorkFragment;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.util.PreferencesHelper;


import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.cyririo.android.jobapps.missions.MissionViewOnlyRoster;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyririo.android.missions.service.GlobalMissionService;

import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stubserver.Api;
import stubserver.MissionService;
import stubserver.State;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkJobsTest {

    /** The app starts as a new process would, the seeded missions as they were. */
    @Before
    public void newProcess() {
        Device.setUp();
        foreground = null;
        // the seeded missions, as the other tests of the run may have changed them
        MissionService.reseed(Device.server().state());
        firstRequest = Device.server().state().received.size();
    }

    /** The first of the requests the server received in this test. */
    private static int firstRequest;

    /** The requests the server received in this test. */
    public static List<State.Received> requests() {
        List<State.Received> all = Device.server().state().received;
        synchronized (all) {
            return new ArrayList<>(all.subList(firstRequest, all.size()));
        }
    }

    /** The user closes what is left on screen and leaves the app; its screens end with its process. */
    @After
    public void leaveApp() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        if (foreground != null && !foreground.isFinishing() && !foreground.isDestroyed()) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(foreground);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(foreground);
        }
        for (Activity a : opened) if (!a.isDestroyed()) InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
        opened.clear();
        foreground = null;
    }

    public static WorkActivity openWork(String email, String password) {
        Activity home = Device.signIn(email, password);
        foreground = home;
        opened.add(home);
        Device.awaitUserData();
        home.findViewById(R.id.work).performClick();
        return next(WorkActivity.class);
    }

    /** The activity on screen; Android stops it when another opens over it. */
    private static Activity foreground;
    /** The activities opened in this test, which end with it as the app's process does. */
    private static final List<Activity> opened = new ArrayList<>();

    /**
     * Waits for the app to start an activity of this type and starts it; the app's other starts
     * meanwhile (a screen it opens twice, one it closes at once) are left unstarted.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> type) {
        Intent[] found = {null};
        Device.await(type.getSimpleName() + " started", () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        if (foreground != null && !foreground.isFinishing() && !foreground.isDestroyed()) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(foreground);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(foreground);
        }
        foreground = Device.launch(found[0]);
        opened.add(foreground);
        return (T) foreground;
    }

    /** The texts shown under a view. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The row of mission id in a list, once it is listed. */
    public static int row(ListView list, int id) {
        int[] row = {-1};
        Device.await("mission " + id + " listed", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Mission && ((Mission) item).getId() == id) row[0] = i;
            }
            return row[0] >= 0;
        });
        return row[0];
    }

    /** Taps the row of mission id in a list, once it is listed. */
    public static void tapMission(ListView list, int id) {
        click(list, row(list, id));
    }

    /** Taps a row of a list, as the user's finger would. */
    public static void click(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
    }

    public static Fragment shown(WorkActivity work, Class<?> type) {
        Device.await(type.getSimpleName() + " shown", () -> type.isInstance(
                work.getSupportFragmentManager().findFragmentById(R.id.workFragmentContainer)));
        return work.getSupportFragmentManager().findFragmentById(R.id.workFragmentContainer);
    }

    /** The Work tab shows the fragment of the job picked in its menu, keeps the pick, and changes the airport. */
    @Test
    public void workTabPicksJobAndAirport() {
        WorkActivity work = openWork(Device.LEAD, Device.LEAD_PASSWORD);
        shown(work, LeadWorkFragment.class);
        work.findViewById(R.id.missionListMenuButton).performClick();
        ListView menu = work.findViewById(R.id.workMenuListView);
        assertEquals(2, menu.getAdapter().getCount());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((WorkMenuItem) menu.getAdapter().getItem(i)).jobId == 2) click(menu, i);
        }
        shown(work, AuditorWorkFragment.class);
        assertEquals(2, PreferencesHelper.getCurrentJobId(work));

        work.findViewById(R.id.workAirportSelectionIcon).performClick();
        AlertDialog airports = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView choices = airports.getListView();
        assertEquals("LAX", choices.getAdapter().getItem(1).toString());
        click(choices, 1);
        State state = Device.server().state();
        Device.await("airport changed", () -> UserAccountInfo.getInstance().getAirport().getId() == 2);
        Device.await("airport changed on the server", () -> {
            synchronized (state) {
                return state.user(102).get("AirportId").getAsInt() == 2;
            }
        });
        // back to JFK, where the other jobs' missions are
        work.findViewById(R.id.workAirportSelectionIcon).performClick();
        click(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView(), 0);
        Device.await("airport changed back", () -> UserAccountInfo.getInstance().getAirport().getId() == 1);
        Device.await("airport changed back on the server", () -> {
            synchronized (state) {
                return state.user(102).get("AirportId").getAsInt() == 1;
            }
        });
    }

    /** The Work tab's menu button shows the count of new missions waiting in the user's jobs. */
    @Test
    public void workMenuButtonCountsNewMissions() {
        WorkActivity work = openWork(Device.AGENT, Device.AGENT_PASSWORD);
        shown(work, AgentWorkFragment.class);
        TextView counter = work.findViewById(R.id.workNotification);
        Device.await("the menu button's counter", () -> counter.getVisibility() == View.VISIBLE);
        assertEquals("2", counter.getText().toString());
    }

    /** The agent's missions; opening one downloads it and shows its tasks. */
    @Test
    public void agentOpensMission() {
        WorkActivity work = openWork(Device.AGENT, Device.AGENT_PASSWORD);
        shown(work, AgentWorkFragment.class);
        ListView list = work.findViewById(R.id.missionListView);
        tapMission(list, 5001);
        MissionBaseActivity base = next(MissionBaseActivity.class);
        Device.settle();
        String screen = texts(base.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Turn clean") && screen.contains("Carpet") && screen.contains("Tray tables"));
        assertTrue(received("GET", "/MissionServiceCompressed/teammission/currentmemberalldetails/v3/", "teammission=5001"));
        assertTrue(received("POST", "/MissionService/teammission/confirmation/", "teammission=5001"));
    }

    /** Another team's flight from the slider, looked at without joining. */
    @Test
    public void agentViewsOtherFlight() {
        WorkActivity work = openWork(Device.AGENT, Device.AGENT_PASSWORD);
        shown(work, AgentWorkFragment.class);
        work.findViewById(R.id.btnShowFlights).performClick();
        tapMission(work.findViewById(R.id.flightsListView), 5009);
        dialog(work, "optionsDialogue").findViewById(R.id.viewMissionButton).performClick();
        MissionViewOnlyRoster roster = next(MissionViewOnlyRoster.class);
        Device.settle();
        String screen = texts(roster.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Finn Garcia") && screen.contains("Eva Fischer"));
        assertTrue(received("GET", "/MissionServiceCompressed/teammission/alldetails/v3/", "teammission=5009"));
        assertEquals(null, member(5009, 101));
    }

    /** The agent joins another team's started flight from the slider, confirming the gate by hand. */
    @Test
    public void agentJoinsOtherFlight() {
        WorkActivity work = openWork(Device.AGENT, Device.AGENT_PASSWORD);
        shown(work, AgentWorkFragment.class);
        work.findViewById(R.id.btnShowFlights).performClick();
        tapMission(work.findViewById(R.id.flightsListView), 5009);
        dialog(work, "optionsDialogue").findViewById(R.id.joinMissionButton).performClick();
        MissionArrive arrive = next(MissionArrive.class);
        Device.settle();
        arrive.findViewById(R.id.noBarCodeButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MissionBaseActivity base = next(MissionBaseActivity.class);
        JsonObject joined = member(5009, 101);
        assertEquals(1, joined.get("MembershipStatus").getAsInt());
        assertEquals(1, joined.get("ArriveType").getAsInt());
        Device.settle();
        assertEquals(5009, GlobalMissionService.getInstance().getCurrentMission().getId());
        String screen = texts(base.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Ana Morales"));
    }

    /** The lead takes a placeholder mission from the banner for the team. */
    @Test
    public void leadAssignsPlaceholder() {
        WorkActivity work = openWork(Device.LEAD, Device.LEAD_PASSWORD);
        shown(work, LeadWorkFragment.class);
        View banner = work.findViewById(R.id.placeholder_missions_banner);
        Device.await("placeholder banner", () -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        PlaceholderMissionsActivity placeholders = next(PlaceholderMissionsActivity.class);
        ListView list = placeholders.findViewById(R.id.placeholder_missions);
        assertEquals(5007, ((Mission) list.getAdapter().getItem(0)).getId());
        View row = list.getAdapter().getView(0, null, list);
        ((MissionListItemView) row.getTag()).getAcceptMission().performClick();
        next(WorkActivity.class);
        JsonObject m = mission(5007);
        assertEquals("Assigned", m.get("Status").getAsString());
        assertEquals(102, m.get("LeadId").getAsInt());
        assertEquals(2, m.getAsJsonArray("Members").size());
    }

    /** The lead accepts an assigned mission, picking its gate, type and airplane, and is sent to arrive. */
    @Test
    public void leadAcceptsMission() {
        WorkActivity work = openWork(Device.LEAD, Device.LEAD_PASSWORD);
        shown(work, LeadWorkFragment.class);
        tapMission(work.findViewById(R.id.missionListView), 5006);
        MissionAccept accept = next(MissionAccept.class);
        pick(accept, R.id.locationSelector, "Gate A2");
        pick(accept, R.id.missionTypeSelector, "Deep clean");
        View submit = accept.findViewById(R.id.submitMissionButton);
        Device.await("accept enabled", submit::isEnabled);
        submit.performClick();
        MissionArrive arrive = next(MissionArrive.class);
        JsonObject m = mission(5006);
        assertEquals("Accepted", m.get("Status").getAsString());
        assertEquals(12, m.get("GateId").getAsInt());
        assertEquals(3, m.get("TypeId").getAsInt());
        assertTrue(texts(arrive.getWindow().getDecorView()).contains("Deep clean"));
    }

    /** The lead deletes a mission not yet started from its long-press menu. */
    @Test
    public void leadDeletesMission() {
        WorkActivity work = openWork(Device.LEAD, Device.LEAD_PASSWORD);
        shown(work, LeadWorkFragment.class);
        ListView list = work.findViewById(R.id.missionListView);
        int row = row(list, 5008);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        dialog(work, "editDeleteDialog").findViewById(R.id.delete_mission).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.await("mission deleted", () -> "Deleted".equals(mission(5008).get("Status").getAsString()));
        Device.await("row gone", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) instanceof Mission && ((Mission) list.getAdapter().getItem(i)).getId() == 5008) return false;
            }
            return true;
        });
    }

    /** The lead creates a mission for a flight without one and accepts it at once. */
    @Test
    public void leadCreatesMission() {
        WorkActivity work = openWork(Device.LEAD, Device.LEAD_PASSWORD);
        shown(work, LeadWorkFragment.class);
        Device.await("team loaded", () -> PreferencesHelper.getTeamSize(work) == 2);
        work.findViewById(R.id.missionButton).performClick();
        CreateMissionActivity create = next(CreateMissionActivity.class);
        // the form fills in the airplane of the lead's last mission, and its flights, once the server answers
        Device.await("the last mission's airplane filled in", () -> texts(create.findViewById(R.id.tailNumberSelector)).contains("N303XS")
                && create.findViewById(R.id.aircraftModelSelector).isEnabled()
                && !((MissionOtherSelector) create.findViewById(R.id.outboundFlightSelector)).isLoading());
        pick(create, R.id.airlineSelector, "Harbor Air");
        pick(create, R.id.aircraftModelSelector, "A320");
        pick(create, R.id.tailNumberSelector, "N301XH");
        pick(create, R.id.missionTypeSelector, "Turn clean");
        View submit = create.findViewById(R.id.submitMissionButton);
        Device.await("submit enabled", submit::isEnabled);
        submit.performClick();
        MissionArrive arrive = next(MissionArrive.class);
        JsonObject made = null;
        synchronized (Device.server().state()) {
            for (JsonElement e : Device.server().state().list("missions", "missions")) {
                if (e.getAsJsonObject().get("FlightId").getAsInt() == 410) made = e.getAsJsonObject();
            }
        }
        assertEquals("Accepted", made.get("Status").getAsString());
        assertEquals(102, made.get("LeadId").getAsInt());
        assertTrue(texts(arrive.getWindow().getDecorView()).contains("XH132"));
        // kept on the phone with its airplane, for the arrival and the screens after it
        int id = made.get("Id").getAsInt();
        Device.await("mission stored", () -> {
            OfflineDatabaseHelper db = OpenHelperManager.getHelper(arrive, OfflineDatabaseHelper.class);
            try {
                com.j256.ormlite.dao.Dao<CurrentMission, Integer> missions = db.getDao(CurrentMission.class);
                CurrentMission stored = missions.queryForId(id);
                return stored != null && stored.getFlight() != null && stored.getFlight().getAirplaneTailNumber() != null
                        && "N301XH".equals(stored.getFlight().getAirplaneTailNumber().getCode());
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            } finally {
                OpenHelperManager.releaseHelper();
            }
        });
        Device.settle();
        arrive.findViewById(R.id.noBarCodeButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MissionTimeActivity time = next(MissionTimeActivity.class);
        Device.await("its times shown", () -> texts(time.findViewById(R.id.normalTimeValue)).contains("1:00:00"));
    }

    /** The mission list and the auditor's audit list leave completed ones out, as their comments say (the status is text). */
    @Test
    public void listsLeaveCompletedOut() throws Exception {
        MissionListAdapter missions = new MissionListAdapter(new ArrayList<>());
        for (String status : new String[] {"Completed", "Started"}) {
            Mission m = new Mission();
            m.setStatus(status);
            missions.addItem(m);
        }
        assertEquals(1, missions.getMissions().size());
        assertEquals("Started", missions.getMissions().get(0).getStatus());
        AuditAdapter audits = new AuditAdapter();
        audits.setAudits(new ArrayList<>());
        for (String status : new String[] {"Completed", "Started"}) {
            audits.addItem(new MissionAudit(new JSONObject().put("Id", 1).put("Status", status)
                    .put("IsPhotoRequiredFailedOutcome", false).put("Locations", new JSONArray())));
        }
        assertEquals(1, audits.getAudits().size());
        assertEquals("Started", audits.getAudits().get(0).getStatus());
    }

    /** An agent can't open a mission their lead hasn't accepted: told who is to accept it, nothing opens. */
    @Test
    public void agentCantOpenUnacceptedMission() {
        WorkActivity work = openWork(Device.AGENT, Device.AGENT_PASSWORD);
        shown(work, AgentWorkFragment.class);
        tapMission(work.findViewById(R.id.missionListView), 5006);
        Device.settle();
        String told = work.getString(R.string.the_mission_is_not_accepted_yet).replace("{teamLeadName}", "Ben Carter");
        assertTrue(MissionJobsTest.toasted(told));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(received("GET", "/MissionServiceCompressed/teammission/currentmemberalldetails/v3/", "teammission=5006"));
    }

    /** Picks a value of a selector of the accept and create screens from its dialog. */
    public static void pick(Activity activity, int selector, String choice) {
        View label = activity.findViewById(selector).findViewById(R.id.missionOtherSelectorLabel);
        Device.await("choices of " + activity.getResources().getResourceEntryName(selector), () -> {
            if (((MissionOtherSelector) activity.findViewById(selector)).isLoading()) return false; // its choices are on their way
            label.performClick();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != null && d.isShowing() && d.getListView() != null && d.getListView().getAdapter().getCount() > 0;
        });
        ListView items = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            if (choice.equals(item instanceof TitledItem ? ((TitledItem) item).getTitle() : item.toString())) {
                click(items, i);
                ShadowAlertDialog.getLatestDialog().dismiss();
                return;
            }
        }
        throw new AssertionError(choice + " not offered");
    }

    /** The dialog of a dialog fragment the activity shows, once shown. */
    public static Dialog dialog(FragmentActivity activity, String tag) {
        Device.await(tag + " shown", () -> {
            DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** A mission as the stand-in server holds it. */
    public static JsonObject mission(int id) {
        synchronized (Device.server().state()) {
            return Api.byId(Device.server().state().list("missions", "missions"), id);
        }
    }

    /** The member of a mission as the server holds it, or null. */
    public static JsonObject member(int missionId, int userId) {
        for (JsonElement e : mission(missionId).getAsJsonArray("Members")) {
            if (e.getAsJsonObject().get("UserId").getAsInt() == userId) return e.getAsJsonObject();
        }
        return null;
    }

    /** Whether the server received a request of this method whose path starts with path and whose query holds query. */
    public static boolean received(String method, String path, String query) {
        for (State.Received r : requests()) {
            if (r.method().equals(method) && r.path().startsWith(path) && r.query() != null && r.query().contains(query)) return true;
        }
        return false;
    }
}
