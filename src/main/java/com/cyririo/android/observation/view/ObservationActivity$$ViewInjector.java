/*
 * Binds ObservationActivity's title, seven selectors, extra section and start button to views
 * found by id. inject looks inside the given source and casts each view to its field's type. The
 * source is the activity itself or the fragment view passed to bindFormSelectorsView. reset nulls
 * the same ten fields. The id and the field-name text are passed to the finder so that a required
 * view that is missing or of the wrong type can be reported by name.
 */
package com.cyririo.android.observation.view;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class ObservationActivity$$ViewInjector<T extends ObservationActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.txtTitle = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.observationInformationTitle, "field 'txtTitle'"), R.id.observationInformationTitle, "field 'txtTitle'");
    target.dateSelector = (ObservationOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.dateSelector, "field 'dateSelector'"), R.id.dateSelector, "field 'dateSelector'");
    target.locationSelector = (ObservationOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.locationSelector, "field 'locationSelector'"), R.id.locationSelector, "field 'locationSelector'");
    target.projectSelector = (ObservationOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.projectSelector, "field 'projectSelector'"), R.id.projectSelector, "field 'projectSelector'");
    target.formSelector = (ObservationOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.formSelector, "field 'formSelector'"), R.id.formSelector, "field 'formSelector'");
    target.aircraftSelector = (ObservationOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.aircraftSelector, "field 'aircraftSelector'"), R.id.aircraftSelector, "field 'aircraftSelector'");
    target.personSelector = (ObservationOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.personSelector, "field 'personSelector'"), R.id.personSelector, "field 'personSelector'");
    target.flightSelector = (ObservationOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.flightSelector, "field 'flightSelector'"), R.id.flightSelector, "field 'flightSelector'");
    // viewBeginExtra is declared as a plain View, so it is looked up without the cast step.
    target.viewBeginExtra = (View) finder.findRequiredView(source, R.id.begin_extra, "field 'viewBeginExtra'");
    target.startButton = (Button) finder.castView((View) finder.findRequiredView(source, R.id.btn_start_obv, "field 'startButton'"), R.id.btn_start_obv, "field 'startButton'");
  }

  /**
   * This method mirrors inject field for field, so a field added to inject must also be nulled
   * here, or the activity keeps a view it was meant to let go.
   */
  @Override public void reset(T target) {
    target.txtTitle = null;
    target.dateSelector = null;
    target.locationSelector = null;
    target.projectSelector = null;
    target.formSelector = null;
    target.aircraftSelector = null;
    target.personSelector = null;
    target.flightSelector = null;
    target.viewBeginExtra = null;
    target.startButton = null;
  }
}
