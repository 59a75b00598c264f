/*
 * Fills the comment field of a MissionCommentAdapter holder: inject finds the required view with
 * id etxt_obv_comment in the source and casts it into eTxtComment, and reset sets that field back
 * to null.
 */
package com.cyririo.android.observation.controller.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class MissionCommentAdapter$ViewHolder$$ViewInjector<T extends MissionCommentAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.etxt_obv_comment, "field 'eTxtComment'");
    target.eTxtComment = (TextView) finder.castView(view, R.id.etxt_obv_comment, "field 'eTxtComment'");
  }

  @Override public void reset(T target) {
    target.eTxtComment = null;
  }
}
