/*
 * Shows a user's performance stats in three cards (the selected period, progress to the next
 * level, and career totals) and opens a history screen when a stat is tapped. A ProfileExperience
 * reaches the fragment through arguments, saved state or updateValues. updateView copies it into
 * the injected views and switches titles and visible stats by whether the current job has a
 * supervisor job. The period card's calendar button opens a month picker; its choices blank the
 * period stats and ask the host activity, which must implement IRefreshDateRange, to reload for
 * the new range. Loading callbacks record isLoading so the overlay can be replayed once views
 * exist.
 */
package com.cyririo.android.profile.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;
import butterknife.Optional;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.EndlessContactsAdapter;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.MissionConstants;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.UserJob;
import com.cyririo.android.login.model.Job;
import com.cyririo.android.network.CheckNetworkConnectivity;
import com.cyririo.android.profile.model.ProfileExperience;
import com.cyririo.android.profile.model.controller.StatType;
import com.cyririo.android.profile.model.controller.TabAdapter;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.LoadingInfoView;
import com.cyririo.android.views.controller.LoadingAnimationUtil;
import com.squareup.phrase.Phrase;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.YearMonth;

public class StatsFragment extends Fragment implements
        TabAdapter.UpdateableFragment, EndlessContactsAdapter.OnEmptyAdapterListener {

	private static final String TAG = StatsFragment.class.getName();

	/**
	 * Bundle key read by setValues; when the key is absent the fragment starts as not loading.
	 */
	public static final String EXTRA_IS_LOADING = "EXTRA_IS_LOADING";
	public static final String STATS_DATE_TYPE_DIALOG_TAG = "statsDateTypeDialog";
	/**
	 * Back-stack name for the picker transaction. dismissAllDialogs pops by this same name, so the
	 * value only has to match between those two places.
	 */
	public static final String MONTH_DIALOG = "test";

    @InjectView(R.id.content) ViewGroup content;

    @InjectView(R.id.nextLevelStats) ProfileCard nextLevelStatsView;
	@InjectView(R.id.careerStats) ProfileCard careerStatsView;
	@InjectView(R.id.monthStats) ProfileCard monthStatsView;

	/**
	 * These are the same eleven views as the single fields below, in this order; the injector
	 * builds the list from these ids.
	 */
	@InjectViews( {
			R.id.profileMonthlyEngagement, R.id.profileMonthlyQuality, R.id.profileMonthlySpeed,
			R.id.profileMonthlyXp, R.id.profileMonthlyAudits,
			R.id.profileEngagementLevel, R.id.profileXpLevel, 
			R.id.profileCareerMissions, R.id.profileCareerLostFound, R.id.profileCareerMaintenance, R.id.profileCareerSecurity
	}) List<ProfileStatsView> statsViews;
	@InjectView(R.id.profileMonthlyEngagement) ProfileStatsFractionView monthlyEngagement;
	@InjectView(R.id.profileMonthlyQuality) ProfileStatsFractionView monthlyQuality;
	@InjectView(R.id.profileMonthlySpeed) ProfileStatsFractionView monthlySpeed;
	@InjectView(R.id.profileMonthlyXp) ProfileStatsIntView monthlyXp;
	@InjectView(R.id.profileMonthlyAudits) ProfileStatsIntView monthlyAudits;
	@InjectView(R.id.profileCareerMissions) ProfileStatsIntView careerMissions;
	@InjectView(R.id.profileCareerLostFound) ProfileStatsIntView careerLostFound;
	@InjectView(R.id.profileCareerMaintenance) ProfileStatsIntView careerMaintenance;
	@InjectView(R.id.profileCareerSecurity) ProfileStatsIntView careerSecurity;

	@InjectView(R.id.profileEngagementLevel) ProfileStatsFractionNextLevelIconView engagementLevel;
	@InjectView(R.id.profileXpLevel) ProfileStatsIntNextLevelView xpLevel;

	@InjectView(R.id.loadingInfoView) LoadingInfoView loadingInfoView;
    /**
     * Created in onCreateView from loadingInfoView and content, so it is null until the view
     * exists. Every use is either guarded by getView() or runs from updateView.
     */
    private LoadingAnimationUtil loadingAnimationUtil;

    private ProfileExperience experience;
	/**
	 * Last loading state reported. It is kept even while there is no view, so onCreateView and
	 * updateView can replay it.
	 */
	private boolean isLoading = false;
    /**
     * Period chosen in the picker. It is passed back to the picker as the preselection and to the
     * history screen as an extra.
     */
    private YearMonth selectedMonth;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments win over saved state: when both exist, the saved experience is ignored. Saved
		// state never holds EXTRA_IS_LOADING, so restoring from it resets isLoading to false. No
		// view exists yet, so updateValues only stores the experience.
		super.onCreate(savedInstanceState);
		if(getArguments() != null)
			setValues(getArguments());
		else if(savedInstanceState != null)
			setValues(savedInstanceState);
        // Not saved, so it restarts at the current month even after restoration.
        selectedMonth = YearMonth.now();

    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the experience is saved; onCreate reads it back through setValues when the fragment
		// has no arguments.
		outState.putParcelable(ProfileExperience.EXTRA_EXPERIENCE, experience);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.experience_new, container, false);
		// Must run before any injected field below is touched.
		ButterKnife.inject(this, v);

        monthStatsView.setModifierDrawable(getResources().getDrawable(R.drawable.profile_stats_calendar));
        monthStatsView.setModifierListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTypeDialog();
            }
        });

        DateTime now = new DateTime();
        // The month array is indexed from zero while Joda months run from 1 to 12, so month 3
        // reads index 2. The array must hold twelve entries.
        String month = getResources().getStringArray(R.array.months)[now.getMonthOfYear() - 1];

        monthStatsView.setTitle((month + " " + now.getYear()).toUpperCase());
        // Card titles come from the layout and are upper-cased in place.
        nextLevelStatsView.setTitle(nextLevelStatsView.getTitle().toUpperCase());
        careerStatsView.setTitle(careerStatsView.getTitle().toUpperCase());

        engagementLevel.setSuffixString(null, null);

        loadingAnimationUtil = new LoadingAnimationUtil(loadingInfoView, content);
        // The overlay is configured before replaying a loading state that arrived while there was
        // no view.
        loadingAnimationUtil.setDefaultAnimator();
        if(isLoading)
            loadingAnimationUtil.startLoading();
		return v;
	}

    /**
     * Opens the period picker. When the device is offline, only a toast is shown and no dialog
     * opens.
     */
    private void showDateTypeDialog() {
        if (!CheckNetworkConnectivity.checkNow(getActivity())) {
            Toast.makeText(getActivity(), R.string.not_available_offline, Toast.LENGTH_SHORT).show();
            return;
        }

        StatsMonthPickerDialogFragment dialog = new StatsMonthPickerDialogFragment();
        if (selectedMonth != null) {
            // Joda's YearMonth.toString gives the ISO year-month form, which the picker receives
            // as its current selection.
            dialog.setArguments(new BundleBuilder().putString(StatsMonthPickerDialogFragment.EXTRA_SELECTED_MONTH, selectedMonth.toString()).build());
        }

        // Each choice blanks the period stats first, so old numbers are not shown while the host
        // reloads, then asks the host to refresh. The cast throws if the host activity does not
        // implement IRefreshDateRange.
        dialog.setOnDateSelectedListener(new StatsDateTypePickerDialogFragment.OnDateSelectedListener() {
            @Override
            public void onMonth(YearMonth month) {
                // Of the three choices, only this one pops the picker's back-stack entry here.
                dismissAllDialogs();
                clearFilteredValues();

                selectedMonth = month;
                Toast.makeText(getActivity(), month.toString(), Toast.LENGTH_SHORT).show();
                // The range spans the whole month. For February of a leap year, start is day 1 at
                // 00:00 and end is day 29 at 23:59:59. The end keeps the current clock's
                // milliseconds, since only hour, minute and second are set.
                DateTime start = new DateTime().withYear(month.getYear())
                        .withMonthOfYear(month.getMonthOfYear())
                        .dayOfMonth()
                        .withMinimumValue()
                        .withTimeAtStartOfDay();
                DateTime end = new DateTime().withYear(month.getYear())
                        .withMonthOfYear(month.getMonthOfYear())
                        .dayOfMonth()
                        .withMaximumValue()
                        .withHourOfDay(23)
                        .withMinuteOfHour(59)
                        .withSecondOfMinute(59);
                ((StatsMonthPickerDialogFragment.IRefreshDateRange) getActivity()).refreshDateRange(start, end);

                String monthName = getResources().getStringArray(R.array.months)[month.getMonthOfYear() - 1];
                monthStatsView.setTitle((monthName + " " + month.getYear()).toUpperCase());
            }

            @Override
            public void onSelectMonth() {

            }

            @Override
            public void onCareer() {
                // Career uses the refresh without arguments, so the host picks the full range;
                // selectedMonth keeps its previous value.
                clearFilteredValues();
                ((StatsMonthPickerDialogFragment.IRefreshDateRange) getActivity()).refreshDateRange();
                monthStatsView.setTitle(getResources().getString(R.string.career).toUpperCase());
            }

            @Override
            public void onLast90Days() {
                clearFilteredValues();

                // Start is midnight 90 days ago and end is the last second of today, so the range
                // covers 91 calendar days counting today.
                DateTime start = new DateTime().minusDays(90).withTimeAtStartOfDay();
                DateTime end = new DateTime()
                        .withHourOfDay(23)
                        .withMinuteOfHour(59)
                        .withSecondOfMinute(59);
                ((StatsMonthPickerDialogFragment.IRefreshDateRange) getActivity()).refreshDateRange(start, end);
                // The last_x_days pattern gets day_count 90, matching the range computed above.
                monthStatsView.setTitle(
                        Phrase.from(getResources().getString(R.string.last_x_days)).put("day_count", 90).format().toString().toUpperCase()
                );
            }
        });

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Naming the back-stack entry lets dismissAllDialogs pop it by name; show with a
        // transaction adds the dialog and commits.
        transaction.addToBackStack(MONTH_DIALOG);
        dialog.show(transaction, STATS_DATE_TYPE_DIALOG_TAG);
    }

    /**
     * Only the five period-filtered stats are blanked; career and level values stay, since a
     * period change does not alter them.
     */
    private void clearFilteredValues() {

        monthlyEngagement.setValue(Double.NaN);
        monthlyQuality.setValue(Double.NaN);
        monthlySpeed.setValue(Double.NaN);
        monthlyXp.setValue(Double.NaN);
        monthlyAudits.setValue(Double.NaN);
    }

    private void dismissAllDialogs() {
        FragmentManager fragmentManager = getFragmentManager();
        // POP_BACK_STACK_INCLUSIVE removes the MONTH_DIALOG entry itself along with any entries
        // above it, which closes the picker.
        fragmentManager.popBackStack(MONTH_DIALOG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Renders whatever experience was set before the view existed, or NaN values when there is
		// none.
		updateView();
	}

    /**
	 * Updates the values & triggers UI refresh
	 */
	public void updateValues(ProfileExperience e) {
		experience = e;
		// Without a view only the field is stored; onViewCreated renders it later.
		if(getView() != null)
			updateView();
	}
	
	/**
	 * Trigger the UI refresh
	 */


    public void updateView() {

        // updateView must run only after injection, because it uses the view fields and
        // loadingAnimationUtil without null checks. The current job is looked up from the stored
        // job id; when it is null, the engagement layout is used.
        UserJob currentJob = GlobalUserService.getInstance().getJobById(PreferencesHelper.getCurrentJobId(CyriRioApplication.getInstance().getApplicationContext()));
        // Set before the experience check, so this title is applied even when there is no data.
        careerMissions.setTitle(getString(R.string.cabin_lead_missions_text).toUpperCase());
		if(experience != null) {
			// A job without a supervisor job gets the rating layout. Speed and the three item
			// counters are hidden, the audits stat is shown, and the career missions card shows
			// the career mission count under the audits title. startHistoryActivity repeats this
			// check so the history titles match the card.
			if(currentJob != null && currentJob.getJob().getSupervisorJob() == null) {
				monthlyEngagement.setTitle(getString(R.string.profile_stats_rating_title));
				monthlyEngagement.setDescription(getString(R.string.profile_stats_rating_description));
                engagementLevel.setTitle(getString(R.string.profile_stats_rating_title));
				monthlySpeed.setVisibility(View.GONE);
                careerMissions.setTitle(getString(R.string.profile_stats_audits_title));
                careerMissions.setDescription(getString(R.string.profile_stats_audits_description));
                careerMissions.setValue(experience.getMissionsCountInCareer());
				careerLostFound.setVisibility(View.GONE);
				careerMaintenance.setVisibility(View.GONE);
				careerSecurity.setVisibility(View.GONE);
				monthlyAudits.setVisibility(View.VISIBLE);
				monthlyAudits.setValue(experience.getMissionsCountInSelectedPeriod());

            } else {
				// This branch restores every visibility the other branch changed, so a job switch
				// between calls leaves no view hidden or shown by mistake.
				monthlyEngagement.setTitle(getString(R.string.engagement).toUpperCase());
                monthlyEngagement.setDescription(getString(R.string.engagement_description));
                engagementLevel.setTitle(getString(R.string.engagement));
                monthlySpeed.setVisibility(View.VISIBLE);
                careerMissions.setTitle(getString(R.string.cabin_lead_missions_text).toUpperCase());
                careerMissions.setDescription(getString(R.string.experience_career_missions_text));
                careerMissions.setValue(experience.getMissions());
                careerLostFound.setVisibility(View.VISIBLE);
				careerMaintenance.setVisibility(View.VISIBLE);
                careerSecurity.setVisibility(View.VISIBLE);
				monthlyAudits.setVisibility(View.GONE);

            }
			
			// These values are set in both layouts, hidden views included; monthlyAudits and
			// careerMissions were already set inside the branches.
			monthlyEngagement.setValue(experience.getEngagementScore());
			monthlyQuality.setValue(experience.getQualityScore());
			monthlySpeed.setValue(experience.getSpeedScore());
			monthlyXp.setValue(experience.getEngagementXp());

            careerLostFound.setValue(experience.getLostAndFoundItems());
            careerMaintenance.setValue(experience.getMaintenanceItems());
            careerSecurity.setValue(experience.getSecurityItems());
            // Icon padding is 1.3 times the dimension, truncated: a 10 px offset gives 13 px.
            int padding = (int) (getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_padding) * 1.3);
            careerLostFound.setIconPadding(padding);
            careerMaintenance.setIconPadding(padding);
            careerSecurity.setIconPadding(padding);

            engagementLevel.setValue(experience.getOverallPerformanceRating());
            engagementLevel.setThresholdValue(experience.getNextLevelEntryRating());
            xpLevel.setThresholdValue(experience.getNextLevelXP());
            xpLevel.setValue(experience.getCareerXP());
            
		} else {
			// Without an experience, every stat is set to NaN, hidden ones included.
			monthlyEngagement.setValue(Double.NaN);
			monthlyQuality.setValue(Double.NaN);
			monthlySpeed.setValue(Double.NaN);
            monthlyXp.setValue(Double.NaN);
            monthlyAudits.setValue(Double.NaN);
            careerMissions.setValue(Double.NaN);
			careerLostFound.setValue(Double.NaN);
            careerMaintenance.setValue(Double.NaN);
            careerSecurity.setValue(Double.NaN);
            engagementLevel.setValue(Double.NaN);
            engagementLevel.setThresholdValue(Double.NaN);
            xpLevel.setThresholdValue(Double.NaN);
			xpLevel.setValue(Double.NaN);
		}
        // Any state other than loading ends in onNotEmpty. A call made after onEmpty or onError
        // therefore replaces that state with the not-empty one.
        if(isLoading)
            loadingAnimationUtil.startLoading();
        else
            loadingAnimationUtil.onNotEmpty();
	}

	@Override
	public void setValues(Bundle b) {
		// A missing key means not loading. A missing experience becomes null and leads to the NaN
		// display.
		isLoading = b.getBoolean(EXTRA_IS_LOADING, false);
		updateValues((ProfileExperience) b.getParcelable(ProfileExperience.EXTRA_EXPERIENCE));
	}

	private ButterKnife.Setter<View, Boolean> butterknifeEnabled = new ButterKnife.Setter<View, Boolean>() {
	    @Override public void set(View view, Boolean value, int index) {
	      view.setEnabled(value);
	    }
	  };
	
	private void startHistoryActivity(StatType type) {
		Intent i = new Intent(getActivity(), StatHistoryActivity.class);
		i.putExtra(StatHistoryActivity.EXTRA_STAT_TYPE, type.getValue());
        // Defaults are written first. A later putExtra with the same key replaces them; the
        // next-level, career and audits cases use this to change the range or stat type.
        i.putExtra(StatHistoryActivity.EXTRA_DATE_RANGE, StatsDateTypePickerDialogFragment.DateType.Month.ordinal());
        // Joda's YearMonth is Serializable, so it travels as a Serializable extra.
        i.putExtra(StatHistoryActivity.EXTRA_YEAR_MONTH, selectedMonth);

        // Without an experience there are no user and job ids, so the tap only logs and no
        // activity starts.
        if (experience == null) {
            CyririoErrorHelper.logMessage("Experience object is null ");
            return;
        }

		UserJob currentJob = GlobalUserService.getInstance().getJobById(PreferencesHelper.getCurrentJobId(CyriRioApplication.getInstance().getApplicationContext()));
        i.putExtra(UserContact.EXTRA_ID, experience.getUserId());
        i.putExtra(Job.EXTRA_ID, experience.getJobId());

		// A stat type not listed falls to default and opens the history with only the defaults and
		// ids.
		switch(type) {
		case Engagement: {
			if(currentJob != null && currentJob.getJob().getSupervisorJob() == null) {
				i.putExtra(StatHistoryActivity.EXTRA_STAT_NAME, getString(R.string.profile_stats_rating_title));
				i.putExtra(StatHistoryActivity.EXTRA_STAT_DESCRIPTION, getString(R.string.profile_stats_rating_description));					
			} else {
				i.putExtra(StatHistoryActivity.EXTRA_STAT_NAME, getString(R.string.engagement));
				i.putExtra(StatHistoryActivity.EXTRA_STAT_DESCRIPTION, getString(R.string.engagement_description));
			}
			// The value currently on the card is sent, so a card blanked by a period change sends
			// NaN.
			i.putExtra(StatHistoryActivity.EXTRA_STAT_VALUE, monthlyEngagement.getValue());
			break;
		} case Speed: {
			i.putExtra(StatHistoryActivity.EXTRA_STAT_NAME, getString(R.string.speed));
			i.putExtra(StatHistoryActivity.EXTRA_STAT_DESCRIPTION, getString(R.string.speed_description));
			i.putExtra(StatHistoryActivity.EXTRA_STAT_VALUE, monthlySpeed.getValue());
			break;
		} case Quality: {
			i.putExtra(StatHistoryActivity.EXTRA_STAT_NAME, getString(R.string.quality));
			i.putExtra(StatHistoryActivity.EXTRA_STAT_DESCRIPTION, getString(R.string.quality_description));
			i.putExtra(StatHistoryActivity.EXTRA_STAT_VALUE, monthlyQuality.getValue());
			break;
		} case Xp: {
			i.putExtra(StatHistoryActivity.EXTRA_STAT_NAME, getString(R.string.leaderboard_xp));
			i.putExtra(StatHistoryActivity.EXTRA_STAT_DESCRIPTION, getString(R.string.xp_description));
			i.putExtra(StatHistoryActivity.EXTRA_STAT_VALUE, monthlyXp.getValue());
			break;
		} case NextLevelEngagement: {
            if (currentJob != null && currentJob.getJob().getSupervisorJob() == null) {
                i.putExtra(StatHistoryActivity.EXTRA_STAT_NAME, getString(R.string.profile_stats_rating_title));
                i.putExtra(StatHistoryActivity.EXTRA_STAT_DESCRIPTION, getString(R.string.profile_stats_rating_description));
            } else {
                i.putExtra(StatHistoryActivity.EXTRA_STAT_NAME, getString(R.string.engagement));
                i.putExtra(StatHistoryActivity.EXTRA_STAT_DESCRIPTION, getString(R.string.engagement_description));
            }
            i.putExtra(StatHistoryActivity.EXTRA_STAT_VALUE, engagementLevel.getValue());
			// Overrides the Month default set above.
			i.putExtra(StatHistoryActivity.EXTRA_DATE_RANGE, StatsDateTypePickerDialogFragment.DateType.Last90Days.ordinal()); // Force 90 day historical view
			break;
		} case NextLevelXp: {  
			i.putExtra(StatHistoryActivity.EXTRA_STAT_NAME, getString(R.string.leaderboard_xp));
			i.putExtra(StatHistoryActivity.EXTRA_STAT_DESCRIPTION, getString(R.string.xp_description));
			i.putExtra(StatHistoryActivity.EXTRA_STAT_VALUE, xpLevel.getValue());
			i.putExtra(StatHistoryActivity.EXTRA_DATE_RANGE, StatsDateTypePickerDialogFragment.DateType.Last90Days.ordinal()); // Force 90 day historical view
			break;
        } case CareerMissions: {
            // The stat type is replaced in both branches, so the CareerMissions value written at
            // the top is never sent for this case.
            if(currentJob != null && currentJob.getJob().getSupervisorJob() == null) {
                i.putExtra(StatHistoryActivity.EXTRA_STAT_NAME, getString(R.string.profile_stats_audits_title));
                i.putExtra(StatHistoryActivity.EXTRA_STAT_DESCRIPTION, getString(R.string.profile_stats_audits_description));
                i.putExtra(StatHistoryActivity.EXTRA_STAT_TYPE, StatType.AuditsPerformed.getValue());
            } else {
                i.putExtra(StatHistoryActivity.EXTRA_STAT_NAME, getString(R.string.cabin_lead_missions_text));
                i.putExtra(StatHistoryActivity.EXTRA_STAT_DESCRIPTION, getString(R.string.experience_career_missions_text));
                i.putExtra(StatHistoryActivity.EXTRA_STAT_TYPE, StatType.Xp.getValue());
            }
            i.putExtra(StatHistoryActivity.EXTRA_STAT_VALUE, careerMissions.getValue());
            // This case alone fixes the career range and sets EXTRA_DISABLE_FILTER to true.
            i.putExtra(StatHistoryActivity.EXTRA_DATE_RANGE, StatsDateTypePickerDialogFragment.DateType.Career.ordinal());
            i.putExtra(StatHistoryActivity.EXTRA_DISABLE_FILTER, true);
            break;
        } case AuditsPerformed: {
            i.putExtra(StatHistoryActivity.EXTRA_STAT_TYPE, StatType.AuditsPerformed.getValue());
            i.putExtra(StatHistoryActivity.EXTRA_STAT_NAME, getString(R.string.profile_stats_audits_title));
            i.putExtra(StatHistoryActivity.EXTRA_STAT_DESCRIPTION, getString(R.string.profile_audits_performed));
            i.putExtra(StatHistoryActivity.EXTRA_STAT_VALUE, monthlyAudits.getValue());
            i.putExtra(StatHistoryActivity.EXTRA_DATE_RANGE, StatsDateTypePickerDialogFragment.DateType.Month.ordinal()); // Force month
            break;
        } default:
			break;
		};
		startActivity(i);
	}
	
	/**
	 * Each handler is reached through the injector's debounced listener. The three item counters
	 * go to startOtherItemsHistoryActivity instead of startHistoryActivity.
	 */
	@OnClick(R.id.profileMonthlyEngagement) public void onMonthlyEngagementClick() {
		startHistoryActivity(StatType.Engagement);
	}
	@OnClick(R.id.profileMonthlyQuality) public void onMonthlyQualityClick() {
		startHistoryActivity(StatType.Quality);
	}
	@OnClick(R.id.profileMonthlySpeed) public void onMonthlySpeedClick() {
		startHistoryActivity(StatType.Speed);
	}
	@OnClick(R.id.profileMonthlyXp) public void onMonthlyXpClick() {
		startHistoryActivity(StatType.Xp);
	}
    @OnClick(R.id.profileCareerLostFound) public void onLostAndFoundClick() {
        startOtherItemsHistoryActivity(MissionConstants.LOST_AND_FOUND_CATEGORY_ID);
    }
    @OnClick(R.id.profileCareerMaintenance) public void onMaintenanceClick() {
        startOtherItemsHistoryActivity(MissionConstants.MAINTENANCE_CATEGORY_ID);
    }
    @OnClick(R.id.profileCareerSecurity) public void onSecurityClick() {
        startOtherItemsHistoryActivity(MissionConstants.SECURITY_CATEGORY_ID);
    }
	@OnClick(R.id.profileEngagementLevel) @Optional public void onNextLevelEngagementClick() {
		startHistoryActivity(StatType.NextLevelEngagement);
	}
	@OnClick(R.id.profileXpLevel) public void onNextLevelXpClick() {
		startHistoryActivity(StatType.NextLevelXp);
	}
    @OnClick(R.id.profileCareerMissions) public void onCareerMissionsClick() {
        startHistoryActivity(StatType.CareerMissions);
    }
    @OnClick(R.id.profileMonthlyAudits) public void onMonthlyAuditsClick() {
        startHistoryActivity(StatType.AuditsPerformed);
    }

    /**
     * Counterpart of startHistoryActivity for the item counters, always with the career range and
     * without a selected month.
     */
    private void startOtherItemsHistoryActivity(int categoryId) {
        Intent intent = new Intent(getActivity(), StatHistoryActivity.class);
        intent.putExtra(StatHistoryActivity.EXTRA_CATEGORY_ID, categoryId);
        intent.putExtra(StatHistoryActivity.EXTRA_DATE_RANGE, StatsDateTypePickerDialogFragment.DateType.Career.ordinal());

        // As in startHistoryActivity, a missing experience only logs, and no activity starts.
        if (experience == null) {
            CyririoErrorHelper.logMessage("Experience object is null ");
            return;
        }

        intent.putExtra(UserContact.EXTRA_ID, experience.getUserId());
        intent.putExtra(Job.EXTRA_ID, experience.getJobId());

        // An id matching none of the three categories still opens the history, carrying only the
        // category, range and ids.
        if (categoryId == MissionConstants.LOST_AND_FOUND_CATEGORY_ID) {
            intent.putExtra(StatHistoryActivity.EXTRA_STAT_TYPE, StatType.LostFound.getValue());
            intent.putExtra(StatHistoryActivity.EXTRA_STAT_NAME, getString(R.string.mission_other_lost_and_found_label_uppercase));
            intent.putExtra(StatHistoryActivity.EXTRA_STAT_DESCRIPTION, getString(R.string.items_found_description));
            intent.putExtra(StatHistoryActivity.EXTRA_CATEGORY_ID, categoryId);
            intent.putExtra(StatHistoryActivity.EXTRA_STAT_VALUE, careerLostFound.getValue());
        } else if (categoryId == MissionConstants.MAINTENANCE_CATEGORY_ID) {
            intent.putExtra(StatHistoryActivity.EXTRA_STAT_TYPE, StatType.Maintenance.getValue());
            intent.putExtra(StatHistoryActivity.EXTRA_STAT_NAME, getString(R.string.mission_other_maintenance_label_uppercase));
            intent.putExtra(StatHistoryActivity.EXTRA_STAT_DESCRIPTION, getString(R.string.items_found_description));
            intent.putExtra(StatHistoryActivity.EXTRA_CATEGORY_ID, categoryId);
            intent.putExtra(StatHistoryActivity.EXTRA_STAT_VALUE, careerMaintenance.getValue());
        } else if (categoryId == MissionConstants.SECURITY_CATEGORY_ID) {
            intent.putExtra(StatHistoryActivity.EXTRA_STAT_TYPE, StatType.Security.getValue());
            intent.putExtra(StatHistoryActivity.EXTRA_STAT_NAME, getString(R.string.mission_other_security_label_uppercase));
            intent.putExtra(StatHistoryActivity.EXTRA_STAT_DESCRIPTION, getString(R.string.items_found_description));
            // This branch does not re-put the category id; the value already put at the top is the
            // same one.
            intent.putExtra(StatHistoryActivity.EXTRA_STAT_VALUE, careerSecurity.getValue());
        }
        startActivity(intent);
    }



    @Override
    public void onStartLoading() {
        // Each loading callback records the state first, so a callback that arrives without a view
        // is replayed later by onCreateView or updateView. onEmpty and onError are replayed only
        // as not loading, through onNotEmpty.
        isLoading = true;
        if(getView() != null)
            loadingAnimationUtil.startLoading();
    }

    @Override
    public void onEmpty() {
        isLoading = false;
        if(getView() != null)
            loadingAnimationUtil.onEmpty();
    }

    @Override
    public void onNotEmpty() {
        isLoading = false;
        if(getView() != null)
            loadingAnimationUtil.onNotEmpty();
    }

    @Override
    public void onError(String errorMessage) {
        isLoading = false;
        if (getView() != null)
            loadingAnimationUtil.onError(errorMessage);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        isLoading = false;
        if(getView() != null)
            loadingAnimationUtil.onError(errorCode, errorMessage);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Drops the fragment's view references through the injector's reset; the views themselves
        // keep their listeners.
        ButterKnife.reset(this);
    }

}
