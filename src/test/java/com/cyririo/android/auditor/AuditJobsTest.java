package com.cyririo.android.auditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.Device;
import com.cyririo.android.R;
import com.cyririo.android.auditor.controller.GlobalAuditService;
import com.cyririo.android.auditor.view.DatePickerFragment;
import com.cyririo.android.auditor.view.TimePickerFragment;
import com.cyririo.android.camera.CameraPreview;
import com.cyririo.android.errors.ApplicationException;
import com.cyririo.android.jobapps.missions.MissionOtherSelector;
import com.cyririo.android.profile.view.ScorecardStatIntView;
import com.cyririo.android.resources.OutcomeDetailsActivity;
import com.cyririo.android.retrofitservices.AuditServiceRetrofit;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.util.CameraUtil;
import com.cyririo.android.util.PendingIdQueue;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.AirplanePart;
import com.cyririo.android.views.AirplaneSimpleView;
import com.cyririo.android.views.AirplaneSurface;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;


import stubserver.Api;
import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class AuditJobsTest {

    // The audits of the Work tab, searched, and one deleted by a long press
    @Test
    public void availableAuditsAreListedSearchedAndDeleted() {
        Activity work = openWork();
        ListView list = work.findViewById(R.id.missionListView);
        awaitRow(list, "N303XS");
        String rows = rows(list);
        assertTrue(rows, rows.contains("N301XH") && rows.contains("N304XH") && rows.contains("GATE A2"));

        ((EditText) work.findViewById(R.id.searchAuditsText)).setText("n303");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Device.await("the search result", () -> rows(list).contains("N303XS") && !rows(list).contains("N304XH"));

        ((EditText) work.findViewById(R.id.searchAuditsText)).setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitRow(list, "Deep clean");
        int row = rowOf(list, "Deep clean", "N301XH");
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the audit of Harbor Air - A320 Deep clean?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.await("the audit deleted", () -> audit(7004) == null);
        // the row goes once the app has the server's answer, which may come after the server deleted it
        Device.await("the deleted audit's row gone", () -> indexOf(list, "Deep clean", "N301XH") == -1);
    }

    // A new audit from the cascading pickers, with a flight typed in and dated through the date and time dialogs
    @Test
    public void aNewAuditIsPickedWithAManualFlightAndStarted() {
        TimeZone deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(NEW_YORK)); // the phone is at the airport
        try {
            newAuditWithManualFlight();
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    private void newAuditWithManualFlight() {
        Activity work = openWork();
        work.findViewById(R.id.createAuditButton).performClick();
        Activity picker = Device.next(work);
        assertEquals(NewAuditActivity.class, picker.getClass());
        // the airline, model and company of the auditor's last audit at the airport come preselected
        Device.await("the last audit's choices", () -> "Harbor Air".equals(label(picker, R.id.airlineSelector))
                && "A320".equals(label(picker, R.id.airplaneModelSelector)) && selector(picker, R.id.tailNumberSelector).isEnabled()
                && "Skyline Cabin Services".equals(label(picker, R.id.companySelector)));
        pick(picker, R.id.tailNumberSelector, "N301XH");
        Device.await("the tail's next flight and its mission", () -> "Turn clean".equals(label(picker, R.id.missionTypeSelector))
                && label(picker, R.id.inboundflightSelector).startsWith("Flight XH120 arrived at LAX"));
        pick(picker, R.id.locationSelector, "Gate A2");
        pick(picker, R.id.inboundflightSelector, "Other");
        type(picker.findViewById(R.id.inboundFlightOtherProperties).findViewById(R.id.editTextOther), "XH900");
        type(picker.findViewById(R.id.outboundFlightOtherProperties).findViewById(R.id.editTextOther), "XH901");
        pick(picker, R.id.inboundSourceFlightSelector, "LAX");
        pick(picker, R.id.outboundSourceFlightSelector, "ORD");
        pickDateTime(picker, R.id.arrivalDateSelector, 10, 0);
        pickDateTime(picker, R.id.departureDateSelector, 9, 30);
        assertEquals("Please select a valid date.", ShadowToast.getTextOfLatestToast());
        assertEquals("Departure date and time", label(picker, R.id.departureDateSelector));
        pickDateTime(picker, R.id.departureDateSelector, 11, 30);
        assertTrue(label(picker, R.id.departureDateSelector).endsWith(" 11:30 (GMT" + offset() + ")"));

        picker.findViewById(R.id.createAuditBtn).performClick();
        dialogFragment(picker, "start_audit").getDialog().findViewById(R.id.auditStartButton).performClick();
        assertEquals(AuditMainActivity.class, Device.next(picker).getClass());
        JsonObject audit = null;
        synchronized (Device.server().state()) {
            for (JsonElement e : Device.server().state().list("audits", "audits")) audit = e.getAsJsonObject();
        }
        assertEquals("Started", audit.get("Status").getAsString());
        assertEquals(31, audit.get("TailId").getAsInt());
        assertEquals(12, audit.get("LocationId").getAsInt());
        assertEquals(1, audit.get("MissionTypeId").getAsInt());
        long arrival = LocalDate.now(NEW_YORK).atTime(10, 0).atZone(NEW_YORK).toEpochSecond();
        JsonObject flight = audit.getAsJsonObject("Flight");
        assertEquals("XH900 from 2, XH901 to 3", flight.get("inboundFlightNumber").getAsString() + " from "
                + flight.get("inboundAirportId") + ", " + flight.get("outboundFlightNumber").getAsString() + " to " + flight.get("outboundAirportId"));
        assertEquals(arrival / 60, flight.get("arrivalDate").getAsLong() / 60);
        assertEquals(arrival / 60 + 90, flight.get("departureDate").getAsLong() / 60);
    }

    @Test
    public void aFlightThatDoesNotDepartAgainIsPickedForANewAudit() {
        JsonArray tails = Device.server().state().list("audits", "tails"), flights = Device.server().state().list("audits", "flights");
        JsonObject tail, flight;
        synchronized (Device.server().state()) {
            tail = tails.get(0).getAsJsonObject().deepCopy();
            tail.addProperty("Id", 39);
            tail.addProperty("Code", "N309XH");
            tails.add(tail);
            flight = flights.get(0).getAsJsonObject().deepCopy();
            flight.addProperty("Id", 509);
            flight.addProperty("TailId", 39);
            flight.addProperty("ArrivalNumber", "XH390");
            flight.add("DepartureNumber", JsonNull.INSTANCE);
            flights.add(flight);
        }
        try {
            Activity work = openWork();
            work.findViewById(R.id.createAuditButton).performClick();
            Activity picker = Device.next(work);
            Device.await("the last audit's choices", () -> "A320".equals(label(picker, R.id.airplaneModelSelector)));
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            Device.await("the flights", () -> {
                if (!selector(picker, R.id.inboundflightSelector).isLoading()) {
                    selector(picker, R.id.inboundflightSelector).findViewById(R.id.missionOtherSelectorLabel).performClick();
                }
                return ShadowAlertDialog.getLatestAlertDialog() != before
                        && Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("Flight XH390 ");
            });
            List<CharSequence> items = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
            int index = 0;
            while (!items.get(index).toString().startsWith("Flight XH390 ")) index++;
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
            assertTrue(label(picker, R.id.inboundflightSelector).startsWith("Flight XH390 arrived at LAX"));
            assertEquals("N309XH", label(picker, R.id.tailNumberSelector));
            Device.await("the flight's mission", () -> "Turn clean".equals(label(picker, R.id.missionTypeSelector)));
        } finally {
            synchronized (Device.server().state()) {
                flights.remove(flight);
                tails.remove(tail);
            }
        }
    }

    // A team mission's audit started from the start dialog, its airplane diagram downloaded and shown
    @Test
    public void aTeamMissionsAuditIsStartedAndItsDiagramShown() {
        Activity work = openWork();
        ListView list = work.findViewById(R.id.missionListView);
        awaitRow(list, "Mission complete at");
        tap(list, rowOf(list, "N301XH", "Mission complete at"));
        DialogFragment start = dialogFragment(work, "start_audit");
        String dialog = text(start.getDialog().findViewById(R.id.auditStartButton).getRootView());
        assertTrue(dialog, dialog.contains("Gate A1") && dialog.contains("Turn clean") && dialog.contains("N301XH"));
        start.getDialog().findViewById(R.id.auditStartButton).performClick();

        Activity main = Device.next(work);
        assertEquals(AuditMainActivity.class, main.getClass());
        awaitDiagram(main);
        JsonObject audit = auditOfTeamMission(8001);
        assertEquals("Started", audit.get("Status").getAsString());
        assertTrue(received("GET", "/images/diagrams/a320.png"));
    }

    // A part of the diagram tapped and rated, a viewed location reset by a long press
    @Test
    public void theDiagramIsWalkedAPartRatedAndALocationReset() {
        Activity main = resume("N303XS", "Overnight clean");
        AuditDefectsActivity defects = (AuditDefectsActivity) tapPart(main, 0);
        Device.await("the outcomes", () -> text(defects.findViewById(R.id.defectsContainer)).contains("Tray table wiped"));
        assertTrue(locationOf(7002, 401).get("IsChecked").getAsBoolean());
        rate(defects, "Seat pocket emptied", AuditOutcomeView.ApprovalState.Approved);
        rate(defects, "Tray table wiped", AuditOutcomeView.ApprovalState.Approved);
        defects.findViewById(R.id.submitAuditButton).performClick();
        newIntent(defects, main);
        AirplanePart part = parts(main).get(0);
        assertTrue(part.getHighlighted() && !part.getFailed());

        longPressPart(main, 1);
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete your responses?", shadowOf(reset).getMessage().toString());
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        serverHolds("the location reset", () -> !locationOf(7002, 402).get("IsChecked").getAsBoolean());
        assertTrue(locationOf(7002, 402).getAsJsonArray("Outputs").get(0).getAsJsonObject().get("OutcomeValue").isJsonNull());
        Device.await("the part shown unobserved", () -> !parts(main).get(1).getHighlighted());
    }

    // Outcomes rated pass, fail and N/A, each through UpdateAuditOutcome and PendingIdQueue
    @Test
    public void outcomesAreRatedPassFailAndNotApplicable() {
        Activity main = resume("N304XH", "Overnight clean");
        AuditDefectsActivity defects = (AuditDefectsActivity) tapPart(main, 2);
        Device.await("the outcomes", () -> text(defects.findViewById(R.id.defectsContainer)).contains("Sink clean"));
        rate(defects, "Sink clean", AuditOutcomeView.ApprovalState.Approved);
        assertEquals(1, outputOf(7005, 403, 201).get("OutcomeValue").getAsInt());
        rate(defects, "Supplies restocked", AuditOutcomeView.ApprovalState.Rejected);
        assertEquals(2, outputOf(7005, 403, 202).get("OutcomeValue").getAsInt());

        assertEquals("N/A", outcome(defects, "Sink clean").getNotAValueButton().getText().toString());
        rate(defects, "Sink clean", AuditOutcomeView.ApprovalState.NA);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set the outcome Sink clean to N/A?", shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        JsonObject sink = outputOf(7005, 403, 201);
        serverHolds("N/A on the server", () -> sink.get("OutcomeValue").getAsInt() == 3);
        assertEquals(PendingIdQueue.PendingIdState.Success, pending(defects, sink.get("Id").getAsInt()));
        assertEquals(PendingIdQueue.PendingIdState.Success, pending(defects, outputOf(7005, 403, 202).get("Id").getAsInt()));
        outcome(defects, "Sink clean").performClick();
        Activity details = Device.next(defects);
        assertEquals(OutcomeDetailsActivity.class, details.getClass());
        Device.await("the outcome's details", () -> text(details.getWindow().getDecorView()).contains("Sink and tap without marks"));
        details.finish();

        defects.findViewById(R.id.submitAuditButton).performClick();
        newIntent(defects, main);
        assertTrue(parts(main).get(2).getHighlighted() && parts(main).get(2).getFailed());
    }

    // Photos taken, one deleted, and a comment on a failed outcome
    @Test
    public void aFailedOutcomeGetsPhotosAndAComment() throws Exception {
        Activity main = resume("N304XH", "Deep clean");
        AuditDefectsActivity defects = (AuditDefectsActivity) tapPart(main, 0);
        Device.await("the outcomes", () -> text(defects.findViewById(R.id.defectsContainer)).contains("Seat pocket emptied"));
        outcome(defects, "Seat pocket emptied").getDefectRejectedButton().performClick();
        Activity accept = Device.next(defects);
        assertEquals(AuditAcceptPhotoActivity.class, accept.getClass());
        takePhoto(accept);
        JsonObject output = outputOf(7006, 401, 101);
        // each upload is under way on its own: the second photo is taken once the first arrived, so the server lists them in order
        serverHolds("the first photo uploaded", () -> output.getAsJsonArray("Photo").size() == 1);
        accept.findViewById(R.id.addPhotoButton).performClick();
        takePhoto(accept);
        serverHolds("two photos uploaded", () -> output.getAsJsonArray("Photo").size() == 2);
        String first = output.getAsJsonArray("Photo").get(0).getAsString(), second = output.getAsJsonArray("Photo").get(1).getAsString();

        ListView photos = accept.findViewById(R.id.photoListView);
        // a row shows its delete button once the app has the server's answer to its upload
        Device.await("the first photo listed as uploaded", () -> photos.getAdapter().getView(0, null, photos)
                .findViewById(R.id.deleteButton).getVisibility() == View.VISIBLE);
        photos.getAdapter().getView(0, null, photos).findViewById(R.id.deleteButton).performClick();
        serverHolds("the first photo deleted", () -> output.getAsJsonArray("Photo").size() == 1);
        assertEquals(second, output.getAsJsonArray("Photo").get(0).getAsString());
        assertNull(Device.server().state().images.get(first));
        assertTrue(Device.server().state().images.get(second).length > 0);

        ((EditText) accept.findViewById(R.id.failedOutcomeComment)).setText("A cup was left behind");
        accept.findViewById(R.id.failedOutcomeSubmit).performClick();
        Intent back = newIntent(accept, defects);
        shadowOf(defects).receiveResult(new Intent(defects, AuditAcceptPhotoActivity.class), 5, null);
        serverHolds("the fail with its comment on the server", () -> !output.get("OutcomeValue").isJsonNull()
                && output.get("OutcomeValue").getAsInt() == 2 && "A cup was left behind".equals(output.get("Comment").getAsString()));
        assertTrue(back.getBooleanExtra("hasPhoto", false));
        Device.await("the outcome shown failed", () -> outcome(defects, "Seat pocket emptied").getApprovalState()
                == AuditOutcomeView.ApprovalState.Rejected);
    }

    @Test
    public void aPhotoDeletedOfflineStaysListedAndALaterDeleteRemovesTheTappedOne() throws Exception {
        Activity main = resume("N304XH", "Deep clean");
        AuditDefectsActivity defects = (AuditDefectsActivity) tapPart(main, 1);
        Device.await("the outcomes", () -> text(defects.findViewById(R.id.defectsContainer)).contains("Seat pocket emptied"));
        outcome(defects, "Seat pocket emptied").getDefectRejectedButton().performClick();
        Activity accept = Device.next(defects);
        takePhoto(accept);
        JsonObject output = outputOf(7006, 402, 101);
        serverHolds("the first photo uploaded", () -> output.getAsJsonArray("Photo").size() == 1);
        accept.findViewById(R.id.addPhotoButton).performClick();
        takePhoto(accept);
        serverHolds("two photos uploaded", () -> output.getAsJsonArray("Photo").size() == 2);
        String first = output.getAsJsonArray("Photo").get(0).getAsString();

        ListView photos = accept.findViewById(R.id.photoListView);
        Device.await("both photos listed as uploaded", () -> photos.getAdapter().getView(1, null, photos)
                .findViewById(R.id.deleteButton).getVisibility() == View.VISIBLE);
        Device.setNetwork(false);
        try {
            photos.getAdapter().getView(0, null, photos).findViewById(R.id.deleteButton).performClick();
        } finally {
            Device.setNetwork(true);
        }
        assertEquals(2, photos.getAdapter().getCount());
        Device.await("back online", () -> com.cyririo.android.network.CheckNetworkConnectivity.checkNow(accept));
        photos.getAdapter().getView(1, null, photos).findViewById(R.id.deleteButton).performClick();
        serverHolds("the second photo deleted", () -> output.getAsJsonArray("Photo").size() == 1);
        assertEquals(first, output.getAsJsonArray("Photo").get(0).getAsString());
        Device.await("its row gone", () -> photos.getAdapter().getCount() == 1);
    }

    // The phone's camera has no flash: the camera screen sets no flash mode and shows no flash button
    @Test
    public void aCameraWithoutFlashIsLeftWithoutAFlashMode() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.Parameters noFlash = Camera.open(0).getParameters(); // Robolectric's camera 0, which the screen will open
        noFlash.remove("flash-mode-values"); // a camera without flash lists no flash modes
        noFlash.remove("flash-mode");
        try {
            Activity main = resume("N304XH", "Deep clean");
            AuditDefectsActivity defects = (AuditDefectsActivity) tapPart(main, 0);
            Device.await("the outcomes", () -> text(defects.findViewById(R.id.defectsContainer)).contains("Seat pocket emptied"));
            outcome(defects, "Seat pocket emptied").getDefectRejectedButton().performClick();
            Activity camera = Device.next(Device.next(defects));
            List<CameraPreview> preview = new ArrayList<>();
            collect(camera.findViewById(R.id.camera_preview), CameraPreview.class, preview);
            preview.get(0).surfaceCreated(preview.get(0).getHolder()); // the preview is shown
            assertNull(Camera.open(0).getParameters().getFlashMode());
            assertEquals(View.GONE, camera.findViewById(R.id.cameraFlash).getVisibility());
        } finally {
            ShadowCamera.clearCameraInfo();
        }
    }

    // The location's outcomes cannot be fetched, for the server cannot be reached: the user is told so
    @Test
    public void aLocationWhoseOutcomesCannotBeFetchedSaysSo() {
        Activity main = resume("N303XS", "Overnight clean");
        awaitDiagram(main);
        String server = PreferencesHelper.getServerURL(main);
        PreferencesHelper.setServerURL(main, "http://localhost:1"); // nothing answers there
        AuditServiceRetrofit.getInstance().resetApi();
        try {
            tapPart(main, 2); // a location no one has viewed
            Device.await("the message", () -> main.getString(R.string.error_cant_reach_server).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            PreferencesHelper.setServerURL(main, server);
            AuditServiceRetrofit.getInstance().resetApi();
        }
    }

    // The items the team reported at a location, shown and acknowledged
    @Test
    public void reportedItemsAreShownAndAcknowledged() {
        Activity main = resume("N304XH", "GATE A2", "Turn clean");
        Device.await("the team's reported items", () -> GlobalAuditService.getInstance().getReportedItems() != null);
        AuditDefectsActivity defects = (AuditDefectsActivity) tapPart(main, 0);
        Activity reported = Device.next(defects);
        assertEquals(ReportedItemsActivity.class, reported.getClass());
        Device.await("the reported item", () -> text(reported.getWindow().getDecorView()).contains("Tray table will not lock"));
        String shown = text(reported.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Maintenance") && shown.contains("Seat 1A") && shown.contains("Comments: Tray table will not lock"));

        reported.findViewById(R.id.auditReportedItemsContinue).performClick();
        assertTrue(reported.isFinishing());
        shadowOf(defects).receiveResult(new Intent(defects, ReportedItemsActivity.class), Activity.RESULT_OK, null);
        Device.await("the acknowledgement", () -> "Reported items acknowledged".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, reportedItem(9102).get("AuditorApprovalStatus").getAsInt());
        assertEquals(0, reportedItem(9101).get("AuditorApprovalStatus").getAsInt());
        assertEquals("1 reported items", ((TextView) defects.findViewById(R.id.reportedItemsHeadsUpTextView)).getText().toString());
    }

    // The audit submitted with a comment, a chosen member and a typed e-mail
    @Test
    public void theAuditIsSubmittedWithACommentChosenMembersAndTypedEmails() {
        Activity main = resume("N303XS", "Turn clean");
        main.findViewById(R.id.completeAuditBtn).performClick();
        AlertDialog submit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Submit this audit?", shadowOf(submit).getMessage().toString());
        submit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity comments = Device.next(main);
        assertEquals(AuditComments.class, comments.getClass());

        ((EditText) comments.findViewById(R.id.commentEditText)).setText("Row 1 done, tray tables sticky");
        EditText share = comments.findViewById(R.id.emailListEditBox);
        share.requestFocus();
        type(share, "Ana");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView members = comments.findViewById(R.id.emailListView);
        awaitRow(members, "Ana Morales");
        assertFalse(rows(members), rows(members).contains("Chloe"));
        members.performItemClick(null, rowOf(members, "Ana Morales"), 0);
        assertEquals("Ana Morales, ", share.getText().toString());
        type(share, share.getText() + "boss@example.org");
        comments.findViewById(R.id.auditCommentsSubmit).performClick();

        assertEquals(WorkActivity.class.getName(), shadowOf(comments).getNextStartedActivity().getComponent().getClassName());
        JsonObject audit = audit(7007);
        serverHolds("the audit submitted", () -> "Completed".equals(audit.get("Status").getAsString()));
        assertEquals("Row 1 done, tray tables sticky", audit.get("MoreInfo").getAsString());
        assertEquals("[101]", audit.getAsJsonObject("Recipients").get("InternalUserIds").toString());
        assertEquals("[\"boss@example.org\"]", audit.getAsJsonObject("Recipients").get("ExternalEmails").toString());
        JsonObject failed = outputOf(7007, 401, 102);
        assertEquals(2, failed.get("OutcomeValue").getAsInt());
        assertEquals("[\"outcomes/7007-401-102.jpg\"]", failed.get("Photo").toString());
        Device.await("the confirmation", () -> "Audit submitted.".equals(ShadowToast.getTextOfLatestToast()));
    }

    // A member chosen as recipient is still sent after the screen went to the background and came back
    @Test
    public void aChosenMemberIsStillSentAfterTheCommentsScreenComesBack() {
        Activity main = resume("N303XS", "Turn clean");
        main.findViewById(R.id.completeAuditBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity comments = Device.next(main);
        EditText share = comments.findViewById(R.id.emailListEditBox);
        share.requestFocus();
        type(share, "Ana");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView members = comments.findViewById(R.id.emailListView);
        awaitRow(members, "Ana Morales");
        members.performItemClick(null, rowOf(members, "Ana Morales"), 0);
        Device.leaveAndComeBack(comments);
        comments.findViewById(R.id.auditCommentsSubmit).performClick();
        // the submission as the app queues it (sent, it would be the audit that other cases submit)
        String sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getStringExtra(BackgroundOperationService.EXTRA_OPERATION_DATA);
        assertTrue(sent, sent.contains("\"internalUsers\":[{\"id\":101,"));
    }

    // The comments screen made again from its saved state after Android ended the app in the background (the audit comes
    // back without its airplane)
    @Test
    public void theCommentsScreenIsMadeAgainAfterTheAppWasEnded() {
        Activity main = resume("N303XS", "Overnight clean");
        main.findViewById(R.id.completeAuditBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity comments = Device.next(main);
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(comments, state);
        Parcel parcel = Parcel.obtain(); // the saved state outlives the app's process as a parcel
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle kept = Bundle.CREATOR.createFromParcel(parcel);
        kept.setClassLoader(AuditComments.class.getClassLoader());
        parcel.recycle();
        Activity again = Robolectric.buildActivity(AuditComments.class, comments.getIntent()).setup(kept).get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.commentEditText).getVisibility());
    }

    // The audit report from the inbox, its sections, team and summary, and a section's failed outcomes
    @Test
    public void theAuditReportOpensFromTheInboxWithItsFailedOutcomes() {
        JsonObject flags = Device.server().state().company().getAsJsonObject("FeatureFlags");
        boolean channels = flags.get("Channels").getAsBoolean();
        channels(flags, false); // the company uses the inbox rather than channels
        try {
            Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
            home.findViewById(R.id.messages).performClick();
            Activity inbox = Device.next(home);
            ListView list = inbox.findViewById(R.id.messagesListView);
            awaitRow(list, "Your audit report is ready.");
            tap(list, rowOf(list, "Your audit report is ready."));
            Activity report = Device.next(inbox);
            assertEquals(AuditReportActivity.class, report.getClass());
            Device.await("the report", () -> text(report.getWindow().getDecorView()).contains("FIRST CLASS"));
            String shown = text(report.getWindow().getDecorView()).replace("\n", "/");
            assertTrue(shown, shown.contains("Chloe Diaz | Skyline Cabin Services") && shown.contains("Harbor Air/Airline | A320/Type | #N301XH")
                    && shown.contains("LAX #XH120/Arrival") && shown.contains("Fail 80.0%/Overall score | Seat pockets need attention")
                    && shown.contains("FIRST CLASS | 75% | LAVATORIES | 100% | TEAM | Ana Morales | 80% | Ben Carter | 80%"));
            List<ScorecardStatIntView> rows = new ArrayList<>();
            collect(report.findViewById(R.id.auditReportSectionsContainer), ScorecardStatIntView.class, rows);
            rows.get(0).performClick();
            Activity failed = Device.next(report);
            assertEquals(FailedOutcomesScreen.class, failed.getClass());
            Device.await("the failed outcome", () -> text(failed.getWindow().getDecorView()).contains("Seat pocket emptied"));
            String page = text(failed.getWindow().getDecorView());
            assertTrue(page, page.contains("Row 1, seat A | Seat pocket emptied") && page.contains("Comments: Crumbs and a cup left"));
            Device.await("its photo", () -> received("GET", "/images/outcomes/7001-401-101.jpg"));
        } finally {
            channels(flags, channels);
        }
    }

    // A new audit by a flight attendant, who signs in straight to it
    @Test
    public void aFlightAttendantStartsOnANewAuditAndLearnsWhenAnAirplaneHasNoAudit() {
        Activity picker = Device.signIn(ATTENDANT, ATTENDANT_PASSWORD);
        assertEquals(NewAuditActivity.class, picker.getClass());
        assertEquals(2, PreferencesHelper.getCurrentJobId(picker));
        pick(picker, R.id.airlineSelector, "Harbor Air");
        pick(picker, R.id.airplaneModelSelector, "B737");
        Device.await("the company", () -> "Skyline Cabin Services".equals(label(picker, R.id.companySelector)));
        pick(picker, R.id.tailNumberSelector, "N302XH");
        Device.await("the error", () -> toast().contains("The audit configuration was not found."));
        assertFalse(picker.findViewById(R.id.createAuditBtn).isEnabled());

        // a flight typed in: its airports come from the full list, whether or not the user's own have arrived
        pick(picker, R.id.inboundflightSelector, "Other");
        pick(picker, R.id.inboundSourceFlightSelector, "LAX");
        assertEquals("LAX", label(picker, R.id.inboundSourceFlightSelector));
    }

    // The rules these jobs rest on

    @Test
    public void onlyItsAuditorOpensOrDeletesAnAuditAndAMissionsAuditIsNotDeleted() {
        Activity work = openWork();
        ListView list = work.findViewById(R.id.missionListView);
        awaitRow(list, "Hana Ito");
        int others = rowOf(list, "Hana Ito");
        tap(list, others);
        assertEquals("You cannot access this audit.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(work).getNextStartedActivity());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.getOnItemLongClickListener().onItemLongClick(list, null, others, 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);
        list.getOnItemLongClickListener().onItemLongClick(list, null, rowOf(list, "Mission complete at"), 0);
        assertTrue(toast().contains("An audit of a completed mission cannot be deleted."));
        assertEquals("Started", audit(7003).get("Status").getAsString());
    }

    @Test
    public void anOutcomeSetToNotApplicableForTheAuditStaysSoAtItsNextLocations() {
        Activity main = resume("N304XH", "Overnight clean");
        AuditDefectsActivity first = (AuditDefectsActivity) tapPart(main, 0);
        Device.await("the outcomes", () -> text(first.findViewById(R.id.defectsContainer)).contains("Tray table wiped"));
        rate(first, "Seat pocket emptied", AuditOutcomeView.ApprovalState.Approved);
        rate(first, "Tray table wiped", AuditOutcomeView.ApprovalState.NA);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        first.findViewById(R.id.submitAuditButton).performClick();
        newIntent(first, main);

        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AuditDefectsActivity next = (AuditDefectsActivity) tapPart(main, 1);
        Device.await("the outcomes", () -> text(next.findViewById(R.id.defectsContainer)).contains("Tray table wiped"));
        assertEquals(AuditOutcomeView.ApprovalState.NA, outcome(next, "Tray table wiped").getApprovalState());
        assertEquals(AuditOutcomeView.ApprovalState.None, outcome(next, "Seat pocket emptied").getApprovalState());
        JsonObject tray = outputOf(7005, 402, 102);
        serverHolds("N/A sent for the next location", () -> !tray.get("OutcomeValue").isJsonNull() && tray.get("OutcomeValue").getAsInt() == 3);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == before);
    }

    @Test
    public void aFailWhoseCommentIsRequiredKeepsTheUserOnTheLocationUntilItHasOne() {
        Activity main = resume("N304XH", "Deep clean");
        AuditDefectsActivity defects = (AuditDefectsActivity) tapPart(main, 2);
        Device.await("the outcomes", () -> text(defects.findViewById(R.id.defectsContainer)).contains("Sink clean"));
        rate(defects, "Supplies restocked", AuditOutcomeView.ApprovalState.Approved);
        outcome(defects, "Sink clean").getDefectRejectedButton().performClick();
        Activity accept = Device.next(defects);
        assertNull(shadowOf(accept).getNextStartedActivity()); // no camera: no photo is required
        assertEquals("Comment (required)", ((EditText) accept.findViewById(R.id.failedOutcomeComment)).getHint().toString());
        accept.onBackPressed();
        newIntent(accept, defects);

        defects.findViewById(R.id.submitAuditButton).performClick();
        assertEquals("The outcome Sink clean needs a comment.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(defects).getNextStartedActivity());
        assertTrue(outputOf(7006, 403, 201).get("OutcomeValue").isJsonNull());
    }

    @Test
    public void ratingAnAuditSubmittedMeanwhileIsUndoneAndLeadsBackToWork() {
        Activity main = resume("N303XS", "Deep clean");
        AuditDefectsActivity defects = (AuditDefectsActivity) tapPart(main, 0);
        Device.await("the outcomes", () -> text(defects.findViewById(R.id.defectsContainer)).contains("Tray table wiped"));
        synchronized (Device.server().state()) {
            audit(7009).addProperty("Status", "Completed"); // submitted from another phone
        }
        AuditOutcomeView tray = outcome(defects, "Tray table wiped");
        tray.getDefectApprovedButton().performClick();
        Intent[] started = new Intent[1];
        Device.await("back to Work", () -> (started[0] = shadowOf(defects).getNextStartedActivity()) != null);
        assertEquals(WorkActivity.class.getName(), started[0].getComponent().getClassName());
        Device.await("the rating undone", () -> tray.getApprovalState() == AuditOutcomeView.ApprovalState.None);
        assertTrue(outputOf(7009, 401, 102).get("OutcomeValue").isJsonNull());
    }

    // A screen of the audit asked for just before the user leaves the audit opens after the audit was let go
    @Test
    public void aLocationOpenedAsTheAuditIsLeftLeadsBackToWork() {
        Activity main = resume("N303XS", "Overnight clean");
        touchPart(main, 0, false);
        main.onBackPressed(); // before the location's screen opened
        assertEquals(WorkActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Activity defects = Device.next(main);
        assertEquals(AuditDefectsActivity.class, defects.getClass());
        assertEquals(WorkActivity.class.getName(), shadowOf(defects).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theCommentsScreenOpenedAsTheAuditIsLeftCanBeLeft() {
        Activity main = resume("N303XS", "Overnight clean");
        main.findViewById(R.id.completeAuditBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.onBackPressed(); // before the comments screen opened
        assertEquals(WorkActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Activity comments = Device.next(main);
        assertEquals(AuditComments.class, comments.getClass());
        comments.onBackPressed();
        assertTrue(comments.isFinishing());
        Device.leaveApp(); // Android pauses the screens, as Work clears them
    }

    // the host: what the user sees and does, and what the server holds

    /** The company's channels feature, as its administrator sets it (read at sign-in). */
    static void channels(JsonObject flags, boolean on) {
        synchronized (Device.server().state()) {
            flags.addProperty("Channels", on);
        }
    }

    /** The seeded user with the FlightAttendant right (stubs/server/seed/users.json). */
    static final String ATTENDANT = "attendant@example.com", ATTENDANT_PASSWORD = "attend12";

    /** The text of the latest toast, plain or with the app's own toast view. */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? "" : ShadowToast.getTextOfLatestToast() != null ? ShadowToast.getTextOfLatestToast() : text(t.getView());
    }

    /** The auditor signs in and opens the Work tab, which lists the audits. */
    static Activity openWork() {
        Activity home = Device.signIn(Device.AUDITOR, Device.AUDITOR_PASSWORD);
        Device.awaitUserData();
        home.findViewById(R.id.work).performClick();
        return Device.next(home);
    }

    /** The auditor opens one of their started audits from the Work tab's list, by the row's texts. */
    static Activity resume(String... row) {
        Activity work = openWork();
        ListView list = work.findViewById(R.id.missionListView);
        awaitRow(list, row[0]);
        tap(list, rowOf(list, row));
        Activity main = Device.next(work);
        assertEquals(AuditMainActivity.class, main.getClass());
        return main;
    }

    /** The dialog fragment the screen shows under the tag, once it is shown. */
    static DialogFragment dialogFragment(Activity activity, String tag) {
        DialogFragment[] f = new DialogFragment[1];
        Device.await("the dialog " + tag, () -> (f[0] = (DialogFragment) ((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag(tag)) != null && f[0].getDialog() != null);
        return f[0];
    }

    static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

    static MissionOtherSelector selector(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static String label(Activity activity, int id) {
        return selector(activity, id).getLabel();
    }

    /** Opens a picker's list, once it has one, and chooses the item. */
    static void pick(Activity activity, int selectorId, String item) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Device.await("the choices of " + activity.getResources().getResourceEntryName(selectorId), () -> {
            if (!selector(activity, selectorId).isLoading()) {
                selector(activity, selectorId).findViewById(R.id.missionOtherSelectorLabel).performClick();
            }
            return ShadowAlertDialog.getLatestAlertDialog() != before;
        });
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int index = Arrays.asList(dialog.getItems()).indexOf(item);
        assertTrue(item + " in " + Arrays.toString(dialog.getItems()), index >= 0);
        dialog.clickOnItem(index);
    }

    /** Picks today (at the airport) and a time through the date and time dialogs the field opens. */
    static void pickDateTime(Activity activity, int fieldId, int hour, int minute) {
        activity.findViewById(fieldId).performClick();
        DialogFragment date = dialogFragment(activity, "timePicker");
        assertTrue(date instanceof DatePickerFragment);
        ((AlertDialog) date.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DialogFragment[] time = new DialogFragment[1];
        Device.await("the time dialog", () -> (time[0] = dialogFragment(activity, "timePicker")) instanceof TimePickerFragment);
        ((TimePickerDialog) time[0].getDialog()).updateTime(hour, minute);
        ((AlertDialog) time[0].getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The airport's offset from GMT now, in whole hours, as the labels show it. */
    static String offset() {
        int hours = NEW_YORK.getRules().getOffset(java.time.Instant.now()).getTotalSeconds() / 3600;
        return (hours >= 0 ? "+" : "-") + Math.abs(hours);
    }

    /** The user types the text into the field, the cursor ending after it. */
    static void type(EditText field, String text) {
        field.setText(text);
        field.setSelection(text.length());
    }

    /** The row of an outcome on the location's screen. */
    static AuditOutcomeView outcome(Activity defects, String name) {
        List<AuditOutcomeView> found = new ArrayList<>();
        collect(defects.findViewById(R.id.defectsContainer), AuditOutcomeView.class, found);
        for (AuditOutcomeView o : found) if (text(o).contains(name)) return o;
        throw new AssertionError("no outcome " + name);
    }

    /** Taps the outcome's pass, fail or N/A button and waits until the server's answer is shown. */
    static void rate(Activity defects, String name, AuditOutcomeView.ApprovalState state) {
        AuditOutcomeView o = outcome(defects, name);
        (state == AuditOutcomeView.ApprovalState.Approved ? o.getDefectApprovedButton()
                : state == AuditOutcomeView.ApprovalState.Rejected ? o.getDefectRejectedButton() : o.getNotAValueButton()).performClick();
        Device.await(name + " shown " + state, () -> o.getApprovalState() == state);
    }

    static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    static void tap(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Waits until the airplane diagram is downloaded, shown and measured. */
    static AirplaneSurface awaitDiagram(Activity main) {
        AirplaneSurface surface = ((AirplaneSimpleView) main.findViewById(R.id.airplaneView)).getAirplaneSurface();
        Device.await("the diagram", () -> {
            if (surface.getDrawable() instanceof BitmapDrawable && surface.getWidth() > 0) return true;
            // the phone's time passes: the image loader hands over a download that was already under way 200 ms after it ends
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return false;
        });
        return surface;
    }

    static List<AirplanePart> parts(Activity main) {
        return ((AirplaneSimpleView) main.findViewById(R.id.airplaneView)).getAirplaneType().getAreas().get(0).getParts();
    }

    /** Taps the diagram on a part and returns the screen that opens. */
    static Activity tapPart(Activity main, int index) {
        touchPart(main, index, false);
        return Device.next(main);
    }

    static void longPressPart(Activity main, int index) {
        touchPart(main, index, true);
    }

    private static void touchPart(Activity main, int index, boolean longPress) {
        AirplaneSurface surface = awaitDiagram(main);
        float scale = surface.getWidth() / (float) ((BitmapDrawable) surface.getDrawable()).getBitmap().getWidth()
                * (float) surface.getScaleFactor();
        Rect r = parts(main).get(index).getImageRect();
        float x = r.exactCenterX() * scale, y = r.exactCenterY() * scale;
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user takes a photo with the camera screen the activity opened. */
    public static void takePhoto(Activity activity) throws IOException {
        ShadowActivity.IntentForResult[] camera = new ShadowActivity.IntentForResult[1];
        Device.await("the camera", () -> (camera[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(CameraUtil.REQUEST_CODE_PHOTO, camera[0].requestCode);
        Uri uri = camera[0].intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(uri.getPath()).toPath(), ("photo " + uri).getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(camera[0].intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, uri));
    }

    /** Delivers the intent an activity started to the one below it that it names, as CLEAR_TOP|SINGLE_TOP does. */
    static Intent newIntent(Activity from, Activity to) {
        Intent[] started = new Intent[1];
        Device.await("an activity started by " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(to.getClass().getName(), started[0].getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(to, started[0]);
        from.finish();
        return started[0];
    }

    static boolean received(String method, String path) {
        for (State.Received r : Device.server().state().received.toArray(new State.Received[0])) {
            if (r.method().equals(method) && r.path().equals(path)) return true;
        }
        return false;
    }

    static JsonObject auditOfTeamMission(int teamMission) {
        synchronized (Device.server().state()) {
            for (JsonElement e : Device.server().state().list("audits", "audits")) {
                JsonElement tm = e.getAsJsonObject().get("TeamMissionId");
                if (tm != null && !tm.isJsonNull() && tm.getAsInt() == teamMission) return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The server's output of an outcome at a location of an audit. */
    static JsonObject outputOf(int auditId, int locationId, int outcomeId) {
        for (JsonElement e : locationOf(auditId, locationId).getAsJsonArray("Outputs")) {
            if (e.getAsJsonObject().get("OutcomeId").getAsInt() == outcomeId) return e.getAsJsonObject();
        }
        throw new AssertionError("no outcome " + outcomeId);
    }

    static PendingIdQueue.PendingIdState pending(Activity activity, int outputId) {
        try {
            return PendingIdQueue.getPendingIdState(activity, outputId, "pendingAuditOutcomes");
        } catch (ApplicationException e) {
            throw new AssertionError(e);
        }
    }

    /** The server's location of an audit, with its outputs. */
    static JsonObject locationOf(int auditId, int locationId) {
        synchronized (Device.server().state()) {
            for (JsonElement e : audit(auditId).getAsJsonArray("Locations")) {
                if (e.getAsJsonObject().get("LocationId").getAsInt() == locationId) return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no location " + locationId);
    }

    /** The text of every row of a list, as drawn, one row a line. */
    static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null) out.append(text(adapter.getView(i, null, list)).replace('\n', ' ')).append('\n');
        }
        return out.toString();
    }

    static int rowOf(ListView list, String... parts) {
        int i = indexOf(list, parts);
        if (i < 0) throw new AssertionError("no row with " + String.join(", ", parts) + " in\n" + rows(list));
        return i;
    }

    static int indexOf(ListView list, String... parts) {
        String[] lines = rows(list).split("\n");
        for (int i = 0; i < lines.length; i++) {
            boolean all = true;
            for (String p : parts) all &= lines[i].contains(p);
            if (all) return i;
        }
        return -1;
    }

    static void awaitRow(ListView list, String text) {
        Device.await("a row with " + text, () -> rows(list).contains(text));
    }

    /** Every text shown in a view and its children. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    static JsonObject reportedItem(int id) {
        synchronized (Device.server().state()) {
            return Api.byId(Device.server().state().list("audits", "reportedItems"), id);
        }
    }

    /** Waits until the server's data, read under its lock, meets the condition. */
    static void serverHolds(String what, BooleanSupplier condition) {
        Device.await(what, () -> {
            synchronized (Device.server().state()) {
                return condition.getAsBoolean();
            }
        });
    }

    /** The server's audit, or null. */
    static JsonObject audit(int id) {
        synchronized (Device.server().state()) {
            return Api.byId(Device.server().state().list("audits", "audits"), id);
        }
    }
}
