/*
 * Fills a header holder's two divider views and its title text from the inflated header layout,
 * and clears them in reset. A missing id makes the required lookup fail with the field name.
 */
package com.cyririo.android.channels.controller;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class ChannelPostAdapter$HeaderViewHolder$$ViewInjector<T extends ChannelPostAdapter.HeaderViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.head_view_one, "field 'headViewOne'");
    target.headViewOne = view;
    view = (View) finder.findRequiredView(source, R.id.post_header_title_text, "field 'headerTextView'");
    target.headerTextView = (TextView) finder.castView(view, R.id.post_header_title_text, "field 'headerTextView'");
    view = (View) finder.findRequiredView(source, R.id.head_view_two, "field 'headViewTwo'");
    target.headViewTwo = view;
  }

  /**
   * Drops all three view references; the holder must be injected again before reuse.
   */
  @Override public void reset(T target) {
    target.headViewOne = null;
    target.headerTextView = null;
    target.headViewTwo = null;
  }
}
