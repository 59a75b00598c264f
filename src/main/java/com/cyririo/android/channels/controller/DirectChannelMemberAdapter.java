/*
 * Shows a list of channel members, one row per member, each with a photo or initials, a formatted
 * name, and location, company and job title. getView reuses a recycled row through the holder
 * stored in its tag, or inflates a new row and tags it. It then hands the holder to bindData.
 * bindData reads the member at that position and rewrites the row's views, so recycled rows take
 * the new member's values.
 */
package com.cyririo.android.channels.controller;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.channels.model.ChannelMember;
import com.cyririo.android.channels.util.ChannelStringUtil;
import com.cyririo.android.server.ProfileService;

import java.util.List;

public class DirectChannelMemberAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied; the count and items come straight from it.
     */
    private List<ChannelMember> members;

    public DirectChannelMemberAdapter(List<ChannelMember> list) {
        this.members = list;
    }

    @Override
    public int getCount() {
        return this.members.size();
    }

    @Override
    public Object getItem(int position) {
        return this.members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they shift whenever members are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MemberHolder holder = null;

        // A null convertView means no recycled row is available; the new holder is stored as the
        // row's tag so later calls skip the view lookups.
        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            int itemRowResource = R.layout.channel_user_list_item_with_space;

            convertView = inflater.inflate(itemRowResource, parent, false);

            holder = new MemberHolder(convertView);

            convertView.setTag(holder);

        } else {
            holder = (MemberHolder) convertView.getTag();
        }

        this.bindData(holder, position);

        // Built and applied on every call, giving each row 200 pixels of margin above and below;
        // margin values here are raw pixels, not density-scaled.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 200, 0, 200);
        convertView.setLayoutParams(params);

        return convertView;
    }

    private void bindData(final MemberHolder holder, int position) {

        ChannelMember member = this.members.get(position);

        if (member != null) {

            // Capitalizes the first letter and lowercases the rest, so "jOHN" becomes "John". An
            // empty first name gives "".
            String userFullName = member.getFirstName().isEmpty() ? "" : member.getFirstName().substring(0, 1).toUpperCase().trim() +
                    member.getFirstName().substring(1, member.getFirstName().length()).toLowerCase().trim();

            // The last name is added after one space only when present, and the final trim drops
            // the leading space when only a last name exists, so "" and "lee" give "Lee".
            if (!member.getLastName().isEmpty()) {
                userFullName += " " + member.getLastName().substring(0, 1).toUpperCase().trim() +
                        member.getLastName().substring(1, member.getLastName().length()).toLowerCase().trim();
            }

            holder.memberNameTextView.setText(userFullName.trim());

            holder.memberPhotoTextView.setVisibility(View.VISIBLE);

            // Initials from both names, so "ann" and "smith" give "AS". An empty name adds no
            // initial.
            String photoTextToShow = member.getFirstName().substring(0, Math.min(1, member.getFirstName().length())).toUpperCase() + member.getLastName().substring(0, Math.min(1, member.getLastName().length())).toUpperCase();

            if (photoTextToShow.isEmpty()) {
                photoTextToShow = "@";
            }


            holder.memberPhotoTextView.setText(photoTextToShow);

            // A real avatar URL goes to the profile service along with the initials view; the
            // no-photo marker skips that call and gets the solid rounded drawable instead.
            if (!member.getAvatarUrl().equals(ChannelStringUtil.NO_NAME_PHOTO)) {

                ProfileService.getInstance().setUserPhotoWithHideTextViewAndNoPlaceHolder(member.getAvatarUrl(),
                        holder.memberPhoto,
                        holder.memberPhotoTextView);
            } else {

                Context context = CyriRioApplication.getInstance().getApplicationContext();
                holder.memberPhoto.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_rounded_solid_corners));
            }


        }

        holder.memberLocationTextView.setText(member.getLocation());

        String company = member.getCompany();

        // The dot before the company shows only when there is a company, so an empty company
        // leaves no stray separator; the job title uses the second dot the same way.
        if (company.isEmpty()) {
            holder.firstDotView.setVisibility(View.GONE);
        } else {
            holder.firstDotView.setVisibility(View.VISIBLE);
        }

        holder.memberCompanyTextView.setText(company);

        String jobTitle = member.getJobTitle();

        if (jobTitle.isEmpty()) {
            holder.secondDotView.setVisibility(View.GONE);
        } else {
            holder.secondDotView.setVisibility(View.VISIBLE);
        }

        holder.memberJobTitleTextView.setText(jobTitle);


        // The check box in the shared row layout is always hidden in this list.
        holder.memberCheckBox.setVisibility(View.GONE);
    }

    /**
     * Holds the row's views after ButterKnife injects them from the inflated row, and is kept as
     * the row's tag for reuse.
     */
    static class MemberHolder {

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
         * Injection runs in the constructor, so every field is set before bindData reads it.
         */
        public MemberHolder(View view) {
            ButterKnife.inject(this, view);
        }

    }
}
