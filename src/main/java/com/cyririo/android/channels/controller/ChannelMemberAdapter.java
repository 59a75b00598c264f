/*
 * Shows channel members in a RecyclerView, with one checkable row per member, and reports check
 * box changes back to the fragment that owns the list. onBindViewHolder formats each member's
 * name, initials, photo and details into a ChannelMemberViewHolder, whose views ButterKnife fills.
 * When a parent fragment is present, each row's check state is read from that fragment and written
 * back to it, so the fragment holds the selection, not the adapter. Callers replace the list
 * through notifyDataSetChanged(List).
 */
package com.cyririo.android.channels.controller;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.channels.model.ChannelMember;
import com.cyririo.android.channels.view.ChannelAddMemberFragment;
import com.cyririo.android.channels.view.CreateDirectMessageFragment;
import com.cyririo.android.channels.util.ChannelStringUtil;
import com.cyririo.android.server.ProfileService;

import java.util.List;

public class ChannelMemberAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used as a CreateDirectMessageFragment when it is one and otherwise cast to
     * ChannelAddMemberFragment; when it is null, every check box is hidden.
     */
    private Fragment parentFragment;

    private List<ChannelMember> displayItems;

    public ChannelMemberAdapter(Fragment parentFragment,
                                List<ChannelMember> displayItems) {
        this.parentFragment = parentFragment;
        this.displayItems = displayItems;
    }

    /**
     * Every row uses the same layout whatever viewType is, inflated without attaching it, because
     * the RecyclerView attaches the row itself.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(
                R.layout.channel_user_list_item_layout, parent, false);
        return new ChannelMemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindChannelMemberViewHolder((ChannelMemberViewHolder) holder, position);
    }

    private void bindChannelMemberViewHolder(ChannelMemberViewHolder holder,
                                             int position) {
        ChannelMember channelMember = displayItems.get(position);

        String name = "";
        if (channelMember != null) {
            // Capitalizes the first letter and lowercases the rest, so "jOHN" becomes "John". A
            // one-letter name such as "a" gives "A", because substring(1, 1) is empty.
            String first_name = channelMember.getFirstName().isEmpty() ? "" : channelMember.getFirstName().substring(0, 1).toUpperCase().trim()
                    + channelMember.getFirstName().substring(1, channelMember.getFirstName().length()).toLowerCase().trim();
            name = first_name;

            if (!channelMember.getLastName().isEmpty()) {
                String last_name = channelMember.getLastName().substring(0, 1).toUpperCase().trim()
                        + channelMember.getLastName().substring(1, channelMember.getLastName().length()).toLowerCase().trim();
                name += " " + last_name;
            }

            // The trim removes the leading space left when only the last name is set: "" + " Doe"
            // gives "Doe".
            name = name.trim();
            holder.memberNameTextView.setText(name);

            holder.memberPhotoTextView.setVisibility(View.VISIBLE);
            // The initials use the first letter of each name, so "john" and "doe" give "JD"; when
            // both names are empty, the text falls back to "@" so it is never blank.
            String photoText = (channelMember.getFirstName().isEmpty() ? "" : channelMember.getFirstName().substring(0, 1).toUpperCase())
                    + (channelMember.getLastName().isEmpty() ? "" : channelMember.getLastName().substring(0, 1).toUpperCase());
            if (photoText.isEmpty()) {
                photoText = "@";
            }

            holder.memberPhotoTextView.setText(photoText);
            // Only an avatar other than ChannelStringUtil.NO_NAME_PHOTO is passed to
            // ProfileService along with both views; otherwise the image view gets the rounded
            // drawable and the initials text stays visible.
            if (!channelMember.getAvatarUrl().equals(ChannelStringUtil.NO_NAME_PHOTO)) {
                ProfileService.getInstance().setUserPhotoWithHideTextViewAndNoPlaceHolder(channelMember.getAvatarUrl(), holder.memberPhoto, holder.memberPhotoTextView);
            } else {
                Context appContext = CyriRioApplication.getInstance().getApplicationContext();
                holder.memberPhoto.setImageDrawable(ContextCompat.getDrawable(appContext, R.drawable.image_rounded_solid_corners));
            }
        }

        String location = channelMember.getLocation();
        holder.memberLocationTextView.setText(location);
        String company = channelMember.getCompany();
        // Each separator dot is shown only when the field after it has text, so an empty company
        // or job title leaves no stray dot.
        if (company.isEmpty()) {
            holder.firstDotView.setVisibility(View.GONE);
        } else {
            holder.firstDotView.setVisibility(View.VISIBLE);
        }
        holder.memberCompanyTextView.setText(company);
        String job_title = channelMember.getJobTitle();
        if (job_title.isEmpty()) {
            holder.secondDotView.setVisibility(View.GONE);
        } else {
            holder.secondDotView.setVisibility(View.VISIBLE);
        }
        holder.memberJobTitleTextView.setText(job_title);

        // The selection is looked up in the parent fragment by the member's id, so a recycled row
        // shows the correct state after scrolling.
        if (parentFragment != null) {
            boolean isSelected = false;
            if (parentFragment instanceof CreateDirectMessageFragment) {
                isSelected = ((CreateDirectMessageFragment) parentFragment)
                        .isUserSelected(channelMember.getMattermostId());
            } else {
                isSelected = ((ChannelAddMemberFragment) parentFragment)
                        .isUserSelected(channelMember.getMattermostId());
            }

            // The old listener is removed before setChecked; otherwise setting the state of a
            // recycled row would fire that listener and report a change the user never made.
            holder.memberCheckBox.setOnCheckedChangeListener(null);
            holder.memberCheckBox.setChecked(isSelected);
            // The tag holds the member now bound to this holder, and the listener reads it, so it
            // reports that member.
            holder.memberCheckBox.setTag(channelMember);
            holder.memberCheckBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compound,
                                                     boolean isChecked) {
                            notifyParentFragment(isChecked,
                                    (ChannelMember) compound.getTag());
                        }

                    });
            holder.memberCheckBox.setVisibility(View.VISIBLE);
        } else {
            holder.memberCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards a check change using the same instanceof split as binding. It is reached only from
     * the check box listener, which is set only when parentFragment is non-null.
     */
    private void notifyParentFragment(boolean isChecked,
                                      ChannelMember channelMember) {
        if (parentFragment instanceof CreateDirectMessageFragment) {
            ((CreateDirectMessageFragment) parentFragment)
                    .setUserSelectionChanged(isChecked, channelMember);
        } else {
            ((ChannelAddMemberFragment) parentFragment)
                    .setUserSelectionChanged(isChecked, channelMember);
        }
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    /**
     * Replaces the list reference and redraws every row; the new list then drives getItemCount and
     * binding.
     */
    public void notifyDataSetChanged(List<ChannelMember> displayItems) {
        this.displayItems = displayItems;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the position, so each row has its own view type; onCreateViewHolder ignores it and
     * inflates the same layout for each one.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * ViewHolder for Member cell items.
     */
    public class ChannelMemberViewHolder extends RecyclerView.ViewHolder {
        @InjectView(R.id.user_photo)
        public ImageView memberPhoto;
        @InjectView(R.id.user_photo_txt)
        public TextView memberPhotoTextView;
        @InjectView(R.id.row_linear_view)
        public View rowLinearView;
        @InjectView(R.id.user_name_txt)
        public TextView memberNameTextView;
        @InjectView(R.id.user_location_txt)
        public TextView memberLocationTextView;
        @InjectView(R.id.first_dot_view)
        public View firstDotView;
        @InjectView(R.id.user_company_txt)
        public TextView memberCompanyTextView;
        @InjectView(R.id.second_dot_view)
        public View secondDotView;
        @InjectView(R.id.user_job_title_txt)
        public TextView memberJobTitleTextView;
        @InjectView(R.id.user_check_box)
        public CheckBox memberCheckBox;

        /**
         * ButterKnife.inject fills the annotated fields from the view, so they are set before the
         * adapter binds this holder.
         */
        public ChannelMemberViewHolder(View view) {
            super(view);
            ButterKnife.inject(this, view);
        }
    }
}
