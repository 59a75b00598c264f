/*
 * Binds the eleven views of an accept-mission screen to the matching fields of the activity that
 * owns them, and releases them again. ButterKnife.inject(activity) drives inject, which takes each
 * view from the given source by resource id through the ButterKnife finder and then casts it to
 * the field's declared type. findRequiredView fails with the quoted field description when an id
 * is missing, so the layout has to contain every id listed here. reset nulls the same fields,
 * which is why code that runs late, such as result callbacks, checks mSubmitButton for null.
 */
package com.cyririo.android.jobapps.missions;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;
import com.cyririo.android.views.ResizableDrawableButton;

public class AbstractAcceptMission$$ViewInjector<T extends AbstractAcceptMission> implements ButterKnife.Injector<T> {
  /**
   * Each findRequiredView must come directly before its castView, because the single local view
   * carries the found view into the cast. Several layout ids differ from the field names, for
   * example variantSelector fills missionVariantSelector and segmentSelector fills
   * flightSegmentsSelector, so renaming one side does not rename the other.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.locationSelector, "field 'locationSelector'");
    target.locationSelector = finder.castView(view, R.id.locationSelector, "field 'locationSelector'");
    view = finder.findRequiredView(source, R.id.tailNumberSelector, "field 'tailNumberSelector'");
    target.tailNumberSelector = finder.castView(view, R.id.tailNumberSelector, "field 'tailNumberSelector'");
    view = finder.findRequiredView(source, R.id.variantSelector, "field 'missionVariantSelector'");
    target.missionVariantSelector = finder.castView(view, R.id.variantSelector, "field 'missionVariantSelector'");
    view = finder.findRequiredView(source, R.id.segmentSelector, "field 'flightSegmentsSelector'");
    target.flightSegmentsSelector = finder.castView(view, R.id.segmentSelector, "field 'flightSegmentsSelector'");
    view = finder.findRequiredView(source, R.id.missionTypeSelector, "field 'missionTypeSelector'");
    target.missionTypeSelector = finder.castView(view, R.id.missionTypeSelector, "field 'missionTypeSelector'");
    view = finder.findRequiredView(source, R.id.airlineSelector, "field 'airlineSelector'");
    target.airlineSelector = finder.castView(view, R.id.airlineSelector, "field 'airlineSelector'");
    view = finder.findRequiredView(source, R.id.aircraftModelSelector, "field 'airplaneModelSelector'");
    target.airplaneModelSelector = finder.castView(view, R.id.aircraftModelSelector, "field 'airplaneModelSelector'");
    view = finder.findRequiredView(source, R.id.outboundFlightSelector, "field 'flightOutboundSelector'");
    target.flightOutboundSelector = finder.castView(view, R.id.outboundFlightSelector, "field 'flightOutboundSelector'");
    view = finder.findRequiredView(source, R.id.inboundFlightSelector, "field 'flightInboundSelector'");
    target.flightInboundSelector = finder.castView(view, R.id.inboundFlightSelector, "field 'flightInboundSelector'");
    // The toolbar title is looked up in the same source as the form rows, so it has to be part of
    // the activity's own view hierarchy.
    view = finder.findRequiredView(source, R.id.action_bar_title, "field 'acceptTitle'");
    target.acceptTitle = finder.castView(view, R.id.action_bar_title, "field 'acceptTitle'");
    view = finder.findRequiredView(source, R.id.submitMissionButton, "field 'mSubmitButton'");
    target.mSubmitButton = finder.castView(view, R.id.submitMissionButton, "field 'mSubmitButton'");
  }

  /**
   * Nulls every field that inject assigns, so after this call the target holds no references to
   * the views.
   */
  @Override public void reset(T target) {
    target.locationSelector = null;
    target.tailNumberSelector = null;
    target.missionVariantSelector = null;
    target.flightSegmentsSelector = null;
    target.missionTypeSelector = null;
    target.airlineSelector = null;
    target.airplaneModelSelector = null;
    target.flightOutboundSelector = null;
    target.flightInboundSelector = null;
    target.acceptTitle = null;
    target.mSubmitButton = null;
  }
}
