/*
 * Binds the four view fields of SearchUsersActivity to views looked up by id under a source
 * object, and clears them again. inject fetches each view with findRequiredView and casts it to
 * the field's type, so a missing id or a view of another type fails at inject time rather than at
 * first use. reset nulls the same four fields so the target no longer holds those views.
 */
package com.cyririo.android.friends;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class SearchUsersActivity$$ViewInjector<T extends SearchUsersActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.search_frame, "field 'searchEditTxt'");
    target.searchEditTxt = (EditText) finder.castView(view, R.id.search_frame, "field 'searchEditTxt'");
    view = (View) finder.findRequiredView(source, R.id.searched_users, "field 'usersRecyclerView'");
    target.usersRecyclerView = (RecyclerView) finder.castView(view, R.id.searched_users, "field 'usersRecyclerView'");
    view = (View) finder.findRequiredView(source, R.id.search_progress, "field 'progressBar'");
    target.progressBar = (ProgressBar) finder.castView(view, R.id.search_progress, "field 'progressBar'");
    view = (View) finder.findRequiredView(source, R.id.no_contacts, "field 'noContactsTxt'");
    target.noContactsTxt = (TextView) finder.castView(view, R.id.no_contacts, "field 'noContactsTxt'");
  }

  /**
   * Must null exactly the fields that inject assigns, no more and no fewer.
   */
  @Override public void reset(T target) {
    target.searchEditTxt = null;
    target.usersRecyclerView = null;
    target.progressBar = null;
    target.noContactsTxt = null;
  }
}
