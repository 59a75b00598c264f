/*
 * Binds the pie chart field of ProfileStatsFractionView and its subclasses to the progressPieChart
 * view after the parent injector's bindings, and nulls it on reset.
 */
package com.cyririo.android.profile.view;

import android.view.View;

import com.cyririo.android.R;

public class ProfileStatsFractionView$$ViewInjector<T extends com.cyririo.android.profile.view.ProfileStatsFractionView> extends com.cyririo.android.profile.view.ProfileStatsView$$ViewInjector<T> {
  @Override public void inject(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    super.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.progressPieChart, "field 'pie'");
    target.pie = finder.castView(view, R.id.progressPieChart, "field 'pie'");
  }

  @Override public void reset(T target) {
    super.reset(target);
    target.pie = null;
  }
}
