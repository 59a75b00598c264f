/*
 * Binds each view field of PostDownDrillActivity to the view with the matching resource id in the
 * inflated layout, and clears those fields again. inject looks up each id through the ButterKnife
 * Finder, casts the view to the field's declared type and stores it on the target. reset sets the
 * same nine fields back to null. The activity calls ButterKnife.inject(this) after setContentView,
 * so every id listed here must already be in that layout.
 */
package com.cyririo.android.newsfeed.redesign;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class PostDownDrillActivity$$ViewInjector<T extends PostDownDrillActivity> implements ButterKnife.Injector<T> {
  /**
   * Each lookup carries a description naming the target field, so a missing view or a view of the
   * wrong type is reported against that field. findRequiredView treats an absent id as an error
   * rather than yielding null. The lookups run in field order, and the first one that fails stops
   * the rest.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.action_bar_title, "field 'screenTitle'");
    target.screenTitle = finder.castView(view, R.id.action_bar_title, "field 'screenTitle'");
    view = finder.findRequiredView(source, R.id.voters_progressbar, "field 'votersProgressBar'");
    target.votersProgressBar = finder.castView(view, R.id.voters_progressbar, "field 'votersProgressBar'");
    view = finder.findRequiredView(source, R.id.comments_progressbar, "field 'commentsProgressBar'");
    target.commentsProgressBar = finder.castView(view, R.id.comments_progressbar, "field 'commentsProgressBar'");
    view = finder.findRequiredView(source, R.id.voters_photos_list, "field 'votersFullListRecycle'");
    target.votersFullListRecycle = finder.castView(view, R.id.voters_photos_list, "field 'votersFullListRecycle'");
    view = finder.findRequiredView(source, R.id.likes_horizontal_listview, "field 'horizontalLikesList'");
    target.horizontalLikesList = finder.castView(view, R.id.likes_horizontal_listview, "field 'horizontalLikesList'");
    view = finder.findRequiredView(source, R.id.comments_list, "field 'commentsRecycleView'");
    target.commentsRecycleView = finder.castView(view, R.id.comments_list, "field 'commentsRecycleView'");
    view = finder.findRequiredView(source, R.id.likes_txt, "field 'likesText'");
    target.likesText = finder.castView(view, R.id.likes_txt, "field 'likesText'");
    view = finder.findRequiredView(source, R.id.comments_txt, "field 'commentsText'");
    target.commentsText = finder.castView(view, R.id.comments_txt, "field 'commentsText'");
    view = finder.findRequiredView(source, R.id.scroll_container, "field 'scrollView'");
    target.scrollView = finder.castView(view, R.id.scroll_container, "field 'scrollView'");
  }

  /**
   * Counterpart to inject: drops every view reference the target holds, so the views can be
   * released while the target lives on. The views themselves are not changed.
   */
  @Override public void reset(T target) {
    target.screenTitle = null;
    target.votersProgressBar = null;
    target.commentsProgressBar = null;
    target.votersFullListRecycle = null;
    target.horizontalLikesList = null;
    target.commentsRecycleView = null;
    target.likesText = null;
    target.commentsText = null;
    target.scrollView = null;
  }
}
