/*
 * Starts an audit from the start dialog. It reads the audit held by GlobalAuditService and, when
 * the audit has a team mission, creates a mission audit on the server; otherwise it fetches the
 * existing audit. Retrofit callbacks chain the steps: create, then fetch details when processes
 * are missing, then call the start endpoint, then fetch again when locations are empty. Each step
 * writes its result back to GlobalAuditService, and the last step opens AuditMainActivity. The one
 * downloadDialog field is shown at the beginning and dismissed by the callbacks and error paths.
 * Reported items and the airplane diagram are requested alongside, in the background.
 */
package com.cyririo.android.auditor.controller;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cyririo.android.R;
import com.cyririo.android.auditor.AuditMainActivity;
import com.cyririo.android.auditor.model.MissionAudit;
import com.cyririo.android.errors.RetrofitRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.jobapps.view.StartAuditDialogFragment;
import com.cyririo.android.login.model.Job;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.retrofitservices.AuditServiceRetrofit;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.DialogUtil;
import com.cyririo.android.util.PreferencesHelper;

import java.io.IOException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StartAuditController implements StartAuditDialogFragment.StartAuditListener {
    public static final String TAG = StartAuditController.class.getName();
    private StartAuditDialogFragment dialogFragment;
    /**
     * All steps share this one progress dialog. Each method that shows a new one dismisses the old
     * one first, so only one is on screen.
     */
    private ProgressDialog downloadDialog;

    @Override
    public void onStartAudit(View view) {
        // Expects an audit to be stored already. displayStartAuditDialog hands this same stored
        // audit to the dialog.
        MissionAudit audit = GlobalAuditService.getInstance().getAudit();
        if (audit.getTeamMission() != null) {
            this.createAndDownloadMissionAudit(view.getContext(), audit.getTeamMission());
        } else {
            this.downloadAudit(view.getContext(), audit);
        }
    }

    @Override
    public void onCancelAudit(View view) {
        // Clears the stored audit. If the user is already in WorkActivity nothing else happens;
        // otherwise the existing WorkActivity is brought back because of CLEAR_TOP and SINGLE_TOP,
        // instead of a new one being stacked.
        GlobalAuditService.getInstance().setAudit(null);
        if (view.getContext() instanceof WorkActivity) {
            return;
        }
        Intent intent = new Intent(view.getContext(), WorkActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tell WorkActivity not to automatically refresh the data.
        intent.putExtra(WorkActivity.EXTRA_NO_REFRESH, true);
        view.getContext().startActivity(intent);
    }

    public void createAndDownloadMissionAudit(Context context, Mission mission) {
        // Start showing download dialog
        DialogUtil.dismissSafely(downloadDialog);
        downloadDialog = DialogUtil.showProgress(context, R.string.audit_begin_starting_audit_progress);

        // Download audit
        createMissionAudit(context, mission.getId());
        downloadReportedItems(context, mission);
        if (mission.getAirplaneConfiguration() != null) {
            // Assumes a configuration always has a tail number.
            checkAirplaneMap(mission.getAirplaneConfiguration().getTailNumber().getDiagramUrl());
        }
    }

    private void createMissionAudit(Context context, int teamMissionId) {
        if (!CheckNetworkConnectivity.checkNow(context)) {
            handleNoWirelessConnection(context);
            return;
        }
        // The request body is a JSON object holding the team mission id. The token and job id come
        // from preferences.
        final HashMap<String, Integer> body = new HashMap<>();
        body.put("teamMissionId", teamMissionId);
        final Call<MissionAudit> call = AuditServiceRetrofit.getInstance().getApi()
                .createAuditMission(PreferencesHelper.getToken(context),
                        PreferencesHelper.getCurrentJobId(context), body);

        call.enqueue(new Callback<MissionAudit>() {
            @Override
            public void onResponse(Call<MissionAudit> call, Response<MissionAudit> response) {
                if (response != null && response.isSuccessful()) {
                    MissionAudit audit = response.body();
                    // The returned audit replaces the stored one even when it is null. Missing
                    // processes trigger a full fetch by id; otherwise the start endpoint is called
                    // directly.
                    GlobalAuditService.getInstance().setAudit(audit);
                    if (audit != null) {
                        if (audit.getProcesses() == null) {
                            getAuditById(context, audit);
                        } else {
                            // Start Audit
                            startAudit(context);
                        }
                    } else {
                        DialogUtil.dismissSafely(downloadDialog);
                    }
                } else {
                    DialogUtil.dismissSafely(downloadDialog);
                    // A 409 response carries a JSON error with a code. The two known codes show
                    // the server's message as a toast, and any other code is logged. All other
                    // failing statuses go to the shared HTTP error handler.
                    if (response.code() == 409) {
                        try {
                            // Reading the error body can throw IOException, which is logged rather
                            // than shown.
                            String errorString = response.errorBody().string().toString();

                            RetrofitRequestException error = new Gson().fromJson(errorString, RetrofitRequestException.class);

                            switch (ServerErrorCodes.parseError(error.getErrorCode())) {
                                case MissionAuditNotFound:
                                    Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                                    break;
                                case AuditConfigurationNotFound:
                                    Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                                    break;
                                default:
                                    CyririoErrorHelper.logException(TAG + " Server custom error ", error);
                                    break;
                            }

                        } catch (IOException err) {
                            CyririoErrorHelper.logException(TAG + " Server custom error ", err);
                        }
                    } else {
                        ErrorHandling.handleHttpsErrors(context, response);
                    }
                }

            }

            @Override
            public void onFailure(Call<MissionAudit> call, Throwable t) {
                DialogUtil.dismissSafely(downloadDialog);
                CyririoErrorHelper.logException("Get audit mission Network error", t);
            }
        });
    }

    /**
     * Ends the current step: logs the missing connection, closes the progress dialog and shows the
     * generic server error toast.
     */
    private void handleNoWirelessConnection(Context context) {
        CyririoErrorHelper.logMessage("No wireless connection");
        DialogUtil.dismissSafely(downloadDialog);
        Toast.makeText(context, context.getString(R.string.server_error), Toast.LENGTH_LONG).show();
    }

    private void getAuditById(Context context, MissionAudit audit) {
        if (!CheckNetworkConnectivity.checkNow(context)) {
            handleNoWirelessConnection(context);
            return;
        }
        // Fetches the full audit by id and type for the current job.
        AuditServiceRetrofit.getInstance().getApi()
                .getAuditData(PreferencesHelper.getToken(context), audit.getId(),
                        PreferencesHelper.getCurrentJobId(context), audit.getType())
                .enqueue(new Callback<MissionAudit>() {
                    @Override
                    public void onResponse(Call<MissionAudit> call, Response<MissionAudit> response) {
                        // The dialog is dismissed on any response, since each branch below either
                        // ends the chain or starts a step that manages its own dialog.
                        DialogUtil.dismissSafely(downloadDialog);
                        if (!response.isSuccessful()) {
                            if (response.code() == 409) {
                                try {
                                    String errorString = response.errorBody().string().toString();

                                    RetrofitRequestException error = new Gson().fromJson(errorString, RetrofitRequestException.class);

                                    switch (ServerErrorCodes.parseError(error.getErrorCode())) {
                                        case MissionAuditNotFound:
                                            Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                                            break;
                                        case AuditConfigurationNotFound:
                                            Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                                            break;
                                        default:
                                            CyririoErrorHelper.logException(TAG + " Server custom error ", error);
                                            break;
                                    }
                                } catch (IOException err) {
                                    CyririoErrorHelper.logException(TAG + " Server custom error ", err);
                                }
                            } else {
                                ErrorHandling.handleHttpsErrors(context, response);
                            }
                            return;
                        }
                        // The stored audit is replaced by the response body. If the body is null,
                        // nothing further happens.
                        GlobalAuditService.getInstance().setAudit(response.body());
                        MissionAudit currentAudit = GlobalAuditService.getInstance().getAudit();
                        if (currentAudit != null) {
                            // Status is compared case-insensitively. An audit that is not yet
                            // started goes through the start endpoint, and an already started
                            // audit opens the main screen directly.
                            if(!MissionAudit.STARTED.equalsIgnoreCase(currentAudit.getStatus()))
                                startAudit(context);
                            else {
                                Intent intent = new Intent(context, AuditMainActivity.class);
                                context.startActivity(intent);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<MissionAudit> call, Throwable t) {
                        Log.e(TAG, "Download audit failure " + t.getMessage());
                        DialogUtil.dismissSafely(downloadDialog);
                        CyririoErrorHelper.logException("Network error?", t);
                    }
                });
    }

    public void startAudit(final Context context) {
        if (!CheckNetworkConnectivity.checkNow(context)) {
            handleNoWirelessConnection(context);
            return;
        }
        // Uses the stored audit's id. The same object is captured for the callback, so later
        // changes are applied to it.
        final MissionAudit missionAudit = GlobalAuditService.getInstance().getAudit();
        Call<ServiceResult> call = AuditServiceRetrofit.getInstance().getApi()
                .startAudit(PreferencesHelper.getToken(context), missionAudit.getId(), PreferencesHelper.getCurrentJobId(context));
        // This second check, just before the call is enqueued, shows the no-connection message
        // instead of the generic server error.
        if (!CheckNetworkConnectivity.checkNow(context)) {
            Toast.makeText(context, R.string.error_no_connection,
                    Toast.LENGTH_LONG).show();
            return;
        }

        call.enqueue(new Callback<ServiceResult>() {
            @Override
            public void onResponse(Call<ServiceResult> call, Response<ServiceResult> response) {
                if (response != null && response.isSuccessful()) {
                    // With no locations, the audit is fetched again through downloadAudit. That
                    // fetch calls this method again if the server still reports a status other
                    // than started.
                    if(missionAudit.getLocations() == null || missionAudit.getLocations().size() == 0) {
                        downloadAudit(context, missionAudit);
                    } else {
                        // The status is set locally so that AuditMainActivity receives an audit
                        // already marked started.
                        missionAudit.setStatus(MissionAudit.STARTED);
                        GlobalAuditService.getInstance().setAudit(missionAudit);
                        Intent intent = new Intent(context, AuditMainActivity.class);
                        // CLEAR_TOP brings an existing AuditMainActivity to the front and removes
                        // any activities above it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);

                        DialogUtil.dismissSafely(downloadDialog);
                    }
                } else {
                    DialogUtil.dismissSafely(downloadDialog);
                    ErrorHandling.handleHttpsErrors(context, response);
                }
            }

            @Override
            public void onFailure(Call<ServiceResult> call, Throwable t) {
                DialogUtil.dismissSafely(downloadDialog);
                CyririoErrorHelper.logException("Network error?", t);
            }
        });
    }

    public void downloadAudit(final Context context, MissionAudit audit) {
        // The earlier dialog is dismissed first, because this method may be reached from
        // startAudit while a dialog is still showing.
        DialogUtil.dismissSafely(downloadDialog);
        // Download reported items
        MissionAudit oldAudit = GlobalAuditService.getInstance().getAudit();
        // Reported items are requested only when an audit was already stored and this audit has a
        // team mission.
        if (oldAudit != null && audit.getTeamMission() != null) {
            downloadReportedItems(context, audit.getTeamMission());
        }
        // A new progress dialog is created directly here and is closed by the getAuditById
        // callbacks.
        downloadDialog = ProgressDialog.show(context, "",
                context.getString(R.string.audit_begin_starting_audit_progress));
        getAuditById(context, audit);
        if (audit.getAirplaneConfiguration() != null) {
            checkAirplaneMap(audit.getAirplaneConfiguration().getTailNumber().getDiagramUrl());
        }
    }

    public void displayStartAuditDialog(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // A new fragment is created on each call. The field keeps only the latest one, which is
        // the one dismissStartAuditDialog can close.
        dialogFragment = new StartAuditDialogFragment();
        dialogFragment.setAudit(GlobalAuditService.getInstance().getAudit());
        // This controller handles both the start and the cancel choices from the dialog.
        dialogFragment.setStartAuditListener(this);
        dialogFragment.show(fragmentManager, "start_audit");

    }

    /* Dismisses the start audit dialog if it is showing */
    public void dismissStartAuditDialog() {
        DialogUtil.dismissSafely(dialogFragment);
    }

    private void downloadReportedItems(Context context, Mission tm) {
        // Asks BackgroundOperationService to run GetReportedMissionOtherItems with the mission id
        // and the current job id. The application context is used, so the request does not depend
        // on the calling activity.
        Bundle data = new Bundle();
        data.putInt(Mission.EXTRA_ID, tm.getId());
        data.putInt(Job.EXTRA_ID, PreferencesHelper.getCurrentJobId(context.getApplicationContext()));
        Intent i = BackgroundOperationService.createIntent(context.getApplicationContext(),
                BackgroundOperationService.BackgroundOperationType.GetReportedMissionOtherItems, data, true);
        context.startService(i);
    }

    private void checkAirplaneMap(String diagramUrl) {
        // The download itself is left to MissionService. Nothing here waits for it or reports its
        // outcome.
        MissionService.getInstance().downloadAirplaneDiagram(diagramUrl);
    }
}
