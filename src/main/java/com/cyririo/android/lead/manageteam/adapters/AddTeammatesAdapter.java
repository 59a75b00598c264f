/*
 * Shows candidate team members in a RecyclerView and lets the lead add one to the current team.
 * Tapping a row's add button opens a confirmation dialog. A yes sends an add request through
 * TeamServiceRetrofit. The response then either removes the member from the list and raises the
 * stored team size, or marks the member pending and shows the server's message as a toast.
 * UserContact events from EventBus keep each member's online flag current; the constructor
 * registers for them and unregisterEventListener must be called to detach.
 */
package com.cyririo.android.lead.manageteam.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.friends.adapters.BaseUserViewHolder;
import com.cyririo.android.lead.manageteam.activities.ManageTeamActivity;
import com.cyririo.android.lead.manageteam.model.AddTeammateServerResult;
import com.cyririo.android.lead.manageteam.model.TeamMember;
import com.cyririo.android.lead.manageteam.model.TeamMemberRequest;
import com.cyririo.android.lead.mission.views.CustomToast;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.profile.ProfileActivity;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.TeamServiceRetrofit;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adapter for the users that can be added as team mates.
 */
public class AddTeammatesAdapter extends RecyclerView.Adapter<AddTeammatesAdapter.AddTeamViewHolder> {
    /**
     * Held by reference from the constructor and changed in place by addAll, clear, remove and the
     * add flow, so the caller's list changes too.
     */
    private ArrayList<TeamMember> teamMembers;
    /**
     * Used for preferences, dialogs, toasts and starting activities; handleAddTeamMemberResult
     * casts it to ManageTeamActivity, so the adapter must be created with that activity.
     */
    private Context context;

    public AddTeammatesAdapter(Context context,
                               ArrayList<TeamMember> teamMembers) {
        this.context = context;
        this.teamMembers = teamMembers;
        // From here on the bus keeps delivering UserContact events to this adapter until
        // unregisterEventListener is called.
        EventBus.getDefault().register(this);
    }

