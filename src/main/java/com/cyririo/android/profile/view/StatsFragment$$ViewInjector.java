/*
 * Binds the stats screen's views into a StatsFragment. inject looks up sixteen views by id in the
 * given source, casts each one into the matching field of the target, and wires eleven of them to
 * click methods on the same target. It also collects eleven stat views into the statsViews list.
 * reset clears every field that inject filled. inject must run after the layout is inflated and
 * before the fragment reads any of these fields; reset pairs with it when the fragment is torn
 * down.
 */
package com.cyririo.android.profile.view;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.cyririo.android.R;
import com.cyririo.android.views.LoadingInfoView;

/**
 * The type bound lets the injector write StatsFragment's package-private fields and call its click
 * methods directly, rather than through setters.
 */
public class StatsFragment$$ViewInjector<T extends StatsFragment> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView fails with an exception that quotes the description string when an id is
   * absent from the source. A layout missing any of these ids therefore stops injection at that
   * view, and fields set before it stay set. The description strings only feed those error
   * messages.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.content, "field 'content'");
    target.content = finder.castView(view, R.id.content, "field 'content'");
    // Only the field is bound here; the period card's calendar button gets its listener from the
    // fragment itself.
    view = finder.findRequiredView(source, R.id.monthStats, "field 'monthStatsView'");
    target.monthStatsView = finder.castView(view, R.id.monthStats, "field 'monthStatsView'");
    view = finder.findRequiredView(source, R.id.profileMonthlyEngagement, "field 'monthlyEngagement' and method 'onMonthlyEngagementClick'");
    target.monthlyEngagement = finder.castView(view, R.id.profileMonthlyEngagement, "field 'monthlyEngagement'");
    // doClick forwards to the target's handler. The debouncing base class drops repeated taps that
    // arrive in quick succession, so a fast double-tap opens the history screen once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v) {
          target.onMonthlyEngagementClick();
        }
      });
    view = finder.findRequiredView(source, R.id.profileMonthlyQuality, "field 'monthlyQuality' and method 'onMonthlyQualityClick'");
    target.monthlyQuality = finder.castView(view, R.id.profileMonthlyQuality, "field 'monthlyQuality'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v) {
          target.onMonthlyQualityClick();
        }
      });
    view = finder.findRequiredView(source, R.id.profileMonthlySpeed, "field 'monthlySpeed' and method 'onMonthlySpeedClick'");
    target.monthlySpeed = finder.castView(view, R.id.profileMonthlySpeed, "field 'monthlySpeed'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v) {
          target.onMonthlySpeedClick();
        }
      });
    view = finder.findRequiredView(source, R.id.profileMonthlyXp, "field 'monthlyXp' and method 'onMonthlyXpClick'");
    target.monthlyXp = finder.castView(view, R.id.profileMonthlyXp, "field 'monthlyXp'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v) {
          target.onMonthlyXpClick();
        }
      });
    view = finder.findRequiredView(source, R.id.profileCareerMissions, "field 'careerMissions' and method 'onCareerMissionsClick'");
    target.careerMissions = finder.castView(view, R.id.profileCareerMissions, "field 'careerMissions'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v) {
          target.onCareerMissionsClick();
        }
      });
    view = finder.findRequiredView(source, R.id.profileCareerLostFound, "field 'careerLostFound' and method 'onLostAndFoundClick'");
    target.careerLostFound = finder.castView(view, R.id.profileCareerLostFound, "field 'careerLostFound'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v) {
          target.onLostAndFoundClick();
        }
      });
    view = finder.findRequiredView(source, R.id.profileCareerMaintenance, "field 'careerMaintenance' and method 'onMaintenanceClick'");
    target.careerMaintenance = finder.castView(view, R.id.profileCareerMaintenance, "field 'careerMaintenance'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v) {
          target.onMaintenanceClick();
        }
      });
    view = finder.findRequiredView(source, R.id.profileCareerSecurity, "field 'careerSecurity' and method 'onSecurityClick'");
    target.careerSecurity = finder.castView(view, R.id.profileCareerSecurity, "field 'careerSecurity'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v) {
          target.onSecurityClick();
        }
      });
    // Unlike the other clickable views, this description names only the field, yet the click is
    // still wired below to onNextLevelEngagementClick.
    view = finder.findRequiredView(source, R.id.profileEngagementLevel, "field 'engagementLevel'");
    target.engagementLevel = finder.castView(view, R.id.profileEngagementLevel, "field 'engagementLevel'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v) {
          target.onNextLevelEngagementClick();
        }
      });
    view = finder.findRequiredView(source, R.id.profileXpLevel, "field 'xpLevel' and method 'onNextLevelXpClick'");
    target.xpLevel = finder.castView(view, R.id.profileXpLevel, "field 'xpLevel'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v) {
          target.onNextLevelXpClick();
        }
      });
    // These three views, like content and monthStats above, get no click listener here.
    view = finder.findRequiredView(source, R.id.nextLevelStats, "field 'nextLevelStatsView'");
    target.nextLevelStatsView = finder.castView(view, R.id.nextLevelStats, "field 'nextLevelStatsView'");
    view = finder.findRequiredView(source, R.id.careerStats, "field 'careerStatsView'");
    target.careerStatsView = finder.castView(view, R.id.careerStats, "field 'careerStatsView'");
    view = finder.findRequiredView(source, R.id.loadingInfoView, "field 'loadingInfoView'");
    target.loadingInfoView = finder.castView(view, R.id.loadingInfoView, "field 'loadingInfoView'");
    view = finder.findRequiredView(source, R.id.profileMonthlyAudits, "field 'monthlyAudits' and method 'onMonthlyAuditsClick'");
    target.monthlyAudits = finder.castView(view, R.id.profileMonthlyAudits, "field 'monthlyAudits'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View v) {
          target.onMonthlyAuditsClick();
        }
      });
    // The list repeats the lookups for the same eleven ids, so it holds the same views as the
    // single fields. They follow the order of the fragment's @InjectViews array: five monthly, two
    // next-level, four career. Each view is cast to ProfileStatsView, so every one must be of that
    // type or injection throws a ClassCastException.
    target.statsViews = ButterKnife.Finder.listOf(
        (ProfileStatsView) finder.findRequiredView(source, R.id.profileMonthlyEngagement, "field 'statsViews'"), 
        (ProfileStatsView) finder.findRequiredView(source, R.id.profileMonthlyQuality, "field 'statsViews'"), 
        (ProfileStatsView) finder.findRequiredView(source, R.id.profileMonthlySpeed, "field 'statsViews'"), 
        (ProfileStatsView) finder.findRequiredView(source, R.id.profileMonthlyXp, "field 'statsViews'"), 
        (ProfileStatsView) finder.findRequiredView(source, R.id.profileMonthlyAudits, "field 'statsViews'"), 
        (ProfileStatsView) finder.findRequiredView(source, R.id.profileEngagementLevel, "field 'statsViews'"), 
        (ProfileStatsView) finder.findRequiredView(source, R.id.profileXpLevel, "field 'statsViews'"), 
        (ProfileStatsView) finder.findRequiredView(source, R.id.profileCareerMissions, "field 'statsViews'"), 
        (ProfileStatsView) finder.findRequiredView(source, R.id.profileCareerLostFound, "field 'statsViews'"), 
        (ProfileStatsView) finder.findRequiredView(source, R.id.profileCareerMaintenance, "field 'statsViews'"), 
        (ProfileStatsView) finder.findRequiredView(source, R.id.profileCareerSecurity, "field 'statsViews'"));
  }

  /**
   * Nulls all seventeen fields that inject filled, statsViews included. Click listeners stay
   * attached to the views; only the fragment's references are dropped.
   */
  @Override public void reset(T target) {
    target.content = null;
    target.monthStatsView = null;
    target.monthlyEngagement = null;
    target.monthlyQuality = null;
    target.monthlySpeed = null;
    target.monthlyXp = null;
    target.careerMissions = null;
    target.careerLostFound = null;
    target.careerMaintenance = null;
    target.careerSecurity = null;
    target.engagementLevel = null;
    target.xpLevel = null;
    target.nextLevelStatsView = null;
    target.careerStatsView = null;
    target.loadingInfoView = null;
    target.monthlyAudits = null;
    target.statsViews = null;
  }
}
