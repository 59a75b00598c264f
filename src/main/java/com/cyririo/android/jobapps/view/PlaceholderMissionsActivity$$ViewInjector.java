/*
 * Binds the four views of PlaceholderMissionsActivity from its layout into the activity's fields,
 * and clears them again on reset. Each lookup goes through ButterKnife's Finder, which requires
 * the view to exist and casts it to the field's type, so inject must run after the layout is set.
 */
package com.cyririo.android.jobapps.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class PlaceholderMissionsActivity$$ViewInjector<T extends PlaceholderMissionsActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.placeholder_missions_banner, "field 'placeHolderBanner'");
    target.placeHolderBanner = finder.castView(view, R.id.placeholder_missions_banner, "field 'placeHolderBanner'");
    view = finder.findRequiredView(source, R.id.pending_mission, "field 'pendingMissionsTxt'");
    target.pendingMissionsTxt = finder.castView(view, R.id.pending_mission, "field 'pendingMissionsTxt'");
    view = finder.findRequiredView(source, R.id.close_placeholder_missions, "field 'close'");
    target.close = finder.castView(view, R.id.close_placeholder_missions, "field 'close'");
    view = finder.findRequiredView(source, R.id.placeholder_missions, "field 'missionsRecycleView'");
    target.missionsRecycleView = finder.castView(view, R.id.placeholder_missions, "field 'missionsRecycleView'");
  }

  /**
   * Drops the references to the views so the activity holds none after reset, and the fields are
   * null until the next inject.
   */
  @Override public void reset(T target) {
    target.placeHolderBanner = null;
    target.pendingMissionsTxt = null;
    target.close = null;
    target.missionsRecycleView = null;
  }
}
