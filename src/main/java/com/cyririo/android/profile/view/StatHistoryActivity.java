/*
 * Screen listing the history behind one profile stat. onCreate reads its settings from saved state
 * or intent extras, picks an endless adapter and header options by stat type, sets the adapter's
 * date window from the period type, and starts the loading animation. The header fragment and the
 * month picker's refresh interface call back to change the threshold or date range, and each
 * change clears the adapter and restarts appending. The adapter reports filtered rates back, which
 * update the header value. Tapping a row opens an item dialog, an audit report or a scorecard,
 * depending on the stat type and job.
 */
package com.cyririo.android.profile.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.auditor.AuditReportActivity;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.login.model.Job;
import com.cyririo.android.login.model.UserJob;
import com.cyririo.android.missions.model.NewScorecard;
import com.cyririo.android.missions.model.Scorecard;
import com.cyririo.android.profile.model.IProfileStat;
import com.cyririo.android.profile.model.MissionOtherHistoryItem;
import com.cyririo.android.profile.model.controller.BaseStatHistoryEndlessAdapter;
import com.cyririo.android.profile.model.controller.ItemHistoryEndlessAdapter;
import com.cyririo.android.profile.model.controller.StatHistoryEndlessAdapter;
import com.cyririo.android.profile.model.controller.StatType;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.LoadingInfoView;
import com.cyririo.android.views.controller.LoadingAnimationUtil;
import com.cyririo.android.contacts.model.UserContact;
import com.squareup.phrase.Phrase;

import org.joda.time.DateTime;
import org.joda.time.YearMonth;

