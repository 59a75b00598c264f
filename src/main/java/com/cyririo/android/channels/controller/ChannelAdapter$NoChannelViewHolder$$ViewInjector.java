/*
 * Binds the single no-channel text view of a ChannelAdapter.NoChannelViewHolder by resource id,
 * failing if the id is absent, and reset nulls it.
 */
package com.cyririo.android.channels.controller;

import android.view.View;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class ChannelAdapter$NoChannelViewHolder$$ViewInjector<T extends ChannelAdapter.NoChannelViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.no_channel_text, "field 'textView'");
    target.textView = finder.castView(view, R.id.no_channel_text, "field 'textView'");
  }

  @Override public void reset(T target) {
    target.textView = null;
  }
}
