/*
 * Renders one NewScorecard into the injected views and keeps it current. onCreate takes the
 * scorecard and the fromSas flag from saved state or arguments, then starts a background request
 * for fresh data. That reply is handled by the EventBus methods onEventMainThread, which replace
 * the scorecard and redraw through updateView, the one method that fills the views. A loader
 * started in onActivityCreated fetches the user's profile to show the company name. When fromSas
 * is set, a Handler refreshes the mission length from GlobalMissionService between onResume and
 * onPause. isLoading, true from onCreate until either event arrives, picks between the loading
 * animation and the content.
 */
package com.cyririo.android.profile.view;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.errors.AsyncRequestException;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.MissionConstants;
import com.cyririo.android.lead.mission.views.CustomToast;
import com.cyririo.android.missions.model.NewScorecard;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.profile.model.CompanyUserProfile;
import com.cyririo.android.profile.model.controller.ProfileInfoLoader;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.server.ServerErrorCodes;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.BundleBuilder;
import com.cyririo.android.util.ForcedMonth;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.LoadingInfoView;
import com.cyririo.android.views.controller.LoadingAnimationUtil;
import com.cyririo.android.contacts.model.UserContact;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * Shows the scorecard of a mission, based on the NewScorecard model.
 */
public class ScorecardFragment extends Fragment implements LoaderManager.LoaderCallbacks<CompanyUserProfile> {
	private static final String TAG = ScorecardFragment.class.getName();

	/**
	 * These fields stay null until ButterKnife.inject runs in onCreateView. They are non-private
	 * so ScorecardFragment$$ViewInjector can assign them.
	 */
	@InjectView(R.id.profilePhoto) ImageView profilePhoto;
	@InjectView(R.id.agentNameText) TextView agentNameText;
	@InjectView(R.id.userCompany) TextView mUserCompany;
	@InjectView(R.id.dateText) TextView dateText;
	@InjectView(R.id.airportCodeText) TextView airportCodeText;
	@InjectView(R.id.airlineIcon) ImageView airlineIcon;
	@InjectView(R.id.missionTypeVariantText) TextView missionTypeVariantText;
	@InjectView(R.id.airplaneModelText) TextView airplaneModelText;
	@InjectView(R.id.airplaneTailText) TextView airplaneTailText;
	@InjectView(R.id.missionLengthText) TextView missionLengthText;
	@InjectView(R.id.missionStartText) TextView missionStartText;
	@InjectView(R.id.missionStopText) TextView missionStopText;

	@InjectView(R.id.scoreOverallCard) ProfileCard overallCard;
	@InjectView(R.id.scoreTasksCard) ProfileCard tasksCard;
	@InjectView(R.id.scoreBonusCard) ProfileCard bonusCard;

	@InjectView(R.id.scoreXpOverallItem) ProfileStatsIntView xpOverallItem;
	@InjectView(R.id.scoreEngagementOverallItem) ProfileStatsIntView engagementOverallItem;
	@InjectView(R.id.scoreSpeedOverallItem) ProfileStatsIntView speedOverallItem;

	@InjectView(R.id.scoreLostFound) ProfileStatsIntView lostFound;
	@InjectView(R.id.scoreSecurity) ProfileStatsIntView security;
	@InjectView(R.id.scoreMaintenance) ProfileStatsIntView maintenance;
	@InjectView(R.id.scoreBoardingPass) ProfileStatsIntView boardingPass;
	@InjectView(R.id.scoreBlockOut) ProfileStatsIntView blockOut;

	@InjectView(R.id.loadingInfoView) LoadingInfoView loadingInfoView;
	@InjectView(R.id.scrollView) View scrollView;

	/**
	 * Both spans are created once in onCreate and reused by every generateTwoLinesText call, so
	 * all second lines share one size and colour.
	 */
	private AbsoluteSizeSpan sizeSpan;
	private ForegroundColorSpan colorSpan;

