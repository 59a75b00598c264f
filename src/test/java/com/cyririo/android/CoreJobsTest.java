package com.cyririo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.cyririo.android.channels.server.channelservice.ChannelServer;
import com.cyririo.android.home.GlobalBottomNavigationButton;
import com.cyririo.android.home.MoreActivity;
import com.cyririo.android.home.SettingsActivity;
import com.cyririo.android.login.LoginActivity;
import com.cyririo.android.notificationservice.CyririoNotificationIntent;
import com.cyririo.android.provider.notifications.Store;
import com.cyririo.android.notificationservice.receivers.ForcedNotificationHandler;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.util.AuthenticationUtils;
import com.cyririo.android.util.PreferencesHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.gson.JsonObject;
import com.welcu.android.zxingfragmentlib.BarCodeScannerFragment;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Api;
import stubserver.State;

/** The start, sign-in and the app's frame, each from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** The requests the server received before this test. */
    private static int mark;

    @Before
    public void setUp() {
        Device.setUp();
        mark = Device.server().state().received.size();
    }

    // Start and route

    @Test
    public void startOpensSignInThenHomeWithALiveSession() {
        Activity login = Device.next(Device.start());
        assertTrue(login instanceof LoginActivity);
        assertEquals("+15555550101", PreferencesHelper.getPhoneNumber(app));
        Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        String token = PreferencesHelper.getToken(app);

        Activity again = Device.next(Device.start());
        assertEquals("NewsfeedRedesignActivity", again.getClass().getSimpleName());
        assertTrue(received("GET", "/UserService/checkloggedin/" + token));
    }

    @Test
    public void versionBelowTheMinimumBlocksTheStart() {
        JsonObject saved = setVersion(300, 250);
        try {
            Activity start = Device.start();
            AlertDialog dialog = awaitDialog();
            assertFalse(shadowOf(dialog).isCancelable());
            assertEquals(app.getString(R.string.version_not_supported), shadowOf(dialog).getMessage().toString());
            click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
            Intent market = shadowOf(start).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertNull("no way past the dialog", shadowOf(start).getNextStartedActivity());
        } finally {
            Device.server().state().area("company").add("version", saved);
        }
    }

    @Test
    public void newerOptionalVersionCanBeDeclined() {
        JsonObject saved = setVersion(300, 1);
        try {
            Activity start = Device.start();
            AlertDialog dialog = awaitDialog();
            assertNull(shadowOf(start).getNextStartedActivity());
            click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
            assertTrue(Device.next(start) instanceof LoginActivity);
        } finally {
            Device.server().state().area("company").add("version", saved);
        }
    }

    @Test
    public void flightAttendantWithAJobIsRoutedToTheAuditScreen() {
        JsonObject user = newUser("attendant.core@example.com");
        synchronized (Device.server().state()) {
            user.add("Jobs", com.google.gson.JsonParser.parseString("[{\"Id\": 299, \"JobId\": 2, \"RightIds\": [4096]}]"));
        }
        LoginActivity login = typeAndSignIn("attendant.core@example.com", Device.AGENT_PASSWORD);
        Device.await("the next screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("NewAuditActivity", nextStarted(login));
        assertEquals(2, PreferencesHelper.getCurrentJobId(app));
    }

    @Test
    public void startClosesBehindTheAuditScreenOfAFlightAttendant() {
        JsonObject user = newUser("attendant.start@example.com");
        synchronized (Device.server().state()) {
            user.add("Jobs", com.google.gson.JsonParser.parseString("[{\"Id\": 298, \"JobId\": 2, \"RightIds\": [4096]}]"));
        }
        LoginActivity login = typeAndSignIn("attendant.start@example.com", Device.AGENT_PASSWORD);
        Device.await("the audit screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("NewAuditActivity", nextStarted(login));
        Activity again = Device.start();
        Device.await("the audit screen", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals("NewAuditActivity", nextStarted(again));
        assertTrue("the start screen closes", again.isFinishing());
    }

    // Sign in with e-mail and password

    @Test
    public void signInWithEmailAndPasswordOpensHome() {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        assertEquals("NewsfeedRedesignActivity", home.getClass().getSimpleName());
        State.Received login = last("POST", "/UserService/login");
        assertTrue(login.body().contains("\"PasswordHash\":\"abcd42066f55af2adfdfc8c4ba0ad5636fe0af29\""));
        assertFalse(login.body().contains(Device.AGENT_PASSWORD));
        assertEquals(Integer.valueOf(101), Device.server().state().sessions.get(PreferencesHelper.getToken(app)));
        assertEquals(101, PreferencesHelper.getUserId(app));
        assertTrue(received("GET", "/UserService/user/" + PreferencesHelper.getToken(app) + "/accountinfo"));
    }

    @Test
    public void userWithoutALockPatternCreatesOneOnTheHomeScreen() {
        JsonObject user = newUser("nopattern@example.com");
        synchronized (Device.server().state()) {
            user.add("LockPatternHash", com.google.gson.JsonNull.INSTANCE);
        }
        Activity home = Device.next(typeAndSignIn("nopattern@example.com", Device.AGENT_PASSWORD));
        LockPatternActivity pattern = Device.next(home);
        pattern.onPatternDrawn(6, 7, 8);
        pattern.onPatternDrawn(6, 7, 8);
        returnResult(home, pattern);
        Device.await("the pattern saved", () -> sha1("678").equalsIgnoreCase(Api.str(user, "LockPatternHash")));
    }

    @Test
    public void signInChecksEmailAndPasswordBeforeSending() {
        LoginActivity login = (LoginActivity) Device.next(Device.start());
        typeAndSignIn(login, "agent@", "agent123");
        assertEquals(app.getString(R.string.emailAddressInvalidError), login.emailText.getError().toString());
        typeAndSignIn(login, Device.AGENT, "");
        assertEquals(app.getString(R.string.field_required_error_message), login.passwordText.getError().toString());
        typeAndSignIn(login, Device.AGENT, "abc");
        assertEquals(app.getString(R.string.error_login_minimum_password_length), login.passwordText.getError().toString());
        Device.settle();
        assertFalse(received("POST", "/UserService/login"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        LoginActivity login = (LoginActivity) Device.next(Device.start());
        typeAndSignIn(login, Device.AGENT, "wrong-password");
        Device.await("the error", () -> login.errorTextView.getVisibility() == View.VISIBLE);
        assertEquals("The e-mail or password is incorrect", login.errorTextView.getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.forgotPasswordText).getVisibility());
        assertFalse(PreferencesHelper.getLoggedIn(app));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void phoneNumberIsAskedWhenTheDeviceHasNone() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(null);
        LoginActivity login = (LoginActivity) Device.next(Device.start());
        typeAndSignIn(login, Device.AGENT, Device.AGENT_PASSWORD);
        AlertDialog dialog = awaitDialog();
        EditText phone = dialog.findViewById(R.id.input);
        phone.setText("555-010");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.login_invalid_phone), phone.getError().toString());
        phone.setText("212-736-5000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity home = Device.next(login);
        assertEquals("NewsfeedRedesignActivity", home.getClass().getSimpleName());
        String body = last("POST", "/UserService/login").body();
        assertTrue(body, body.contains("\"PhoneNumber\":\"2127365000\""));
    }


    @Test
    public void signInAfterTheBatteryExemptionIsDeclined() {
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        Activity start = Device.start();
        Intent[] signIn = {null};
        Device.await("the sign-in screen", () -> {
            Intent open = shadowOf(start).getNextStartedActivity();
            if (open != null && open.getComponent() != null) signIn[0] = open; // past the start screen's own prompt
            return signIn[0] != null;
        });
        LoginActivity login = Device.launch(signIn[0]);
        Device.settle();
        Intent prompt = null;
        for (Intent open; (open = shadowOf(login).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(open.getAction())) prompt = open;
        }
        assertNotNull("the exemption asked for", prompt);
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.runOnMainSync(() -> android.callActivityOnPause(login));
        shadowOf(login).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        android.runOnMainSync(() -> android.callActivityOnResume(login));
        Device.settle();
        for (Intent open; (open = shadowOf(login).getNextStartedActivity()) != null; ) {
            assertFalse("the exemption asked again", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(open.getAction()));
        }

        typeAndSignIn(login, Device.AGENT, Device.AGENT_PASSWORD);
        Activity home = Device.next(login);
        assertEquals("NewsfeedRedesignActivity", home.getClass().getSimpleName());
    }

    // Express sign-in

    @Test
    public void expressSignInByQrCodeThenLockPattern() throws Exception {
        LoginActivity login = (LoginActivity) Device.next(Device.start());
        click(login.findViewById(R.id.expressSignInButton));
        FragmentActivity scanner = Device.next(login);
        BarCodeScannerFragment camera = (BarCodeScannerFragment) scanner.getSupportFragmentManager()
                .findFragmentById(R.id.barcodeFragmentContainer);
        camera.decodeFrame(qrFrame(Device.AGENT, 240), 240, 240);
        returnResult(login, scanner);
        assertEquals(Device.AGENT, login.emailText.getText().toString());
        LockPatternActivity pattern = Device.next(login);
        pattern.onPatternDrawn(0, 3, 6, 7, 8);
        returnResult(login, pattern);
        assertEquals("NewsfeedRedesignActivity", Device.next(login).getClass().getSimpleName());
        String body = last("POST", "/UserService/login").body();
        assertTrue(body, body.contains("\"LockPatternHash\":\"76d1dabed06c7a234de1caab62e84969e34d770e\""));
        assertFalse(body.contains("PasswordHash\":\""));
    }

    @Test
    public void expressSignInByNfcTag() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        Activity start = Device.start();
        Intent[] started = new Intent[1];
        Device.await("the sign-in screen", () -> (started[0] = shadowOf(start).getNextStartedActivity()) != null);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, started[0]).setup();
        LoginActivity login = controller.get();
        assertEquals(login, shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {
                new NdefMessage(NdefRecord.createMime("application/com.cyririo.android-nfc", Device.LEAD.getBytes()))});
        controller.pause().newIntent(tag).resume(); // Android pauses an activity around a new intent
        LockPatternActivity pattern = Device.next(login);
        assertEquals(Device.LEAD, login.emailText.getText().toString());
        pattern.onPatternDrawn(0, 1, 2, 5, 8);
        returnResult(login, pattern);
        assertEquals("NewsfeedRedesignActivity", Device.next(login).getClass().getSimpleName());
        assertEquals(102, PreferencesHelper.getUserId(app));
    }

    // Forced set-up after sign-in

    @Test
    public void forcedSetUpTakesNewPasswordPatternAndSecurityAnswers() {
        JsonObject user = newUser("forced@example.com", "TemporaryPassword", "MustChangePassword");
        LoginActivity login = typeAndSignIn("forced@example.com", Device.AGENT_PASSWORD);
        Activity newPassword = Device.next(login);
        ((EditText) newPassword.findViewById(R.id.passwordText)).setText("newpass1");
        ((EditText) newPassword.findViewById(R.id.confirmPasswordText)).setText("newpass1");
        click(newPassword.findViewById(R.id.password_submit));
        LockPatternActivity pattern = Device.next(newPassword);
        pattern.onPatternDrawn(2, 4, 6);
        pattern.onPatternDrawn(2, 4, 6);
        returnResult(newPassword, pattern);
        Device.await("the new credentials", newPassword::isFinishing);
        returnResult(login, newPassword);

        Activity questions = Device.next(login);
        TextView number = questions.findViewById(R.id.questionNumber);
        Device.await("the questions", () -> number.getText().length() > 0);
        answerSecurityQuestion(questions, 0, "Rex");
        answerSecurityQuestion(questions, 1, "Green");
        Device.await("the answers saved", questions::isFinishing);
        returnResult(login, questions);
        assertEquals("NewsfeedRedesignActivity", Device.next(login).getClass().getSimpleName());

        synchronized (Device.server().state()) {
            assertTrue(sha1("newpass1").equalsIgnoreCase(user.get("PasswordHash").getAsString()));
            assertTrue(sha1("246").equalsIgnoreCase(user.get("LockPatternHash").getAsString()));
            assertFalse(user.get("MustChangePassword").getAsBoolean());
            assertEquals(user.get("Id").getAsInt(), (int) Device.server().state().sessions.get(PreferencesHelper.getToken(app)));
            assertEquals(2, answersOf(user.get("Id").getAsInt()));
        }
        assertFalse(PreferencesHelper.getMustChangeCredentials(app));
    }

    @Test
    public void pendingSetUpReturnsToSignInAtTheNextStart() {
        newUser("pending@example.com", "MustChangePassword");
        LoginActivity login = typeAndSignIn("pending@example.com", Device.AGENT_PASSWORD);
        Device.next(login);
        assertTrue(PreferencesHelper.getMustChangeCredentials(app));
        Activity again = Device.next(Device.start());
        assertTrue(again instanceof LoginActivity);
        assertFalse(received("GET", "/UserService/checkloggedin/" + PreferencesHelper.getToken(app)));
    }

    // Forgotten password

    @Test
    public void forgottenPasswordIsResetThroughSecurityQuestions() {
        JsonObject user = newUser("forgetful@example.com");
        addAnswers(user.get("Id").getAsInt(), "rex", "lima");
        LoginActivity login = (LoginActivity) Device.next(Device.start());
        login.emailText.setText("forgetful@example.com");
        click(login.findViewById(R.id.forgotPasswordText));
        AlertDialog email = awaitInputDialog(null);
        assertEquals("forgetful@example.com", ((EditText) email.findViewById(R.id.input)).getText().toString());
        click(email.getButton(AlertDialog.BUTTON_POSITIVE));

        AlertDialog first = answer(awaitInputDialog(email), "Fido");
        AlertDialog again = awaitInputDialog(first);
        assertEquals(app.getString(R.string.security_question_incorrect_answer),
                ((EditText) again.findViewById(R.id.input)).getError().toString());
        answer(awaitInputDialog(answer(again, " Rex ")), "LIMA");

        Activity reset = Device.next(login);
        ((EditText) reset.findViewById(R.id.passwordText)).setText("fresh123");
        ((EditText) reset.findViewById(R.id.confirmPasswordText)).setText("fresh123");
        click(reset.findViewById(R.id.password_submit));
        Device.await("the new password", reset::isFinishing);
        returnResult(login, reset);
        assertEquals("NewsfeedRedesignActivity", Device.next(login).getClass().getSimpleName());
        synchronized (Device.server().state()) {
            assertTrue(sha1("fresh123").equalsIgnoreCase(user.get("PasswordHash").getAsString()));
        }
    }

    // The bottom bar

    @Test
    public void bottomBarShowsBadgeCountsAndOpensEachTab() {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        GlobalBottomNavigationButton news = home.findViewById(R.id.newsfeed), bulletins = home.findViewById(R.id.bulletins),
                more = home.findViewById(R.id.more);
        Device.await("the badges' count asked of the server",
                () -> received("GET", "/NewsService/news/updates/count/" + PreferencesHelper.getToken(app)));
        Device.await("the badges", () -> news.getNotificationCount() == 3);
        assertEquals(1, bulletins.getNotificationCount());
        assertEquals(1, more.getNotificationCount());
        assertEquals("WorkActivity", tab(home, R.id.work));
        assertEquals(ChannelServer.disableChannels ? "DisableChannelsActivity" : "ChannelActivity", tab(home, R.id.messages));
        assertEquals("BulletinsActivity", tab(home, R.id.bulletins));
        assertEquals("MoreActivity", tab(home, R.id.more));
    }

    // More

    @Test
    public void moreShowsTheUserAndLogsOut() {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        String token = PreferencesHelper.getToken(app);
        click(home.findViewById(R.id.more));
        MoreActivity more = Device.next(home);
        assertEquals("Ana Morales", ((TextView) more.findViewById(R.id.user_name)).getText().toString());
        click(more.findViewById(R.id.logout));
        click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(Device.next(more) instanceof LoginActivity);
        Device.await("the server's logout", () -> !Device.server().state().sessions.containsKey(token));
        Device.await("the app's logout", () -> "".equals(PreferencesHelper.getToken(app)));
        assertTrue(received("POST", "/UserService/logout/" + token));
        assertEquals("", PreferencesHelper.getToken(app));
        assertFalse(PreferencesHelper.getLoggedIn(app));
    }

    // Settings

    @Test
    public void settingsChangeTheLockPatternAndTheLanguage() {
        JsonObject user = newUser("settings@example.com");
        SettingsActivity settings = openSettings("settings@example.com");
        PreferenceFragment fragment = settingsFragment(settings);
        assertEquals("7.8.10 (208)", fragment.findPreference(PreferencesFragment.VERSION_PREFERENCE).getSummary().toString());

        clickPreference(fragment, app.getString(R.string.eula_key));
        assertEquals("EulaActivity", nextStarted(settings));
        clickPreference(fragment, app.getString(R.string.lockPattern));
        LockPatternActivity pattern = Device.next(settings);
        pattern.onPatternDrawn(8, 4, 0);
        pattern.onPatternDrawn(8, 4, 0);
        returnResult(settings, pattern);
        Device.await("the new pattern", () -> user.get("LockPatternHash").getAsString().equalsIgnoreCase(sha1("840")));

        clickPreference(fragment, PreferencesFragment.LANGUAGE);
        pickItem(1);
        assertEquals("InitialUploadActivity", nextStarted(settings));
        Device.await("the language sent", () -> user.get("LanguageId").getAsInt() == 2);
        assertEquals("es", app.getResources().getConfiguration().locale.getLanguage());
    }

    // Session expiry and in-screen notifications

    @Test
    public void sessionEndedByTheServerSendsTheUserToSignIn() {
        JsonObject user = newUser("expiring@example.com");
        // Screens opened as Android runs them (the one below is paused and stopped), so that only
        // the screen in front listens for in-app notifications.
        ActivityController<?> screen = Robolectric.buildActivity(InitialUploadActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        typeAndSignIn((LoginActivity) (screen = nextScreen(screen)).get(), "expiring@example.com", Device.AGENT_PASSWORD);
        click((screen = nextScreen(screen)).get().findViewById(R.id.more));
        click((screen = nextScreen(screen)).get().findViewById(R.id.settings));
        Activity settings = (screen = nextScreen(screen)).get();
        Device.settle();
        synchronized (Device.server().state()) {
            Device.server().state().sessions.remove(PreferencesHelper.getToken(app));
        }
        clickPreference(settingsFragment(settings), app.getString(R.string.lockPattern));
        LockPatternActivity pattern = Device.next(settings);
        pattern.onPatternDrawn(1, 2, 3);
        pattern.onPatternDrawn(1, 2, 3);
        returnResult(settings, pattern);
        assertTrue(Device.next(settings) instanceof LoginActivity);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.session_expired)));
        assertFalse(PreferencesHelper.getLoggedIn(app));
        assertFalse("not saved without a session", sha1("123").equalsIgnoreCase(user.get("LockPatternHash").getAsString()));
    }

    @Test
    public void notificationBroadcastShowsOnTheCurrentScreen() throws Exception {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        GlobalBottomNavigationButton bulletins = home.findViewById(R.id.bulletins);
        Device.await("the badges", () -> bulletins.getNotificationCount() == 1);
        pushBulletinPosted();
        assertEquals(2, bulletins.getNotificationCount());
    }

    @Test
    public void aNotificationUnregisteredWithoutMutingNoLongerShowsOnTheScreen() throws Exception {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        GlobalBottomNavigationButton bulletins = home.findViewById(R.id.bulletins);
        Device.await("the badges", () -> bulletins.getNotificationCount() == 1);
        ((NotificationActionBarActivity) home).unregisterNotification(ActivityType.BulletinPosted, false);
        // The screen goes to the background and comes back, and listens anew.
        Device.leaveAndComeBack(home);
        Device.settle();
        pushBulletinPosted();
        assertEquals(1, bulletins.getNotificationCount());
    }

    /** The push for a new bulletin reaches the app, as its notification broadcast. */
    private void pushBulletinPosted() throws JSONException {
        JSONObject posted = new JSONObject().put("type", ActivityType.BulletinPosted.getValue()).put("senderId", 102)
                .put("message", "A new bulletin");
        app.sendOrderedBroadcast(new CyririoNotificationIntent(posted.toString()), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The store of the update counts, once seeded, says so. */
    @Test
    public void updateCountsStoreOnceSeededIsInitialized() {
        Store store = Store.getInstance();
        assertFalse(store.getInitialized(app.getContentResolver()));
        store.initialize(app.getContentResolver());
        assertTrue(store.getInitialized(app.getContentResolver()));
    }

    /** New planned dates of mission tasks (sub-type 32) reach the app while no mission is open; the app takes them without a crash. */
    @Test
    public void taskDatesChangedWithNoMissionOpen() throws Exception {
        Activity home = Device.signIn(Device.AGENT, Device.AGENT_PASSWORD);
        assertNull(GlobalMissionService.getInstance().getCurrentMission());
        JSONObject dates = new JSONObject().put("TeamMissionTaskId", 1500120).put("CurrentPlannedStartDate", "2030-01-01T10:00:00")
                .put("CurrentPlannedEndDate", "2030-01-01T10:10:00").put("Duration", 600);
        JSONObject changed = new JSONObject().put("type", ActivityType.TeamMissionConfigurationChange.getValue()).put("subType", 32)
                .put("metadata", new JSONObject().put("TeamMissionTasksPlannedDates", new JSONArray().put(dates)));
        ForcedNotificationHandler.getInstance().handleTeamMissionMissionTypeChanged(home, new ActivityNotification(changed));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Developer preferences

    @Test
    public void developerEnvironmentSetsEveryUrlByTheSameIndex() {
        DeveloperPreferences developer = Device.launch(new Intent(app, DeveloperPreferences.class));
        String[] environments = app.getResources().getStringArray(R.array.environments);
        int last = environments.length - 1;
        clickPreference(developer.getListView(), developer.findPreference(app.getString(R.string.global_environment_key)));
        pickItem(last);
        assertEquals(url(R.array.server_url_list, last), PreferencesHelper.getServerURL(app));
        assertEquals(url(R.array.firebase_url_list, last), PreferencesHelper.getFirebaseUrl(app));
        assertEquals(url(R.array.observation_url_list, last), PreferencesHelper.getObservationUrl(app));
        assertEquals(url(R.array.amazon_images_url_list, last), PreferencesHelper.getAmazonImagesUrl(app));
        assertEquals(url(R.array.mattermost_url_list, last), PreferencesHelper.getMatterMostUrl(app));
        assertEquals(url(R.array.channel_url_list, last), PreferencesHelper.getChannelUrl(app));
        assertEquals(environments[last], PreferencesHelper.getEnvironment(app));
    }

    // helpers

    private String url(int array, int index) {
        return app.getResources().getStringArray(array)[index].toLowerCase();
    }

    private static String sha1(String text) {
        try {
            return AuthenticationUtils.SHA1(text);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The simple name of the screen a tap on a bottom bar tab opens. */
    private static String tab(Activity screen, int id) {
        click(screen.findViewById(id));
        return nextStarted(screen);
    }

    private static String nextStarted(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull("a started screen", started);
        String name = started.getComponent().getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** A tap on an item of the list dialog shown last. */
    private static void pickItem(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a preference's row in a settings list. */
    private static void clickPreference(PreferenceFragment fragment, String key) {
        clickPreference((ListView) fragment.getView().findViewById(android.R.id.list), fragment.findPreference(key));
    }

    private static void clickPreference(ListView list, Preference preference) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }

    /** Opens the screen that the one in front starts, pausing and stopping that one as Android does. */
    private static ActivityController<?> nextScreen(ActivityController<?> front) {
        Intent[] started = new Intent[1];
        Device.await("a screen opened by " + front.get().getClass().getSimpleName(),
                () -> (started[0] = shadowOf(front.get()).getNextStartedActivity()) != null);
        try {
            ActivityController<?> next = Robolectric.buildActivity(
                    Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]);
            front.pause();
            next.setup();
            front.stop();
            return next;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs in and opens Settings from More. */
    private static SettingsActivity openSettings(String email) {
        Activity home = Device.next(typeAndSignIn(email, Device.AGENT_PASSWORD));
        Device.await("the user's languages", () -> PreferencesHelper.getUserLanguages(home) != null);
        click(home.findViewById(R.id.more));
        MoreActivity more = Device.next(home);
        click(more.findViewById(R.id.settings));
        return Device.next(more);
    }

    private static PreferenceFragment settingsFragment(Activity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentByTag(PreferencesFragment.class.getName());
    }

    /** From the app's start to a click on sign-in; returns the sign-in screen. */
    private static LoginActivity typeAndSignIn(String email, String password) {
        LoginActivity login = (LoginActivity) Device.next(Device.start());
        typeAndSignIn(login, email, password);
        return login;
    }

    /** Hands what a finished screen returns to the screen that started it for a result, as Android does. */
    private static void returnResult(Activity to, Activity from) {
        assertTrue(from.getClass().getSimpleName() + " finished", from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A camera frame (its luminance plane) showing the QR code of text. */
    private static byte[] qrFrame(String text, int size) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] frame = new byte[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) frame[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
        }
        return frame;
    }

    /** A new account like the agent's (same password and pattern), for a test that changes it. */
    private static JsonObject newUser(String email, String... flags) {
        State s = Device.server().state();
        synchronized (s) {
            JsonObject u = s.userByEmail(Device.AGENT).deepCopy();
            u.addProperty("Id", s.newId());
            u.addProperty("Email", email);
            for (String flag : flags) u.addProperty(flag, true);
            s.list("users", "users").add(u);
            return u;
        }
    }

    private static void addAnswers(int userId, String first, String second) {
        State s = Device.server().state();
        synchronized (s) {
            s.list("credentials", "answers").add(Api.obj("UserId", userId, "QuestionId", 1, "Answer", first));
            s.list("credentials", "answers").add(Api.obj("UserId", userId, "QuestionId", 2, "Answer", second));
        }
    }

    private static int answersOf(int userId) {
        int n = 0;
        synchronized (Device.server().state()) {
            for (com.google.gson.JsonElement a : Device.server().state().list("credentials", "answers")) {
                if (a.getAsJsonObject().get("UserId").getAsInt() == userId) n++;
            }
        }
        return n;
    }

    /** Picks the question at index in the list the question field opens, and answers it. */
    private static void answerSecurityQuestion(Activity screen, int index, String text) {
        click(screen.findViewById(R.id.questionText));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ((EditText) screen.findViewById(R.id.answerText)).setText(text);
        click(screen.findViewById(R.id.securitySubmitButton));
    }

    private static AlertDialog answer(AlertDialog question, String text) {
        ((EditText) question.findViewById(R.id.input)).setText(text);
        click(question.getButton(AlertDialog.BUTTON_POSITIVE));
        return question;
    }

    /** The next dialog with a text field, other than the one given. */
    private static AlertDialog awaitInputDialog(AlertDialog previous) {
        AlertDialog[] found = new AlertDialog[1];
        Device.await("a dialog with a text field", () -> {
            for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
                if (d != previous && d.isShowing() && d instanceof AlertDialog && d.findViewById(R.id.input) != null) {
                    found[0] = (AlertDialog) d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static void typeAndSignIn(LoginActivity login, String email, String password) {
        login.emailText.setText(email);
        login.passwordText.setText(password);
        login.signButton.performClick();
    }

    /** A tap: the click, then what it posts to the main thread. */
    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog awaitDialog() {
        Device.await("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static JsonObject setVersion(int latest, int minimum) {
        JsonObject company = Device.server().state().area("company");
        JsonObject saved = company.getAsJsonObject("version");
        company.add("version", Api.obj("AndroidVersion", latest, "SasVersion", minimum));
        return saved;
    }

    private static boolean received(String method, String path) {
        return find(r -> r.method().equals(method) && r.path().equalsIgnoreCase(path)) != null;
    }

    private static State.Received last(String method, String path) {
        State.Received found = find(r -> r.method().equals(method) && r.path().equalsIgnoreCase(path));
        assertNotNull(method + " " + path, found);
        return found;
    }

    private static State.Received find(Predicate<State.Received> match) {
        java.util.List<State.Received> all = Device.server().state().received;
        synchronized (all) {
            for (int i = all.size() - 1; i >= mark; i--) if (match.test(all.get(i))) return all.get(i);
        }
        return null;
    }
}
