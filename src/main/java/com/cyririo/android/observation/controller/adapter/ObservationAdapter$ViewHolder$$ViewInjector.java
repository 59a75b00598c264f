/*
 * Assigns the six row views of an ObservationAdapter holder. inject looks up each required view by
 * id in the source, casts it to ImageView or TextView and stores it in the matching field, and
 * reset nulls all six fields again. The description string passed with each lookup names the field
 * and is what ButterKnife reports when a view is missing or has the wrong type.
 */
package com.cyririo.android.observation.controller.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

public class ObservationAdapter$ViewHolder$$ViewInjector<T extends ObservationAdapter.ViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.airlineIcon, "field 'airlineIcon'");
    target.airlineIcon = (ImageView) finder.castView(view, R.id.airlineIcon, "field 'airlineIcon'");
    view = finder.findRequiredView(source, R.id.observationName, "field 'observationName'");
    target.observationName = (TextView) finder.castView(view, R.id.observationName, "field 'observationName'");
    // The location field is bound to the view with id second_text, so a layout change to that id
    // affects the location column.
    view = finder.findRequiredView(source, R.id.second_text, "field 'location'");
    target.location = (TextView) finder.castView(view, R.id.second_text, "field 'location'");
    view = finder.findRequiredView(source, R.id.observationCompleteTime, "field 'completeTime'");
    target.completeTime = (TextView) finder.castView(view, R.id.observationCompleteTime, "field 'completeTime'");
    view = finder.findRequiredView(source, R.id.userName, "field 'userName'");
    target.userName = (TextView) finder.castView(view, R.id.userName, "field 'userName'");
    view = finder.findRequiredView(source, R.id.lastSubmittedDate, "field 'lastSubmittedDate'");
    target.lastSubmittedDate = (TextView) finder.castView(view, R.id.lastSubmittedDate, "field 'lastSubmittedDate'");
  }

  @Override public void reset(T target) {
    target.airlineIcon = null;
    target.observationName = null;
    target.location = null;
    target.completeTime = null;
    target.userName = null;
    target.lastSubmittedDate = null;
  }
}
