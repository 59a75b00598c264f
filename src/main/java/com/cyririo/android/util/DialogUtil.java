package com.cyririo.android.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.DialogFragment;

/**
 * Progress dialogs, and dismissing dialogs that may already be gone.
 */
public class DialogUtil {

    private static final String TAG = DialogUtil.class.getSimpleName();

    public static ProgressDialog showProgress(Context context, int messageId) {
        return showProgress(context, context.getString(messageId));
    }

    /** A spinner with the message and no title, not cancellable by the user. */
    public static ProgressDialog showProgress(Context context, String message) {
        return ProgressDialog.show(context, "", message, true, false);
    }

    /**
     * Null and already hidden dialogs are left alone. A dialog whose window is gone with its
     * activity throws on dismiss; that is logged and ignored.
     */
    public static void dismissSafely(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Dialog dismissed after its window was gone: " + e.getMessage());
        }
    }

    public static void dismissSafely(DialogFragment dialogFragment) {
        if (dialogFragment != null && dialogFragment.isAdded()) {
            dialogFragment.dismissAllowingStateLoss();
        }
    }
}
