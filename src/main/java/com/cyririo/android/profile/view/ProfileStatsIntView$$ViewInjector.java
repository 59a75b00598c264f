/*
 * Binds the icon image field of ProfileStatsIntView and its subclasses to the profileStatsIcon
 * view after the parent injector's bindings, and nulls it on reset.
 */
package com.cyririo.android.profile.view;

import android.view.View;

import com.cyririo.android.R;

public class ProfileStatsIntView$$ViewInjector<T extends com.cyririo.android.profile.view.ProfileStatsIntView> extends com.cyririo.android.profile.view.ProfileStatsView$$ViewInjector<T> {
  @Override public void inject(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    super.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.profileStatsIcon, "field 'icon'");
    target.icon = finder.castView(view, R.id.profileStatsIcon, "field 'icon'");
  }

  @Override public void reset(T target) {
    super.reset(target);
    target.icon = null;
  }
}