    @Override
    public AddTeamViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        //inflate your layout and pass it to view holder
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.add_teammates_item, parent, false);
        return new AddTeamViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AddTeamViewHolder holder, int position) {
        //setting data to your view holder items
        TeamMember teamMember = teamMembers.get(position);
        holder.bindUserInformation(teamMember, context);

        // Show the add button again if the teamMember is not pending.
        if (!teamMember.isPending()) {
            // Holders are recycled, so a holder that last showed a spinner for another row gets
            // its add button back here; for pending members nothing is reset.
            holder.showAddButton();
        }
    }

    @Override
    public int getItemCount() {

        //if teamMembers's arraylist is null, return 0. If not return it's size
        return teamMembers == null ? 0 : teamMembers.size();
    }

    /**
     * Appends rather than replaces, and does not skip members already in the list.
     */
    public void addAll(List<TeamMember> addingTeamMembers) {
        //This will add all the elements to the teamMembers list and notify the adapter from the changes.
        teamMembers.addAll(addingTeamMembers);
        notifyDataSetChanged();
    }

    public void clear() {
        //This will clear all the list and notify the adapter from changes.
        teamMembers.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes every member with the id; counter is the index the current element has in the list
     * as it stands after earlier removals. For ids [5,7,7,9] and remove(7), both removals report
     * index 1, because the second 7 slides into index 1 after the first goes.
     */
    public void remove(int userContactId) {
        //This will remove only the team members with the given id.
        int counter = 0;
        Iterator<TeamMember> iterator = teamMembers.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getId() == userContactId) {
                iterator.remove();
                notifyItemRemoved(counter);
            } else {
                counter++;
            }
        }
    }

    /**
     * Linear scan that returns the first member with the id, or null when none matches.
     */
    public TeamMember getTeamMemberById(int userId) {
        for (TeamMember member : teamMembers) {
            if (member.getId() == userId) {
                return member;
            }
        }
        return null;
    }

    /**
     * Copies only the online flag onto each member whose id equals the contact's user id. The
     * whole list is redrawn once, and only if at least one flag actually changed.
     */
    public void onEvent(UserContact updatedUserContact) {
        boolean changed = false;
        for (int i = 0; i < teamMembers.size(); i++) {
            if (teamMembers.get(i).getId() == updatedUserContact.getUserId()) {
                if (updatedUserContact.isOnline() != teamMembers.get(i).isOnline()) {
                    teamMembers.get(i).setOnline(updatedUserContact.isOnline());
                    changed = true;
                }
            }
        }

        if (changed) {
            notifyDataSetChanged();
        }
    }

    /**
     * Counterpart to the registration in the constructor.
     */
    public void unregisterEventListener() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * A non-static inner class, so it reads the adapter's list and context directly.
     */
    class AddTeamViewHolder extends BaseUserViewHolder {
        private final String TAG = AddTeamViewHolder.class.getName();

        ImageView addTeammateButton;
        ProgressBar addTeammateProgress;

        public AddTeamViewHolder(View itemView) {
            super(itemView);

            addTeammateButton = (ImageView) itemView.findViewById(R.id.add_button);
            addTeammateProgress = (ProgressBar) itemView.findViewById(R.id.add_teammates_pending);

            // The add button starts the add flow, while a tap anywhere else on the row opens the
            // profile.
            addTeammateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addTeamMemberClicked();
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    potentialTeamMember();
                }
            });

        }

        private void showProgressButton() {
            // INVISIBLE keeps the button's layout space, while showAddButton hides the spinner
            // with GONE.
            addTeammateButton.setVisibility(View.INVISIBLE);
            addTeammateProgress.setVisibility(View.VISIBLE);
        }

        public void showAddButton() {
            addTeammateButton.setVisibility(View.VISIBLE);
            addTeammateProgress.setVisibility(View.GONE);
        }

        /**
         * Sends the stored token, current job id and team job group id along with the member's id
         * and selected position id. A successful body or a 409 body parsed from the error stream
         * goes to handleResponse. Any other HTTP error is reported through ErrorHandling and
         * brings the add button back.
         */
        private void addTeamMember(final TeamMember teamMemberToAdd) {
            Call<AddTeammateServerResult> addTeammateCall = TeamServiceRetrofit.getInstance().getApi().addTeamMember(
                    PreferencesHelper.getToken(context),
                    PreferencesHelper.getCurrentJobId(context),
                    new TeamMemberRequest(PreferencesHelper.getTeamJobGroupId(context),
                            teamMemberToAdd.getId(), teamMemberToAdd.getSelectedPositionId(), true));


            addTeammateCall.enqueue(new Callback<AddTeammateServerResult>() {
                @Override
                public void onResponse(Call<AddTeammateServerResult> call, Response<AddTeammateServerResult> response) {
                    AddTeammateServerResult body = null;

                    if (!response.isSuccessful()) {
                        // 409 is the one error status whose body is still parsed as a result.
                        if (response.code() != 409) {
                            ErrorHandling.handleHttpsErrors(context, response);
                            showAddButton();
                            return;
                        }

                        // A conflict still carries a result in the error body.
                        try {
                            // Gson parses the raw error body text into the same result type used
                            // for success.
                            body = new Gson().fromJson(response.errorBody().string().toString(), AddTeammateServerResult.class);
                        } catch (IOException e) {
                            // On a read failure the body stays null, so the handling below is
                            // skipped.
                            CyririoErrorHelper.logException(e);
                        }
                    } else body = response.body();

                    // Null here means either a failed parse or a successful response with an empty
                    // body.
                    if (body != null) {
                        // The member's contact is attached to the result before it is handled.
                        body.setAgent(teamMemberToAdd.getUserContact());
                        handleResponse(teamMemberToAdd, body);
                    }
                }

                @Override
                public void onFailure(Call<AddTeammateServerResult> call, Throwable t) {
                    // Network or conversion failure: logged, and the button replaces the spinner.
                    CyririoErrorHelper.logException(t);
                    showAddButton();
                }
            });
        }

        /**
         * Increments the team size and removes the added member from the list.
         */
        public void handleAddTeamMemberResult() {
            // getAdapterPosition is -1 (NO_POSITION) when the holder is unbound, so out-of-range
            // positions pass null. The overload then finds no member, but it still raises the team
            // size.
            int position = getAdapterPosition();
            handleAddTeamMemberResult(position >= 0 && position < teamMembers.size() ? teamMembers.get(position) : null);
        }

        /**
         * Raises the stored team size by one, then removes the member from the list and refreshes
         * the activity's team info only if the member is still present.
         */
        private void handleAddTeamMemberResult(TeamMember teamMemberAdded) {
            // The stored team size grows before the lookup, so it is incremented even when
            // the member is no longer in the list.
            PreferencesHelper.setTeamSize(context, PreferencesHelper.getTeamSize(context) + 1);

            // The member is looked up by identity, since the holder may show another row by now.
            int position = teamMembers.indexOf(teamMemberAdded);
            if (position >= 0) {
                teamMembers.remove(position);

                // The adapter is notified after the removal.
                notifyItemRemoved(position);
                // Update the team size lead and agent number.
                ((ManageTeamActivity) context).getTeamInfo();
            }
        }

        /**
         * A success removes the member and shows the add button, leaving this recycled holder
         * ready for another row. Any other result marks the member pending, shows the server text,
         * and then acts on the continuation code.
         */
        private void handleResponse(TeamMember teamMemberToAdd, AddTeammateServerResult serverResponse) {
            if (serverResponse.isSuccess()) {
                handleAddTeamMemberResult(teamMemberToAdd);
                showAddButton();
                return;
            }

            // We mark the adding of the team mate to be in pending always after a response.
            teamMemberToAdd.setPending(true);

            String message = (String) serverResponse.getParsedString(context);
            // A message with "|" becomes a two-line custom toast: "A|B" gives a title "A" and a
            // body "B". Other messages use a short plain toast.
            if (message.contains("|")) {
                String[] splitMessage = message.split("\\|");
                Toast toast = CustomToast.makeText(context, splitMessage[0], splitMessage[1], Toast.LENGTH_LONG);
                toast.show();
            } else
                Toast.makeText(context, serverResponse.getParsedString(context), Toast.LENGTH_SHORT).show();

            // Only TeamMemberRequestExecuted also raises the global pending-request count for the
            // contact's user id. The two mission-conflict codes bring the add button back. Every
            // other code leaves the spinner showing.
            switch (serverResponse.getContinuationCodeTranslated()) {
                case TeamMemberRequestExecuted:
                    teamMemberToAdd.setPending(true);
                    // At this point increment the pending team members requests as well.
                    GlobalUserService.getInstance().incrementPendingAddRequests(teamMemberToAdd.getUserContact().getUserId());
                    break;
                case TeamMemberRequestPending:
                    teamMemberToAdd.setPending(true);
                    break;
                // An agent already in a mission cannot be added now, so the button comes back to
                // allow a later try.
                case TeamMemberInRunningMission:
                    showAddButton();
                    break;
                case AgentInOtherMission:
                    showAddButton();
                    break;
                default:
                    break;
            }
        }

        /**
         * Opens ProfileActivity for the tapped member, flagged as coming from manage team. Taps on
         * a holder without a position are ignored.
         */
        public void potentialTeamMember() {
            Intent i = new Intent(context,
                    ProfileActivity.class);

            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            TeamMember teamMember = teamMembers.get(position);
            if (teamMember == null) return;

            i.putExtra(ProfileActivity.USER_CONTACT_EXTRA, teamMember.getUserContact());
            i.putExtra(ProfileActivity.FROM_MANAGE_TEAM, true);
            context.startActivity(i);
        }

        /**
         * The member is captured when the button is clicked, so the dialog acts on that member
         * even if the list changes before the user answers.
         */
        protected void addTeamMemberClicked() {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            final TeamMember teamMemberToAdd = teamMembers.get(position);
            final Airport airport = PreferencesHelper.getUserAccountInfo(context).getAirport();
            // A member at the user's own airport gets a plain confirmation whose yes also switches
            // the row to the spinner. Members at other airports get a warning dialog whose yes
            // sends the request but leaves the button showing.
            if (teamMemberToAdd.getAirportId() == airport.getId()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(teamMemberToAdd.getFirstName() + " " + teamMemberToAdd.getLastName())
                        .setMessage(R.string.add_teammate_message)
                        .setCancelable(true)
                        .setPositiveButton(context.getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                addTeamMember(teamMemberToAdd);
                                showProgressButton();
                            }
                        })
                        .setNegativeButton(context.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String name = teamMemberToAdd.getFirstName() + " " + teamMemberToAdd.getLastName();
                // Each placeholder in the string resource is replaced: {full_name} with first and
                // last name, {first_name} with the first name, {airport_code} with the user's
                // airport code.
                String message = context.getString(R.string.add_teammate_different_airport)
                        .replace("{full_name}", name)
                        .replace("{first_name}", teamMemberToAdd.getFirstName())
                        .replace("{airport_code}", airport.getCode());
                builder.setTitle(name)
                        .setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(context.getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                addTeamMember(teamMemberToAdd);
                            }
                        })
                        .setNegativeButton(context.getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
