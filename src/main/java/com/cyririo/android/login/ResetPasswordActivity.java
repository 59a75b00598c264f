/*
 * Completes a password reset using a temporary token from the launching intent's "token" extra.
 * Without that extra, it shows a toast and finishes before any layout is set. Submit validates the
 * two fields, hashes the trimmed password with SHA1 and starts a CompleteResetPassword operation.
 * The service's reply either finishes with the hash under NEW_PASSWORD_HASH or leaves the screen
 * open after a failure toast.
 */
package com.cyririo.android.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.AuthenticationUtils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class ResetPasswordActivity extends Activity {

    /**
     * Result extra key under which the caller receives the SHA1 hash of the new password on
     * success.
     */
    public static final String NEW_PASSWORD_HASH = "newPasswordHash";

    private EditText newPassword;
    private EditText confirmPassword;
    private Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String temporaryToken = getIntent().getStringExtra("token");

        if (temporaryToken == null) {
            Toast.makeText(this, "No temporary token", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.reset_password_layout);

        newPassword = (EditText) findViewById(R.id.passwordText);
        confirmPassword = (EditText) findViewById(R.id.confirmPasswordText);
        TextView description = (TextView) findViewById(R.id.newPasswordDescription);

        submit = (Button) findViewById(R.id.password_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling first stops a second tap from starting a duplicate reset. It is turned
                // back on when a check fails, when hashing throws, or when the service replies.
                submit.setEnabled(false);
                // Order of checks: empty new password, then a mismatch after trimming, then fewer
                // than 4 characters in the new password field as typed. Example: "ab" in both
                // fields passes the first two checks and stops at the third, with the error shown
                // on the confirmation field.
                if (newPassword.length() == 0) {
                    newPassword.setError(getString(R.string.reset_password_empty_error));
                    submit.setEnabled(true);
                } else if (!confirmPassword.getText().toString().trim().equals(newPassword.getText().toString().trim())) {
                    confirmPassword.setError(getString(R.string.reset_password_match_error));
                    submit.setEnabled(true);
                } else if (newPassword.length() < 4) {
                    confirmPassword.setError(getString(R.string.error_login_minimum_password_length));
                    submit.setEnabled(true);
                } else {
                    try {
                        resetPassword(temporaryToken, newPassword.getText().toString().trim());
                    } catch (UnsupportedEncodingException e) {
                        CyririoErrorHelper.logException(e);
                        Toast.makeText(getBaseContext(), "Unsupported characters", Toast.LENGTH_SHORT).show();
                        submit.setEnabled(true);
                    } catch (NoSuchAlgorithmException e) {
                        CyririoErrorHelper.logException(e);
                        Toast.makeText(getBaseContext(), "Password encryption failed", Toast.LENGTH_SHORT).show();
                        submit.setEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Sending password to server
     *
     * @param temporaryToken the server token
     * @param password       the new password.
     * @throws java.io.UnsupportedEncodingException
     * @throws java.security.NoSuchAlgorithmException
     */
    private void resetPassword(final String temporaryToken, final String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // Hashing happens before any bundle is built, so an encoding or algorithm exception
        // reaches the click handler with nothing sent. The hash is final because the receiver
        // returns it.
        final String passwordHash = AuthenticationUtils.SHA1(password);

        Bundle extras = new Bundle();
        extras.putString("token", temporaryToken);
        extras.putString(BackgroundOperationService.EXTRA_OPERATION_DATA, passwordHash);
        // The receiver travels inside the extras under EXTRA_RECEIVER. Its Handler is bound to the
        // main thread, so the button, toasts and finish are handled there.
        extras.putParcelable(BackgroundOperationService.EXTRA_RECEIVER, new ResultReceiver(new Handler()) {

            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                // Re-enabled before the switch, so any reply frees the button, including a code
                // that neither case handles.
                submit.setEnabled(true);
                switch (resultCode) {
                    case BackgroundOperationService.RESULT_OK:
                        Toast.makeText(getBaseContext(), getString(R.string.reset_password_success), Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent();
                        intent.putExtra(NEW_PASSWORD_HASH, passwordHash);

                        setResult(RESULT_OK, intent);

                        finish();
                        break;
                    // On error, the activity stays open with its fields intact so the user can
                    // submit again.
                    case BackgroundOperationService.RESULT_ERROR:
                        Toast.makeText(getBaseContext(), getString(R.string.reset_password_failed), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });

        Intent intent = BackgroundOperationService.createIntent(this, BackgroundOperationService.BackgroundOperationType.CompleteResetPassword, extras, true);
        startService(intent);
    }

}
