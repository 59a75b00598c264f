/*
 * Binds the two next-level text views of ProfileStatsIntNextLevelView to their layout ids once the
 * parent injector has bound the icon, and nulls them again on reset.
 */
package com.cyririo.android.profile.view;

import android.view.View;

import com.cyririo.android.R;

public class ProfileStatsIntNextLevelView$$ViewInjector<T extends com.cyririo.android.profile.view.ProfileStatsIntNextLevelView> extends com.cyririo.android.profile.view.ProfileStatsIntView$$ViewInjector<T> {
  @Override public void inject(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    super.inject(finder, target, source);
    View view;
    // Both ids are required, so a layout without them fails at binding with the field name in the
    // message.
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
