/*
 * Shows a spinning image with a message while observation data is being fetched. onCreateView
 * inflates the loading layout and binds its views into the fields. onResume runs after that
 * binding, makes the image visible and starts the rotation animation each time the fragment
 * resumes.
 */
package com.cyririo.android.observation.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.cyririo.android.R;

public class LoadingFragment extends Fragment {
	public static final String TAG = LoadingFragment.class.getSimpleName();
	@InjectView(R.id.loadingAnimation) ImageView loadingAnimation;
	@InjectView(R.id.loadingInfoText) TextView loadingMessage;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.loading_view, container, false);
		ButterKnife.inject(this,view);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		loadingAnimation.setVisibility(View.VISIBLE);
		// The animation is loaded from resources on every resume, so coming back to this fragment
		// restarts the spin.
		Animation myRotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
		loadingAnimation.startAnimation(myRotation);
		
	}

}
