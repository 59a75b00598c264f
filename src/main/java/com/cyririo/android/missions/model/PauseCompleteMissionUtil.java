/*
 * Runs the pause, resume and complete actions for the mission held by GlobalMissionService, from
 * the confirm dialogs to the background request. Completing goes completeMission, then an
 * unrecovered-items prompt if needed, then the slide-to-complete dialog, then askForTrayTables and
 * any tray-table or blanket question dialogs, and ends in executeCompleteRequest. Each request is
 * an Intent to BackgroundOperationService whose ResultReceiver updates the shared current mission
 * only on success and then calls the PauseCompleteListener. The dialog callbacks all read and
 * change that one shared mission, and PreferencesHelper keeps a pending-complete flag while the
 * flow is open. Two helpers list team members whose security search tasks are still open and build
 * the warning text that names them.
 */
package com.cyririo.android.missions.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.Html;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.MissionBaseActivity;
import com.cyririo.android.lead.manageteam.model.TeamMissionMember;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.UserJob;
import com.cyririo.android.missions.model.question.MissionAnswer;
import com.cyririo.android.missions.model.question.MissionQuestion;
import com.cyririo.android.missions.model.question.MissionQuestionAnswerType;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.missions.view.BarcodeActivity;
import com.cyririo.android.missions.view.BarcodeActivity.ScanResult;
import com.cyririo.android.missions.view.CompleteMissionDialog;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.server.NewsService;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.services.BackgroundOperationService.BackgroundOperationType;
import com.cyririo.android.unlocker.OnUnlockListener;
import com.cyririo.android.unlocker.SlideToUnlockDialog;
import com.cyririo.android.unlocker.SlideToUnlockView;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stateless helper: every member is static, and all state lives in GlobalMissionService,
 * PreferencesHelper and the dialogs passed between the steps.
 */
public class PauseCompleteMissionUtil {

    /**
     * Log tag for the device-side dates that executePauseRequest and resumeMission send.
     */
    public static final String PAUSE_TAG = "pauseTag";


    private static final String[] ALASKA_ADDITIONAL_DIALOG = new
            String[] { "LT", "LS", "QT", "QS", "BLANKET"};

    /**
     * Mission type codes that get extra questions after the complete slider is released, built
     * from the array above. askForTrayTables sends BLANKET to the blanket questions and the other
     * codes here to the tray-table question. Any code not in this set completes at once.
     */
    public static final Set<String> ALASKA_MISSIONS_WITH_ADDITIONAL_DIALOG =
            new HashSet<String>(Arrays.asList(ALASKA_ADDITIONAL_DIALOG));

    /**
     * Mission type code that askForTrayTables checks to pick the blanket question flow over the
     * tray-table flow.
     */
    public static final String MISSION_TYPE_CODE_BLANKET = "BLANKET";

