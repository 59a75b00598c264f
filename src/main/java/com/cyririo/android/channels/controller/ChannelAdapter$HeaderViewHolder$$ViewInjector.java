/*
 * Fills a ChannelAdapter.HeaderViewHolder's row view, title text and create image from the row's
 * views by resource id, and reset clears those three fields to null.
 */
package com.cyririo.android.channels.controller;

import android.view.View;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class ChannelAdapter$HeaderViewHolder$$ViewInjector<T extends ChannelAdapter.HeaderViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.head_row_view, "field 'headRowView'");
    // There is no cast here because headRowView is a plain View; the other two go through
    // castView, which checks the found view against the field's type.
    target.headRowView = view;
    view = finder.findRequiredView(source, R.id.header_title_text, "field 'headerTextView'");
    target.headerTextView = finder.castView(view, R.id.header_title_text, "field 'headerTextView'");
    view = finder.findRequiredView(source, R.id.create_direct_message_image, "field 'headerCreateImage'");
    target.headerCreateImage = finder.castView(view, R.id.create_direct_message_image, "field 'headerCreateImage'");
  }

  @Override public void reset(T target) {
    target.headRowView = null;
    target.headerTextView = null;
    target.headerCreateImage = null;
  }
}
