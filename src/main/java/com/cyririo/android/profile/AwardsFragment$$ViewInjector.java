/*
 * Binds AwardsFragment's card, grid and loading view fields to required views, cast to each
 * field's type. reset nulls the same three fields so the fragment drops its references to the old
 * layout.
 */
package com.cyririo.android.profile;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class AwardsFragment$$ViewInjector<T extends AwardsFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target.awardsCard = finder.castView(finder.findRequiredView(source, R.id.awardsCard, "field 'awardsCard'"), R.id.awardsCard, "field 'awardsCard'");
    target.gridView = finder.castView(finder.findRequiredView(source, R.id.grid_view, "field 'gridView'"), R.id.grid_view, "field 'gridView'");
    target.loadingInfoView = finder.castView(finder.findRequiredView(source, R.id.loadingInfoView, "field 'loadingInfoView'"), R.id.loadingInfoView, "field 'loadingInfoView'");
  }

  @Override public void reset(T target) {
    target.awardsCard = null;
    target.gridView = null;
    target.loadingInfoView = null;
  }
}
