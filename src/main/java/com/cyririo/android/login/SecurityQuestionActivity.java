/*
 * Has the user pick and answer QUESTIONS_TO_UPDATE security questions, then sends the answers to
 * the background service. onCreate wires the views, starts a GetPossibleSecurityQuestions
 * operation and shows a progress dialog until the list arrives in questions. Tapping the question
 * field opens a dialog of the remaining questions; picking one sets selectedQuestion and enables
 * the answer field, and typing enables submit. Each submit stores one SecurityAnswer, removes its
 * question from the list and clears the form. Once enough answers are stored, an
 * UpdateSecurityAnswers operation sends them all, and its reply sets the result and finishes the
 * activity.
 */
package com.cyririo.android.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.login.model.SecurityAnswer;
import com.cyririo.android.login.model.SecurityQuestion;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.DialogUtil;

import java.util.ArrayList;

public class SecurityQuestionActivity extends Activity {

    private TextView questionNumber;
    private TextView questionDescription;

    private EditText question;
    private EditText answer;
    private Button submit;

    /**
     * Null until the first service reply, and displayQuestionsDialog does nothing while it is
     * null. Each dialog is built from its current contents, so a picked index maps straight back
     * into it.
     */
    private ArrayList<SecurityQuestion> questions;
    /**
     * Set by the questions dialog. Reset to null after each stored answer and when the update
     * reply arrives.
     */
    private SecurityQuestion selectedQuestion;
    /**
     * Answers in submit order. Reaching QUESTIONS_TO_UPDATE entries triggers the update call.
     */
    private ArrayList<SecurityAnswer> updatedAnswers;

    public static final int QUESTIONS_TO_UPDATE = 2;

    private ProgressDialog pleaseWait;

