/*
 * Connects each view of a member list row to its field on the member holder. inject finds ten
 * required views by resource id. It casts the text, image and check box views to their field
 * types, and stores plain Views as they are. reset sets the same ten fields to null. The holder
 * constructor runs this through ButterKnife, so all fields are set before the adapter binds data.
 */
package com.cyririo.android.channels.controller;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class DirectChannelMemberAdapter$MemberHolder$$ViewInjector<T extends DirectChannelMemberAdapter.MemberHolder> implements ButterKnife.Injector<T> {
  /**
   * The description passed with each id becomes part of the failure message when that view is
   * missing, so a layout lacking any one of these ids stops the row from being built. The row
   * container and both dot separators stay plain Views with no cast.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.user_photo, "field 'memberPhoto'");
    target.memberPhoto = (ImageView) finder.castView(view, R.id.user_photo, "field 'memberPhoto'");
    view = (View) finder.findRequiredView(source, R.id.user_photo_txt, "field 'memberPhotoTextView'");
    target.memberPhotoTextView = (TextView) finder.castView(view, R.id.user_photo_txt, "field 'memberPhotoTextView'");
    view = (View) finder.findRequiredView(source, R.id.row_linear_view, "field 'rowLinearView'");
    target.rowLinearView = view;
    view = (View) finder.findRequiredView(source, R.id.user_name_txt, "field 'memberNameTextView'");
    target.memberNameTextView = (TextView) finder.castView(view, R.id.user_name_txt, "field 'memberNameTextView'");
    view = (View) finder.findRequiredView(source, R.id.user_location_txt, "field 'memberLocationTextView'");
    target.memberLocationTextView = (TextView) finder.castView(view, R.id.user_location_txt, "field 'memberLocationTextView'");
    view = (View) finder.findRequiredView(source, R.id.first_dot_view, "field 'firstDotView'");
    target.firstDotView = view;
    view = (View) finder.findRequiredView(source, R.id.user_company_txt, "field 'memberCompanyTextView'");
    target.memberCompanyTextView = (TextView) finder.castView(view, R.id.user_company_txt, "field 'memberCompanyTextView'");
    view = (View) finder.findRequiredView(source, R.id.second_dot_view, "field 'secondDotView'");
    target.secondDotView = view;
    view = (View) finder.findRequiredView(source, R.id.user_job_title_txt, "field 'memberJobTitleTextView'");
    target.memberJobTitleTextView = (TextView) finder.castView(view, R.id.user_job_title_txt, "field 'memberJobTitleTextView'");
    view = (View) finder.findRequiredView(source, R.id.user_check_box, "field 'memberCheckBox'");
    target.memberCheckBox = (CheckBox) finder.castView(view, R.id.user_check_box, "field 'memberCheckBox'");
  }

  /**
   * Releases all ten view references held by the target.
   */
  @Override public void reset(T target) {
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
