package com.cyririo.android.profile.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;

import com.cyririo.android.R;

/**
 * Shows the cropped photo and asks whether to use it. The listener hears BUTTON_POSITIVE or
 * BUTTON_NEGATIVE.
 */
public class ConfirmPhotoDialogFragment extends DialogFragment {

    private Uri bitmapUri;
    private DialogInterface.OnClickListener dialogListener;

    public static ConfirmPhotoDialogFragment newInstance() {
        return new ConfirmPhotoDialogFragment();
    }

    public void setBitmapUri(Uri bitmapUri) {
        this.bitmapUri = bitmapUri;
    }

    public void setDialogListener(DialogInterface.OnClickListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ImageView photo = new ImageView(getActivity());
        photo.setAdjustViewBounds(true);
        photo.setImageURI(bitmapUri);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.profile_photo_confirm)
                .setView(photo)
                .setPositiveButton(R.string.ok, dialogListener)
                .setNegativeButton(R.string.cancel, dialogListener)
                .create();
    }
}
