/*
 * Binds the name, photo, photo-text and notify views of a ChannelAdapter.ChannelViewHolder row to
 * the holder's fields by resource id, casting each one to its field's type, and reset sets those
 * four fields back to null.
 */
package com.cyririo.android.channels.controller;

import android.view.View;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class ChannelAdapter$ChannelViewHolder$$ViewInjector<T extends ChannelAdapter.ChannelViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required, so a missing id makes the finder fail with a message naming this
    // field; the layout must keep every id used here.
    view = finder.findRequiredView(source, R.id.channel_name_text, "field 'txtChanelName'");
    target.txtChanelName = finder.castView(view, R.id.channel_name_text, "field 'txtChanelName'");
    view = finder.findRequiredView(source, R.id.channel_photo, "field 'channelPhoto'");
    target.channelPhoto = finder.castView(view, R.id.channel_photo, "field 'channelPhoto'");
    view = finder.findRequiredView(source, R.id.channel_photo_txt, "field 'chanelPhotoTextView'");
    target.chanelPhotoTextView = finder.castView(view, R.id.channel_photo_txt, "field 'chanelPhotoTextView'");
    view = finder.findRequiredView(source, R.id.channel_notify_txt, "field 'txtChannelNotify'");
    target.txtChannelNotify = finder.castView(view, R.id.channel_notify_txt, "field 'txtChannelNotify'");
  }

  @Override public void reset(T target) {
    target.txtChanelName = null;
    target.channelPhoto = null;
    target.chanelPhotoTextView = null;
    target.txtChannelNotify = null;
  }
}
