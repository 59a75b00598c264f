/*
 * Shows the current team in a RecyclerView built from UserTalkViewHolder rows. Each member is
 * bound as a CompanyUserProfile, and the socialize button is hidden on the logged-in user's own
 * row. The constructor's list is held by reference and changed in place: addAll replaces its
 * contents, add inserts, and several methods remove. Like AddTeammatesAdapter, it registers with
 * EventBus to track online status and needs unregisterEventListener to detach.
 */
package com.cyririo.android.lead.manageteam.adapters;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.lead.manageteam.fragments.MyTeamFragment;
import com.cyririo.android.lead.manageteam.model.TeamMember;
import com.cyririo.android.profile.model.CompanyUserProfile;
import com.cyririo.android.talk.adapters.UserTalkViewHolder;
import com.cyririo.android.util.PreferencesHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyTeamAdapter extends RecyclerView.Adapter<UserTalkViewHolder> {
    protected List<TeamMember> teamMembers;

    /**
     * Supplies the context for binding and is passed to each view holder.
     */
    private final Fragment fragment;

    public MyTeamAdapter(ArrayList<TeamMember> myTeamMembers,
                         MyTeamFragment fragment) {
        this.teamMembers = myTeamMembers;
        this.fragment = fragment;
        EventBus.getDefault().register(this);
    }

    @Override
    public int getItemCount() {
        //if teamMembers is null, we want to return 0, if not -> the actual size.
        return teamMembers == null ? 0 : teamMembers.size();
    }

    @Override
    public UserTalkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //inflate the layout and pass it to view holder.
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.contact_talk_item, parent, false);
        return new UserTalkViewHolder(fragment, v, true);
    }

    @Override
    public void onBindViewHolder(UserTalkViewHolder holder, int position) {
        //setting data to view holder items.

        holder.setUser(new CompanyUserProfile(teamMembers.get(position)));
        // The stored user id is compared with the member's id; a match (the user's own row) hides
        // the button with GONE.
        holder.setSocializeButtonVisibility(
                PreferencesHelper.getUserId(fragment.getContext()) == teamMembers.get(position).getId() ? View.GONE : View.VISIBLE);
        holder.bindUserInformation(teamMembers.get(position), fragment.getContext());
    }

    /**
     * Clears before copying, so the argument must be a different list from the one held, or the
     * adapter ends up empty.
     */
    public void addAll(ArrayList<TeamMember> myTeamMembersExpanded) {
        //This will replace the elements of the teamMembers list and notify the adapter from the changes.
        this.teamMembers.clear();
        this.teamMembers.addAll(myTeamMembersExpanded);
        notifyDataSetChanged();
    }

    /**
     * This will add the user on a specific position to the teamMembers list and notify the adapter from changes.
     *
     * @param positionToAdd   - the position to add the user.
     * @param teamMemberToAdd - the TeamMember to add.
     */
    public void add(int positionToAdd, TeamMember teamMemberToAdd) {
        // The index must lie between 0 and the current size; the whole list is redrawn.
        this.teamMembers.add(positionToAdd, teamMemberToAdd);
        notifyDataSetChanged();
    }

    public int getSize() {
        return teamMembers.size();
    }

    /**
     * The position must be valid, since List.remove throws for an index out of range.
     */
    public void removeByPosition(int positionToRemove) {
        teamMembers.remove(positionToRemove);
        notifyItemRemoved(positionToRemove);
    }

    /**
     * Removes every member with the id and redraws the whole list after each removal.
     */
    public void removeById(int teamMemberId) {
        Iterator<TeamMember> iterator = teamMembers.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getId() == teamMemberId) {
                iterator.remove();
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Same handling as in AddTeammatesAdapter: only the online flag is copied, and the list
     * redraws once if any flag changed.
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

    public int getTeamMemberIdByPosition(int position) {
        // Has no bounds check, unlike getTeamMemberByPosition, which returns null for positions
        // out of range.
        return teamMembers.get(position).getId();
    }

    public TeamMember getTeamMemberByPosition(int position) {
        if ((position >= 0) && (teamMembers.size() > position)) {
            return teamMembers.get(position);
        }

        return null;
    }

    public void remove(TeamMember teamMember) {
        // List.remove(Object) drops only the first element equal to the argument.
        this.teamMembers.remove(teamMember);
        notifyDataSetChanged();

    }

    public void unregisterEventListener() {
        EventBus.getDefault().unregister(this);
    }
}
