package com.cyririo.android.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyririo.android.Device;
import com.cyririo.android.R;
import com.cyririo.android.jobapps.missions.MissionOtherSelector;
import com.cyririo.android.resources.view.TaskProcessActivity;
import com.cyririo.android.resources.view.TaskToolsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class ResourcesJobsTest {

    /** The texts the user sees under a view. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The first shown text under root that reads text. */
    private static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** A finger on a view: the click goes to the nearest view, itself or a parent, that takes clicks. */
    private static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Opens a selector's list, checks what it offers and picks one. */
    private static void pick(Activity screen, int selector, List<String> offered, String value) {
        screen.findViewById(selector).findViewById(R.id.missionOtherSelectorLabel).performClick();
        ListView rows = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) items.add(rows.getAdapter().getItem(i).toString());
        if (offered != null) assertEquals(offered, items);
        shadowOf(rows).performItemClick(items.indexOf(value));
    }

    /** Whether the server received, from index from on, a request whose path holds path and whose query ends with query. */
    private static boolean received(int from, String path, String query) {
        List<State.Received> all = Device.server().state().received;
        synchronized (all) {
            for (State.Received r : all.subList(from, all.size())) {
                if (r.path().contains(path) && String.valueOf(r.query()).endsWith(query)) return true;
            }
        }
        return false;
    }

    private static int mark() {
        return Device.server().state().received.size();
    }

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** A task's process; an outcome shows its fail and pass pages; the footer switches to the tools and back. */
    @Test
    public void taskProcessAndTools() {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        TasksActivity tasks = Device.launch(intent(TasksActivity.class));
        Device.await("the criteria", () -> tasks.findViewById(R.id.taskSelector).isEnabled());
        pick(tasks, R.id.taskSelector, null, "Carpet");
        pick(tasks, R.id.missionTypeSelector, null, "Turn clean");
        pick(tasks, R.id.airlineSelector, null, "Harbor Air");
        int from = mark();
        tasks.findViewById(R.id.submitTaskSearchBtn).performClick();
        TaskProcessActivity process = Device.next(tasks);
        Device.await("the processes", () -> texts(process.findViewById(R.id.taskListContent)).contains("Vacuum The Aisle"));
        assertEquals(List.of("Carpet", "Harbor Air", "Turn clean"), List.of(text(process, R.id.taskName), text(process, R.id.airlineName), text(process, R.id.missionType)));
        assertTrue(received(from, "/ConfigurationService/taskoutcomes/", "taskTypeId=4&missionTypeId=1&airlineid=1&airplaneId=0"));
        assertFalse(texts(process.findViewById(R.id.taskListContent)).contains("No Crumbs Left"));

        tap(find(process.findViewById(R.id.taskListContent), "Vacuum The Aisle"));
        assertTrue(texts(process.findViewById(R.id.taskListContent)).contains("No Crumbs Left"));
        tap(find(process.findViewById(R.id.taskListContent), "No Crumbs Left"));
        OutcomeDetailsActivity details = Device.next(process);
        List<Fragment> pages = details.getSupportFragmentManager().getFragments();
        Device.await("the pictures", () -> received(from, "/taskresource/", "type=2&resource=601&failed=true")
                && received(from, "/taskresource/", "type=2&resource=601&failed=false"));
        assertEquals(2, pages.size());
        assertEquals(List.of("Harbor Air", "Turn clean", "Carpet", "FAIL", "No Crumbs Left", "The aisle carpet is free of crumbs"), texts(pages.get(0).getView()));
        assertEquals("PASS", texts(pages.get(1).getView()).get(3));

        process.findViewById(R.id.taskToolsButton).performClick();
        assertTrue(process.isFinishing());
        TaskToolsActivity tools = Device.next(process);
        Device.await("the tools", () -> texts(tools.findViewById(R.id.taskListContent)).equals(List.of("Vacuum Cleaner", "Crevice Nozzle")));
        Device.await("the tool's picture", () -> received(from, "/taskresource/", "type=1&resource=701&failed=false"));
        tools.findViewById(R.id.taskProcessButton).performClick();
        assertTrue(Device.next(tools) instanceof TaskProcessActivity);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Each choice narrows the others to the combinations that have resources; the search opens the process. */
    @Test
    public void taskSearchNarrowsTheChoicesAndOpensTheProcess() {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        TasksActivity tasks = Device.launch(intent(TasksActivity.class));
        Device.await("the criteria", () -> tasks.findViewById(R.id.taskSelector).isEnabled());
        tasks.findViewById(R.id.submitTaskSearchBtn).performClick();
        assertEquals(tasks.getString(R.string.create_mission_incomplete_message), ShadowToast.getTextOfLatestToast());

        pick(tasks, R.id.taskSelector, null, "Lavatory");
        pick(tasks, R.id.missionTypeSelector, List.of("Deep clean", "Overnight clean"), "Deep clean");
        pick(tasks, R.id.airlineSelector, List.of("Harbor Air", "Lakeside Regional"), "Lakeside Regional");
        // Another task type starts over: the other choices are cleared.
        pick(tasks, R.id.taskSelector, null, "Seat pockets");
        assertFalse(((MissionOtherSelector) tasks.findViewById(R.id.airlineSelector)).isSet());
        pick(tasks, R.id.missionTypeSelector, List.of("Overnight clean", "Turn clean"), "Overnight clean");
        pick(tasks, R.id.airlineSelector, List.of("Harbor Air", "Summit Airlines"), "Summit Airlines");

        int from = mark();
        tasks.findViewById(R.id.submitTaskSearchBtn).performClick();
        TaskProcessActivity process = Device.next(tasks);
        Device.await("the processes", () -> texts(process.findViewById(R.id.taskListContent)).contains("Restock The Pockets"));
        assertTrue(received(from, "/ConfigurationService/taskoutcomes/", "taskTypeId=1&missionTypeId=2&airlineid=2&airplaneId=0"));
    }

    /** Without a network, the search screens stay open, and the provisioning search says why. */
    @Test
    public void searchScreensOffline() {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        Device.setNetwork(false);
        TasksActivity tasks = Device.launch(intent(TasksActivity.class));
        Device.settle();
        assertFalse(tasks.findViewById(R.id.taskSelector).isEnabled());

        ProvisioningActivity search = Device.launch(intent(ProvisioningActivity.class));
        Device.settle();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toastTaskText);
        assertEquals(search.getString(R.string.error_no_connection), toast.getText().toString());
    }

    /** Airline, mission type and section narrow each other; the items found open their details. */
    @Test
    public void provisioningLookup() {
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        ProvisioningActivity search = Device.launch(intent(ProvisioningActivity.class));
        Device.await("the criteria", () -> search.findViewById(R.id.sectionSelector).findViewById(R.id.missionOtherSelectorLabel).hasOnClickListeners());
        search.findViewById(R.id.submitProvisioningQueryBtn).performClick();
        assertEquals(search.getString(R.string.provisioning_please_select_a_value_text), ShadowToast.getTextOfLatestToast());

        Device.settle(); // the filter values arrive too; nothing on the screen shows it
        pick(search, R.id.airlineSelector, List.of("Harbor Air", "Lakeside Regional", "Summit Airlines"), "Harbor Air");
        pick(search, R.id.missionTypeSelector, List.of("Overnight clean", "Turn clean"), "Overnight clean");
        pick(search, R.id.sectionSelector, List.of("Aft cabin", "Forward cabin"), "Forward cabin");
        int from = mark();
        search.findViewById(R.id.submitProvisioningQueryBtn).performClick();
        ProvisioningMainActivity items = Device.next(search);
        assertTrue(received(from, "/search", "airlineId=1&sectionId=1&missionTypeId=2"));
        assertEquals(List.of("Water bottles", "Blankets"), texts(items.findViewById(R.id.provisioningItemsContainer)));

        find(items.findViewById(R.id.provisioningItemsContainer), "Blankets").performClick();
        OutcomeDetailsActivity details = Device.next(items);
        Device.await("the picture", () -> received(from, "/taskresource/", "type=3&resource=802&failed=true"));
        assertEquals(details.getString(R.string.provisioning_title_header), text(details, R.id.action_bar_title));
        assertEquals(View.GONE, details.findViewById(R.id.taskDetailsFooter).getVisibility());
        View page = details.getSupportFragmentManager().getFragments().get(0).getView();
        assertTrue(texts(page).containsAll(List.of("Blankets", "One folded blanket per seat")));
    }
}
