/*
 * Runs an account recovery flow: an email dialog, a request for a temporary reset token, fetching
 * the security questions tied to that token, checking the answers one at a time, and finally
 * opening a screen to set a new password or pattern. Each server call goes through
 * BackgroundOperationService with a ResultReceiver whose callback starts the next step, so control
 * moves as a chain of dialogs and callbacks rather than a loop. One instance keeps the state
 * across that chain: the validated email, the fetched questions, the reset type, a shared wait
 * dialog, a cancel flag and a request counter. beginReset starts the chain, while resetPattern is
 * a separate static call that sends the pattern chosen at the end.
 */
package com.cyririo.android.login.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.LoginActivity;
import com.cyririo.android.login.ResetPasswordActivity;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.SecurityQuestion;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.AuthenticationUtils;
import com.cyririo.android.util.DialogUtil;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.util.ArrayList;

/**
 * Holds the logic for resetting an account's password or pattern.
 */
public class ResetPasswordManager {
    public static final String TAG = "ResetPassword";
    /**
     * Request code for the password screen opened after the last correct answer; the calling
     * Activity receives it in onActivityResult.
     */
    public static final int RESET_PASSWORD_REQUEST_CODE = 90;
    public static final int RESET_PATTERN_REQUEST_CODE = 91;
    /**
     * Decides which screen opens once every question has been answered correctly.
     */
    public enum ResetType {
        Password,
        Pattern
    }

    /**
     * Wait dialog shared by steps: it is shown when the token is requested and stays up until the
     * questions reply or a token error arrives, so one spinner covers both requests.
     */
    private ProgressDialog pleaseWaitDialog;

    /**
     * Set only by the email dialog's OK handler, after validation and trimming; getTemporaryToken
     * sends this field, not the beginReset argument.
     */
    private String emailAddress;
    /**
     * Questions from the server, asked in list order; each answer is written into its own element
     * before it is sent for checking.
     */
    private ArrayList<SecurityQuestion> questions;
    /**
     * Reset to 0 when questions arrive; the asking steps carry the index as a parameter instead of
     * reading this field.
     */
    private int currentQuestionIndex;
    private ResetType resetType;
    /**
     * Set true once a token request has been started and set false only when the wait dialog is
     * cancelled; the token and questions callbacks return early while it is false.
     */
    private boolean operationInProgress;
    /**
     * Incremented for each token request; every receiver keeps its own value and ignores its reply
     * once a newer request exists.
     */
    private int tokenRequestId;

    public ResetPasswordManager() {
    }

