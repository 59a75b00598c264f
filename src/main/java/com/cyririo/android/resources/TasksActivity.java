/*
 * Lets the user pick a task type, mission type and airline from lists fetched from the server,
 * then opens TaskProcessActivity with the three choices. onCreate starts two requests, one for the
 * full criteria lists and one for the valid combinations, and a two-step CountDownRunnable enables
 * the selectors only after both have succeeded. Each pick stores the choice, narrows the lists of
 * the criteria still unset through the TaskCriteriaFilter, and rebuilds the three dialogs from
 * those lists. Picking a different value for a criterion that is already set first clears every
 * selection.
 */
package com.cyririo.android.resources;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.jobapps.missions.MissionOtherSelector;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.resources.model.AirplaneSection;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.resources.model.TaskCriteriaFilter;
import com.cyririo.android.resources.model.TaskResourceCombination;
import com.cyririo.android.resources.model.TaskType;
import com.cyririo.android.resources.view.TaskProcessActivity;
import com.cyririo.android.server.ResourcesService;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.util.concurrency.CountDownRunnable;

import java.util.ArrayList;

public class TasksActivity extends NotificationActionBarActivity {

	private static final String TAG = "SearchTasksActivity";
	/**
	 * A null selected value means that criterion has not been chosen; resetFilters sets all four
	 * back to null.
	 */
	private TaskType selectedTaskType;
	private MissionType selectedMissionType;
	private Airline selectedAirline;
	private AirplaneSection selectedAirplaneSection;
	
	private TaskCriteriaFilter criteriaFilter;
	/**
	 * Current, possibly narrowed lists that the dialogs display; dialog positions index straight
	 * into them.
	 */
	private ArrayList<TaskType> taskTypes;
	private ArrayList<MissionType> missionTypes;
	private ArrayList<Airline> airlines;
	/**
	 * Shallow copies of the full server lists, so filtering can always start again from the
	 * complete set rather than from an already narrowed list.
	 */
	private ArrayList<TaskType> taskTypesAll;
	private ArrayList<MissionType> missionTypesAll;
	private ArrayList<Airline> airlinesAll;

	public static final String AIRPLANE_CONFIG_ID = "airplaneConfigId";
	public static final String SOURCE_EXTRA = "SOURCE";
	public static final String MISSION_TYPE_KEY = "MISSION_TYPE_KEY";
	/**
	 * These three keys name the extras that goToTaskResources puts on the intent.
	 */
	public static final String TASK_TYPE_KEY = "TASK_TYPE_KEY";
	public static final String AIRLINE_KEY = "AIRLINE_KEY";
	public static final String AIRPLANE_SECTION_KEY = "AIRPLANE_SECTION_KEY";
	
	private CountDownRunnable countDownRunnable;

	private static final int MISSION_TYPE_TAG = 2;
	private static final int AIRLINE_TAG = 1;
	private static final int TASK_TAG = 0;
	private static final int SECTION_TAG = 3;
	/**
	 * Rebuilt by createDialogs whenever the lists change, so each dialog's items stay aligned with
	 * its list.
	 */
	private AlertDialog taskTypeDialog;
	private AlertDialog missionTypeDialog;
	private AlertDialog airlineDialog;
	private MissionOtherSelector taskSelector;
	private MissionOtherSelector missionTypeSelector;
	private MissionOtherSelector airlineSelector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerNotification(ActivityType.MissionStatusChanged);
		setContentView(R.layout.jobapps_tasks);
		
		initCustomActionBar();
		handleNavigationListener();
		
