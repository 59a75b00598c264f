/*
 * Binds the audit list fragment's three widgets to their fields and clears them again. inject
 * looks up each view by resource id in the given source, casts it to the field's widget type and
 * assigns it. reset sets the same fields back to null, so the fragment keeps no views after
 * release.
 */
package com.cyririo.android.jobapps.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class AuditorWorkFragment$$ViewInjector<T extends com.cyririo.android.jobapps.view.AuditorWorkFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // This is a required lookup, so an absent id fails here; the quoted text names the field in
    // that error.
    view = finder.findRequiredView(source, R.id.missionListView, "field 'listView'");
    target.listView = (ListView) finder.castView(view, R.id.missionListView, "field 'listView'");
    view = finder.findRequiredView(source, R.id.createAuditButton, "field 'createAuditButton'");
    target.createAuditButton = (Button) finder.castView(view, R.id.createAuditButton, "field 'createAuditButton'");
    view = finder.findRequiredView(source, R.id.searchAuditsText, "field 'searchAudits'");
    target.searchAudits = (EditText) finder.castView(view, R.id.searchAuditsText, "field 'searchAudits'");
  }

  @Override public void reset(T target) {
    target.listView = null;
    target.createAuditButton = null;
    target.searchAudits = null;
  }
}
