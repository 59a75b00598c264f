/*
 * Binds the thirteen views of StartAuditDialogFragment's dialog layout into the fragment's fields,
 * and clears them on reset. The source passed in is the view inflated in onCreateDialog, so every
 * id must exist inside that layout. A missing one makes findRequiredView fail, with the quoted
 * field name in its message. Each found view is cast to the type of its field.
 */
package com.cyririo.android.jobapps.view;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cyririo.android.R;
import com.cyririo.android.views.AutofitTextView;

public class StartAuditDialogFragment$$ViewInjector<T extends StartAuditDialogFragment> implements ButterKnife.Injector<T> {
  /**
   * The lookups run one after another into a single local view variable. Each pair finds a view by
   * id and then assigns the cast result to the matching field.
   */
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.gateName, "field 'gateName'");
    target.gateName = finder.castView(view, R.id.gateName, "field 'gateName'");
    view = finder.findRequiredView(source, R.id.missionType, "field 'missionType'");
    target.missionType = finder.castView(view, R.id.missionType, "field 'missionType'");
    view = finder.findRequiredView(source, R.id.arrivingAirportAircraft, "field 'arrivingAirportAircraft'");
    target.arrivingAirportAircraft = finder.castView(view, R.id.arrivingAirportAircraft, "field 'arrivingAirportAircraft'");
    view = finder.findRequiredView(source, R.id.aircraftArrivalTime, "field 'aircraftArrivalTime'");
    target.aircraftArrivalTime = finder.castView(view, R.id.aircraftArrivalTime, "field 'aircraftArrivalTime'");
    view = finder.findRequiredView(source, R.id.departingAirportAircraft, "field 'departingAirportAircraft'");
    target.departingAirportAircraft = finder.castView(view, R.id.departingAirportAircraft, "field 'departingAirportAircraft'");
    view = finder.findRequiredView(source, R.id.aircraftDepartureTime, "field 'aircraftDepartureTime'");
    target.aircraftDepartureTime = finder.castView(view, R.id.aircraftDepartureTime, "field 'aircraftDepartureTime'");
    view = finder.findRequiredView(source, R.id.airlineIcon, "field 'airlineIcon'");
    target.airlineIcon = finder.castView(view, R.id.airlineIcon, "field 'airlineIcon'");
    // The start button's id is auditStartButton, but its field is typed as TextView, so the cast
    // is to TextView and not to Button.
    view = finder.findRequiredView(source, R.id.auditStartButton, "field 'auditStart'");
    target.auditStart = finder.castView(view, R.id.auditStartButton, "field 'auditStart'");
    view = finder.findRequiredView(source, R.id.auditCancelButton, "field 'cancel'");
    target.cancel = finder.castView(view, R.id.auditCancelButton, "field 'cancel'");
    view = finder.findRequiredView(source, R.id.startAuditDialogTitle, "field 'startAuditTitle'");
    target.startAuditTitle = finder.castView(view, R.id.startAuditDialogTitle, "field 'startAuditTitle'");
    view = finder.findRequiredView(source, R.id.missionTailNumber, "field 'tailNumber'");
    target.tailNumber = finder.castView(view, R.id.missionTailNumber, "field 'tailNumber'");
    view = finder.findRequiredView(source, R.id.createdByAuditor, "field 'createdByAuditor'");
    target.createdByAuditor = finder.castView(view, R.id.createdByAuditor, "field 'createdByAuditor'");
    // The airports container is bound here so that the fragment can hide it for audits that are
    // not mission audits.
    view = finder.findRequiredView(source, R.id.auditAirportsContainer, "field 'airportsContainer'");
    target.airportsContainer = finder.castView(view, R.id.auditAirportsContainer, "field 'airportsContainer'");
  }

  /**
   * Sets every injected field back to null, so no view stays referenced after reset. Inject must
   * run again before the fields are read.
   */
  @Override public void reset(T target) {
    target.gateName = null;
    target.missionType = null;
    target.arrivingAirportAircraft = null;
    target.aircraftArrivalTime = null;
    target.departingAirportAircraft = null;
    target.aircraftDepartureTime = null;
    target.airlineIcon = null;
    target.auditStart = null;
    target.cancel = null;
    target.startAuditTitle = null;
    target.tailNumber = null;
    target.createdByAuditor = null;
    target.airportsContainer = null;
  }
}
