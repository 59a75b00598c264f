/*
 * Shows a swipeable set of OutcomeDetailsFragment pages built from this activity's intent extras,
 * with a dot indicator and footer buttons. A resource type above zero gives two pages, failed then
 * passed, each getting the extras plus a PASSED flag. Otherwise one page gets the extras without
 * that flag, and the screen takes the provisioning title with the dots and footer hidden. Page
 * changes drive the dot highlight, and the navigation handler is set up last with this screen's
 * content view and intent.
 */
package com.cyririo.android.resources;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.notificationservice.receivers.ForcedNotificationHandler;
import com.cyririo.android.profile.ProfileFooterButton;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.util.BasicFragmentPagerAdapter;

public class OutcomeDetailsActivity extends NotificationActionBarActivity{

	/**
	 * Values of the RESOURCE_TYPE extra; OUTCOME selects no footer button.
	 */
	public static final int TOOL 					  = 0;
	public static final int OUTCOME 				  = 1;
	public static final int PROCESS 				  = 2;
	public static final String RESOURCE_TYPE 	  = "ResourceType";
	public static final String TASK_RESOURCE_DATA = "taskResourceData";

	private ProfileFooterButton toolFooterButton;
	private ProfileFooterButton processFooterButton;

	private BasicFragmentPagerAdapter outcomesAdapter;
	private TaskResourcesNavigationHandler navigationHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerNotification(ActivityType.MissionStatusChanged, false);
		registerNotification(ActivityType.TeamMissionMemberPositionChanged, false);

		setContentView(R.layout.task_outcome_details_screen);

		initCustomActionBar();

		handleNavigationListener();

		TextView title = (TextView)findViewById(R.id.action_bar_title);
		title.setText(R.string.tasks_header_title);


		View footer = findViewById(R.id.taskDetailsFooter);
		toolFooterButton = (ProfileFooterButton)findViewById(R.id.taskToolsButton);
		processFooterButton = (ProfileFooterButton)findViewById( R.id.taskProcessButton);

		// Defaults to 0 when absent, which takes the single-page branch below.
		int resourceType = getIntent().getIntExtra(RESOURCE_TYPE, 0);

		// Only the exact value "disableFooter" hides the footer here; any other value, or none,
		// selects a footer button.
		if(getIntent().getStringExtra("auditDefects")!= null ){
			if(getIntent().getStringExtra("auditDefects").compareTo("disableFooter") != 0){
				selectFooterButton(resourceType);
			} else {
				findViewById(R.id.taskDetailsFooter).setVisibility(View.GONE);
			}
		} else {
			selectFooterButton(resourceType);
		}

		ViewPager outcomesPager = (ViewPager)findViewById(R.id.outcomeDetailsPager);
		final DotPageIndicatorView dotsHolder = (DotPageIndicatorView)findViewById(R.id.dotsHolder);

		outcomesAdapter = new BasicFragmentPagerAdapter(this);
		if(resourceType > 0){
			// Each page gets its own copy of the extras so the PASSED flags don't overwrite each
			// other; the failed page is index 0, matching the first selected dot.
			Bundle failBundle = new Bundle(getIntent().getExtras());
			failBundle.putBoolean(OutcomeDetailsFragment.PASSED, false);
			outcomesAdapter.addPage(OutcomeDetailsFragment.class, failBundle);
			Bundle passBundle = new Bundle(getIntent().getExtras());
			passBundle.putBoolean(OutcomeDetailsFragment.PASSED, true);
			outcomesAdapter.addPage(OutcomeDetailsFragment.class, passBundle);

			dotsHolder.addDot();
			dotsHolder.addDot();
			dotsHolder.setSelectedDot(0);
		} else {
			Bundle bundle = new Bundle(getIntent().getExtras());
			outcomesAdapter.addPage(OutcomeDetailsFragment.class, bundle);
			dotsHolder.addDot();
			dotsHolder.setSelectedDot(0);
			// INVISIBLE rather than GONE keeps the indicator's space in the layout.
			dotsHolder.setVisibility(View.INVISIBLE);
			footer.setVisibility(View.GONE);

			title.setText(getString(R.string.provisioning_title_header));
		}


		outcomesPager.setAdapter(outcomesAdapter);
		// Only onPageSelected acts; it moves the dot highlight to the page swiped to.
		outcomesPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				dotsHolder.setSelectedDot(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});

		navigationHandler = new TaskResourcesNavigationHandler(this);
		initNavigationHandler(navigationHandler);
	}

	private void handleNavigationListener() {
		// The toolbar's navigation icon closes this screen.
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void selectFooterButton(int resourceType){
		// Both are cleared first, so only the matching button, if any, ends up selected.
		toolFooterButton.setSelected(false);
		processFooterButton.setSelected(false);
		switch(resourceType){
		case TOOL:
			toolFooterButton.setSelected(true);
			break;
		case PROCESS:
			processFooterButton.setSelected(true);
			break;
		}
	}

	public void initNavigationHandler(TaskResourcesNavigationHandler navigationHandler) {
		// android.R.id.content is the root holding the layout set in onCreate, so this must run
		// after setContentView.
		navigationHandler.init(findViewById(android.R.id.content));
		navigationHandler.setExtrasHolderIntent(getIntent());
	}

	@Override
	public void onNotification(ActivityNotification notification) {
		// Only the member position change gets extra handling here; other types, such as mission
		// status changes, go only to the superclass.
		super.onNotification(notification);
		switch (notification.type) {
			case TeamMissionMemberPositionChanged:
				ForcedNotificationHandler.getInstance().handleTeamMissionMemberPositionChanged(this, notification);
				break;
			default:
				break;
		}
	}
}
