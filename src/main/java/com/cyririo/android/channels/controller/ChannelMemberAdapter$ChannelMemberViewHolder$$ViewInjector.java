/*
 * Binds all ten views of a ChannelMemberAdapter.ChannelMemberViewHolder: the photo, the initials
 * text, the row, the name, location, company and job title texts, the two separator dots and the
 * check box. inject looks up each one by resource id as a required view, so a missing id fails
 * with the quoted field name. reset nulls the same ten fields.
 */
package com.cyririo.android.channels.controller;

import android.view.View;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class ChannelMemberAdapter$ChannelMemberViewHolder$$ViewInjector<T extends ChannelMemberAdapter.ChannelMemberViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each id maps to its own field, so the order of the lookups does not change the result; it
    // only decides which missing id is reported first.
    view = finder.findRequiredView(source, R.id.user_photo, "field 'memberPhoto'");
    target.memberPhoto = finder.castView(view, R.id.user_photo, "field 'memberPhoto'");
    view = finder.findRequiredView(source, R.id.user_photo_txt, "field 'memberPhotoTextView'");
    target.memberPhotoTextView = finder.castView(view, R.id.user_photo_txt, "field 'memberPhotoTextView'");
    view = finder.findRequiredView(source, R.id.row_linear_view, "field 'rowLinearView'");
    // rowLinearView, firstDotView and secondDotView are plain View fields, so they take the found
    // view directly without castView.
    target.rowLinearView = view;
    view = finder.findRequiredView(source, R.id.user_name_txt, "field 'memberNameTextView'");
    target.memberNameTextView = finder.castView(view, R.id.user_name_txt, "field 'memberNameTextView'");
    view = finder.findRequiredView(source, R.id.user_location_txt, "field 'memberLocationTextView'");
    target.memberLocationTextView = finder.castView(view, R.id.user_location_txt, "field 'memberLocationTextView'");
    view = finder.findRequiredView(source, R.id.first_dot_view, "field 'firstDotView'");
    target.firstDotView = view;
    view = finder.findRequiredView(source, R.id.user_company_txt, "field 'memberCompanyTextView'");
    target.memberCompanyTextView = finder.castView(view, R.id.user_company_txt, "field 'memberCompanyTextView'");
    view = finder.findRequiredView(source, R.id.second_dot_view, "field 'secondDotView'");
    target.secondDotView = view;
    view = finder.findRequiredView(source, R.id.user_job_title_txt, "field 'memberJobTitleTextView'");
    target.memberJobTitleTextView = finder.castView(view, R.id.user_job_title_txt, "field 'memberJobTitleTextView'");
    view = finder.findRequiredView(source, R.id.user_check_box, "field 'memberCheckBox'");
    target.memberCheckBox = finder.castView(view, R.id.user_check_box, "field 'memberCheckBox'");
  }

  @Override public void reset(T target) {
    // Clearing every reference means the holder no longer points at the views of a row that has
    // been released.
    target.memberPhoto = null;
    target.memberPhotoTextView = null;
    target.rowLinearView = null;
    target.memberNameTextView = null;
    target.memberLocationTextView = null;
    target.firstDotView = null;
    target.memberCompanyTextView = null;
    target.secondDotView = null;
    target.memberJobTitleTextView = null;
    target.memberCheckBox = null;
  }
}
