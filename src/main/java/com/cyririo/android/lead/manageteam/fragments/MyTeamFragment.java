/*
 * Shows the current team as a list, lets the user swipe a member away behind a confirm dialog, and
 * keeps the list in step with server notifications and EventBus events. onCreateView builds an
 * empty adapter with swipe and decoration helpers; this fragment fills the list through
 * loadTeamMembers, which runs on a MyTeamData event or an accepted or timed-out
 * DisposeTeamMemberResponse. Removal flows from the swipe button to the dialog, then the
 * removeTeamMember request, then the adapter, the stored team size and ManageTeamActivity's size
 * display. Several notifications close the host activity when a team or lead change concerns
 * someone other than the current user.
 */
package com.cyririo.android.lead.manageteam.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.RetrofitRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.lead.manageteam.activities.ManageTeamActivity;
import com.cyririo.android.lead.manageteam.adapters.MyTeamAdapter;
import com.cyririo.android.lead.manageteam.model.AddTeammateLeadAnswer;
import com.cyririo.android.lead.manageteam.model.MyTeamData;
import com.cyririo.android.lead.manageteam.model.TeamMember;
import com.cyririo.android.lead.manageteam.model.TeamMemberRequest;
import com.cyririo.android.lead.manageteam.views.MyTeamItemDecoration;
import com.cyririo.android.lead.manageteam.views.SwipeHelper;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.notificationservice.receivers.ForcedNotificationHandler;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.TeamServiceRetrofit;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.talk.CallLogContentObserver;
import com.cyririo.android.util.PermissionUtil;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Needs ManageTeamActivity as its host, since removal and notification handling cast getActivity()
 * to it to refresh the displayed team size.
 */
public class MyTeamFragment extends NotifiedFragment {

    private static final String TAG = MyTeamFragment.class.getName();

    RecyclerView myTeammatesRecycleView;
    TextView noResults;

    private ProgressBar progressBar;
    private MyTeamAdapter myTeamAdapter;
    private LinearLayoutManager layoutManager;

