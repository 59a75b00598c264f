/*
 * Shows one outcome or provisioning item: task, airline and mission labels, the item's name and
 * description, a pass or fail banner, and an image fetched through ResourcesService. onCreate
 * reads the arguments, where a PASSED key marks a task outcome and its absence marks a
 * provisioning item. onCreateView then fills the views only when data was found. A rotation
 * animation runs on the image until the download callback clears it.
 */
package com.cyririo.android.resources;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.resources.model.Airline;
import com.cyririo.android.resources.model.AirplaneSection;
import com.cyririo.android.resources.model.MissionType;
import com.cyririo.android.resources.model.ProvisioningData;
import com.cyririo.android.resources.model.ResourceData;
import com.cyririo.android.resources.model.ResourceType;
import com.cyririo.android.resources.model.TaskOutcomeData;
import com.cyririo.android.resources.model.TaskType;
import com.cyririo.android.server.ResourcesService;
import com.cyririo.android.server.ServiceResult;
import com.cyririo.android.util.PreferencesHelper;
import com.cyririo.android.util.ResizableImageView;
import com.squareup.picasso.Picasso;

public class OutcomeDetailsFragment extends Fragment {
	public static final String FAILED = "failed";
	public static final String PASSED = "passed";

	/**
	 * Shared with the download callback, which changes its scaling once the download ends.
	 */
	private ResizableImageView image;

	private TextView taskName;
	private TextView airlineName;
	private TextView missionType;
	private ImageView airlineIcon;
	private TextView resolution;
	private TextView detailName;
	private TextView detailDescription;

	private TaskType selectedTaskType;
	private AirplaneSection selectedAirplaneSection;
	private MissionType selectedMissionType;
	private Airline selectedAirline;

	private ResourceData details;
	/**
	 * Stays false for provisioning items, which makes fromCamera true for them in the download
	 * request.
	 */
	private boolean passed;
	private boolean isProvisioningResource;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if(bundle != null){
			selectedAirline = bundle.getParcelable(TasksActivity.AIRLINE_KEY);
			selectedTaskType = bundle.getParcelable(TasksActivity.TASK_TYPE_KEY);
			selectedAirplaneSection = bundle.getParcelable(TasksActivity.AIRPLANE_SECTION_KEY);
			selectedMissionType = bundle.getParcelable(TasksActivity.MISSION_TYPE_KEY);
			// The PASSED key, added only by OutcomeDetailsActivity's two-page branch, tells which
			// data class TASK_RESOURCE_DATA holds; the casts rely on that pairing.
			if(bundle.containsKey(PASSED)){
				passed = bundle.getBoolean(PASSED);
				details = (TaskOutcomeData)bundle.getParcelable(OutcomeDetailsActivity.TASK_RESOURCE_DATA);
			} else {
				details = (ProvisioningData)bundle.getParcelable(OutcomeDetailsActivity.TASK_RESOURCE_DATA);
				isProvisioningResource = true;
			}

		} else {
			// Null details makes onCreateView return the bare layout.
			details = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.task_outcome_details_fragment, container, false);

		// Without data, nothing is bound or downloaded.
		if(details != null){
			image = (ResizableImageView)content.findViewById(R.id.provisioningItemImage);
			taskName = (TextView)content.findViewById(R.id.taskName);
			airlineName = (TextView)content.findViewById(R.id.airlineName);
			missionType = (TextView)content.findViewById(R.id.missionType);
			airlineIcon = (ImageView)content.findViewById(R.id.airlineIcon);
			resolution = (TextView)content.findViewById(R.id.outcomeResolution);
			detailName = (TextView)content.findViewById(R.id.provisioningName);
			detailDescription = (TextView)content.findViewById(R.id.provisioningDescription);

			// The placeholder shows while the logo loads and the error drawable if loading fails;
			// selectedAirline must be non-null here.
			Picasso.with(getActivity()).load(selectedAirline.logo).placeholder(R.drawable.default_airline).error(R.drawable.call_error).into(airlineIcon);
			if(isProvisioningResource){
				resolution.setVisibility(View.GONE);
			} else {
				// Outcome pages get a green PASS or red FAIL banner in upper case.
				if(passed){
					resolution.setText(getString(R.string.audit_pass_button).toUpperCase());
					resolution.setBackgroundColor(getResources().getColor(R.color.cyririoGreen));
				} else {
					resolution.setText(getString(R.string.android_fail_button).toUpperCase());
					resolution.setBackgroundColor(getResources().getColor(R.color.cyririoRed));
				}
			}

			setTaskInfo(selectedTaskType, selectedAirline, selectedAirplaneSection, selectedMissionType);
			setDetailInfo(details);

			// start rotate animation for thumbnail
			image.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotation));
			ResourcesService.Callback callback = new ResourcesService.Callback() {
				@Override
				public void onResourcesPictureDownloaded(ServiceResult result, Throwable throwable) {
					super.onResourcesPictureDownloaded(result, throwable);

					// stop rotate animation for thumbnail
					image.clearAnimation();
					// Once the download ends, the image is scaled to fit the width from the top.
					image.setScaleType(ImageView.ScaleType.FIT_START);
					image.setFitToWidth(true);

					boolean isSuccessful = result.isSuccess();
					// On failure a fallback background replaces the image; on success nothing more
					// is done here.
					if (!isSuccessful) {
						image.setImageResource(R.drawable.provisioning_big_button_background);
					}
				}
			};
			ResourceType type = isProvisioningResource ? ResourceType.Provisioning : ResourceType.Outcome;
			// Width and height of 0 are passed as is; setResourcePicture passes 400 instead.
			int width = 0;
			int height = 0;
			// True for failed outcomes and for provisioning items, false only for passed outcomes.
			Boolean fromCamera = !passed;
			ResourcesService.getInstance().downloadResourceImage(callback, PreferencesHelper.getToken(getActivity()), type, details.getId(), width, height, fromCamera, image);
		}

		return content;
	}

	private void setTaskInfo(TaskType type, Airline airline, AirplaneSection section, MissionType mission) {
		// All three objects must be non-null; missing arguments make this throw.
		taskName.setText(type.name);
		airlineName.setText(airline.name);
		missionType.setText(mission.name);
	}

	private void setDetailInfo(ResourceData details){
		// A null name or description leaves whatever text the layout already shows.
		if(details.getName() != null){
			detailName.setText(details.getName());
		}
		if(details.getDescription() != null){
			detailDescription.setText(details.getDescription());
		}
	}

	/**
	 * Requests an outcome image for the given id at 400 by 400 into the same view, with a callback
	 * that overrides nothing.
	 */
	private void setResourcePicture(int id){
		ResourcesService.Callback callback = new ResourcesService.Callback() {};
		ResourceType type = ResourceType.Outcome;
		int width = 400;
		int height = 400;
		Boolean fromCamera = !passed;
		ResourcesService.getInstance().downloadResourceImage(callback, PreferencesHelper.getToken(getActivity()), type, id, width, height, fromCamera, image);
	}

}
