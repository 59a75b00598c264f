/*
 * Scorecard fragment for mission screens. On attach it keeps the host activity as an
 * AbstractBaseActivity; onCreate and onCreateView simply delegate to ScorecardFragment.
 */
package com.cyririo.android.jobapps.missions;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyririo.android.profile.view.ScorecardFragment;

public class MissionScorecardFragment extends ScorecardFragment {

        private com.cyririo.android.jobapps.missions.AbstractBaseActivity mActivity;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Every host that is not a MissionArrive is cast to MissionBaseActivity, so any other
            // host throws ClassCastException.
            if (activity instanceof MissionArrive)
                mActivity = (MissionArrive) activity;
            else
                mActivity = (MissionBaseActivity) activity;
        }
    }
