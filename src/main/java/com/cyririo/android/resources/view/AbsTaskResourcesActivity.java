/*
 * Base screen for a selected task's resources. onCreate inflates the shared layout, reads the
 * selected airline, task type, airplane section, mission type and config id from the launching
 * Intent, fills the header, and loads the airline logo and task photo through Picasso. Subclasses
 * call the protected helpers after super.onCreate: they toggle the spinner, add rows to the
 * content layout, mark a footer tab, scroll to the end and open detail screens through the
 * navigation handler. The getters return the Intent values, which are only set once initTask has
 * run inside onCreate.
 */
package com.cyririo.android.resources.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.notificationservice.receivers.ForcedNotificationHandler;
import com.cyririo.android.resources.TaskResourcesNavigationHandler;
import com.cyririo.android.resources.TasksActivity;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.resources.model.AirplaneSection;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.resources.model.ResourceData;
import com.cyririo.android.resources.model.TaskType;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.util.ResizableImageView;
import com.squareup.picasso.Picasso;

public class AbsTaskResourcesActivity extends NotificationActionBarActivity {

	/**
	 * Tags matched case-insensitively by setSelectedFooterButton; the subclasses also use them as
	 * log tags.
	 */
	public static String PROCESS_TAG = "process";
	public static String TOOLS_TAG = "tools";
	private TaskResourcesNavigationHandler navigationHandler;
	private Airline selectedAirline;
	private TaskType selectedTaskType;
	private AirplaneSection selectedAirplaneSection;
	private MissionType selectedMissionType;
	private TextView headerTextView;
	private ImageView airlineIcon;
	private TextView airlineName;
	private TextView taskName;
	private TextView missionType;
	private ResizableImageView taskImage;
	private ImageView loadingAnimation;
	private Animation rotation;
	private LinearLayout contentLayout;
	/**
	 * Stays 0 when the Intent has no config id extra.
	 */
	private int airplaneConfigId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_outcome_list);
		initCustomActionBar();
		handleNavigationListener();
		// MissionStatusChanged is only passed to the superclass in onNotification; only
		// TeamMissionMemberPositionChanged gets extra handling there.
		registerNotification(ActivityType.MissionStatusChanged, false);
		registerNotification(ActivityType.TeamMissionMemberPositionChanged, false);

		headerTextView = (TextView) findViewById(R.id.action_bar_title);
		headerTextView.setText(R.string.tasks_header_title);
		taskImage = (ResizableImageView) findViewById(R.id.taskIcon);
		airlineIcon = (ImageView) findViewById(R.id.airlineIcon);
		taskName = (TextView) findViewById(R.id.taskName);
		airlineName = (TextView) findViewById(R.id.airlineName);
		missionType = (TextView) findViewById(R.id.missionType);
		rotation = AnimationUtils.loadAnimation(this, R.anim.rotation);
		contentLayout = (LinearLayout) findViewById(R.id.taskListContent);
		loadingAnimation = (ImageView) findViewById(R.id.loadingAnimation);

		// Must run after every findViewById above, because initTask writes into those views and
		// fills the fields that the getters and subclasses read.
		initTask(getIntent());

		navigationHandler = new TaskResourcesNavigationHandler(this);
		// Built after initTask, then bound to the root content view and this screen's Intent so it
		// can pass the same extras on.
		initNavigationHandler(navigationHandler);

        final ScrollView scrollView = (ScrollView)findViewById(R.id.provisioningWrapper);
        // Only logs the scroll position; returning false leaves the touch unconsumed, so scrolling
        // works as usual.
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("Scroll", "Y: " + scrollView.getScrollY());
                return false;
            }
        });


    }

    private void handleNavigationListener() {
        // The toolbar's navigation icon behaves exactly like the hardware back button.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	public void onNotification(ActivityNotification notification) {
		super.onNotification(notification);
		switch (notification.type) {
		case TeamMissionMemberPositionChanged:
			ForcedNotificationHandler.getInstance().handleTeamMissionMemberPositionChanged(this,
					notification);
			break;
		default:
			break;
		}
	}

	/**
	 * screenType is passed through unchanged; TaskProcessActivity passes 2 for an outcome.
	 */
	protected void openDetailsScreen(int screenType, ResourceData data){
		navigationHandler.openResourcesScreen(screenType, data);
	}

	protected void startLoadingContent() {
		// The rotation runs on the spinner until stopLoadingContent clears it and sets GONE, so
		// the spinner takes no space in the layout afterwards.
		loadingAnimation.startAnimation(rotation);
		loadingAnimation.setVisibility(View.VISIBLE);
	}

	protected void stopLoadingContent() {
		loadingAnimation.clearAnimation();
		loadingAnimation.setVisibility(View.GONE);
	}

	protected void scrollToBottom() {
		final ScrollView contentScrollView = (ScrollView) findViewById(R.id.provisioningWrapper);
		// The 100 ms delay lets the layout apply an expanded item's new height before getHeight is
		// read, so the scroll reaches the real bottom.
		contentScrollView.postDelayed(new Runnable() {

			@Override
			public void run() {
				contentScrollView.smoothScrollTo(0, getContentLayout().getHeight());
			}
		}, 100);
	}

	protected void setSelectedFooterButton(String buttonName) {
		// "Tools" or "PROCESS" also match; any other name throws. Nothing here clears a selection.
		if (buttonName.equalsIgnoreCase(TOOLS_TAG)) {
			findViewById(R.id.taskToolsButton).setSelected(true);
		} else if (buttonName.equalsIgnoreCase(PROCESS_TAG)) {
			findViewById(R.id.taskProcessButton).setSelected(true);
		} else {
			throw new IllegalArgumentException("Unsupported button type");
		}
	}

	private void initTask(Intent data) {
		// The lines below dereference the airline, task type and mission type, so the launching
		// Intent must carry all three extras.
		selectedAirline = data.getParcelableExtra(TasksActivity.AIRLINE_KEY);
		selectedTaskType = data.getParcelableExtra(TasksActivity.TASK_TYPE_KEY);
		selectedAirplaneSection = data.getParcelableExtra(TasksActivity.AIRPLANE_SECTION_KEY);
		selectedMissionType = data.getParcelableExtra(TasksActivity.MISSION_TYPE_KEY);
		airplaneConfigId = data.getIntExtra(TasksActivity.AIRPLANE_CONFIG_ID, 0);

		Picasso.with(getApplicationContext()).load(selectedAirline.logo)
				.placeholder(R.drawable.default_airline).error(R.drawable.call_error)
				.into(airlineIcon);
		taskName.setText(selectedTaskType.name);
		airlineName.setText(selectedAirline.name);
		missionType.setText(selectedMissionType.name);

		// The spinning task image serves as its own loading indicator; both the success and the
		// error callbacks stop it.
		taskImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotation));
		BitmapCache.getPicassoInstance(getApplicationContext())
				.load(BitmapCache.buildBitmapUri(PreferencesHelper
						.getAmazonImagesUrl(getApplicationContext()), selectedTaskType.getPhoto()))
				.error(R.drawable.provisioning_big_button_background)
				.into(taskImage, new com.squareup.picasso.Callback() {

					@Override
					public void onSuccess() {
						onTaskImageLoadComplete();
					}

					@Override
					public void onError() {
						onTaskImageLoadComplete();
					}
				});

	}

	/**
	 * The cast requires taskImage to sit in a RelativeLayout. Switching the height to WRAP_CONTENT
	 * lets the view resize to the loaded image or to the error drawable.
	 */
	private void onTaskImageLoadComplete() {
		RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) taskImage
				.getLayoutParams();
		layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		taskImage.setLayoutParams(layoutParams);
		taskImage.clearAnimation();
		taskImage.setScaleType(ImageView.ScaleType.FIT_XY);
		taskImage.setFitToWidth(true);
	}
	
	/**
	 * Public, so a caller can bind another handler to this screen's root view and Intent extras.
	 */
	public void initNavigationHandler(TaskResourcesNavigationHandler navigationHandler){
		navigationHandler.init(findViewById(android.R.id.content));
		navigationHandler.setExtrasHolderIntent(getIntent());
	}

	public Airline getSelectedAirline() {
		return selectedAirline;
	}

	public TaskType getSelectedTaskType() {
		return selectedTaskType;
	}

	public AirplaneSection getSelectedAirplaneSection() {
		return selectedAirplaneSection;
	}

	public MissionType getSelectedMissionType() {
		return selectedMissionType;
	}

	public LinearLayout getContentLayout() {
		return contentLayout;
	}

	public int getAirplaneConfigId() {
		return airplaneConfigId;
	}
}
