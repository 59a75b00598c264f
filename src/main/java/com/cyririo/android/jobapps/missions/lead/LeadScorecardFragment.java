/*
 * Frames the current user's scorecard for a lead's mission screen. It inflates its own layout,
 * hides the pause controls that do not fit the mission's state, and nests a ScorecardFragment fed
 * with a freshly built NewScorecard. The host must be a MissionBaseActivity, because onAttach
 * casts to it and both the view setup and handleOtherPendingNotifications call through it.
 */
package com.cyririo.android.jobapps.missions.lead;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyririo.android.R;
import com.cyririo.android.jobapps.missions.MissionBaseActivity;
import com.cyririo.android.login.model.GlobalUserService;
import com.cyririo.android.missions.model.MissionStatus;
import com.cyririo.android.missions.model.NewScorecard;
import com.cyririo.android.missions.model.Scorecard;
import com.cyririo.android.missions.service.GlobalMissionService;
import com.cyririo.android.profile.view.ScorecardFragment;
import com.cyririo.android.server.MissionService;
import com.cyririo.android.util.BundleBuilder;

public class LeadScorecardFragment extends Fragment {
    private MissionBaseActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MissionBaseActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View  rootView = inflater.inflate(R.layout.lead_scorecard_fragment, container, false);

        View pauseButton = rootView.findViewById(R.id.pauseButton);
        View missionCompletePauseView = rootView.findViewById(R.id.missionCompletePauseView);

        // The pause button stays only when there is no mission, or when the mission adjusts task
        // planned dates on pause.
        if (mActivity.getMission() != null && !mActivity.getMission().shouldPauseDurationAdjustTaskPlannedDates()) {
            pauseButton.setVisibility(View.GONE);
        }
        // The completion pause view is hidden once the service's current mission is marked for
        // completion.
        if (mActivity.getMission() != null && GlobalMissionService.getInstance().getCurrentMission().statusIn(MissionStatus.MARKED_FOR_COMPLETION)) {
            missionCompletePauseView.setVisibility(View.GONE);
        }

        initScorecardFragment();

        return rootView;
    }

    private void initScorecardFragment() {
        // The scorecard carries the signed-in user's id, the current mission id when a mission is
        // set, and its overall XP, computed before it is parcelled.
        final NewScorecard newScorecard = new NewScorecard();
        final ScorecardFragment scorecardFragment = new ScorecardFragment();
        newScorecard.setUserId(GlobalUserService.getInstance().getMe().getUserId());
        if (GlobalMissionService.getInstance().getCurrentMission() != null) {
            newScorecard.setMissionId(GlobalMissionService.getInstance().getCurrentMission().getId());
        }
        newScorecard.calculateOverallXp();
        scorecardFragment.setArguments(new BundleBuilder()
                .putParcelable(NewScorecard.EXTRA_SCORECARD, newScorecard)
                .putBoolean(NewScorecard.EXTRA_FROM_SAS, true)
                .build());
        // The child fragment manager ties the nested scorecard to this fragment's lifecycle;
        // replace keeps only one scorecard in lead_scorecard_container.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.lead_scorecard_container, scorecardFragment, Scorecard.class.getName())
                .commit();
    }

    public void handleOtherPendingNotifications() {
        // Asks the host to update pending Notes and OtherItems notifications together.
        mActivity.updatePendingMissionNotifications(MissionService.OtherPendingNotificationType.Notes,
                MissionService.OtherPendingNotificationType.OtherItems);
    }
}
