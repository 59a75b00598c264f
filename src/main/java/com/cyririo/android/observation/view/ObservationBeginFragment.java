package com.cyririo.android.observation.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyririo.android.R;
import com.cyririo.android.observation.dataaccess.ObservationServer;
import com.cyririo.android.observation.model.ObservationForm;
import com.cyririo.android.observation.model.database.FormVersion;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * First step of a new observation: the date, airport, airline and form selectors, which
 * ObservationActivity binds and fills; its start button opens ObservationFormFragment.
 */
public class ObservationBeginFragment extends Fragment {
	public static final String TAG = ObservationBeginFragment.class.getSimpleName();

	/**
	 * With no forms known yet (none were published at sign-in), the forms and their versions are
	 * requested from the server, so they can be chosen once they arrive.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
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

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * A form version saved while this screen is open joins the airports, airlines and forms the
	 * selectors offer (their lists are built when tapped).
	 */
	public void onEventBackgroundThread(FormVersion saved) {
		ObservationServer.getInstance().constructObservationAllPossibleItems(new ObservationServer.ObservationsSuccessCallback() {
			@Override
			public void callback(boolean result) {
			}
		});
	}
}
