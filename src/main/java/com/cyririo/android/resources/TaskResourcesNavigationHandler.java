package com.cyririo.android.resources;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cyririo.android.R;
import com.cyririo.android.resources.model.ResourceData;
import com.cyririo.android.resources.view.TaskProcessActivity;
import com.cyririo.android.resources.view.TaskToolsActivity;

/**
 * Wires the tools and process buttons of a task screen. Starts the resource screens with any
 * extras stored through setExtrasHolderIntent.
 */
public class TaskResourcesNavigationHandler {
	private static final String TAG = "com.cyririo.android.resources.TaskResourcesNavigationHandler";
	private Activity context;
	private Intent extrasHolderIntent;
	
	public TaskResourcesNavigationHandler(Activity context) {
		this.context = context;
	}

	/**
	 * The layout must contain both taskToolsButton and taskProcessButton.
	 */
	public void init(View fragmentLayout) {
		fragmentLayout.findViewById(R.id.taskToolsButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startTasksActivity(TaskToolsActivity.class);
			}
		});
		
		fragmentLayout.findViewById(R.id.taskProcessButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startTasksActivity(TaskProcessActivity.class);
			}
		});
		
	}

	public void openResourcesScreen(int resourceType, ResourceData resource) {
		Bundle b = new Bundle();
		b.putInt("ResourceType", resourceType);
		b.putParcelable(OutcomeDetailsActivity.TASK_RESOURCE_DATA, resource);
		startTasksActivity(OutcomeDetailsActivity.class, b);
	}
	
	/**
	 * Starts the target activity with the flags and the stored extras. The current activity is finished
	 * before the new one is started.
	 * @param targetActivity the target activity
	 */
	private void startTasksActivity(Class<?> targetActivity) {
		Intent intent = new Intent(context, targetActivity);
		// If the target is already in the back stack, the activities above it are cleared and the
		// existing instance receives this intent instead of a new one being created.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (null != extrasHolderIntent) {
			intent.putExtras(extrasHolderIntent);
		}
		// The current screen is finished first, so it does not stay on the back stack behind the
		// new one.
		context.finish();
		context.startActivity(intent);
	}
	
	/**
	 * Starts the target activity with the flags, the stored extras and the given extras.
	 * The current activity stays open.
	 * @param targetActivity the target activity
	 * @param extras
	 * 			The additional data for the new activity
	 */
	private void startTasksActivity(Class<?> targetActivity, Bundle extras) {
		Intent intent = new Intent(context, targetActivity);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (null != extrasHolderIntent) {
			intent.putExtras(extrasHolderIntent);
		}
		// Added after the stored extras, so a key present in both takes its value from extras.
		intent.putExtras(extras);
		context.startActivity(intent);
	}

	
	/**
	 * Getter of the extrasHolderIntent object.
	 * Returns the previously stored intent (if any)
	 * @return The stored intent.
	 */
	public Intent getExtrasHolderIntent() {
		return extrasHolderIntent;
	}

	/**
	 * Setter of the extrasHolderIntent object.
	 * Sets the given intent as the intent with the new extra informations
	 * @param extrasHolderIntent the new intent
	 */
	public void setExtrasHolderIntent(Intent extrasHolderIntent) {
		this.extrasHolderIntent = extrasHolderIntent;
	}
	

}
