/*
 * Fills one mission list row from a Mission and colours it by the mission's flight schedule
 * status. The constructor binds the row's views and applies base black styles, and it reads the
 * appearance settings once from the configuration service. setMissionData is the entry point: it
 * stores the mission and its schedule status, then refreshView writes the logo, gate, mission
 * type, timer, tail number, airports, times and optional fields. After that, updateViewColors
 * restyles everything. The static helpers format airport/segment pairs and remaining-time values
 * for other callers as well.
 */
package com.cyririo.android.jobapps.missions;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.cache.model.AppearanceSettings;
import com.cyririo.android.missions.model.Flight;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.ScheduleReferenceEnum;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.retrofitservices.ConfigurationServiceRetrofit;
import com.cyririo.android.util.DateUtil;
import com.cyririo.android.util.JsonDateHelper;
import com.cyririo.android.util.PreferencesHelper;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.Date;

public class MissionListItemView {

	private static final String TAG = MissionListItemView.class.getName();

	private static final String HOUR_FORMAT = "kk:mm";

	private static final String MISSING_VALUE = "--";
	public static final String MISSING_AIRPORT_TEXT = "- - -";

	/**
	 * Each of the six-entry arrays below is indexed by Flight.ScheduleStatus.ordinal(), so the
	 * enum's constants must line up with these positions. For example, ordinal 3 picks a red style
	 * and a red tail-number background, ordinal 4 green and ordinal 5 gray.
	 */
	private static final int[] statusStrings = { R.string.flight_schedule_status_unknown,
			R.string.flight_schedule_status_enroute, R.string.flight_schedule_status_atgate,
			R.string.flight_schedule_status_atgate, R.string.flight_schedule_status_cleaning,
			R.string.flight_schedule_status_completed };
	/**
	 * The flight arrays use black for ordinals 0–2. The mission arrays use blue there, and both
	 * share red, green and gray at positions 3–5.
	 */
	private static final int[] regularTextStylesFlight = { R.style.missionListItemBlack, R.style.missionListItemBlack,
			R.style.missionListItemBlack, R.style.missionListItemRed, R.style.missionListItemGreen,
			R.style.missionListItemGray };
	private static final int[] regularTextStylesMission = { R.style.missionListItemBlue, R.style.missionListItemBlue,
			R.style.missionListItemBlue, R.style.missionListItemRed, R.style.missionListItemGreen,
			R.style.missionListItemGray };
	private static final int[] boldTextStyles = { R.style.missionListItemBlueBold, R.style.missionListItemBlueBold,
			R.style.missionListItemBlueBold, R.style.missionListItemRedBold, R.style.missionListItemGreenBold,
			R.style.missionListItemGrayBold };

	private static final int[] tailNumberStyles = { R.style.missionListItemBlueBigBold,
			R.style.missionListItemBlueBigBold, R.style.missionListItemBlueBigBold, R.style.missionListItemRedBigBold,
			R.style.missionListItemGreenBigBold, R.style.missionListItemGrayBigBold };

	private static final int[] boldTextStylesForFlight = { R.style.missionListItemBlackBold,
			R.style.missionListItemBlackBold, R.style.missionListItemBlackBold, R.style.missionListItemRedBold,
			R.style.missionListItemGreenBold, R.style.missionListItemGrayBold };
	private static final int[] tailNumberStylesForFlight = { R.style.missionListItemBlackBigBold,
			R.style.missionListItemBlackBigBold, R.style.missionListItemBlackBigBold,
			R.style.missionListItemRedBigBold, R.style.missionListItemGreenBigBold, R.style.missionListItemGrayBigBold };
	private static final int[] tailNumberBackgroundFlight = { R.drawable.mission_item_tailnumber_bg_gray,
			R.drawable.mission_item_tailnumber_bg_gray, R.drawable.mission_item_tailnumber_bg_gray,
			R.drawable.mission_item_tailnumber_bg_red, R.drawable.mission_item_tailnumber_bg_green,
			R.drawable.mission_item_tailnumber_bg_gray };

