/*
 * Shows a short row of liker photos followed by one extra cell that expands the full likes list.
 * MAX_SIZE caps the cell count at six and the last position is always the extra cell, so at most
 * five photos appear. Tapping a photo opens that user's profile. The extra cell's tap casts the
 * context to PostDownDrillActivity and calls expandLikes, so the adapter must be built with that
 * activity.
 */
package com.cyririo.android.newsfeed.redesign.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.newsfeed.redesign.PostDownDrillActivity;
import com.cyririo.android.profile.ProfileActivity;
import com.cyririo.android.server.ProfileService;

import java.util.ArrayList;
import java.util.List;

public class OnlyPhotosAdapter extends RecyclerView.Adapter<OnlyPhotosAdapter.LikersViewHolder> {

    private List<UserContact> userList;
    private Context context;

    /**
     * Cap on the total cell count, including the trailing extra cell.
     */
    private static final int MAX_SIZE = 6;

    public OnlyPhotosAdapter(Context context, List<UserContact> userList) {
        this.userList = userList;
        this.context = context;
    }

    @Override
    public LikersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.likes_photo, parent, false);

        return new LikersViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(LikersViewHolder holder, int position) {
        // The last position is always the extra cell, whatever the list size; earlier positions
        // map straight to users.
        if (position < getItemCount() - 1) {
            UserContact userFriend = userList.get(position);
            ProfileService.getInstance().setUserProfilePhotoWithTransformationCircle(userFriend.getAmazonPhoto(), holder.userPhoto);
        } else {
            holder.userPhoto.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_more_likes));
        }
    }

    public class LikersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView userPhoto;

        public LikersViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            userPhoto = (ImageView) view.findViewById(R.id.user_photo);
        }

        @Override
        public void onClick(View view) {

            // Uses the same position test as onBindViewHolder, so a tap matches what the cell
            // shows.
            if (getPosition() < getItemCount() - 1) {
                UserContact userFriend = userList.get(getPosition());
                //Construct an Intent as normal explicitly to the ProfileActivity
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra(ProfileActivity.USER_ID_EXTRA, userFriend.getUserId());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            else {
                ((PostDownDrillActivity) context).expandLikes();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example: 3 users give 4 cells (photos at 0-2, extra cell at 3); 10 users give 6 cells
        // (photos at 0-4, extra cell at 5); an empty list gives 1, the extra cell alone.
        return userList.size() < MAX_SIZE ? userList.size() + 1 : MAX_SIZE;
    }

    /**
     * Appends to the caller's list and redraws; the visible count still stops at MAX_SIZE.
     */
    public void addAll(ArrayList<UserContact> list) {
        userList.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        userList.clear();
        notifyDataSetChanged();
    }
}