	/**
	 * Current data for the screen. It is set from the bundle in setValues and replaced by each
	 * NewScorecard event. It must be non-null before refreshScorecardData and onActivityCreated,
	 * which read its ids.
	 */
	private NewScorecard scorecard;
	private DateTimeFormatter dateTimeFormatter;
	private DateTimeFormatter hourFormatter;

	private static final int LOADER_ID = 0;

	/**
	 * True when the screen shows the mission that GlobalMissionService is tracking, so length and
	 * engagement come from the live mission instead of the scorecard.
	 */
	private boolean fromSas;
	private Handler handler;

	/**
	 * The interval is 1000 ms times 10, which gives 10 seconds between live mission-length
	 * refreshes.
	 */
	private static final long REFRESH_INTERVAL = 1000 * 10;

	private boolean isLoading = false;
	private LoadingAnimationUtil animationUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The registration is balanced by the unregister in onDestroy. Registering here, before
		// the request below, means the fragment is already subscribed when a reply is posted.
		EventBus.getDefault().register(this);

		// Saved state wins over arguments, so a recreated fragment keeps the latest scorecard from
		// onSaveInstanceState rather than the one it was first opened with.
		if (savedInstanceState != null) {
			setValues(savedInstanceState);
		}
		else if (getArguments() != null) {
			setValues(getArguments());
		}
		// This is called unconditionally and reads scorecard ids, so a scorecard must have come
		// from saved state or arguments by this point.
		refreshScorecardData();
		// It is set after the request starts and is cleared only by one of the two
		// onEventMainThread handlers.
		isLoading = true;

		DateTimeFormatterBuilder dateDtfb = new DateTimeFormatterBuilder();
		// The date reads month text from ForcedMonth, a space, the day of month with no leading
		// zero, a comma and space, then a four-digit year.
		dateDtfb.appendText(new ForcedMonth())
				.appendLiteral(' ')
				.appendDayOfMonth(1)
				.appendLiteral(", ")
				.appendYear(4,4);

		dateTimeFormatter = dateDtfb.toFormatter();

		DateTimeFormatterBuilder hourDtfb = new DateTimeFormatterBuilder();
		// Both hour and minute are padded to two digits on a 24-hour clock, so 7:05 in the evening
		// prints as 19:05.
		hourDtfb.appendHourOfDay(2)
				.appendLiteral(':')
				.appendMinuteOfHour(2);
		hourFormatter = hourDtfb.toFormatter();

