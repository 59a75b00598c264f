package com.cyririo.android.jobapps;

import static com.cyririo.android.jobapps.WorkJobsTest.mission;
import static com.cyririo.android.jobapps.WorkJobsTest.next;
import static com.cyririo.android.jobapps.WorkJobsTest.openWork;
import static com.cyririo.android.jobapps.WorkJobsTest.shown;
import static com.cyririo.android.jobapps.WorkJobsTest.tapMission;
import static com.cyririo.android.jobapps.WorkJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import androidx.test.platform.app.InstrumentationRegistry;

import com.cyririo.android.missions.model.beacon.ibeacon.IBeacon;
import com.cyririo.android.missions.service.beacon.BeaconBackgroundService;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.sync.EventQueue;
import com.cyririo.android.network.OfflineManager;
import com.cyririo.android.sync.OfflineEvent;
import com.cyririo.android.offline.SqlRequestException;
import com.cyririo.android.missions.model.TeamMemberTask;
import com.cyririo.android.missions.view.BarcodeActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import de.greenrobot.event.EventBus;

import java.nio.charset.StandardCharsets;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.cyririo.android.cache.controller.WakeServiceController;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Toast;
import android.support.v4.app.Fragment;

import com.cyririo.android.jobapps.missions.MissionHomeFragment;
import com.cyririo.android.jobapps.missions.MissionNotesFragment;
import com.cyririo.android.jobapps.missions.AcceptPhoto;
import com.cyririo.android.jobapps.missions.MissionOtherRecoveryActivity;
import com.cyririo.android.jobapps.missions.TaskFragment;
import com.cyririo.android.jobapps.missions.database.TasksDatabaseAccess;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.missions.model.Flight;
import com.cyririo.android.missions.model.ExtendedProperties;
import com.cyririo.android.missions.model.MissionOtherClass;
import com.cyririo.android.missions.model.ItemTypes;
import com.cyririo.android.missions.model.OtherItemPropertyConfiguration;
import com.cyririo.android.missions.model.UserTask;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.unlocker.SlideToUnlockView;

import com.cyririo.android.Device;
import com.cyririo.android.auditor.AuditJobsTest;
import com.cyririo.android.R;
import com.cyririo.android.jobapps.missions.MissionArrive;
import com.cyririo.android.jobapps.missions.MissionBaseActivity;
import com.cyririo.android.jobapps.missions.MissionTimeActivity;
import com.cyririo.android.jobapps.missions.lead.MissionStart;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.jobapps.view.LeadWorkFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import stubserver.Api;
import stubserver.State;

/** The jobs inside a mission: arrive, set the time, start, do the tasks, pause and complete, the roster, notes, found items, scorecards. */
@RunWith(RobolectricTestRunner.class)
public class MissionJobsTest {

    @Before
    public void newProcess() throws Exception {
        new WorkJobsTest().newProcess();
    }

    @After
    public void leaveApp() {
        new WorkJobsTest().leaveApp();
    }

