package com.cyririo.android.profile.view;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.profile.model.MissionOtherHistoryItem;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.PreferencesHelper;

/**
 * Shows one reported item of the user's history (MissionOtherHistoryItem.EXTRA_ITEM): its photo,
 * description, aircraft and the XP it earned.
 */
public class MissionOtherItemDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MissionOtherHistoryItem item = getArguments().getParcelable(MissionOtherHistoryItem.EXTRA_ITEM);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_mission_other_item, null);

        ImageView photo = (ImageView) view.findViewById(R.id.other_item_photo);
        if (item.getItemImage() != null && !item.getItemImage().isEmpty()) {
            BitmapCache.getPicassoInstance(getActivity())
                    .load(BitmapCache.buildBitmapUri(PreferencesHelper.getAmazonImagesUrl(getActivity()), item.getItemImage()))
                    .into(photo);
        } else {
            photo.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.other_item_description)).setText(item.getDescription());
        ((TextView) view.findViewById(R.id.other_item_details)).setText(
                item.getAircraftTypeCode() + " #" + item.getAirplaneTailCode() + " | " + item.getXpEarned() + " XP");

        return new AlertDialog.Builder(getActivity())
                .setTitle(item.getItemTypeName())
                .setView(view)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
