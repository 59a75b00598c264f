/*
 * Binds the views of a NewAuditActivity layout to the activity's fields, and clears those fields
 * again. inject finds each view by id in source through the finder, requires it to exist, casts it
 * to the field's type and assigns it. reset sets each of the same fields back to null. Every field
 * is paired with exactly one id and with a quoted field description used in error messages.
 */
package com.cyririo.android.auditor;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.cyririo.android.R;
import com.cyririo.android.jobapps.missions.MissionOtherSelector;
import com.cyririo.android.views.ResizableDrawableButton;

/**
 * The type bound lets the injector fill any NewAuditActivity subclass, since only the declared
 * fields are touched.
 */
public class NewAuditActivity$$ViewInjector<T extends NewAuditActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        // findRequiredView throws if the id is absent from source. castView then reports a wrong
        // view type with a message naming the field, instead of a bare ClassCastException. Every
        // line in this method follows the same pattern.
        target.airlineSelector = (MissionOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.airlineSelector, "field 'airlineSelector'"), R.id.airlineSelector, "field 'airlineSelector'");
        target.airplaneModelSelector = (MissionOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.airplaneModelSelector, "field 'airplaneModelSelector'"), R.id.airplaneModelSelector, "field 'airplaneModelSelector'");
        target.locationSelector = (MissionOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.locationSelector, "field 'locationSelector'"), R.id.locationSelector, "field 'locationSelector'");
        target.tailNumberSelector = (MissionOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.tailNumberSelector, "field 'tailNumberSelector'"), R.id.tailNumberSelector, "field 'tailNumberSelector'");
        target.missionTypeSelector = (MissionOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.missionTypeSelector, "field 'missionTypeSelector'"), R.id.missionTypeSelector, "field 'missionTypeSelector'");
        target.companySelector = (MissionOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.companySelector, "field 'companySelector'"), R.id.companySelector, "field 'companySelector'");
        target.submitAuditButton = (ResizableDrawableButton) finder.castView((View) finder.findRequiredView(source, R.id.createAuditBtn, "field 'submitAuditButton'"), R.id.createAuditBtn, "field 'submitAuditButton'");
        target.inboundFlightSelector = (MissionOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.inboundflightSelector, "field 'inboundFlightSelector'"), R.id.inboundflightSelector, "field 'inboundFlightSelector'");
        target.outboundFlightSelector = (MissionOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.outboundflightSelector, "field 'outboundFlightSelector'"), R.id.outboundflightSelector, "field 'outboundFlightSelector'");
        target.airportSelector = (MissionOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.airportSelector, "field 'airportSelector'"), R.id.airportSelector, "field 'airportSelector'");
        target.arrivalDateSelector = (MissionOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.arrivalDateSelector, "field 'arrivalDateSelector'"), R.id.arrivalDateSelector, "field 'arrivalDateSelector'");
        // The two manual flight property groups are bound as LinearLayout containers, not as
        // selectors.
        target.inboundManualFlightProperties = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.inboundFlightOtherProperties, "field 'inboundManualFlightProperties'"), R.id.inboundFlightOtherProperties, "field 'inboundManualFlightProperties'");
        target.outboundManualFlightProperties = (LinearLayout) finder.castView((View) finder.findRequiredView(source, R.id.outboundFlightOtherProperties, "field 'outboundManualFlightProperties'"), R.id.outboundFlightOtherProperties, "field 'outboundManualFlightProperties'");
        target.inboundSourceFlightSelector = (MissionOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.inboundSourceFlightSelector, "field 'inboundSourceFlightSelector'"), R.id.inboundSourceFlightSelector, "field 'inboundSourceFlightSelector'");
        // This field is paired with R.id.outboundSourceFlightSelector, whose name differs from the
        // field's. A rename on either side must keep this pairing.
        target.outboundDestinationFlightSelector = (MissionOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.outboundSourceFlightSelector, "field 'outboundDestinationFlightSelector'"), R.id.outboundSourceFlightSelector, "field 'outboundDestinationFlightSelector'");
        target.departureDateSelector = (MissionOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.departureDateSelector, "field 'departureDateSelector'"), R.id.departureDateSelector, "field 'departureDateSelector'");
        target.auditType = (MissionOtherSelector) finder.castView((View) finder.findRequiredView(source, R.id.auditType, "field 'auditType'"), R.id.auditType, "field 'auditType'");
        // The two divider fields are plain View, so only the View cast is used and castView is
        // skipped.
        target.departureFlightsDividerView = (View) finder.findRequiredView(source, R.id.divider_departure, "field 'departureFlightsDividerView'");
        target.arrivalFlightsDividerView = (View) finder.findRequiredView(source, R.id.divider_arrival, "field 'arrivalFlightsDividerView'");
    }

    @Override
    public void reset(T target) {
        // reset mirrors inject field for field. Any binding added above needs a matching null here
        // so the views are released.
        target.airlineSelector = null;
        target.airplaneModelSelector = null;
        target.locationSelector = null;
        target.tailNumberSelector = null;
        target.missionTypeSelector = null;
        target.companySelector = null;
        target.submitAuditButton = null;
        target.inboundFlightSelector = null;
        target.outboundFlightSelector = null;
        target.airportSelector = null;
        target.arrivalDateSelector = null;
        target.inboundManualFlightProperties = null;
        target.outboundManualFlightProperties = null;
        target.inboundSourceFlightSelector = null;
        target.outboundDestinationFlightSelector = null;
        target.departureDateSelector = null;
        target.auditType = null;
        target.departureFlightsDividerView = null;
        target.arrivalFlightsDividerView = null;
    }
}
