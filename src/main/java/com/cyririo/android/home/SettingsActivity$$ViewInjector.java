/*
 * Binds SettingsActivity's action-bar title view after the base class bindings, and nulls it again
 * on reset.
 */
package com.cyririo.android.home;

import android.view.View;

import butterknife.ButterKnife;

import com.cyririo.android.R;

// Generated code from Butter Knife. Do not modify!
public class SettingsActivity$$ViewInjector<T extends com.cyririo.android.home.SettingsActivity> extends AbstractGlobalActivity$$ViewInjector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    super.inject(finder, target, source);

    View view;
    // A required binding: a layout without action_bar_title makes inject throw.
    view = finder.findRequiredView(source, R.id.action_bar_title, "field 'actionBarTitle'");
    target.actionBarTitle = finder.castView(view, R.id.action_bar_title, "field 'actionBarTitle'");
  }

  @Override public void reset(T target) {
    super.reset(target);

    target.actionBarTitle = null;
  }
}