	private static final int[] tailNumberBackgroundMission = { R.drawable.mission_item_tailnumber_bg_blue,
			R.drawable.mission_item_tailnumber_bg_blue, R.drawable.mission_item_tailnumber_bg_blue,
			R.drawable.mission_item_tailnumber_bg_red, R.drawable.mission_item_tailnumber_bg_green,
			R.drawable.mission_item_tailnumber_bg_gray };

	/**
	 * These fields are filled by ButterKnife.inject in the constructor and must not be private,
	 * because the injector writes them directly.
	 */
	@InjectView(R.id.missionRemainingTime)
	TextView missionRemainingTimeText;
	@InjectView(R.id.airlineIcon)
	ImageView airlineIcon;
	@InjectView(R.id.gateName)
	TextView gateName;
	@InjectView(R.id.flightStatus)
	TextView missionTypeText;

	@InjectView(R.id.arrivingAirportAircraft)
	TextView arrivingAirportAircraft;
	@InjectView(R.id.departingAirportAircraft)
	TextView departingAirportAircraft;
	@InjectView(R.id.aircraftArrivalTime)
	TextView arrivalTime;
	@InjectView(R.id.aircraftDepartureTime)
	TextView departureTime;
	@InjectView(R.id.missionTailNumber)
	TextView tailNumber;
	@InjectView(R.id.kitchen_departure_label)
	TextView kitchenDepartureLabel;
	@InjectView(R.id.kitchen_departure_time)
	TextView kitchenDepartureTime;
	@InjectView(R.id.food_code)
	TextView foodCode;
	@InjectView(R.id.equipment_code)
	TextView equipmentCode;
	@InjectView(R.id.flight_type)
	TextView flightType;

	@InjectView(R.id.accept_mission)
	Button acceptMission;

	@InjectView(R.id.tail_number_section)
	FrameLayout tailNumberSection;

	// flight attributes
	private Flight.ScheduleStatus scheduleStatus;

	private Mission missionData;

	private Context context;
	/**
	 * Read only inside populateViews, so a change takes effect on the next setMissionData call.
	 */
	private boolean timeEnabled = true;
	private final View rootView;
	/**
	 * Loaded once per row; when it is null, setCustomFeatures skips kitchen departure, food code
	 * and equipment code entirely.
	 */
	private AppearanceSettings appearanceSettings;

	public MissionListItemView(Context context, View rootView) {
		this.context = context;
		// Must run before any view field is touched below, since every injected field is null
		// until then.
		ButterKnife.inject(this, rootView);
		this.rootView = rootView;

		missionTypeText.setTextAppearance(context, R.style.missionListItemBlack);

		gateName.setTextAppearance(context, R.style.missionListItemBlackBold);
		tailNumber.setTextAppearance(context, R.style.missionListItemBlackBold);

		arrivingAirportAircraft.setTextAppearance(context, R.style.missionListItemBlack);
		arrivalTime.setTextAppearance(context, R.style.missionListItemBlack);
		departureTime.setTextAppearance(context, R.style.missionListItemBlack);
		departingAirportAircraft.setTextAppearance(context, R.style.missionListItemBlack);
		// tailNumber was styled just above as well; this later call is the one that stays in
		// effect until updateViewColors runs.
		tailNumber.setTextAppearance(context, R.style.missionListItemBlack);

		kitchenDepartureLabel.setTextAppearance(context, R.style.missionListItemBlack);
		kitchenDepartureTime.setTextAppearance(context, R.style.missionListItemBlack);
		foodCode.setTextAppearance(context, R.style.missionListItemBlack);
		equipmentCode.setTextAppearance(context, R.style.missionListItemBlack);
		flightType.setTextAppearance(context, R.style.missionListItemBlack);

		// Fetched at construction, so later changes to the stored settings only reach rows created
		// afterwards.
		appearanceSettings = ConfigurationServiceRetrofit.getInstance().getAppearanceSettingsFromDb();

	}

	public Mission getMissionData() {
		return missionData;
	}

