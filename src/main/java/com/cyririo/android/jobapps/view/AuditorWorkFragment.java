/*
 * Shows the current user's audits as an endlessly loading, searchable list and lets the user open,
 * create or delete them. onCreateView binds the layout and configures the adapter with the stored
 * token, the auditor user type and a fixed start date; onResume attaches and reloads it, and
 * typing schedules a delayed reload. Tapping an editable audit stores it in the global audit
 * service and then either asks to start it or downloads it. A long press offers deletion to the
 * creator, and a confirmed server delete removes the row and requests fresh updates. The host
 * activity must be a WorkActivity.
 */
package com.cyririo.android.jobapps.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.auditor.NewAuditActivity;
import com.cyririo.android.auditor.controller.GlobalAuditService;
import com.cyririo.android.auditor.controller.StartAuditController;
import com.cyririo.android.auditor.model.MissionAudit;
import com.cyririo.android.errors.RetrofitRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.home.AbstractGlobalActivity;
import com.cyririo.android.jobapps.audit.AuditEndlessAdapter;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.lead.mission.views.CustomToast;
import com.cyririo.android.missions.model.MissionOtherItem;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.retrofitservices.AuditServiceRetrofit;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.LoadingInfoView;
import com.cyririo.android.views.controller.LoadingAnimationUtil;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuditorWorkFragment extends NotifiedFragment implements AdapterView.OnItemLongClickListener {
    private static final String TAG = AuditorWorkFragment.class.getName();

    private AuditEndlessAdapter endlessAdapter;
    @InjectView(R.id.missionListView)
    ListView listView;
    @InjectView(R.id.createAuditButton)
    Button createAuditButton;
    @InjectView(R.id.searchAuditsText)
    EditText searchAudits;

    private StartAuditController startAuditController;

    /**
     * This runnable is the debounced reload. It is created once and reposted on each keystroke, so
     * only the last post within the delay fires.
     */
    private Runnable searchRunnable;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startAuditController = new StartAuditController();

        searchRunnable = new Runnable() {
            @Override
            public void run() {
                endlessAdapter.reload();
            }
        };
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.audit_work, container, false);
        ButterKnife.inject(this, view);

        final LoadingInfoView loadingInfoView = (LoadingInfoView) view.findViewById(R.id.loadingInfoView);
        // Receives the adapter's empty notifications for the loading view and the list.
        final LoadingAnimationUtil loadingAnimationUtil = new LoadingAnimationUtil(loadingInfoView, listView);

        endlessAdapter = new AuditEndlessAdapter(getActivity());
        endlessAdapter.setToken(PreferencesHelper.getToken(getActivity()));
        endlessAdapter.setUserType("auditor");
        // This fixed lower bound is sent with the audit requests, so every reload covers the same
        // start.
        endlessAdapter.setDateFrom("2012-01-01T00:00:00");

        endlessAdapter.setOnEmptyAdapterListener(loadingAnimationUtil);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View itemView, final int position, final long id) {
                onAuditSelected(position);

            }

        });
        createAuditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onNewAuditClicked(v);
            }
        });

        listView.setOnItemLongClickListener(this);
        searchAudits.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Every edit goes through the debounce, including clearing the text.
                scheduleSearch(s.toString());
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void afterTextChanged(final Editable s) {

            }

        });
        return view;

    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the start dialog opened from onAuditSelected, so it is not left showing after the
        // fragment stops.
        startAuditController.dismissStartAuditDialog();

    }

    /**
     * Stores the term at once but defers the reload. Because the pending runnable is removed
     * before it is reposted, typing 'abc' quickly posts three times but reloads only once, one
     * second after the last key.
     */
    private void scheduleSearch(final String text) {
        endlessAdapter.setSearchTerm(text);
        listView.removeCallbacks(searchRunnable);
        listView.postDelayed(searchRunnable, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches and reloads on every resume, so audits changed on other screens appear when
        // the user comes back.
        listView.setAdapter(endlessAdapter);
        endlessAdapter.reload();
        // request updates for the activity's update types
        ((WorkActivity) getActivity()).requestUpdates((((WorkActivity) getActivity()).getUpdateTypes()));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a pending search reload so it cannot fire while the fragment is paused. The stored
        // term is kept and used by the reload in onResume.
        listView.removeCallbacks(searchRunnable);
    }

    @Override
    public void onNotification(final ActivityNotification notification) {
        super.onNotification(notification);
        // Only a change in an audit's status triggers a reload; other notification types are left
        // to the base class.
        switch (notification.type) {
            case AuditStatusChanged:
                endlessAdapter.reload();
                break;
            default:
                break;
        }
    }

    protected void onAuditSelected(final int position) {
        final MissionAudit audit = (MissionAudit) endlessAdapter.getItem(position);
        // An audit the current user cannot edit only produces a toast; nothing is stored or
        // downloaded.
        if (audit.isEditableByCurrentUser()) {
            GlobalAuditService.getInstance().setAudit(audit);
            // Any status other than started, compared case-insensitively, asks the user to start
            // the audit first. A started audit is downloaded straight away.
            if (!MissionAudit.STARTED.equalsIgnoreCase(audit.getStatus())) {
                startAuditController.displayStartAuditDialog(getActivity());
            } else {
                startAuditController.downloadAudit(getActivity(), audit);
            }
            MissionOtherItem.downloadMissionOtherClassesButtonImages();
        } else {
            Toast.makeText(getContext(), getString(R.string.cannot_access_audit), Toast.LENGTH_LONG).show();
        }
    }

    public void onNewAuditClicked(final View v) {
        final Intent intent = new Intent(getActivity(), NewAuditActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        final MissionAudit audit = (MissionAudit) endlessAdapter.getItem(position);

        // Audits with id 0, and mission audits not yet started, cannot be deleted; the user gets a
        // toast and no dialog.
        if ((audit != null && audit.getId() == 0) || auditIsNotStarted(audit)) {
            final Toast toast = CustomToast.makeText(getActivity(), getString(R.string.not_available), getString(R.string.delete_audit_completed_mission), Toast.LENGTH_SHORT);
            toast.show();
            return true;
        }

        // only the creator of the audit may delete it
        if (audit.getCreator() != null && (audit.getCreator() == null || audit.getCreator().getUserId() == PreferencesHelper.getUserId(getActivity()))) {
            alertDialog.setMessage(computeDeleteAuditMessage(audit)).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Rechecks the same rules when OK is pressed, before any request is sent.
                    if (audit != null && (audit.getId() == 0 || auditIsNotStarted(audit))) {
                        final Toast toast = CustomToast.makeText(getActivity(), getString(R.string.not_available), getString(R.string.delete_audit_completed_mission), Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        // The row is removed only after the server confirms the delete.
                        deleteAudit(audit.getId());

                    }
                }
            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {

                }
            }).create().show();
        }
        // Consumes the long press in every branch, so no ordinary click follows it.
        return true;
    }

    /**
     * Delete the audit by id.
     */
    private void deleteAudit(final int auditId) {
        // Connectivity is checked first; without it the user sees the server error toast and no
        // request is made.
        if (!CheckNetworkConnectivity.checkNow(getActivity())) {
            CyririoErrorHelper.logMessage("No wireless connection");
            Toast.makeText(getActivity(), getActivity().getString(R.string.server_error), Toast.LENGTH_LONG).show();
            return;
        }

        // An id of zero or below is only logged, with no message to the user.
        if (auditId <= 0) {
            CyririoErrorHelper.logMessage("Invalid audit id");
            return;
        }

        // Sends the stored token, the audit id and the current job id. The request runs
        // asynchronously, and the callback decides what the user sees.
        AuditServiceRetrofit.getInstance().getApi()
                .deleteAudit(PreferencesHelper.getToken(getActivity()), auditId, PreferencesHelper.getCurrentJobId(getContext()))
                .enqueue(new Callback<ServiceResult>() {
                    @Override
                    public void onResponse(final Call<ServiceResult> call, final Response<ServiceResult> response) {
                        handleDeleteAuditResponse(response);
                        if (response.isSuccessful()) {
                            removeAuditRow(auditId);
                        }
                    }

                    @Override
                    public void onFailure(final Call<ServiceResult> call, final Throwable t) {
                        // Transport failures are only logged, so the row stays and the user gets
                        // no toast.
                        CyririoErrorHelper.logException(TAG + " network error? ", t);
                    }
                });
    }

    private void handleDeleteAuditResponse(final Response<ServiceResult> response) {
        if (!response.isSuccessful()) {
            // A 409 carries a structured error body, which is parsed with Gson and shown as a
            // toast; if the body cannot be read, that failure is logged instead. Other error codes
            // go to the shared HTTPS error handler.
            if (response.code() == 409) {
                try {
                    final Gson gson = new Gson();
                    final RetrofitRequestException httpsError = gson.fromJson(response.errorBody().string().toString(), RetrofitRequestException.class);
                    CyririoErrorHelper.logRetrofitRequestExceptionAndDisplayToast(httpsError, getActivity());
                } catch (IOException ioException) {
                    CyririoErrorHelper.logException(TAG + " Server custom error ", ioException);
                }
            } else {
                ErrorHandling.handleHttpsErrors(getActivity(), response);
            }
        } else {
            // The fragment may be detached by the time the response arrives, so updates are reset
            // and requested only while an activity is attached. The host must be both an
            // AbstractGlobalActivity and a WorkActivity.
            if (getActivity() != null) {
                ((AbstractGlobalActivity) getActivity()).initializeUpdates();
                ((AbstractGlobalActivity) getActivity()).requestUpdates((((WorkActivity) getActivity()).getUpdateTypes()));
            }

        }
    }

    /**
     * Removes the list row of the audit with the given id, wherever it currently is.
     */
    private void removeAuditRow(final int auditId) {
        // Searches by id rather than reusing the long-pressed position, because a reload may have
        // reordered the list in the meantime. For ids [5, 9, 12] and auditId 9, the row at index 1
        // is removed. Only the first match is removed, and no match changes nothing.
        for (int i = 0; i < endlessAdapter.getCount(); i++) {
            final Object item = endlessAdapter.getItem(i);
            if (item instanceof MissionAudit && ((MissionAudit) item).getId() == auditId) {
                endlessAdapter.removeItem(i);
                endlessAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Return true if the audit is a Mission Audit and the status is "NotStarted".
     */
    private boolean auditIsNotStarted(final MissionAudit audit) {
        // Returns true only when the type equals the mission audit value and the status matches
        // NOT_STARTED, ignoring case. Other audit types are never reported as not started.
        return audit.getType() == MissionAudit.AuditType.MissionAudit.getValue() && audit.getStatus().equalsIgnoreCase(MissionAudit.NOT_STARTED);
    }

    /**
     * Builds the delete confirmation question for the given audit.
     */
    private String computeDeleteAuditMessage(final MissionAudit audit) {
        // Builds 'question airline - model code mission type?' from nested audit fields, all of
        // which must be present.
        return getString(R.string.delete_audit_question) + " " + audit.getAirplaneConfiguration().getAirline().name +
                " - " + audit.getAirplaneConfiguration().getModel().getCode() + " " + audit.getMissionType().getName() + "?";
    }
}
