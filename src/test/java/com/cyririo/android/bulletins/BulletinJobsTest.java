package com.cyririo.android.bulletins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyririo.android.Device;
import com.cyririo.android.R;
import com.cyririo.android.views.SignatureView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

@RunWith(RobolectricTestRunner.class)
public class BulletinJobsTest {

    private static final int AGENT_ID = 101;

    /** Signs in as the agent and opens Bulletins from the bottom bar. */
    private static BulletinsActivity openBulletins() {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        home.findViewById(R.id.bulletins).performClick();
        BulletinsActivity list = Device.next(home);
        Device.await("the first page", () -> rows(list).size() >= 10);
        return list;
    }

    /** The subjects on the list's rows, laid out on a tall screen. */
    private static List<String> rows(BulletinsActivity list) {
        RecyclerView rv = list.findViewById(R.id.bulletins_list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 20000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.user_name)).getText().toString());
        }
        return out;
    }

    /** Taps the row with that subject and opens the bulletin. */
    private static ReadBulletinActivity open(BulletinsActivity list, String subject) {
        int row = rows(list).indexOf(subject);
        ((RecyclerView) list.findViewById(R.id.bulletins_list)).getChildAt(row).performClick();
        return Device.next(list);
    }

    /** Finishes a screen opened for a result and hands its result back, as Android would. */
    private static void answer(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The requests the server received from index {@code from} on, as "METHOD path?query". */
    private static List<String> sent(int from) {
        List<String> out = new ArrayList<>();
        List<State.Received> all = Device.server().state().received;
        synchronized (all) {
            for (State.Received r : all.subList(from, all.size())) out.add(r.method() + " " + r.path() + "?" + r.query());
        }
        return out;
    }

    private static JsonObject status(int bulletinId) {
        synchronized (Device.server().state()) {
            for (var e : Device.server().state().list("bulletins", "statuses")) {
                JsonObject s = e.getAsJsonObject();
                if (s.get("BulletinId").getAsInt() == bulletinId && s.get("UserId").getAsInt() == AGENT_ID) return s;
            }
        }
        return null;
    }

    @Test
    public void listPagesAndSearches() {
        BulletinsActivity list = openBulletins();
        // Laid out, the first page asks for the next one: 10 rows a page, newest first.
        Device.await("the second page", () -> rows(list).size() == 12);
        assertEquals("De-icing season starts", rows(list).get(0));
        assertEquals("Lost and found", rows(list).get(11));
        assertTrue(sent(0).stream().anyMatch(s -> s.contains("/ownedreceived/") && s.contains("page=2&pageCount=10")));

        EditText search = list.findViewById(R.id.search_bar);
        search.setText("roster");
        Device.await("the search", () -> rows(list).equals(List.of("Holiday roster")));
        search.setText("no such words");
        Device.await("no results", () -> list.findViewById(R.id.no_bulletins).getVisibility() == View.VISIBLE);
        assertTrue(rows(list).isEmpty());
    }

    @Test
    public void readBulletinMarksItReadAndOpensItsAttachment() throws Exception {
        BulletinsActivity list = openBulletins();
        int from = Device.server().state().received.size();
        ReadBulletinActivity read = open(list, "De-icing season starts");
        assertEquals("De-icing season starts", ((TextView) read.findViewById(R.id.bulletinTitle)).getText().toString());
        assertEquals("Ben Carter", ((TextView) read.findViewById(R.id.bulletinSender)).getText().toString());
        assertEquals(View.GONE, read.findViewById(R.id.signatureLayout).getVisibility());
        Device.await("marked viewed", () -> sent(from).stream().anyMatch(s -> s.contains("/ustatus?bulletinId=901&viewStatus=2"))
                && status(901) != null && status(901).get("ViewStatus").getAsInt() == 2);

        TextView attachment = find(read.findViewById(R.id.bulletinContent), "De-icing checklist");
        attachment.performClick();
        Intent[] started = new Intent[1];
        Device.await("the attachment opened", () -> (started[0] = shadowOf(read).getNextStartedActivity()) != null);
        Intent view = started[0];
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File file = new File(view.getData().getPath());
        assertEquals("Bulletins", file.getParentFile().getName());
        assertEquals("1. Close the cabin doors\n2. Wait for the all-clear\n3. Report any fluid inside the cabin\n",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aBulletinSentWithoutABodyOpensWithEmptyText() {
        JsonObject bulletin;
        JsonElement body;
        synchronized (Device.server().state()) {
            bulletin = stubserver.Api.byId(Device.server().state().list("bulletins", "bulletins"), 904);
            body = bulletin.remove("Body");
        }
        try {
            ReadBulletinActivity read = open(openBulletins(), "Uniform fitting days");
            assertEquals("Uniform fitting days", ((TextView) read.findViewById(R.id.bulletinTitle)).getText().toString());
            assertEquals("", ((TextView) read.findViewById(R.id.bulletinText)).getText().toString());
        } finally {
            synchronized (Device.server().state()) {
                bulletin.add("Body", body);
            }
        }
    }

    @Test
    public void auditReportBulletinIsReadThroughItsMessageAndItsReportOpens() {
        BulletinsActivity list = openBulletins();
        int from = Device.server().state().received.size();
        ReadBulletinActivity read = open(list, "Audit report: turn clean JFK");
        // Read through the message that announced it (MessageService), not through its own status.
        State state = Device.server().state();
        JsonObject bulletin = stubserver.Api.byId(state.list("bulletins", "bulletins"), 903);
        int message = bulletin.get("MessageId").getAsInt();
        Device.await("the message read", () -> sent(from).stream().anyMatch(s -> s.endsWith("/read?messageId=" + message))
                && stubserver.Api.has(stubserver.Api.byId(state.list("messages", "messages"), message).getAsJsonArray("ReadBy"), AGENT_ID));

        // Not ready yet: the server's message is shown.
        JsonElement report;
        synchronized (state) {
            report = bulletin.remove("Report");
        }
        read.findViewById(R.id.downloadAuditReport).performClick();
        Device.await("the answer", () -> "The audit report is not ready yet".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (state) {
            bulletin.add("Report", report);
        }
        assertTrue(read.findViewById(R.id.downloadAuditReport).isEnabled());

        read.findViewById(R.id.downloadAuditReport).performClick();
        Intent[] started = new Intent[1];
        Device.await("the report opened", () -> (started[0] = shadowOf(read).getNextStartedActivity()) != null);
        assertEquals("auditReport_903.pdf", started[0].getData().getLastPathSegment());
        assertEquals("application/pdf", started[0].getType());
        assertTrue(sent(from).stream().anyMatch(s -> s.contains("/bulletins/attachment/") && s.endsWith("?bulletinid=903&attachmentid=0")));
        assertFalse(sent(from).stream().anyMatch(s -> s.contains("/ustatus")));
    }

    @Test
    public void signBulletin() throws Exception {
        BulletinsActivity list = openBulletins();
        int from = Device.server().state().received.size();
        ReadBulletinActivity read = open(list, "New lavatory procedure");
        Button sign = read.findViewById(R.id.bulletinSignatureButton);
        assertEquals(View.VISIBLE, read.findViewById(R.id.signatureLayout).getVisibility());
        sign.performClick();
        SignatureActivity pad = Device.next(read);

        // Continue on a blank pad keeps the pad open.
        pad.findViewById(R.id.continueButton).performClick();
        assertEquals(pad.getString(R.string.signature_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(pad.isFinishing());

        draw(pad);
        pad.findViewById(R.id.continueButton).performClick();
        answer(read, pad);

        Device.await("the signature uploaded", () -> sign.getText().toString().equals(read.getString(R.string.bulletinUpdateSignature)));
        JsonObject status = status(902);
        assertEquals(3, status.get("ViewStatus").getAsInt());
        // The PNG saved in the cache is the one the server holds.
        File saved = new File(shadowOf(pad).getResultIntent().getStringExtra(SignatureActivity.EXTRA_SIGNATURE_FILE));
        assertEquals("signature-902.png", saved.getName());
        assertArrayEquals(Files.readAllBytes(saved.toPath()), Device.server().state().images.get(status.get("Signature").getAsString()));
        // A bulletin to sign is not marked viewed when opened: the signature marks it.
        assertFalse(sent(from).stream().anyMatch(s -> s.contains("/ustatus")));
    }

    @Test
    public void aRefusedSignatureCanBeSignedAgain() {
        BulletinsActivity list = openBulletins();
        ReadBulletinActivity read = open(list, "New lavatory procedure");
        JsonObject bulletin;
        synchronized (Device.server().state()) {
            bulletin = stubserver.Api.byId(Device.server().state().list("bulletins", "bulletins"), 902);
            bulletin.addProperty("SignatureRequired", false);
        }
        try {
            Button sign = read.findViewById(R.id.bulletinSignatureButton);
            sign.performClick();
            SignatureActivity pad = Device.next(read);
            draw(pad);
            pad.findViewById(R.id.continueButton).performClick();
            answer(read, pad);
            assertFalse(sign.isEnabled());

            Device.await("the button back", () -> sign.isEnabled());
            assertEquals(read.getString(R.string.bulletinSignHere), sign.getText().toString());
        } finally {
            synchronized (Device.server().state()) {
                bulletin.addProperty("SignatureRequired", true);
            }
        }
    }

    /** The user draws a stroke on the signature pad. */
    private static void draw(SignatureActivity pad) {
        SignatureView view = pad.findViewById(R.id.signatureView);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
