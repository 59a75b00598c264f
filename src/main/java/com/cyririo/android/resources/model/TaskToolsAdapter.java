/*
 * Feeds a list of tools into an Android list view. Each row shows the tool's name and an icon that
 * is downloaded through the resources service.
 */
package com.cyririo.android.resources.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.server.ResourcesService;
import com.cyririo.android.util.PreferencesHelper;

import java.util.ArrayList;

public class TaskToolsAdapter extends BaseAdapter {

	private ArrayList<TaskToolData> tools;

	public TaskToolsAdapter(ArrayList<TaskToolData> tools) {
		this.tools = tools;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the view shows no rows.
		if (tools == null) return 0;
		return tools.size();
	}

	@Override
	public Object getItem(int position) {
		return tools.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the tool's own id, not its position in the list.
		return tools.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView viewName;
		ImageView viewIcon;
		// A row is inflated only when no recycled view is offered. Recycled rows have their views
		// looked up again and fully refilled below.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.task_tools_list_item, null);
		}
		viewName = (TextView) convertView.findViewById(R.id.toolName);
		viewIcon = (ImageView) convertView.findViewById(R.id.toolIcon);
		// Starts a download of this tool's image straight into the row's icon, using the token
		// stored in PreferencesHelper.
		ResourcesService.getInstance().downloadResourceImage(new ResourcesService.Callback(), PreferencesHelper.getToken(parent.getContext()), ResourceType.Tool, tools.get(position).getId(), 0, 0, false, viewIcon);
		viewName.setText(tools.get(position).name);
		return convertView;
	}

}
