/*
 * Shows CompanyUserProfile items in a RecyclerView using UserTalkViewHolder rows bound from
 * contact data. While registered on the default EventBus, it updates the online flag of users
 * matching incoming UserContact events and redraws only when a flag changed. Registration is
 * tracked so callers can pair registerEventListener with unregisterEventBusListener.
 */
package com.cyririo.android.talk.adapters;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.profile.model.CompanyUserProfile;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<UserTalkViewHolder> {


    /**
     * The constructor keeps the caller's list itself, so addAll, add and clear change that list.
     * getItemCount treats null as empty, while the other methods need a list.
     */
    protected List<CompanyUserProfile> users;
    private final Fragment fragment;
    private boolean isRegistered;

    public ContactsAdapter(Fragment fragment, List<CompanyUserProfile> users) {
        this.users = users;
        this.fragment = fragment;
    }


    public void registerEventListener() {
        isRegistered = true;
        EventBus.getDefault().register(this);
    }


    @Override
    public int getItemCount() {
        return users == null ? 0 : users.size();
    }


    @Override
    public UserTalkViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.contact_talk_item, viewGroup, false);
        return new UserTalkViewHolder(fragment, itemView);
    }


    @Override
    public void onBindViewHolder(final UserTalkViewHolder holder, final int position) {
        CompanyUserProfile user = users.get(position);
        // The airport code is copied from the nested airport object onto the user on every bind,
        // so each user here must have an airport set.
        user.setAirportCode(user.getAirport().getCode());
        holder.setUser(user);
        holder.bindUserInformationFromContacts(user, fragment.getContext());
    }


    public void addAll(ArrayList<CompanyUserProfile> users) {
        this.users.addAll(users);
        notifyDataSetChanged();
    }


    public void add(CompanyUserProfile user) {
        // Unlike addAll and clear, this does not notify the adapter; the caller has to refresh
        // after adding.
        users.add(user);
    }


    public void clear() {
        users.clear();
        notifyDataSetChanged();
    }


    public void onEvent(UserContact user) {
        boolean hasUpdate = false;
        for (int index = 0; index < users.size(); index++) {
            // Every entry with the matching user id is checked, and only a real change in the
            // online flag marks the list for a single refresh after the loop.
            if (users.get(index).getUserId() == user.getUserId()) {
                if (user.isOnline() != users.get(index).isOnline()) {
                    users.get(index).setOnline(user.isOnline());
                    hasUpdate = true;
                }
            }
        }
        if (hasUpdate) {
            notifyDataSetChanged();
        }
    }


    public void unregisterEventBusListener() {
        EventBus.getDefault().unregister(this);
        isRegistered = false;
    }


    public boolean isRegistered() {
        return isRegistered;
    }
}