    /**
     * Kept in a field so the keyboard's enter action can run the same logic as the button.
     */
    private View.OnClickListener submitClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.security_question_layout);

        question = (EditText) findViewById(R.id.questionText);
        answer = (EditText) findViewById(R.id.answerText);
        // The answer field stays disabled until a question is chosen.
        answer.setEnabled(false);
        answer.setImeActionLabel(getString(R.string.create_and_submit), KeyEvent.KEYCODE_ENTER);
        answer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                // Compares the action id with KeyEvent.KEYCODE_ENTER, the id given to
                // setImeActionLabel above. Any other action returns false and gets default
                // handling. The listener ignores its view, so null is passed.
                if (i == KeyEvent.KEYCODE_ENTER) {
                    submitClickListener.onClick(null);
                    return true;
                } else {
                    return false;
                }
            }
        });
        questionNumber = (TextView) findViewById(R.id.questionNumber);
        questionDescription = (TextView) findViewById(R.id.questionDescription);
        submit = (Button) findViewById(R.id.securitySubmitButton);
        // Submit stays disabled until the answer field has text, as the watcher below keeps it.
        submit.setEnabled(false);

        updatedAnswers = new ArrayList<SecurityAnswer>(QUESTIONS_TO_UPDATE);

        question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayQuestionsDialog();
            }
        });
        answer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    submit.setEnabled(true);
                } else {
                    submit.setEnabled(false);
                }
            }
        });


        submitClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty answer only shows an inline error and stores nothing. The enter action
                // can reach this point even while submit is disabled.
                if (answer.length() == 0) {
                    answer.setError("Please input your answer");
                } else {
                    SecurityAnswer updatedAnswer = new SecurityAnswer();
                    updatedAnswer.question = selectedQuestion;
                    updatedAnswer.answer = answer.getText().toString().trim();
                    updatedAnswers.add(updatedAnswer);

                    // Shows the next question's number: after the first answer the size is 1, so
                    // the label reads the prefix plus 2.
                    questionNumber.setText(getString(R.string.security_question_number) + (updatedAnswers.size() + 1));

                    // The answered question is dropped so the next dialog cannot offer it again.
                    questions.remove(selectedQuestion);

                    // Example with QUESTIONS_TO_UPDATE of 2: the first submit takes the else
                    // branch and clears the form, and the second reaches 2 and sends both answers.
                    if (updatedAnswers.size() == QUESTIONS_TO_UPDATE) {

                        pleaseWait = DialogUtil.showProgress(SecurityQuestionActivity.this, R.string.please_wait_toast_text);

                        Bundle extras = new Bundle();
                        // The whole answer list travels as a parcelable array list under
                        // EXTRA_OPERATION_DATA.
                        extras.putParcelableArrayList(BackgroundOperationService.EXTRA_OPERATION_DATA, updatedAnswers);
                        extras.putParcelable(BackgroundOperationService.EXTRA_RECEIVER, new ResultReceiver(new Handler()) {
                            @Override
                            protected void onReceiveResult(int resultCode, Bundle resultData) {
                                super.onReceiveResult(resultCode, resultData);

                                // The form is reset before the reply code is examined, so both
                                // outcomes leave it empty.
                                DialogUtil.dismissSafely(pleaseWait);
                                question.setText("");
                                answer.setText("");
                                answer.setEnabled(false);
                                submit.setEnabled(false);
                                selectedQuestion = null;

                                switch (resultCode) {
                                    case BackgroundOperationService.RESULT_OK:
                                        setResult(RESULT_OK);
                                        Toast.makeText(getBaseContext(), "Security questions updated successfully",
                                                Toast.LENGTH_SHORT).show();
                                        break;
                                    case BackgroundOperationService.RESULT_ERROR:
                                        // Code 2 differs from RESULT_OK and RESULT_CANCELED,
                                        // giving the caller a distinct value for a server error.
                                        setResult(2);
                                        Toast.makeText(getBaseContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                                        break;
                                }
                                // finish runs for every reply code, including ones neither case
                                // handles.
                                finish();
                            }
                        });
                        Intent intent = BackgroundOperationService.createIntent(getApplicationContext(), BackgroundOperationService.BackgroundOperationType.UpdateSecurityAnswers, extras, true);
                        startService(intent);
                    } else {
                        question.setText("");
                        answer.setText("");
                        answer.setEnabled(false);
                        submit.setEnabled(false);
                        selectedQuestion = null;
                    }
                }
            }
        };

        submit.setOnClickListener(submitClickListener);

        Bundle extras = new Bundle();
        // Receiver for the question list. Its Handler is bound to the main thread, so it cannot
        // run before onCreate returns, and pleaseWait, assigned at the end of onCreate, is already
        // set when it dismisses it.
        extras.putParcelable(BackgroundOperationService.EXTRA_RECEIVER, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                DialogUtil.dismissSafely(pleaseWait);
                switch (resultCode) {
                    case BackgroundOperationService.RESULT_OK:
                        questions = resultData.getParcelableArrayList(BackgroundOperationService.EXTRA_RESULT);
                        // Until this reply, questions stays null and tapping the question field
                        // opens nothing.
                        questionNumber.setText(getString(R.string.security_question_number) + "1");
                        break;
                    case BackgroundOperationService.RESULT_ERROR:
                        Toast.makeText(SecurityQuestionActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
                        // Without a list there is nothing to answer, so an error closes the
                        // screen.
                        finish();
                        break;
                }
            }
        });
        Intent intent = BackgroundOperationService.createIntent(getApplicationContext(), BackgroundOperationService.BackgroundOperationType.GetPossibleSecurityQuestions, extras, true);
        startService(intent);

        pleaseWait = DialogUtil.showProgress(this, R.string.please_wait_toast_text);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Dismissing on stop keeps the dialog from outliving the visible activity. Neither service
        // call is cancelled.
        DialogUtil.dismissSafely(pleaseWait);
    }

    private void displayQuestionsDialog() {

        if (questions == null) {
            return;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.textview_list_item, createQuestionStrings()) {
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // i indexes the array from createQuestionStrings, which was built from questions
                // in the same order.
                selectedQuestion = questions.get(i);
                question.setText(selectedQuestion.question);
                answer.setEnabled(true);
            }
        });
        AlertDialog questionsDialog = builder.create();
        questionsDialog.show();
    }

    private String[] createQuestionStrings() {

        // One string per remaining question, in list order. An empty list gives an empty dialog.
        String[] questionText = new String[questions.size()];
        for (int i = 0; i < questions.size(); i++) {
            questionText[i] = questions.get(i).question;
        }
        return questionText;
    }
}