    /**
     * Holds the latest team list request; each loadTeamMembers call replaces it with a fresh call.
     */
    private Call<List<TeamMember>> getMyTeamMembersCall;
    /**
     * Set from the first CallLogContentObserver event and unregistered in onDestroy.
     */
    public CallLogContentObserver callLogObserver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.list_fragment_layout, container, false);
        // Must run first because every later setup step reads myTeammatesRecycleView.
        initViews(view);

        initMyTeammatesSection();

        // The swipe callbacks read myTeamAdapter when a row is swiped, so the adapter must already
        // exist, which initMyTeammatesSection ensures.
        setUpSwipe();
        setUpAnimationDecoratorHelper();

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration here pairs with the unregister in onPause, so EventBus events arrive only
        // while the fragment is resumed; rebinding the rows picks up anything that changed while
        // paused.
        EventBus.getDefault().register(this);
        if(myTeamAdapter != null)
             myTeamAdapter.notifyDataSetChanged();
    }

    private void initViews(View view) {
        myTeammatesRecycleView = (RecyclerView) view.findViewById(R.id.container_list);
        noResults = (TextView) view.findViewById(R.id.no_results);
        // Only the text is set here; loadTeamMembers decides when the message is visible.
        noResults.setText(R.string.no_teammates);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    }

    private void setUpAnimationDecoratorHelper() {
        myTeammatesRecycleView.addItemDecoration(new MyTeamItemDecoration());
    }

    private void setUpSwipe() {
        // The helper attaches itself to the list; no reference to it is kept.
        new SwipeHelper(getContext(), myTeammatesRecycleView) {
            // Returning 0 disables swiping for the row whose member id equals the stored user id,
            // so a user can never swipe themself out; the bounds check skips the id lookup for
            // positions at or beyond getSize().
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {

                // Lead can't remove himself!
                if(holder.getAdapterPosition() < myTeamAdapter.getSize() &&
                        myTeamAdapter.getTeamMemberIdByPosition(holder.getAdapterPosition()) == PreferencesHelper.getUserId(getContext())){
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, holder);
            }

            @Override
            public void instantiateUnderlayButton(final RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                // One red delete button per row; its click opens the confirm dialog instead of
                // removing at once.
                underlayButtons.add(new UnderlayButton(
                        getString(R.string.delete).toUpperCase(),
                        0,
                        getResources().getColor(R.color.red_error),
                        new UnderlayButtonClickListener() {
                            @Override
                            public void onClick(final int buttonPosition) {
                                // The position is read when the button is clicked, not when the
                                // button was built, so it reflects any shifts in between.
                                int position = viewHolder.getAdapterPosition();
                                displayConfirmDialog(position, viewHolder);
                            }
                        }
                ));
            }
        };
    }

    private void displayConfirmDialog(final int position, final RecyclerView.ViewHolder viewHolder) {
        // When the adapter gives no member for this position, nothing is shown and nothing is
        // removed.
        final TeamMember member = myTeamAdapter.getTeamMemberByPosition(position);
        if (member == null) {
            return;
        }

        AlertDialog.Builder revokeAccessAlertDialog = new AlertDialog.Builder(getContext());
        revokeAccessAlertDialog.setCancelable(true);
        // The {user_name} placeholder in the string resource is replaced by first and last name,
        // e.g. "Ana Ruiz".
        revokeAccessAlertDialog.setMessage(getString(R.string.manage_team_modify_question).replace("{user_name}", member.getFirstName() + " " + member.getLastName()));

        revokeAccessAlertDialog.setTitle(member.getFirstName() + " " + member.getLastName());
        revokeAccessAlertDialog.setPositiveButton(getString(R.string.manage_team_remove_button_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removal starts only from the positive button; cancelling just dismisses.
                removeTeamMemberClicked(position, member, viewHolder);
            }
        });

        revokeAccessAlertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        revokeAccessAlertDialog.create().show();
    }


    private void removeTeamMemberClicked(final int position, final TeamMember member, RecyclerView.ViewHolder holder) {

        // The request carries the stored token and current job id, plus a TeamMemberRequest built
        // from the team job group id, the member's id and selected position id.
        Call<ServiceResult> call = TeamServiceRetrofit.getInstance().getApi().removeTeamMember(
                PreferencesHelper.getToken(getContext()),
                PreferencesHelper.getCurrentJobId(getContext()),
                new TeamMemberRequest(PreferencesHelper.getTeamJobGroupId(getContext()),
                        member.getId(),
                        member.getSelectedPositionId(),
                        true));

        call.enqueue(new Callback<ServiceResult>() {
            @Override
            public void onResponse(Call<ServiceResult> call, Response<ServiceResult> response) {
                if(!response.isSuccessful()) {

                    // A 409 carries a JSON error body parsed into RetrofitRequestException; only
                    // the two in-other-mission codes are shown to the user, with the list rebound
                    // while the member stays in it, and every other code is only logged.
                    if (response.code() == 409) {
                        try {
                            RetrofitRequestException exception = new Gson().fromJson(response.errorBody().string().toString(), RetrofitRequestException.class);
                            switch (ServerErrorCodes.parseError(exception.getErrorCode())) {
                                case LeadInOtherMission:
                                case AgentInOtherMission:
                                    Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                                    myTeamAdapter.notifyDataSetChanged();
                                    break;
                                default:
                                    CyririoErrorHelper.logException(TAG + " Server custom error ", exception);
                                    break;
                            }
                        } catch (IOException e) {
                            // Reading the error body can throw; the failure is logged and the list
                            // is left as it was.
                            CyririoErrorHelper.logException(TAG + " Server custom error ", e);
                        }
                    } else {
                        ErrorHandling.handleHttpsErrors(getActivity(), response);
                    }

                    // Any unsuccessful response leaves both the list and the stored team size
                    // unchanged.
                    return;
                }

                // Removing by id instead of by the dialog's position avoids dropping the wrong row
                // if the list shifted while the dialog was open; the stored size is then
                // decremented, e.g. 5 becomes 4.
                myTeamAdapter.removeById(member.getId());
                PreferencesHelper.setTeamSize(getContext(), PreferencesHelper.getTeamSize(getContext()) - 1);
                ((ManageTeamActivity) getActivity()).displayTeamSize();
            }

            @Override
            public void onFailure(Call<ServiceResult> call, Throwable e) {
                // Network failures are only logged; the member stays in the list.
                CyririoErrorHelper.logException(e);
            }
        });
    }


    private void loadTeamMembers() {
        getMyTeamMembersCall = TeamServiceRetrofit.getInstance().getApi().getTeamMembers(
                PreferencesHelper.getToken(getContext()),
                PreferencesHelper.getTeamJobGroupId(getContext()),
                PreferencesHelper.getCurrentJobId(getContext()));
        getMyTeamMembersCall.enqueue(new Callback<List<TeamMember>>() {
            @Override
            public void onResponse(Call<List<TeamMember>> call, Response<List<TeamMember>> response) {
                // The spinner is hidden on every response, successful or not.
                progressBar.setVisibility(View.GONE);

                // On an HTTP error the empty message is shown, but rows already in the adapter are
                // not cleared.
                if(!response.isSuccessful()){
                    ErrorHandling.handleHttpsErrors(getContext(), response);
                    noResults.setVisibility(View.VISIBLE);
                    return;
                }

                // A null or empty body counts as no teammates.
                if(response.body() == null || response.body().isEmpty()) {
                    noResults.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    noResults.setVisibility(View.GONE);

                    // The body is handed to the adapter only when it holds at least one member.
                    myTeamAdapter.addAll((ArrayList<TeamMember>) response.body());
                }
            }

            @Override
            public void onFailure(Call<List<TeamMember>> call, Throwable e) {
                // On failure the spinner stops and the empty message shows, so the screen never
                // stays in the loading state.
                CyririoErrorHelper.logException(e);
                progressBar.setVisibility(View.GONE);
                noResults.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initMyTeammatesSection() {
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        myTeammatesRecycleView.setLayoutManager(layoutManager);

        // Starts empty; the fragment is passed in so the adapter can refer back to it.
        myTeamAdapter = new MyTeamAdapter(new ArrayList<>(), this);
        myTeammatesRecycleView.setAdapter(myTeamAdapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 3 is handled here; any other code returns after the base class has
        // seen it.
        if(requestCode != 3) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // The toast reports whether verifyPermissions accepts every entry in grantResults.
        if (PermissionUtil.verifyPermissions(grantResults)) {
            Toast.makeText(getContext(), "Permission was granted", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), "Permission was denied", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onNotification(ActivityNotification notification) {
        super.onNotification(notification);

        // Notification types not listed below get only the base class handling.
        switch (notification.type) {
            case TeamMemberAdded:
                try {
                    // An addition made by the current user keeps the screen open; one sent by
                    // anyone else closes it. A missing sender id is logged and the screen stays.
                    int senderId = notification.jsonData.getInt(NotificationConstants.SENDER_ID);
                    if(senderId != PreferencesHelper.getUserId(getActivity())) {
                        getActivity().finish();
                    }
                } catch (JSONException e) {
                    CyririoErrorHelper.logException(TAG, "Failed to parse TeamMemberAdded notification", e);
                }

                break;
            case TeamMemberRemoved:
                // A user who is not lead is told why and the screen closes, since they are the one
                // removed from this team view.
                if(!PreferencesHelper.getUserIsTeamLead(getActivity())) {

                    try {
                        String message = notification.jsonData.getString(NotificationConstants.MESSAGE);
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    } catch (JSONException e) {
                        CyririoErrorHelper.logException(TAG, "Failed to parse TeamMemberRemoved notification", e);
                    }

                } else {
                    try {
                        // Removals sent by the current user are skipped because
                        // removeTeamMemberClicked already updated the list and size; for others
                        // the size is set from the adapter's count rather than decremented, so it
                        // matches the rows shown.
                        if (notification.getSenderId() != PreferencesHelper.getUserId(getActivity())) {
                            myTeamAdapter.removeById(notification.jsonData.getInt(NotificationConstants.ENTITY_ID));

                            int teamSize = myTeamAdapter.getSize();
                            PreferencesHelper.setTeamSize(getActivity(), teamSize);
                            ((ManageTeamActivity) getActivity()).displayTeamSize();
                        }
                    } catch (Exception e) {
                        CyririoErrorHelper.logException("Couldn't parse notification ", e);
                    }
                }
                break;
            case TeamMemberPositionChanged:
                try {
                    JSONObject metaData = notification.jsonData.optJSONObject(NotificationConstants.METADATA);
                    // Only changes that make someone lead matter; missing metadata or a false
                    // IS_LEAD flag ends handling here.
                    if(metaData == null || !metaData.optBoolean(NotificationConstants.IS_LEAD)) {
                        break;
                    }
                    boolean status = metaData.optBoolean(NotificationConstants.IS_LEAD);
                    final UserContact teamUser = new UserContact(
                            notification.jsonData.getInt(NotificationConstants.ENTITY_ID),
                            "",
                            metaData.getString(NotificationConstants.FIRST_NAME),
                            metaData.getString(NotificationConstants.LAST_NAME));
                    // Comparing the entity id with the current user keeps the screen open when the
                    // current user is the one who became lead.
                    final UserContact selfUser = GlobalUserService.getInstance().getMe();
                    if (status && teamUser.getUserId() != selfUser.getUserId()) {
                        //don't finish if it is self position change
                        getActivity().finish();
                    }
                } catch (JSONException e) {
                    CyririoErrorHelper.logException(getScreenTag(), "Failed to parse position changed", e);
                }

                break;
            case DisposeTeamMemberResponse:

                try {
                    // Only Accept and Timeout answers act; other responses fall through the inner
                    // switch and do nothing.
                    AddTeammateLeadAnswer lead = new AddTeammateLeadAnswer(notification.jsonData);

                    switch (lead.getResponse()) {
                        case Accept:
                        case Timeout:
                            // When the lead, the affected user and the current user are the same
                            // person, the forced handler takes over instead of a list reload.
                            if(lead.getLead().getUserId() == lead.getAffectedUserId() && lead.getAffectedUserId() == PreferencesHelper.getUserId(getActivity())) {
                                // The current user is the lead and was moved to a new team
                                ForcedNotificationHandler.handleLeadAddedToNewTeam(getActivity());
                            } else {
                                loadTeamMembers();
                            }
                            break;
                    }

                } catch (JSONException e) {
                    CyririoErrorHelper.logException("AddTeammateScreen", "Failed to parse add teammate lead answer", e);
                    // A parse failure is both logged and shown, so the user knows the list may be
                    // stale.
                    Toast.makeText(getActivity(), "Failed to parse add teammate lead answer", Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    /**
     * EventBus picks this handler by the MyTeamData parameter type; the payload itself is ignored
     * and the list is reloaded.
     */
    public void onEvent(MyTeamData data) {
        loadTeamMembers();
    }


    public void onEvent(CallLogContentObserver callLogObserver) {
        // Only the first observer received is kept; later events reuse it and ignore their
        // argument.
        if(this.callLogObserver == null) {
            this.callLogObserver = callLogObserver;
        }

        // Unregistering before registering keeps the kept observer registered once on the call log
        // URI, however many events arrive; descendant URIs are not observed.
        getContext().getContentResolver().unregisterContentObserver(this.callLogObserver);
        getContext().getContentResolver().registerContentObserver(
                CallLog.Calls.CONTENT_URI,
                false,
                this.callLogObserver);

        // Clears the observer's update-triggered flag each time it is re-registered.
        this.callLogObserver.setUpdateTriggered(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the register in onResume; the adapter also drops its own listener while the
        // fragment is paused.
        EventBus.getDefault().unregister(this);
        if(myTeamAdapter != null) myTeamAdapter.unregisterEventListener();
    }

    @Override
    public void onDestroy() {
        // getContext() is null once the fragment is detached, so the observer is unregistered only
        // while a context is still available.
        if (callLogObserver != null && getContext() != null) {
            getContext().getContentResolver().unregisterContentObserver(callLogObserver);
        }
        super.onDestroy();
    }
}