    /** The user closes the dialogs on screen. */
    static void closeDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
    }

    /** The lead opens mission 5005 from the Work tab and reports the team at the gate by hand; the mission-time screen opens. */
    private static MissionTimeActivity leadArrivesByHand() {
        WorkActivity work = openWork(Device.LEAD, Device.LEAD_PASSWORD);
        shown(work, LeadWorkFragment.class);
        tapMission(work.findViewById(R.id.missionListView), 5005);
        MissionArrive arrive = next(MissionArrive.class);
        Device.settle();
        arrive.findViewById(R.id.noBarCodeButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return next(MissionTimeActivity.class);
    }

    /** The lead reports the team at the gate by hand, takes the fast time and starts the mission through the offline queue. */
    @Test
    public void leadArrivesSetsTimeAndStarts() {
        MissionTimeActivity time = leadArrivesByHand();
        JsonObject m = mission(5005);
        assertEquals("Arrived", m.get("Status").getAsString());
        assertEquals(1, m.get("ArriveType").getAsInt());
        Device.await("times shown", () -> texts(time.findViewById(R.id.fastTimeValue)).contains("3:00:00"));
        time.findViewById(R.id.fastTimeContainer).performClick();
        MissionStart start = next(MissionStart.class);
        assertEquals(3 * 3600, mission(5005).get("AllottedTime").getAsInt());
        start.findViewById(R.id.startMissionButton).performClick();
        MissionBaseActivity base = next(MissionBaseActivity.class);
        // the start goes through the offline queue, which sends it after the mission's screen opens
        Device.await("the start on the server", () -> "Started".equals(mission(5005).get("Status").getAsString()));
        assertEquals("Started", mission(5005).get("Status").getAsString());
        assertTrue(WorkJobsTest.received("POST", "/MissionService/teammission/start/", "teammission=5005"));
        Device.settle();
        String screen = texts(base.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Ana Morales"));
    }

    /** Offline, the lead declines to queue the start and can still leave the start screen. */
    @Test
    public void leadDeclinesAnOfflineStartAndLeavesTheStartScreen() {
        MissionTimeActivity time = leadArrivesByHand();
        Device.await("times shown", () -> texts(time.findViewById(R.id.fastTimeValue)).contains("3:00:00"));
        time.findViewById(R.id.fastTimeContainer).performClick();
        MissionStart start = next(MissionStart.class);
        Device.setNetwork(false);
        start.findViewById(R.id.startMissionButton).performClick();
        AlertDialog offline = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(start.getString(R.string.mission_start_offline_warning), shadowOf(offline).getMessage().toString());
        offline.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        start.onBackPressed();
        assertTrue("the start screen closed", start.isFinishing());
        Device.settle();
        assertEquals("Arrived", mission(5005).get("Status").getAsString());
    }

    /**
     * The other ways to confirm the team is at the gate, each reported with its arrive
     * type: the gate's QR code scanned (2), its NFC tag read (3), its beacon seen (4) and the
     * phone's location reaching it (5).
     */
    @Test
    public void leadArrivesByScanTagBeaconOrLocation() {
        MissionArrive arrive = openArrive(5012, true);
        arrive.findViewById(R.id.btn_bar_code).performClick();
        Intent scan = shadowOf(arrive).getNextStartedActivityForResult().intent;
        BarcodeActivity scanner = Device.launch(scan);
        scanner.result(new Result(scan.getStringExtra(BarcodeActivity.EXTRA_REQUIRED_CODE), null, null, BarcodeFormat.QR_CODE));
        shadowOf(arrive).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Device.await("arrived by QR code", () -> mission(5012).has("ArriveType") && mission(5012).get("ArriveType").getAsInt() == 2);

        arrive = openArrive(5013, false);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(arrive)).setEnabled(true);
        arrive.findViewById(R.id.btn_nfc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog && ShadowAlertDialog.getLatestDialog().isShowing());
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(
                NdefRecord.createMime("application/com.cyririo.android-nfc", "LOC-12".getBytes(StandardCharsets.US_ASCII)))});
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(arrive);
        android.callActivityOnNewIntent(arrive, tag);
        android.callActivityOnResume(arrive);
        Device.await("arrived by NFC", () -> mission(5013).has("ArriveType") && mission(5013).get("ArriveType").getAsInt() == 3);

        PreferencesHelper.setHasBluetoothLe(RuntimeEnvironment.getApplication(), true);
        openArrive(5014, false);
        assertTrue("the arrival screen scans for the gate's beacon", beaconScans());
        EventBus.getDefault().post(new BeaconBackgroundService().new BeaconDiscoveredEvent(
                new IBeacon("B9407F30F5F8466EAFF925556B57FE6D", 1, 11, -60, -59, 1.0)));
        Device.await("arrived by beacon", () -> mission(5014).has("ArriveType") && mission(5014).get("ArriveType").getAsInt() == 4);
        new WorkJobsTest().leaveApp();
        assertFalse("the scans stop with the arrival screen", beaconScans());

        openArrive(5015, false);
        State s = Device.server().state();
        synchronized (s) {
            JsonObject current = new JsonObject();
            current.add("102", Api.obj("locationId", 12));
            s.area("firebase").add("userLocations", Api.obj("current", current));
        }
        try {
            Device.await("arrived by location", () -> mission(5015).has("ArriveType") && mission(5015).get("ArriveType").getAsInt() == 5);
        } finally {
            synchronized (s) {
                s.area("firebase").remove("userLocations");
            }
        }
    }

    /** A note moves the home base departure while the arrival screen is open, its minutes followed by a word: the mission takes them. */
    @Test
    public void departureNoteOnTheArrivalScreenSetsTheOffset() throws Exception {
        MissionArrive arrive = openArrive(5012, true);
        JSONObject note = new JSONObject().put("type", ActivityType.NoteAdded.getValue()).put("senderId", 102).put("message", "A new note")
                .put("metadata", new JSONObject().put("NoteType", 5).put("Comment", "Home base departure moved to 15 minutes"));
        arrive.onNotification(new ActivityNotification(note));
        assertEquals(Integer.valueOf(15), GlobalMissionService.getInstance().getCurrentMission().getHomeBaseDepartureOffset());
    }

    /** The lead's arrival screen for an accepted mission, from the Work tab (the lead signs in the first time). */
    private static MissionArrive openArrive(int id, boolean signIn) {
        WorkActivity work;
        if (signIn) {
            work = openWork(Device.LEAD, Device.LEAD_PASSWORD);
        } else {
            // back to the Work tab, as its bottom-bar button opens it
            new WorkJobsTest().leaveApp();
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // screens the app opened before don't open
            }
            RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(), WorkActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            work = next(WorkActivity.class);
        }
        shown(work, LeadWorkFragment.class);
        tapMission(work.findViewById(R.id.missionListView), id);
        return next(MissionArrive.class);
    }

    /** The agent finishes the task in progress with the slider; the XP is shown, the task stored and sent, the next one starts. */
    @Test
    public void agentCompletesTask() {
        MissionBaseActivity base = openMission(Device.AGENT, Device.AGENT_PASSWORD, 5001);
        TaskFragment carpet = task(base, 1500120);
        carpet.getView().findViewById(R.id.taskIdIcon).performClick();
        slide();
        Device.await("task sent", () -> !WorkJobsTest.member(5001, 101).getAsJsonArray("Tasks").get(0).getAsJsonObject().get("EndDate").isJsonNull());
        Device.await("XP shown", () -> toasted("10 XP"));
        UserTask stored = TasksDatabaseAccess.getInstance().getUserTaskFromDb(1500120);
        assertEquals("Completed", stored.getStatus());
        assertEquals(10, WorkJobsTest.member(5001, 101).getAsJsonArray("Tasks").get(0).getAsJsonObject().get("AwardedXp").getAsInt());
        assertEquals("Started", GlobalMissionService.getInstance().getCurrentMission().getTasks().get(1).getStatus());
        assertTrue(texts(task(base, 1500121).getView()).contains("Tray tables"));
    }

    /** The agent drags the slider's handle past its middle and flicks it on: the fling carries it to the end and the task is sent. */
    @Test
    public void agentCompletesTaskWithAFling() {
        MissionBaseActivity base = openMission(Device.AGENT, Device.AGENT_PASSWORD, 5001);
        task(base, 1500120).getView().findViewById(R.id.taskIdIcon).performClick();
        Device.settle();
        SlideToUnlockView slider = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.sliderUnlocker) != null) slider = d.findViewById(R.id.sliderUnlocker);
        float y = slider.getHeight() / 2f, x = slider.getPaddingLeft() + 5, to = slider.getWidth() * 0.6f;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 6; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            slider.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (to - x) * step / 6, y, 0));
        }
        slider.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
        View window = slider.getRootView();
        for (int frame = 0; frame < 60; frame++) { // Android draws the dialog frame by frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        Device.await("task sent", () -> !WorkJobsTest.member(5001, 101).getAsJsonArray("Tasks").get(0).getAsJsonObject().get("EndDate").isJsonNull());
    }

    /** A task with no seats or rows to clean (no task locations) is shown among the agent's tasks. */
    @Test
    public void agentSeesTaskWithoutLocations() {
        synchronized (Device.server().state()) {
            for (JsonElement t : WorkJobsTest.member(5001, 101).getAsJsonArray("Tasks")) {
                if (t.getAsJsonObject().get("TaskId").getAsInt() == 1500121) t.getAsJsonObject().add("Items", new JsonArray());
            }
        }
        MissionBaseActivity base = openMission(Device.AGENT, Device.AGENT_PASSWORD, 5001);
        assertTrue(texts(task(base, 1500121).getView()).contains("Tray tables"));
    }

    /**
     * The lead's last task completes the mission, with its checks: the safety cards (not
     * placed, with a comment), the agent's security search the lead did, and the tray tables.
     */
    @Test
    public void leadCompletesLastTaskWithChecks() {
        MissionBaseActivity base = openMission(Device.LEAD, Device.LEAD_PASSWORD, 5010);
        base.findViewById(R.id.missionHomeButton).performClick();
        task(base, 1501010).getView().findViewById(R.id.taskIdIcon).performClick();
        slide();
        answer(AlertDialog.BUTTON_NEGATIVE);
        AlertDialog comment = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.comment)).setText("Two cards missing in row 2");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(texts(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView()).contains("Ana Morales"));
        answer(AlertDialog.BUTTON_POSITIVE);
        answer(AlertDialog.BUTTON_POSITIVE);
        answer(AlertDialog.BUTTON_NEGATIVE);
        Device.await("mission completed", () -> "Completed".equals(mission(5010).get("Status").getAsString()));
        JsonObject form = mission(5010).getAsJsonObject("CompleteForm");
        assertEquals(false, form.get("IsSafetyCardPlacedCorrect").getAsBoolean());
        assertEquals("Two cards missing in row 2", form.get("SafetyCardComment").getAsString());
        assertEquals(true, form.get("AllSecurityChecksPerformedByLead").getAsBoolean());
        assertEquals(true, form.get("AllTrayTablesCleaned").getAsBoolean());
        assertEquals(false, form.get("AllCoachTrayTablesCleaned").getAsBoolean());
    }

    /** A blanket mission's last task asks how many blankets were dirty and damaged. */
    @Test
    public void leadAnswersBlanketQuestions() {
        MissionBaseActivity base = openMission(Device.LEAD, Device.LEAD_PASSWORD, 5011);
        task(base, 1501110).getView().findViewById(R.id.taskIdIcon).performClick();
        slide();
        pickNumber("How many blankets were dirty?", 4);
        pickNumber("How many blankets were damaged?", 1);
        Device.await("mission completed", () -> "Completed".equals(mission(5011).get("Status").getAsString()));
        String answers = mission(5011).getAsJsonObject("CompleteForm").get("QuestionAnswers").toString();
        assertTrue(answers, answers.contains("Q#BPB") && answers.contains("\"4\"") && answers.contains("Q#DBR") && answers.contains("\"1\""));
    }

    /** A blanket mission whose questions are not asked as numbers is completed without them. */
    @Test
    public void leadCompletesBlanketMissionWithoutNumberQuestions() {
        synchronized (Device.server().state()) { // the company's blanket questions take a text answer
            for (JsonElement t : Device.server().state().list("missions", "answerTypes")) {
                t.getAsJsonObject().getAsJsonObject("Definition").addProperty("Type", "Text");
            }
        }
        MissionBaseActivity base = openMission(Device.LEAD, Device.LEAD_PASSWORD, 5011);
        task(base, 1501110).getView().findViewById(R.id.taskIdIcon).performClick();
        slide();
        Device.await("mission completed", () -> "Completed".equals(mission(5011).get("Status").getAsString()));
    }

    /**
     * The lead completes a blanket mission from the roster; the company asks the second
     * blanket question without a number range, so the mission completes after the first answer.
     */
    @Test
    public void leadCompletesBlanketMissionWithoutRangeQuestion() {
        synchronized (Device.server().state()) {
            Device.server().state().list("missions", "answerTypes").add(Api.obj("Id", 2, "Definition", Api.obj("Type", "FreeText")));
            Api.byId(Device.server().state().list("missions", "questions"), 91).addProperty("AnswerTypeId", 2);
        }
        MissionBaseActivity base = openMission(Device.LEAD, Device.LEAD_PASSWORD, 5011);
        base.findViewById(R.id.missionRosterButton).performClick();
        Device.await("roster", () -> base.findViewById(R.id.completeMissionButton) != null);
        base.findViewById(R.id.completeMissionButton).performClick();
        // items reported at the airport are still to be recovered: completed all the same
        answer(AlertDialog.BUTTON_NEGATIVE);
        slide();
        pickNumber("How many blankets were damaged?", 2);
        Device.await("mission completed", () -> "Completed".equals(mission(5011).get("Status").getAsString()));
        String answers = mission(5011).getAsJsonObject("CompleteForm").get("QuestionAnswers").toString();
        assertTrue(answers, answers.contains("Q#DBR") && answers.contains("\"2\""));
    }

    /**
     * The lead pauses the mission and resumes it from the roster, the alerts it schedules
     * go off as spoken and vibrating notifications, and the lead completes it.
     */
    @Test
    public void leadPausesResumesAndCompletes() {
        MissionBaseActivity base = openMission(Device.LEAD, Device.LEAD_PASSWORD, 5004);
        Context app = base.getApplicationContext();
        Device.await("roster", () -> base.findViewById(R.id.pauseButton) != null);
        base.findViewById(R.id.pauseButton).performClick();
        slide();
        Device.await("paused on the server", () -> "Paused".equals(mission(5004).get("Status").getAsString()));
        Device.await("paused notice", () -> app.getString(R.string.notification_mission_paused_title).equals(notice(app)));
        View resume = base.findViewById(R.id.missionResumeButton);
        Device.await("resume offered", resume::isShown);
        resume.performClick();
        Device.await("resumed on the server", () -> "Started".equals(mission(5004).get("Status").getAsString()));
        assertEquals(2, mission(5004).getAsJsonArray("Pauses").size());

        PendingIntent warning = alarm(app, GlobalMissionService.MissionAlertType.InitialWarning15);
        try {
            warning.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        Device.await("15-minute warning", () -> app.getString(R.string.notification_time_warning_title).equals(notice(app)));
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(42);
        assertTrue((shown.defaults & Notification.DEFAULT_VIBRATE) != 0 || shown.vibrate != null);

        base.findViewById(R.id.completeMissionButton).performClick();
        // an item reported in the mission is still to be recovered: completed all the same
        assertEquals(base.getString(R.string.complete_mission_not_all_recovered),
                String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage()));
        answer(AlertDialog.BUTTON_NEGATIVE);
        slide();
        Device.await("completed on the server", () -> "Completed".equals(mission(5004).get("Status").getAsString()));
        Device.await("alerts released", () -> alarm(app, GlobalMissionService.MissionAlertType.MissionEnd) == null);
    }

    /**
     * Offline: the pause made without a network waits in the offline queue, the screen
     * shows the mission paused all the same; back online, the resume sends both, in order.
     */
    @Test
    public void leadPausesOfflineAndResumesOnline() {
        MissionBaseActivity base = openMission(Device.LEAD, Device.LEAD_PASSWORD, 5004);
        Device.await("roster", () -> base.findViewById(R.id.pauseButton) != null);
        network(false);
        try {
            base.findViewById(R.id.pauseButton).performClick();
            slide();
            View resume = base.findViewById(R.id.missionResumeButton);
            Device.await("resume offered", resume::isShown);
            Device.await("pause queued", () -> !queued().isEmpty());
            Device.settle();
            assertEquals("Started", mission(5004).get("Status").getAsString());
            assertEquals(0, mission(5004).getAsJsonArray("Pauses").size());
        } finally {
            network(true);
        }
        // the app's connection check (RetryConnectionService) finds the server again
        Device.await("back online", () -> OfflineManager.getInstance().isOnline());
        base.findViewById(R.id.missionResumeButton).performClick();
        Device.await("both sent", () -> mission(5004).getAsJsonArray("Pauses").size() == 2);
        assertEquals("Started", mission(5004).get("Status").getAsString());
        assertEquals(41, mission(5004).getAsJsonArray("Pauses").get(0).getAsJsonObject().get("Status").getAsInt());
        Device.await("queue drained", () -> queued().isEmpty());
    }

    /** The lead's roster (the tasks in progress), refreshed every 20 seconds, and an agent's tasks opened from it. */
    @Test
    public void leadRosterAndAgentTasks() {
        MissionBaseActivity base = openMission(Device.LEAD, Device.LEAD_PASSWORD, 5003);
        ListView roster = base.findViewById(R.id.taskListView);
        // the agent finished their first task: they are on the next one from its end
        Device.await("agent listed", () -> texts(roster).contains("Ana Morales"));
        boolean onNext = false;
        for (int i = 0; i < roster.getAdapter().getCount(); i++) {
            TeamMemberTask t = (TeamMemberTask) roster.getAdapter().getItem(i);
            onNext |= t.getTask().getId() == 1500321 && "Started".equals(t.getTask().getStatus());
        }
        assertTrue("the agent's second task in progress", onNext);
        int asked = rosterCalls();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Device.await("roster asked again", () -> rosterCalls() > asked);
        int row = -1;
        for (int i = 0; i < roster.getAdapter().getCount(); i++) {
            if (texts(roster.getAdapter().getView(i, null, roster)).contains("Ana Morales")) row = i;
        }
        WorkJobsTest.click(roster, row);
        Device.await("agent's tasks", () -> texts(base.getWindow().getDecorView()).contains("Carpet"));
    }

    /** An agent leaves a mission from its header. */
    @Test
    public void agentLeavesMission() {
        MissionBaseActivity base = openMission(Device.AGENT, Device.AGENT_PASSWORD, 5002);
        base.findViewById(R.id.secondaryMissionButton).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        Device.await("left on the server", () -> WorkJobsTest.member(5002, 101).get("MembershipStatus").getAsInt() == 2);
        Device.await("told", () -> toasted(base.getString(R.string.left_mission_success)));
    }

    /** The mission's notes: read, one sent, marked read. */
    @Test
    public void notesReadAndSent() {
        MissionBaseActivity base = openMission(Device.AGENT, Device.AGENT_PASSWORD, 5003);
        base.findViewById(R.id.missionNotesButton).performClick();
        Device.await("notes shown", () -> texts(base.getWindow().getDecorView()).contains("Row 2 needs extra cleaning"));
        View notes = null;
        for (Fragment f : base.getSupportFragmentManager().getFragments()) if (f instanceof MissionNotesFragment) notes = f.getView();
        ((EditText) notes.findViewById(R.id.noteInput)).setText("Galley done, starting the carpet");
        notes.findViewById(R.id.sendNoteButton).performClick();
        Device.await("note on the server", () -> Device.server().state().list("missions", "notes").toString().contains("Galley done"));
        Device.await("marked read", () -> mission(5003).has("NotesRead") && mission(5003).getAsJsonObject("NotesRead").has("101"));
    }

    private static int rosterCalls() {
        int n = 0;
        for (State.Received r : WorkJobsTest.requests()) {
            if (r.path().startsWith("/MissionService/teammission/roster/") && r.query().contains("teammissionid=5003")) n++;
        }
        return n;
    }

    /** An agent reports a found item: its seat, its type and a description. */
    @Test
    public void agentReportsFoundItem() {
        MissionBaseActivity base = openMission(Device.AGENT, Device.AGENT_PASSWORD, 5001);
        tapFoundItemClass(base, 72);
        Device.await("item form", () -> base.findViewById(R.id.rowSelector) != null);
        WorkJobsTest.pick(base, R.id.rowSelector, "2");
        WorkJobsTest.pick(base, R.id.seatSelector, "C");
        WorkJobsTest.pick(base, R.id.itemTypeSelector, "Tray table");
        ((EditText) base.findViewById(R.id.missionOtherItemDescription)).setText("Latch broken");
        base.findViewById(R.id.missionOtherEnter).performClick();
        JsonObject item = reportedItem("Latch broken");
        assertEquals(5001, item.get("TeamMissionId").getAsInt());
        assertEquals(83, item.get("ItemType").getAsInt());
        assertTrue(item.get("PropertyValues").toString().contains("\"44\""));
    }

    /** An agent scans a boarding pass left on board: the pass fills the form, and the scan reaches the server with the item and its photo. */
    @Test
    public void agentReportsScannedBoardingPass() throws Exception {
        AcceptPhoto accept = scanBoardingPassWithPhoto();
        AuditJobsTest.takePhoto(accept);
        accept.findViewById(R.id.acceptButton).performClick();
        assertEquals(BOARDING_PASS, Api.str(reportedItem("ABC123"), "ScannedData"));
    }

    /**
     * The photo of a scanned boarding pass is retaken after the screen went off and on, and
     * sent after the phone was turned: the scan reaches the server with the item.
     */
    @Test
    public void agentRetakesBoardingPassPhotoAndTurnsPhone() throws Exception {
        AcceptPhoto accept = scanBoardingPassWithPhoto();
        AuditJobsTest.takePhoto(accept);
        // the screen goes off and on again
        Device.leaveAndComeBack(accept);
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        accept.findViewById(R.id.rejectButton).performClick();
        AuditJobsTest.takePhoto(accept);
        // the phone is turned: Android makes the screen again from its saved state
        Bundle state = new Bundle();
        android.callActivityOnSaveInstanceState(accept, state);
        android.callActivityOnPause(accept);
        android.callActivityOnStop(accept);
        android.callActivityOnDestroy(accept);
        AcceptPhoto turned = Robolectric.buildActivity(AcceptPhoto.class, accept.getIntent()).setup(state).get();
        turned.findViewById(R.id.acceptButton).performClick();
        assertEquals(BOARDING_PASS, Api.str(reportedItem("ABC123"), "ScannedData"));
    }

    private static final String BOARDING_PASS = "M1DOE/JANE            EABC123 JFKLAXXH 0120 123Y002C0045 100";

    /** The agent scans a boarding pass left on board (the company asks for a photo of it too); the pass fills the form, which opens the photo screen. */
    private static AcceptPhoto scanBoardingPassWithPhoto() {
        synchronized (Device.server().state()) {
            for (JsonElement c : Device.server().state().list("missions", "otherClasses")) {
                if (c.getAsJsonObject().get("id").getAsInt() == 75) c.getAsJsonObject().getAsJsonArray("properties").add(Api.obj("id", 15,
                        "name", "photoUrl", "rank", 5, "enabled", true, "required", false, "editable", true, "viewable", true));
            }
        }
        MissionBaseActivity base = openMission(Device.AGENT, Device.AGENT_PASSWORD, 5001);
        tapFoundItemClass(base, 75);
        Intent scan = shadowOf(base).getNextStartedActivityForResult().intent;
        BarcodeActivity scanner = Device.launch(scan);
        scanner.result(new Result(BOARDING_PASS, null, null, BarcodeFormat.PDF_417));
        shadowOf(base).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        Device.await("the pass read", () -> base.findViewById(R.id.mission_other_first_name) != null
                && "JANE".equals(((EditText) base.findViewById(R.id.mission_other_first_name)).getText().toString()));
        base.findViewById(R.id.missionOtherEnter).performClick();
        return next(AcceptPhoto.class);
    }

    /** The lead is alerted to an item an agent reported, opens it from the alert and recovers it. */
    @Test
    public void leadRecoversReportedItem() {
        MissionBaseActivity base = openMissionAlerted(Device.LEAD, Device.LEAD_PASSWORD, 5003);
        Device.await("alert", () -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()
                && String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage()).contains("Ana Morales"));
        answer(AlertDialog.BUTTON_POSITIVE);
        // the list of the item's class is drawn and, a moment later, the item opened
        Device.await("items listed", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        });
        MissionOtherRecoveryActivity recovery = next(MissionOtherRecoveryActivity.class);
        Device.settle();
        MissionOtherItem alerted = recovery.getIntent().getParcelableExtra("extraMissionItem");
        JsonObject item;
        String text;
        synchronized (Device.server().state()) {
            item = Api.byId(Device.server().state().list("missions", "otherItems"), alerted.id);
            text = item.get("PropertyValues").toString();
        }
        assertTrue(text, text.contains(texts(recovery.findViewById(R.id.recoveryItemDescription)).trim()));
        recovery.findViewById(R.id.recoveryRecoverButton).performClick();
        Device.await("recovered on the server", () -> item.get("IsRecovered").getAsBoolean());
    }

    /** A mission set at another location than its flight's schedule, with none named, still lists its reported items. */
    @Test
    public void leadListsReportedItemsOfAMissionWithoutALocation() {
        JsonElement gate = mission(5003).get("GateId");
        mission(5003).addProperty("OtherLocation", true);
        mission(5003).add("GateId", JsonNull.INSTANCE);
        try {
            openMissionAlerted(Device.LEAD, Device.LEAD_PASSWORD, 5003);
            Device.await("alert", () -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
            answer(AlertDialog.BUTTON_POSITIVE);
            Device.await("items listed", () -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            });
        } finally {
            mission(5003).remove("OtherLocation");
            mission(5003).add("GateId", gate);
        }
    }

    /** A found-item class built in the app (not from the server's JSON) is written to JSON and read back whole. */
    @Test
    public void foundItemClassReadsBackFromItsJson() throws Exception {
        MissionOtherClass built = new MissionOtherClass("other/71.png", "Items left on board", 71, "Lost and found", "MOC#1", 1, false, false, false,
                new ArrayList<>(Arrays.asList(new ItemTypes(81, "Phone", 1, 5))),
                new ArrayList<>(Arrays.asList(new OtherItemPropertyConfiguration(true, true, 2, "freeText", 2, false, true))));
        MissionOtherClass read = new MissionOtherClass(new JSONObject(built.toJson().toString()));
        assertEquals(71, read.getId());
        assertEquals("Phone", read.getItemTypeById(81).getName());
        assertTrue(read.hasPropertyEnabled("freeText"));
    }

    /** A flight passed to another screen or service (through a Parcel) keeps its food code. */
    @Test
    public void flightKeepsItsFoodCodeThroughAParcel() {
        Flight flight = new Flight();
        flight.setExtendedProperties(new ArrayList<>(Arrays.asList(new ExtendedProperties(ExtendedProperties.FOOD_CODE, "VGML"))));
        Parcel parcel = Parcel.obtain();
        flight.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("VGML", Flight.CREATOR.createFromParcel(parcel).getExtendedPropertyValue(ExtendedProperties.FOOD_CODE));
        parcel.recycle();
    }

    /** An agent's scorecard of the mission: the tasks done, with the XP they earned. */
    @Test
    public void agentScorecard() {
        MissionBaseActivity base = openMission(Device.AGENT, Device.AGENT_PASSWORD, 5003);
        base.findViewById(R.id.missionScoreButton).performClick();
        Device.await("scorecard", () -> texts(base.getWindow().getDecorView()).contains("Ana Morales")
                && texts(base.getWindow().getDecorView()).contains("CARPET\n10 XP"));
        assertTrue(WorkJobsTest.received("GET", "/MissionService/scoreboardhistory/", "userid=101&teamMissionId=5003"));
    }

    /** The lead's scorecard of the mission, beside the pause and complete controls. */
    @Test
    public void leadScorecard() {
        MissionBaseActivity base = openMission(Device.LEAD, Device.LEAD_PASSWORD, 5003);
        base.findViewById(R.id.missionScoreButton).performClick();
        Device.await("scorecard", () -> texts(base.getWindow().getDecorView()).contains("Ben Carter")
                && texts(base.getWindow().getDecorView()).contains("SEAT POCKETS\n10 XP"));
        assertTrue(base.findViewById(R.id.completeMissionButton).isShown());
        assertTrue(WorkJobsTest.received("GET", "/MissionService/scoreboardhistory/", "userid=102&teamMissionId=5003"));
    }

    /** Opens the mission's found items and taps the class. */
    private static void tapFoundItemClass(MissionBaseActivity base, int classId) {
        base.findViewById(R.id.missionOtherButton).performClick();
        Device.await("found-item classes", () -> base.findViewById(R.id.mission_other_items) != null
                && ((ViewGroup) base.findViewById(R.id.mission_other_items)).getChildCount() > 0);
        ViewGroup classes = base.findViewById(R.id.mission_other_items);
        for (int i = 0; i < classes.getChildCount(); i++) {
            if (Integer.valueOf(classId).equals(classes.getChildAt(i).getTag())) classes.getChildAt(i).performClick();
        }
    }

    /** The found item on the server whose data holds the text, once it is there. */
    private static JsonObject reportedItem(String text) {
        JsonObject[] item = {null};
        Device.await("item on the server", () -> {
            synchronized (Device.server().state()) {
                for (JsonElement e : Device.server().state().list("missions", "otherItems")) {
                    if (e.toString().contains(text)) item[0] = e.getAsJsonObject();
                }
            }
            return item[0] != null;
        });
        return item[0];
    }

    /** The title of the mission notification (id 42) shown now. */
    static String notice(Context app) {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(42);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** Whether the alarm that runs the beacon scans is set. */
    private static boolean beaconScans() {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && i.getComponent().getClassName().equals(BeaconBackgroundService.class.getName())) return true;
        }
        return false;
    }

    /** The alarm of a mission alert, or null. */
    static PendingIntent alarm(Context app, GlobalMissionService.MissionAlertType type) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getIntExtra(WakeServiceController.EXTRA_OPERATION_ORDINAL, -1) == WakeServiceController.Operation.AudioAlert.ordinal()
                    && i.getIntExtra(WakeServiceController.EXTRA_OPERATION_UNIQUE_CODE, -1) == type.ordinal()) return a.operation;
        }
        return null;
    }

    /** Presses a button of the dialog on screen. */
    public static void answer(int button) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(button).performClick();
        Device.settle();
    }

    /** Sets the number picker of the question on screen and confirms it. */
    static void pickNumber(String question, int value) {
        Device.await("question " + question, () -> ShadowAlertDialog.getLatestDialog() != null
                && question.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage())));
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((NumberPicker) shadowOf(d).getView()).setValue(value);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Signs in, opens the Work tab and a mission from the list; its screen once shown, with the
     * lead's alert of found items reported at the airport, if any, closed.
     */
    static MissionBaseActivity openMission(String email, String password, int id) {
        MissionBaseActivity base = openMissionAlerted(email, password, id);
        closeDialogs();
        return base;
    }

    static MissionBaseActivity openMissionAlerted(String email, String password, int id) {
        WorkActivity work = openWork(email, password);
        shown(work, Fragment.class); // a lead's list shows once the team is loaded
        tapMission(work.findViewById(R.id.missionListView), id);
        MissionBaseActivity base = next(MissionBaseActivity.class);
        // a lead's mission loads the found items reported at the airport once it opens, and alerts of new ones
        if (Device.LEAD.equals(email)) Device.await("the found items at the airport loaded",
                () -> PreferencesHelper.getLastUnrecoveredItemsRefresh(base).isAfter(DateTime.now().minusHours(1)));
        Device.settle();
        return base;
    }

    /** The page of a task (by the user's task id) on the mission's home screen. */
    static TaskFragment task(MissionBaseActivity base, int taskId) {
        TaskFragment[] found = {null};
        Device.await("task " + taskId + " shown", () -> {
            for (Fragment f : base.getSupportFragmentManager().getFragments()) {
                if (!(f instanceof MissionHomeFragment)) continue;
                for (Fragment page : f.getChildFragmentManager().getFragments()) {
                    if (page instanceof TaskFragment && page.getArguments().getInt("userTask") == taskId) found[0] = (TaskFragment) page;
                }
            }
            return found[0] != null && found[0].getView() != null;
        });
        return found[0];
    }

    /** Slides the handle of the slide-to-unlock dialog on screen all the way, as a finger would. */
    static void slide() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            SlideToUnlockView slider = shown.get(i).isShowing() ? shown.get(i).findViewById(R.id.sliderUnlocker) : null;
            if (slider != null) {
                slider.doScroll(-10000, 0);
                return;
            }
        }
        throw new AssertionError("no slider on screen");
    }

    /** The Wi-Fi drops or comes back, and Android tells the app. */
    private static void network(boolean up) {
        Device.setNetwork(up);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.settle();
    }

    /** The events waiting in the offline queue. */
    private static List<OfflineEvent> queued() {
        try {
            return EventQueue.getInstance().elements();
        } catch (SqlRequestException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a toast with this text was shown. */
    static boolean toasted(String text) {
        try {
            Field shown = ShadowToast.class.getDeclaredField("text");
            shown.setAccessible(true);
            for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
                if (String.valueOf(shown.get(shadowOf(t))).contains(text)) return true;
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
