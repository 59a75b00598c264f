/*
 * Shows a modal prompt asking the user to turn on NFC, offering either to open the system NFC
 * settings or to dismiss.
 */
package com.cyririo.android.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.cyririo.android.R;

public class NfcUtils {

    public static void showEnableNFCDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.Theme_AlertDialog);
        builder.setMessage(R.string.nfc_feature_not_enabled);
        // The back key cannot close it; only the two buttons do.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.nfc_enable, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only starts the settings screen, so whether NFC was switched on must be checked
                // again later.
                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.newest_version_dialog_no_thanks, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
