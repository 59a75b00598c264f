/*
 * During ButterKnife injection, the answer holder's button field is set from the R.id.btn_answer
 * view, and injection fails if that view is absent.
 */
package com.cyririo.android.observation.controller.adapter;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class AnswerChoiceAdapter$ViewHolder$$ViewInjector<T extends AnswerChoiceAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_answer, "field 'btnAnswer'");
    target.btnAnswer = (Button) finder.castView(view, R.id.btn_answer, "field 'btnAnswer'");
  }

  /**
   * Drops the button reference so the holder no longer points at the old view.
   */
  @Override public void reset(T target) {
    target.btnAnswer = null;
  }
}
