/*
 * Binds the ten view fields of ChannelAddMemberFragment to views found in a given source by
 * resource id, and clears them again. ButterKnife.inject calls inject with the fragment and its
 * inflated root view, and ButterKnife.reset calls reset, which undoes the same assignments.
 */
package com.cyririo.android.channels.view;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.slidinglayer.SlidingLayer;
import com.cyririo.android.R;
import com.cyririo.android.views.LoadingInfoView;

/**
 * The type parameter T lets the same injector serve the fragment or a subclass. Fields are written
 * directly, so they must not be private in the fragment.
 */
public class ChannelAddMemberFragment$$ViewInjector<T extends com.cyririo.android.channels.view.ChannelAddMemberFragment> implements ButterKnife.Injector<T> {
  /**
   * Each lookup uses findRequiredView, which fails with the quoted field description if the id is
   * absent. castView then checks the found view against the field's declared type; plain View
   * fields skip that check.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.loadingInfoView = (LoadingInfoView) finder.castView((View) finder.findRequiredView(source, R.id.add_member_loading_view, "field 'loadingInfoView'"), R.id.add_member_loading_view, "field 'loadingInfoView'");
    target.addMemberView = (View) finder.findRequiredView(source, R.id.add_member_view, "field 'addMemberView'");
    target.addMemberExistingView = (View) finder.findRequiredView(source, R.id.add_member_existing_view, "field 'addMemberExistingView'");
    target.addMemberConfirmationView = (View) finder.findRequiredView(source, R.id.add_member_confirmation_view, "field 'addMemberConfirmationView'");
    target.userSearchView = (SearchView) finder.castView((View) finder.findRequiredView(source, R.id.channel_user_search, "field 'userSearchView'"), R.id.channel_user_search, "field 'userSearchView'");
    target.memberListView = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.list_view_channel_member, "field 'memberListView'"), R.id.list_view_channel_member, "field 'memberListView'");
    target.selectedUsersSlideView = (SlidingLayer) finder.castView((View) finder.findRequiredView(source, R.id.selected_users_slide, "field 'selectedUsersSlideView'"), R.id.selected_users_slide, "field 'selectedUsersSlideView'");
    target.selectedMemberListView = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.list_view_selected_channel_member, "field 'selectedMemberListView'"), R.id.list_view_selected_channel_member, "field 'selectedMemberListView'");
    target.slidingHeaderImage = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.sliding_header_image, "field 'slidingHeaderImage'"), R.id.sliding_header_image, "field 'slidingHeaderImage'");
    target.slidingHeadOKTextView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.sliding_header_title_ok, "field 'slidingHeadOKTextView'"), R.id.sliding_header_title_ok, "field 'slidingHeadOKTextView'");
  }

  /**
   * Sets every field that inject filled back to null, in the same order, so the fragment holds no
   * view references after its view is gone.
   */
  @Override public void reset(T target) {
    target.loadingInfoView = null;
    target.addMemberView = null;
    target.addMemberExistingView = null;
    target.addMemberConfirmationView = null;
    target.userSearchView = null;
    target.memberListView = null;
    target.selectedUsersSlideView = null;
    target.selectedMemberListView = null;
    target.slidingHeaderImage = null;
    target.slidingHeadOKTextView = null;
  }
}
