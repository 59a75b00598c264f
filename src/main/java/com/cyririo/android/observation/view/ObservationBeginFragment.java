package com.cyririo.android.observation.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyririo.android.R;
import com.cyririo.android.observation.dataaccess.ObservationServer;
import com.cyririo.android.observation.model.ObservationForm;

import java.util.List;

/**
 * First step of a new observation: the date, airport, airline and form selectors, which
 * ObservationActivity binds and fills; its start button opens ObservationFormFragment.
 */
public class ObservationBeginFragment extends Fragment {
	public static final String TAG = ObservationBeginFragment.class.getSimpleName();

	/**
	 * With no forms known yet (a fresh install), the forms and their versions are requested from
	 * the server, so they can be chosen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<ObservationForm> forms = ObservationServer.getInstance().getObservationForms();
		if (forms == null || forms.isEmpty()) {
			ObservationServer.getInstance().downloadObservationForms();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.observation_begin_fragment, container, false);
		((ObservationActivity) getActivity()).bindFormSelectorsView(TAG, view);
		return view;
	}
}
