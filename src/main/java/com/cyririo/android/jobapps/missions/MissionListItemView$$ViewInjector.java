/*
 * Binds the sixteen views of a mission list row to the fields of a MissionListItemView. inject
 * looks up each view by resource id inside the given source, casts it to the field's type and
 * stores it on the target. reset clears those same fields, so the target holds no view references
 * afterwards. Each lookup is required: a row layout that lacks any of these ids fails in inject
 * rather than leaving a field null.
 */
package com.cyririo.android.jobapps.missions;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;

/**
 * The type bound is MissionListItemView, so every field written here must stay package-visible and
 * non-private in that class.
 */
public class MissionListItemView$$ViewInjector<T extends MissionListItemView> implements ButterKnife.Injector<T> {
  /**
   * The finder decides how ids are resolved within source; in this program source is the row's
   * root View, passed in by the MissionListItemView constructor.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text names the target field and goes only into the error message that ButterKnife
    // raises when the id is absent.
    view = finder.findRequiredView(source, R.id.missionRemainingTime, "field 'missionRemainingTimeText'");
    target.missionRemainingTimeText = finder.castView(view, R.id.missionRemainingTime, "field 'missionRemainingTimeText'");
    view = finder.findRequiredView(source, R.id.airlineIcon, "field 'airlineIcon'");
    target.airlineIcon = finder.castView(view, R.id.airlineIcon, "field 'airlineIcon'");
    view = finder.findRequiredView(source, R.id.gateName, "field 'gateName'");
    target.gateName = finder.castView(view, R.id.gateName, "field 'gateName'");
    // The flightStatus id is stored in missionTypeText, so the layout id and the field name differ
    // for this view.
    view = finder.findRequiredView(source, R.id.flightStatus, "field 'missionTypeText'");
    target.missionTypeText = finder.castView(view, R.id.flightStatus, "field 'missionTypeText'");
    view = finder.findRequiredView(source, R.id.arrivingAirportAircraft, "field 'arrivingAirportAircraft'");
    target.arrivingAirportAircraft = finder.castView(view, R.id.arrivingAirportAircraft, "field 'arrivingAirportAircraft'");
    view = finder.findRequiredView(source, R.id.departingAirportAircraft, "field 'departingAirportAircraft'");
    target.departingAirportAircraft = finder.castView(view, R.id.departingAirportAircraft, "field 'departingAirportAircraft'");
    view = finder.findRequiredView(source, R.id.aircraftArrivalTime, "field 'arrivalTime'");
    target.arrivalTime = finder.castView(view, R.id.aircraftArrivalTime, "field 'arrivalTime'");
    view = finder.findRequiredView(source, R.id.aircraftDepartureTime, "field 'departureTime'");
    target.departureTime = finder.castView(view, R.id.aircraftDepartureTime, "field 'departureTime'");
    view = finder.findRequiredView(source, R.id.missionTailNumber, "field 'tailNumber'");
    target.tailNumber = finder.castView(view, R.id.missionTailNumber, "field 'tailNumber'");
    view = finder.findRequiredView(source, R.id.kitchen_departure_label, "field 'kitchenDepartureLabel'");
    target.kitchenDepartureLabel = finder.castView(view, R.id.kitchen_departure_label, "field 'kitchenDepartureLabel'");
    view = finder.findRequiredView(source, R.id.kitchen_departure_time, "field 'kitchenDepartureTime'");
    target.kitchenDepartureTime = finder.castView(view, R.id.kitchen_departure_time, "field 'kitchenDepartureTime'");
    view = finder.findRequiredView(source, R.id.food_code, "field 'foodCode'");
    target.foodCode = finder.castView(view, R.id.food_code, "field 'foodCode'");
    view = finder.findRequiredView(source, R.id.equipment_code, "field 'equipmentCode'");
    target.equipmentCode = finder.castView(view, R.id.equipment_code, "field 'equipmentCode'");
    view = finder.findRequiredView(source, R.id.flight_type, "field 'flightType'");
    target.flightType = finder.castView(view, R.id.flight_type, "field 'flightType'");
    view = finder.findRequiredView(source, R.id.accept_mission, "field 'acceptMission'");
    target.acceptMission = finder.castView(view, R.id.accept_mission, "field 'acceptMission'");
    // This view is a FrameLayout, so the cast here is to FrameLayout, not to TextView like most
    // rows above.
    view = finder.findRequiredView(source, R.id.tail_number_section, "field 'tailNumberSection'");
    target.tailNumberSection = finder.castView(view, R.id.tail_number_section, "field 'tailNumberSection'");
  }

  /**
   * Nulls exactly the fields that inject sets; a field added to inject must be added here too.
   */
  @Override public void reset(T target) {
    target.missionRemainingTimeText = null;
    target.airlineIcon = null;
    target.gateName = null;
    target.missionTypeText = null;
    target.arrivingAirportAircraft = null;
    target.departingAirportAircraft = null;
    target.arrivalTime = null;
    target.departureTime = null;
    target.tailNumber = null;
    target.kitchenDepartureLabel = null;
    target.kitchenDepartureTime = null;
    target.foodCode = null;
    target.equipmentCode = null;
    target.flightType = null;
    target.acceptMission = null;
    target.tailNumberSection = null;
  }
}
