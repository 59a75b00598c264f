package com.cyririo.android.profile.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.R;

import java.io.File;

/**
 * Asks how to change the profile photo. The listener hears 1 for taking a photo and 2 for picking
 * one from the device.
 */
public class ChangeProfilePhotoDialog extends DialogFragment {

    private static final String ARG_USER_ID = "userId";
    private static final String TEMP_IMAGE_NAME = "tempportrait.jpg";

    private DialogInterface.OnClickListener listener;

    public static ChangeProfilePhotoDialog newInstance(int userId) {
        ChangeProfilePhotoDialog dialog = new ChangeProfilePhotoDialog();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_USER_ID, userId);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Where a photo taken for the profile is written: the external cache when external storage is
     * mounted, else the internal cache.
     */
    public static String getTempImagePath() {
        File storageDir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                ? CyriRioApplication.getInstance().getApplicationContext().getExternalCacheDir()
                : CyriRioApplication.getInstance().getApplicationContext().getCacheDir();
        return new File(storageDir, TEMP_IMAGE_NAME).getPath();
    }

    public void setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] choices = {getString(R.string.profile_photo_take), getString(R.string.profile_photo_choose)};
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.profile_photo_change)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onClick(dialog, which + 1);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
