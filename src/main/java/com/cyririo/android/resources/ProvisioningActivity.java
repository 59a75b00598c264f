/*
 * Lets the user pick an airline, a mission type and an airplane section, then fetches the
 * provisioning items for that choice and opens ProvisioningMainActivity with them. onCreate sends
 * two asynchronous requests. One fills the three choice lists and builds the pick dialogs through
 * setUpCriteria and createDialogs. The other builds the TaskCriteriaFilter that narrows those
 * lists. Each pick goes through its Selected method, which clears all picks when a different value
 * replaces an existing one, then applyFilter narrows the unpicked lists from the full copies and
 * rebuilds the dialogs. Until the filter arrives, applyFilter does nothing and the lists stay
 * unfiltered.
 */
package com.cyririo.android.resources;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.MissionOtherSelector;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.resources.model.AirplaneSection;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.resources.model.ProvisioningData;
import com.cyririo.android.resources.model.TaskCriteriaFilter;
import com.cyririo.android.resources.model.TaskResourceCombination;
import com.cyririo.android.server.ResourcesService;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

public class ProvisioningActivity extends Activity {

	/**
	 * Intent extra keys that ProvisioningMainActivity reads back under the same names.
	 */
	public static final String EXTRA_PROVISIONING_DATA = "ProvisioningData";
	public static final String EXTRA_AIRLINE_DATA = "AirlineData";
	public static final String EXTRA_MISSION_TYPE_DATA = "MissionTypeData";
	public static final String EXTRA_AIRPLANE_SECTION_DATA = "AirplaneSectionData";

	/**
	 * Log tag for the filter debug output and the logged request failures.
	 */
	private static final String TAG = "SearchTasksActivity";

	/**
	 * The current lists (airlines, missionTypes, airplaneSections) feed the dialog items and are
	 * indexed by the dialog position. The All lists are full copies taken in setUpCriteria, which
	 * applyFilter narrows from.
	 */
	private ArrayList<Airline> airlines, airlinesAll;
	private ArrayList<MissionType> missionTypes, missionTypesAll;
	private ArrayList<AirplaneSection> airplaneSections, airplaneSectionsAll;

	/**
	 * Recreated whenever the current lists change, so a dialog's item index always lines up with
	 * the list it was built from.
	 */
	private AlertDialog airlineDialog, missionTypeDialog, sectionDialog;

	/**
	 * Null until the filter request succeeds; applyFilter and resetFilters both check for that.
	 */
	private TaskCriteriaFilter criteriaFilter;
	private MissionOtherSelector airlineSelector, missionTypeSelector, sectionSelector;

