/*
 * Accepts an existing mission, or creates and accepts one, from a form shown on a shared accept
 * layout. onCreate closes the screen when the mission service reports finished or there is no
 * current mission. Otherwise it fills locked flight, airline and aircraft fields and a location
 * from the current mission, then starts loading tail numbers, mission types and airport locations.
 * As each load finishes, onEventMainThread re-checks whether Accept can be enabled. Accept stays
 * disabled until a location, mission type, tail number and variant are all set.
 */
package com.cyririo.android.jobapps.missions;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.cyririo.android.R;
import com.cyririo.android.missions.model.FutureFlight;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.ScheduleReferenceEnum;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.util.Log;

public class MissionAccept extends AbstractAcceptMission {

	private static final String TAG = MissionAccept.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (GlobalMissionService.getInstance().isFinished()) {
			finish();
			return;
		}

		mission = GlobalMissionService.getInstance().getCurrentMission();

        acceptTitle.setText(R.string.accept_mission_header_text);


		// If the mission is null, we just finish the activity
		if(mission == null) {
			finish();
			return;
		}

		// Current Mission's MissionType Id
		if(mission.getMissionType() != null) {
			// Defaults come from the mission itself and are used to preselect the type and variant
			// when those lists load.
			defaultMissionType = mission.getMissionType().getId();
		}

		// Current Mission's variant code
		if(mission.getVariant() != null) {
			defaultVariantType = mission.getVariant().code;
		}

		// Use the mission type from the extras when they refer to the current mission
		if (getIntent() != null && getIntent().hasExtra("MissionTypeId") && getIntent().hasExtra("MissionId") && getIntent().getIntExtra("MissionId",0) == mission.getId()) {
			defaultMissionType = getIntent().getIntExtra("MissionTypeId",0);
		}

		if(getIntent() != null && getIntent().hasExtra("MissionId")) {
			setTailNumberSection();
		}

		getTeamInformationRequest();

		// Initialize, flight (time/location), airline, aircraft
		populateData();

		Integer regionalCarrierId = null;
		boolean regionalEnabled = false;
		// A regional carrier is passed to the tail number load only when it differs from the main
		// airline; otherwise the load runs with regional off and a null carrier id.
		if (mission.getFlight().getRegionalCarrierAirline() != null) {
			if (mission.getFlight().getRegionalCarrierAirline().getId() != mission.getFlight().getAirline().getId()) {
				regionalCarrierId = mission.getFlight().getRegionalCarrierAirline().getId();
				regionalEnabled = true;
			}
		}

		createdFromFlight = true;
		loadTailNumbers(mission.getFlight().getAirline().getId(), mission.getFlight().getAirplaneModel().getId(), null, regionalEnabled, regionalCarrierId);

