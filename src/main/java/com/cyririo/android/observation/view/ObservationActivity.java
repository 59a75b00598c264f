/*
 * Hosts the observation flow in one fragment container and holds the mission that the child
 * fragments work on. onCreate picks the first screen from the intent: a positive id loads a
 * mission from the cache and the server, a non-negative position takes a pending mission, and
 * anything else adds the begin fragment. bindFormSelectorsView, given a fragment tag and view,
 * binds the selectors and loads the selectable items on a background thread. It also wires the
 * date, airline, airport and form dialogs. Once all four are chosen, the start button builds a new
 * mission and swaps in the form fragment, and leaving with back saves and syncs the current
 * mission.
 */
package com.cyririo.android.observation.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.observation.dataaccess.ObservationServer;
import com.cyririo.android.observation.model.ObservationFormVersion;
import com.cyririo.android.observation.model.mission.ObservationMission;
import com.cyririo.android.observation.model.mission.ObservationMissionStatus;
import com.cyririo.android.observation.util.ObservationString;
import com.cyririo.android.observation.util.ObservationTags;
import com.cyririo.android.profile.model.Airport;
import com.cyririo.android.profile.model.UserAccountInfo;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ObservationActivity extends NotificationActionBarActivity {

	private static final String TAG = ObservationActivity.class.getCanonicalName();
	@InjectView(R.id.observationInformationTitle) TextView txtTitle;
	@InjectView(R.id.dateSelector) ObservationOtherSelector dateSelector;
	@InjectView(R.id.locationSelector) ObservationOtherSelector locationSelector;
	@InjectView(R.id.projectSelector) ObservationOtherSelector projectSelector;
	@InjectView(R.id.formSelector) ObservationOtherSelector formSelector;
	@InjectView(R.id.aircraftSelector) ObservationOtherSelector aircraftSelector;
	@InjectView(R.id.personSelector) ObservationOtherSelector personSelector;
	@InjectView(R.id.flightSelector) ObservationOtherSelector flightSelector;
	@InjectView(R.id.begin_extra) View viewBeginExtra;
	@InjectView(R.id.btn_start_obv) Button startButton;

	/**
	 * Each dialog field is rebuilt by its create method just before it is shown, so its items
	 * follow the current selections.
	 */
	private AlertDialog projectDialog;
	private Airport selectedAirport;
	/**
	 * Airports last offered in the location dialog, sorted by code; a dialog index points straight
	 * into this list.
	 */
	private List<Airport> airports;
	private DatePickerDialog datePickerDialog;
	/**
	 * Set to now in loadObservationData; it is used both for the date label and for the new
	 * mission's start date.
	 */
	private Date selectedDate;
	
	/**
	 * Airlines last offered in the airline dialog, in the same sorted order as its items.
	 */
	private List<Airline> airlines;
	private Airline selectedAirline;
	private AlertDialog locationDialog;
	private AlertDialog formPickerDialog;
	/**
	 * Forms backing the form dialog, indexed the same as its items.
	 */
	private List<ObservationFormVersion> formsList;
	private ObservationFormVersion selectedForm;

	/**
	 * Mission shared with the child fragments through the getter and setter; whenever it is set,
	 * onBackPressed saves and syncs it.
	 */
	private ObservationMission observationMission;
	
	
	/**
	 * setLabelsHint calls this before bindFormSelectorsView calls createDateDialog, so
	 * selectedDate is already set when the picker reads it. The airline and form selectors stay
	 * loading and disabled until the server callback reports true. A false result leaves them
	 * disabled.
	 */
	private void loadObservationData() {
		Log.d(TAG,"loadObservationData");
		
		Thread loadMissions = new Thread(new Runnable() {
            @Override public void run() {
            	
            	ObservationServer.getInstance().constructObservationAllPossibleItems(new ObservationServer.ObservationsSuccessCallback() {
					
					@Override
					public void callback(boolean result) {
						Log.d(TAG,"got callback " + result);
						if (result ==true) {
							// The callback can come back on the background thread, so the view
							// changes are posted to the UI thread.
							runOnUiThread(new Runnable() {
				                @Override
								public void run() {
				            		projectSelector.setLoading(false);
				            		projectSelector.setEnabled(true);
				            		formSelector.setLoading(false);
				            		formSelector.setEnabled(true);
				                }
				             });
			             
						}
					}
				});
            	
            }
      });
      loadMissions.setPriority(Thread.MAX_PRIORITY);
      loadMissions.start();
      // These lines run on the calling thread right after the thread starts. When that thread is
      // the UI thread, the posted re-enable can only run after this method returns, so it is not
      // undone by these lines.
      projectSelector.setLoading(true);
      projectSelector.setEnabled(false);
      formSelector.setLoading(true);
      formSelector.setEnabled(false);
      selectedDate = Calendar.getInstance().getTime();
	}
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_observation);

		initCustomActionBar();

		// Both extras default to -1. An intent with neither extra, or with id 0 and no position,
		// falls to the else branch and shows the begin fragment.
		final int id = getIntent().getIntExtra("id", -1);
		int position = getIntent().getIntExtra("position", -1);

		if (id > 0 || position >= 0) {
			ObservationMission knownObservationMission = null;
			if (id > 0) {
				// The cached copy only decides below whether to show the loading fragment; the
				// server callback is what sets observationMission and shows the form.
				knownObservationMission = ObservationServer.getInstance().getMissionFromCache(id);
				//fetch from server and override the mission from cache
				ObservationServer.getInstance().getMissionAnswersFromServer(id, new ObservationServer.ObservationsMissionCallback() {
					
					@Override
					public void missionAnswerCallBack(ObservationMission mission) {
						if(mission != null) {
							observationMission = mission;
							Log.d(TAG, "missionAnswerCallBack: " + observationMission);
							ObservationFormFragment frag = new ObservationFormFragment();
							FragmentManager fm = getSupportFragmentManager();
							FragmentTransaction ft = fm.beginTransaction();

							ft.setCustomAnimations(R.anim.enter_from_right,R.anim.slide_down);
							ft.replace(R.id.fragment_container, frag, ObservationFormFragment.TAG);
							// The callback can arrive after the activity has saved its state,
							// where a plain commit would throw, so state loss is allowed here.
							ft.commitAllowingStateLoss();
						} else {
							//show error Toast and log this exception with userId as it will be 
							//helpful when this error occurs to find what went wrong.
							Toast.makeText(CyriRioApplication.getInstance().getApplicationContext(), 
									"Sorry, Not able to open",
									Toast.LENGTH_SHORT).show();
							int userId = GlobalUserService.getInstance().getMe().getUserId();
							CyririoErrorHelper.logException("Error opening observation missionId:" + id + " userId: " + userId, new RuntimeException());
							ObservationActivity.this.onBackPressed();
						}
					}
				});
			} else {
				// A position past the end of the pending list is ignored and nothing is put in the
				// container. Removing by index shifts every later pending mission down by one.
				if (position < ObservationServer.getInstance().getMissionsToSync().size()) {
					observationMission = ObservationServer.getInstance().getMissionsToSync().get(position);
					//One mission opened, remove it from resume list
					ObservationServer.getInstance().getMissionsToSync().remove(position);
					Log.d(TAG, "FROM Cache: " + observationMission);
					ObservationFormFragment frag = new ObservationFormFragment();
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();

					ft.setCustomAnimations(R.anim.enter_from_right,R.anim.slide_down);
					ft.replace(R.id.fragment_container, frag, ObservationFormFragment.TAG);
					ft.commit();
				}
			}

			if (knownObservationMission != null) {
				//Set loading View while fetching data from server
				Fragment progressFragment = new LoadingFragment();
				// The loading fragment is added only while the manager holds no fragments, so
				// fragments restored after recreation are kept.
				if (getSupportFragmentManager().getFragments() == null || getSupportFragmentManager().getFragments().size() == 0) {
					getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, progressFragment,LoadingFragment.TAG).commit();
				}
			}
		} else {
			// The intent extras are passed on unchanged as the begin fragment's arguments.
			Fragment frag = new ObservationBeginFragment();
			frag.setArguments(getIntent().getExtras());

			if (getSupportFragmentManager().getFragments() == null || getSupportFragmentManager().getFragments().size() == 0) {
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, frag, ObservationBeginFragment.TAG).commit();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks this activity as the application's current one each time it comes to the front.
		CyriRioApplication.getInstance().setCurrentActivity(this);
		// Pan mode moves the window up for the keyboard instead of resizing the layout.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	/**
	 * Binds the selector fields to views inside the given fragment view, so the view must already
	 * be inflated; calling this again rebinds every field to the new view. setLabelsHint runs
	 * before createDateDialog because, for the begin tag, it sets the selectedDate that the picker
	 * reads.
	 */
	public void bindFormSelectorsView(String tagFrag, View view) {
		ButterKnife.inject(this, view);
		setLabelsHint(tagFrag, view);
		createDateDialog();
		dateSelector.setLabelClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker is rebuilt on each click so it opens on the date picked last.
				createDateDialog();
				datePickerDialog.show();
			}
		});
		projectSelector.setLabelClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Rebuilt on each click so the airlines are filtered by the airport and form
				// chosen at that moment.
				createProjectDialog();
				projectDialog.show();
			}
		});
		locationSelector.setLabelClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createLocationDialog();
				locationDialog.show();
			}


		});
		formSelector.setLabelClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createFormDialog();
				formPickerDialog.show();
			}


		});
	}

	private void setLabelsHint(String tagFrag, View view) {
		// Only the begin tag gets the setup below. Any other tag just changes the title, loads no
		// data and leaves the start button without a listener.
		txtTitle.setText(ObservationBeginFragment.TAG.equals(tagFrag) ? "New Observation" : "Observation Details");
		
		if ( ObservationBeginFragment.TAG.equals(tagFrag) ){
			viewBeginExtra.setVisibility(View.GONE);
			dateSelector.setLabel("Date");
			locationSelector.setLabel("Location");
			projectSelector.setLabel("Airline");
			formSelector.setLabel("Observation Type");
			
			// The location starts at the user's own airport, so that selector is marked selected
			// before the user touches it.
			selectedAirport = UserAccountInfo.getInstance().getAirport();
			setSelectedAirport();
			
			// Stays disabled until enableStartButton finds all four selectors selected. The date
			// is marked right after this method returns, when createDateDialog runs.
			startButton.setEnabled(false);
			startButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startButtonClicked();
				}
			});
			loadObservationData();
			// The airline selector starts with the aircraft image; setSelectedAirline switches it
			// to the airline image once an airline is picked.
			projectSelector.setIconResource(R.drawable.aircraft_icon);
			formSelector.setIconResource(R.drawable.mission_type_icon);
		}
	}

	/**
	 * Builds the airline list dialog without showing it. A clicked index maps into airlines, which
	 * createProjectDialogItems has just refilled in the same order as the items.
	 */
	private void createProjectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setItems(createProjectDialogItems(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position of the selected item
				airlineSelected( which);
			}
		});
		projectDialog = builder.create();
	}
	private void createLocationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setItems(createLocationDialogItems(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position of the selected item
				airportSelected(which);
			}
		}); 
		locationDialog = builder.create();
	}
	private void createFormDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setItems(createFormDialogItems(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position of the selected item
				formSelected(which);
			}
		});
		formPickerDialog = builder.create();
	}
	/**
	 * Opens the picker on selectedDate, and also marks the date selector with that date on every
	 * call, even before any pick. A picked day keeps the current time of day, because only the
	 * year, month and day are set on a fresh Calendar.
	 */
	private void createDateDialog() {
		Calendar calNow = Calendar.getInstance(); 
		calNow.setTime(selectedDate);
		setSelectedDate();
		datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(year,monthOfYear, dayOfMonth);
				selectedDate = calendar.getTime();
				Log.d(TAG, "selectedDate:" + selectedDate);
				setSelectedDate();

			}
		}, calNow.get(Calendar.YEAR), calNow.get(Calendar.MONTH), calNow.get(Calendar.DAY_OF_MONTH)); 
	}
	/**
	 * Refills airports with those the server offers for the current airline and form, either of
	 * which may still be null. It sorts them by code and returns the codes in that order, so a
	 * dialog index equals a list index.
	 */
	private String[] createLocationDialogItems() {
		airports = ObservationServer.getInstance().getObservedAirports(selectedAirline,selectedForm);
		
		Collections.sort(airports, new Comparator<Airport>() {
			@Override
			public int compare(Airport lhs, Airport rhs) {
				// A pair that has a null entry compares as equal instead of being dereferenced.
				if (lhs != null && rhs != null)
					return lhs.getCode().compareTo(rhs.getCode());
				return 0;
			}
		});
		
		String[] items  = new String[airports.size()];
		for (int i = 0; i < airports.size(); i++) 
			items[i] = airports.get(i).getCode();
		return items;
	}


	/**
	 * Works like createLocationDialogItems, but for airlines filtered by the airport and form,
	 * sorted by name.
	 */
	private String[] createProjectDialogItems() {
		airlines = ObservationServer.getInstance().getObservedAirlines(selectedAirport,selectedForm);
		Collections.sort(airlines, new Comparator<Airline>() {
			@Override
			public int compare(Airline lhs, Airline rhs) {
				return lhs.name.compareTo(rhs.name);
			}
		});
		String[] items  = new String[airlines.size()];
		for (int i = 0; i < airlines.size(); i++) 
			items[i] = airlines.get(i).name;
		return items;
	}


	/**
	 * Forms are filtered by airport and airline and kept in server order. Names go through
	 * StringUtil.isNull with Unknown as the fallback, and the list entries themselves are left
	 * unchanged.
	 */
	private String[] createFormDialogItems() {
		formsList = ObservationServer.getInstance().getObservedForms(selectedAirport, selectedAirline);
		Log.d(TAG, "getObserved: got forms: " + formsList);
		
		String[] items  = new String[formsList.size()];
		for (int i = 0; i < formsList.size(); i++) {
			Log.d(TAG, "Form["+i+"]: " + formsList.get(i).getName());
			items[i] = StringUtil.isNull(formsList.get(i).getName(), "Unknown");
		}
		return items;
	}
	/**
	 * The label is refreshed only when the picked airline differs, by equals, from the current
	 * one; picking the same airline again changes only the stored reference.
	 */
	protected void airlineSelected(int position) {
		boolean same=false;
		if (selectedAirline != null && selectedAirline.equals(airlines.get(position))) {
			same = true;
		}
		selectedAirline = airlines.get(position);
		if (!same)
			setSelectedAirline();
				
	}
	/**
	 * Unlike airlineSelected, this refreshes the label even when the same airport is picked again.
	 */
	private void airportSelected(int position) {
		selectedAirport = airports.get(position);
		setSelectedAirport();
	}
	private void formSelected(int position) {
		selectedForm = formsList.get(position);
		
		Log.d(TAG,"selectedForm: " + selectedForm.getName());
		setSelectedForm();
		
	}
	
	/**
	 * Each setSelected method marks its selector, shows the value and then rechecks the start
	 * button, so the four picks can happen in any order.
	 */
	private void setSelectedForm() {
		formSelector.setSelectedColor(true);
		formSelector.setLabel(selectedForm.getName());
		enableStartButton();
	}
	private void setSelectedDate() {
		SimpleDateFormat sdf = new SimpleDateFormat(ObservationString.DISPLAY_DATE_FORMAT);
		dateSelector.setSelectedColor(true);
		dateSelector.setLabel(sdf.format(selectedDate));
		enableStartButton();
	}
	private void setSelectedAirline() {
		projectSelector.setSelectedColor(true);
		projectSelector.setLabel(selectedAirline.name);
		projectSelector.setIconResource(R.drawable.airline_icon);
		
		enableStartButton();
	}
	private void setSelectedAirport() {
		locationSelector.setSelectedColor(true);
		locationSelector.setLabel(selectedAirport.getCode());
		locationSelector.setIconResource(R.drawable.airport_icon);
		
		enableStartButton();
	}
	/**
	 * The button is on only while all four selectors report selected. Nothing in this class clears
	 * a selection, so once on, it stays on for that view.
	 */
	private void enableStartButton() {
		if (dateSelector.isSelected() && locationSelector.isSelected() && projectSelector.isSelected() && formSelector.isSelected()) {
			startButton.setEnabled(true);
		} else {
			startButton.setEnabled(false);
		}
	}

	/**
	 * Builds a fresh mission from the picks: the chosen day as the ISO start date, the airline id
	 * as the only project tag, the airport id as the only location tag, the form id and name, the
	 * current user as observer, and a started status. The mission is stored before the form
	 * fragment replaces the begin one, so getObservationMission already returns it.
	 */
	private void startButtonClicked() {
		
		//Create and set ObservationMission object to work with in child fragments.
		UserContact me = GlobalUserService.getInstance().getMe();
		ObservationMission obm = new ObservationMission();
		DateTimeFormatter fmt = DateTimeFormat.forPattern(ObservationString.ISO_DATE_FORMAT);
		obm.setStartDate(fmt.print(selectedDate.getTime()));
		
		ObservationTags tg = new ObservationTags();
		
		List<String> prjIds =  new ArrayList<String>();
		prjIds.add(String.valueOf(selectedAirline.getId()));
		
		tg.setProjectIds(prjIds);
		
		List<String> airIds =  new ArrayList<String>();
		airIds.add(String.valueOf(selectedAirport.getId()));
		
		tg.setLocationIds(airIds);
		obm.setTags(tg);
		
		obm.setFormVersionId(selectedForm.getId());
		obm.setFormName(selectedForm.getName());
		obm.setObserver(me.getUserId());
		
		// The status is stamped with the moment of the click, while the start date above is the
		// picked day.
		String startTime = fmt.print(Calendar.getInstance().getTime().getTime());
		ObservationMissionStatus missionStatusStarted= new ObservationMissionStatus(ObservationMissionStatus.MISSION_STATUS_STARTED, startTime, true);
		obm.setCurrentMissionStatus(missionStatusStarted);
		observationMission = obm;
		
		Fragment frag = new ObservationFormFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left);
		ft.replace(R.id.fragment_container, frag, ObservationFormFragment.TAG);
		ft.commit();
	}

	/**
	 * Stores the given mission, which is then the one onBackPressed saves, and replaces the
	 * current screen with the finish fragment.
	 */
	public void startFinishFragment(ObservationMission obm) {
		observationMission = obm;
		Fragment frag = new ObservationFinishFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left);
		ft.replace(R.id.fragment_container, frag, ObservationFinishFragment.TAG);
		ft.commit();
	}



	@Override
	protected void initCustomActionBar() {
		mToolbar = (Toolbar)findViewById(R.id.custom_action_bar);
		setSupportActionBar(mToolbar);	
		setActivityTitle();
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		handleNavigationListener();
	}

	private void setActivityTitle() {
		TextView title = (TextView)findViewById(R.id.action_bar_title);
		title.setText("Observation");
	}

	/**
	 * Up navigation goes to the finish fragment's own handling when that fragment is present, and
	 * otherwise acts like the back key.
	 */
	private void handleNavigationListener() {
		//Add navigation button Listener
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				 
				FragmentManager fm = getSupportFragmentManager();
				ObservationFinishFragment frag = (ObservationFinishFragment)fm.findFragmentByTag(ObservationFinishFragment.TAG);
				if (frag != null)
					frag.handleHomeBack();
				else	
					onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		/*
		 * save the observation and sync it to the server
		 */
		if(observationMission != null) {
			ObservationServer.getInstance().saveAndSyncObservationMission(observationMission, null);
		}
	}


	/**
	 * Null until a mission is loaded, resumed, started or set.
	 */
	public ObservationMission getObservationMission() {
		return observationMission;
	}

	public void setObservationMission(ObservationMission obm) {
		observationMission = obm;		
	}



}
