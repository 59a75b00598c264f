/*
 * Takes a new password and a new lock pattern, then sends both to the background service. A submit
 * click runs validateUserInput, and only when it passes does getNewPattern hash the trimmed
 * password with AuthenticationUtils.SHA1 and open LockPatternActivity in pattern-creation mode,
 * with the hash held in the intent. onActivityResult reads the pattern and the held hash back for
 * request code 1, shows a progress dialog and starts a ConfirmCredentials operation with the
 * stored token. Its ResultReceiver finishes the activity with the service's data on success, or
 * with result code 2 on error.
 */
package com.cyririo.android.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.AuthenticationUtils;
import com.cyririo.android.util.DialogUtil;
import com.cyririo.android.util.PreferencesHelper;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class NewPasswordActivity extends Activity {

    @InjectView(R.id.passwordText)
    EditText passwordText;

    @InjectView(R.id.confirmPasswordText)
    EditText confirmPasswordText;

    @InjectView(R.id.password_submit)
    Button passwordSubmit;

    @InjectView(R.id.newPasswordDescription)
    TextView passwordDesText;

    /**
     * Null until the ConfirmCredentials call starts. Both onStop and the receiver hand it to
     * DialogUtil.dismissSafely.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reset_password_layout);
        // Must come after setContentView so the injector finds the views; passwordSubmit and
        // passwordDesText are used right below.
        ButterKnife.inject(this);

        passwordSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (validateUserInput()) {
                    getNewPattern();
                }
            }
        });

        // The description text of the shared reset layout is hidden on this screen.
        passwordDesText.setVisibility(View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only the dialog is dismissed here. Nothing cancels a running service call, so its
        // receiver can still finish the activity later.
        DialogUtil.dismissSafely(progressDialog);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the one getNewPattern passes to startActivityForResult. Any other code
        // or a non-OK result leaves the activity open and sends nothing.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                String newPatternString = data.getStringExtra(LockPatternActivity._Pattern);
                // Read back under the same _Hold key that getNewPattern used for the password
                // hash, so nothing is rehashed here.
                String passwordHash = data.getStringExtra(LockPatternActivity._Hold);

                // failsafe check
                if (newPatternString == null || passwordHash == null) {
                    // A missing value ends here silently: no service call, no result set, and the
                    // activity stays open.
                    return;
                }

                Bundle extras = new Bundle();
                extras.putString(UserContact.EXTRA_PASSWORD_HASH, passwordHash);
                extras.putString(UserContact.EXTRA_PATTERN_HASH, newPatternString);
                extras.putString("token", PreferencesHelper.getToken(this));

                progressDialog = DialogUtil.showProgress(this, getString(R.string.please_wait_toast_text));
                // The Handler is created on the main thread, so onReceiveResult runs there and may
                // dismiss the dialog and finish the activity.
                ResultReceiver receiver = new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int receiverCode, Bundle receiverData) {
                        super.onReceiveResult(receiverCode, receiverData);

                        DialogUtil.dismissSafely(progressDialog);
                        switch (receiverCode) {
                            case BackgroundOperationService.RESULT_OK:
                                Intent myIntent = new Intent();
                                myIntent.putExtras(receiverData);
                                setResult(RESULT_OK, myIntent);
                                finish();
                                break;
                            case BackgroundOperationService.RESULT_ERROR:
                                // Code 2 differs from RESULT_OK and RESULT_CANCELED, so the caller
                                // receives a distinct value for a service error. Any other
                                // receiver code only dismisses the dialog.
                                setResult(2);
                                finish();
                                break;
                        }
                    }
                };

                Intent intent = BackgroundOperationService.createIntent(getApplicationContext(),
                        BackgroundOperationService.BackgroundOperationType.ConfirmCredentials, extras, receiver);

                startService(intent);
            }
        }
    }

    private void getNewPattern() {
        try {
            String password = passwordText.getText().toString().trim();
            // SHA1 can throw either checked exception below. Each is logged and shown as a toast,
            // and the pattern screen is not opened.
            String passwordHash = AuthenticationUtils.SHA1(password);

            Intent intent = new Intent(this, LockPatternActivity.class);
            intent.putExtra(LockPatternActivity._Mode, LockPatternActivity.LPMode.CreatePattern);
            intent.putExtra(LockPatternActivity._Theme, android.R.style.Theme_Dialog);
            // Hands AuthenticationUtils to the lock pattern library as its encrypter class.
            intent.putExtra(LockPatternActivity._EncrypterClass, AuthenticationUtils.class);
            intent.putExtra(LockPatternActivity._Hold, passwordHash);
            startActivityForResult(intent, 1);
        } catch (NoSuchAlgorithmException e) {
            CyririoErrorHelper.logException(e);
            Toast.makeText(this, "Failed to encrypt password", Toast.LENGTH_SHORT).show();
        } catch (UnsupportedEncodingException e) {
            CyririoErrorHelper.logException(e);
            Toast.makeText(this, "Unrecognized characters", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in order and stop at the first failure, each putting an error on one field: empty
     * password, empty confirmation, password under 4 characters, confirmation under 4, then a
     * case-sensitive exact match. Both inputs are trimmed first, so "  abcd " counts as 4
     * characters. "abcd" against "ABCD" passes every check but the last, and that error goes on
     * passwordText.
     */
    private Boolean validateUserInput() {
        String password = passwordText.getEditableText().toString().trim();
        String confirmPassWord = confirmPasswordText.getEditableText().toString().trim();

        if (password.equalsIgnoreCase("")) {
            setErrorOnEditText(passwordText, R.string.please_enter_your_new_password);
            return false;
        } else if (confirmPassWord.equalsIgnoreCase("")) {
            setErrorOnEditText(confirmPasswordText, R.string.please_confirm_your_new_password);
            return false;
        } else {
            if (password.length() < 4) {
                setErrorOnEditText(passwordText, R.string.error_login_minimum_password_length);
                return false;
            } else {
                if (confirmPassWord.length() < 4) {
                    setErrorOnEditText(confirmPasswordText, R.string.error_login_minimum_password_length);
                    return false;
                } else {
                    if (!(confirmPassWord.equals(password))) {
                        setErrorOnEditText(passwordText, R.string.the_passwords_do_not_match);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The parameter shadows the field of the same name, so the error lands on whichever EditText
     * is passed in.
     */
    private void setErrorOnEditText(EditText passwordText, int string) {
        passwordText.setError(getString(string));
    }
}
