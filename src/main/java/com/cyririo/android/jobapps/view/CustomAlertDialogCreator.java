/*
 * Builds an AlertDialog that lists the given titled items and hands the tapped one to an optional
 * listener.
 */
package com.cyririo.android.jobapps.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CustomAlertDialogCreator<U extends TitledItem> {
    public AlertDialog createAlertDialog(final Context context, final U[] items, final CustomAlertDialogAdapter.OnItemSelectedListener<U> selectedItemListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final CustomAlertDialogAdapter<U> adapter = new CustomAlertDialogAdapter<U>(context, items);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final U item = adapter.getItem(which);

                // A tap that yields no item leaves the dialog open. Otherwise the listener, if
                // set, is called before the dialog is dismissed.
                if (item != null) {
                    if (selectedItemListener != null) {
                        selectedItemListener.onClick(item);
                    }
                    dialog.dismiss();

                }
            }
        });

        // The dialog is returned unshown, so the caller decides when to show it.
        final AlertDialog dialog = builder.create();

        return dialog;
    }
}
