/*
 * Shows the arrive screen with a mission summary and three action buttons. onCreateView inflates
 * the layout and puts a MissionSummaryFragment into its container through the child fragment
 * manager. It then sizes the left icon of the NFC, barcode and no-barcode buttons to one shared
 * square.
 */
package com.cyririo.android.jobapps.missions;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyririo.android.NotifiedFragment;
import com.cyririo.android.R;
import com.cyririo.android.lead.mission.views.MissionSummaryFragment;
import com.cyririo.android.views.ResizableDrawableButton;

public class MissionArriveFragment extends NotifiedFragment {

	@SuppressWarnings("unused")
	private static final String TAG = MissionArriveFragment.class.getName();

	private ResizableDrawableButton nfcButton;
	private ResizableDrawableButton barcodeButton;
	private ResizableDrawableButton noBarcodeButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_arrive_mission, container, false);

		// The child fragment manager ties the summary to this fragment's lifecycle. A summary
		// is added only when the child manager does not already hold one.
		FragmentManager fr = getChildFragmentManager();
		// After recreation the child manager has already restored the summary, so this check stops
		// a second copy from being added.
		if (fr.findFragmentById(R.id.missionSummaryContainer) == null) {
			MissionSummaryFragment missionSummaryFragment = new MissionSummaryFragment();
			fr.beginTransaction().add(R.id.missionSummaryContainer, missionSummaryFragment).commit();
		}

		nfcButton = (ResizableDrawableButton) view.findViewById(R.id.btn_nfc);
		barcodeButton = (ResizableDrawableButton) view.findViewById(R.id.btn_bar_code);
		noBarcodeButton = (ResizableDrawableButton) view.findViewById(R.id.noBarCodeButton);

		setSize();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void setSize() {
		int iconSizeRes = getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_size);
		int iconPaddingRes = getResources().getDimensionPixelOffset(R.dimen.profile_stats_icon_padding);
		// Icon side is icon size minus padding. For example, 48 px size and 8 px padding give a
		// 40x40 bound shared by all three buttons.
		int shortIconHeight = iconSizeRes - iconPaddingRes;
		Rect rect = new Rect(0, 0, shortIconHeight , shortIconHeight);
		nfcButton.setDrawableLeftSize(0,rect);
		barcodeButton.setDrawableLeftSize(0,rect);
		noBarcodeButton.setDrawableLeftSize(0,rect);
	}
}
