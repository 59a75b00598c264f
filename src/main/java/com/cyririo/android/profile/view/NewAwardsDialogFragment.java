package com.cyririo.android.profile.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.cyririo.android.R;
import com.cyririo.android.profile.model.Award;
import com.cyririo.android.profile.model.AwardAdapter;

import java.util.ArrayList;

/**
 * Tells the user of the awards just earned, listed as on the awards tab.
 */
public class NewAwardsDialogFragment extends DialogFragment {

    private ArrayList<Award> newAwards = new ArrayList<>();

    public void setNewAwards(ArrayList<Award> newAwards) {
        this.newAwards = newAwards;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AwardAdapter adapter = new AwardAdapter(getActivity());
        adapter.setAwards(newAwards);
        ListView awardsList = new ListView(getActivity());
        awardsList.setAdapter(adapter);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.notification_new_award)
                .setView(awardsList)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
