/*
 * Binds each view of a channel post row to its field on the post holder, and clears those fields
 * again. inject looks up every view by its resource id in the source, casts it to the field's
 * declared type and stores it on the target. reset sets all seven fields back to null. The
 * holder's constructor runs this through ButterKnife, so the fields are filled before any bind
 * code reads them.
 */
package com.cyririo.android.channels.controller;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class ChannelPostAdapter$ChannelPostViewHolder$$ViewInjector<T extends ChannelPostAdapter.ChannelPostViewHolder> implements ButterKnife.Injector<T> {
  /**
   * Each lookup is required: if an id is absent from the inflated layout, the finder fails and
   * names the field in its message, so the layout and these ids must stay in step. The post header
   * stays a plain View with no cast.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.post_header, "field 'postHeaderView'");
    target.postHeaderView = view;
    view = (View) finder.findRequiredView(source, R.id.user_photo, "field 'userPhoto'");
    target.userPhoto = (ImageView) finder.castView(view, R.id.user_photo, "field 'userPhoto'");
    view = (View) finder.findRequiredView(source, R.id.user_photo_txt, "field 'userPhotoTextView'");
    target.userPhotoTextView = (TextView) finder.castView(view, R.id.user_photo_txt, "field 'userPhotoTextView'");
    view = (View) finder.findRequiredView(source, R.id.user_name_txt, "field 'userNameTextView'");
    target.userNameTextView = (TextView) finder.castView(view, R.id.user_name_txt, "field 'userNameTextView'");
    view = (View) finder.findRequiredView(source, R.id.post_time_txt, "field 'postTimeTextView'");
    target.postTimeTextView = (TextView) finder.castView(view, R.id.post_time_txt, "field 'postTimeTextView'");
    view = (View) finder.findRequiredView(source, R.id.post_more_image, "field 'moreImageView'");
    target.moreImageView = (ImageView) finder.castView(view, R.id.post_more_image, "field 'moreImageView'");
    view = (View) finder.findRequiredView(source, R.id.post_message_txt, "field 'postMessageTextView'");
    target.postMessageTextView = (TextView) finder.castView(view, R.id.post_message_txt, "field 'postMessageTextView'");
  }

  /**
   * Nulls every injected field so the holder no longer references the row's views.
   */
  @Override public void reset(T target) {
    target.postHeaderView = null;
    target.userPhoto = null;
    target.userPhotoTextView = null;
    target.userNameTextView = null;
    target.postTimeTextView = null;
    target.moreImageView = null;
    target.postMessageTextView = null;
  }
}
