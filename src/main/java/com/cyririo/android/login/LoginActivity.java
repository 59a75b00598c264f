/*
 * Runs the login screen. A user signs in with email and password, or supplies an email by QR scan
 * or NFC tag and then draws a lock pattern; either way the resulting hash goes through
 * verifyPhoneNumberAndSignIn, which makes sure a valid phone number is stored before signIn calls
 * the user service. processSignInResult stores the session in shared preferences and then moves
 * through a chain of activity results: new password, security questions, account info, user jobs,
 * and finally the background loads that open the audit or newsfeed screen. Alongside this,
 * establishPhoneNumber reads the number from the device, its SIM subscriptions or a background
 * lookup by IMEI, and records each attempt in clientLoginData, which is sent with the sign-in. A
 * session already flagged as logged in, with a token and cached account info, skips the form and
 * goes straight to loading jobs.
 */
package com.cyririo.android.login;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.DeveloperPreferences;
import com.cyririo.android.NfcActivityContext;
import com.cyririo.android.PreferencesActivity;
import com.cyririo.android.R;
import com.cyririo.android.auditor.NewAuditActivity;
import com.cyririo.android.cache.controller.WakeServiceController;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.controller.ResetPasswordManager;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.Job;
import com.cyririo.android.login.model.UserRight;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.newsfeed.model.NewsCache;
import com.cyririo.android.newsfeed.model.NewsCacheRedesign;
import com.cyririo.android.newsfeed.redesign.NewsfeedRedesignActivity;
import com.cyririo.android.nfc.NfcUtils;
import com.cyririo.android.offline.LoadingSource;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.retrofitservices.CompanyServiceRetrofit;
import com.cyririo.android.retrofitservices.ConfigurationServiceRetrofit;
import com.cyririo.android.server.ConfigurationService;
import com.cyririo.android.server.UserService;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.AuthenticationUtils;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.DeviceUtil;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.LoginUtils;
import com.cyririo.android.util.PermissionUtil;
import com.cyririo.android.util.PhoneNumberFilter;
import com.cyririo.android.util.PhoneNumberTextWatcher;
import com.cyririo.android.util.PreferencesHelper;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements NfcActivityContext.NfcHandler {

    /**
     * Request codes for onActivityResult. Permission requests reuse 2 and 3, but those answers
     * come back through onRequestPermissionsResult, so they do not clash with these.
     */
    public static final int REQUEST_PATTERN = 1;
    /**
     * Passed as true to the newsfeed screen when the account has no lock pattern.
     */
    public static final String EXTRA_NO_LOCK_PATTERN = "extraNoLockPattern";
    public static final String PASSWORD_EXTRA = "password";
    public static final String LOGGED_EXTRA = "loggedInExtra";
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    public static final String HAS_READ_NFC_DATA = "hasReadNfcData";
    public static final String WAITING_FOR_PHONE_NUMBER = "waitingForPhoneNumber";
    private static final String PHONE_NR_SOURCE_EXTRA = "phoneNumberSourceExtra";
    public static final int REQUEST_SET_INITIAL_CREDENTIALS = 2;
    public static final int REQUEST_SET_SECURITY_QUESTIONS = 3;
    public static final int REQUEST_QR_CODE_SCAN = 4;
    /**
     * Checked in validateUserInput: a 3-character password such as abc is rejected, while abcd
     * passes.
     */
    public static final int MINIMUM_PASSWORD_LENGTH = 4;

    private static final String TAG = LoginActivity.class.getName();
    /**
     * These widget fields are assigned by ButterKnife.inject in onCreate through the generated
     * injector and nulled by its reset.
     */
    @InjectView(R.id.emailAddressText)
    public EditText emailText;
    @InjectView(R.id.passwordText)
    public EditText passwordText;
    @InjectView(R.id.loadingAnimation)
    public ImageView loadingAnimation;
    @InjectView(R.id.login_error_txt)
    public TextView errorTextView;
    @InjectView(R.id.signInBtn)
    public Button signButton;
    private String email;
    private String password;
    /**
     * One of these two carries the credential for an attempt; every path that sets one sets the
     * other to null before signing in.
     */
    private String passwordHash;
    private String patternHash;
    private String amazonPhoto;
    /**
     * Set from the Channels entry of FeatureFlags in the sign-in result and stored with the
     * session.
     */
    private boolean isChannelEnabled = false;
    private NfcActivityContext nfcContext;
    /**
     * Stays true once any resume finds NFC data, because onResume ORs into it and saved state
     * carries it across recreation.
     */
    private boolean dataDetected = false;
    /**
     * Set from UserMustChangePassword; optBoolean gives false when the key is missing.
     */
    private Boolean changePassword;
    /**
     * Read again when security questions complete, to decide whether the must-change-credentials
     * flag is cleared.
     */
    private boolean mustSetSecurityQuestions;
    /**
     * True for a restored session or after new credentials are set; otherwise taken from
     * HasLockPattern. When false, openNewsFeedActivity adds EXTRA_NO_LOCK_PATTERN.
     */
    private boolean hasLockPattern = false;
    private String phoneNumber;
    /**
     * Diagnostic text built by addToClientLoginData and passed to signIn. It is reset on each
     * resume and rebuilt from device info and phone lookups.
     */
    private StringBuilder clientLoginData;

    /**
     * True while a pending phone lookup has not reported back. While set, it blocks the direct
     * sign-in branch of verifyPhoneNumberAndSignIn.
     */
    private boolean waitingForPhoneNumber = false;
    /**
     * Registered in retrievePhoneNumberInformation and unregistered in onStop.
     */
    private BroadcastReceiver phoneReceiver;
    /**
     * These two flags limit the enable-NFC dialog and the battery prompt to one showing per
     * activity instance.
     */
    private boolean isNfcEnableShown;
    private boolean isBatteryPromptShown;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);
        // Must run after setContentView, since the injector looks the widgets up in the inflated
        // layout and the listeners below use them.
        ButterKnife.inject(this);

        // Reads or requests the phone number before retrievePhoneNumberInformation checks what was
        // stored.
        establishPhoneNumber();

        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides any earlier error before a new attempt.
                errorTextView.setVisibility(View.INVISIBLE);
                signInClickHandler();
            }
        });

        errorTextView.setVisibility(View.INVISIBLE);

        findViewById(R.id.forgotPasswordText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordClickHandler();
            }
        });

        // A long press on the express button opens the options menu; a plain click is set in
        // handleExpressSignInClickListener.
        findViewById(R.id.expressSignInButton).setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                openOptionsMenu();
                return true;
            }
        });

        handleExpressSignInClickListener();

        // Runs after establishPhoneNumber, so a number just saved from the device is picked up and
        // no receiver is registered for it.
        retrievePhoneNumberInformation();

        // Created here because onResume, onPause and onNewIntent all use nfcContext.
        nfcContext = new NfcActivityContext();
        nfcContext.onCreate(this, false);

        final String token = PreferencesHelper.getToken(getApplicationContext());
        // Auto-login needs a stored logged-in flag, a token and cached account info together; if
        // the account info is missing, the form stays on screen.
        if(PreferencesHelper.getLoggedIn(getApplicationContext()) && token != null){

            //Load the logged in user
            UserAccountInfo userAccountInfo = PreferencesHelper.getUserAccountInfo(getApplicationContext());
            if (userAccountInfo != null) {

                // Clears cached news before the user's data is reloaded.
                NewsCacheRedesign.deleteAll(this, false);

                // A restored session is treated as having a lock pattern, so the newsfeed opens
                // without EXTRA_NO_LOCK_PATTERN.
                hasLockPattern = true;
                WakeServiceController.setAlarm(this, WakeServiceController.Operation.RefreshPictureCache);
                WakeServiceController.setAlarm(this, WakeServiceController.Operation.DetectCurrentAirport);
                WakeServiceController.executeOperation(getApplicationContext(), WakeServiceController.Operation.DetectCurrentAirport);
                parseAndSaveUserAccountInfo(userAccountInfo);
                GlobalUserService.getInstance().setMe(UserContact.getCurrent(getApplicationContext()));
                // On success, loading jobs leads to callInitialBackgroundRequests, which leaves
                // this screen.
                loadUserJobs();
            }
        }

    }

    /**
     * Installs the express sign-in click. With camera permission it opens the QR scanner at once;
     * otherwise it asks for the permission with code 2, and onRequestPermissionsResult starts the
     * scanner if it is granted.
     */
    private void handleExpressSignInClickListener()
    {
        findViewById(R.id.expressSignInButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int permissionCheck = ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.CAMERA);
                if(permissionCheck == PackageManager.PERMISSION_GRANTED)
                {
                    startBarcodeSequence();
                }
                else
                {
                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.CAMERA}, 2);
                }
            }
        });
    }

    /**
     * Routes permission answers by the codes passed to requestPermissions: 2 for the camera and 3
     * for phone state. When PermissionUtil.verifyPermissions accepts the results, it retries the
     * action that needed the permission; otherwise it shows a denial toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode){
            case 2:
                if(PermissionUtil.verifyPermissions(grantResults))
                {
                    startBarcodeSequence();
                }
                else
                {
                    Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                if(PermissionUtil.verifyPermissions(grantResults))
                {
                    establishPhoneNumber();
                }
                else
                {
                    Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Acts only when no number is known yet. If preferences hold pending, it marks the screen as
     * waiting and registers a receiver for background-operation completion. The receiver clears
     * the wait and phoneNumber on any completion broadcast, but reloads the number only when the
     * operation was GetPhoneForImei and reported success.
     */
    private void retrievePhoneNumberInformation() {
        Log.d(TAG, "retrieving phone number information " + phoneNumber);
        if(phoneNumber == null || phoneNumber.length() == 0)
        {
            phoneNumber = PreferencesHelper.getPhoneNumber(this);
            // Calling equalsIgnoreCase on the constant gives false instead of throwing when the
            // stored number is null.
            if("pending".equalsIgnoreCase(phoneNumber))
            {
                waitingForPhoneNumber = true;
                phoneReceiver = new BroadcastReceiver(){
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        waitingForPhoneNumber = false;
                        phoneNumber = null;
                        // The operation type extra tells which background job finished; only
                        // GetPhoneForImei results can restore the number.
                        BackgroundOperationService.BackgroundOperationType callType = (BackgroundOperationService.BackgroundOperationType) intent.getSerializableExtra(BackgroundOperationService.EXTRA_OPERATION_TYPE);
                        if(callType == BackgroundOperationService.BackgroundOperationType.GetPhoneForImei) {
                            boolean result = intent.getBooleanExtra(BackgroundOperationService.EXTRA_RESULT, false);

                            if(result)
                            {
                                phoneNumber = PreferencesHelper.getPhoneNumber(LoginActivity.this);
                            }
                        }
                    }
                };
                registerReceiver(phoneReceiver, new IntentFilter(BackgroundOperationService.ACTION_OPERATION_COMPLETE));
            }


        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);
        // The developer menu entries are hidden on the login screen.
        menu.findItem(R.id.developerPreferences).setVisible(false);
        menu.findItem(R.id.sqlPreferences).setVisible(false);

        return true;
    }

    /**
     * Only the two preference screens open anything. Returning true reports every item as handled,
     * including ones with no case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.developerPreferences:
                startActivity(new Intent(this, DeveloperPreferences.class));
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PreferencesActivity.class));
                break;

        }
        return true;
    }

    /**
     * Restores the typed email and password text and the two flags under the keys
     * onSaveInstanceState wrote.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        emailText.setText(savedInstanceState.getString("email"));
        passwordText.setText(savedInstanceState.getString(LoginActivity.PASSWORD_EXTRA));

        dataDetected = savedInstanceState.getBoolean(HAS_READ_NFC_DATA);
        waitingForPhoneNumber = savedInstanceState.getBoolean(WAITING_FOR_PHONE_NUMBER);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts a fresh diagnostic log on each resume, beginning with device info, so entries
        // from earlier resumes are not sent.
        clientLoginData = null;
        addToClientLoginData(DeviceUtil.getDeviceInfo(this));

        // The |= keeps an earlier detection when this intent carries no NFC data.
        dataDetected |= nfcContext.checkForData(this, getIntent());

        // When NFC is supported but the context has not enabled reading, reading is turned on if
        // the adapter is on; if it is off, the user is asked once per instance to enable it.
        if(nfcContext.NFC_SUPPORTED && !nfcContext.getEnabled())
        {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if(nfcAdapter != null)
            {
                if(nfcAdapter.isEnabled())
                {
                    startNfcSequence(null);
                }
                else if (!isNfcEnableShown) {
                    isNfcEnableShown = true;
                    NfcUtils.showEnableNFCDialog(this);
                }
            }
        }
        checkBackgroundPermission();

        // Re-checks the phone number on every resume; this also appends its findings to the fresh
        // clientLoginData.
        establishPhoneNumber();
    }

    /**
     * On API 23 and later, asks the system once per instance to exempt this package from battery
     * optimizations, unless it is already exempt. The request names the package through a package:
     * URI.
     */
    private void checkBackgroundPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            if (!isBatteryPromptShown && powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName)) {
                isBatteryPromptShown = true;
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivityForResult(intent, 7);
            }

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // NfcActivityContext may rewrite the incoming intent; storing it with setIntent lets the
        // next onResume pass it to checkForData.
        setIntent(nfcContext.onNewIntent(intent));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("email", emailText.getEditableText().toString());
        outState.putString(LoginActivity.PASSWORD_EXTRA, passwordText.getEditableText().toString());
        outState.putBoolean(HAS_READ_NFC_DATA, dataDetected);
        outState.putBoolean(WAITING_FOR_PHONE_NUMBER, waitingForPhoneNumber);
        outState.putInt(PHONE_NR_SOURCE_EXTRA, PreferencesHelper.getPhoneNumberSource(this));

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops NFC reading while the screen is in the background; onResume turns it back on.
        nfcContext.disableNfc();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example on a second onStop after a single registration; the empty catch
        // swallows it.
        if(phoneReceiver != null) {
            try {
                waitingForPhoneNumber = false;
                unregisterReceiver(phoneReceiver);
            } catch (Exception ex) {

            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing this activity.
        moveTaskToBack(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Continues the multi-step flows started with startActivityForResult; each case picks the
        // next step from the request code and result code.
        switch (requestCode)
        {
            case REQUEST_PATTERN:
            {
                if (resultCode == RESULT_OK)
                {
                    // The user passed
                    patternHash = data.getStringExtra(LockPatternActivity._Pattern);
                    passwordHash = null;
                    email = emailText.getEditableText().toString().trim();
                    // The pattern path signs in with patternHash and no password hash.
                    verifyPhoneNumberAndSignIn();
                }
                else if (resultCode == RESULT_CANCELED)
                {
                }
                else if (resultCode == 8)
                {
                    // The user forgot the pattern
                    ResetPasswordManager resetPasswordManager = new ResetPasswordManager();
                    resetPasswordManager.beginReset(LoginActivity.this, emailText.getText().toString().trim(), ResetPasswordManager.ResetType.Pattern);
                }
                break;
            }
            case REQUEST_SET_INITIAL_CREDENTIALS:
                if (resultCode == RESULT_OK) {
                    // The new-password screen returns the session token. It is saved before the
                    // security questions screen, whose result leads on to getUserAccountInfo.
                    String token = data.getStringExtra("token");

                    if (token != null) {
                        PreferencesHelper.setToken(getApplicationContext(), token);
                        hasLockPattern = true;
                        //Save the token and get the answers to security questions
                        Intent securityQuestionIntent = new Intent(this, SecurityQuestionActivity.class);
                        startActivityForResult(securityQuestionIntent, REQUEST_SET_SECURITY_QUESTIONS);
                    } else
                        Toast.makeText(this, "Failed to set credentials. Null token", Toast.LENGTH_SHORT).show();
                } else if (resultCode == 2) {
                    Toast.makeText(this, "Failed to set credentials", Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_SET_SECURITY_QUESTIONS:
                if (resultCode ==  RESULT_OK) {
                    startAnimation();

                    // The must-change-credentials flag is cleared here only when the sign-in
                    // result did not also require security questions.
                    if(!mustSetSecurityQuestions) {
                        PreferencesHelper.setMustChangeCredentials(getApplicationContext(), false);
                        hasLockPattern = true;
                    }

                    getUserAccountInfo();
                } else if(resultCode == 2) {
                    Toast.makeText(this, "Failed to set security questions", Toast.LENGTH_SHORT).show();
                } else if(resultCode == RESULT_CANCELED) {
                    // Cancelling the security questions drops the stored user values, leaving the
                    // user on the form, signed out.
                    PreferencesHelper.resetUserValues(getApplicationContext());
                    stopAnimation();
                }
                break;
            case REQUEST_QR_CODE_SCAN:
                if (resultCode ==  RESULT_OK) {
                    String emailString = data.getStringExtra(ScannerActivity.EXTRA_SCAN_RESULT);
                    // The scan must yield a valid email. It then fills the form and asks for the
                    // lock pattern, whose result arrives as REQUEST_PATTERN.
                    if (emailString != null && isValidEmail(emailString)){
                        emailText.setText(emailString);
                        getLockPattern();
                    } else {
                        errorTextView.setText("Invalid email [" + emailString + "]");
                        errorTextView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case ResetPasswordManager.RESET_PASSWORD_REQUEST_CODE:
                {
                    // A successful password reset signs in straight away with the new hash.
                    if(resultCode == RESULT_OK)
                    {
                        //Get the new password hash and sign in again
                        passwordHash = data.getStringExtra(ResetPasswordActivity.NEW_PASSWORD_HASH);
                        patternHash = null;
                        verifyPhoneNumberAndSignIn();
                    }
                }
                break;
            case ResetPasswordManager.RESET_PATTERN_REQUEST_CODE:
                {
                    if (resultCode == RESULT_OK) {
                        // The user passed
                        patternHash = data.getStringExtra(LockPatternActivity._Pattern);
                        passwordHash = null;

                        // The reset-pattern screen must also return a temporary hold value;
                        // without it the new pattern is not sent and no sign-in follows.
                        String tempHold = data.getStringExtra(LockPatternActivity._Hold);
                        if(tempHold == null)
                        {
                            Toast.makeText(this, "Temporary token missing", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // Sends the new pattern with the hold value and signs in only if the
                        // service reports success.
                        ResetPasswordManager.resetPattern(this, patternHash, tempHold, new GlobalUserService.OnLoadListener() {
                            @Override
                            public void onLoadResult(Boolean result) {
                                if(result) {
                                    verifyPhoneNumberAndSignIn();
                                }
                            }
                        });
                    }
                }
                break;
            default:
        }
    }

    /**
     * Signs in with the email field and the current hashes once a usable phone number is stored. A
     * missing number, or one failing PHONE_VALIDATION_REGEX such as the placeholder pending, opens
     * the phone dialog; its confirm signs in with the typed number and skips the waiting and
     * empty-email checks below. A valid stored number signs in only when no lookup is pending and
     * the email field is not empty.
     */
    private void verifyPhoneNumberAndSignIn() {
        phoneNumber = PreferencesHelper.getPhoneNumber(this);
        if(phoneNumber == null || !phoneNumber.matches(PHONE_VALIDATION_REGEX))
        {
            showPhoneNumberDialog(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // PhoneNumberSource.valueOf(int) throws IllegalArgumentException for a stored
                    // code other than 0, 1, 2 or -1. A null clientLoginData is sent as null.
                    signIn(emailText.getText().toString(), passwordHash, patternHash, phoneNumber, PhoneNumberSource.valueOf(PreferencesHelper.getPhoneNumberSource(LoginActivity.this)), clientLoginData != null ? clientLoginData.toString() : null);
                }
            });
        }
        else if(waitingForPhoneNumber)
        {
            Toast.makeText(this, "Waiting for phone number", Toast.LENGTH_SHORT).show();
        }
        else
        {
            if(emailText.getText().toString().isEmpty() == false)
            {
                signIn(emailText.getText().toString(), passwordHash, patternHash, phoneNumber, PhoneNumberSource.valueOf(PreferencesHelper.getPhoneNumberSource(LoginActivity.this)), clientLoginData != null ? clientLoginData.toString() : null);
            }
        }
    }

    @Override
    public void onNfcTag(String tagId, String tagData) {
        // A tag carrying a valid email replaces the form's email and continues with the lock
        // pattern, just as a QR scan does.
        if(isValidEmail(tagData))
        {
            emailText.setText(tagData);
            email = emailText.getEditableText().toString().trim();
            getLockPattern();
        } else {
            Toast.makeText(this, "Wrong NFC data", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUnknownNfcTag(String tagName, String data, String tagId) {
        Toast.makeText(this, String.format(getString(R.string.unknown_data_type), tagName, data, tagId), Toast.LENGTH_LONG).show();
    }

    /**
     * Password path: clears old field errors, reads the form and validates it, then hashes the
     * password and clears any pattern hash before the phone check.
     */
    private void signInClickHandler() {
        emailText.setError(null);
        passwordText.setError(null);

        //Check that the user has entered a valid email address and password
        email = emailText.getEditableText().toString().trim();
        password = passwordText.getEditableText().toString();

        if (validateUserInput()) {
            PreferencesHelper.setUserIsTeamLead(getApplicationContext(), false);
            if (validateUserInput()) {
                try {
                    // Hashes the untrimmed password; only the email is trimmed.
                    passwordHash = AuthenticationUtils.SHA1(password);
                    patternHash = null;
                    verifyPhoneNumberAndSignIn();
                } catch (NoSuchAlgorithmException e) {
                    CyririoErrorHelper.logException(e);
                    stopAnimation();
                } catch (UnsupportedEncodingException e) {
                    CyririoErrorHelper.logException(e);
                } catch (IllegalArgumentException ia) {
                    CyririoErrorHelper.logException(ia);
                    Toast.makeText(getApplicationContext(), getString(R.string.login_invalid_text), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Pattern.matcher throws NullPointerException on null input; the catch turns that into false,
     * so null is simply an invalid email.
     */
    public static final boolean isValidEmail(CharSequence target) {
        try {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        } catch (NullPointerException npe) {
            return false;
        }
    }

    /**
     * Checks in this order and stops at the first failure, marking that field: empty email,
     * malformed email, empty password, then a password shorter than MINIMUM_PASSWORD_LENGTH. It
     * needs email and password to be non-null, as signInClickHandler sets them.
     */
    private Boolean validateUserInput() {
        if (email.equalsIgnoreCase("")) {
            setErrorOnEditText(emailText, R.string.field_required_error_message);
            return false;
        }
        if (!isValidEmail(email)) {
            setErrorOnEditText(emailText, R.string.emailAddressInvalidError);
            return false;
        }
        if (password.equalsIgnoreCase("")) {
            setErrorOnEditText(passwordText, R.string.field_required_error_message);
            return false;
        }
        if (password.length() < MINIMUM_PASSWORD_LENGTH) {
            setErrorOnEditText(passwordText, R.string.error_login_minimum_password_length);
            return false;
        }

        return true;
    }

    /**
     * Shows the message on the field and moves focus there, so the user lands on the field to fix.
     */
    private void setErrorOnEditText(EditText edit, int stringId) {
        edit.setError(getString(stringId));
        edit.requestFocus();
    }

    /**
     * Asks for a phone number in a non-cancelable dialog. It calls onClickListener only after a
     * valid entry has been saved with source Manual; Cancel just closes the dialog, and no sign-in
     * follows.
     */
    private void showPhoneNumberDialog(final View.OnClickListener onClickListener)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_AlertDialog);
        LayoutInflater inflater = this.getLayoutInflater();
        View layout = inflater.inflate(R.layout.edit_text_dialog, null);
        ((TextView) layout.findViewById(R.id.message)).setText(getString(R.string.login_phone_dialog_message));
        final EditText phone = (EditText)layout.findViewById(R.id.input);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.addTextChangedListener(new PhoneNumberTextWatcher());
        // The length filter caps input at 12 characters and the check below needs at least 12, so
        // only entries of exactly 12 characters are accepted.
        phone.setFilters(new InputFilter[]{new PhoneNumberFilter(), new InputFilter.LengthFilter(12)});

        AlertDialog.Builder builder = alertDialogBuilder
                .setPositiveButton(R.string.ok, null)
                .setCancelable(false).setNegativeButton(R.string.cancel, null)
                .setTitle(getString(R.string.login_phone_dialog_title)).setView(layout);

        final AlertDialog dialog = builder.create();
        dialog.show();
        // The positive button is rewired after show so that a failed check keeps the dialog open;
        // the builder's own button handling would dismiss it on any tap.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v2)
            {

                // Rejected in order: empty, an emergency number, a reserved number, then fewer
                // than 12 characters.
                if(phone.length() == 0)
                {
                    setErrorOnEditText(phone, R.string.login_input_phone_error);
                }
                else if(PhoneNumberUtils.isEmergencyNumber(phone.getText().toString()))
                {
                    setErrorOnEditText(phone, R.string.login_invalid_phone);
                }
                else if(PhoneNumberTextWatcher.isReservedPhoneNumber(phone.getText().toString().trim()))
                {
                    setErrorOnEditText(phone, R.string.login_invalid_phone);
                }
                else if(phone.getText().length() < 12)
                {
                    setErrorOnEditText(phone, R.string.login_invalid_phone);
                }
                else
                {
                    // Dashes are stripped before saving, so a 12-character entry 123-456-7890 is
                    // stored as 1234567890.
                    phoneNumber = phone.getText().toString().trim().replace("-", "");
                    PreferencesHelper.setPhoneNumber(LoginActivity.this, phoneNumber);
                    PreferencesHelper.setPhoneNumberSource(LoginActivity.this, PhoneNumberSource.Manual);
                    dialog.dismiss();
                    // Passes a null view because the caller's listener does not read it.
                    onClickListener.onClick(null);
                }
            }
        });
    }

    /**
     * Accepts an optional plus sign with a two-digit code, optionally in parentheses, then runs of
     * digits separated by spaces or dashes. String.matches needs the whole string to fit, so (+12)
     * 345-678 passes while pending or 345.678 fails.
     */
    public static final String PHONE_VALIDATION_REGEX = "(?:\\(?\\+\\d{2}\\)?\\s*)?\\d+(?:[ -]*\\d+)*$";

    /**
     * Parses the sign-in JSON. Token, FirstName, LastName and UserId are required: a missing one
     * throws JSONException, which is handled at the end. The other fields fall back to false, 0 or
     * an empty string. A non-empty token stores the session and picks the next step; an empty
     * token counts as a refused login.
     */
    public void processSignInResult(String loginJSONResult) {
        // The result carries the session tokens, so it is not written to the log
        Log.i("SPRNG", "Login result received");
        //Create object from return string
        try {
            // A body that is not a JSON object also throws JSONException and ends in the toast
            // below.
            JSONObject jobj = new JSONObject(loginJSONResult);
            //Extract values
            String token = jobj.getString("Token");
            String fireBaseToken = jobj.optString("FirebaseToken");
            String firstName = jobj.getString("FirstName");
            String lastName = jobj.getString("LastName");
            int userId = jobj.getInt("UserId");
            amazonPhoto = jobj.optString("Photo");
            boolean temporaryPassword = jobj.optBoolean("TemporaryPassword");
            changePassword = jobj.optBoolean("UserMustChangePassword");
            mustSetSecurityQuestions = jobj.optBoolean("UserMustEnterSecurityQuestions");
            boolean emailVerified = jobj.optBoolean("IsValidEmail");
            // Replaces hasLockPattern with the server's answer for this account, which the failure
            // branch and openNewsFeedActivity read.
            hasLockPattern = jobj.optBoolean("HasLockPattern");
            int activeCompanyId = jobj.optInt("ActiveCompanyId");

            JSONObject featureFlags = jobj.optJSONObject("FeatureFlags");
            if (featureFlags != null) {
                isChannelEnabled = featureFlags.optBoolean("Channels");
            }


            if (!token.equalsIgnoreCase("")) {
                //Save the token
                String FILE = "joinTempFile";
                SharedPreferences prefs = this.getSharedPreferences(FILE, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PreferencesHelper.FIRST_NAME, firstName);
                editor.putString(PreferencesHelper.LAST_NAME, lastName);
                editor.putString(PreferencesHelper.AMAZON_PHOTO, amazonPhoto);
                editor.putInt(PreferencesHelper.USER_ID, userId);
                editor.putInt(PreferencesHelper.ACTIVE_COMPANY_ID, activeCompanyId);
                editor.putString("token", token);

                // optString yields an empty string for an absent key; in that case nothing is
                // written and any earlier value under that key is kept.
                if(!fireBaseToken.equals("")) {
                    editor.putString(PreferencesHelper.FIREBASE_TOKEN, fireBaseToken);
                }

                editor.putBoolean(PreferencesHelper.IS_CHANNEL, isChannelEnabled);
                editor.putString(PreferencesHelper.EMAIL, email);
                editor.putBoolean("loggedIn", true);
                // Session start is stored as a GMT date-time string and last activity as epoch
                // milliseconds.
                editor.putString("sessionStartTime", DateUtil.convertDateToDateTimeString(new Date(), TimeZone.getTimeZone("GMT")));
                editor.putLong("timeSinceLastActivity", new Date().getTime());
                editor.apply();

                PreferencesHelper.setAcraUserId(getApplicationContext(), String.valueOf(userId));
                PreferencesHelper.setDataCleared(getApplicationContext(), false);
                //Save to singleton
                Log.i("User logged in: ", userId + " " + email + " " + firstName + " " + lastName);
                // The signed-in user is also held in GlobalUserService for the rest of the app.
                UserContact currentUser = new UserContact(userId, email, firstName, lastName, amazonPhoto, activeCompanyId);
                GlobalUserService.getInstance().setMe(currentUser);
                PreferencesHelper.setLoggedIn(this, true);

                //process a matter most login
                if (isChannelEnabled)
                    LoginUtils.processMatterMostLogin();

                // Clean up the News Feed model.
                NewsCache.deleteAll(this, false);

                // Refreshes the picture cache and airport detection now, and schedules both for
                // later.
                WakeServiceController.executeOperation(getApplicationContext(), WakeServiceController.Operation.RefreshPictureCache);
                WakeServiceController.setAlarm(this, WakeServiceController.Operation.RefreshPictureCache);
                WakeServiceController.setAlarm(this, WakeServiceController.Operation.DetectCurrentAirport);
                WakeServiceController.executeOperation(getApplicationContext(), WakeServiceController.Operation.DetectCurrentAirport);

                // Order of next steps: a temporary or must-change password goes first, through the
                // new-password screen whose result leads to security questions; otherwise come
                // required security questions; otherwise account info directly.
                if (temporaryPassword || changePassword) {
                    PreferencesHelper.setMustChangeCredentials(this, true);
                    Intent passwordChangeIntent = new Intent(this, NewPasswordActivity.class);
                    // The spinner stops while the user is on the password screen and restarts when
                    // the security questions complete.
                    stopAnimation();
                    startActivityForResult(passwordChangeIntent, REQUEST_SET_INITIAL_CREDENTIALS);
                } else if (mustSetSecurityQuestions) {
                    PreferencesHelper.setToken(getApplicationContext(), PreferencesHelper.getToken(getApplicationContext()));
                    PreferencesHelper.setFireBaseToken(getApplicationContext(), PreferencesHelper.getFirebaseToken(getApplicationContext()));
                    //Get user to select security answers
                    Intent securityQuestionIntent = new Intent(this, SecurityQuestionActivity.class);
                    startActivityForResult(securityQuestionIntent, REQUEST_SET_SECURITY_QUESTIONS);
                } else {
                    PreferencesHelper.setMustChangeCredentials(this, false);
                    getUserAccountInfo();
                }
            } else {
                // Clears the stored user values so the refused attempt leaves no session behind.
                PreferencesHelper.resetUserValues(this);
                errorTextView.setVisibility(View.VISIBLE);

                // A verified email, a pattern attempt and no pattern on the account together
                // replace the error text with the no-pattern message; otherwise the view shows
                // whatever text it already holds.
                if (emailVerified && patternHash != null && patternHash.length() > 0 && !hasLockPattern) {
                    errorTextView.setText(R.string.login_no_pattern);
                }

                stopAnimation();
            }
        } catch (JSONException e) {
            // JSON Conversion failed
            Toast.makeText(this, "JSON Conversion failed", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            stopAnimation();
        }
    }

    /**
     * Fetches account info with the stored token. Success caches it and loads jobs; failure stops
     * the spinner and shows a server error along with the forgot-password link.
     */
    private void getUserAccountInfo() {
        UserService.getInstance().getUserAccountInfo(new UserService.Callback() {
            @Override
            public void onGetUserAccountInfoResult(UserAccountInfo result, AsyncRequestResponse response, Throwable throwable) {
                if (result != null) {
                    //Cache the user settings info.
                    parseAndSaveUserAccountInfo(result);
                    //Go to the newsfeed activity
                    loadUserJobs();
                } else {
                    stopAnimation();
                    errorTextView.setVisibility(View.VISIBLE);
                    errorTextView.setText(R.string.server_error_message);
                    findViewById(R.id.forgotPasswordText).setVisibility(View.VISIBLE);
                }
            }
        }, PreferencesHelper.getToken(getApplicationContext()));
    }

    /**
     * Applies a culture string such as en-US as language en and country US, or a bare one such as
     * fr as language only. It stores the parts in default preferences and updates the base
     * context's configuration. On API 10 and below, a culture starting with am is refused with a
     * toast and nothing changes.
     */
    protected void setNewLocale(String locale) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 && locale.startsWith("am")) {
            Toast.makeText(LoginActivity.this, getString(R.string.language_amharic_not_supported), Toast.LENGTH_SHORT).show();
            return;
        }
        java.util.Locale myLocale;
        String[] loc = locale.split("-");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (loc.length > 1) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            prefsEditor.putString(getResources().getString(R.string.prefUserLanguage), loc[0]);
            prefsEditor.putString(PreferencesHelper.COUNTRY, loc[1]);
            prefsEditor.commit();
            myLocale = new java.util.Locale(loc[0], loc[1]);
        } else {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            prefsEditor.putString(getResources().getString(R.string.prefUserLanguage), locale);
            prefsEditor.commit();
            myLocale = new java.util.Locale(locale);
        }

        // Sets both the JVM default locale and the resources' locale, so later getString calls use
        // the new language.
        java.util.Locale.setDefault(myLocale);
        android.content.res.Configuration config = getBaseContext().getResources().getConfiguration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Applies the account language first, then caches the account info. A JSONException from these
     * steps is logged and shown as a toast, and both callers go on to loadUserJobs either way.
     */
    protected void parseAndSaveUserAccountInfo(UserAccountInfo userAccountInfo) {
        // Parse and cache the user settings object.
        try
        {
            setNewLocale(userAccountInfo.getLanguage().getCulture());

            PreferencesHelper.setUserAccountInfo(this, userAccountInfo);

            // Verify the JSON version of the profile.
            Log.i("Login", "Cached the user account info: " + userAccountInfo.toJSONObject());
        }
        catch (JSONException e) {
            Toast.makeText(this, getString(R.string.login_failed_to_parse_text), Toast.LENGTH_SHORT).show();
            CyririoErrorHelper.logException("Login", getString(R.string.login_failed_to_parse_text), e);
        }
    }

    /**
     * Starts the post-login loads without waiting for them, checks the app version, then picks the
     * first screen. A user with the FlightAttendant role and a job for it gets that job id stored
     * and opens the audit screen, which leaves this activity in place. Everyone else gets the
     * newsfeed, which clears the task.
     */
    protected void callInitialBackgroundRequests()
    {
        // The languages request puts its operation type on the intent directly, while the photo
        // cleanup uses the createIntent helper.
        Intent getLanguages = new Intent(this, BackgroundOperationService.class);
        getLanguages.putExtra(BackgroundOperationService.EXTRA_OPERATION_TYPE, BackgroundOperationService.BackgroundOperationType.GetLanguages);
        startService(getLanguages);

        // Clear out any old photos.
        startService(BackgroundOperationService.createIntent(this, BackgroundOperationService.BackgroundOperationType.DeleteOldPhotos, null));

        //Load the organizations tasks and categories
        GlobalMissionService.getInstance().loadMissionOtherClasses(null, LoadingSource.ServerWithDbFallback);

        //Flag the user awards for checking
        GlobalUserService.getInstance().setPendingCheckAwards(true);

        //Get the user's airport(s)
        GlobalUserService.getInstance().loadAirports(null, LoadingSource.ServerWithDbFallback);
        //Get the user's airlines
        GlobalUserService.getInstance().loadAirlines(null, LoadingSource.ServerWithDbFallback);
        //Get the user's favorite airlines
        GlobalUserService.getInstance().loadFavoriteAirlines(LoadingSource.Server);
        //Get the user's mission types
        GlobalUserService.getInstance().loadMissionTypes(null);
        //Get the user's task types
        ConfigurationService.getInstance().refreshTaskTypes();
        //Get the user's appearance settings
        ConfigurationServiceRetrofit.getInstance().loadAppearanceSettings();



        //Get job details
        CompanyServiceRetrofit.getInstance().loadJobDetails();

        //Version check
        verifyVersionNumber();

        LoginUtils.login();

        //Is the user a flight attendant
        boolean isFlightAttendant = GlobalUserService.getInstance().hasRole(UserRight.Name.FlightAttendant);
        if(isFlightAttendant) {
            Job flightAttendantJob = GlobalUserService.getInstance().getJobForRole(UserRight.Name.FlightAttendant);
            if (flightAttendantJob != null) {
                int jobId = flightAttendantJob.getId();
                PreferencesHelper.setCurrentJobId(getApplicationContext(), jobId);
                Intent intent = new Intent(this, NewAuditActivity.class);
                startActivity(intent);
            } else {
                openNewsFeedActivity();
            }
        } else {
            openNewsFeedActivity();
        }
    }

    /**
     * NEW_TASK with CLEAR_TASK, plus finish, removes the login screen from the back stack.
     */
    private void openNewsFeedActivity() {
        Intent intent = new Intent(this, NewsfeedRedesignActivity.class);
        if (!hasLockPattern)
            intent.putExtra(EXTRA_NO_LOCK_PATTERN, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Asks the server for the minimum and latest versions, sending this build's versionCode and
     * the ANDROID_ID. A minimum of -1 marks a failed check and is only logged. A minimum above
     * this build shows a non-cancelable dialog whose only button opens the store page; otherwise a
     * newer latest version offers an optional update. For example, versionCode 40 with minimum 42
     * forces the update; minimum 30 with latest 45 offers it; minimum 30 with latest 40 shows
     * nothing.
     */
    private void verifyVersionNumber() {
        //Version check
        try {
            final int versionCode = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            UserService.getInstance().getMinimumSupportedVersion(new UserService.Callback(){
                @Override
                public void onMinimumVersionNumberResult(final int latestVersionNumber, final int minimumSupportedVersion, Throwable throwable) {

                    super.onMinimumVersionNumberResult(latestVersionNumber, minimumSupportedVersion, throwable);
                    Log.d(TAG, "Version check: minimum is " + minimumSupportedVersion + ", having " + versionCode);

                    if (minimumSupportedVersion == -1) {
                        if (throwable != null)
                            CyririoErrorHelper.logException(throwable);
                        else
                            CyririoErrorHelper.logException(new Exception("Failed to get supported version due to an unknown error"));
                    } else if (minimumSupportedVersion > versionCode) {
                        // Hides the spinner so it does not keep running behind the dialog.
                        loadingAnimation.clearAnimation();
                        loadingAnimation.setVisibility(View.INVISIBLE);

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LoginActivity.this);
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage(R.string.version_not_supported);
                        alertDialog.setPositiveButton(getString(R.string.version_not_supported_update), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                // The market: URI opens the store entry for this package.
                                marketIntent.setData(Uri.parse("market://details?id=" + getApplicationInfo().packageName));
                                startActivity(marketIntent);
                            }
                        });
                        alertDialog.create().show();

                    } else if (latestVersionNumber > versionCode) {
                        loadingAnimation.clearAnimation();
                        loadingAnimation.setVisibility(View.INVISIBLE);

                        new AlertDialog.Builder(LoginActivity.this)
                                .setTitle(getString(R.string.newest_version_dialog_title))
                                .setMessage(getString(R.string.newest_version_dialog_message))
                                .setPositiveButton(getString(R.string.newest_version_dialog_install), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                        marketIntent.setData(Uri.parse("market://details?id=" + getApplicationInfo().packageName));
                                        startActivity(marketIntent);
                                    }
                                })
                                .setNegativeButton(getString(R.string.newest_version_dialog_no_thanks), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                    }
                }
            }, versionCode, Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));

        } catch (PackageManager.NameNotFoundException e2) {
            CyririoErrorHelper.logException(e2);
        }
    }

    /**
     * Loads the user's jobs. Success runs callInitialBackgroundRequests, failure shows a toast,
     * and the spinner stops in both cases.
     */
    private void loadUserJobs() {
        GlobalUserService.getInstance().loadUserJobs(new GlobalUserService.OnLoadListener() {
            @Override
            public void onLoadResult(Boolean result) {
                if (result) {
                    callInitialBackgroundRequests();
                } else {
                    Toast.makeText(getApplicationContext(), "Failed to download the job data", Toast.LENGTH_SHORT).show();
                }
                stopAnimation();
            }
        });
    }

    /**
     * Starts a password reset for the trimmed email; the new password hash comes back under
     * RESET_PASSWORD_REQUEST_CODE and signs in.
     */
    protected void forgotPasswordClickHandler()
    {
        ResetPasswordManager resetPasswordManager = new ResetPasswordManager();
        resetPasswordManager.beginReset(LoginActivity.this, emailText.getText().toString().trim(), ResetPasswordManager.ResetType.Password);
    }

    /**
     * The scanner's result returns under REQUEST_QR_CODE_SCAN.
     */
    public void startBarcodeSequence() {
        startActivityForResult(new Intent(this, ScannerActivity.class), REQUEST_QR_CODE_SCAN);
    }

    /**
     * Turns on NFC reading through the context, but only while the adapter is on.
     */
    public void startNfcSequence(View v) {
        if(NfcAdapter.getDefaultAdapter(this).isEnabled()){
            nfcContext.enableNfc();
        }
    }

    /**
     * Opens the lock pattern screen in read mode, themed as a dialog and hashing through
     * AuthenticationUtils; the pattern hash returns as REQUEST_PATTERN.
     */
    private void getLockPattern() {
        Intent i = new Intent(this, LockPatternActivity.class);
        i.putExtra(LockPatternActivity._Mode, LockPatternActivity.LPMode.GetPattern);
        i.putExtra(LockPatternActivity._Theme, android.R.style.Theme_Dialog);
        i.putExtra(LockPatternActivity._EncrypterClass, AuthenticationUtils.class);
        startActivityForResult(i, REQUEST_PATTERN);
    }

    /**
     * Sends the sign-in request. It records the hashes on the activity so processSignInResult can
     * check the pattern case, starts the spinner, and includes the device IMEI only when
     * READ_PHONE_STATE is granted, otherwise null.
     */
    private void signIn(String email, String passwordHash, String patternHash, String phoneNumber, PhoneNumberSource phoneNumberSource, String clientLoginInfo) {
        PreferencesHelper.setUserIsTeamLead(this, false);
        startAnimation();

        this.patternHash = patternHash;
        this.passwordHash = passwordHash;

        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String thisSystemImeiString = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                ? tManager.getDeviceId() : null;

        UserService.getInstance().signIn(new UserService.Callback() {
            @Override
            public void onLoginResult(String result, Throwable throwable) {
                // A null result is a failure: the throwable's message becomes the error text, the
                // forgot-password link appears and the logged-in flag is cleared.
                if (result != null) {
                    processSignInResult(result);
                } else {
                    // login failed
                    stopAnimation();

                    errorTextView.setText(throwable.getMessage());
                    errorTextView.setVisibility(View.VISIBLE);
                    findViewById(R.id.forgotPasswordText).setVisibility(View.VISIBLE);
                    PreferencesHelper.setLoggedIn(LoginActivity.this, false);
                }
            }
        }, email, passwordHash, patternHash, phoneNumber, thisSystemImeiString, phoneNumberSource, clientLoginInfo);
    }

    private void startAnimation() {
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotation);
        loadingAnimation.startAnimation(rotation);
        // Disabling the button keeps a second request from starting until stopAnimation runs.
        signButton.setEnabled(false);
    }

    private void stopAnimation() {
        loadingAnimation.clearAnimation();
        signButton.setEnabled(true);
    }

    /**
     * Where the stored phone number came from. getPhoneNumberSource returns these int values, and
     * valueOf(int) maps them back.
     */
    public enum PhoneNumberSource
    {
        Manual(0),
        Server(1),
        Device(2),
        Unknown(-1);

        private final int value;

        private PhoneNumberSource(int value) {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }

        /**
         * Maps a stored code back to a constant, for example 2 to Device; any other code, such as
         * 5, throws IllegalArgumentException. This int overload sits beside the enum's built-in
         * valueOf(String).
         */
        public static PhoneNumberSource valueOf(int value)
        {
            switch (value)
            {
                case 0:
                    return Manual;
                case 1:
                    return Server;
                case 2:
                    return Device;
                case -1:
                    return Unknown;
                default:
                    throw new IllegalArgumentException("Unsupported value");
            }
        }
    }

    /**
     * With READ_PHONE_STATE, fills in the stored phone number when it is empty or pending. It
     * tries the line-1 number first; failing that, on API 23 and later, the first active
     * subscription that has a number; failing that, a background GetPhoneForImei lookup by IMEI.
     * Each number found is logged to clientLoginData and saved with source Device only if it
     * matches PHONE_VALIDATION_REGEX. Without the permission it logs that and requests it with
     * code 3, whose grant calls this method again.
     */
    public void establishPhoneNumber() {
        int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            //The initial setup
            String phoneNumber = PreferencesHelper.getPhoneNumber(this);
            // A stored pending counts as no number, so the device is read again.
            if((phoneNumber == null || TextUtils.isEmpty(phoneNumber) || phoneNumber.equalsIgnoreCase("pending")))
            {
                TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                String phoneNr = mTelephonyMgr.getLine1Number();

                if(phoneNr != null)
                {
                    addToClientLoginData("DeviceRead TELEPHONY_SERVICE PhoneNumber:'" + phoneNr + "'");

                    // A non-null line-1 number that fails the pattern is logged but not saved, and
                    // the other sources are not tried.
                    if(phoneNr.matches(PHONE_VALIDATION_REGEX))
                    {
                        PreferencesHelper.setPhoneNumber(this, phoneNr);
                        PreferencesHelper.setPhoneNumberSource(this, PhoneNumberSource.Device);
                    }
                }
                else
                {
                    addToClientLoginData("DeviceRead TELEPHONY_SERVICE NO PhoneNumber");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        SubscriptionManager subscriptionManager = SubscriptionManager.from(getApplicationContext());
                        List<SubscriptionInfo> infos = subscriptionManager.getActiveSubscriptionInfoList();
                        // A null or empty subscription list starts no lookup at all.
                        if (infos != null && !infos.isEmpty()) {
                            for (int i = 0; i < infos.size(); i++) {
                                SubscriptionInfo subscriptionInfo = infos.get(i);
                                if (subscriptionInfo.getNumber() != null) {
                                    //Collect more data
                                    addToClientLoginData("DeviceRead SubscriptionManager PhoneNumber:'" + subscriptionInfo.getNumber() + "'");

                                    //if valid, save the phone number
                                    if (subscriptionInfo.getNumber().matches(PHONE_VALIDATION_REGEX)) {
                                        PreferencesHelper.setPhoneNumber(this, subscriptionInfo.getNumber());
                                        PreferencesHelper.setPhoneNumberSource(this, PhoneNumberSource.Device);
                                    }
                                    // Stops at the first subscription that has a number, whether
                                    // or not it is valid.
                                    break;
                                } else if (i == infos.size() - 1) {
                                    TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                    String thisSystemImeiString = tManager.getDeviceId();
                                    if (thisSystemImeiString != null) {
                                        Bundle b = new Bundle();
                                        b.putString(BackgroundOperationService.EXTRA_OPERATION_DATA, thisSystemImeiString);
                                        startService(BackgroundOperationService.createIntent(getApplicationContext(), BackgroundOperationService.BackgroundOperationType.GetPhoneForImei, b, true));
                                    }
                                }

                            }
                        }

                    } else {
                        // Before API 23 there is no subscription list to check, so the IMEI lookup
                        // starts directly.
                        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        String thisSystemImeiString = tManager.getDeviceId();
                        if (thisSystemImeiString != null) {
                            Bundle b = new Bundle();
                            b.putString(BackgroundOperationService.EXTRA_OPERATION_DATA, thisSystemImeiString);
                            startService(BackgroundOperationService.createIntent(getApplicationContext(), BackgroundOperationService.BackgroundOperationType.GetPhoneForImei, b, true));
                        }
                    }
                }
            }
        }
        else
        {
            addToClientLoginData("Was missing permission READ_PHONE_STATE requested it. ");

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    3);
        }
    }

    /**
     * Creates the builder on first use after onResume resets it, and appends each entry with no
     * separator between entries.
     */
    private void addToClientLoginData(String addition)
    {
        if(clientLoginData == null)
        {
            clientLoginData = new StringBuilder();
        }
        clientLoginData.append(addition);
    }
}
