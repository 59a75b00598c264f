/*
 * Sets the new-comment holder's eTxtComment field from the R.id.etxt_obv_comment view, failing if
 * the view is missing, and clears it again on reset.
 */
package com.cyririo.android.observation.controller.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class AnswerCommentAdapter$NewCommentHolder$$ViewInjector<T extends AnswerCommentAdapter.NewCommentHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.etxt_obv_comment, "field 'eTxtComment'");
    target.eTxtComment = (TextView) finder.castView(view, R.id.etxt_obv_comment, "field 'eTxtComment'");
  }

  @Override public void reset(T target) {
    target.eTxtComment = null;
  }
}
