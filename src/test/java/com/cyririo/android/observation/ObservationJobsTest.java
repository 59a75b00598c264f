package com.cyririo.android.observation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyririo.android.Device;
import com.cyririo.android.R;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.observation.dataaccess.ObservationServer;
import com.cyririo.android.observation.view.ObservationActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.State;

/**
 * The observer's jobs, each from the app's start against the stand-in server: the
 * observation list, a new observation, opening one, answering the form, finishing and submitting
 * (also offline), and the background work that sign-in starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h3000dp") // a tall screen lays out the whole form at once
public class ObservationJobsTest {

    @Test
    public void listsMineOrOthersAndDeletesMineByLongPress() {
        JsonObject extra = JsonParser.parseString("{\"id\": 9900, \"formVersionId\": 502, \"formName\": \"Lavatory check\","
                + " \"observer\": 104, \"startDate\": \"2026-12-03T09:00:00.000+0000\", \"updatedAt\": \"2026-12-03T09:00:00.000+0000\","
                + " \"tags\": {\"projectIds\": [\"1\"], \"locationIds\": [\"2\"]},"
                + " \"currentMissionStatus\": {\"status\": \"STARTED\"}, \"answers\": []}").getAsJsonObject();
        synchronized (server()) {
            server().list("observation", "missions").add(extra);
        }
        WorkActivity work = work();
        assertShows(work, "Lavatory check | LAX | Dan Evans | In Progress | Thu, Dec 3, '26");
        assertShows(work, "Cabin readiness | LAX | Dan Evans | Completed | Tue, Dec 1, '26");

        work.findViewById(R.id.otherObservation).performClick();
        Device.await("the others' observations", () -> text(work).contains("Chloe Diaz"));
        assertShows(work, "Cabin readiness | JFK | Chloe Diaz | In Progress | Wed, Dec 2, '26");
        assertFalse(text(work).contains("Dan Evans"));
        assertFalse("no delete right on another's observation", listRow(work, "Chloe Diaz").performLongClick());

        work.findViewById(R.id.myObservation).performClick();
        Device.await("my observations", () -> text(work).contains("Thu, Dec 3, '26"));
        assertTrue(listRow(work, "Thu, Dec 3, '26").performLongClick());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.await("the row removed", () -> !text(work).contains("Thu, Dec 3, '26"));
        assertTrue(received("DELETE", "/api/v1/missions/9900"));
        for (JsonElement e : missions()) assertNotEquals(9900, e.getAsJsonObject().get("id").getAsInt());
    }

    /** An observation at an airport neither the device nor Firebase knows is listed all the same. */
    @Test
    public void listsAnObservationAtAnAirportFirebaseLacks() {
        JsonObject extra = JsonParser.parseString("{\"id\": 9901, \"formVersionId\": 502, \"formName\": \"Ramp walk\","
                + " \"observer\": 104, \"startDate\": \"2026-12-04T09:00:00.000+0000\", \"updatedAt\": \"2026-12-04T09:00:00.000+0000\","
                + " \"tags\": {\"projectIds\": [\"1\"], \"locationIds\": [\"7\"]},"
                + " \"currentMissionStatus\": {\"status\": \"STARTED\"}, \"answers\": []}").getAsJsonObject();
        synchronized (server()) {
            server().list("observation", "missions").add(extra);
        }
        try {
            WorkActivity work = work();
            Device.await("the airport asked of Firebase", () -> received("GET", "/firebase/airports/7.json"));
            Device.settle();
            assertShows(work, "Ramp walk");
        } finally {
            synchronized (server()) {
                server().list("observation", "missions").remove(extra);
            }
        }
    }

    @Test
    public void newObservationFromTheDownloadedForms() {
        WorkActivity work = work();
        assertTrue("sign-in downloads the forms", received("GET", "/api/v1/forms") && received("GET", "/api/v1/form_versions/501"));
        ObservationActivity obs = begin(work);
        assertShows(obs, "New Observation | " + today() + " | LAX | Airline | Observation Type");
        assertFalse(obs.findViewById(R.id.btn_start_obv).isEnabled());
        // Airline 9, named by a form but unknown to the device, is not offered.
        assertArrayEquals(new String[] {"Harbor Air", "Summit Airlines"}, pick(obs, R.id.projectSelector, "Harbor Air"));
        // The forms for Harbor Air at LAX, by rank.
        assertArrayEquals(new String[] {"Lavatory check", "Cabin readiness"}, pick(obs, R.id.formSelector, "Cabin readiness"));
        obs.findViewById(R.id.btn_start_obv).performClick();
        Device.settle();
        // Harbor Air's questions only (the galley question is for Summit Airlines).
        assertShows(obs, "1. | Seats clean? | Every row | Yes | No");
        assertShows(obs, "TIMING | —— | 3. | Date of turn | 4. | Doors closed at | 5. | Notes | Save | FINISH");
        assertFalse(text(obs).contains("Galley"));
    }

    @Test
    public void opensAnExistingObservation() {
        WorkActivity work = work();
        listRow(work, "Cabin readiness | LAX | Dan Evans | Completed").performClick();
        ObservationActivity obs = Device.next(work);
        Device.await("the observation's answers", () -> text(obs).contains("Edit Observation"));
        assertTrue(received("GET", "/api/v1/missions/9001/answers"));
        View seats = formRow(obs, "Seats clean?");
        assertEquals("the failing answer shows red", obs.getResources().getColor(R.color.red_error),
                ((TextView) seats.findViewById(R.id.txt_Question_Title)).getCurrentTextColor());
        assertEquals("Row 12 sticky", ((TextView) seats.findViewById(R.id.etxt_obv_comment)).getText().toString());
        assertEquals(1, ((android.support.v7.widget.RecyclerView) seats.findViewById(R.id.obvPhotoListView)).getAdapter().getItemCount());
        // A submitted observation can only be submitted again.
        assertEquals("SUBMIT", ((TextView) obs.findViewById(R.id.btn_obv_finish)).getText().toString());
        assertEquals(View.GONE, obs.findViewById(R.id.btn_obv_save).getVisibility());
    }

    /** The answers that arrive after the user has left the app are there when they come back. */
    @Test
    public void opensAnObservationWhoseAnswersArriveAfterTheUserLeft() {
        WorkActivity work = work();
        ActivityController<ObservationActivity> obs;
        synchronized (server()) { // the server answers once the user has left
            listRow(work, "Cabin readiness | LAX | Dan Evans | Completed").performClick();
            obs = Robolectric.buildActivity(ObservationActivity.class, shadowOf(work).getNextStartedActivity()).setup();
            obs.pause().stop();
        }
        Device.await("the observation's answers", () -> received("GET", "/api/v1/missions/9001/answers"));
        Device.settle();
        obs.start().resume();
        Device.settle();
        assertShows(obs.get(), "Edit Observation");
    }

    @Test
    public void answersTheFormAndSavesIt() throws IOException {
        int before = missions().size();
        WorkActivity work = work();
        ObservationActivity obs = startForm(work, "Harbor Air", "Cabin readiness");
        withText(formRow(obs, "Seats clean?"), "No").performClick();
        Device.settle();
        ((TextView) obs.findViewById(R.id.flightSelector).findViewById(R.id.observationOtherSelectorEditLabel)).setText("XH12");
        View seats = formRow(obs, "Seats clean?");
        ((TextView) seats.findViewById(R.id.etxt_obv_comment)).setText("Row 3 crumbs");
        ((TextView) seats.findViewById(R.id.etxt_tag_text)).setText("XH77");
        byte[] photo = takePhoto(obs, seats.findViewById(R.id.btn_add_picture));
        Device.await("the photo uploaded", () -> received("POST", "/api/v1/photos"));
        withText(formRow(obs, "Items left behind"), "Trash").performClick();
        Device.settle();
        withText(formRow(obs, "Items left behind"), "Blanket").performClick();
        Device.settle();
        formRow(obs, "Date of turn").findViewById(R.id.dateAnswerTxt).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 11, 24);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        formRow(obs, "Doors closed at").findViewById(R.id.timeAnswerTxt).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((TextView) formRow(obs, "Notes").findViewById(R.id.answerText)).setText("All good");
        Device.settle();
        assertShows(obs, "Date of turn | 2026-12-24 | 4. | Doors closed at | 07:05");

        obs.findViewById(R.id.btn_obv_save).performClick();
        Device.await("the observation saved", () -> missions().size() > before);
        JsonObject saved = missions().get(missions().size() - 1).getAsJsonObject();
        assertEquals("STARTED", saved.getAsJsonObject("currentMissionStatus").get("status").getAsString());
        assertEquals("[\"1\"]", saved.getAsJsonObject("tags").get("projectIds").toString());
        assertEquals("[\"XH12\"]", saved.getAsJsonObject("tags").get("flightNumbers").toString());
        JsonObject seatsAnswer = answer(saved, "cab#seats");
        assertEquals("[\"no\"]", seatsAnswer.get("choices").toString());
        assertEquals("[\"XH77\"]", seatsAnswer.getAsJsonObject("tags").get("flightNumbers").toString());
        assertEquals("Row 3 crumbs", seatsAnswer.getAsJsonArray("answerComments").get(0).getAsJsonObject().get("comment").getAsString());
        String key = seatsAnswer.getAsJsonArray("photos").get(0).getAsJsonObject().get("key").getAsString();
        assertArrayEquals(photo, server().images.get(key));
        assertEquals(2, answer(saved, "cab#items").getAsJsonArray("choices").size());
        assertEquals("[\"2026-12-24\"]", answer(saved, "tim#date").get("choices").toString());
        assertEquals("[\"07:05\"]", answer(saved, "tim#time").get("choices").toString());
        assertEquals("[\"All good\"]", answer(saved, "tim#notes").get("choices").toString());
    }

    /** A form's default choice is offered first, and the user's own pick is what is saved. */
    @Test
    public void theUsersPickReplacesTheDefaultChoice() {
        int before = missions().size();
        JsonObject yes;
        synchronized (server()) {
            yes = find(server().list("observation", "formVersions"), 502).getAsJsonObject("formDetail")
                    .getAsJsonObject("answerConfigurations").getAsJsonObject("yesno").getAsJsonObject("definition")
                    .getAsJsonArray("choices").get(0).getAsJsonObject();
            yes.addProperty("isDefault", true);
        }
        try {
            WorkActivity work = work();
            ObservationActivity obs = startForm(work, "Harbor Air", "Lavatory check");
            withText(formRow(obs, "Soap refilled?"), "No").performClick();
            Device.settle();
            obs.findViewById(R.id.btn_obv_save).performClick();
            Device.await("the observation saved", () -> missions().size() > before);
        } finally {
            synchronized (server()) {
                yes.remove("isDefault");
            }
        }
        assertEquals("[\"no\"]", answer(missions().get(missions().size() - 1).getAsJsonObject(), "lav#soap").get("choices").toString());
    }

    @Test
    public void finishesAndSubmitsOfflineThenSendsWhenTheConnectionReturns() {
        int before = missions().size();
        WorkActivity work = work();
        ObservationActivity obs = startForm(work, "Harbor Air", "Lavatory check");
        withText(formRow(obs, "Soap refilled?"), "Yes").performClick();
        Device.settle();
        obs.findViewById(R.id.btn_obv_finish).performClick();
        Device.settle();
        ((TextView) obs.findViewById(R.id.obvMissionCommentList).findViewById(R.id.etxt_obv_comment)).setText("Crew helpful");
        online(false);
        obs.findViewById(R.id.btn_obv_submit).performClick();
        // Kept on the device and back to the observations.
        awaitStarted(obs, WorkActivity.class);
        assertEquals(1, ObservationServer.getInstance().getMissionsToSync().size());
        assertFalse(received("POST", "/api/v1/missions"));

        online(true);
        Device.await("the observation sent", () -> missions().size() > before);
        JsonObject sent = missions().get(missions().size() - 1).getAsJsonObject();
        assertEquals("SUBMITTED", sent.getAsJsonObject("currentMissionStatus").get("status").getAsString());
        assertEquals("[\"yes\"]", answer(sent, "lav#soap").get("choices").toString());
        assertEquals("Crew helpful", sent.getAsJsonArray("missionComments").get(0).getAsJsonObject().get("comment").getAsString());
        assertTrue(sent.has("endDate"));
        Device.await("the queue emptied", () -> ObservationServer.getInstance().getMissionsToSync().isEmpty());
    }

    /** A recipient the user takes out of the share box before submitting is no longer shared with. */
    @Test
    public void aRecipientTakenOutBeforeSubmittingIsNotSharedWith() {
        JsonObject extra = JsonParser.parseString("{\"id\": 9901, \"formVersionId\": 502, \"formName\": \"Lavatory check\","
                + " \"observer\": 104, \"startDate\": \"2026-12-04T09:00:00.000+0000\", \"updatedAt\": \"2026-12-04T09:00:00.000+0000\","
                + " \"tags\": {\"projectIds\": [\"1\"], \"locationIds\": [\"2\"], \"emailRecipients\": [\"ops@harbor.example\"]},"
                + " \"currentMissionStatus\": {\"status\": \"STARTED\"}, \"answers\": []}").getAsJsonObject();
        synchronized (server()) {
            server().list("observation", "missions").add(extra);
        }
        try {
            WorkActivity work = work();
            listRow(work, "Fri, Dec 4, '26").performClick();
            ObservationActivity obs = Device.next(work);
            Device.await("the observation's answers", () -> text(obs).contains("Soap refilled?"));
            withText(formRow(obs, "Soap refilled?"), "Yes").performClick();
            Device.settle();
            obs.findViewById(R.id.btn_obv_finish).performClick();
            Device.settle();
            TextView share = obs.findViewById(R.id.emailListEditBox);
            assertEquals("ops@harbor.example, ", share.getText().toString());
            share.setText("");
            obs.findViewById(R.id.btn_obv_submit).performClick();
            Device.await("the observation submitted", () -> received("PUT", "/api/v1/missions/9901"));
            Device.settle();
            synchronized (server()) {
                assertEquals("[]", extra.getAsJsonObject("tags").get("emailRecipients").toString());
            }
        } finally {
            synchronized (server()) {
                server().list("observation", "missions").remove(extra);
            }
        }
    }

    /** A refused observation stays on the device; after a restart the recurring sync sends it. */
    @Test
    public void recurringSyncFromTheAppStartSendsWhatARestartLeftUnsent() {
        int before = missions().size();
        WorkActivity work = work();
        ObservationActivity obs = startForm(work, "Harbor Air", "Lavatory check");
        withText(formRow(obs, "Soap refilled?"), "No").performClick();
        Device.settle();
        JsonObject version = unpublish(502);
        try {
            obs.findViewById(R.id.btn_obv_save).performClick();
            Device.await("the refusal", () -> received("POST", "/api/v1/missions"));
            Device.settle();
        } finally {
            synchronized (server()) {
                server().list("observation", "formVersions").add(version);
            }
        }
        assertEquals(before, missions().size());
        // The app's process ends (its memory goes, its database stays) and the app starts again.
        ObservationServer.getInstance().getMissionsToSync().clear();
        Device.setUp();
        Device.next(Device.start());
        Device.await("the stored observation sent", () -> missions().size() > before);
        assertEquals("[\"no\"]", answer(missions().get(missions().size() - 1).getAsJsonObject(), "lav#soap").get("choices").toString());
    }

    /** A sync whose send the server refuses ends, so the next one sends the observation. */
    @Test
    public void aRefusedSendIsSentByTheNextSync() {
        int before = missions().size();
        WorkActivity work = work();
        ObservationActivity obs = startForm(work, "Harbor Air", "Lavatory check");
        withText(formRow(obs, "Soap refilled?"), "Yes").performClick();
        Device.settle();
        online(false);
        obs.findViewById(R.id.btn_obv_save).performClick();
        Device.await("queued", () -> ObservationServer.getInstance().getMissionsToSync().size() == 1);
        JsonObject version = unpublish(502);
        try {
            online(true);
            Device.await("the refusal", () -> received("POST", "/api/v1/missions"));
            Device.settle();
        } finally {
            synchronized (server()) {
                server().list("observation", "formVersions").add(version);
            }
        }
        online(false);
        online(true);
        Device.await("the observation sent", () -> missions().size() > before);
        Device.await("the queue emptied", () -> ObservationServer.getInstance().getMissionsToSync().isEmpty());
    }

    /** An observation not yet sent is listed after the server's and opens from its row. */
    @Test
    public void anUnsentObservationOpensFromTheList() {
        WorkActivity work = work();
        ObservationActivity obs = begin(work);
        obs.findViewById(R.id.dateSelector).findViewById(R.id.observationOtherSelectorLabel).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2026, 10, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        pick(obs, R.id.projectSelector, "Harbor Air");
        pick(obs, R.id.formSelector, "Lavatory check");
        obs.findViewById(R.id.btn_start_obv).performClick();
        Device.settle();
        withText(formRow(obs, "Soap refilled?"), "No").performClick();
        Device.settle();
        online(false);
        obs.findViewById(R.id.btn_obv_save).performClick();
        Device.await("queued", () -> ObservationServer.getInstance().getMissionsToSync().size() == 1);
        work.findViewById(R.id.myObservation).performClick();
        awaitShows(work, "Lavatory check | LAX | Dan Evans | In Progress | Thu, Nov 5, '26");
        listRow(work, "Thu, Nov 5, '26").performClick();
        ObservationActivity reopened = Device.next(work);
        Device.settle();
        assertShows(reopened, "New Observation | Thu, Nov 5, '26 | LAX | Harbor Air | Lavatory check");
        assertEquals(obs.getResources().getColor(R.color.red_error),
                ((TextView) formRow(reopened, "Soap refilled?").findViewById(R.id.txt_Question_Title)).getCurrentTextColor());
        reopened.onBackPressed();
        online(true);
        Device.await("sent once online", () -> received("POST", "/api/v1/missions"));
    }

    /** A form version published after sign-in is fetched by the new-observation screen and offered. */
    @Test
    public void theNewObservationScreenFetchesFormsPublishedAfterSignIn() {
        JsonArray forms = server().list("observation", "forms");
        JsonArray published;
        synchronized (server()) {
            published = forms.deepCopy();
            while (forms.size() > 0) forms.remove(0);
        }
        try {
            WorkActivity work;
            try {
                work = work();
            } finally {
                synchronized (server()) {
                    forms.addAll(published);
                    JsonObject v2 = find(server().list("observation", "formVersions"), 502).deepCopy();
                    v2.addProperty("id", 503);
                    v2.addProperty("name", "Lavatory check v2");
                    server().list("observation", "formVersions").add(v2);
                    find(forms, 2).getAsJsonObject("publishedVersion").addProperty("id", 503);
                }
            }
            ObservationActivity obs = begin(work);
            Device.await("the new version", () -> received("GET", "/api/v1/form_versions/503"));
            Device.settle();
            assertArrayEquals(new String[] {"Lavatory check v2", "Cabin readiness"}, pick(obs, R.id.formSelector, "Lavatory check v2"));
        } finally {
            synchronized (server()) {
                find(forms, 2).getAsJsonObject("publishedVersion").addProperty("id", 502);
                server().list("observation", "formVersions").remove(find(server().list("observation", "formVersions"), 503));
            }
        }
    }

    /** The Firebase switch of observations hides the observer's job from the Work menu. */
    @Test
    public void theFirebaseSwitchHidesTheObservationJob() {
        JsonObject properties;
        synchronized (server()) {
            properties = server().area("firebase").getAsJsonObject("android").getAsJsonObject("global")
                    .getAsJsonObject("observationProperties");
            properties.addProperty("enableObservation", false);
        }
        try {
            WorkActivity work = work();
            assertEquals(0, ((ListView) work.findViewById(R.id.workMenuListView)).getAdapter().getCount());
        } finally {
            synchronized (server()) {
                properties.addProperty("enableObservation", true);
            }
        }
    }

    // The user's and the device's part

    /** Signs the observer in on a fresh install that is online, and opens the Work tab. */
    private static WorkActivity work() {
        ObservationServer.getInstance().resetFormsCache();
        server().received.clear();
        online(true);
        Activity home = Device.signIn(Device.OBSERVER, Device.OBSERVER_PASSWORD);
        Device.await("the observation switch read", () -> received("GET", "/firebase/android/global/observationProperties/enableObservation.json"));
        Device.settle();
        Device.awaitUserData();
        home.findViewById(R.id.work).performClick();
        WorkActivity work = Device.next(home);
        Device.await("my observations", () -> text(work).contains("Dan Evans"));
        return work;
    }

    private static ObservationActivity begin(WorkActivity work) {
        work.findViewById(R.id.createObservationButton).performClick();
        ObservationActivity obs = Device.next(work);
        Device.settle();
        return obs;
    }

    private static ObservationActivity startForm(WorkActivity work, String airline, String form) {
        ObservationActivity obs = begin(work);
        pick(obs, R.id.projectSelector, airline);
        pick(obs, R.id.formSelector, form);
        obs.findViewById(R.id.btn_start_obv).performClick();
        Device.settle();
        return obs;
    }

    /** Waits until the activity starts a screen of the given type (others it starts are let be). */
    private static void awaitStarted(Activity from, Class<? extends Activity> type) {
        Device.await(type.getSimpleName() + " started", () -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            return next != null && type.getName().equals(next.getComponent().getClassName());
        });
    }

    /** Taps a selector of the new-observation screen and picks an item; returns the items offered. */
    private static String[] pick(Activity a, int selector, String item) {
        a.findViewById(selector).findViewById(R.id.observationOtherSelectorLabel).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence c : shadowOf(dialog).getItems()) items.add(c.toString());
        shadowOf(dialog).clickOnItem(items.indexOf(item));
        return items.toArray(new String[0]);
    }

    /** The camera screen answers with a photo saved where the app asked. */
    private static byte[] takePhoto(Activity a, View cameraButton) throws IOException {
        cameraButton.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] bytes = ("photo " + out.getLastPathSegment()).getBytes();
        Files.write(Path.of(out.getPath()), bytes);
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, out));
        return bytes;
    }

    /** The device gains or loses its (LTE) network, and Android tells the app. */
    private static void online(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(!connected ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.settle();
    }

    /** The row of a question in the form. */
    private static View formRow(Activity a, String title) {
        ListView list = a.findViewById(R.id.formQAList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.txt_Question_Title);
            if (t != null && title.contentEquals(t.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no question " + title + " in " + text(list));
    }

    /** The row of the observation list whose text holds the given text. */
    private static View listRow(Activity a, String holding) {
        ListView list = a.findViewById(R.id.observationListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(holding)) return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + holding + " in " + text(list));
    }

    private static void awaitShows(Activity a, String s) {
        try {
            Device.await(s, () -> text(a).contains(s));
        } catch (AssertionError e) {
            assertShows(a, s);
        }
    }

    private static void assertShows(Activity a, String s) {
        assertTrue("\"" + s + "\" not in: " + text(a), text(a).contains(s));
    }

    private static View withText(View root, String s) {
        if (root instanceof TextView && s.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), s);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static String today() {
        return new SimpleDateFormat("EEE, MMM d, ''yy").format(new Date());
    }

    /** The visible texts, in order, joined by " | ". */
    private static String text(Activity a) {
        return text(a.getWindow().getDecorView());
    }

    private static String text(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.length() == 0 ? "" : sb.substring(3);
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) text.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    // The stand-in server's part

    private static State server() {
        return Device.server().state();
    }

    private static JsonArray missions() {
        synchronized (server()) {
            return server().list("observation", "missions").deepCopy();
        }
    }

    private static JsonObject answer(JsonObject mission, String questionId) {
        for (JsonElement e : mission.getAsJsonArray("answers")) {
            if (questionId.equals(e.getAsJsonObject().get("questionId").getAsString())) return e.getAsJsonObject();
        }
        throw new AssertionError("no answer to " + questionId + " in " + mission);
    }

    private static JsonObject find(JsonArray a, int id) {
        for (JsonElement e : a) if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        throw new AssertionError("no " + id + " in " + a);
    }

    /** Takes a form version off the server for a moment (it refuses missions of it meanwhile). */
    private static JsonObject unpublish(int versionId) {
        synchronized (server()) {
            JsonObject version = find(server().list("observation", "formVersions"), versionId);
            server().list("observation", "formVersions").remove(version);
            return version;
        }
    }

    private static boolean received(String method, String path) {
        synchronized (server().received) {
            for (State.Received r : server().received) if (r.method().equals(method) && r.path().equals(path)) return true;
        }
        return false;
    }
}