		mSubmitButton.setText(R.string.accept);
		int iconSizeRes = getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_size);
		int iconPaddingRes = getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_padding);
		// Icons are drawn as squares of icon size minus padding.
		int shortIconHeight = iconSizeRes - iconPaddingRes;
		Rect rect = new Rect(0, 0, shortIconHeight , shortIconHeight);
		mSubmitButton.setDrawableLeftSize(0,rect);
		// Starts disabled; tryEnablingAcceptButton turns it on once all required choices are made.
		mSubmitButton.setEnabled(false);
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Disables the button before sending. A NOT_STARTED mission is simply accepted;
				// any other status goes through create-and-accept.
				mSubmitButton.setEnabled(false);
				if(MissionStatus.NOT_STARTED.equalsIgnoreCase(mission.getStatus())) {
					sendAcceptMissionRequest();
				} else {
					sendCreateAndAcceptMissionRequest();
				}
			}
		});

		// Type and variant pickers stay locked while mission types load for this flight.
		missionTypeSelector.setLoading(true);
		missionTypeSelector.setEnabled(false);
		missionVariantSelector.setEnabled(false);
		loadMissionTypes(mission.getFlight());

		loadAirportLocations();
	}

    private void initFlightView() {
		initFlightsSegmentView(flightInboundSelector, ScheduleReferenceEnum.ARRIVAL.getCode());
        initFlightsSegmentView(flightOutboundSelector, ScheduleReferenceEnum.DEPARTURE.getCode());
    }

	private void initFlightsSegmentView(MissionOtherSelector selector, int scheduleReference) {
		selector.setIconResource(R.drawable.ic_lock);
		// Both segment views get the same FutureFlight built from the mission's flight; only the
		// label chosen below differs.
		FutureFlight futureFlight = new FutureFlight(mission.getFlight().getArrivingSegmentNumber(), mission.getFlight().getArrivalDate(), mission.getFlight().getDepartureDate(), mission.getFlight().getDepartingSegmentAirport(), mission.getFlight().getDepartingSegmentNumber(), mission.getFlight().getArrivingSegmentAirport());
		if(scheduleReference == ScheduleReferenceEnum.DEPARTURE.getCode()) {
			selector.setLabel(getFlightLabelDeparture(futureFlight));
		} else {
			selector.setLabel(getFlightLabelArrival(futureFlight));
		}
		selector.setEnabled(false);
		selector.setSelectedColor(true);
	}

	private void initAirlineSelector() {
		airlineSelector.setIconResource(R.drawable.ic_lock);
		airlineSelector.setEnabled(false);
		airlineSelector.setLabel(mission.getFlight().getAirline().name);
		airlineSelector.setSelectedColor(true);
	}

	private void initAircraftModelSelector() {
		airplaneModelSelector.setIconResource(R.drawable.ic_lock);
		airplaneModelSelector.setEnabled(false);
		airplaneModelSelector.setLabel(mission.getFlight().getAirplaneModel().getCode());
		airplaneModelSelector.setSelectedColor(true);
	}

	private void populateData() {
		// Flights that are not split, or schedule reference 0 or 1, are forced to
		// COMBINED_ARRIVAL_DEPARTURE, and the mission is updated to match. Any other reference on
		// a split flight keeps its own enum value.
		if(!mission.getFlight().shouldSplitSegments() || mission.getScheduleReference() == 0 || mission.getScheduleReference() == 1) {
			selectedFlightSegment = ScheduleReferenceEnum.COMBINED_ARRIVAL_DEPARTURE;
			mission.setScheduleReference(ScheduleReferenceEnum.COMBINED_ARRIVAL_DEPARTURE.getCode());
		} else {
			selectedFlightSegment = ScheduleReferenceEnum.obtainValue(mission.getScheduleReference());
		}

		// Must run after the schedule reference is settled, since initLocation reads it.
		initFlightView();
		initAirlineSelector();
		initAircraftModelSelector();
		initLocation();
	}

	private void initLocation() {
		// A mission with its own configured location uses its airport location; otherwise the
		// location comes from the flight for the schedule reference. A null or "UNASSIGNED"
		// location leaves selectedLocation unset, which keeps Accept disabled.
		if(mission.hasMissionConfiguration() && mission.hasOtherLocationThanSchedule()) {
			if (mission.getAirportLocation() != null && !mission.getAirportLocation().getName().equals("UNASSIGNED")) {
				selectedLocation = mission.getAirportLocation();
				locationSelector.setLabel(selectedLocation.getName());
				locationSelector.setSelectedColor(true);
			}
		} else {
			if (mission.getFlight().getCurrentLocationBasedOnScheduleReference(mission.getScheduleReference()) != null && !mission.getFlight().getCurrentLocationBasedOnScheduleReference(mission.getScheduleReference()).getName().equals("UNASSIGNED")) {
				selectedLocation = mission.getFlight().getCurrentLocationBasedOnScheduleReference(mission.getScheduleReference());
				locationSelector.setLabel(selectedLocation.getName());
				locationSelector.setSelectedColor(true);
			}
		}
	}

    @Override
	protected void onResume() {
		super.onResume();
	}

	private void tryEnablingAcceptButton() {
		// All four choices are required. Any one missing disables the button again, so the button
		// follows every load event.
		if (selectedLocation != null && selectedMissionType != null && selectedTailNumber != null && missionVariantSelector.isSet()) {
			mSubmitButton.setEnabled(true);
		} else {
			mSubmitButton.setEnabled(false);
		}
	}

	/**
	 * Runs on the main thread for each finished load. The button is re-checked first, whatever the
	 * resource.
	 */
	public void onEventMainThread(LoadResources loadResources) {
		tryEnablingAcceptButton();
		switch (loadResources) {
			case MISSION_TYPES:
				showHideVariantsSeparator();
				break;
			case VARIANTS:
				showHideVariantsSeparator();
				break;
			case LOCATIONS:
				// Mission values and the variants request wait for both locations and a selected
				// mission type.
				if (selectedMissionType != null) {
					setMissionValues();
					executeMissionVariantsRequest();
				}
				break;
			default:
				Log.w(TAG, "Element not supported");
				break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.mission_create_mission;
	}

}
