/*
 * Shows the provisioning items passed from ProvisioningActivity as a tappable list. Above the list
 * is a header with the chosen airline, mission type and section names, the airline logo and a
 * resource picture. onCreate reads the four intent extras and fills the header. It loads the logo
 * with Picasso and the picture through setResourcePicture, then adds one text row per item with
 * dividers between them. Each row carries its list position as its tag, and a tap opens
 * OutcomeDetailsActivity through openProvisioningDetails with that item and the three picks.
 */
package com.cyririo.android.resources;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.resources.model.AirplaneSection;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.resources.model.ProvisioningData;
import com.cyririo.android.resources.model.ResourceType;
import com.cyririo.android.resources.model.TaskType;
import com.cyririo.android.server.ResourcesService;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.PreferencesHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ProvisioningMainActivity extends NotificationActionBarActivity {

	private LinearLayout infoContainer;
	private ImageView provisioningImage;
	private TextView  provisioningTitleTextView, airlineName, missionType, taskTypeName; 
	private View.OnClickListener itemClickListener;
	private Airline selectedAirline;
	private AirplaneSection selectedAirplaneSection;
	private MissionType selectedMissionType;
	private ArrayList<ProvisioningData> provisioningData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		 super.onCreate(savedInstanceState);
		 registerNotification(ActivityType.MissionStatusChanged);
		 setContentView(R.layout.provisioning_main);
		 initCustomActionBar();
		 handleNavigationListener();
				 
		 infoContainer = (LinearLayout) findViewById(R.id.provisioningItemsContainer);
		 provisioningImage = (ImageView) findViewById(R.id.provisioningImage);
		 provisioningTitleTextView = (TextView) findViewById(R.id.provisioningTitleText);
		 provisioningTitleTextView.setText(R.string.provisioning_title_header);
		 airlineName = (TextView) findViewById(R.id.airlineName);
		 missionType = (TextView) findViewById(R.id.missionType);
		 taskTypeName = (TextView) findViewById(R.id.taskTypeName);

		 // ProvisioningActivity starts this screen only with a non-empty list, which the
		 // row-building code at the end of onCreate depends on.
		 provisioningData = getIntent().getParcelableArrayListExtra(ProvisioningActivity.EXTRA_PROVISIONING_DATA);
		 selectedMissionType = getIntent().getParcelableExtra(ProvisioningActivity.EXTRA_MISSION_TYPE_DATA);
		 selectedAirline = getIntent().getParcelableExtra(ProvisioningActivity.EXTRA_AIRLINE_DATA);
		 selectedAirplaneSection = getIntent().getParcelableExtra(ProvisioningActivity.EXTRA_AIRPLANE_SECTION_DATA);
		
		 airlineName.setText(selectedAirline.name);
		 missionType.setText(selectedMissionType.name);
		 
		 taskTypeName.setText(selectedAirplaneSection.name);
		 
		 ImageView airlineIcon = (ImageView) findViewById( R.id.airlineIcon);
		 
		 // Picasso loads the logo asynchronously, showing the default airline drawable while
		 // loading and the error drawable if the load fails.
		 Picasso.with( getApplicationContext())
				 		.load(selectedAirline.logo)
				 		.placeholder( R.drawable.default_airline)
				 		.error( R.drawable.call_error)
				 		.into( airlineIcon);
		 
		 // The picture is looked up by the airplane section's id.
		 setResourcePicture(selectedAirplaneSection.getId());
		 
		 // One listener is shared by every row; the row's position comes from the tag set in
		 // createProvisioningItem.
		 itemClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag was stored as a boxed Integer, and the cast unboxes it back to the list
				// position.
				int position = (Integer) v.getTag();
				openProvisioningDetails(position);
			}
		};
		LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.provisioningItemsLateral);
		params.topMargin = params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.provisioningItemsVerticalGap); 
		
		// The loop stops before the last item so dividers fall only between rows. With 3 items the
		// order is row0, divider, row1, divider, row2. The final row is added separately below,
		// which needs at least one item.
		for (int i = 0; i < provisioningData.size() - 1; i++) {
			ProvisioningData data = provisioningData.get(i);
			TextView item = createProvisioningItem(data, i);
			infoContainer.addView(item);
			addDivider();
		}
		ProvisioningData data = provisioningData.get(provisioningData.size() - 1);
		TextView item = createProvisioningItem(data, provisioningData.size() - 1);
		infoContainer.addView(item);
		
	}

	/**
	 * Closes the screen when the toolbar navigation is pressed.
	 */
	private void handleNavigationListener() {
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Builds a TaskType with id 0, an empty description and the header string as its name. It
	 * sends that with the tapped item, the three picks and a ResourceType of -1 to
	 * OutcomeDetailsActivity.
	 */
	protected void openProvisioningDetails(int position) {
		ProvisioningData data = provisioningData.get(position);
		TaskType taskType = new TaskType();
		taskType.setId(0);
		taskType.setDescription("");
		taskType.name = getString(R.string.provisioning_title_header);
		Intent intent = new Intent(this, OutcomeDetailsActivity.class);
		intent.putExtra(OutcomeDetailsActivity.TASK_RESOURCE_DATA, data);
		intent.putExtra("ResourceType", -1);
		intent.putExtra(TasksActivity.AIRLINE_KEY, selectedAirline);
		intent.putExtra(TasksActivity.AIRPLANE_SECTION_KEY, selectedAirplaneSection);
		intent.putExtra(TasksActivity.MISSION_TYPE_KEY, selectedMissionType);
		intent.putExtra(TasksActivity.TASK_TYPE_KEY, taskType);
		startActivity(intent);
	}

	/**
	 * Each row gets its own LayoutParams with the lateral margin and vertical gap, blue 16sp text
	 * and vertical padding. The position is stored as the tag for the shared click listener.
	 */
	private TextView createProvisioningItem(ProvisioningData data, int position){
		LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.provisioningItemsLateral);
		params.topMargin = params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.provisioningItemsVerticalGap); 
		TextView item = new TextView( this);			
		item.setText( provisioningData.get(position).name);
		item.setTextColor(getResources().getColor(R.color.cyririoBlue));
		item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		item.setPadding(0,  getResources().getDimensionPixelOffset(R.dimen.provisioningItemVerticalPAdding), 0 , getResources().getDimensionPixelOffset(R.dimen.provisioningItemVerticalPAdding));
		item.setLayoutParams(params);
		item.setTag(position);
		item.setOnClickListener(itemClickListener);
		return item;
	}
	
	/**
	 * Tries the resources bitmap cache first. On a miss it asks ResourcesService for a 400 by 400
	 * Outcome image, handing over the image view and an empty callback, so nothing in this class
	 * reacts to the result.
	 */
	private void setResourcePicture(int resourceId) {
		Bitmap resourceImage = BitmapCache.getResourcesCache(getApplicationContext()).getBitmap(resourceId);
		if (resourceImage != null) {
			provisioningImage.setImageBitmap(resourceImage);
		} else {
			
			ResourcesService.getInstance().downloadResourceImage(new ResourcesService.Callback() {}, PreferencesHelper.getToken( this), ResourceType.Outcome, resourceId, 400, 400, false, provisioningImage);
		}
	}
	
	/**
	 * Appends a 1-pixel-high, full-width gray line with side margins to the container, right after
	 * the row that was just added.
	 */
	private void addDivider(){
		View divider = new View( this);
		LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.height = 1;
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.leftMargin  = params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.provisioningBackgroundMargin);
		divider.setLayoutParams(params);
		divider.setBackgroundColor(getResources().getColor(R.color.cyririoBorderGray));
		infoContainer.addView(divider);
	}
}
