/*
 * Connects an AuditReportSectionFragment to its inflated layout by looking up the required
 * sectionsCard view and casting it into the fragment's field.
 */
package com.cyririo.android.auditor.view;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.cyririo.android.R;

public class AuditReportSectionFragment$$ViewInjector<T extends com.cyririo.android.auditor.view.AuditReportSectionFragment> implements Injector<T> {

  @Override public void inject(Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.sectionsCard, "field 'sectionsCard'");
    target.sectionsCard = finder.castView(view, R.id.sectionsCard, "field 'sectionsCard'");
  }

  /**
   * Undoes inject by dropping the fragment's reference to the card.
   */
  @Override public void reset(T target) {
    target.sectionsCard = null;
  }
}
