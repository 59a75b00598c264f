/*
 * Shows a non-cancelable yes/no alert announcing that an agent reported an item, and on "yes"
 * opens the recovery screen for that item. A static flag blocks a second dialog while one is open.
 * The flag is set right after show() and cleared by either button, by dismissal, or by destruction
 * of the host activity. To reach the recovery screen, the code either pushes a fragment into the
 * current activity or starts MissionBaseActivity with the screen id and item extras.
 */
package com.cyririo.android.lead.mission.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cyririo.android.R;
import com.cyririo.android.jobapps.missions.AbstractBaseActivity;
import com.cyririo.android.jobapps.missions.MissionBaseActivity;
import com.cyririo.android.jobapps.missions.MissionConstants;
import com.cyririo.android.jobapps.missions.lead.LeadMissionOtherRecoveryFragment;
import com.cyririo.android.missions.model.MissionOtherItem;

public class MissionOtherDialogCreator {

    /**
     * Process-wide guard shared by every caller. While it is true,
     * showMissionOtherAddedNotificationDialog builds nothing, so a report arriving during an open
     * dialog is not shown and is not queued.
     */
    private static boolean DIALOG_SHOWING = false;
    private final static String TAG = MissionOtherDialogCreator.class.getName();

    /**
     * Fills the {0}, {1} and {2} placeholders of the message resource with the agent name,
     * category and item name, in that order. The category also serves as the dialog title.
     */
    public static void displayDialog(final Activity activity, final MissionOtherItem.ReportedEvent item){
        String category = item.getItemCategory();

        String message = activity.getString(R.string.mission_other_found_message)
                .replace("{0}", item.getAgentName())
                .replace("{1}", category)
                .replace("{2}", item.getItemName());

        showMissionOtherAddedNotificationDialog(activity, message, category, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is cleared before navigating so the next report can show a dialog.
                // Dismissal clears it again, which is harmless.
                DIALOG_SHOWING = false;
                openRecoverMissionOtherItemActivity(activity, item);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DIALOG_SHOWING = false;
            }
        });
    }

    /**
     * When the activity is an AbstractBaseActivity, the recovery fragment opens inside it, keyed
     * by category id and event id. Otherwise the same two ids travel as intent extras.
     */
    private static void openRecoverMissionOtherItemActivity(Activity activity, MissionOtherItem.ReportedEvent event){
        if (activity instanceof AbstractBaseActivity){
            LeadMissionOtherRecoveryFragment leadMissionOtherRecoveryFragment = LeadMissionOtherRecoveryFragment.getInstance(event.getCategoryId(), event.getId());
            ((AbstractBaseActivity) activity).startFragment(leadMissionOtherRecoveryFragment, LeadMissionOtherRecoveryFragment.class.getName());
        }
        else {
            Intent intent = new Intent(activity, MissionBaseActivity.class);
            intent.putExtra(MissionConstants.MISSION_SCREEN, MissionConstants.LEAD_OTHER_RECOVERY);
            intent.putExtra(MissionOtherItem.EXTRA_ITEM, event.getId());
            intent.putExtra(MissionConstants.ITEM_CATEGORY_EXTRA, event.getCategoryId());
            // With CLEAR_TOP plus SINGLE_TOP, an existing MissionBaseActivity in the task has the
            // activities above it finished and receives this intent, instead of a new instance
            // being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
    }

    private static void showMissionOtherAddedNotificationDialog(Activity activity, String message, String title, DialogInterface.OnClickListener positiveClickListener,
                                                        DialogInterface.OnClickListener negativeClickListener){
        // Nothing is built for a finishing activity, and DIALOG_SHOWING is left as it was.
        if (activity.isFinishing()){
            return;
        }
        if (!DIALOG_SHOWING){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.yes), positiveClickListener)
                    .setNegativeButton(activity.getString(R.string.no), negativeClickListener);

            AlertDialog alertDialog = builder.create();
            final Activity host = activity;
            // Registered on the Application, so it hears about every activity; the identity check
            // limits it to the host. It clears the flag if the host is destroyed without the
            // dismiss listener running, so the guard cannot stay stuck at true.
            final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity a, Bundle b) {}
                @Override public void onActivityStarted(Activity a) {}
                @Override public void onActivityResumed(Activity a) {}
                @Override public void onActivityPaused(Activity a) {}
                @Override public void onActivityStopped(Activity a) {}
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
                @Override
                public void onActivityDestroyed(Activity a) {
                    if (a == host) {
                        DIALOG_SHOWING = false;
                        host.getApplication().unregisterActivityLifecycleCallbacks(this);
                    }
                }
            };
            // Dismissal both clears the flag and unregisters the lifecycle callbacks, so they do
            // not outlive the dialog.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    DIALOG_SHOWING = false;
                    host.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                }
            });
            alertDialog.show();
            // The flag and the registration happen only after show() returns, so a show() that
            // throws leaves the guard false.
            DIALOG_SHOWING = true;
            host.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }
}
