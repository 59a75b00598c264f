/*
 * Fills the view fields of a QuestionsAdapter.DetailsHolder from a row view and clears them again.
 * inject finds each field's view by resource id in the source through the Finder, casts it to the
 * field's type and stores it on the target. reset sets the same twelve fields back to null. All
 * twelve lookups are required: the title, the ten ObservationOtherSelector fields and the extra
 * section's view. A layout that lacks any of these ids therefore makes inject fail instead of
 * leaving a field null.
 */
package com.cyririo.android.observation.controller.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;
import com.cyririo.android.observation.view.ObservationOtherSelector;

public class QuestionsAdapter$DetailsHolder$$ViewInjector<T extends QuestionsAdapter.DetailsHolder> implements ButterKnife.Injector<T> {
  /**
   * The string passed with each id names the target field, so an error for a missing view or a
   * wrong type says which field it was.
   */
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.txtTitle = finder.<TextView>castView((View) finder.findRequiredView(source, R.id.observationInformationTitle, "field 'txtTitle'"), R.id.observationInformationTitle, "field 'txtTitle'");
    target.dateSelector = finder.<ObservationOtherSelector>castView((View) finder.findRequiredView(source, R.id.dateSelector, "field 'dateSelector'"), R.id.dateSelector, "field 'dateSelector'");
    target.locationSelector = finder.<ObservationOtherSelector>castView((View) finder.findRequiredView(source, R.id.locationSelector, "field 'locationSelector'"), R.id.locationSelector, "field 'locationSelector'");
    target.projectSelector = finder.<ObservationOtherSelector>castView((View) finder.findRequiredView(source, R.id.projectSelector, "field 'projectSelector'"), R.id.projectSelector, "field 'projectSelector'");
    target.formSelector = finder.<ObservationOtherSelector>castView((View) finder.findRequiredView(source, R.id.formSelector, "field 'formSelector'"), R.id.formSelector, "field 'formSelector'");
    target.aircraftSelector = finder.<ObservationOtherSelector>castView((View) finder.findRequiredView(source, R.id.aircraftSelector, "field 'aircraftSelector'"), R.id.aircraftSelector, "field 'aircraftSelector'");
    target.personSelector = finder.<ObservationOtherSelector>castView((View) finder.findRequiredView(source, R.id.personSelector, "field 'personSelector'"), R.id.personSelector, "field 'personSelector'");
    target.flightSelector = finder.<ObservationOtherSelector>castView((View) finder.findRequiredView(source, R.id.flightSelector, "field 'flightSelector'"), R.id.flightSelector, "field 'flightSelector'");
    target.companySelector = finder.<ObservationOtherSelector>castView((View) finder.findRequiredView(source, R.id.companySelector, "field 'companySelector'"), R.id.companySelector, "field 'companySelector'");
    target.missionTypeSelector = finder.<ObservationOtherSelector>castView((View) finder.findRequiredView(source, R.id.missionTypeSelector, "field 'missionTypeSelector'"), R.id.missionTypeSelector, "field 'missionTypeSelector'");
    target.gateSelector = finder.<ObservationOtherSelector>castView((View) finder.findRequiredView(source, R.id.gateSelector, "field 'gateSelector'"), R.id.gateSelector, "field 'gateSelector'");
    // viewBeginExtra keeps the plain View type, so it is found but not cast. feedDetailsRow hides
    // or shows it depending on whether the form allows any tag types.
    target.viewBeginExtra = (View) finder.findRequiredView(source, R.id.begin_extra, "field 'viewBeginExtra'");
  }

  /**
   * Drops every reference that inject set, so the target no longer holds the row's views, and any
   * of these fields read after reset is null.
   */
  public void reset(T target) {
    target.txtTitle = null;
    target.dateSelector = null;
    target.locationSelector = null;
    target.projectSelector = null;
    target.formSelector = null;
    target.aircraftSelector = null;
    target.personSelector = null;
    target.flightSelector = null;
    target.companySelector = null;
    target.missionTypeSelector = null;
    target.gateSelector = null;
    target.viewBeginExtra = null;
  }
}