	/**
	 * The current picks; all three must be non-null before getProvisioningData sends its request.
	 */
	private Airline selectedAirline;
	private MissionType selectedMissionType;
	private AirplaneSection selectedAirplaneSection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds the content.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.jobaps_provisioning);
		// The custom title layout can only be installed once the feature is requested and the
		// content view is set.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.provisioning_title);
		findViewById(R.id.provisioningBackButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button submitBtn = (Button) findViewById(R.id.submitProvisioningQueryBtn);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getProvisioningData();
			}
		});
		TextView title = (TextView) findViewById(R.id.provisioningTitle);

		airlineSelector = (MissionOtherSelector) findViewById(R.id.airlineSelector);
		missionTypeSelector = (MissionOtherSelector) findViewById(R.id.missionTypeSelector);
		sectionSelector = (MissionOtherSelector) findViewById(R.id.sectionSelector);

		airlineSelector.setLabel(getString(R.string.resources_airline_criteria_label));
		missionTypeSelector.setLabel(getString(R.string.resources_mission_criteria_label));
		sectionSelector.setLabel(getString(R.string.resources_section_criteria_label));
		airlineSelector.setIconResource(R.drawable.airline_icon);
		missionTypeSelector.setIconResource(R.drawable.mission_type_icon);
		sectionSelector.setIconResource(R.drawable.section_icon);

		// The dialogs are created only when all three lists arrive non-null. Until then the
		// selectors have no label click listener, because createDialogs sets it, so tapping them
		// opens nothing.
		ResourcesService.getInstance().getProvisioningSearchCriteria(new ResourcesService.Callback() {

			@Override
			public void onProvisioningSearchResult(ArrayList<MissionType> missionTypes, ArrayList<Airline> airlines,
					ArrayList<AirplaneSection> sections, AsyncRequestResponse response, Throwable exception) {
				if (missionTypes != null && airlines != null && sections != null) {
					setUpCriteria(missionTypes, airlines, sections);
				} else {
					CyririoErrorHelper.handleAsyncResponseError(response, exception, ProvisioningActivity.this);
				}
			}
		}, PreferencesHelper.getToken(this));


		// A failed filter request is only logged, so the screen keeps working with unfiltered
		// lists.
		ResourcesService.getInstance().getProvisioningSearchFilters(new ResourcesService.Callback() {

			@Override
			public void onTaskSearchFilterResult(ArrayList<TaskResourceCombination> filters, AsyncRequestResponse response,
					Throwable exception) {
				if (filters == null) {
					CyririoErrorHelper.logException(TAG,
							response.getErrorCode() + " " + response.getMessage(), exception);
					return;
				}
				Log.d(TAG, filters.toString());
				criteriaFilter = new TaskCriteriaFilter(filters);
			}
		}, PreferencesHelper.getToken(this));
	}

	/**
	 * ArrayList.clone gives a separate list object, so the All copies keep the full set after
	 * applyFilter replaces the current lists with filtered ones.
	 */
	protected void setUpCriteria(ArrayList<MissionType> missionTypes, ArrayList<Airline> airlines,
			ArrayList<AirplaneSection> airplaneSections) {
		this.missionTypes = missionTypes;
		this.airlines = airlines;
		this.airplaneSections = airplaneSections;
		
		missionTypesAll = (ArrayList<MissionType>) missionTypes.clone();
		airlinesAll = (ArrayList<Airline>) airlines.clone();
		airplaneSectionsAll = (ArrayList<AirplaneSection>) airplaneSections.clone();
		
		createDialogs();

	}

	/**
	 * Sends the request only when all three picks are set; otherwise it shows a toast and returns.
	 */
	public void getProvisioningData() {
		if (selectedAirline == null || selectedAirplaneSection == null || selectedMissionType == null) {
			Toast.makeText(this, getString(R.string.provisioning_please_select_a_value_text), Toast.LENGTH_SHORT).show();
			return;
		}
		// The result is passed on even when null, and displayProvisioningData turns null or empty
		// into a toast.
		ResourcesService.getInstance().getProvisioningItems(new ResourcesService.Callback() {

			@Override
			public void onProvisioningItemsResult(ArrayList<ProvisioningData> provisioningData, AsyncRequestResponse response,
					Throwable exception) {
				if (provisioningData == null) {
					CyririoErrorHelper.logException(TAG,
							response.getErrorCode() + " " + response.getMessage(), exception);
				}
				displayProvisioningData(provisioningData);

			}
		}, PreferencesHelper.getToken(this), selectedAirline.getId(), selectedAirplaneSection.getId(), selectedMissionType.getId());
	}

	/**
	 * Passes the items and the three picks as Parcelable extras, so the next screen can show the
	 * header and open details without another request.
	 */
	public void displayProvisioningData(ArrayList<ProvisioningData> provisioningData) {
		if (provisioningData == null || provisioningData.isEmpty()) {
			Toast.makeText(this, R.string.no_provisioning_data_for_the_selected_values, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, ProvisioningMainActivity.class);
		intent.putParcelableArrayListExtra(EXTRA_PROVISIONING_DATA, provisioningData);
		intent.putExtra(EXTRA_AIRLINE_DATA, selectedAirline);
		intent.putExtra(EXTRA_MISSION_TYPE_DATA, selectedMissionType);
		intent.putExtra(EXTRA_AIRPLANE_SECTION_DATA, selectedAirplaneSection);
		startActivity(intent);
	}
	
	
	/**
	 * Labels are built in list order, so the dialog's which index maps straight to
	 * airlines.get(which). An empty list gives an empty dialog.
	 */
	private String[] createAirlineDialogItems() {
		String[] airlineData = new String[airlines.size()];
		for (int i = 0; i < airlines.size(); i++) {
			airlineData[i] = airlines.get(i).name;
		}
		return airlineData;
	}
	
	/**
	 * Same index-to-position mapping as the airline labels, for airplaneSections.
	 */
	private String[] createAirplaneSectionsDialogItems() {
		String[] airlineData = new String[airplaneSections.size()];
		for (int i = 0; i < airplaneSections.size(); i++) {
			airlineData[i] = airplaneSections.get(i).name;
		}
		return airlineData;
	}
	
	/**
	 * Same index-to-position mapping as the airline labels, for missionTypes.
	 */
	private String[] createMissionTypesDialogItems() {
		String[] missionTypeData = new String[missionTypes.size()];
		for (int i = 0; i < missionTypes.size(); i++) {
			missionTypeData[i] = missionTypes.get(i).name;
		}
		return missionTypeData;
	}
	
	/**
	 * Builds one dialog per category, and each item click passes its index to the matching
	 * Selected method. The label listeners read the dialog fields at click time, so they always
	 * show the newest dialog after a rebuild.
	 */
	private void createDialogs() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(createAirlineDialogItems(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				airlineSelected(which);
			}
		});
		airlineDialog = builder.create();

		builder = new AlertDialog.Builder(this);
		builder.setItems(createMissionTypesDialogItems(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				missionTypeSelected(which);
			}
		});
		missionTypeDialog = builder.create();
		
		builder = new AlertDialog.Builder(this);
		builder.setItems(createAirplaneSectionsDialogItems(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				airplaneSectionSelected(which);
			}
		});
		sectionDialog = builder.create();
		
		airlineSelector.setLabelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				airlineDialog.show();

			}
		});
		missionTypeSelector.setLabelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				missionTypeDialog.show();

			}
		});
		sectionSelector.setLabelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sectionDialog.show();
			}
		});
	}

	/**
	 * Reads the selectors' isSet rather than the selected fields. After resetFilters resets the
	 * selectors, the button is disabled until all three are picked again.
	 */
	private void validateAndEnableSubmit() {
		// Enable submit button only if airline, section and mission type are filled
		
		if(!airlineSelector.isSet()){
			findViewById(R.id.submitProvisioningQueryBtn).setEnabled(false);
			return;
		}

		if(!sectionSelector.isSet()){
			findViewById(R.id.submitProvisioningQueryBtn).setEnabled(false);
			return;
		}

		if(!missionTypeSelector.isSet()){
			findViewById(R.id.submitProvisioningQueryBtn).setEnabled(false);
			return;
		}
		findViewById(R.id.submitProvisioningQueryBtn).setEnabled(true);
	}

	/** Called when the user selects an airline from airline dialogbox. */
	public void airlineSelected(int index) {

		// Objects are compared by reference. Picking a different airline clears every pick and the
		// filter state before the new one is set. Example: with airline A and section S picked,
		// choosing airline B drops S, so applyFilter rebuilds the mission type and section lists
		// for B alone. Picking A again changes nothing else.
		if (selectedAirline != null && selectedAirline != airlines.get(index)) {
			resetFilters();
		}
		// Reads from the current list, because that is the list the dialog items were built from.
		selectedAirline = airlines.get(index);
		airlineSelector.setValue(selectedAirline.name);
		airlineSelector.setSelectedColor(true);
		// Filtering comes first so the remaining lists reflect the new pick; then the submit
		// button state is refreshed.
		applyFilter();
		validateAndEnableSubmit();
	}

	/** Called when the user selects a mission type from mission type dialogbox. */
	public void missionTypeSelected(int index) {

		// Same rule as for airlines: a different mission type clears all picks and the filter
		// state first.
		if (selectedMissionType != null && selectedMissionType != missionTypes.get(index)) {
			resetFilters();
		}
		selectedMissionType = missionTypes.get(index);
		missionTypeSelector.setValue(selectedMissionType.name);
		missionTypeSelector.setSelectedColor(true);
		applyFilter();
		validateAndEnableSubmit();
	}

	/** Called when the user selects an airplane section from section dialogbox. */
	public void airplaneSectionSelected(int index) {

		// Same rule as for airlines: a different section clears all picks and the filter state
		// first.
		if (selectedAirplaneSection != null && selectedAirplaneSection != airplaneSections.get(index)) {
			resetFilters();
		}
		selectedAirplaneSection = airplaneSections.get(index);
		sectionSelector.setValue(selectedAirplaneSection.name);
		sectionSelector.setSelectedColor(true);
		applyFilter();
		validateAndEnableSubmit();
	}

	/**
	 * Clears the picks, the selector displays and the filter state. The current lists are left as
	 * they are until applyFilter recomputes them.
	 */
	private void resetFilters() {
		selectedAirline = null;
		selectedAirplaneSection = null;
		selectedMissionType = null;
		airlineSelector.reset();
		sectionSelector.reset();
		missionTypeSelector.reset();
		if (criteriaFilter != null) {
			criteriaFilter.reset();
		}
	}


	/**
	 * Only lists whose category has no pick are recomputed from the full copies. A picked category
	 * keeps its list, so its chosen index stays valid. Example: with only an airline picked,
	 * missionTypes and airplaneSections are rebuilt and airlines is left unchanged.
	 */
	private void applyFilter() {
		if (criteriaFilter == null) {
			return;
		}
		criteriaFilter.applyFilter(null, selectedMissionType, selectedAirline, selectedAirplaneSection);
		Log.d(TAG, "Current filter: " + criteriaFilter.getFilters().toString());
		
		if(selectedMissionType == null){
			missionTypes = criteriaFilter.filterMissionTypes(missionTypesAll);
		}
		if(selectedAirline == null){
			airlines = criteriaFilter.filterAirlines(airlinesAll);
		}
		if(selectedAirplaneSection == null){
			airplaneSections = criteriaFilter.filterAirplaneSections(airplaneSectionsAll);
		}
		// The dialogs are rebuilt so their items match the recomputed lists.
		createDialogs();

	}

}