		Button submitBtn = (Button) findViewById(R.id.submitTaskSearchBtn);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				goToTaskResources();				
			}
		});
		
		((TextView)findViewById(R.id.action_bar_title)).setText(R.string.tasks_header_title);
		
		taskSelector =(MissionOtherSelector)findViewById(R.id.taskSelector);
		airlineSelector = (MissionOtherSelector)findViewById(R.id.airlineSelector);
		missionTypeSelector = (MissionOtherSelector)findViewById(R.id.missionTypeSelector);
		
		taskSelector.setLabel(getString(R.string.resources_task_criteria_label));
		airlineSelector.setLabel(getString(R.string.resources_airline_criteria_label));
		missionTypeSelector.setLabel(getString(R.string.resources_mission_criteria_label));
		
		taskSelector.setIconResource(R.drawable.task_icon);
		airlineSelector.setIconResource(R.drawable.airline_icon);
		missionTypeSelector.setIconResource(R.drawable.mission_type_icon);
		
		// All three selectors stay disabled until the countdown below reaches zero.
		taskSelector.setLoading(true);
		taskSelector.setEnabled(false);
		airlineSelector.setEnabled(false);
		missionTypeSelector.setEnabled(false);

		// Enables the selectors once both the criteria and the filters have arrived
		countDownRunnable = new CountDownRunnable(2, new Runnable() {
			@Override
			public void run() {
				taskSelector.setLoading(false);
				taskSelector.setEnabled(true);
				airlineSelector.setEnabled(true);
				missionTypeSelector.setEnabled(true);
			}
		});
		
		//Read all possible options
		ResourcesService.getInstance().getTaskSearchCriteria(new ResourcesService.Callback() {
			
			@Override
			public void onTaskSearchResult(ArrayList<TaskType> taskTypes,
					ArrayList<MissionType> missionTypes,
					ArrayList<Airline> airlines,
					ArrayList<AirplaneSection> airplaneSections,
					AsyncRequestResponse extraData, Throwable error) {
				// A failure returns without counting down, so the selectors stay disabled for the
				// life of the activity.
				if (error != null || taskTypes == null || missionTypes == null || airlines == null) {
					Log.e(TAG, "Task search criteria could not be loaded");
					return;
				}
				// The dialogs are built here, before the countdown, so they already exist when the
				// selectors become usable.
				setUpCriteria(taskTypes, missionTypes, airlines, 
						airplaneSections);
				countDownRunnable.countDown();
			}		
		},PreferencesHelper.getToken(this));
			
		ResourcesService.getInstance().getTaskSearchFilters(new ResourcesService.Callback() {
			
			@Override
			public void onTaskSearchFilterResult(
					ArrayList<TaskResourceCombination> filter,
					AsyncRequestResponse extraData, Throwable error) {
				if (error != null || filter == null) {
					Log.e(TAG, "Task search filters could not be loaded");
					return;
				}
				Log.d(TAG, filter.toString());
				// Stores the valid task/mission/airline combinations; applyFilter does nothing
				// until this is set.
				criteriaFilter = new TaskCriteriaFilter(filter);
				countDownRunnable.countDown();
			}
		},PreferencesHelper.getToken(this));

	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Unregisters the pending countdown when the activity stops.
		if(countDownRunnable != null)
			countDownRunnable.unregister();
	}
	
	private void handleNavigationListener() {
		// The toolbar's navigation button simply closes this activity.
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	protected void goToTaskResources() {
		// All three choices are required; for example, with an airline and a mission type chosen
		// but no task type, only the incomplete message toast appears.
		if(selectedTaskType != null && selectedMissionType != null && selectedAirline != null){
			Intent intent = new Intent(this, TaskProcessActivity.class);
			intent.putExtra(TASK_TYPE_KEY, selectedTaskType);
			intent.putExtra(MISSION_TYPE_KEY, selectedMissionType);
			intent.putExtra(AIRLINE_KEY, selectedAirline);
			startActivity(intent);
		} else {
			Toast.makeText(this, R.string.create_mission_incomplete_message, Toast.LENGTH_SHORT).show();
		}
	}
	
	protected void setUpCriteria(ArrayList<TaskType> taskTypes,
			ArrayList<MissionType> missionTypes,
			ArrayList<Airline> airlines, ArrayList<AirplaneSection> sections) {
		// The other two lists are used without a null check; the calling callback has already
		// returned early if any of them is null.
		if (taskTypes != null) {
			this.taskTypes = taskTypes;
			this.taskTypesAll = (ArrayList<TaskType>) taskTypes.clone();
		}
		
		this.missionTypes = missionTypes;
		this.airlines = airlines;

		// ArrayList.clone is shallow, so the full and the filtered lists share the same element
		// objects.
		this.missionTypesAll =  (ArrayList<MissionType>) missionTypes.clone(); 
		this.airlinesAll =  (ArrayList<Airline>) airlines.clone(); 
		
		createDialogs();
		
	}

	private void createDialogs() {
		// Each dialog's click index is passed to the matching selection method, which reads that
		// index from the current list, so items and lists must be built from the same list.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(createAirlineDialogItems(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				airlineSelected(which);
			}
		});

		airlineDialog = builder.create();

		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		builder2.setItems(createTaskTypesDialogItems(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				taskTypeSelected(which);
			}
		});
		taskTypeDialog = builder2.create();

		AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
		builder3.setItems(createMissionTypesDialogItems(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				missionTypeSelected(which);
			}
		});
		missionTypeDialog = builder3.create();

		// The click listeners read the dialog fields when clicked, so they always show the most
		// recently built dialog.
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
		taskSelector.setLabelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				taskTypeDialog.show();
			}
		});
	}

	private String[] createTaskTypesDialogItems() {
		// The array is built in list order, so item i is the name of element i and a dialog's
		// `which` equals the list index.
		String[] items = new String[taskTypes.size()];
		for (int i = 0; i < taskTypes.size(); i++){
			items[i] = taskTypes.get(i).name;
		}
		return items;
	}

	private String[] createAirlineDialogItems() {
		String[] items = new String[airlines.size()];
		for (int i = 0; i < airlines.size(); i++){
			items[i] = airlines.get(i).name;
		}
		return items;
	}

	private String[] createMissionTypesDialogItems() {
		String[] items = new String[missionTypes.size()];
		for (int i = 0; i < missionTypes.size(); i++){
			items[i] = missionTypes.get(i).name;
		}
		return items;
	}

	public void airlineSelected(int position) {
		// An index past the end of the current airline list is logged and ignored.
		if(position >= airlines.size()){
			Log.e(TAG, "Invalid airline list position");
			return;
		}
		
		// This is a reference comparison: picking the same object again keeps the other choices,
		// while picking a different airline clears every choice first. For example, with airline A
		// and task T set, choosing airline B clears T, then sets B.
		if (selectedAirline != null &&
			 selectedAirline != airlines.get(position)) {
			resetFilters();
		}
		// The list itself is not changed by resetFilters, so the position read here still matches
		// the dialog item that was clicked.
		selectedAirline = airlines.get(position);
		airlineSelector.setValue(selectedAirline.name);
		airlineSelector.setSelectedColor(true);
		// The filter is applied first so the dialogs reflect the new choice, and then the submit
		// button state is updated.
		applyFilter();
		validateAndEnableSubmit();
	}
	
	public void taskTypeSelected(int position) {
		// Same rule as for airlines: a different task type clears all choices before the new one
		// is stored.
		if (selectedTaskType != null &&
				 selectedTaskType != taskTypes.get(position)) {
				resetFilters();
		}
		selectedTaskType = taskTypes.get(position);
		taskSelector.setValue(selectedTaskType.name);
		taskSelector.setSelectedColor(true);		
		applyFilter();
		validateAndEnableSubmit();
	}

	public void missionTypeSelected(int position) {
		// Same rule again: a different mission type clears all choices before the new one is
		// stored.
		if (selectedMissionType != null &&
			 selectedMissionType != missionTypes.get(position)) {
			resetFilters();
		}
		selectedMissionType = missionTypes.get(position);		
		missionTypeSelector.setValue(selectedMissionType.name);
		missionTypeSelector.setSelectedColor(true);
		applyFilter();
		validateAndEnableSubmit();
	}
	
	/**
	 * Only the selections and the filter are cleared here; the lists are restored from the full
	 * copies by the applyFilter call that follows in each selection method.
	 */
	private void resetFilters() {
		this.selectedAirline = null;
		this.selectedAirplaneSection = null;
		this.selectedMissionType = null;
		this.selectedTaskType = null;
		this.airlineSelector.reset();
		this.missionTypeSelector.reset();
		this.taskSelector.reset();
		criteriaFilter.reset();		
	}

	private void applyFilter() {
		// Before the combinations have arrived there is nothing to filter against, and the lists
		// are left unchanged.
		if (this.criteriaFilter == null) {
			return;
		}
		this.criteriaFilter.applyFilter(selectedTaskType, selectedMissionType, selectedAirline, selectedAirplaneSection);
		Log.d(TAG, "Current filter: " + criteriaFilter.getFilters().toString());
		// Only unset criteria are narrowed, so a chosen criterion keeps its list and its dialog
		// still offers the alternatives. For example, after choosing a task type, only the mission
		// type and airline lists are narrowed to the combinations that allow it.
		if (selectedTaskType == null) {
			taskTypes = criteriaFilter.filterTaskTypes(taskTypesAll);
		}
		if (selectedMissionType == null) {
			missionTypes = criteriaFilter.filterMissionTypes(missionTypesAll);
		}
		if (selectedAirline == null) {
			airlines = criteriaFilter.filterAirlines(airlinesAll);
		}
		// New dialogs are built so that their items match the newly narrowed lists.
		createDialogs();
	}
	
	private void validateAndEnableSubmit() {
		// The submit button is enabled only when all three selectors report a value; the first
		// unset one found disables it and returns.
		if(!airlineSelector.isSet()){
			findViewById(R.id.submitTaskSearchBtn).setEnabled(false);
			return;
		}
		if(!missionTypeSelector.isSet()){
			findViewById(R.id.submitTaskSearchBtn).setEnabled(false);
			return;
		}
		if(!taskSelector.isSet()){
			findViewById(R.id.submitTaskSearchBtn).setEnabled(false);
			return;
		}
		findViewById(R.id.submitTaskSearchBtn).setEnabled(true);
	}
}
