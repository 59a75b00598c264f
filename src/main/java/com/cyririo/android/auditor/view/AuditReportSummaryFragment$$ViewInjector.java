/*
 * Connects an AuditReportSummaryFragment to its inflated layout. inject finds each of the
 * seventeen required views by resource id in source and casts it into the matching fragment field.
 * reset sets those same seventeen fields back to null, so both methods must list the same fields.
 */
package com.cyririo.android.auditor.view;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import com.cyririo.android.R;

public class AuditReportSummaryFragment$$ViewInjector<T extends com.cyririo.android.auditor.view.AuditReportSummaryFragment> implements Injector<T> {

  /**
   * Each pair of lines fetches a view that must exist in source, then casts it to the field's
   * type. The description string names the field in the error ButterKnife raises if the id is
   * absent or the view has the wrong class, so one bad id stops the whole injection.
   */
  @Override public void inject(Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.auditorPhoto, "field 'auditorPhoto'");
    target.auditorPhoto = finder.castView(view, R.id.auditorPhoto, "field 'auditorPhoto'");
    view = finder.findRequiredView(source, R.id.auditorName, "field 'auditorName'");
    target.auditorName = finder.castView(view, R.id.auditorName, "field 'auditorName'");
    view = finder.findRequiredView(source, R.id.auditReportCompany, "field 'auditReportCompany'");
    target.auditReportCompany = finder.castView(view, R.id.auditReportCompany, "field 'auditReportCompany'");
    view = finder.findRequiredView(source, R.id.auditReportDate, "field 'auditReportDate'");
    target.auditReportDate = finder.castView(view, R.id.auditReportDate, "field 'auditReportDate'");
    view = finder.findRequiredView(source, R.id.auditReportAirport, "field 'auditReportAirport'");
    target.auditReportAirport = finder.castView(view, R.id.auditReportAirport, "field 'auditReportAirport'");
    view = finder.findRequiredView(source, R.id.auditReportAirlineIcon, "field 'auditReportAirlineIcon'");
    target.auditReportAirlineIcon = finder.castView(view, R.id.auditReportAirlineIcon, "field 'auditReportAirlineIcon'");
    view = finder.findRequiredView(source, R.id.auditReportAirline, "field 'auditReportAirline'");
    target.auditReportAirline = finder.castView(view, R.id.auditReportAirline, "field 'auditReportAirline'");
    view = finder.findRequiredView(source, R.id.airplaneModel, "field 'airplaneModel'");
    target.airplaneModel = finder.castView(view, R.id.airplaneModel, "field 'airplaneModel'");
    view = finder.findRequiredView(source, R.id.airplaneTailText, "field 'airplaneTailText'");
    target.airplaneTailText = finder.castView(view, R.id.airplaneTailText, "field 'airplaneTailText'");
    view = finder.findRequiredView(source, R.id.missionType, "field 'missionType'");
    target.missionType = finder.castView(view, R.id.missionType, "field 'missionType'");
    view = finder.findRequiredView(source, R.id.arrivalDate, "field 'arrivalDate'");
    target.arrivalDate = finder.castView(view, R.id.arrivalDate, "field 'arrivalDate'");
    view = finder.findRequiredView(source, R.id.departureDate, "field 'departureDate'");
    target.departureDate = finder.castView(view, R.id.departureDate, "field 'departureDate'");
    view = finder.findRequiredView(source, R.id.companyAudited, "field 'companyAudited'");
    target.companyAudited = finder.castView(view, R.id.companyAudited, "field 'companyAudited'");
    view = finder.findRequiredView(source, R.id.auditReportOverallScore, "field 'auditReportOverallScore'");
    target.auditReportOverallScore = finder.castView(view, R.id.auditReportOverallScore, "field 'auditReportOverallScore'");
    view = finder.findRequiredView(source, R.id.auditReportComments, "field 'auditReportComments'");
    target.auditReportComments = finder.castView(view, R.id.auditReportComments, "field 'auditReportComments'");
    // summaryCard is a ProfileCard rather than a TextView or ImageView; castView takes its target
    // type from the field being assigned.
    view = finder.findRequiredView(source, R.id.summaryCard, "field 'summaryCard'");
    target.summaryCard = finder.castView(view, R.id.summaryCard, "field 'summaryCard'");
    // The id and field name differ here: the auditReportPartial view feeds the partialAudit field,
    // and the description uses the field name.
    view = finder.findRequiredView(source, R.id.auditReportPartial, "field 'partialAudit'");
    target.partialAudit = finder.castView(view, R.id.auditReportPartial, "field 'partialAudit'");
  }

  /**
   * Clears every field set by inject, in the same order, so the fragment holds no view references
   * until inject runs again.
   */
  @Override public void reset(T target) {
    target.auditorPhoto = null;
    target.auditorName = null;
    target.auditReportCompany = null;
    target.auditReportDate = null;
    target.auditReportAirport = null;
    target.auditReportAirlineIcon = null;
    target.auditReportAirline = null;
    target.airplaneModel = null;
    target.airplaneTailText = null;
    target.missionType = null;
    target.arrivalDate = null;
    target.departureDate = null;
    target.companyAudited = null;
    target.auditReportOverallScore = null;
    target.auditReportComments = null;
    target.summaryCard = null;
    target.partialAudit = null;
  }
}