	/**
	 * Expects a non-null mission; getScheduleStatus is called on it straight away.
	 */
	public void setMissionData(final Mission missionData) {

		this.missionData = missionData;
		this.scheduleStatus = missionData.getScheduleStatus();

		// Text and visibility are written first. Colours come afterwards because setTextAppearance
		// replaces the text colour, and updateViewColors then applies its own colour override on
		// top.
		refreshView();

		updateViewColors();
	}

	private void refreshView() {

		// The airline comes from the airplane configuration when one exists, otherwise from the
		// flight, and the mission's logo URL is taken from it.
		final String logo = (missionData.getAirplaneConfiguration() != null ? missionData.getAirplaneConfiguration()
				.getAirline() : missionData.getFlight().getAirline()).logo;

		// COMPLETED and AUDITED missions use the same airline's disabledLogo instead; every other
		// status, including null, keeps the normal logo.
		final String logoURL = MissionStatus.COMPLETED.equalsIgnoreCase(missionData.getStatus()) || MissionStatus.AUDITED.equalsIgnoreCase(missionData.getStatus()) ?
				missionData.getAirplaneConfiguration() != null ? missionData.getAirplaneConfiguration()
						.getAirline().disabledLogo : missionData.getFlight().getAirline().disabledLogo : logo;

		// Picasso shows default_airline while loading and call_error if the load fails, and it
		// loads into airlineIcon.
		Picasso.with(CyriRioApplication.getInstance().getApplicationContext()).load(logoURL)
				.placeholder(R.drawable.default_airline).error(R.drawable.call_error).into(airlineIcon);

		populateViews();

		setArrivalAndDepartureAirport();
		setArrivalAndDepartureTime();
		setCustomFeatures();
	}

	private void setCustomFeatures() {

		if (appearanceSettings == null) return;
		setKDTime();
		setFoodCode();
		setEquipmentCode();

	}

