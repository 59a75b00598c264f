package com.cyririo.android.friends.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.CompanyUserContact;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.friends.FriendsActivity;
import com.cyririo.android.friends.model.FriendRequest;
import com.cyririo.android.friends.model.PendingFriend;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.FriendsServiceRetrofit;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FriendsRequestAdapter extends RecyclerView.Adapter<FriendsRequestAdapter.FriendsViewHolder> {

    private List<PendingFriend> friendsRequest;
    private Context context;

    public FriendsRequestAdapter(Context context, ArrayList<PendingFriend> friendRequestContacts) {
        this.friendsRequest = friendRequestContacts;
        this.context = context;
    }

    @Override
    public FriendsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.friends_list_item, parent, false);

        return new FriendsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FriendsViewHolder holder, int position) {
        final UserContact friendRequest = friendsRequest.get(position);
        holder.bindUserInformation(context, new CompanyUserContact(friendRequest));
    }

    @Override
    public int getItemCount() {
        return friendsRequest.size();
    }

    protected void openProfileScreen(int position) {
        if (position < friendsRequest.size() && position >= 0) {
            ProfileService.getInstance().openFriendProfile((Activity) context, friendsRequest.get(position), false);
        }
    }

    public class FriendsViewHolder extends BaseUserViewHolder {

        private ImageView acceptFriendRequestBtn;
        private ImageView declineFriendRequestBtn;

        public FriendsViewHolder(View view) {
            super(view);
            acceptFriendRequestBtn = (ImageView) view.findViewById(R.id.accept_friend_request);
            declineFriendRequestBtn = (ImageView) view.findViewById(R.id.decline_friend_request);

            acceptFriendRequestBtn.setVisibility(View.VISIBLE);
            declineFriendRequestBtn.setVisibility(View.VISIBLE);

            handleAcceptFriendRequest();
            handleDeclineFriendRequest();

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfileScreen(getAdapterPosition());
                }
            });
        }

        private void handleDeclineFriendRequest() {
            declineFriendRequestBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() < 0 || getAdapterPosition() >= friendsRequest.size()) return;
                    final PendingFriend friendRequestContact = friendsRequest.get(getAdapterPosition());

                    if (friendRequestContact.isPending()) return;

                    friendRequestContact.setPending(true);

                    Call<AsyncRequestResponse> request = FriendsServiceRetrofit.getInstance().getApi().handleFriendRequest(PreferencesHelper.getToken(context),
                            new FriendRequest(friendRequestContact.getFriendRequestId(), FriendRequest.ContactRelationType.Denied.ordinal()));
                    request.enqueue(new Callback<AsyncRequestResponse>() {
                        @Override
                        public void onResponse(Call<AsyncRequestResponse> call, Response<AsyncRequestResponse> response) {

                            friendRequestContact.setPending(false);
                            if (!response.isSuccessful()) {
                                ErrorHandling.handleHttpsErrors(context, response);
                            } else {
                                removeItemAndRefreshUI(friendRequestContact);
                            }
                        }

                        @Override
                        public void onFailure(Call<AsyncRequestResponse> call, Throwable t) {
                            CyririoErrorHelper.logException(t);
                            friendRequestContact.setPending(false);
                        }
                    });
                }
            });
        }

        private void handleAcceptFriendRequest() {

            acceptFriendRequestBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() < 0 || getAdapterPosition() >= friendsRequest.size()) return;
                    final PendingFriend friendRequestContact = friendsRequest.get(getAdapterPosition());

                    if (friendRequestContact.isPending()) return;

                    friendRequestContact.setPending(true);

                    Call<AsyncRequestResponse> request = FriendsServiceRetrofit.getInstance().getApi().handleFriendRequest(PreferencesHelper.getToken(context),
                            new FriendRequest(friendRequestContact.getFriendRequestId(), FriendRequest.ContactRelationType.Accepted.ordinal()));
                    request.enqueue(new Callback<AsyncRequestResponse>() {
                        @Override
                        public void onResponse(Call<AsyncRequestResponse> call, Response<AsyncRequestResponse> response) {

                            friendRequestContact.setPending(false);
                            if (!response.isSuccessful()) {
                                ErrorHandling.handleHttpsErrors(context, response);
                            } else {

                                ((FriendsActivity)context).addNewFriend(friendRequestContact);
                                removeItemAndRefreshUI(friendRequestContact);
                            }
                        }

                        @Override
                        public void onFailure(Call<AsyncRequestResponse> call, Throwable t) {
                            CyririoErrorHelper.logException(t);
                            friendRequestContact.setPending(false);
                        }
                    });

                }
            });

        }

        private void removeItemAndRefreshUI(PendingFriend friendRequestContact) {
            friendsRequest.remove(friendRequestContact);
            notifyDataSetChanged();
            ((FriendsActivity) context).decreaseCounterOnMore();
            if(friendsRequest.isEmpty())
                ((FriendsActivity) context).showHideFriendsRequestZone(View.GONE);
        }
    }
}
