/*
 * Binds the four child views of OptionButton from its inflated more_item layout, and nulls them on
 * reset.
 */
package com.cyririo.android.home;

import android.view.View;

import butterknife.ButterKnife;

import com.cyririo.android.R;

// Generated code from Butter Knife. Do not modify!
public class OptionButton$$ViewInjector<T extends com.cyririo.android.home.OptionButton> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {

    View view;
    // All four ids are required; a missing view throws, with the quoted field name in the error
    // message.
    view = finder.findRequiredView(source, R.id.label, "field 'optionDescription'");
    target.optionDescription = finder.castView(view, R.id.label, "field 'optionDescription'");
    view = finder.findRequiredView(source, R.id.icon, "field 'optionIcon'");
    target.optionIcon = finder.castView(view, R.id.icon, "field 'optionIcon'");
    view = finder.findRequiredView(source, R.id.notificationText, "field 'notificationText'");
    target.notificationText = finder.castView(view, R.id.notificationText, "field 'notificationText'");
    // The back_arrow id fills the rightArrow field.
    view = finder.findRequiredView(source, R.id.back_arrow, "field 'rightArrow'");
    target.rightArrow = finder.castView(view, R.id.back_arrow, "field 'rightArrow'");
  }

  /**
   * There is no base injector here, so reset only clears these four fields.
   */
  @Override public void reset(T target) {
    target.optionDescription = null;
    target.optionIcon = null;
    target.notificationText = null;
    target.rightArrow = null;
  }
}
