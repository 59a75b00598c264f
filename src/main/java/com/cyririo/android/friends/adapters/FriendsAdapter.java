/*
 * Shows a friends list in a RecyclerView with letter headers and handles taps and long presses on
 * rows. Rows are bound through BaseUserViewHolder after wrapping each UserContact in a
 * CompanyUserContact, and displayDivider decides the header letter by comparing with the row
 * above. Tapping opens the friend's profile, or a new conversation when the host activity was
 * started with ACTION_SEND. Long pressing asks for confirmation and then calls the delete
 * endpoint, removing the friend from the list only on success. context must be an Activity, and a
 * FriendsActivity for the empty-list callback.
 */
package com.cyririo.android.friends.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.CompanyUserContact;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.friends.FriendsActivity;
import com.cyririo.android.inbox.ConversationActivity;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.FriendsServiceRetrofit;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendsViewHolder> {


    /**
     * Stored by reference, so the caller's list and this adapter change together; addFriend
     * re-sorts it by full name.
     */
    private List<UserContact> friends;
    /**
     * Cast to Activity for intents and profile opening, and to FriendsActivity when the last
     * friend is removed.
     */
    private Context context;


    public FriendsAdapter(Context context, ArrayList<UserContact> friends) {
        this.friends = friends;
        this.context = context;
    }

    @Override
    public FriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.friends_list_item,
                        parent,
                        false);

        return new FriendsViewHolder(itemView);
    }


    @Override
    public void onBindViewHolder(FriendsViewHolder holder, int position) {
        UserContact friend = friends.get(position);
        // Wrapped so the CompanyUserContact bind can be reused for plain contacts.
        holder.bindUserInformation(context, new CompanyUserContact(friend));
        displayDivider(position, holder);
    }


    /**
     * Shows the letter on the first row and wherever the first letter of the first name differs
     * from the row above, ignoring case. Example: Anna, alex, Ben gives headers on rows 0 and 2
     * only. The letter shown comes from the full name. First names must be non-empty, since
     * substring(0, 1) throws on an empty string, and headers only group correctly when the list is
     * ordered by name.
     */
    private void displayDivider(int position, FriendsViewHolder holder) {
        boolean shouldDisplayLetter = false;
        if (position == 0) {
            shouldDisplayLetter = true;
        } else {

            UserContact previousFriend = friends.get(position - 1);
            if (!friends.get(position).getFirstName().substring(0, 1).toLowerCase().equalsIgnoreCase(previousFriend.getFirstName().substring(0, 1).toLowerCase())) {
                shouldDisplayLetter = true;
            }
        }

        if (shouldDisplayLetter) {
            holder.orderLetter.setVisibility(View.VISIBLE);
            holder.orderLetter.setText(friends.get(position).getFullName().substring(0, 1));
        } else {
            // Hidden explicitly, since a recycled holder may still show a letter from another row.
            holder.orderLetter.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount() {
        return friends.size();
    }

    protected void openProfileScreen(int position) {
        // getAdapterPosition can return NO_POSITION (-1) while the list is changing, so
        // out-of-range taps are ignored.
        if (position >= 0 && position < friends.size()) {
            // Opened by the inbox's new message button: the friend tapped gets a new conversation.
            if (Intent.ACTION_SEND.equals(((Activity) context).getIntent().getAction())) {
                context.startActivity(new Intent(context, ConversationActivity.class)
                        .putExtra(ConversationActivity.EXTRA_USER_CONTACT, friends.get(position)));
                return;
            }
            ProfileService.getInstance().openFriendProfile((Activity) context, friends.get(position), true);
        }
    }

    /**
     * contains relies on UserContact's equals; a duplicate is ignored and nothing is redrawn.
     */
    public void addFriend(UserContact friend) {
        if (!friends.contains(friend)) {
            friends.add(friend);
            sortList();
            notifyDataSetChanged();
        }
    }

    private void sortList() {
        Collections.sort(friends, new Comparator<UserContact>() {
            @Override
            public int compare(UserContact friend1, UserContact friend2) {
                // Full names are compared ignoring case, and a null entry compares equal to
                // anything instead of throwing.
                if (friend1 != null && friend2 != null) {
                    return friend1.getFullName().compareToIgnoreCase(friend2.getFullName());
                }
                return 0;
            }

        });
    }

    private void showDeleteFriendDialogue(final int index) {
        // Guards against NO_POSITION from getAdapterPosition.
        if (index < 0) {
            return;
        }
        final UserContact friend = friends.get(index);

        // A pending friend already has a delete in flight, so no second dialog is offered.
        if (friend.isPending()) {
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.remove_friend_title))

                .setMessage(context.getString(R.string.remove_friend_message).replace("{full_name}", friend.getFullName()))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The index is looked up again on confirm because the list may have
                        // changed while the dialog was open; a friend no longer present is
                        // skipped.
                        int currentIndex = friends.indexOf(friend);
                        if (currentIndex >= 0) {
                            deleteFriend(currentIndex);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null).create().show();

    }

    private void deleteFriend(int position) {

        final UserContact friendToBeDeleted = friends.get(position);

        Bundle notifyDeleteFriendCompletedBundle = new Bundle();
        notifyDeleteFriendCompletedBundle.putInt(UserContact.EXTRA_ID, friendToBeDeleted.getUserId());

        // Marked pending before the request so long presses during the call are ignored; every
        // callback path clears it again.
        friendToBeDeleted.setPending(true);
        FriendsServiceRetrofit.getInstance()
                .getApi()
                .deleteFriend(PreferencesHelper.getToken(context), friendToBeDeleted.getUserId())
                .enqueue(new Callback<ServiceResult>() {
                    @Override
                    public void onResponse(Call<ServiceResult> call, Response<ServiceResult> response) {
                        if (response.isSuccessful()) {
                            Toast.makeText(context, context.getString(R.string.friend_removed), Toast.LENGTH_SHORT).show();
                            friendToBeDeleted.setPending(false);
                            // Removed by object rather than by the earlier position, since the
                            // list may have been re-sorted or shrunk while the call ran.
                            friends.remove(friendToBeDeleted);
                            if (friends.isEmpty()) {
                                ((FriendsActivity) context).setNoFriends();
                            }
                            notifyDataSetChanged();
                        } else {
                            friendToBeDeleted.setPending(false);
                            Toast.makeText(context, context.getString(R.string.delete_friend_failed), Toast.LENGTH_LONG).show();
                            ErrorHandling.handleHttpsErrors(context, response);
                        }
                    }

                    @Override
                    public void onFailure(Call<ServiceResult> call, Throwable t) {
                        friendToBeDeleted.setPending(false);
                        Toast.makeText(context, context.getString(R.string.delete_friend_failed), Toast.LENGTH_LONG).show();
                        CyririoErrorHelper.logException(t);

                    }
                });
    }

    /**
     * Non-static so its listeners can call the adapter's open and delete methods.
     */
    public class FriendsViewHolder extends BaseUserViewHolder {
        private final TextView orderLetter;


        public FriendsViewHolder(View itemView) {
            super(itemView);

            orderLetter = (TextView) itemView.findViewById(R.id.letter);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfileScreen(getAdapterPosition());
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showDeleteFriendDialogue(getAdapterPosition());
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });

        }

    }
}
