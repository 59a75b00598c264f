/*
 * Binds a FooterHolder's saveButton and finishButton to the views with ids btn_obv_save and
 * btn_obv_finish found in the source, failing when either view is absent, and clears both fields
 * again on reset.
 */
package com.cyririo.android.observation.view;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class ObservationFormFragment$FooterHolder$$ViewInjector<T extends ObservationFormFragment.FooterHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_obv_save, "field 'saveButton'");
    target.saveButton = finder.castView(view, R.id.btn_obv_save, "field 'saveButton'");
    view = finder.findRequiredView(source, R.id.btn_obv_finish, "field 'finishButton'");
    target.finishButton = finder.castView(view, R.id.btn_obv_finish, "field 'finishButton'");
  }

  /**
   * Dropping both references lets the holder let go of its footer views.
   */
  @Override public void reset(T target) {
    target.saveButton = null;
    target.finishButton = null;
  }
}
