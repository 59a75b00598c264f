/*
 * Binds the two next-level text views of ProfileStatsFractionNextLevelView to their layout ids
 * after the parent injector has bound the pie chart, and nulls them again on reset.
 */
package com.cyririo.android.profile.view;

import android.view.View;

import com.cyririo.android.R;

public class ProfileStatsFractionNextLevelView$$ViewInjector<T extends com.cyririo.android.profile.view.ProfileStatsFractionNextLevelView> extends com.cyririo.android.profile.view.ProfileStatsFractionView$$ViewInjector<T> {
  @Override public void inject(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    super.inject(finder, target, source);
    View view;
    // findRequiredView fails with the field name in its message when the inflated layout lacks
    // this id, so the layout must contain both ids.
    view = finder.findRequiredView(source, R.id.profileStatsNextLevelStatus, "field 'nextLevelStatus'");
    target.nextLevelStatus = finder.castView(view, R.id.profileStatsNextLevelStatus, "field 'nextLevelStatus'");
    view = finder.findRequiredView(source, R.id.profileStatsNextLevelValue, "field 'nextLevelValue'");
    target.nextLevelValue = finder.castView(view, R.id.profileStatsNextLevelValue, "field 'nextLevelValue'");
  }

  @Override public void reset(T target) {
    super.reset(target);
    target.nextLevelStatus = null;
    target.nextLevelValue = null;
  }
}
