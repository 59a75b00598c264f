/*
 * Binds the scorecard screen's views into a ScorecardFragment and unbinds them again. inject looks
 * up each view id in the given source through the finder and stores the result in the matching
 * package-visible field of the target. reset sets those same fields back to null. The fragment
 * calls ButterKnife.inject(this, result) in onCreateView, which runs inject. Any field touched
 * before that still holds null.
 */
package com.cyririo.android.profile.view;

import android.view.View;

import butterknife.ButterKnife;

import com.cyririo.android.R;

/**
 * T is bounded to ScorecardFragment so every field assignment below can reach the fragment's
 * non-private view fields directly.
 */
public class ScorecardFragment$$ViewInjector<T extends com.cyririo.android.profile.view.ScorecardFragment> implements ButterKnife.Injector<T> {
  /**
   * The source is the inflated root view passed to ButterKnife.inject. Each line asks
   * findRequiredView for the id and passes a description naming the target field, so a missing
   * view is reported against that field. castView then checks the found view against the field's
   * declared type, reusing the same id and description for its report. A layout change that drops
   * or retypes one of these ids therefore fails here instead of leaving a null field.
   */
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    target.profilePhoto = (android.widget.ImageView) finder.castView((View) finder.findRequiredView(source, R.id.profilePhoto, "field 'profilePhoto'"), R.id.profilePhoto, "field 'profilePhoto'");
    target.agentNameText = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.agentNameText, "field 'agentNameText'"), R.id.agentNameText, "field 'agentNameText'");
    // Field name and view id differ here: the field mUserCompany is filled from R.id.userCompany,
    // so renaming either side must keep this mapping.
    target.mUserCompany = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.userCompany, "field 'mUserCompany'"), R.id.userCompany, "field 'mUserCompany'");
    target.dateText = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.dateText, "field 'dateText'"), R.id.dateText, "field 'dateText'");
    target.airportCodeText = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.airportCodeText, "field 'airportCodeText'"), R.id.airportCodeText, "field 'airportCodeText'");
    target.airlineIcon = (android.widget.ImageView) finder.castView((View) finder.findRequiredView(source, R.id.airlineIcon, "field 'airlineIcon'"), R.id.airlineIcon, "field 'airlineIcon'");
    target.missionTypeVariantText = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.missionTypeVariantText, "field 'missionTypeVariantText'"), R.id.missionTypeVariantText, "field 'missionTypeVariantText'");
    target.airplaneModelText = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.airplaneModelText, "field 'airplaneModelText'"), R.id.airplaneModelText, "field 'airplaneModelText'");
    target.airplaneTailText = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.airplaneTailText, "field 'airplaneTailText'"), R.id.airplaneTailText, "field 'airplaneTailText'");
    target.missionLengthText = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.missionLengthText, "field 'missionLengthText'"), R.id.missionLengthText, "field 'missionLengthText'");
    target.missionStartText = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.missionStartText, "field 'missionStartText'"), R.id.missionStartText, "field 'missionStartText'");
    target.missionStopText = (android.widget.TextView) finder.castView((View) finder.findRequiredView(source, R.id.missionStopText, "field 'missionStopText'"), R.id.missionStopText, "field 'missionStopText'");
    // The three cards and the five bonus items below use ids prefixed with "score" while the
    // fields drop that prefix. Searching the layout by field name will not find them.
    target.overallCard = (com.cyririo.android.profile.view.ProfileCard) finder.castView((View) finder.findRequiredView(source, R.id.scoreOverallCard, "field 'overallCard'"), R.id.scoreOverallCard, "field 'overallCard'");
    target.tasksCard = (com.cyririo.android.profile.view.ProfileCard) finder.castView((View) finder.findRequiredView(source, R.id.scoreTasksCard, "field 'tasksCard'"), R.id.scoreTasksCard, "field 'tasksCard'");
    target.bonusCard = (com.cyririo.android.profile.view.ProfileCard) finder.castView((View) finder.findRequiredView(source, R.id.scoreBonusCard, "field 'bonusCard'"), R.id.scoreBonusCard, "field 'bonusCard'");
    target.xpOverallItem = (com.cyririo.android.profile.view.ProfileStatsIntView) finder.castView((View) finder.findRequiredView(source, R.id.scoreXpOverallItem, "field 'xpOverallItem'"), R.id.scoreXpOverallItem, "field 'xpOverallItem'");
    target.engagementOverallItem = (com.cyririo.android.profile.view.ProfileStatsIntView) finder.castView((View) finder.findRequiredView(source, R.id.scoreEngagementOverallItem, "field 'engagementOverallItem'"), R.id.scoreEngagementOverallItem, "field 'engagementOverallItem'");
    target.speedOverallItem = (com.cyririo.android.profile.view.ProfileStatsIntView) finder.castView((View) finder.findRequiredView(source, R.id.scoreSpeedOverallItem, "field 'speedOverallItem'"), R.id.scoreSpeedOverallItem, "field 'speedOverallItem'");
    target.lostFound = (com.cyririo.android.profile.view.ProfileStatsIntView) finder.castView((View) finder.findRequiredView(source, R.id.scoreLostFound, "field 'lostFound'"), R.id.scoreLostFound, "field 'lostFound'");
    target.security = (com.cyririo.android.profile.view.ProfileStatsIntView) finder.castView((View) finder.findRequiredView(source, R.id.scoreSecurity, "field 'security'"), R.id.scoreSecurity, "field 'security'");
    target.maintenance = (com.cyririo.android.profile.view.ProfileStatsIntView) finder.castView((View) finder.findRequiredView(source, R.id.scoreMaintenance, "field 'maintenance'"), R.id.scoreMaintenance, "field 'maintenance'");
    target.boardingPass = (com.cyririo.android.profile.view.ProfileStatsIntView) finder.castView((View) finder.findRequiredView(source, R.id.scoreBoardingPass, "field 'boardingPass'"), R.id.scoreBoardingPass, "field 'boardingPass'");
    target.blockOut = (com.cyririo.android.profile.view.ProfileStatsIntView) finder.castView((View) finder.findRequiredView(source, R.id.scoreBlockOut, "field 'blockOut'"), R.id.scoreBlockOut, "field 'blockOut'");
    target.loadingInfoView = (com.cyririo.android.views.LoadingInfoView) finder.castView((View) finder.findRequiredView(source, R.id.loadingInfoView, "field 'loadingInfoView'"), R.id.loadingInfoView, "field 'loadingInfoView'");
    // The field is typed plain View, so the found view is assigned without a castView check. Any
    // view type under this id is accepted.
    target.scrollView = (View) finder.findRequiredView(source, R.id.scrollView, "field 'scrollView'");
  }

  /**
   * Nulls each field that inject assigned, in the same order, so the fragment no longer holds
   * references to views of a discarded layout. Adding a binding to inject needs the matching null
   * here.
   */
  @Override public void reset(T target) {
    target.profilePhoto = null;
    target.agentNameText = null;
    target.mUserCompany = null;
    target.dateText = null;
    target.airportCodeText = null;
    target.airlineIcon = null;
    target.missionTypeVariantText = null;
    target.airplaneModelText = null;
    target.airplaneTailText = null;
    target.missionLengthText = null;
    target.missionStartText = null;
    target.missionStopText = null;
    target.overallCard = null;
    target.tasksCard = null;
    target.bonusCard = null;
    target.xpOverallItem = null;
    target.engagementOverallItem = null;
    target.speedOverallItem = null;
    target.lostFound = null;
    target.security = null;
    target.maintenance = null;
    target.boardingPass = null;
    target.blockOut = null;
    target.loadingInfoView = null;
    target.scrollView = null;
  }
}
