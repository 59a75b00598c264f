package com.cyririo.android.friends.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.CompanyUserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.retrofitservices.FriendsServiceRetrofit;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.profile.ProfileActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchUsersAdapter extends RecyclerView.Adapter<SearchUsersAdapter.SearchUsersViewHolder> {

    private List<CompanyUserContact> companyUserContacts;
    private Context context;

    public SearchUsersAdapter(Context context, ArrayList<CompanyUserContact> companyUserContacts) {
        this.companyUserContacts = companyUserContacts;
        this.context = context;
    }

    @Override
    public SearchUsersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_friend_layout, parent, false);

        return new SearchUsersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SearchUsersViewHolder holder, int position) {
        final CompanyUserContact user = companyUserContacts.get(position);
        holder.bindUserInformation(context, user);

        if (user.isPending())
            holder.addFriend.setImageResource(R.drawable.ic_check_green);
        else
            holder.addFriend.setImageResource(R.drawable.ic_add_friend_unselect);

        holder.addFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Call<ServiceResult> call = FriendsServiceRetrofit.getInstance().getApi().sendFriendRequest(PreferencesHelper.getToken(context), user.getUserId());

                if (user.isPending()) return;

                user.setPending(true);
                holder.addFriend.setImageResource(R.drawable.ic_check_green);

                call.enqueue(new Callback<ServiceResult>() {
                    @Override
                    public void onResponse(Call<ServiceResult> call, Response<ServiceResult> response) {

                        if (!response.isSuccessful()) {
                            user.setPending(false);
                            holder.addFriend.setImageResource(R.drawable.ic_add_friend_unselect);
                            ErrorHandling.handleHttpsErrors(context, response);
                        } else {
                            if (response.body().isSuccess())
                                Toast.makeText(context, R.string.contact_request_sent_successfully_toast_text, Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(context, String.format(context.getString(R.string.contact_request_sent_already_sent), user.getFullName()),
                                        Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ServiceResult> call, Throwable t) {
                        CyririoErrorHelper.logException(t);
                        user.setPending(false);
                        holder.addFriend.setImageResource(R.drawable.ic_add_friend_unselect);
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return companyUserContacts.size();
    }


    public class SearchUsersViewHolder extends BaseUserViewHolder {

        ImageView addFriend;

        public SearchUsersViewHolder(View view) {
            super(view);
            addFriend = (ImageView) view.findViewById(R.id.add_friend_btn);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfileScreen(getAdapterPosition());
                }
            });
        }
    }

    protected void openProfileScreen(int position) {
        if (position < companyUserContacts.size() && position >= 0) {
            Intent openPublicProfileIntent = ProfileService.getInstance().getOpenPublicProfileIntent(context, companyUserContacts.get(position));
            openPublicProfileIntent.putExtra(ProfileActivity.ADD_CONTACT_EXTRA, true);
            context.startActivity(openPublicProfileIntent);
        }
    }
}