	private void setKDTime() {

		// INVISIBLE keeps the block's space in the row, so the layout does not shift when kitchen
		// departure is hidden.
		if (!appearanceSettings.isHomeBaseDepartureVisible()) {
			rootView.findViewById(R.id.kitchen_departure).setVisibility(View.INVISIBLE);

		} else {

			// The offset must be non-null here, because setKitchenDepartureTime unboxes it.
			if (missionData.getHomeBaseDepartureOffset() != null) {
				rootView.findViewById(R.id.kitchen_departure).setVisibility(View.VISIBLE);
				setKitchenDepartureTime(appearanceSettings);
			} else {
				rootView.findViewById(R.id.kitchen_departure).setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setFoodCode() {

		if (!appearanceSettings.isFoodIndicatorVisible()) {
			foodCode.setVisibility(View.INVISIBLE);
		} else {
			// Reads the flight's extended property "foodCode"; a null value hides the view, while
			// any other string, even an empty one, is shown.
			final String foodCodeProperty = missionData.getFlight().getExtendedPropertyValue("foodCode");

			if (foodCodeProperty != null) {

				foodCode.setVisibility(View.VISIBLE);
				foodCode.setText(foodCodeProperty);

			} else {
				foodCode.setVisibility(View.INVISIBLE);
			}
		}

	}

	private void setEquipmentCode() {

		// Equipment uses GONE, unlike food code and kitchen departure, so its space collapses when
		// it is hidden.
		if (!appearanceSettings.isEquipmentNameVisible())
			equipmentCode.setVisibility(View.GONE);
		else {

			// The airplane configuration takes priority; when a configuration exists, the flight's
			// tail number is not consulted even if the configuration lacks an airplane name.
			if (missionData.getAirplaneConfiguration() != null) {
				if (missionData.getAirplaneConfiguration().getTailNumber() != null && missionData.getAirplaneConfiguration()
						.getTailNumber().getAirplaneName() != null) {
					settingEquipmentCode(missionData.getAirplaneConfiguration().getTailNumber()
							.getAirplaneName());
				} else {
					equipmentCode.setVisibility(View.GONE);
				}
			} else {

				if (missionData.getFlight() != null && missionData.getFlight().getAirplaneTailNumber() != null &&
						missionData.getFlight().getAirplaneTailNumber().getAirplaneName() != null) {

					settingEquipmentCode(missionData.getFlight().getAirplaneTailNumber().getAirplaneName());
				} else {
					equipmentCode.setVisibility(View.GONE);
				}

			}

		}
	}

	private void settingEquipmentCode(final String name) {
		equipmentCode.setVisibility(View.VISIBLE);
		equipmentCode.setText(name);
	}

	private void populateViews() {
		// A mission counts as persisted when its id is above 0 and its status is non-null. Such a
		// mission shows its own airport location when it has one. It falls back to the flight's
		// location only if it has a mission configuration and no location other than the
		// schedule's; otherwise the gate is hidden. Missions that are not persisted always use the
		// flight location.
		boolean useFlightLocation = false;
		if (missionData.getId() > 0 && missionData.getStatus() != null) {
			if (missionData.getAirportLocation() != null) {
				gateName.setVisibility(View.VISIBLE);
				gateName.setText(missionData.getAirportLocation().getName().toUpperCase());

			} else if (missionData.hasMissionConfiguration() && !missionData.hasOtherLocationThanSchedule()) {
				useFlightLocation = true;
			} else {
				gateName.setText("");
				gateName.setVisibility(View.GONE);

			}
		} else {
			useFlightLocation = true;
		}

		if (useFlightLocation) {

			// The flight's location is picked by the mission's schedule reference, and null hides
			// the gate.
			if (missionData.getFlight().getCurrentLocationBasedOnScheduleReference(missionData.getScheduleReference()) != null) {
				gateName.setText(missionData.getFlight()
						.getCurrentLocationBasedOnScheduleReference(missionData.getScheduleReference()).getName()
						.toUpperCase());
				gateName.setVisibility(View.VISIBLE);
			} else {
				gateName.setText("");
				gateName.setVisibility(View.GONE);
			}
		}

		// The mission type label tries, in order, the mission's own type, its default type, and
		// then the flight's type for the current job id and schedule reference. It is made
		// INVISIBLE only when all three are null.
		if (missionData.getMissionType() != null) {
			missionTypeText.setText(missionData.getMissionType().getName());
			missionTypeText.setVisibility(View.VISIBLE);

		} else if (missionData.getDefaultMissionType() != null) {
			missionTypeText.setText(missionData.getDefaultMissionType().getName());
			missionTypeText.setVisibility(View.VISIBLE);
		} else {
			final MissionType m = missionData.getFlight().getMissionTypeBasedOnScheduleReference(
					PreferencesHelper.getCurrentJobId(context), missionData.getScheduleReference());
			if (m != null) {
				missionTypeText.setText(m.name);
				missionTypeText.setVisibility(View.VISIBLE);
			} else {
				missionTypeText.setVisibility(View.INVISIBLE);

			}
		}

		// Flight entries never show the remaining-time line; non-flight entries show it only when
		// timeEnabled is set and updateTime accepts the status.
		if (timeEnabled && !missionData.isFlight()) {
			updateTime();
		} else {
			missionRemainingTimeText.setVisibility(View.GONE);
		}

		//tail number
		if (missionData.getAirplaneConfiguration() != null && missionData.getAirplaneConfiguration()
				.getTailNumber() != null) {
			tailNumber.setText(missionData.getAirplaneConfiguration().getTailNumber().getCode());

		} else if (missionData.getFlight() != null && missionData.getFlight().getAirplaneTailNumber() != null) {
			tailNumber.setText(missionData.getFlight().getAirplaneTailNumber().getCode());

		} else {
			tailNumber.setText(MISSING_VALUE);
		}

		// Schedule references 0 and 1 hide the flight-type label. Any other value is mapped
		// through ScheduleReferenceEnum to a string resource, so the value must be one that
		// obtainValue recognises.
		if (missionData.getScheduleReference() != 0 & missionData.getScheduleReference() != 1) {
			flightType.setVisibility(View.VISIBLE);
			flightType.setText(context.getString(ScheduleReferenceEnum.obtainValue(missionData.getScheduleReference())
					.getStringSegmentRefCode()));
		} else {
			flightType.setVisibility(View.GONE);
		}

	}

	private void setArrivalAndDepartureAirport() {

		//arrivingAirportAircraft
		if (missionData.getFlight().getArrivingSegmentAirport() != null) {

			// Produces "code/segment", such as "ABC/123".
			arrivingAirportAircraft.setText(getFormatedAirportAircraft(missionData.getFlight()
					.getArrivingSegmentAirport().getCode(), missionData.getFlight().getArrivingSegmentNumber()));
		} else {
			arrivingAirportAircraft.setText(MISSING_AIRPORT_TEXT);
		}

		//departingAirportAircraft
		if (missionData.getFlight().getDepartingSegmentAirport() != null) {
			departingAirportAircraft.setText(getFormatedAirportAircraft(missionData.getFlight()
					.getDepartingSegmentAirport().getCode(), missionData.getFlight().getDepartingSegmentNumber()));
		} else {
			departingAirportAircraft.setText(MISSING_AIRPORT_TEXT);
		}

		// Visibility is decided by comparing the text with "- - -", which appears only when the
		// airport is null. A present airport with an empty code gives "---/---", which does not
		// match, so that view stays visible.
		if (MISSING_AIRPORT_TEXT.equalsIgnoreCase(arrivingAirportAircraft.getText().toString()))
			arrivingAirportAircraft.setVisibility(View.INVISIBLE);
		else
			arrivingAirportAircraft.setVisibility(View.VISIBLE);

		if (MISSING_AIRPORT_TEXT.equalsIgnoreCase(departingAirportAircraft.getText().toString()))
			departingAirportAircraft.setVisibility(View.INVISIBLE);
		else
			departingAirportAircraft.setVisibility(View.VISIBLE);

	}

	private void setArrivalAndDepartureTime() {

		//arrivalTime
		Calendar calendar = Calendar.getInstance();
		// Arrival is parsed without a null check, so the flight is expected to always carry an
		// arrival date.
		calendar.setTime(JsonDateHelper.parseDate(missionData.getFlight().getArrivalDate()));
		// Rounding to the closest minute happens before formatting, so a time with 30 seconds or
		// more can move up a minute. "kk" is Android's 1–24 hour field.
		calendar = DateUtil.roundToClosestMinute(calendar);

		final String _arrivalTime = DateFormat.format(HOUR_FORMAT, calendar).toString();
		String _departureTime;

		//departureTime
		if (missionData.getFlight().getDepartureDate() != null) {
			// The same Calendar is reused for departure; the arrival string was already captured,
			// so overwriting it is harmless.
			calendar.setTime(JsonDateHelper.parseDate(missionData.getFlight().getDepartureDate()));
			calendar = DateUtil.roundToClosestMinute(calendar);

			_departureTime = DateFormat.format(HOUR_FORMAT, calendar).toString();

		} else {

			_departureTime = MISSING_VALUE;

		}

		// A delayed segment appends " (D)" to its time; a missing departure shows "--" and still
		// gets the suffix if delayed.
		arrivalTime.setText(_arrivalTime + ((missionData.getFlight().isArrivingSegmentDelayed()) ? " (D)" : ""));
		departureTime.setText(_departureTime + ((!missionData.getFlight().isDepartingSegmentDelayed()) ? "" : " (D)"));

	}

	public void setKitchenDepartureTime(final AppearanceSettings appearanceSettings1) {

		// Builds today's local midnight by clearing the hours, minutes and seconds of the current
		// time. Milliseconds are kept but do not affect the kk:mm output.
		Date date = new Date();
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		// Adds the offset in minutes, so 90 gives 01:30. A negative offset such as -30 lands on
		// the previous day and shows 23:30.
		date.setTime(date.getTime() + missionData.getHomeBaseDepartureOffset().intValue() * 60 * 1000);

		final String _kitchenDepartureTime = DateFormat.format(HOUR_FORMAT, date).toString();

		// The label text comes from the settings argument, not from the field, so the caller
		// chooses which settings supply the display name.
		kitchenDepartureLabel.setText(appearanceSettings1.getHomeBaseDepartureDisplayName());
		kitchenDepartureTime.setText(_kitchenDepartureTime);

	}

	/**
	 * code must be non-null, because its length is read. An empty code or an empty/null segment
	 * each become "---"; for example ("", null) gives "---/---".
	 */
	public static String getFormatedAirportAircraft(final String code, final String segmentNumber) {
		return (code.length() == 0 ? "---" : code) + "/" +
				(segmentNumber == null || segmentNumber.length() == 0 ? "---" : segmentNumber);
	}

	private void updateViewColors() {

		// Every style lookup here indexes by scheduleStatus.ordinal(), so scheduleStatus must be
		// non-null and its ordinal must be at most 5.
		if (this.missionData.isFlight()) {
			missionTypeText.setTextAppearance(context, regularTextStylesFlight[scheduleStatus.ordinal()]);
			gateName.setTextAppearance(context, boldTextStylesForFlight[scheduleStatus.ordinal()]);
			tailNumber.setTextAppearance(context, tailNumberStylesForFlight[scheduleStatus.ordinal()]);
			// Flight entries get a gray tail-number background for ordinals 0–2, while missions
			// get blue there.
			tailNumber.setBackgroundResource(tailNumberBackgroundFlight[scheduleStatus.ordinal()]);

			arrivingAirportAircraft.setTextAppearance(context, regularTextStylesFlight[scheduleStatus.ordinal()]);
			arrivalTime.setTextAppearance(context, regularTextStylesFlight[scheduleStatus.ordinal()]);
			departingAirportAircraft.setTextAppearance(context, regularTextStylesFlight[scheduleStatus.ordinal()]);
			departureTime.setTextAppearance(context, regularTextStylesFlight[scheduleStatus.ordinal()]);

			kitchenDepartureLabel.setTextAppearance(context, regularTextStylesFlight[scheduleStatus.ordinal()]);
			kitchenDepartureTime.setTextAppearance(context, regularTextStylesFlight[scheduleStatus.ordinal()]);
			foodCode.setTextAppearance(context, regularTextStylesFlight[scheduleStatus.ordinal()]);
			equipmentCode.setTextAppearance(context, regularTextStylesFlight[scheduleStatus.ordinal()]);
			flightType.setTextAppearance(context, regularTextStylesFlight[scheduleStatus.ordinal()]);


		} else {
			missionTypeText.setTextAppearance(context, regularTextStylesMission[scheduleStatus.ordinal()]);
			gateName.setTextAppearance(context, boldTextStyles[scheduleStatus.ordinal()]);
			tailNumber.setTextAppearance(context, tailNumberStyles[scheduleStatus.ordinal()]);
			tailNumber.setBackgroundResource(tailNumberBackgroundMission[scheduleStatus.ordinal()]);

			arrivingAirportAircraft.setTextAppearance(context, regularTextStylesMission[scheduleStatus.ordinal()]);
			departingAirportAircraft.setTextAppearance(context, regularTextStylesMission[scheduleStatus.ordinal()]);
			arrivalTime.setTextAppearance(context, regularTextStylesMission[scheduleStatus.ordinal()]);
			departureTime.setTextAppearance(context, regularTextStylesMission[scheduleStatus.ordinal()]);

			kitchenDepartureLabel.setTextAppearance(context, regularTextStylesMission[scheduleStatus.ordinal()]);
			kitchenDepartureTime.setTextAppearance(context, regularTextStylesMission[scheduleStatus.ordinal()]);
			foodCode.setTextAppearance(context, regularTextStylesMission[scheduleStatus.ordinal()]);
			equipmentCode.setTextAppearance(context, regularTextStylesMission[scheduleStatus.ordinal()]);
			flightType.setTextAppearance(context, regularTextStylesMission[scheduleStatus.ordinal()]);


		}

		// Applied after all setTextAppearance calls, since those would overwrite this colour.
		// ACCEPTED and NOT_STARTED missions show the food code in red.
		if (missionData.getStatus() != null &&
				missionData.statusIn(MissionStatus.ACCEPTED, MissionStatus.NOT_STARTED)) {
			foodCode.setTextColor(ContextCompat.getColor(context, R.color.cyririoRed));
		}

	}

	public void updateTime() {

		//Show missionRemainingTimeText just when mission is started or paused
		if (!MissionStatus.STARTED.equalsIgnoreCase(missionData.getStatus()) &&
				!MissionStatus.PAUSED.equalsIgnoreCase(missionData.getStatus())) {
			missionRemainingTimeText.setVisibility(View.GONE);

		} else {

			missionRemainingTimeText.setVisibility(View.VISIBLE);
			if (MissionStatus.STARTED.equalsIgnoreCase(missionData.getStatus())) {
				// The running label and the formatted remaining time are separated by four spaces;
				// getRemainingTime is treated as seconds by getMissionTimeString.
				missionRemainingTimeText.setText(context.getString(R.string.list_item_running_mission) + "    " + getMissionTimeString(missionData.getRemainingTime()));

			} else if (MissionStatus.PAUSED.equalsIgnoreCase(missionData.getStatus())) {

				// A paused mission shows a fixed "--:--" instead of the remaining time.
				missionRemainingTimeText.setText(context.getString(R.string.list_item_paused_mission) + "    " + MISSING_VALUE + ":" + MISSING_VALUE);
			}

			// Colour follows the sign of the remaining time for both states: red when overdue,
			// green from 0 upwards.
			if (missionData.getRemainingTime() < 0) {
				missionRemainingTimeText.setTextColor(ContextCompat.getColor(context, R.color.cyririoRed));
			} else {
				missionRemainingTimeText.setTextColor(ContextCompat.getColor(context, R.color.cyririoGreen));
			}
		}

	}


	/**
	 * Input is in seconds. Values above 3600 give hh:mm:ss, so 3725 gives "01:02:05". Values from
	 * 0 to 3600 give mm:ss, so exactly 3600 gives "60:00". Negative values format their absolute
	 * value with a leading "-", so -75 gives "-01:15".
	 */
	public static String getMissionTimeString(int missionRemainingTime) {

		if (missionRemainingTime > 3600) {

			final int hours = missionRemainingTime / 3600;
			// Pads with one zero below 10; hours of 100 or more print in full, such as 360000
			// seconds giving "100:00:00".
			final String hoursText = (hours > 9 ? "" : "0") + hours;

			missionRemainingTime %= 3600;

			final int minutes = missionRemainingTime / 60;
			final String minutesText = (minutes > 9 ? "" : "0") + minutes;

			missionRemainingTime %= 60;
			final String seconds = (missionRemainingTime > 9 ? "" + missionRemainingTime : "0" + missionRemainingTime);

			return hoursText + ":" + minutesText + ":" + seconds;


		} else if (missionRemainingTime >= 0) {


			final int minutes = missionRemainingTime / 60;
			final String minutesText = (minutes > 9 ? "" : "0") + minutes;

			missionRemainingTime %= 60;
			final String seconds = (missionRemainingTime > 9 ? "" + missionRemainingTime : "0" + missionRemainingTime);

			return minutesText + ":" + seconds;

		} else {

			return "-" + getMissionTimeString(Math.abs(missionRemainingTime));

		}
	}


	/**
	 * Exposes the accept button so the owner of the row can attach its click handling; this class
	 * does not set a listener on it.
	 */
	public Button getAcceptMission() {
		return acceptMission;
	}

	/**
	 * Must be called before setMissionData to affect the row being filled, since the flag is only
	 * read while the views are populated.
	 */
	public void setTimeEnabled(boolean timeEnabled) {
		this.timeEnabled = timeEnabled;
	}

	public FrameLayout getTailNumberSection() {
		return tailNumberSection;
	}
}
