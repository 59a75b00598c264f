/*
 * Lists the users who liked a post, each with full name and circular photo, and opens a user's
 * profile when that row is tapped. The constructor's list is used directly, so addAll and clear
 * change the caller's list and then redraw every row.
 */
package com.cyririo.android.newsfeed.redesign.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.profile.ProfileActivity;
import com.cyririo.android.server.ProfileService;

import java.util.ArrayList;
import java.util.List;

public class FullLikesAdapter extends RecyclerView.Adapter<FullLikesAdapter.LikersViewHolder> {

    private List<UserContact> userList;
    /**
     * May be any Context; the NEW_TASK flag set on the profile intent allows starting it from a
     * non-Activity context.
     */
    private Context context;

    public FullLikesAdapter(Context context, List<UserContact> userList) {
        this.userList = userList;
        this.context = context;
    }

    @Override
    public LikersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.photo_name_centered, parent, false);

        return new LikersViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(LikersViewHolder holder, int position) {
        UserContact userFriend = userList.get(position);

        holder.name.setText(userFriend.getFullName());
        ProfileService.getInstance().setUserProfilePhotoWithTransformationCircle(userFriend.getAmazonPhoto(), holder.userPhoto);
    }

    public class LikersViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView name;
        public ImageView userPhoto;

        public LikersViewHolder(View view) {
            super(view);
            // The listener covers the whole row, not only the name or photo.
            view.setOnClickListener(this);
            name = (TextView)view.findViewById(R.id.user_name);
            userPhoto = (ImageView) view.findViewById(R.id.user_photo);
        }

        @Override
        public void onClick(View view) {
            // The user is looked up by the holder's current position at tap time, since holders
            // are reused across rows.
            UserContact userFriend = userList.get(getPosition());

            //Construct an Intent as normal explicitly to the ProfileActivity
            Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtra(ProfileActivity.USER_ID_EXTRA, userFriend.getUserId());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
    /**
     * Appends in order and redraws all rows; an empty list only triggers the redraw.
     */
    public void addAll(ArrayList<UserContact> list) {
        userList.addAll(list);
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return userList.size();
    }

    public void clear() {
        userList.clear();
        notifyDataSetChanged();
    }
}
