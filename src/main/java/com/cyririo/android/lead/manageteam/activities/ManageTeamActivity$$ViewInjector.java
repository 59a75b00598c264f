/*
 * Copies the view pager and the tab layout from the inflated layout into the activity's
 * package-visible fields, then clears both fields again on reset. The finder looks each id up in
 * the source hierarchy and casts the view to the field's declared type, so inject only works once
 * the layout has been set.
 */
package com.cyririo.android.lead.manageteam.activities;

import android.support.design.widget.TabLayout;
import android.view.View;

import butterknife.ButterKnife;

import com.cyririo.android.R;
import com.cyririo.android.lead.manageteam.views.CustomViewPager;

public class ManageTeamActivity$$ViewInjector<T extends com.cyririo.android.lead.manageteam.activities.ManageTeamActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.manage_team_view_pager, "field 'manageTeamViewPager'");
    target.manageTeamViewPager = finder.castView(view, R.id.manage_team_view_pager, "field 'manageTeamViewPager'");
    view = finder.findRequiredView(source, R.id.manage_team_tabs, "field 'manageTeamTabs'");
    target.manageTeamTabs = finder.castView(view, R.id.manage_team_tabs, "field 'manageTeamTabs'");
  }

  /**
   * Clears both references, so the activity must not touch its pager or tabs after a reset.
   */
  @Override public void reset(T target) {
    target.manageTeamViewPager = null;
    target.manageTeamTabs = null;
  }
}