    /**
     * Shows the email dialog prefilled with the given address and requests the token once a valid
     * address is confirmed. The argument is only a placeholder; the field is set by the dialog.
     */
    public void beginReset(final Context context, String emailAddress, ResetType action) {
        resetType = action;
        final View.OnClickListener confirm = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTemporaryToken(context);
            }
        };
        askEmail(context, emailAddress, confirm);
    }

    private void getTemporaryToken(final Context context) {
        // Pre-increment, so the first request gets id 1; a retry from the error dialog gets 2, and
        // a late reply for 1 then fails the check in the receiver.
        final int requestId = ++tokenRequestId;
        pleaseWaitDialog = DialogUtil.showProgress(context, R.string.please_wait_toast_text);
        // Cancelling the spinner is the only way to abandon the request; it clears the flag
        // checked by this callback and by the questions callback.
        pleaseWaitDialog.setCancelable(true);
        pleaseWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                operationInProgress = false;
            }
        });
        Bundle args = new Bundle();
        args.putString(BackgroundOperationService.EXTRA_OPERATION_DATA, emailAddress);
        // The Handler is bound to the calling thread, so the result is delivered there; when that
        // is the main thread, the callback cannot run before operationInProgress is set at the end
        // of this method.
        args.putParcelable(BackgroundOperationService.EXTRA_RECEIVER, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle args) {
                super.onReceiveResult(resultCode, args);
                // If the wait dialog was cancelled, the flag is false and a late result is
                // dropped, so no dialog or toast appears after the user gave up. A reply to an
                // earlier token request is dropped as well.
                if (!operationInProgress || requestId != tokenRequestId) {
                    return;
                }
                switch (resultCode) {
                    case BackgroundOperationService.RESULT_OK: {
                        String token = args.getString(BackgroundOperationService.EXTRA_RESULT);
                        Log.d(TAG, "Temporary token received");
                        // The email is saved only after the server has accepted it and returned a
                        // token.
                        PreferencesHelper.setEmail(context.getApplicationContext(), emailAddress);
                        // The wait dialog is left open here; the questions step dismisses it.
                        getSecurityQuestions(context, token);
                        break;
                    }
                    case BackgroundOperationService.RESULT_ERROR: {
                        DialogUtil.dismissSafely(pleaseWaitDialog);
                        CyririoErrorHelper.logMessage(TAG, "Error getting temporary token");
                        if (args != null) {
                            String error = args.getString(BackgroundOperationService.EXTRA_RESULT);
                            if (error != null) {
                                // Only three parsed codes produce a message; any other code just
                                // closes the spinner and ends the flow with nothing shown.
                                ServerErrorCodes.ServerError errorCode = ServerErrorCodes.parseError(error);
                                if (errorCode.equals(ServerErrorCodes.ServerError.PasswordRecoveryLocked)) {
                                    Toast.makeText(context, context.getString(R.string.password_recovery_locked), Toast.LENGTH_SHORT).show();
                                } else if (errorCode.equals(ServerErrorCodes.ServerError.Unknown)) {
                                    Toast.makeText(context, context.getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                                    // Retrying reopens the email dialog with the address filled in
                                    // and an error on the field; confirming it calls
                                    // getTemporaryToken again under a new request id.
                                    final View.OnClickListener confirm = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            getTemporaryToken(context);
                                        }
                                    };
                                    askEmail(context, emailAddress, context.getString(R.string.error_email_not_found), confirm);
                                } else if (errorCode.equals(ServerErrorCodes.ServerError.TimeoutOrNoConnection)) {
                                    Toast.makeText(context, context.getString(R.string.error_no_connection), Toast.LENGTH_SHORT).show();
                                    final View.OnClickListener confirm = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            getTemporaryToken(context);
                                        }
                                    };
                                    askEmail(context, emailAddress, context.getString(R.string.error_no_connection), confirm);
                                }
                            }
                        } else {
                            // A missing result bundle is handled the same way as an unknown error.
                            Toast.makeText(context, context.getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                            final View.OnClickListener confirm = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getTemporaryToken(context);
                                }
                            };
                            askEmail(context, emailAddress, context.getString(R.string.error_email_not_found), confirm);

                        }
                        break;
                    }
                }
            }
        });
        // The flag is raised after the service starts. A reply to an earlier cancelled request
        // would also see it true once a retry has started, which is why the request id is checked
        // as well.
        context.startService(BackgroundOperationService.createIntent(context, BackgroundOperationService.BackgroundOperationType.GetTemporaryResetToken, args, true));
        operationInProgress = true;
    }

    /**
     * Second server step, reached only from a successful token reply. It checks
     * operationInProgress but not the request id, so cancelling during this step drops the reply;
     * the wait dialog is already closed by the cancel.
     */
    private void getSecurityQuestions(Context context, final String token) {
        Bundle args = new Bundle();
        args.putString(BackgroundOperationService.EXTRA_OPERATION_DATA, token);
        args.putParcelable(BackgroundOperationService.EXTRA_RECEIVER, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle args) {
                super.onReceiveResult(resultCode, args);
                if (!operationInProgress) {
                    return;
                }
                // Dismissed for either outcome, ending the spinner shown in getTemporaryToken.
                DialogUtil.dismissSafely(pleaseWaitDialog);
                switch (resultCode) {
                    case BackgroundOperationService.RESULT_OK: {
                        questions = args.getParcelableArrayList(BackgroundOperationService.EXTRA_RESULT);
                        Log.d(TAG, questions.toString());
                        // An empty list ends the flow with a message, and no reset screen opens.
                        if (questions.size() > 0) {
                            currentQuestionIndex = 0;
                            askQuestion(context, token, currentQuestionIndex, null);
                        } else {
                            Toast.makeText(context, context.getString(R.string.reset_password_no_questions), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    case BackgroundOperationService.RESULT_ERROR: {
                        CyririoErrorHelper.logMessage(TAG, "Error getting security questions");
                        Toast.makeText(context, context.getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
            }
        });
        context.startService(BackgroundOperationService.createIntent(context, BackgroundOperationService.BackgroundOperationType.GetSelectedSecurityQuestions, args, true));
    }

    /**
     * Builds the callback for one question and shows its dialog. A correct answer recurses with
     * index + 1, the last correct answer opens the reset screen, and a wrong answer shows the same
     * index again with an error. With three questions the path is 0, 1, 2, then the screen.
     */
    private void askQuestion(final Context context, final String token, final int questionIndex, String errorMessage) {
        InputDialogListener listener = new InputDialogListener() {
            @Override
            public void onClick(String input) {
                // This spinner is not made cancelable, and the answer callback does not check
                // operationInProgress.
                pleaseWaitDialog = DialogUtil.showProgress(context, R.string.please_wait_toast_text);
                Bundle args = new Bundle();
                SecurityQuestion question = questions.get(questionIndex);
                // Writes the answer into the list element itself, so the stored question carries
                // the latest attempt, including one that was wrong.
                question.answer = input;
                args.putParcelable(BackgroundOperationService.EXTRA_OPERATION_DATA, question);
                // The token is sent under a plain "token" key next to the question.
                args.putString("token", token);
                args.putParcelable(BackgroundOperationService.EXTRA_RECEIVER, new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle args) {
                        DialogUtil.dismissSafely(pleaseWaitDialog);
                        super.onReceiveResult(resultCode, args);
                        switch (resultCode) {
                            case BackgroundOperationService.RESULT_OK: {
                                // For example, with 2 questions a correct answer at index 0 gives
                                // 1 < 2 and asks question 1; at index 1 the test 2 < 2 fails and
                                // the reset screen opens.
                                if (questionIndex + 1 < questions.size()) {
                                    askQuestion(context, token, questionIndex + 1, null);
                                } else {
                                    // All questions answered: open the screen for choosing the new password or pattern
                                    switch (resetType) {
                                        case Password: {
                                            // The context must be an Activity, since it is cast to
                                            // start the screen; the result returns to it with
                                            // RESET_PASSWORD_REQUEST_CODE, and the token travels
                                            // in the "token" extra.
                                            Intent intent = new Intent(context, ResetPasswordActivity.class);
                                            intent.putExtra("token", token);
                                            ((Activity) context).startActivityForResult(intent, RESET_PASSWORD_REQUEST_CODE);
                                            break;
                                        }
                                        case Pattern: {
                                            // Opens the lock pattern library in create mode,
                                            // themed as a dialog, with AuthenticationUtils as the
                                            // encrypter class and the token under _Hold, and
                                            // returns with RESET_PATTERN_REQUEST_CODE.
                                            Intent intent = new Intent(context, LockPatternActivity.class);
                                            intent.putExtra(LockPatternActivity._Mode, LockPatternActivity.LPMode.CreatePattern);
					                        intent.putExtra(LockPatternActivity._Theme,  android.R.style.Theme_Dialog);
                                            intent.putExtra(LockPatternActivity._EncrypterClass, AuthenticationUtils.class);
                                            intent.putExtra(LockPatternActivity._Hold, token);
                                            ((Activity) context).startActivityForResult(intent, RESET_PATTERN_REQUEST_CODE);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case BackgroundOperationService.RESULT_ERROR: {
                                if (args != null) {
                                    String error = args.getString(BackgroundOperationService.EXTRA_RESULT);
                                    // Any non-empty error except the locked one counts as a wrong
                                    // answer, so the same question is asked again with a hint.
                                    if (error != null && error.length() > 0) {
                                        ServerErrorCodes.ServerError errorCode = ServerErrorCodes.parseError(error);
                                        if (errorCode.equals(ServerErrorCodes.ServerError.PasswordRecoveryLocked)) {
                                            Toast.makeText(context, context.getString(R.string.password_recovery_locked), Toast.LENGTH_SHORT).show();
                                        } else {
                                            askQuestion(context, token, questionIndex, context.getString(R.string.security_question_incorrect_answer));
                                        }
                                    } else {
                                        // A null or empty error text ends the flow with a generic
                                        // message instead of asking again.
                                        Toast.makeText(context, context.getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(context, context.getString(R.string.error_please_try_again), Toast.LENGTH_SHORT).show();
                                }
                                break;
                            }
                        }
                    }
                });
                context.startService(BackgroundOperationService.createIntent(context, BackgroundOperationService.BackgroundOperationType.ValidateSecurityAnswer, args, true));
            }
        };
        // Shows the dialog for this question; nothing is sent until the user submits a non-blank
        // answer.
        askQuestion(context, questions.get(questionIndex), questionIndex, errorMessage, listener);
    }

    /**
     * Builds and shows the email dialog and returns it so the overloads can fill its field. Cancel
     * has no listener and only closes the dialog, which ends the flow; setCancelable(false) keeps
     * the back key from closing it.
     */
    public AlertDialog askEmail(final Context context, final View.OnClickListener confirmListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AlertDialog);
        View customLayout = LayoutInflater.from(context).inflate(R.layout.edit_text_dialog, null);
        TextView message = (TextView) customLayout.findViewById(R.id.message);
        message.setText(context.getString(R.string.security_question_what_email));
        final EditText email = (EditText) customLayout.findViewById(R.id.input);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The shared layout has an extra info view that this dialog hides.
        customLayout.findViewById(R.id.unknownPhoneInfo).setVisibility(View.GONE);
        // The positive button gets a null listener here and a real one after show(), so a failed
        // check leaves the dialog open instead of the default handler closing it.
        final AlertDialog dialog = builder.setPositiveButton(R.string.ok, null)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, null)
                .setTitle(context.getString(R.string.email))
                .setView(customLayout)
                .create();
        // getButton returns the button only after show(), so this call must come before the
        // listener is attached.
        dialog.show();
        // BUTTON1 is the positive (OK) button.
        dialog.getButton(DialogInterface.BUTTON1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks run on the untrimmed text; only the stored value is trimmed.
                if (email.length() == 0) {
                    email.setError(context.getString(R.string.security_question_email_required));
                } else if (!LoginActivity.isValidEmail(email.getText())) {
                    email.setError(context.getString(R.string.security_question_email_invalid));
                } else {
                    emailAddress = email.getText().toString().trim();

                    dialog.dismiss();
                    // The listener is called with a null View, so it must not use its argument.
                    confirmListener.onClick(null);
                }
            }
        });
        return dialog;
    }

    /**
     * Opens the email dialog with a prefilled address; findViewById finds the field because the
     * dialog has already been shown with its view set.
     */
    public void askEmail(final Context context, String emailPlaceholder, final View.OnClickListener confirmListener) {
        AlertDialog dialog = askEmail(context, confirmListener);
        final EditText email = (EditText) dialog.findViewById(R.id.input);
        email.setText(emailPlaceholder);
    }

    /**
     * Same as the overload above, plus an error on the field; used when asking again after a
     * failed token request.
     */
    public void askEmail(final Context context, String emailPlaceholder, String error, final View.OnClickListener confirmListener) {
        AlertDialog dialog = askEmail(context, confirmListener);
        final EditText email = (EditText) dialog.findViewById(R.id.input);
        email.setText(emailPlaceholder);
        email.setError(error);
    }

    /**
     * Shows one question with its text as the message and an optional error; the title is the
     * numbered label followed by questionIndex + 1, so index 0 shows as 1.
     */
    public void askQuestion(final Context context, SecurityQuestion question, final int questionIndex, String errorText, final InputDialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AlertDialog);
        View customLayout = LayoutInflater.from(context).inflate(R.layout.alert_with_edit_text, null);
        TextView message = (TextView) customLayout.findViewById(R.id.message);
        message.setText(question.question);
        final EditText answer = (EditText) customLayout.findViewById(R.id.input);
        if (errorText != null) {
            answer.setError(errorText);
        }
        final AlertDialog dialog = builder.setPositiveButton(R.string.ok, null)
                    .setCancelable(false)
                    .setNegativeButton(R.string.cancel, null)
                    .setTitle(context.getString(R.string.security_question_number) + (questionIndex + 1))
                    .setView(customLayout)
                    .create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A blank field keeps the dialog open with an error; otherwise the answer is
                    // trimmed, the dialog closed, and the text handed to the listener.
                    if (answer.length() == 0) {
                        answer.setError(context.getString(R.string.security_question_blank_error));
                    } else {
                        String answerText = answer.getText().toString().trim();
                        dialog.dismiss();
                        listener.onClick(answerText);
                    }
                }
        });
    }

    /**
     * Receives the trimmed answer text from the question dialog.
     */
    private interface InputDialogListener {
        public void onClick(String text);
    }

    /**
     * Sends the pattern chosen at the end of the flow together with the token, shows a toast, then
     * reports success as true or failure as false to loadListener. It is static and uses none of
     * the instance state.
     */
    public static void resetPattern(final Context context, String newPattern, String authToken, final GlobalUserService.OnLoadListener loadListener) {
        final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait_toast_text));
        Bundle args = new Bundle();
        args.putString("token", authToken);
        args.putString(BackgroundOperationService.EXTRA_OPERATION_DATA, newPattern);
        args.putParcelable(BackgroundOperationService.EXTRA_RECEIVER, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle args) {
                super.onReceiveResult(resultCode, args);
                // The spinner is closed before the result is handled, for either outcome.
                progressDialog.dismiss();
                switch (resultCode) {
                    case BackgroundOperationService.RESULT_OK: {
                        Toast.makeText(context, context.getString(R.string.reset_pattern_success), Toast.LENGTH_SHORT).show();
                        loadListener.onLoadResult(true);
                        break;
                    }
                    case BackgroundOperationService.RESULT_ERROR: {
                        Toast.makeText(context, context.getString(R.string.reset_pattern_failed), Toast.LENGTH_SHORT).show();
                        loadListener.onLoadResult(false);
                        break;
                    }
                }
            }
        });
        context.startService(BackgroundOperationService.createIntent(context, BackgroundOperationService.BackgroundOperationType.CompleteResetPattern, args, true));
    }
}
