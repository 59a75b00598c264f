/*
 * Process tab of a task's resources. After the base setup it marks the process footer button,
 * shows the spinner and requests outcomes for the selected task type, mission type, airline and
 * config id using the stored token. On success it adds a task description row and then one row per
 * outcome, with dividers. On failure it stops the spinner and logs the error. Tapping an outcome
 * opens details screen type 2, and expanding the last item scrolls to the bottom.
 */
package com.cyririo.android.resources.view;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.resources.model.TaskOutcomeData;
import com.cyririo.android.resources.model.TaskOutcomesAdapter;
import com.cyririo.android.resources.model.TaskProcessData;
import com.cyririo.android.server.ConfigurationService;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.Log;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

public class TaskProcessActivity extends AbsTaskResourcesActivity {

	private TaskOutcomesAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSelectedFooterButton(PROCESS_TAG);
		startLoadingContent();
		ConfigurationService.getInstance().downloadOutcomes(new ConfigurationService.Callback() {

			@Override
			public void onOutcomesResult(ArrayList<TaskProcessData> outcomesList,
					AsyncRequestResponse requestResponse, Throwable throwable) {
				super.onOutcomesResult(outcomesList, requestResponse, throwable);
				// A null list is the only failure signal; an empty list still takes this path and
				// shows just the description row.
				if (outcomesList != null) {
					Log.d(PROCESS_TAG, outcomesList.toString());
					addTaskDescription();
					displayProcessList(outcomesList);
				} else {
					stopLoadingContent();
					CyririoErrorHelper.logException(PROCESS_TAG, requestResponse.getMessage(),
							throwable);
				}
			}

		}, PreferencesHelper.getToken(this), getSelectedTaskType().getId(),
				getSelectedMissionType().getId(), getSelectedAirline().getId(),
				getAirplaneConfigId());
	}

	protected void displayProcessList(ArrayList<TaskProcessData> outcomesList) {
		LinearLayout layout = getContentLayout();
		adapter = new TaskOutcomesAdapter(outcomesList);
		// The leading divider only appears when there are outcomes, so N outcomes give N+1
		// dividers: with 3 there is a divider, then row, divider, row, divider, row, divider.
		if (adapter.getCount() > 0) {
			getContentLayout().addView(createDivider());
		}

		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView builds a fresh row each time, because every row is added to a
			// plain LinearLayout at once rather than being recycled by a list.
			layout.addView(adapter.getView(i, null, layout));
			layout.addView(createDivider());
		}

		stopLoadingContent();
		adapter.setOutcomeSelectedListener(new TaskOutcomesAdapter.OnOutcomeSelectedListener() {

			@Override
			public void onOutcomeSelected(TaskOutcomeData outcome) {
				openDetailsScreen(2, outcome);
			}
		});
		adapter.setOnLastItemExpandedListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				scrollToBottom();
			}
		});

	}

	/**
	 * Inflated with no parent; once addView has run, the parent has assigned LinearLayout params,
	 * which is why the cast below succeeds. The top margin separates this row from the header
	 * above.
	 */
	private void addTaskDescription() {
		View taskDescriptionItem = LayoutInflater.from(this).inflate(
				R.layout.task_process_list_item, null);
		ImageView taskIcon = (ImageView) taskDescriptionItem.findViewById(R.id.taskProcessItemIcon);
		TextView taskDescription = (TextView) taskDescriptionItem
				.findViewById(R.id.taskProcessItemText);

		Uri taskIconUrl = BitmapCache.buildBitmapUri(
				PreferencesHelper.getAmazonImagesUrl(getApplicationContext()),
				getSelectedTaskType().getIconBlack());
		BitmapCache.getPicassoInstance(getApplicationContext()).load(taskIconUrl).into(taskIcon);
		taskDescription.setText(getSelectedTaskType().getDescription());

		getContentLayout().addView(taskDescriptionItem);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) taskDescriptionItem
				.getLayoutParams();
		layoutParams.setMargins(0, getResources()
				.getDimensionPixelOffset(R.dimen.provisioningItemsVerticalGap), 0, 0);
		taskDescriptionItem.setLayoutParams(layoutParams);
	}

	/**
	 * A new ImageView on every call, because one view can only belong to one parent.
	 */
	private ImageView createDivider() {
		ImageView divider = new ImageView(this);
		divider.setBackgroundColor(getResources().getColor(R.color.cyririoBorderGray));
		// The divider spans the full width at border-width height.
		divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources()
				.getDimensionPixelOffset(R.dimen.whitePanelBorderWidth)));
		return divider;
	}
}
