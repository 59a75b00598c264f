/*
 * Connects the photo activity's add-photo button and photo list view to its fields: inject looks
 * up each required view by resource id in the source and casts it into the target's field, and
 * reset clears both fields again.
 */
package com.cyririo.android.auditor;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class AuditAcceptPhotoActivity$$ViewInjector<T extends com.cyririo.android.auditor.AuditAcceptPhotoActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.addPhotoButton, "field 'addPhotoButton'");
    target.addPhotoButton = finder.castView(view, R.id.addPhotoButton, "field 'addPhotoButton'");
    view = finder.findRequiredView(source, R.id.photoListView, "field 'photoListView'");
    target.photoListView = finder.castView(view, R.id.photoListView, "field 'photoListView'");
  }

  /**
   * Drops only the target's references, so both fields stay null until inject runs again.
   */
  @Override public void reset(T target) {
    target.addPhotoButton = null;
    target.photoListView = null;
  }
}
