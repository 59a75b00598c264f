/*
 * Shows an incoming-call dialog for one contact that back press and outside touches cannot cancel.
 * If the dialog is still up after CANCEL_CALL_DELAY, it switches to a cancelled look and closes
 * itself DISMISS_DIALOG_DELAY later. Both timers run on one Handler created in onCreateDialog. On
 * pause the fragment removes itself and, unless the call was marked cancelled, asks
 * BackgroundOperationService to keep announcing the contact as a toast. setAgent must be called
 * before the dialog is created.
 */
package com.cyririo.android.talk.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.contacts.model.UserContact;
import com.cyririo.android.server.ProfileService;
import com.cyririo.android.services.BackgroundOperationService;

public class IncomingCallDialog extends DialogFragment {
    private static final String TAG = IncomingCallDialog.class.getName();
    /**
     * Milliseconds between showing the cancelled state and closing the dialog.
     */
    public static final int DISMISS_DIALOG_DELAY = 2000;
    /**
     * 20000 ms, that is 20 seconds, before a call nobody reacted to is shown as cancelled.
     */
    public static final int CANCEL_CALL_DELAY = 20000;

    private UserContact agent;
    private ImageView portrait;
    private TextView agentName;

    /**
     * Set only by callCanceledRunnable; onPause reads it to decide whether to start the background
     * toast.
     */
    private boolean cancelled = false;

    private Runnable callCanceledRunnable = new Runnable() {
        @Override
        public void run() {
            // If the fragment has lost its dialog or activity when the timer fires, nothing
            // changes and cancelled stays false.
            if (getDialog() != null && getActivity() != null) {
                getDialog().setTitle(getActivity().getString(R.string.call_notification_canceled));
                portrait.setImageResource(R.drawable.my_team_remove);

                // Closes the dialog 2 seconds after the cancelled title and icon appear.
                mHandler.postDelayed(dismissRunnable, DISMISS_DIALOG_DELAY);
                cancelled = true;
            }
        }
    };

    private Handler mHandler;

    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            IncomingCallDialog.this.dismiss();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both runnables are posted to this handler and onPause clears it, so it must exist before
        // any of them run.
        mHandler = new Handler();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialog = inflater.inflate(R.layout.agent_calling_dialog, null);
        portrait = (ImageView) dialog.findViewById(R.id.portrait);
        // agent must already be set through setAgent, or this call throws NullPointerException.
        ProfileService.getInstance().setUserProfilePhotoWithTransformationCircle(agent.getAmazonPhoto(), portrait);

        agentName = (TextView) dialog.findViewById(R.id.agentName);
        agentName.setText(agent.getFullName());

        builder.setTitle(getActivity().getString(R.string.talk_incoming_call))
                .setView(dialog)
                .setCancelable(false);

        // Mark the call as cancelled if nobody reacts in time
        mHandler.postDelayed(callCanceledRunnable, CANCEL_CALL_DELAY);

        return builder.create();
    }

    @Override
    public void onPause() {
        // Removes the fragment on any pause, so the dialog does not return when the activity
        // resumes. commitAllowingStateLoss lets the removal go through even after the activity's
        // state may have been saved.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        super.onPause();
        // Drops every pending runnable, including the 20-second cancel timer and any scheduled
        // dismiss.
        mHandler.removeCallbacksAndMessages(null);

        // A still-pending call keeps being announced as a toast from the background service
        if (!isCancelled()) {
            Bundle data = new Bundle();
            // The contact travels as a Parcelable so the service can build the toast from it.
            data.putParcelable(BackgroundOperationService.EXTRA_OPERATION_DATA, agent);

            Intent serviceIntent = BackgroundOperationService.createIntent(getActivity().getApplicationContext(),
                    BackgroundOperationService.BackgroundOperationType.DisplayCallingAgentToast, data, true);
            getActivity().getApplicationContext().startService(serviceIntent);
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setAgent(UserContact agent) {
        this.agent = agent;
    }
}
