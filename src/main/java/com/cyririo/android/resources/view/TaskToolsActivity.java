/*
 * Tools tab of a task's resources. After the base setup it marks the tools footer button, shows
 * the spinner and downloads the tools for the same selection as the process tab. The spinner stops
 * before either outcome is handled. On success it adds one row per tool, with a left margin and
 * dividers between rows. On failure it logs the error and shows a short toast.
 */
package com.cyririo.android.resources.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyririo.android.R;
import com.cyririo.android.errors.CyririoErrorHelper;
import com.cyririo.android.resources.model.TaskToolData;
import com.cyririo.android.resources.model.TaskToolsAdapter;
import com.cyririo.android.server.ConfigurationService;
import com.cyririo.android.util.AsyncRequestResponse;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

public class TaskToolsActivity extends AbsTaskResourcesActivity {

	private TaskToolsAdapter adapter;
	private ArrayList<TaskToolData> tools;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tools = new ArrayList<TaskToolData>();
		// This empty adapter is replaced by populateToolsList once the download returns.
		adapter = new TaskToolsAdapter(tools);
		setSelectedFooterButton(TOOLS_TAG);

		startLoadingContent();
		ConfigurationService.getInstance().downloadTools(new ConfigurationService.Callback() {

			@Override
			public void onTaskToolsResult(ArrayList<TaskToolData> taskTools,
					AsyncRequestResponse requestResponse, Throwable throwable) {
				super.onTaskToolsResult(taskTools, requestResponse, throwable);
				stopLoadingContent();
				if (taskTools != null) {
					populateToolsList(taskTools);
				} else {
					CyririoErrorHelper.logException(TOOLS_TAG, "Failed to download tools",
							throwable);
					Toast.makeText(getApplicationContext(),
							R.string.failed_to_download_the_tools, Toast.LENGTH_SHORT).show();
				}
			}

		}, PreferencesHelper.getToken(this), getSelectedTaskType().getId(),
				getSelectedMissionType().getId(), getSelectedAirline().getId(),
				getAirplaneConfigId());
	}

	protected void populateToolsList(ArrayList<TaskToolData> tools) {
		adapter = new TaskToolsAdapter(tools);
		LinearLayout layout = getContentLayout();
		for (int i = 0; i < adapter.getCount(); i++) {
			View itemView = adapter.getView(i, null, layout);
			layout.addView(itemView);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) itemView
					.getLayoutParams();
			// The left margin reuses the panel border width dimension.
			layoutParams.setMargins(getResources().getDimensionPixelOffset(R.dimen.whitePanelBorderWidth), 0, 0, 0);
			itemView.setLayoutParams(layoutParams);
			// Dividers go only between rows, never after the last one: 3 tools give 2 dividers.
			if (i < adapter.getCount() - 1) {
				ImageView divider = new ImageView(this);
				divider.setBackgroundColor(getResources()
						.getColor(R.color.cyririoBorderGray));
				// The height is 2 raw pixels, so unlike the process tab's divider it does not
				// scale with screen density.
				divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
				layout.addView(divider);
			}
		}
	}
}
