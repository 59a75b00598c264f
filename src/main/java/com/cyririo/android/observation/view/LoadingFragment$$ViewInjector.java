/*
 * Binds the two views of a LoadingFragment's layout to its fields: inject finds each required view
 * by id inside the source and casts it to the field's type.
 */
package com.cyririo.android.observation.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class LoadingFragment$$ViewInjector<T extends LoadingFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.loadingAnimation = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.loadingAnimation, "field 'loadingAnimation'"), R.id.loadingAnimation, "field 'loadingAnimation'");
    target.loadingMessage = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.loadingInfoText, "field 'loadingMessage'"), R.id.loadingInfoText, "field 'loadingMessage'");
  }

  /**
   * Nulls both fields, so the fragment no longer holds its views.
   */
  @Override public void reset(T target) {
    target.loadingAnimation = null;
    target.loadingMessage = null;
  }
}
