/*
 * Binds six views, found by id in the given source, onto the matching fields of a
 * CreateDirectMessageFragment, and clears them again. inject looks up each view and casts it to
 * the type of its field. reset sets each of those fields back to null, so the fragment stops
 * holding the views.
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

public class CreateDirectMessageFragment$$ViewInjector<T extends com.cyririo.android.channels.view.CreateDirectMessageFragment> implements ButterKnife.Injector<T> {

  /**
   * Each id is resolved with findRequiredView, so a layout that lacks one of these ids makes
   * ButterKnife raise an error naming the quoted field instead of leaving the field null. The
   * single view variable is reused from one lookup to the next.
   */
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.channel_user_search, "field 'userSearchView'");
    target.userSearchView = (SearchView) finder.castView(view, R.id.channel_user_search, "field 'userSearchView'");
    view = finder.findRequiredView(source, R.id.list_view_channel_member, "field 'memberListView'");
    target.memberListView = (RecyclerView) finder.castView(view, R.id.list_view_channel_member, "field 'memberListView'");
    view = finder.findRequiredView(source, R.id.selected_users_slide, "field 'selectedUsersSlideView'");
    target.selectedUsersSlideView = (SlidingLayer) finder.castView(view, R.id.selected_users_slide, "field 'selectedUsersSlideView'");
    view = finder.findRequiredView(source, R.id.list_view_selected_channel_member, "field 'selectedMemberListView'");
    target.selectedMemberListView = (RecyclerView) finder.castView(view, R.id.list_view_selected_channel_member, "field 'selectedMemberListView'");
    view = finder.findRequiredView(source, R.id.sliding_header_image, "field 'slidingHeaderImage'");
    target.slidingHeaderImage = (ImageView) finder.castView(view, R.id.sliding_header_image, "field 'slidingHeaderImage'");
    view = finder.findRequiredView(source, R.id.sliding_header_title_ok, "field 'slidingHeadOKTextView'");
    target.slidingHeadOKTextView = (TextView) finder.castView(view, R.id.sliding_header_title_ok, "field 'slidingHeadOKTextView'");
  }

  /**
   * Only the six fields that inject fills are cleared; the rest of the fragment's state is left as
   * it was.
   */
  @Override public void reset(T target) {
    target.userSearchView = null;
    target.memberListView = null;
    target.selectedUsersSlideView = null;
    target.selectedMemberListView = null;
    target.slidingHeaderImage = null;
    target.slidingHeadOKTextView = null;
  }
}
