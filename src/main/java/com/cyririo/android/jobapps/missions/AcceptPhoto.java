/*
 * Shows a camera photo for a mission other item and, on accept, hands the item to a background
 * service for upload. onCreate takes item type, category, property values, the photo flag and
 * scanned data from saved state or launch extras, and starts the camera only on a fresh launch.
 * The camera result comes back in onActivityResult, which either shows a rotated, prescaled
 * preview or closes the screen. Reject restarts the camera sequence. Accept builds the service
 * intent, adds a PHOTO_URL property and opens the screen named by the "activity" extra. A
 * paused-mission notification sends the user back to MissionBaseActivity.
 */
package com.cyririo.android.jobapps.missions;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.NotificationActionBarActivity;
import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.model.MissionOtherClass;
import com.cyririo.android.missions.model.MissionOtherItemsProperties;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.notification.NotificationConstants;
import com.cyririo.android.services.ActivityNotification;
import com.cyririo.android.services.ActivityType;
import com.cyririo.android.services.BackgroundOperationService;
import com.cyririo.android.util.BitmapEncoderUtil;
import com.cyririo.android.util.CameraUtil;
import com.cyririo.android.util.KeyValueAsStringDTO;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a photo taken for a mission other item and submits the item for review.
 */
public class AcceptPhoto extends NotificationActionBarActivity {

	private static final String TAG = AcceptPhoto.class.getSimpleName();

	private static final int GET_ITEM_PHOTO = 0;
	
	public static final String EXTRA_TAKE_PHOTO = "takePhoto";
	
	private Mission mission;
	
	private int itemType;
	private int categoryId;
	
	private ArrayList<KeyValueAsStringDTO> itemPropertyValues;
	
	private boolean takePhoto;
	
	private String scannedData;
	
	private String description;
	
	private ImageView previewImageView;
	
	private Bitmap previewBitmap;

    private CameraUtil cameraUtils;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Listens for added, recovered and status-change events; only MissionStatusChanged is
		// handled in onNotification.
		registerNotification(ActivityType.MissionOtherItemAdded);
		registerNotification(ActivityType.MissionOtherItemRecovered, false);
		registerNotification(ActivityType.MissionStatusChanged);
		
		setContentView(R.layout.mission_accept_photo);
		 initCustomActionBar();
		 handleNavigationListener();

		previewImageView = (ImageView) findViewById(R.id.photoImageView);
		
		TextView nameAction = (TextView) findViewById(R.id.action_bar_title);
		
		Button acceptButton = (Button) findViewById(R.id.acceptButton);
		Button rejectButton = (Button) findViewById(R.id.rejectButton);
		nameAction.setText(GlobalUserService.getInstance().getMe().getFullName());
		
		acceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitMissionOther();
			}
		});
		
		rejectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// onStop clears cameraUtils, so it is rebuilt here before a retake.
				if (cameraUtils == null) {
					cameraUtils = new CameraUtil();
				}
				cameraUtils.startPhotoSequence(AcceptPhoto.this);
			}
		});

		// The mission always comes from GlobalMissionService; the copy stored in
		// onSaveInstanceState is not read back here.
		mission = GlobalMissionService.getInstance().getCurrentMission();
		
		Bundle extras = getIntent().getExtras();

		// Saved state wins over the launch extras. After recreation the camera is not
		// restarted.
		if (icicle != null) {
			itemType = icicle.getInt(MissionConstants.ITEM_TYPE_EXTRA);
			categoryId = icicle.getInt(MissionConstants.ITEM_CATEGORY_EXTRA);
			itemPropertyValues = icicle.getParcelableArrayList(MissionConstants.ITEM_TYPE_PROPERTY_VALUES_EXTRA);
			takePhoto = icicle.getBoolean(EXTRA_TAKE_PHOTO);
			scannedData = icicle.getString("scannedData");
		} else if (extras != null) {
			itemType = extras.getInt(MissionConstants.ITEM_TYPE_EXTRA);
			categoryId = extras.getInt(MissionConstants.ITEM_CATEGORY_EXTRA);
			itemPropertyValues = extras.getParcelableArrayList(MissionConstants.ITEM_TYPE_PROPERTY_VALUES_EXTRA);
			takePhoto = extras.getBoolean(EXTRA_TAKE_PHOTO);
			scannedData = extras.getString("scannedData");
		}

		// A fresh CameraUtil is made on every create. When there is saved state, the photo
		// sequence is skipped, so an existing capture is not repeated after a rotation.
		cameraUtils = new CameraUtil();
		if (takePhoto && icicle == null) {
			cameraUtils.startPhotoSequence(this);
		}
	}

	private void handleNavigationListener() {
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Saves the same keys that onCreate reads from icicle, so a recreated screen submits the
		// same item.
		savedInstanceState.putParcelable("mission", mission);
		savedInstanceState.putInt(MissionConstants.ITEM_TYPE_EXTRA, itemType);
		savedInstanceState.putInt(MissionConstants.ITEM_CATEGORY_EXTRA, categoryId);
		savedInstanceState.putParcelableArrayList(MissionConstants.ITEM_TYPE_PROPERTY_VALUES_EXTRA, itemPropertyValues);
		savedInstanceState.putBoolean(EXTRA_TAKE_PHOTO, takePhoto);
		savedInstanceState.putString("scannedData", scannedData);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Clean up camera.
		if (cameraUtils != null) {
			cameraUtils = null;
		}
	}
	
	@Override
	public void onNotification(ActivityNotification activityNotification) {
		super.onNotification(activityNotification);
		
		switch (activityNotification.type) {
		case MissionStatusChanged:
			try {
				final JSONObject metadata = activityNotification.jsonData.getJSONObject(NotificationConstants.METADATA);
				final String status = metadata.getString(NotificationConstants.NEW_STATUS);
				// Only a change to PAUSED is acted on; other statuses fall through. A missing
				// metadata or status key raises JSONException, which is logged and ignored.
				if (status.equalsIgnoreCase(MissionStatus.PAUSED)) {
					// Both branches build the same MissionBaseActivity intent; only the section
					// extra below depends on whether the user is a team lead who leads this
					// mission.
					final Intent intent = PreferencesHelper.getUserIsTeamLead(this) && mission.getLeadId() == PreferencesHelper.getUserId(this) ?
							new Intent(this, MissionBaseActivity.class) : new Intent(this, MissionBaseActivity.class);
					
					// CLEAR_TOP with SINGLE_TOP returns to an existing MissionBaseActivity and
					// closes this screen above it, rather than stacking a new copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					final Bundle bundle = new Bundle();
					mission.setStatus(MissionStatus.PAUSED);
					bundle.putParcelable("mission", mission);
                    // Team lead of this mission goes to ROSTER_SECTION; anyone else goes to
                    // HOME_SECTION.
                    intent.putExtra(MissionConstants.MISSION_SCREEN, PreferencesHelper.getUserIsTeamLead(this) && mission.getLeadId() == PreferencesHelper.getUserId(this) ? MissionConstants.ROSTER_SECTION : MissionConstants.HOME_SECTION);

                    intent.putExtra("mission", bundle);
					startActivity(intent);
				}
			} catch (JSONException e) {
				CyririoErrorHelper.logException(e);
			}
			break;
		}
	}
	
	/**
	 * Startup a background service
	 * that will submit a mission other item to the server.
	 */
	protected void submitMissionOther() {
		Intent serviceIntent = new Intent(this, BackgroundOperationService.class);
		serviceIntent.putExtra(BackgroundOperationService.EXTRA_OPERATION_TYPE, BackgroundOperationService.BackgroundOperationType.SubmitMissionOther);
		
		// Pass along parameters we'll need to substitute in the URL and content of request.
		serviceIntent.putExtra(Mission.EXTRA_ID, mission.getId());
		serviceIntent.putExtra(MissionConstants.ITEM_CATEGORY_EXTRA, categoryId);
		serviceIntent.putExtra(MissionConstants.ITEM_TYPE_EXTRA, itemType);
		// These extras are put on the intent before the category check, but the intent is only
		// sent if the category is found.
		serviceIntent.putExtra("scannedData", scannedData);
		
		// Get the category of the item; without it nothing can be submitted.
		MissionOtherClass otherItemClass = GlobalMissionService.getInstance().getMissionOtherClassById(categoryId);
		// With no category the item cannot be built, so the user is told and the screen closes
		// without starting the service.
		if (otherItemClass == null) {
			Log.e(TAG, "Other item class category could not be found with id: " + categoryId);
			Toast.makeText(this, "Other item class category with id:" + categoryId + " was not found", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// Need to add the PHOTO_URL property to the property values.
		if (itemPropertyValues == null) {
			itemPropertyValues = new ArrayList<KeyValueAsStringDTO>();
		}
		
		// Tells the service whether a photo was requested for this item.
		serviceIntent.putExtra("HasPhoto", takePhoto);

        // Adds the PHOTO_URL property with an empty value to the list sent to the service, using
        // the category for the property rules.
        MissionOtherItemsFragment.checkAndAddProperty(itemPropertyValues, MissionOtherItemsProperties.PHOTO_URL.getName(), "", true, true, otherItemClass);

        serviceIntent.putParcelableArrayListExtra(MissionConstants.ITEM_TYPE_PROPERTY_VALUES_EXTRA, itemPropertyValues);
		
		// And start up the background service to post the new mission other item to the server.
		startService(serviceIntent);
		// Goes back to the screen that opened this one: MissionTimeActivity or MissionArrive by
		// class name, else MissionBaseActivity. All three open on LEAD_OTHER_ITEM_MENU, and
		// CLEAR_TOP removes this screen if that activity is already on the stack.
		String activityClass = getIntent().getStringExtra("activity");
		Intent nextPage = null;
		if (activityClass.equals(MissionTimeActivity.class.getName())) {
            nextPage = new Intent(this, MissionTimeActivity.class);
            nextPage.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.LEAD_OTHER_ITEM_MENU);
        } else if (activityClass.equals(MissionArrive.class.getName())) {
            nextPage = new Intent(this, MissionArrive.class);
            nextPage.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.LEAD_OTHER_ITEM_MENU);
        } else {
            nextPage = new Intent(this, MissionBaseActivity.class);
            nextPage.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.LEAD_OTHER_ITEM_MENU);
        }
		nextPage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(nextPage);
	}
	
	private void displayPhoto() {
		if (cameraUtils == null) {
			cameraUtils = new CameraUtil();
		}
		// Clears the old image first, so a failed load leaves an empty view rather than a stale
		// photo.
		previewImageView.setImageDrawable(null);
		int photoRotation = 0;
		File photoFile = cameraUtils.getTempFile(this);
		// Check what rotation photo needs.
		try {
			ExifInterface photoExif = new ExifInterface(photoFile.getPath());
			String photoOrientation = photoExif.getAttribute(ExifInterface.TAG_ORIENTATION);
			Log.i("SPRING", "Photo orientation " + photoOrientation);
			// An absent EXIF orientation is treated as ROTATE_90, so such a photo is turned 90
			// degrees. For example, a value of ORIENTATION_ROTATE_180 gives 180, and
			// ORIENTATION_NORMAL gives 0.
			photoRotation = getBitmapRotation(
					photoOrientation != null ?
							Integer.valueOf(photoOrientation) :
					ExifInterface.ORIENTATION_ROTATE_90);
			Log.i("SPRING", "The image needs to be rotated by " + photoRotation + " degrees");
		} catch (IOException e) {
			CyririoErrorHelper.logException(e);
		}
		try {
			// Scale bitmap for display so we don't need anything big or even the original file.
			previewBitmap = BitmapEncoderUtil.loadPrescaledBitmap(photoFile);
			// Do any necessary rotation for display as well.
			if (photoRotation != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(photoRotation);
				int width = previewBitmap.getWidth();
		        int height = previewBitmap.getHeight();
		        // Builds a new bitmap from the whole prescaled image with the rotation applied;
		        // for 90 or 270 degrees the width and height swap.
		        previewBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, width, height, matrix, false);
			}

			previewImageView.setImageBitmap(previewBitmap);
		} catch (FileNotFoundException e) {
			CyririoErrorHelper.logException(e);
		} catch (IOException e) {
			CyririoErrorHelper.logException(e);
		}
	}

	/**
	 * Scales to an exact size, with height given before width. Example: a 200x100 bitmap with
	 * newHeight 50 and newWidth 100 scales by 0.5 on both axes, giving 100x50. Aspect ratio is not
	 * kept if the two factors differ.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 42 is handled. RESULT_OK shows the captured photo; a cancelled or
		// failed capture closes the screen.
		if (requestCode == 42) {
			if (resultCode == RESULT_OK) {
				displayPhoto();
			} else {
				finish();
			}
		}
	}
	
	/**
	 * Maps an EXIF orientation constant to degrees of clockwise rotation. Flipped, transposed or
	 * unknown values return 0.
	 */
	private int getBitmapRotation(int photoOrientation) {
		switch(photoOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
		}
		return 0;
	}
}
