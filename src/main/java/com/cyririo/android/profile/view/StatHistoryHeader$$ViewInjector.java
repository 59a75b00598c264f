/*
 * Looks up each of the header's five view fields by id in the inflated source, casts it to the
 * field's declared type and assigns it. It also attaches debounced click listeners to the value
 * and period views that forward to the header's onValueClicked and onPeriodClicked. The
 * description string passed to each lookup names the field, and any method, in the error raised
 * when a required id is absent. reset undoes the binding.
 */
package com.cyririo.android.profile.view;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cyririo.android.R;

public class StatHistoryHeader$$ViewInjector<T extends StatHistoryHeader> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.name, "field 'nameText'");
    target.nameText = finder.castView(view, R.id.name, "field 'nameText'");
    view = finder.findRequiredView(source, R.id.description, "field 'descriptionText'");
    target.descriptionText = finder.castView(view, R.id.description, "field 'descriptionText'");
    // One lookup serves both the valueText field and the click listener attached to that same
    // view.
    view = finder.findRequiredView(source, R.id.statValue, "field 'valueText' and method 'onValueClicked'");
    target.valueText = finder.castView(view, R.id.statValue, "field 'valueText'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onValueClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.statTimePeriod, "field 'periodText' and method 'onPeriodClicked'");
    target.periodText = finder.castView(view, R.id.statTimePeriod, "field 'periodText'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View clicked
        ) {
          target.onPeriodClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.thresholdToggle, "field 'thresholdToggle'");
    target.thresholdToggle = finder.castView(view, R.id.thresholdToggle, "field 'thresholdToggle'");
  }

  /**
   * Sets every field that inject assigned back to null, so the header keeps no view references.
   */
  @Override public void reset(T target) {
    target.nameText = null;
    target.descriptionText = null;
    target.valueText = null;
    target.periodText = null;
    target.thresholdToggle = null;
  }
}
