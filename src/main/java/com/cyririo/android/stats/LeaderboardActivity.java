/*
 * Shows a paged leaderboard: a team page and four per-metric pages in an endlessly scrolling
 * pager, all covering a date range the user picks from a menu dialog. Picking a range computes a
 * GMT start date and calls reloadData, which shows a progress dialog and asks StatsService for
 * HeaderData. The callback passes that data to updateAllData, which builds one argument bundle per
 * page and pushes them to the live fragments. Fragments can also pull their bundle through
 * requestData. The isLoading flag, startDate and currentHeaderData are shared by all of these
 * steps, and isLoading blocks a second load while one is running.
 */
package com.cyririo.android.stats;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.server.StatsService;
import com.cyririo.android.stats.model.HeaderData;
import com.cyririo.android.stats.model.StatsTopType;
import com.cyririo.android.stats.view.BaseLeaderboardFragment;
import com.cyririo.android.stats.view.RefreshableActivity;
import com.cyririo.android.stats.view.TeamLeaderboardFragment;
import com.cyririo.android.stats.view.UpdateableFragment;
import com.cyririo.android.util.DialogUtil;
import com.cyririo.android.util.InfiniteFragmentPagerAdapter;
import com.cyririo.android.util.PreferencesHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class LeaderboardActivity extends NotificationActionBarActivity implements RefreshableActivity {

	/**
	 * The declaration order sets each ordinal, and selectedDateOption stores that ordinal. It also
	 * matches the order of the choice list built in displaySettings, so the list entry at index
	 * which maps to DatePeriod.values()[which].
	 */
	private enum DatePeriod{ 
		Today,
		CurrentMonth,
		CurrentWeek,
		OneMonth,
		OneWeek;
	}

	private ProgressDialog progressDialog;

	private ViewPager pager;

	private UpdateableInfiniteFragmentPagerAdapter adapter; 

	private TextView timePeriodTextView;

	private static final String SELECTED_TIME = "SELECTED_TIME";
	private static final String HEADER_DATA = "HEADER_DATA";

	/**
	 * Holds a DatePeriod ordinal; it starts at 0 (Today) but onCreate sets it to CurrentMonth
	 * before the first load.
	 */
	private int selectedDateOption = 0;

	/**
	 * Set by reloadData and cleared only in updateAllData, on both its success and null paths, so
	 * one server response must arrive before another load or the settings dialog is allowed.
	 */
	private boolean isLoading = false;
	private HeaderData currentHeaderData;
	/**
	 * The GMT start of the selected range; the load callback, updateAllData and both requestData
	 * methods all read this field rather than a parameter.
	 */
	private Calendar startDate;

	@Override
	protected void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView (R.layout.stats_leaderboard_screen);
		initCustomActionBar();
		handleNavigationListener();
		TextView title = (TextView) findViewById(R.id.action_bar_title);
		title.setText(R.string.stats_data_leaderboard_label);
		timePeriodTextView = (TextView) findViewById(R.id.timePeriodTextView);
		pager = (ViewPager) findViewById(R.id.leaderboardPager);
		adapter = new UpdateableInfiniteFragmentPagerAdapter(this);
	
		// The page order added here fixes the indices 0 to 4 that updateAllData passes to
		// setPageArguments; the two must stay in the same order.
		if (savedInstanceState == null) {
			adapter.addPage(TeamLeaderboardFragment.class, null);
			adapter.addPage(BaseLeaderboardFragment.class, createEmptyArguments(StatsTopType.XP));
			adapter.addPage(BaseLeaderboardFragment.class, createEmptyArguments(StatsTopType.SpeedScore));
			adapter.addPage(BaseLeaderboardFragment.class, createEmptyArguments(StatsTopType.QualityScore));
			adapter.addPage(BaseLeaderboardFragment.class, createEmptyArguments(StatsTopType.MissionOther));

			// One page kept on each side matches updateFragments, which refreshes exactly the
			// current, previous and next positions.
			pager.setOffscreenPageLimit(1);
			pager.setAdapter(adapter);
			// updateFragments maps a pager position to a page by taking it modulo the real page
			// count, so position 100 with five pages is page 0, the team page, and leaves room to
			// scroll backwards.
			pager.setCurrentItem(100);
			startDate = getStartDate(DatePeriod.CurrentMonth);
			timePeriodTextView.setText(getTimePeriodString(DatePeriod.CurrentMonth, startDate));
			setSelectedDateOption(DatePeriod.CurrentMonth.ordinal());
			reloadData(startDate);
		} else {
			// restart the activity instead of restoring its state
			finish();
			startActivity(getIntent());
			
		}
	}

	protected void onResume() {
		super.onResume();
		// Registers this screen as the application's current activity each time it comes to the
		// foreground.
		CyriRioApplication.getInstance().setCurrentActivity(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the last header data and the chosen period under the HEADER_DATA and
		// SELECTED_TIME keys.
		outState.putParcelable(HEADER_DATA, currentHeaderData);
		outState.putInt(SELECTED_TIME, selectedDateOption);
	}

	protected void onStop() {
		super.onStop();
		// Dismisses the loading dialog when the screen leaves view; the load callback dismisses it
		// again through the same helper.
		DialogUtil.dismissSafely(progressDialog);
	}

	private void handleNavigationListener() {
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Returns a new GMT calendar moved back from the current moment; HOUR plus AM_PM set to 0 and
	 * AM gives midnight. The default case returns null.
	 */
	private Calendar getStartDate(DatePeriod datePeriod) {
		Calendar newCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		switch (datePeriod) {
		// First day of the month at 00:01; seconds and milliseconds keep the current time's
		// values.
		case CurrentMonth:
			newCalendar.set(Calendar.DAY_OF_MONTH, 1);
			newCalendar.set(Calendar.HOUR,0); 
			newCalendar.set(Calendar.AM_PM,Calendar.AM);
			newCalendar.set(Calendar.MINUTE, 1);
			return newCalendar;
		case CurrentWeek:
			// getFirstDayOfWeek depends on the default locale. With Sunday first (1) and today
			// Wednesday (4), (4-1+7)%7 = 3, so the date moves back three days. With Monday first
			// (2) and today Sunday (1), (1-2+7)%7 = 6, so it moves back six days.
			int firstDayofWeek = newCalendar.getFirstDayOfWeek();
			int dayOfWeek = newCalendar.get(Calendar.DAY_OF_WEEK);
			int firstDaySeperate = (dayOfWeek - firstDayofWeek + 7) % 7;
			newCalendar.add(Calendar.DAY_OF_MONTH, 0 - firstDaySeperate);
			newCalendar.set(Calendar.HOUR,0); 
			newCalendar.set(Calendar.AM_PM,Calendar.AM);
			newCalendar.set(Calendar.MINUTE, 1);
			return newCalendar;
		// A rolling window: 30 days before now, keeping the current time of day, not a calendar
		// month.
		case OneMonth:
			newCalendar.add(Calendar.DAY_OF_YEAR, -30);
			return newCalendar;
		case OneWeek:
			newCalendar.add(Calendar.DAY_OF_YEAR, -7);
			return newCalendar;
		// Midnight today with seconds zeroed; milliseconds are left as they were.
		case Today:
			newCalendar.set(Calendar.HOUR,0);
			newCalendar.set(Calendar.MINUTE,0);
			newCalendar.set(Calendar.SECOND,0);
			newCalendar.set(Calendar.AM_PM,Calendar.AM);
			return newCalendar;
		default:
			return null;
		}

	}

	/**
	 * hData is null when the request fails. In that case only a toast appears and the pages keep
	 * their previous arguments. On success the data is cached first so requestData can rebuild the
	 * same bundles later.
	 */
	private void updateAllData(HeaderData hData, Date startDate) {
		if (hData == null) {
			Toast.makeText(this, R.string.couldn_t_load_leaderboard_stats, Toast.LENGTH_SHORT).show();
			isLoading = false;
			return;
		}
		currentHeaderData = hData;
		String airportCode = PreferencesHelper.getUserAccountInfo(this).getAirport().getCode();
		// Page 0 gets airport totals and goals; the (int) casts truncate, so a total of 1234.9 XP
		// is stored as 1234.
		adapter.setPageArguments(0, createAirportArguments(getString(R.string.leaderboard_team_title) + " " + airportCode, (int)hData.airportTotalXp, hData.airportAverageQualityScore, hData.airportAverageSpeedScore, (int)hData.airportTotalMissionOther, hData.goalQualityScore, hData.goalSpeedScore, startDate));
		// The XP and lost-and-found pages show sums with the percent flags false, while the speed
		// and quality pages show averages with the flags true.
		adapter.setPageArguments(1, createArguments(getString(R.string.leaderboard_xp), StatsTopType.XP, (int)hData.userMaxXp, false, getString(R.string.leaderboard_leader_label), (int)hData.userSumXp, false, (int)hData.airportAverageXp, false, airportCode + " " + getString(R.string.leaderboard_average_label), startDate));
		adapter.setPageArguments(2, createArguments(getString(R.string.leaderboard_speed_score), StatsTopType.SpeedScore, (int)hData.userMaxSpeedScore, true, getString(R.string.leaderboard_leader_label), (int)hData.userAverageSpeedScore, true, (int)hData.airportAverageSpeedScore, true, airportCode + " " + getString(R.string.leaderboard_average_label), startDate));
		adapter.setPageArguments(3, createArguments(getString(R.string.leaderboard_quality_score), StatsTopType.QualityScore, (int)hData.userMaxQualityScore, true, getString(R.string.leaderboard_leader_label), (int)hData.userAverageQualityScore, true, (int)hData.airportAverageQualityScore, true, airportCode + " " + getString(R.string.leaderboard_average_label), startDate));
		adapter.setPageArguments(4, createArguments(getString(R.string.leaderboard_lost_found), StatsTopType.MissionOther, (int)hData.userMaxMissionOther, false, getString(R.string.leaderboard_leader_label), (int)hData.userSumMissionOther, false, (int)hData.airportAverageMissionOther, false, airportCode + " " + getString(R.string.leaderboard_average_label), startDate));
		// Pushes the stored arguments into the fragments; it must run after all five
		// setPageArguments calls so every page gets data from the same response.
		adapter.updateFragments();
		isLoading = false;
	}


	/**
	 * Each score goes in as a string of its int value, each with a flag that says whether to show
	 * it as a percentage. The metric goes in as its enum ordinal and the start date as epoch
	 * milliseconds.
	 */
	private Bundle createArguments(String title, StatsTopType testPeriod, int leaderScore , boolean leaderScorePercentage, String leaderLabel, int userScore, boolean userScorePercentage, int companyScore, boolean companyScorePercentage, String companyLabel, Date startDate) {
		Bundle args = new Bundle();
		args.putString(BaseLeaderboardFragment.TITLE, title);
		args.putString(BaseLeaderboardFragment.LEADER_SCORE, String.valueOf(leaderScore));
		args.putBoolean(BaseLeaderboardFragment.LEADER_PERCENT, leaderScorePercentage);
		args.putString(BaseLeaderboardFragment.LEADER_LABEL, leaderLabel);
		args.putString(BaseLeaderboardFragment.USER_SCORE, String.valueOf(userScore));
		args.putBoolean(BaseLeaderboardFragment.USER_PERCENT, userScorePercentage);
		args.putString(BaseLeaderboardFragment.AVERAGE_SCORE, String.valueOf(companyScore));
		args.putBoolean(BaseLeaderboardFragment.AVERAGE_PERCENT, companyScorePercentage);
		args.putString(BaseLeaderboardFragment.AVERAGE_LABEL, companyLabel);
		args.putInt(BaseLeaderboardFragment.RANKING_TYPE, testPeriod.ordinal());
		args.putLong(BaseLeaderboardFragment.START_DATE, startDate.getTime());
		return args;
	}

	/**
	 * A placeholder bundle holding only the ranking type, used until the first header data
	 * arrives.
	 */
	private Bundle createEmptyArguments(StatsTopType rankingType) {
		Bundle args = new Bundle();
		args.putInt(BaseLeaderboardFragment.RANKING_TYPE, rankingType.ordinal());
		return args;
	}

	/**
	 * Unlike createArguments, quality, speed and their goals stay doubles here, and only XP and
	 * lost-and-found are ints.
	 */
	private Bundle createAirportArguments(String title, int kp, double quality, double speed, int lostAndFound, double qualityGoal, double speedGoals, Date startDate) {
		Bundle args = new Bundle();
		args.putString(TeamLeaderboardFragment.TITLE, title);
		args.putInt(TeamLeaderboardFragment.XP, kp);
		args.putDouble(TeamLeaderboardFragment.QUALITY, quality);
		args.putDouble(TeamLeaderboardFragment.QUALITY_GOAL, qualityGoal);
		args.putDouble(TeamLeaderboardFragment.SPEED, speed);
		args.putDouble(TeamLeaderboardFragment.SPEED_GOAL, speedGoals);
		args.putInt(TeamLeaderboardFragment.LOST_AND_FOUND, lostAndFound);
		args.putLong(TeamLeaderboardFragment.START_DATE, startDate.getTime());
		return args;
	}

	/**
	 * Moves one position back with smooth scrolling; because positions map to pages by modulo,
	 * stepping back from the team page reaches the last metric page.
	 */
	public void gotoPreviousFragmentClicked (View v){
		pager.setCurrentItem(pager.getCurrentItem() - 1, true);
	}

	public void gotoNextFragmentClicked (View v){
		pager.setCurrentItem(pager.getCurrentItem() + 1, true);
	}


	public void displaySettings(){
		if (isLoading) {
			Toast.makeText(this, R.string.please_wait_for_the_current_operation_to_complete, Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The labels follow the DatePeriod declaration order, and selectedDateOption pre-checks
		// the current choice.
		builder.setSingleChoiceItems(new String[]{getString(R.string.today), getString(R.string.leaderboard_month_to_date), getString(R.string.leaderboard_week_to_date),
				getString(R.string.leaderboard_last_30_days), getString(R.string.leaderboard_last_7_days)}, selectedDateOption, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The option is stored first because the next two lines read the field
						// rather than which.
						setSelectedDateOption(which);
						startDate = getStartDate(DatePeriod.values()[selectedDateOption]);

						// The label is updated right away, even though reloadData may refuse to
						// run while a load is pending, although this dialog is never opened during
						// one.
						reloadData(startDate);
						timePeriodTextView.setText(getTimePeriodString(DatePeriod.values()[selectedDateOption], startDate));
					}
				});
		builder.create().show();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.stats_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The calendar menu item opens the date-range dialog; any other item goes to the base
		// class.
		case (R.id.calendar):
			displaySettings();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	protected void setSelectedDateOption(int which) {
		selectedDateOption = which;
	}


	/**
	 * The parameter fixes the start date sent to the server, while the callback converts the
	 * startDate field for the page bundles; both callers pass that same field.
	 */
	public void reloadData(Calendar startDate) {
		if (isLoading) {
			Toast.makeText(this, R.string.please_wait_for_the_current_operation_to_complete, Toast.LENGTH_SHORT).show();
			return;
		}
		// the load is asynchronous; a progress dialog is shown meanwhile
		isLoading = true;
		progressDialog = new ProgressDialog(this);
		Drawable progressDrawable = getResources().getDrawable(R.drawable.animated_loading_animation_blue);
		progressDialog.setIndeterminateDrawable(progressDrawable);
		progressDialog.setMessage(getString(R.string.lodaerboard_loading_leaderboard));
		progressDialog.show();
		// The callback reads the field startDate at completion time. It dismisses the dialog
		// before updateAllData so the dialog is closed on both the success and failure paths.
		StatsService.getInstance().getLeaderboardHeaderData(new StatsService.Callback(){
			@Override
			public void onGetLeaderboardHeaderData(HeaderData hData, Throwable error) {
				DialogUtil.dismissSafely(progressDialog);
				updateAllData(hData, LeaderboardActivity.this.startDate.getTime());
			}
		}, PreferencesHelper.getToken(this), PreferencesHelper.getCurrentJobId(this), PreferencesHelper.getUserAccountInfo(this).getAirport().getId(), startDate.getTime());
	}

	/**
	 * Builds the label shown above the pager. Calendar.MONTH is zero-based, so January (0) takes
	 * the first entry of R.array.months. All labels except Today's are uppercased.
	 */
	private String getTimePeriodString(DatePeriod testPeriod, Calendar calendar) {
		String label = null;
		switch (testPeriod) {
		case CurrentMonth:
			label = getResources().getStringArray(R.array.months)[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR);
			return label.toUpperCase();
		case CurrentWeek:
			// For example, a week starting 3 March 2024 reads "<week of> MARCH 3, 2024".
			label = getString(R.string.leaderboard_week_of) + " " + getResources().getStringArray(R.array.months)[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.DAY_OF_MONTH) + ", " + calendar.get(Calendar.YEAR);
			return label.toUpperCase();
		case OneMonth:
			label = getString(R.string.leaderboard_last_30_days);
			return label.toUpperCase();
		case OneWeek:
			label = getString(R.string.leaderboard_last_7_days);
			return label.toUpperCase();
		case Today:
			label = getString(R.string.today);
			return label;
		default:
			return null;
		}

	}

	/**
	 * Called by a metric fragment to pull its current bundle. It does nothing until the first
	 * header data has arrived, or for a type with no case here. The bundles must stay identical to
	 * the ones built in updateAllData.
	 */
	public void requestData(BaseLeaderboardFragment fragment, StatsTopType testPeroid) {
		Bundle args = null; 
		String airportCode = PreferencesHelper.getUserAccountInfo(this).getAirport().getCode();
		Date startDate = this.startDate.getTime();

		if (currentHeaderData != null) {
			switch (testPeroid) {
			case XP:
				args = createArguments(getString(R.string.leaderboard_xp), StatsTopType.XP, (int)currentHeaderData.userMaxXp, false, getString(R.string.leaderboard_leader_label), (int)currentHeaderData.userSumXp, false, (int)currentHeaderData.airportAverageXp, false, airportCode + " " + getString(R.string.leaderboard_average_label), startDate);
				break;
			case SpeedScore:
				args = createArguments(getString(R.string.leaderboard_speed_score), StatsTopType.SpeedScore, (int)currentHeaderData.userMaxSpeedScore, true, getString(R.string.leaderboard_leader_label), (int)currentHeaderData.userAverageSpeedScore, true, (int)currentHeaderData.airportAverageSpeedScore, true, airportCode + " " + getString(R.string.leaderboard_average_label), startDate);
				break;
			case QualityScore:
				args = createArguments(getString(R.string.leaderboard_quality_score), StatsTopType.QualityScore, (int)currentHeaderData.userMaxQualityScore, true, getString(R.string.leaderboard_leader_label), (int)currentHeaderData.userAverageQualityScore, true, (int)currentHeaderData.airportAverageQualityScore, true, airportCode + " " + getString(R.string.leaderboard_average_label), startDate);
				break;
			case MissionOther:
				args = createArguments(getString(R.string.leaderboard_lost_found), StatsTopType.MissionOther, (int)currentHeaderData.userMaxMissionOther, false, getString(R.string.leaderboard_leader_label), (int)currentHeaderData.userSumMissionOther, false, (int)currentHeaderData.airportAverageMissionOther, false, airportCode + " " + getString(R.string.leaderboard_average_label), startDate);
				break;
			default:
				break;
			}
			if (args != null) {
				fragment.update(args);
			}
		}
	}

	/**
	 * The team page's pull path; it builds the same bundle as page 0 in updateAllData and is
	 * skipped until data has loaded.
	 */
	public void requestData(TeamLeaderboardFragment fragment) {
		if(currentHeaderData != null) {
			String airportCode = PreferencesHelper.getUserAccountInfo(this).getAirport().getCode();
			Bundle args = createAirportArguments(getString(R.string.leaderboard_team_title) + " " + airportCode, (int)currentHeaderData.airportTotalXp, currentHeaderData.airportAverageQualityScore, currentHeaderData.airportAverageSpeedScore, (int)currentHeaderData.airportTotalMissionOther, currentHeaderData.goalQualityScore, currentHeaderData.goalSpeedScore, this.startDate.getTime());
			fragment.update(args);
		}
	}



	/**
	 * Adds a refresh step on top of the modulo-indexed infinite adapter.
	 */
	private class UpdateableInfiniteFragmentPagerAdapter extends InfiniteFragmentPagerAdapter{ 


		public UpdateableInfiniteFragmentPagerAdapter(FragmentActivity activity) {
			super(activity);

		}

		public void updateFragments() {
			LeaderboardActivity activity = LeaderboardActivity.this;
			// First updates each page's item by real index, skipping nulls, then the fragments
			// attached at the pager positions around the current one.
			for (int i = 0; i < this.getRealCount(); i++) {
				UpdateableFragment frag = (UpdateableFragment) this.getItem(i);
				if(frag != null) {
					frag.update(this.getPage(i).arguments);
				}
			}
			int currentFragId = activity.pager.getCurrentItem();
			// The pager position is turned into a page index; with five pages, position 101 is
			// page 1 (XP), and 100 and 102 give its neighbours 0 and 2.
			int realCurrentFragId = currentFragId % this.getRealCount();
			int realPrevFragId = (activity.pager.getCurrentItem() - 1) % this.getRealCount();
			int realNextFragId = (activity.pager.getCurrentItem() + 1) % this.getRealCount();
			UpdateableFragment currentFrag = (UpdateableFragment) this.getFragment(activity, R.id.leaderboardPager, currentFragId);
			currentFrag.update(this.getPage(realCurrentFragId).arguments);
			// The previous fragment is refreshed only when a position before the current one
			// exists.
			if(currentFragId > 0) {
				UpdateableFragment prevFrag = (UpdateableFragment) this.getFragment(activity, R.id.leaderboardPager, currentFragId - 1);
				prevFrag.update(this.getPage(realPrevFragId).arguments);
			}
			UpdateableFragment nextFrag = (UpdateableFragment) this.getFragment(activity, R.id.leaderboardPager, currentFragId + 1);
			nextFrag.update(this.getPage(realNextFragId).arguments);

		}
	}

}
