/*
 * Shows a lead a view-only list of an agent's tasks inside a mission screen. onCreate reads the
 * mission bundle and agent name from the launching intent and places a MissionLeadViewAgentTask
 * fragment in the base container. The title button and the back key both just finish the activity.
 */
package com.cyririo.android.jobapps.missions.lead;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cyririo.android.R;
import com.cyririo.android.jobapps.missions.MissionBaseActivity;
import com.cyririo.android.jobapps.missions.MissionConstants;
import com.cyririo.android.jobapps.missions.MissionLeadViewAgentTask;

public class LeadMissionHomeAgentViewActivity extends MissionBaseActivity {

    private final static String TAG = LeadMissionHomeAgentViewActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle missionBundle = getIntent().getBundleExtra(MissionConstants.EXTRA_MISSION);
        String agentName = getIntent().getStringExtra(MissionConstants.EXTRA_AGENT_NAME);

        // The fragment is created in view-only source mode. Using replace rather than add keeps a
        // single task fragment in mission_base_container.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.mission_base_container, MissionLeadViewAgentTask.getInstance(MissionConstants.AGENT_TASKS_VIEW_ONLY_SOURCE,agentName,missionBundle), MissionLeadViewAgentTask.class.getName())
                .commit();

        setLeftTitleButton(R.drawable.ic_arrow_back_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        hideLayoutSection();
    }




    @Override
    public void onClick(View v) {
        // Any click this activity handles resets the displayed title to getMissionTitle().
        setMissionTitle(getMissionTitle());
    }



    /**
     * Binds the missionsButton view so that it finishes this activity; imgResId and clickListener
     * are not read here.
     */
    @Override
    public void setLeftTitleButton(final int imgResId, final View.OnClickListener clickListener) {
        ImageView missionsButton = (ImageView) findViewById(R.id.missionsButton);
        missionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
            finish();
    }




}