public class StatHistoryActivity extends NotificationActionBarActivity
        implements StatsMonthPickerDialogFragment.IRefreshDateRange,
        BaseStatHistoryEndlessAdapter.OnDataFilteredListener,
        StatHistoryHeader.OnThresholdChangedListener {

    // Intent extras
    public static final String EXTRA_STAT_TYPE = StatHistoryActivity.class.getName() + "extraStatType";
    public static final String EXTRA_STAT_NAME = StatHistoryActivity.class.getName() + "extraStatName";
    public static final String EXTRA_STAT_DESCRIPTION = StatHistoryActivity.class.getName() + "extraStatDescription";
    public static final String EXTRA_CATEGORY_ID = StatHistoryActivity.class.getName() + "extraCategoryId";
    public static final String EXTRA_STAT_VALUE = StatHistoryActivity.class.getName() + "extraValue";
    public static final String EXTRA_DISABLE_FILTER = StatHistoryActivity.class.getName() + "extraDisableFilter";
    /**
     * These two keys are bare strings without the class-name prefix used above;
     * onSaveInstanceState writes them and setValues reads them back.
     */
    public static final String EXTRA_YEAR_MONTH = "yearMonth";
    public static final String EXTRA_DATE_RANGE = "dateRange";

    /**
     * Either a StatHistoryEndlessAdapter or an ItemHistoryEndlessAdapter, chosen in onCreate from
     * metric; later casts depend on which one it is.
     */
    private BaseStatHistoryEndlessAdapter adapter;

    private StatHistoryHeader headerFragment;

    @InjectView(R.id.action_bar_title)
    TextView headerTitle;
    @InjectView(R.id.listView)
    ListView listView;
    @InjectView(R.id.loadingInfoView)
    LoadingInfoView loadingInfoView;

    /**
     * Values read from the intent extras or the saved state
     */
    private StatType metric;
    private String statName;
    private String statDescription;
    private StatsDateTypePickerDialogFragment.DateType periodType;
    /**
     * Stat value handed to the header at creation; onDataFiltered later replaces what the header
     * shows, not this field.
     */
    private double initialValue;
    private YearMonth yearMonth;
    /**
     * Job and user whose history is listed; jobId also decides in listItemClicked whether a
     * scorecard opens.
     */
    private int jobId;
    private int userId;

    /**
     * Display text of the selected period
     */
    private String period;
    private LoadingAnimationUtil animationUtil;
    private int categoryId;
    /**
     * When true, filtered rates from the adapter no longer update the header; the flag is also
     * passed to the header.
     */
    private boolean disableFilter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_stats_history);
        ButterKnife.inject(this);
        initCustomActionBar();

        handleNavigationListener();

        headerTitle.setText(R.string.profile_header_title);

        // Saved state and intent extras use the same keys, so one setValues reads either. It must
        // run before the switches below, which depend on metric and periodType.
        if (savedInstanceState != null) {
            //restore saved state
            setValues(savedInstanceState);
        } else {
            //get data passed in the intent
            setValues(getIntent().getExtras());
        }

        // initialize adapter
        boolean showThreshold = true;
        boolean showFilter = true;
        // The stat type decides the adapter and the header controls. The four percent-sign stats
        // get both a filter and a threshold, and XP gets neither but gets an XP suffix. Audits
        // performed get only the filter. The three item categories get an item adapter scoped to
        // categoryId, with no filter and no threshold.
        switch (metric) {
            case Engagement:
            case NextLevelEngagement:
            case Quality:
            case Speed:
                adapter = new StatHistoryEndlessAdapter(getApplicationContext());
                adapter.setDisplayPercentSign(true);
                showFilter = true;
                showThreshold = true;
                break;
            case Xp:
            case NextLevelXp:
                adapter = new StatHistoryEndlessAdapter(getApplicationContext());
                adapter.setDisplayPercentSign(false);
                ((StatHistoryEndlessAdapter) adapter).setSuffix("XP");
                showFilter = false;
                showThreshold = false;
                break;
            case AuditsPerformed:
                adapter = new StatHistoryEndlessAdapter(getApplicationContext());
                adapter.setDisplayPercentSign(true);
                showFilter = true;
                showThreshold = false;
                break;
            case LostFound:
            case Maintenance:
            case Security:
                adapter = new ItemHistoryEndlessAdapter(getApplicationContext());
                adapter.setDisplayPercentSign(false);
                ((ItemHistoryEndlessAdapter) adapter).setCategoryId(categoryId);
                showFilter = false;
                showThreshold = false;
                break;
        }
        adapter.setStatType(metric);
        adapter.setUserId(userId);
        adapter.setJobId(jobId);

        // The header is built from the values read by setValues and the flags chosen above, and it
        // replaces whatever the container holds.
        headerFragment = new StatHistoryHeader();
        headerFragment.setArguments(StatHistoryHeader.createArguments(statName, statDescription, initialValue,
                period, showThreshold, showFilter, disableFilter));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, headerFragment)
                .commit();

        // set date range
        switch (periodType) {
            // A month runs from day 1 at 00:00 to its last day at 23:59:59; for a 30-day month the
            // end falls on day 30. The current time supplies the remaining fields before they are
            // overwritten.
            case Month:
                adapter.setStart(new DateTime()
                        .withYear(yearMonth.getYear())
                        .withMonthOfYear(yearMonth.getMonthOfYear())
                        .withDayOfMonth(1)
                        .withTimeAtStartOfDay());
                adapter.setEnd(new DateTime()
                        .withYear(yearMonth.getYear())
                        .withMonthOfYear(yearMonth.getMonthOfYear())
                        .dayOfMonth().withMaximumValue()
                        .withHourOfDay(23)
                        .withMinuteOfHour(59)
                        .withSecondOfMinute(59));
                break;
            // Last 90 days starts at midnight 90 days before today and ends at 23:59:59 today, so
            // today is fully included.
            case Last90Days:
                adapter.setStart(new DateTime().minusDays(90)
                        .withTimeAtStartOfDay());
                adapter.setEnd(new DateTime()
                        .withHourOfDay(23)
                        .withMinuteOfHour(59)
                        .withSecondOfMinute(59));
                break;
            case Career:
                //so no date filtering when endless adapter gets new data
                adapter.setStart(null);
                adapter.setEnd(null);
                break;
        }

        // Registering here routes the adapter's filtered rates to onDataFiltered.
        adapter.setOnDataFilteredListener(this);
        listView.setAdapter(adapter);

        // init state - loading
        animationUtil = new LoadingAnimationUtil(loadingInfoView, listView);
        adapter.setEmptyAdapterListener(animationUtil);
        animationUtil.setDefaultAnimator();
        animationUtil.startLoading();
    }

    /**
     * Makes the toolbar's navigation icon act like the back button.
     */
    private void handleNavigationListener() {
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Mirrors setValues key for key, so the two must change together. The period type is
        // stored by its ordinal, so reordering the DateType constants would restore a different
        // period. The period text is not saved; it is rebuilt on restore.
        outState.putInt(EXTRA_STAT_TYPE, metric.getValue());
        outState.putString(EXTRA_STAT_NAME, statName);
        outState.putString(EXTRA_STAT_DESCRIPTION, statDescription);
        outState.putSerializable(EXTRA_YEAR_MONTH, yearMonth);
        outState.putInt(EXTRA_DATE_RANGE, periodType.ordinal());
        outState.putInt(UserContact.EXTRA_ID, userId);
        outState.putInt(Job.EXTRA_ID, jobId);
        outState.putDouble(EXTRA_STAT_VALUE, initialValue);
        outState.putInt(EXTRA_CATEGORY_ID, categoryId);
        outState.putBoolean(EXTRA_DISABLE_FILTER, disableFilter);
        super.onSaveInstanceState(outState);
    }

    /**
     * Missing ints default to 0, so absent extras give the StatType for value 0 and the first
     * DateType. Month and the fallback case set yearMonth, with the current month as the default.
     * Every case sets the display text in period.
     */
    private void setValues(Bundle extras) {
        userId = extras.getInt(UserContact.EXTRA_ID);
        jobId = extras.getInt(Job.EXTRA_ID);

        metric = StatType.fromValue(extras.getInt(EXTRA_STAT_TYPE, 0));
        statName = extras.getString(EXTRA_STAT_NAME);
        statDescription = extras.getString(EXTRA_STAT_DESCRIPTION);
        periodType = StatsDateTypePickerDialogFragment.DateType.values()[extras.getInt(EXTRA_DATE_RANGE, 0)];
        initialValue = extras.getDouble(EXTRA_STAT_VALUE);
        categoryId = extras.getInt(EXTRA_CATEGORY_ID);
        disableFilter = extras.getBoolean(EXTRA_DISABLE_FILTER);

        switch (periodType) {
            case Month:
                yearMonth = (YearMonth) extras.getSerializable(EXTRA_YEAR_MONTH);
                if (yearMonth == null) {
                    yearMonth = YearMonth.now();
                }
                // The months array is zero-based, so month 3 reads index 2, and the name is joined
                // to the year with a space.
                period = getResources().getStringArray(R.array.months)[yearMonth.getMonthOfYear() - 1] + " " + yearMonth.getYear();
                break;
            case Last90Days:
                // The day count is inserted into the last_x_days string as text; it matches the 90
                // days used for the range in onCreate.
                period = Phrase.from(getResources().getString(R.string.last_x_days))
                                .put("day_count", String.valueOf(90))
                                .format()
                                .toString();
                break;
            case Career:
                period = getString(R.string.career);
                break;
            default:
                //fallback to current month
                periodType = StatsDateTypePickerDialogFragment.DateType.Month;
                yearMonth = YearMonth.now();
                period = getResources().getStringArray(R.array.months)[yearMonth.getMonthOfYear() - 1] + " " + yearMonth.getYear();
                break;
        }
    }

    @OnItemClick(R.id.listView)
    public void listItemClicked(int position) {
        // The three item categories use the item adapter, whose rows are cast to
        // MissionOtherHistoryItem and shown in a dialog. Rows of every other stat type are cast to
        // IProfileStat.
        if(StatType.LostFound.equals(adapter.getStatType()) ||
                StatType.Maintenance.equals(adapter.getStatType()) ||
                StatType.Security.equals(adapter.getStatType())) {
            MissionOtherItemDialogFragment missionOtherItemDialogFragment = new MissionOtherItemDialogFragment();

            MissionOtherHistoryItem item = (MissionOtherHistoryItem) adapter.getItem(position);
            Bundle bundle = new BundleBuilder()
                    .putParcelable(MissionOtherHistoryItem.EXTRA_ITEM, item)
                    .build();

            missionOtherItemDialogFragment.setArguments(bundle);
            missionOtherItemDialogFragment.show(getSupportFragmentManager(),
                    "otherItemDialog");

        } else if (shouldOpenAuditReport()) {
            // Audit-report stats open the report for the row's audit id.
            int auditId = ((IProfileStat) adapter.getItem(position)).getAuditId();

            Intent intent = new Intent(this, AuditReportActivity.class);
            intent.putExtra(AuditReportActivity.AUDIT_ID_EXTRA, auditId);
            startActivity(intent);
        } else {

            // only cabin cleaners open a scorecard
            IProfileStat item = (IProfileStat) adapter.getItem(position);
            // This local shadows the int field of the same name.
            Job.Id jobId = Job.Id.fromValue(this.jobId);
            if (jobId.equals(Job.Id.CabinCleaner)) {
                // The scorecard is built from the tapped row; the tail id is sent as text, while
                // the tail code fills the aircraft type.
                NewScorecard scorecard = new NewScorecard();
                scorecard.setUserId(userId);
                scorecard.setMissionId(item.getMissionId());
                scorecard.setAirlineCode(item.getAirlineCode());
                scorecard.setAircraftTailNumber(String.valueOf(item.getAirplaneTailId()));
                scorecard.setAircraftType(item.getAirplaneTailCode());
                scorecard.setMissionType(item.getMissionTypeName());

                Intent intent = new Intent(this,ProfileScorecardActivity.class);
                intent.putExtra(Scorecard.EXTRA_SCORECARD,scorecard);
                startActivity(intent);
            }
        }
    }

    /**
     * Uses the current job from preferences, not this screen's jobId. Quality and audits-performed
     * rows always open a report, while engagement rows do so only when that job has no supervisor
     * job.
     */
    private boolean shouldOpenAuditReport() {
        int currentJobId = PreferencesHelper.getCurrentJobId(getApplicationContext());

        GlobalUserService globalUserService = GlobalUserService.getInstance();
        UserJob userJob = globalUserService.getJobById(currentJobId);

        return StatType.Quality.equals(adapter.getStatType()) ||
               StatType.AuditsPerformed.equals(adapter.getStatType()) ||
               (StatType.Engagement.equals(adapter.getStatType()) &&
                   (userJob.getJob().getSupervisorJob() == null));
    }

    /**
     * Applies a new date range and reloads the list
     */
    @Override
    public void refreshDateRange(DateTime start, DateTime end) {
        // The range is set before clearing so the restarted fetch uses it. clear plus
        // notifyDataSetChanged empties the visible list, restartAppending fetches again, and
        // startLoading shows the loading view in the meantime.
        adapter.setStart(start);
        adapter.setEnd(end);

        adapter.clear();
        adapter.notifyDataSetChanged();
        adapter.restartAppending();
        animationUtil.startLoading();
    }

    /**
     * Removes the date range and reloads the list
     */
    @Override
    public void refreshDateRange() {
        //so no date filtering when endless adapter gets new data
        adapter.setStart(null);
        adapter.setEnd(null);

        // This follows the same reload order as the ranged overload; null bounds mean rows are not
        // filtered by date, as in the Career period.
        adapter.clear();
        adapter.notifyDataSetChanged();
        adapter.restartAppending();
        animationUtil.startLoading();
    }

    @Override
    public void onDataFiltered(double rate) {
        // headerFragment is created in onCreate, so the null check only matters for callbacks that
        // arrive before that point.
        if (headerFragment != null && !disableFilter) {
            headerFragment.updateValue(rate);
        }
    }


    /**
     * onCreate passes showThreshold as true only for the four percent-sign stats, and all of them
     * use StatHistoryEndlessAdapter, so the cast holds for them. The list then reloads in the same
     * order as in refreshDateRange.
     */
    @Override
    public void onThresholdChanged(double threshold) {
        ((StatHistoryEndlessAdapter) adapter).setThreshold(threshold);

        adapter.clear();
        adapter.notifyDataSetChanged();
        adapter.restartAppending();
        animationUtil.startLoading();
    }

}
