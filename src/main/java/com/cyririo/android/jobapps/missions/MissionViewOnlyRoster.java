/*
 * Read-only mission view that switches between a roster-only screen and a notes-only screen.
 * onCreate shows the home button and clicks the roster footer button, so the roster is what opens
 * first. onClick reuses a fragment already held under its class-name tag, or else creates the
 * read-only instance, and back simply finishes.
 */
package com.cyririo.android.jobapps.missions;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.cyririo.android.R;

public class MissionViewOnlyRoster extends MissionBaseActivity {
    private static final String TAG = MissionViewOnlyRoster.class.getName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ImageView) findViewById(R.id.missionsButton)).setPadding(16,0,0,0);
        findViewById(R.id.missionHomeButton).setVisibility(View.VISIBLE);
        footerRoster.performClick();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.mission_layout;
    }

    ////////////////////////////////////////////////
    /// footer buttons
    ////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Null on the first click, which comes from onCreate before any button is selected.
        if(currentSelectedView!=null)
            currentSelectedView.setSelected(false);

        String tag = null;
        MissionFooterButton selected = (MissionFooterButton) view;
        selected.setSelected(true);
        switch (view.getId()){
            case R.id.missionNotesButton:
                tag = MissionNotesFragment.class.getName();
                mCurrentFragment = MissionNotesFragment.getInstance(MissionConstants.NOTES_ONLY);
                break;

            case R.id.missionRosterButton:
                mCurrentFragment = MissionRosterFragment.getInstance(MissionConstants.MISSION_ROSTER_ONLY);
                tag = MissionRosterFragment.class.getName();
                break;

            default:
                Log.w(TAG, "Not supported");
        }

        // Unsupported ids leave tag null, so the previous mCurrentFragment is put back into the
        // container.
        if(getSupportFragmentManager().findFragmentByTag(tag)!=null)
            mCurrentFragment = getSupportFragmentManager().findFragmentByTag(tag);
        getSupportFragmentManager().beginTransaction().replace(R.id.mission_base_container, mCurrentFragment, tag).commit();

        currentSelectedView = selected;
    }

}