    /**
     * Shows a slide-to-pause dialog. Nothing is sent until the slider is fully unlocked, and
     * cancelling the dialog leaves the mission as it was.
     */
    public static void pauseMission(final Context context, final PauseCompleteListener pauseCompleteListener) {
        final SlideToUnlockDialog unlockDialog = new SlideToUnlockDialog(context);
        unlockDialog.setTitle(context.getString(R.string.lead_pause_mission));
        // The empty warning keeps the pause dialog free of the warning line that the complete
        // dialog may show.
        unlockDialog.setWarning("");
        unlockDialog.setUnlockerBackgroundResource(R.drawable.slider_pause_item);
        unlockDialog.setUnlockerSliderResource(R.drawable.slider_pause_item_button);
        unlockDialog.setUnlockerMessage(context.getString(R.string.lead_slide_to_pause));
        unlockDialog.setOnUnlockListener(new OnUnlockListener() {
            @Override
            public void OnUnlock(SlideToUnlockView view) {
                unlockDialog.dismiss();
                // The dialog is dismissed before the request starts, so the server result comes
                // back through the listener after the dialog has closed.
                executePauseRequest(context, pauseCompleteListener);
            }
        });
        unlockDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Nothing to do for now
            }
        });
        unlockDialog.show();
    }

    /**
     * Starts BarcodeActivity and passes it the code the mission needs. The result comes back to
     * the calling activity's onActivityResult under SCAN_BARCODE_REQUEST_CODE, not to this class.
     */
    public static void scanMissionCompleteBarcode(Activity activity, String requiredCode) {
        Intent barcodeIntent = new Intent(activity, BarcodeActivity.class);
        barcodeIntent.putExtra(BarcodeActivity.EXTRA_REQUIRED_CODE, requiredCode);
        activity.startActivityForResult(barcodeIntent, MissionBaseActivity.SCAN_BARCODE_REQUEST_CODE);
    }

    /**
     * Entry point of the complete flow. When items are still unrecovered, the pending-complete
     * flag is set and the user is asked about them first. Otherwise the flag is cleared and the
     * slide-to-complete dialog is shown. The "No" answer in the unrecovered dialog calls this
     * method again with allItemsRecovered true, so that second call takes the else branch.
     */
    public static void completeMission(final Context context, final PauseCompleteListener pauseCompleteListener,
                                       boolean allTasksComplete, boolean allItemsRecovered,
                                       ScanResult scanResult ) {
        if (!allItemsRecovered) {
            PreferencesHelper.setPendingCompleteMission(context, true);
            displayUnrecoveredItemsDialog(context, pauseCompleteListener, scanResult);
        } else {
            PreferencesHelper.setPendingCompleteMission(context, false);
            showCompleteMissionDialog(context, pauseCompleteListener, allTasksComplete, scanResult);
        }
    }

    /**
     * Builds the slide-to-complete dialog. The slider look depends on allTasksComplete: when tasks
     * are open, a warning and the pause-style slider are shown, and when all are done, the green
     * slider is shown with no warning. Unlocking and cancelling both clear the pending-complete
     * flag, so after this dialog the flag never stays set.
     */
    private static void showCompleteMissionDialog(final Context context, final PauseCompleteListener pauseCompleteListener,
                                                  boolean allTasksComplete, final ScanResult scanResult) {
        final CompleteMissionDialog unlockDialog = new CompleteMissionDialog(context);
        unlockDialog.setTitle(context.getString(R.string.lead_complete_mission));
        if (!allTasksComplete) {
            unlockDialog.setWarning(context.getString(R.string.lead_warning_tasks_are_not_completed));
            unlockDialog.setUnlockerBackgroundResource(R.drawable.slider_pause_item);
            unlockDialog.setUnlockerSliderResource(R.drawable.slider_pause_item_button);
        } else {
            unlockDialog.setWarning("");
            unlockDialog.setUnlockerBackgroundResource(R.drawable.slider_complete_green_item);
            unlockDialog.setUnlockerSliderResource(R.drawable.slider_complete_green_item_button);
        }

        unlockDialog.setUnlockerMessage(context.getString(R.string.lead_slide_to_complete));
        unlockDialog.setOnUnlockListener(new OnUnlockListener() {
            @Override
            public void OnUnlock(SlideToUnlockView view) {
                Log.i("PauseCompleteUtil", "Completing mission");
                // Clears the flag as soon as the user commits, before the extra questions, so a
                // pending-complete state is not left behind while they are shown.
                PreferencesHelper.setPendingCompleteMission(context, false);
                Mission currentMission = GlobalMissionService.getInstance().getCurrentMission();
                if (null != currentMission) {
                    // Copies the cleaning flag and note from the dialog onto the shared mission
                    // right away. executeCompleteRequest later sets the same values again from the
                    // dialog, so both places must read the same dialog.
                    currentMission.setNeedsAdditionalCleaning(unlockDialog.getNeedsAdditionalCleaning());
                    currentMission.setAdditionalNote(unlockDialog.getAdditionalNote());
                    GlobalMissionService.getInstance().setCurrentMission(currentMission);
                }

                unlockDialog.dismiss();
                // The dialog instance is passed on even though it is dismissed, because the later
                // steps still read its cleaning flag and note when they build the request.
                askForTrayTables(context, pauseCompleteListener, scanResult, unlockDialog);
            }
        });
        unlockDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PreferencesHelper.setPendingCompleteMission(context, false);
            }
        });
        unlockDialog.show();
    }

    /**
     * Chooses the last step: with no current mission, or a type code outside the additional-dialog
     * set, the request goes out now. Otherwise earlier answers are cleared and either the blanket
     * questions or the tray-table question is shown.
     */
    private static void askForTrayTables(Context context, PauseCompleteListener pauseCompleteListener,
                                         ScanResult scanResult, CompleteMissionDialog unlockDialog) {
        // Mission types without an additional dialog are completed right away.
        if (GlobalMissionService.getInstance().getCurrentMission() == null ||
            !ALASKA_MISSIONS_WITH_ADDITIONAL_DIALOG.contains(GlobalMissionService.getInstance()
                .getCurrentMission().getMissionType().getCode())) {
            executeCompleteRequest(context, pauseCompleteListener, unlockDialog.getNeedsAdditionalCleaning(),
                    unlockDialog.getAdditionalNote(), scanResult);
        } else {
            // Clear previous answers.
            Mission currentMission = GlobalMissionService.getInstance().getCurrentMission();
            // Starts from an empty answer list, so answers from an earlier, abandoned try are not
            // sent again with this completion.
            currentMission.setAnswers(new ArrayList<MissionAnswer>());
            GlobalMissionService.getInstance().setCurrentMission(currentMission);

            // Now ask the dialog.
            if (MISSION_TYPE_CODE_BLANKET.equals(currentMission.getMissionType().getCode())) {
                createBlanketDialog(context, scanResult, pauseCompleteListener, unlockDialog);
            } else {
                createTrayTableDialog(context, pauseCompleteListener, scanResult, unlockDialog);
            }
        }
    }

    /**
     * Asks whether tray tables were cleaned and stores true or false on the current mission. For
     * LT and LS it goes on to the coach tray-table question. Other codes that reach here (QT, QS)
     * complete straight away.
     */
    public static void createTrayTableDialog(final Context context, final PauseCompleteListener pauseCompleteListener,
                                             final ScanResult scanResult, final CompleteMissionDialog unlockDialog) {
        // Mission types that are also asked about coach tray tables.
        final Set<String> missionTypes = new HashSet<String>();
        // Only these two codes are asked the second, coach tray-table question. This set is a
        // separate list from ALASKA_MISSIONS_WITH_ADDITIONAL_DIALOG.
        missionTypes.add("LT");
        missionTypes.add("LS");

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(Html.fromHtml(context.getString(R.string.tray_table_cleaned))).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Mission currentMission = GlobalMissionService.getInstance().getCurrentMission();
                if (currentMission != null) {
                    currentMission.setAllTrayTablesCleaned(true);
                    GlobalMissionService.getInstance().setCurrentMission(currentMission);
                }

                if (missionTypes.contains(GlobalMissionService.getInstance().getCurrentMission().getMissionType().getCode())) {
                    createCoachTrayTablesDialog(context, pauseCompleteListener, scanResult, unlockDialog);
                } else {
                    executeCompleteRequest(context, pauseCompleteListener, unlockDialog.getNeedsAdditionalCleaning(),
                        unlockDialog.getAdditionalNote(), scanResult);
                }
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                GlobalMissionService.getInstance().getCurrentMission().setAllTrayTablesCleaned(false);
                if (missionTypes.contains(GlobalMissionService.getInstance().getCurrentMission().getMissionType().getCode())) {
                    createCoachTrayTablesDialog(context, pauseCompleteListener, scanResult, unlockDialog);
                } else {
                    executeCompleteRequest(context, pauseCompleteListener, unlockDialog.getNeedsAdditionalCleaning(),
                        unlockDialog.getAdditionalNote(), scanResult);
                }
            }
        }).setCancelable(false);
        builder.create().show();
    }

    /**
     * Second tray-table question for LT and LS. Either answer stores the coach flag on the current
     * mission and then sends the complete request, so after this dialog both tray flags are set.
     */
    public static void createCoachTrayTablesDialog(final Context context, final PauseCompleteListener pauseCompleteListener,
                                                   final ScanResult scanResult, final CompleteMissionDialog unlockDialog) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(Html.fromHtml(context.getString(R.string.coach_tray_table_cleaned))).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GlobalMissionService.getInstance().getCurrentMission().setAllCoachTrayTablesCleaned(true);
                executeCompleteRequest(context, pauseCompleteListener, unlockDialog.getNeedsAdditionalCleaning(),
                    unlockDialog.getAdditionalNote(), scanResult);
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                GlobalMissionService.getInstance().getCurrentMission().setAllCoachTrayTablesCleaned(false);
                executeCompleteRequest(context, pauseCompleteListener, unlockDialog.getNeedsAdditionalCleaning(),
                    unlockDialog.getAdditionalNote(), scanResult);
            }
        }).setCancelable(false);
        builder.create().show();
    }

    /**
     * Blanket flow: asks up to two integer questions, first Q#DBR and then Q#BPB. When there are
     * no blanket questions, Q#DBR is missing, or its answer type is not an integer range, it shows
     * a toast or skips the question and completes at once. Every path here sets the coach
     * tray-table flag to true before completing.
     */
    private static void createBlanketDialog(final Context context, final ScanResult scanResult,
                                            final PauseCompleteListener pauseCompleteListener, final CompleteMissionDialog unlockDialog) {
        final Mission currentMission = GlobalMissionService.getInstance().getCurrentMission();
        int numberOfBlanketQuestions = currentMission.howManyBlanketQuestions();
        if (numberOfBlanketQuestions == 0) {
            Toast.makeText(context, "No additional questions to ask.", Toast.LENGTH_SHORT).show();
            GlobalMissionService.getInstance().getCurrentMission().setAllCoachTrayTablesCleaned(true);
            executeCompleteRequest(context, pauseCompleteListener, unlockDialog.getNeedsAdditionalCleaning(),
                unlockDialog.getAdditionalNote(), scanResult);
        } else {
            // Q#DBR is looked up even when howManyBlanketQuestions is above zero, since that count
            // alone does not show this question is there.
            MissionQuestion q1 = currentMission.getMissionQuestionByCode("Q#DBR");
            if (q1 == null) {
                Toast.makeText(context, "No additional questions to ask.", Toast.LENGTH_SHORT).show();
                GlobalMissionService.getInstance().getCurrentMission().setAllCoachTrayTablesCleaned(true);
                executeCompleteRequest(context, pauseCompleteListener, unlockDialog.getNeedsAdditionalCleaning(),
                    unlockDialog.getAdditionalNote(), scanResult);
            } else {
                MissionQuestionAnswerType answerType = currentMission.getAnswerTypeById(q1.getAnswerTypeId());
                if (answerType.getDefinition().isIntegerRangeQuestion()) {
                    // The callback runs only after Q#DBR has been answered with OK, so Q#BPB is
                    // always asked second and its answer is added after the first one.
                    displayNumberPickerDialog(context, q1, answerType, scanResult, pauseCompleteListener, unlockDialog,
                        new IQuestionCompleted() {
                            @Override
                            public void askNextQuestion() {
                                // Go ask q2
                                MissionQuestion q2 = currentMission.getMissionQuestionByCode("Q#BPB");
                                if (q2 == null) {
                                    Toast.makeText(context, "No additional questions to ask.", Toast.LENGTH_SHORT).show();
                                    GlobalMissionService.getInstance().getCurrentMission().setAllCoachTrayTablesCleaned(true);
                                    executeCompleteRequest(context, pauseCompleteListener, unlockDialog.getNeedsAdditionalCleaning(),
                                        unlockDialog.getAdditionalNote(), scanResult);
                                } else {
                                    MissionQuestionAnswerType answerType = currentMission.getAnswerTypeById(q2.getAnswerTypeId());
                                    if (answerType.getDefinition().isIntegerRangeQuestion()) {
                                        // A null callback marks Q#BPB as the last question, so
                                        // displayNumberPickerDialog itself sends the complete
                                        // request when OK is pressed.
                                        displayNumberPickerDialog(context, q2, answerType, scanResult, pauseCompleteListener, unlockDialog,
                                            null);
                                    } else {
                                        GlobalMissionService.getInstance().getCurrentMission().setAllCoachTrayTablesCleaned(true);
                                        executeCompleteRequest(context, pauseCompleteListener, unlockDialog.getNeedsAdditionalCleaning(),
                                            unlockDialog.getAdditionalNote(), scanResult);
                                    }
                                }
                            }
                        });
                } else {
                    GlobalMissionService.getInstance().getCurrentMission().setAllCoachTrayTablesCleaned(true);
                    executeCompleteRequest(context, pauseCompleteListener, unlockDialog.getNeedsAdditionalCleaning(),
                        unlockDialog.getAdditionalNote(), scanResult);
                }
            }
        }
    }

    /**
     * Shows a NumberPicker bounded by the answer type's min and max, and saves the chosen value as
     * a MissionAnswer on the current mission. A non-null callback goes on to the next question; a
     * null one marks the coach flag true and completes. For example, with min 0 and max 5, picking
     * 3 stores the answer "3" under the question's code and id.
     */
    private static void displayNumberPickerDialog(final Context context, final MissionQuestion q1,
                                                  MissionQuestionAnswerType answerType1, final ScanResult scanResult,
                                                  final PauseCompleteListener pauseCompleteListener, final CompleteMissionDialog unlockDialog,
                                                  final IQuestionCompleted iQuestionCompleted) {
        final Mission mission = GlobalMissionService.getInstance().getCurrentMission();
        final NumberPicker numberPicker = new NumberPicker(context);
        // Max is set before min, and the dialog then shows the picker's value within that range.
        // The picker's own checks decide what happens if the bounds are negative or reversed.
        numberPicker.setMaxValue(answerType1.getDefinition().getMax());
        numberPicker.setMinValue(answerType1.getDefinition().getMin());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(q1.getText());
        builder.setView(numberPicker);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MissionAnswer answer = new MissionAnswer();
                answer.setQuestionCode(q1.getCode());
                answer.setQuestionId(q1.getId());
                // The answer is stored as a decimal string; executeCompleteRequest later sends it
                // in Gson JSON form.
                answer.setAnswer("" + numberPicker.getValue());
                mission.addQuestionAnswer(answer);
                GlobalMissionService.getInstance().setCurrentMission(mission);
                if (iQuestionCompleted != null) {
                    iQuestionCompleted.askNextQuestion();

                } else {
                    GlobalMissionService.getInstance().getCurrentMission().setAllCoachTrayTablesCleaned(true);
                    executeCompleteRequest(context, pauseCompleteListener, unlockDialog.getNeedsAdditionalCleaning(),
                        unlockDialog.getAdditionalNote(), scanResult);
                }
            }
        }).setCancelable(false);
        builder.create().show();
    }

    /**
     * Callback that chains picker dialogs: askNextQuestion runs after the current answer has been
     * saved to the mission.
     */
    interface IQuestionCompleted {
        void askNextQuestion();
    }

    /**
     * Asks whether to go back for unrecovered items. "Yes" gives control back through
     * onItemsUnrecovered with the pending flag still set. "No" re-enters completeMission with
     * items treated as recovered and the task state read fresh.
     */
    private static void displayUnrecoveredItemsDialog(final Context context, final PauseCompleteListener pauseCompleteListener, final ScanResult scanResult) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.complete_mission_not_all_recovered));
        builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                pauseCompleteListener.onItemsUnrecovered();
            }
        });
        builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                completeMission(context,
                        pauseCompleteListener,
                        GlobalMissionService.getInstance().areAllTasksComplete(),
                        true,
                        scanResult);
            }
        });
        builder.create().show();
    }

    /**
     * Builds and queues the complete request. The scan source maps ValidNfc to 2, ValidBarcode to
     * 1 and any other result to 0. The optional security, safety card, tray-table and answer
     * fields are added only when the mission has them. With no current mission it returns without
     * sending anything and without calling the listener.
     */
    protected static void executeCompleteRequest(final Context context, final PauseCompleteListener pauseCompleteListener,
                                                 boolean needsAdditionalCleaning, String additionalNote,
                                                 final ScanResult scanSource) {
        Date date = new Date();
        // Two forms of the same moment: the GMT string goes to the server, and the local form is
        // kept and written into the mission only on success.
        final String completeDate = JsonDateHelper.parseDate(date);
        String gmtFormatDate = JsonDateHelper.parseDateToGMT(date);

        int fixedScanSource = 2;
        switch (scanSource) {
            case ValidNfc: fixedScanSource = 2; break;
            case ValidBarcode: fixedScanSource = 1; break;
            default: fixedScanSource = 0; break;
        }

        final Mission mission = GlobalMissionService.getInstance().getCurrentMission();
        if (null == mission) {
            return;
        }

        // The values passed in override whatever the mission held, so the bundle always carries
        // the dialog's latest cleaning choice and note.
        mission.setNeedsAdditionalCleaning(needsAdditionalCleaning);
        mission.setAdditionalNote(additionalNote);

        BundleBuilder builder = new BundleBuilder()
                .putInt(Mission.EXTRA_ID, mission.getId())
                .putString(Mission.EXTRA_DATE, gmtFormatDate)
                .putBoolean(Mission.EXTRA_CLEANING, mission.needsAdditionalCleaning())
                .putString(Mission.EXTRA_CLEANING_REASON, mission.getAdditionalNote())
                .putInt(Mission.EXTRA_SCAN_SOURCE, fixedScanSource);

        // Adds the lead's security check flag only for missions that have security search tasks.
        if (mission.hasSecuritySearchTasks()) {
            builder.putBoolean("AllSecurityChecksPerformedByLead",
                mission.isAllSecurityChecksPerformedByLead());
        }

        if (mission.hasSafetyCard()) {
            builder.putString("SafetyCardComment", mission.getSafetyCardComment());
            builder.putBoolean("IsSafetyCardPlacedCorrect", mission.isSafetyCardPlacedCorrect());
        }
        // Tray flags: when both are set, both are sent. When only the tray flag is set, only it is
        // sent. A coach flag alone is never sent, and when neither is set the bundle has no tray
        // keys.
        if (null != mission.isAllCoachTrayTablesCleaned() && null != mission.isAllTrayTablesCleaned()) {
            builder.putBoolean(Mission.ALL_TRAY_TABLES_CLEANED, mission.isAllTrayTablesCleaned());
            builder.putBoolean(Mission.ALL_COACH_TRAY_TABLES_CLEANED, mission.isAllCoachTrayTablesCleaned());
        } else if (mission.isAllTrayTablesCleaned() != null) {
            builder.putBoolean(Mission.ALL_TRAY_TABLES_CLEANED, mission.isAllTrayTablesCleaned());
        }
        // Answers go only when at least one exists. The list is turned by Gson into a JSON array
        // and sent as its string form.
        if (null != mission.getAnswers() &&
            mission.getAnswers().size() > 0) {
            JsonArray answers = new JsonArray();
            JsonElement jsonElement = new Gson().toJsonTree(mission.getAnswers());
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            builder.putString("QuestionAnswersGsonString", "" + jsonArray);
        }

        Intent intent = BackgroundOperationService.createIntent(context, BackgroundOperationType.CompleteMission,
                builder.build(),
                new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        super.onReceiveResult(resultCode, resultData);

                        // The selected job comes from the job id saved in preferences and is used
                        // below to decide whether a supervisor job gets an audit count.
                        UserJob selectedJob = GlobalUserService.getInstance().getJobById(
                                PreferencesHelper.getCurrentJobId(CyriRioApplication.getInstance().getApplicationContext()));
                        switch (resultCode) {
                            case BackgroundOperationService.RESULT_OK:
                                // Mark mission completed
                                GlobalMissionService.getInstance().completeMission(completeDate);
                                // One fewer new mission to show in the news counts.
                                NewsService.getInstance().incrementPendingUpdates(NewsService.UpdateType.NewMissionsCount, -1);


                                // Increment pending inspections count for supervising job
                                if (GlobalUserService.getInstance().getJobs() != null) {
                                    // The loop body runs at most once. If the selected job has a
                                    // supervisor job, one pending audit is added, and either way
                                    // it breaks on the first job. It runs only when the job list
                                    // is not null.
                                    for (UserJob job : GlobalUserService.getInstance().getJobs()) {
                                        if (selectedJob.getJob().getSupervisorJob() == null)
                                            break;
                                        NewsService.getInstance().incrementPendingUpdates(
                                                NewsService.UpdateType.NewMissionsForAudit, 1);
                                        break;
                                    }
                                }

                                pauseCompleteListener.onMissionCompleted();
                                break;
                            case BackgroundOperationService.RESULT_ERROR:
                                // On error the bundle carries the failure as a serializable
                                // AsyncRequestException, which is passed to the shared error
                                // handler, and the listener is not called.
                                AsyncRequestException reason = (AsyncRequestException) resultData
                                        .getSerializable(BackgroundOperationService.EXTRA_REASON);
                                CyririoErrorHelper.handleError(context, reason);
                                break;
                        }
                    }
                });
        context.startService(intent);
    }

    /**
     * Sends the pause with a fresh PauseEvent. Its random syncId goes in the request, and on
     * success it is saved on the mission so that resumeMission can send the same id to pair the
     * resume with this pause.
     */
    private static void executePauseRequest(final Context context, final PauseCompleteListener pauseCompleteListener) {
        final Mission mission = GlobalMissionService.getInstance().getCurrentMission();

        final Date pauseDate = new Date();
        final String gmtFormatDate = JsonDateHelper.parseDateToGMT(pauseDate);
        // The UUID is made on the device before the request, so the id sent and the id stored on
        // success are the same string.
        final PauseEvent pause = new PauseEvent(gmtFormatDate, Mission.Status.Paused.getValue(), UUID.randomUUID().toString());

        Log.d(PAUSE_TAG, "Pause date on device: " + gmtFormatDate);

        Intent intent = BackgroundOperationService.createIntent(context,
                BackgroundOperationType.PauseMission,
                new BundleBuilder()
                .putInt(Mission.EXTRA_ID, mission.getId())
                .putString(BackgroundOperationService.EXTRA_OPERATION_DATA, gmtFormatDate)
                .putString(Mission.EXTRA_PAUSE_SYNC_ID, pause.syncId)

                .build(),
                new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        switch (resultCode) {
                            case BackgroundOperationService.RESULT_OK:
                                // The pause event and sync id are stored only on success; a failed
                                // request leaves no pause event and no sync id behind.
                                mission.getPauseEvents().add(pause);
                                mission.updatePauseResumeSyncId(pause.syncId);
                                

                                Log.d("DEBUG_TIME", "Now: " + new Date() + ", Pause Date: " + String.valueOf(pauseDate));
                                GlobalMissionService.getInstance().pauseMission(gmtFormatDate);
                                pauseCompleteListener.onMissionPaused();
                                Log.i("MissionService", "Mission status changed: " + mission.getStatus());
                                break;
                            case BackgroundOperationService.RESULT_ERROR:
                                AsyncRequestException reason = (AsyncRequestException) resultData
                                        .getSerializable(BackgroundOperationService.EXTRA_REASON);
                                CyririoErrorHelper.handleError(context, reason);
                                break;
                        }
                    }
                });
        context.startService(intent);
    }

    /**
     * Resumes using the sync id saved by the last successful pause. Without one it shows an online
     * or offline message, logs the case and returns without a request. On success it adds the
     * resume event and updates the mission state before calling the listener.
     */
    public static void resumeMission(final Context context, final PauseCompleteListener pauseCompleteListener) {

        final Mission mission = GlobalMissionService.getInstance().getCurrentMission();

        final String gmtFormatDateRes = JsonDateHelper.parseDateToGMT(new Date());
        final PauseEvent resume = new PauseEvent(gmtFormatDateRes, Mission.Status.Resumed.getValue(), mission.getPauseResumeSyncId());
        // A null sync id means no successful pause was recorded. The connectivity check only
        // chooses which message is shown.
        if(resume.syncId == null) {
            boolean success = CheckNetworkConnectivity.checkNow(context);
            if(success) {
                Toast.makeText(context, context.getString(R.string.cannot_resume_mission), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getString(R.string.cannot_resume_mission_offline), Toast.LENGTH_LONG).show();
            }
            CyririoErrorHelper.logException(new Throwable("Tried to resume the mission with null syncId. Online " + String.valueOf(success)));
            return;
        }

        Log.d(PAUSE_TAG, "Resume date on device: " + gmtFormatDateRes);

        Intent intent = BackgroundOperationService.createIntent(context,
                BackgroundOperationType.ResumeMission,
                new BundleBuilder()
                .putInt(Mission.EXTRA_ID, mission.getId())
                .putString(BackgroundOperationService.EXTRA_OPERATION_DATA, gmtFormatDateRes)
                .putString(Mission.EXTRA_PAUSE_SYNC_ID, mission.getPauseResumeSyncId())
                .build(),
                new ResultReceiver(new Handler()) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        switch (resultCode) {
                            case BackgroundOperationService.RESULT_OK:
                                // The resume event keeps the pause's sync id, so the two events in
                                // the list share one id.
                                mission.getPauseEvents().add(resume);
                                GlobalMissionService.getInstance().resumeMission(gmtFormatDateRes);
                                pauseCompleteListener.onMissionResumed();
                                Log.i("MissionService", "Mission status changed: " + mission.getStatus());
                                break;
                            case BackgroundOperationService.RESULT_ERROR:
                                AsyncRequestException reason = (AsyncRequestException) resultData
                                        .getSerializable(BackgroundOperationService.EXTRA_REASON);
                                CyririoErrorHelper.handleError(context, reason);
                                break;
                        }
                    }
                });
        context.startService(intent);
    }

    /**
     * Collects team members with security tasks who still have a task with no security-search user
     * id and no end date. When considerCurrentUser is true, the current user is left out; when
     * false, everyone who qualifies counts. It returns null, not an empty list, when nobody
     * qualifies, so callers must check for null.
     */
    public static ArrayList<TeamMissionMember> usersWithSecuritySearchNotCompleted(Context context, Mission mission, Boolean considerCurrentUser) {

        ArrayList<TeamMissionMember> teamMissionMembers = new ArrayList<>();

        for (TeamMissionMember teamMissionMember : mission.getTeamMembers().values()) {

            if(!teamMissionMember.hasSecurityTasks())
                continue;

            ArrayList<UserTask> tasks = teamMissionMember.getTasks();
            for(int i = 0; i < tasks.size(); i++){
                // The contains check adds a member at most once, even when several of their tasks
                // qualify.
                if(tasks.get(i).getSecuritySearchDoneByUserId() == null
                        && tasks.get(i).getEndDate() == null &&
                        !teamMissionMembers.contains(teamMissionMember)
                        && (considerCurrentUser && PreferencesHelper.getUserId(context) != teamMissionMember.getId() || !considerCurrentUser))
                    teamMissionMembers.add(teamMissionMember);
            }
        }
        return teamMissionMembers.size() == 0 ? null : teamMissionMembers;
    }

    /**
     * Joins member names for the warning. One name is used as is, two become "A and B", and three
     * or more become a comma list with "and" before the last name. For example, [A, B, C] gives
     * "A, " at i=0, then "B and C" at i=1, which is size minus 2, and then stops.
     */
    public static String getMessageOnDialog(Context context, ArrayList<TeamMissionMember> teamMissionMembers) {
        String message;
        if(teamMissionMembers.size() == 1){
            String memberName = teamMissionMembers.get(0).getFullName();
            message = String.format(context.getString(R.string.user_has_not_marked_the_security_search_as_complete), memberName);
        } else if(teamMissionMembers.size() == 2){
            String members = teamMissionMembers.get(0).getFullName() + " " + context.getString(R.string.and) + " " + teamMissionMembers.get(1).getFullName();
            message = String.format(context.getString(R.string.users_have_not_marked_the_security_search_as_complete), members);
        } else {
            // An empty list also reaches this branch: the loop does not run, so the plural message
            // is formatted with an empty name string.
            String members = "";
            for(int i = 0; i < teamMissionMembers.size() -1; i++){
                if(i == teamMissionMembers.size() -2){
                    members += teamMissionMembers.get(i).getFullName() + " " + context.getString(R.string.and) + " " + teamMissionMembers.get(teamMissionMembers.size() -1).getFullName();
                    break;
                }
                members += teamMissionMembers.get(i).getFullName() + ", ";
            }
            message = String.format(context.getString(R.string.users_have_not_marked_the_security_search_as_complete), members);
        }
        return message;
    }
}
