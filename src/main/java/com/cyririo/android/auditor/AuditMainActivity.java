/*
 * Shows the current mission audit as a clickable airplane diagram whose parts match the audit's
 * locations by list index. onCreate takes the audit from the global audit service, builds the
 * diagram with updateAirplaneView and wires the handlers. A click opens the defects screen for a
 * location. A long click on a viewed location offers a server reset that rolls the location back
 * to its defaults. When an intent carrying AuditDefectsActivity's outcome-modified flag arrives in
 * onNewIntent, the part at currentEditedLocationIndex is highlighted and its location marked
 * viewed. The complete button asks for confirmation while any selected location is unviewed,
 * otherwise it opens the comments screen.
 */
package com.cyririo.android.auditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.auditor.controller.GlobalAuditService;
import com.cyririo.android.auditor.model.AuditOutcomeDb;
import com.cyririo.android.auditor.model.AuditOutput;
import com.cyririo.android.auditor.model.Location;
import com.cyririo.android.auditor.model.MissionAudit;
import com.cyririo.android.auditor.model.ProcessAuditOutputs;
import com.cyririo.android.auditor.model.ResetLocationAuditResponse;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.jobapps.missions.lead.WorkActivity;
import com.cyririo.android.missions.model.AirplaneTailNumber;
import com.cyririo.android.retrofitservices.AuditServiceRetrofit;
import com.cyririo.android.retrofitservices.ErrorHandling;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.views.AirplaneArea;
import com.cyririo.android.views.AirplanePart;
import com.cyririo.android.views.AirplanePartClickedEvent;
import com.cyririo.android.views.AirplanePartClickedListener;
import com.cyririo.android.views.AirplanePartLongClickListener;
import com.cyririo.android.views.AirplaneSimpleView;
import com.cyririo.android.views.AirplaneType;
import com.cyririo.android.views.controller.AirplaneSimpleViewController;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class AuditMainActivity extends NotificationActionBarActivity {
	public final static String EXTRA_SCROLL_POSITION = "extraScrollPosition";
	private static final String TAG = AuditMainActivity.class.getName();
	private static final String EDITED_LOCATION_INDEX = "editedLocationIndex";
	private MissionAudit missionAudit;
	private AirplaneSimpleView airplane;
	private AirplaneSimpleViewController airplaneController;
	/**
	 * Index into both missionAudit's locations and the diagram's parts of the location last
	 * opened. It is saved across recreation so onNewIntent updates the right part.
	 */
	private int currentEditedLocationIndex;
	/**
	 * Diagram scroll position restored after returning from the defects screen or a recreation; 0
	 * when nothing was passed.
	 */
	private int currentScrollPosition = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audit_main);
		
		// The screen cannot run without an audit. Finishing here leaves airplane and
		// airplaneController null, which onDestroy checks for.
		missionAudit = GlobalAuditService.getInstance().getAudit();
		if (missionAudit == null) {
			finish();
			return;
		}
		
		// Saved state takes precedence over the launching intent's extra, so a recreated activity
		// keeps the scroll position the user left rather than the initial one.
		if (savedInstanceState != null) {
			currentEditedLocationIndex = savedInstanceState.getInt(EDITED_LOCATION_INDEX);
			currentScrollPosition = savedInstanceState.getInt(EXTRA_SCROLL_POSITION);
		} else {
			// restore the position
			currentScrollPosition = getIntent().getIntExtra(EXTRA_SCROLL_POSITION, 0);
		}

		// initialize the button to complete the audit
		final Button completeAuditButton = (Button) findViewById(R.id.completeAuditBtn);
		
		// set the height and width of the icon on the submit audit button
		Drawable helpInfoDrawable = completeAuditButton.getCompoundDrawables()[0];
		// Index 0 of the compound drawables is the left icon. It becomes a square of icon size
		// minus padding, e.g. 48px minus 8px gives 40x40.
		int helpInfoDrawableSize =  getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_size) -
					getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_padding);
		helpInfoDrawable.setBounds(0, 0, helpInfoDrawableSize, helpInfoDrawableSize);
		completeAuditButton.setCompoundDrawables(helpInfoDrawable, null, null, null);
		
		// setup listener of the submit audit button
		completeAuditButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (missionAudit != null) {
					// A single location chosen for the audit but not yet viewed is enough to route
					// through the confirmation dialog. With none, the audit goes straight to
					// submission.
					for (Location location : missionAudit.getLocations()) {
						if (location.isSelectedForAudit() && !location.isViewed()) {
							stopAudit();
							return;
						}
					}
					
					submitAudit();
				}
			}
		});

		initCustomActionBar();
		handleNavigationListener();
		((TextView)findViewById(R.id.action_bar_title)).setText(R.string.audit_main_header_text);
		
		((TextView)findViewById(R.id.airlineName)).setText(missionAudit.getAirplaneConfiguration().getAirline().shortName);
		((TextView)findViewById(R.id.missionType)).setText(missionAudit.getMissionType().getName());
		((TextView)findViewById(R.id.airplaneModel)).setText(missionAudit.getAirplaneConfiguration().getModel().getCode());			
		airplane = (AirplaneSimpleView)findViewById(R.id.airplaneView);
		
		// The diagram is keyed by the tail number's id and diagram URL, and always uses a single
		// area named "A" that updateAirplaneView fills.
		AirplaneType airplaneType = new AirplaneType();
		AirplaneTailNumber tailNumber = missionAudit.getAirplaneConfiguration().getTailNumber();
		airplaneType.setTailNumberId(tailNumber.getId());
		airplaneType.setDiagramUrl(tailNumber.getDiagramUrl());
		airplane.setAirplaneType(airplaneType);
		airplane.setActiveAreaName("A");
		airplane.findViewById(R.id.arrowOverlay).setVisibility(View.GONE);
		
		// open the defects screen of the clicked airplane part
		airplane.setOnPartClickedListener(new AirplanePartClickedListener() {
			public void onPartClicked(AirplanePartClickedEvent airplanePart) {
				openDefectsScreen(airplanePart.airplanePartId);
			}
		});
		
		airplane.setOnPartOnLongClickedListener(new AirplanePartLongClickListener() {
			
			@Override
			public void onPartLongClick(AirplanePartClickedEvent airplanePart) {
				// Part ids are the location indices assigned in updateAirplaneView, so the id
				// indexes the locations list directly. Only viewed locations can be reset; long
				// clicks on others are ignored.
				Location partLocation = missionAudit.getLocations().get(airplanePart.airplanePartId);
				if (partLocation.isViewed()) {
					showUnobservedDialog(airplanePart.airplanePartId);	
				}
			}
		});

		
		updateAirplaneView();
		
		// The controller must exist before updateAirplanePosition, which dereferences it.
		airplaneController = new AirplaneSimpleViewController(airplane);
		updateAirplanePosition(currentScrollPosition);
	}
	
	/**
	 * Asks for confirmation before the reset, because it discards the recorded responses for the
	 * location. Cancel only dismisses.
	 */
	private void showUnobservedDialog(final int airplanePartId) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setMessage(R.string.delete_your_responses_message);
			alertDialog.setTitle(Html.fromHtml(getString(R.string.mark_unobserved)));

			alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// reset the location through the service
					
					markLocationAsUnobserved(airplanePartId);
					dialog.dismiss();					
				}
			});

			alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			});
			
			AlertDialog alert = alertDialog.create();
			alert.show();
			
	}

	/**
	 * Asks the server asynchronously to reset one location, identified by the user token, current
	 * job id, audit id and the location's airplane location id. Local state changes only after a
	 * successful response.
	 */
	private void markLocationAsUnobserved(int airplanePartId) {
		final Location location = missionAudit.getLocations().get(airplanePartId);
        Call<ResetLocationAuditResponse> call = AuditServiceRetrofit.getInstance().getApi().resetAuditLocation(
				PreferencesHelper.getToken(this),
				PreferencesHelper.getCurrentJobId(this),
				missionAudit.getId(),
				location.getAirplaneLocation().getId());

        call.enqueue(new retrofit2.Callback<ResetLocationAuditResponse>() {
            @Override
            public void onResponse(Call<ResetLocationAuditResponse> call, Response<ResetLocationAuditResponse> response) {
                if (!response.isSuccessful()) {
                    ErrorHandling.handleHttpsErrors(AuditMainActivity.this, response);
                } else {
                    // Each process keeps only outputs whose outcome id appears in the response,
                    // replaced by the server's copy, and their stored choices are reset. For
                    // example, local outcomes 3 and 5 against response outcomes 5 and 7 leave just
                    // the server's 5.
                    for (ProcessAuditOutputs oc : location.getProcesses()) {
                        ArrayList<AuditOutput> outputs = new ArrayList<AuditOutput>();
                        for(AuditOutput output : oc.getOutputs())
                        {
                            for(AuditOutput r : response.body().getOutputs()){
                                if(output.getOutcomeId() == r.getOutcomeId()){
                                    outputs.add(r);
                                    // marked the result as reset in DB
                                    (new AuditOutcomeDb(AuditMainActivity.this)).resetChoices(missionAudit.getId(),r.getOutcomeId());
                                }
                            }
                        }
                        oc.setOutputs(outputs);
                    }

                    resetLocationAndAirplaneDiagram(location);
                }
            }

            @Override
            public void onFailure(Call<ResetLocationAuditResponse> call, Throwable t) {
                // A failed call is only logged; the location and the diagram keep their current
                // state.
                CyririoErrorHelper.logException("ResetAuditLocation", t);
            }
        });
    }

	/**
	 * Restores the location's selection and viewed flags to their defaults, redraws every part,
	 * and scrolls the diagram back to the start.
	 */
	private void resetLocationAndAirplaneDiagram(Location location){
		location.setSelectedForAudit(location.isDefaultSelectedAudited());
		location.setViewed(location.isDefaultAudited());
		
		updateAirplaneView();
		updateAirplanePosition(0);
	}
	
	/**
	 * Stores the scroll position in the controller and then redraws the map, so the redraw uses
	 * the new position.
	 */
	private void updateAirplanePosition(int position){
		airplaneController.setScrollPosition(position);
		airplaneController.refreshAirplaneMap(getApplicationContext());
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The shared audit can be cleared while the activity is stopped, as onBackPressed does, so
		// its presence is checked again before the screen is shown.
		missionAudit = GlobalAuditService.getInstance().getAudit();
		if (missionAudit == null) {
			finish();
			return;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt(EDITED_LOCATION_INDEX, currentEditedLocationIndex);
		savedInstanceState.putInt(EXTRA_SCROLL_POSITION, currentScrollPosition);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CyriRioApplication.getInstance().setCurrentActivity(this);
	}

		
	private void handleNavigationListener() {
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBackPressed();
			}
		});
	}

	/**
	 * The toolbar's navigation button does not leave the screen; it offers to submit the audit
	 * instead.
	 */
	private void handleBackPressed() {
		stopAudit();
	}
	
	/**
	 * The system back button does not call super. It returns to WorkActivity, and CLEAR_TOP
	 * removes the activities above it, then drops the shared audit, so any later start of this
	 * screen finishes at once.
	 */
	public void onBackPressed() {
		Intent i = new Intent(this, WorkActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		
		 // clear the service
		GlobalAuditService.getInstance().clear();
		
		// Hints the garbage collector that now is a good time to clear the memory
		System.gc();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// onCreate may have finished early without creating the views
		if (airplaneController != null) {
			airplaneController.destroy();
		}
		if (airplane != null) {
			airplane.clearMemory();
		}
	}


	/**
	 * Redraws the map once the controller reports a successful diagram load; failed loads are
	 * ignored. The null check covers an onCreate that finished early.
	 */
	public void onEventMainThread(AirplaneSimpleViewController.DiagramLoadEvent event){
    	if (event.success) {
    		if (airplaneController != null) {
    			airplaneController.refreshAirplaneMap(this);
    		}
    	}		
	}
	
	@Override
	public String getScreenTag() {
		return TAG;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}	

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Relies on currentEditedLocationIndex set by openDefectsScreen or restored from saved
		// state. The part is marked failed unless the passed extra is present and true.
		if (intent.getBooleanExtra(AuditDefectsActivity.EXTRA_OUTCOME_MODIFIED, false)) {
			// mark on the screen
			AirplaneArea area = airplane.getAirplaneType().getAreas().get(0);
			area.getParts().get(currentEditedLocationIndex).setHighlighted(true);
			area.getParts().get(currentEditedLocationIndex).setFailed(!intent.getBooleanExtra(AuditDefectsActivity.EXTRA_LOCATION_PASSED, false));

			Location location = missionAudit.getLocations().get(currentEditedLocationIndex);
			location.setViewed(true);
			// Writes the viewed location back into the audit so the change is kept beyond this
			// screen's copy.
			missionAudit.updateLocation(currentEditedLocationIndex, location);
			
			updateAirplanePosition(currentScrollPosition);
		}
	}
	
	/**
	 * Rebuilds the single area "A" from scratch with one part per location, whose id is the list
	 * index. Unselected locations are invisible, viewed ones highlighted (and failed if not
	 * passed), and selected unviewed ones keep the default look.
	 */
	public void updateAirplaneView() {
		// update the airplaneView
		AirplaneType airplaneType = airplane.getAirplaneType();
		airplaneType.getAreas().clear();
		
		AirplaneArea currentArea = new AirplaneArea();
		currentArea.setName("A");
		
		ArrayList<Location> locationList = missionAudit.getLocations();
		for (int index = 0; index < locationList.size(); ++index) {
			Location currentLocation = locationList.get(index);
			
			AirplanePart part = new AirplanePart(currentLocation.getAirplaneLocation().getArea());
			part.setId(index);
			if (!currentLocation.isSelectedForAudit()) {
				// the location is not selected for audit
				part.setInvisible(true);
			} else if (currentLocation.isViewed()) {
				// the location has already been audited
				part.setHighlighted(true);
				if (!currentLocation.getIsPassed()) {
					part.setFailed(true);
				}
			}

			currentArea.getParts().add(part);
		}
		
		airplaneType.getAreas().add(currentArea);
		airplane.setAirplaneType(airplaneType);
		airplane.setActiveAreaName("A");
		airplane.setPressEnabled(true);
	}
	
	/**
	 * Records the scroll position and location index before launching, so onNewIntent and
	 * onSaveInstanceState have them on return. Out-of-memory errors also show a toast; other
	 * exceptions are only logged.
	 */
	protected void openDefectsScreen(int locationIndex) {
		try {
			currentScrollPosition = airplane.getScrollPosition();
			currentEditedLocationIndex = locationIndex;
			
			Intent intent = new Intent(this, AuditDefectsActivity.class);
			
			intent.putExtra(Location.EXTRA_ID, missionAudit.getLocations().get(locationIndex).getAirplaneLocation().getId());
			intent.putExtra(EXTRA_SCROLL_POSITION, currentScrollPosition);
			startActivity(intent);
		}
		catch(OutOfMemoryError e){
			CyririoErrorHelper.logException(e);
			Toast.makeText(this, R.string.audit_main_out_of_memory, Toast.LENGTH_LONG).show();
		}
		catch(Exception e){
			CyririoErrorHelper.logException(e);
		}
	}

	/**
	 * Confirmation shown when leaving early or submitting with unviewed locations. "Yes" continues
	 * to submission and "no" closes the dialog without changes.
	 */
	protected void stopAudit() {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(this);
        
        // set the message
        alertDialog.setMessage(R.string.audit_main_submit_dialog_message);
		
		// set the positive button
        alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                submitAudit();
            }
        });
        
		// set the negative button
        alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
		
        android.app.AlertDialog alert = alertDialog.create();
        alert.show();		
	}
	
	/**
	 * Opens the comments screen without finishing this one, so this activity stays on the back
	 * stack.
	 */
	protected void submitAudit() {
		Intent intent = new Intent(this, AuditComments.class);
		startActivity(intent);
	}
}