		int missionLengthTextSize = getResources().getDimensionPixelOffset(R.dimen.profileFontSmall);
		int missionLengthTextColor = getResources().getColor(R.color.cyririoDarkerBorderGray);
		sizeSpan = new AbsoluteSizeSpan(missionLengthTextSize, false);
		colorSpan = new ForegroundColorSpan(missionLengthTextColor);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Together with onCreate's first branch, this lets a recreated fragment show the last
		// received scorecard instead of the original argument.
		outState.putParcelable(NewScorecard.EXTRA_SCORECARD, scorecard);
		outState.putBoolean(NewScorecard.EXTRA_FROM_SAS, fromSas);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.mission_scorecard_new, container, false);
		ButterKnife.inject(this, result);

		// Card titles are upper-cased in code, so the display is upper case whatever case the
		// layout's title text uses.
		overallCard.setTitle(overallCard.getTitle().toUpperCase());
		tasksCard.setTitle(tasksCard.getTitle().toUpperCase());
		bonusCard.setTitle(bonusCard.getTitle().toUpperCase());

		// The three overall items start at NaN, while the bonus items below start at 0.0 because
		// updateView adds XP onto them.
		xpOverallItem.setValue(Double.NaN);
		xpOverallItem.setSuffixString("XP", " ");

		engagementOverallItem.setValue(Double.NaN);
		engagementOverallItem.setSuffixString("%", "");

		speedOverallItem.setValue(Double.NaN);
		speedOverallItem.setSuffixString("%", "");

		lostFound.setValue(0.0);
		lostFound.setSuffixString("XP", " ");

		security.setValue(0.0);
		security.setSuffixString("XP", " ");

		maintenance.setValue(0.0);
		maintenance.setSuffixString("XP", " ");

		boardingPass.setValue(0.0);
		boardingPass.setSuffixString("XP", " ");

		blockOut.setValue(0.0);
		blockOut.setSuffixString("XP", " ");

		// The util is built here because it needs the injected views. updateView, first run from
		// onViewCreated, uses it at its end.
		animationUtil = new LoadingAnimationUtil(loadingInfoView, scrollView);
        animationUtil.setDefaultAnimator();
		return result;
	}

	/**
	 * Hides bonus rows by mission type string. A null type leaves every row as it is. The first
	 * group hides security and maintenance. The catering group hides everything except block-out,
	 * which it forces visible. Any other type hides only the boarding pass. Rows are only hidden
	 * here, never shown again, except block-out.
	 */
	private void setItemsVisibility() {
		String missionType = scorecard.getMissionType();
		if (missionType != null) {
			switch (missionType) {
				case "Aisle Chair":
				case "Wheelchair":
				case "PreBoard":
				case "Meet & Assist":
				case "Unaccompanied Minor":
					security.setVisibility(View.GONE);
					maintenance.setVisibility(View.GONE);
					break;
				case "Cater":
				case "International Cater":
				case "301 Cater":
				case "AFT Cater":
				case "FWD Cater":
					lostFound.setVisibility(View.GONE);
					security.setVisibility(View.GONE);
					maintenance.setVisibility(View.GONE);
					blockOut.setVisibility(View.VISIBLE);
					boardingPass.setVisibility(View.GONE);
					break;
				default:
					boardingPass.setVisibility(View.GONE);
					break;
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The view is drawn with whatever scorecard is already held. The loading animation stays
		// up until an event clears isLoading.
		updateView();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (fromSas) {
			// The runnable runs every REFRESH_INTERVAL (10 seconds) after resume while the mission
			// is not finished, and onPause removes any pending run.
			handler = new Handler();

			// The first tick comes a full interval after resume. Until then the length is the one
			// updateView computed. Once the mission is finished the runnable stops rescheduling
			// itself.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (!GlobalMissionService.getInstance().isFinished()) {
						int missionLength = GlobalMissionService.getInstance().getCurrentMission().getAllottedTime()
								- GlobalMissionService.getInstance().getCurrentMission().getRemainingTime();
						updateMissionLength(missionLength);
						handler.postDelayed(this, REFRESH_INTERVAL);
					}
				}
			};

			handler.postDelayed(runnable, REFRESH_INTERVAL);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (handler != null) {
			// Passing null removes every pending callback on this handler, which stops the
			// repeating runnable.
			handler.removeCallbacksAndMessages(null);
		}
	}

	/** Request new data */
	public void refreshScorecardData() {
		// The request always sends fromSas as true, whatever the field holds, along with the
		// scorecard's user and mission ids. Results are handled by the onEventMainThread methods
		// below for NewScorecard and NewScorecard.Exception.
		getActivity().startService(BackgroundOperationService.createIntent(
				getActivity(),
				BackgroundOperationService.BackgroundOperationType.GetNewScorecard,
				new BundleBuilder()
						.putInt(UserContact.EXTRA_ID, scorecard.getUserId())
						.putInt(Mission.EXTRA_ID, scorecard.getMissionId())
						.putBoolean(NewScorecard.EXTRA_FROM_SAS, true)
						.build(),
				true
		));
	}

	public void setValues(Bundle extras) {
		scorecard = extras.getParcelable(NewScorecard.EXTRA_SCORECARD);
		fromSas = extras.getBoolean(NewScorecard.EXTRA_FROM_SAS, false);

		// When called before the view exists, the values are only stored and are drawn later by
		// onViewCreated.
		if (getView() != null) {
			updateView();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The user id put in this bundle is read back in onCreateLoader. The loaded profile only
		// supplies the company name in onLoadFinished.
		getLoaderManager().initLoader(
				LOADER_ID,
				new BundleBuilder()
					.putInt(UserContact.EXTRA_ID, scorecard.getUserId())
					.build(),
				this);
	}

	/**
	 * Fills every view from scorecard. It is safe to run repeatedly because bonus values are
	 * cleared and task rows are rebuilt each time. With no scorecard it only updates the loading
	 * state at the end.
	 */
	private void updateView() {
		if (scorecard != null) {
			agentNameText.setText(scorecard.getUserName());
			airportCodeText.setText(scorecard.getAirport());
			ProfileService.getInstance().setUserProfilePhoto(scorecard.getPhoto(), profilePhoto);

			String imagesUrl = PreferencesHelper.getAmazonImagesUrl(getActivity());

			Uri url = BitmapCache.buildBitmapUri(imagesUrl, scorecard.getAirlineLogoUri());
			Picasso.with(getActivity())
				.load(url)
				.placeholder(R.drawable.default_airline)
				.error(R.drawable.call_error)
				.into(airlineIcon);

			// Each timestamp string is parsed by JsonDateHelper and wrapped in a joda DateTime so
			// the formatters built in onCreate can print it.
			DateTime dateFormat = new DateTime(JsonDateHelper.parseDate(scorecard.getDate()));
			dateText.setText(dateFormat.toString(dateTimeFormatter));

			missionTypeVariantText.setText(generateTwoLinesText(scorecard.getMissionType(), scorecard.getMissionVariant()));

			// While the mission is still in progress, the length comes from the mission service
			if (fromSas && !(GlobalMissionService.getInstance().isFinished())) {
				// The live length is allotted time minus remaining time. For example, 3600
				// allotted and 900 remaining gives 2700, which updateMissionLength shows as 45
				// minutes.
				int missionLength = GlobalMissionService.getInstance().getCurrentMission().getAllottedTime()
						- GlobalMissionService.getInstance().getCurrentMission().getRemainingTime();
				updateMissionLength(missionLength);

				// While the mission runs, engagement shows NaN with a blank suffix. Once it stops,
				// the scorecard value is shown with a percent sign.
				if (GlobalMissionService.getInstance().getCurrentMission().isRunning()) {
					engagementOverallItem.setSuffixString(" ", "");
					engagementOverallItem.setValue(Double.NaN);
				}
				else {
					engagementOverallItem.setSuffixString("%", "");
					engagementOverallItem.setValue(scorecard.getEngagementScore());
				}
			}
			else {
				updateMissionLength(scorecard.getTimeUsed());
				engagementOverallItem.setValue(scorecard.getEngagementScore());
			}

			airplaneModelText.setText(generateTwoLinesText(scorecard.getAircraftType(), getString(R.string.scorecard_airplane_type_label)));
			airplaneTailText.setText(generateTwoLinesText("#" + scorecard.getAircraftTailNumber(), getString(R.string.scorecard_airplane_id_label)));

			DateTime startTimeFormatted = new DateTime(JsonDateHelper.parseDate(scorecard.getStartDate()));
			missionStartText.setText(generateTwoLinesText(startTimeFormatted.toString(hourFormatter), getString(R.string.start_btn_label)));

			DateTime endTimeFormatted = new DateTime(JsonDateHelper.parseDate(scorecard.getEndDate()));
			missionStopText.setText(generateTwoLinesText(endTimeFormatted.toString(hourFormatter), getString(R.string.scorecard_stop_label)));

			xpOverallItem.setValue(scorecard.getEarnedXp());

			// Speed score is only shown when there are tasks and the first one has a speed score.
			if (scorecard.getTasks() != null && scorecard.getTasks().size() > 0 && scorecard.getTasks().get(0).getSpeedScore() != 0) {
				speedOverallItem.setSuffixString("%", "");
				speedOverallItem.setValue(scorecard.getSpeed());
			}
			else {
				speedOverallItem.setSuffixString(" ", "");
				speedOverallItem.setValue(Double.NaN);
			}

			int gray = getResources().getColor(R.color.cyririoBorderGray);
			int blue = getResources().getColor(R.color.cyririoCharcoal);
			// The padding is the dimension scaled by 1.3 and truncated, so 10 px becomes 13.
			int padding = (int) (getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_padding) * 1.3);

			// Bonus values are zeroed before the loop adds to them. Without this, every redraw
			// would add the same XP again.
			clearOldBonusData();
			lostFound.setValueTextColour(gray);
			security.setValueTextColour(gray);
			maintenance.setValueTextColour(gray);
			boardingPass.setValueTextColour(gray);
			blockOut.setValueTextColour(gray);
			lostFound.setIconPadding(padding);
			security.setIconPadding(padding);
			maintenance.setIconPadding(padding);
			boardingPass.setIconPadding(padding);
			blockOut.setIconPadding(padding);

			if (scorecard.getOtherItems() != null) {
				// Each item's XP is summed into its category's row. A row turns to the blue colour
				// once any item in it has non-zero XP. For example, lost-and-found items of 5 and
				// 0 XP show 5 in blue. Items with any other category id are ignored.
				for (NewScorecard.OtherItemBonus otherItem : scorecard.getOtherItems()) {
					int categoryId = otherItem.getCategoryId();
					if (categoryId == MissionConstants.LOST_AND_FOUND_CATEGORY_ID) {
						lostFound.setValue(lostFound.getValue()+ otherItem.getXP());
						if (otherItem.getXP() != 0) {
							lostFound.setValueTextColour(blue);
						}
					}
					else if (categoryId == MissionConstants.MAINTENANCE_CATEGORY_ID) {
						maintenance.setValue(maintenance.getValue()+ otherItem.getXP());
						if (otherItem.getXP() != 0) {
							maintenance.setValueTextColour(blue);
						}
					}
					else if (categoryId == MissionConstants.SECURITY_CATEGORY_ID) {
						security.setValue(security.getValue() + otherItem.getXP());
						if (otherItem.getXP() != 0) {
							security.setValueTextColour(blue);
						}
					}
					else if (categoryId == MissionConstants.BOARDING_PASS_CATEGORY_ID) {
						boardingPass.setValue(boardingPass.getValue() + otherItem.getXP());
						if (otherItem.getXP() != 0) {
							boardingPass.setValueTextColour(blue);
						}
					}
					else if (categoryId == MissionConstants.BLOCKOUT_CATEGORY_ID) {
						blockOut.setValue(blockOut.getValue() + otherItem.getXP());
						if (otherItem.getXP() != 0) {
							blockOut.setValueTextColour(blue);
						}
					}
				}
			}

			if (scorecard.getTasks() != null) {
				// Rows are removed before rebuilding so repeated events do not duplicate tasks.
				// When the task list is null, the previous rows stay.
				tasksCard.removeAllViews();

				for (NewScorecard.Task task : scorecard.getTasks()) {
					ProfileStatsIntView taskView = new ProfileStatsIntView(getActivity());
					taskView.setTitle(task.getTaskName().toUpperCase());
					taskView.setDescription("");
					taskView.setValue(task.getAwardedXp());
					taskView.setSuffixString("XP", " ");

					taskView.setDescriptionVisibility(View.GONE);

					loadTaskIcon(imagesUrl, task, taskView);

					// Tasks with zero awarded XP show their value in gray. Any other amount,
					// including negative, shows in the blue colour.
					if (task.getAwardedXp() == 0) {
						taskView.setValueTextColour(gray);
					}
					else {
						taskView.setValueTextColour(blue);
					}

					taskView.setIconPadding(padding);

					tasksCard.addView(taskView);
				}
			}

			setItemsVisibility();
		}

		// This runs even when scorecard is null, so the loading state is shown either way.
		if (isLoading) {
			animationUtil.startLoading();
		}
		else {
			animationUtil.onNotEmpty();
		}
	}

	private void loadTaskIcon(String imagesUrl, NewScorecard.Task task, ProfileStatsIntView taskView) {
		// The task icon URI is built from the same images base URL as the airline logo and loaded
		// through BitmapCache's Picasso instance.
		Uri url = BitmapCache.buildBitmapUri(imagesUrl, task.getPhoto());
		taskView.loadImageFromUrl(BitmapCache.getPicassoInstance(getActivity()), url.toString());
	}

	/**
	 * Converts a count of seconds into text. Zero or negative gives "--". 1 to 60 seconds uses the
	 * seconds plural, so exactly 60 still reads in seconds. Above 60 it uses hours and the
	 * leftover minutes, dropping any part that is zero and ignoring leftover seconds. For example,
	 * 3725 gives 1 hour and 2 minutes, and 3600 gives only the hours text with a trailing space.
	 */
	private void updateMissionLength(int time) {
		String minutesString = "";
		String hourString = "";
		String secondsString = "--";
		Seconds seconds = Seconds.seconds(time);
		Hours hours = Hours.standardHoursIn(seconds);
		int hoursCount = hours.getHours();
		int minutesCount = Minutes.standardMinutesIn(seconds).getMinutes() % 60;

		if (seconds.getSeconds() <= 0) {
			secondsString = "--";
		} else if (seconds.getSeconds() > 60) {
			if (hoursCount != 0) hourString = getResources().getQuantityString(R.plurals.hours, hoursCount, hoursCount) + " ";
			if (minutesCount != 0) minutesString = getResources().getQuantityString(R.plurals.minutes, minutesCount, minutesCount);

			secondsString = hourString + minutesString;
		} else {
			secondsString = getResources().getQuantityString(R.plurals.seconds, seconds.getSeconds(), seconds.getSeconds());
		}

		missionLengthText.setText(generateTwoLinesText(secondsString, getString(R.string.scorecard_mission_length_label)));
	}

	/**
	 * Joins two lines, replacing a null with "--". Both spans start at s1.length(), so they cover
	 * the newline and the second line. For "19:05" they start at index 5, which makes only the
	 * label smaller and grey.
	 */
	private SpannableString generateTwoLinesText(String s1, String s2) {
		if (s1 == null) {
			s1 = "--";
		}
		if (s2 == null) {
			s2 = "--";
		}
		SpannableString text = new SpannableString(s1 + "\n" + s2);
		text.setSpan(sizeSpan, s1.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(colorSpan, s1.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}

	/**
	 * The method name makes EventBus deliver this on the main thread, so views can be touched
	 * directly. The event's scorecard replaces the held one and ends loading.
	 */
	public void onEventMainThread(NewScorecard scorecard) {
		this.scorecard = scorecard;
		isLoading = false;
		updateView();
	}

	/** Failed scorecard request; stops loading and shows the error */
	public void onEventMainThread(NewScorecard.Exception e) {
		isLoading = false;
		updateView();
		CyririoErrorHelper.ErrorMessage message = CyririoErrorHelper.getErrorMessage(getActivity(), e);
		// For an invalid team mission the activity is finished, but the toast below is still
		// shown.
		if (ServerErrorCodes.TeamMissionInvalid.equals(e.getErrorCode())) {
			getActivity().finish();
		}
		CustomToast.makeText(getActivity(), message.title, message.message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public Loader<CompanyUserProfile> onCreateLoader(int i, Bundle bundle) {
		return new ProfileInfoLoader(getActivity(), bundle.getInt(UserContact.EXTRA_ID));
	}

	@Override
	public void onLoadFinished(Loader<CompanyUserProfile> loader, CompanyUserProfile userProfile) {
		// When the profile is null, any exception recorded by the loader is shown through
		// CyririoErrorHelper. A null profile with no exception leaves the company text unchanged.
		if (userProfile != null) {
			mUserCompany.setText(userProfile.getCompany().getName());
		} else {
			AsyncRequestException e = ((ProfileInfoLoader)loader).getException();
			if(e != null){
				CyririoErrorHelper.handleError(getActivity(), e);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<CompanyUserProfile> loader) {
	}

	/**
	 * Resets only the bonus rows' values. Their colours are reset separately in updateView.
	 */
	private void clearOldBonusData() {
		lostFound.setValue(0.0);
		security.setValue(0.0);
		maintenance.setValue(0.0);
		boardingPass.setValue(0.0);
		blockOut.setValue(0.0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This pairs with the register in onCreate, so no more scorecard events reach the fragment
		// after it is destroyed.
		EventBus.getDefault().unregister(this);
	}
}
