/*
 * Shows the current mission from GlobalMissionService as a list-item card with its time display
 * off. A NO_BORDER argument swaps in a borderless background, and that choice is carried through
 * recreation in saved state. update() redraws the card from the service's current mission.
 */
package com.cyririo.android.lead.mission.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyririo.android.R;
import com.cyririo.android.jobapps.missions.MissionListItemView;
import com.cyririo.android.missions.model.Mission;
import com.cyririo.android.missions.service.GlobalMissionService;

public class MissionSummaryFragment extends Fragment {

	private MissionListItemView missionListItemView;

	public static final String NO_BORDER = "noBorder";
	private boolean noBorder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments mean a bordered card.
		noBorder = getArguments() != null && getArguments().getBoolean(NO_BORDER);
        // A restored value overrides the argument.
        if (savedInstanceState != null) {
            noBorder = savedInstanceState.getBoolean(NO_BORDER);
        }
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(NO_BORDER, noBorder);
        super.onSaveInstanceState(outState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mission_list_item_new, null);
		if (noBorder){
			view.setBackgroundResource(R.drawable.white_panel_background_no_border);
		}
		
		Mission mission = GlobalMissionService.getInstance().getCurrentMission();
		missionListItemView = new MissionListItemView(getActivity(), view);
		missionListItemView.setTimeEnabled(false);
		// With no current mission, the card keeps the layout's default content.
		if(mission != null) {
			missionListItemView.setMissionData(mission);
		}
		
		return view;
	}
	
	public void update() {
		Mission mission = GlobalMissionService.getInstance().getCurrentMission();
		// getView() is null before onCreateView and after onDestroyView. The check also prevents
		// use of missionListItemView before it has been created.
		if(getView() != null && mission != null) {
			missionListItemView.setMissionData(mission);
		}
	}
}
