package com.cyririo.android.firebase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cyririo.android.CyriRioApplication;
import com.cyririo.android.R;
import com.cyririo.android.notificationservice.receivers.ForcedNotificationHandler;

/**
 * A dialog over whatever is on screen telling of a change to a mission. When it asks for
 * confirmation ("dialogConfirmation"), OK opens the mission ("missionId", "jobId") and Cancel just
 * closes; otherwise it only informs. A newer notice replaces the one shown.
 */
public class AlertDialogActivity extends Activity {

    private AlertDialog dialog;
    private int missionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showDialog(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showDialog(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CyriRioApplication.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The mission this dialog is about.
     */
    public int getNotificationId() {
        return missionId;
    }

    private void showDialog(Intent intent) {
        if (dialog != null) {
            dialog.dismiss();
        }
        missionId = intent.getIntExtra("missionId", -1);
        final int jobId = intent.getIntExtra("jobId", -1);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra("title"))
                .setMessage(intent.getStringExtra("message"))
                .setCancelable(false);
        if (intent.getBooleanExtra("dialogConfirmation", false)) {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    ForcedNotificationHandler.getInstance().reloadMission(AlertDialogActivity.this, missionId, jobId);
                    finish();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    finish();
                }
            });
        } else {
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    finish();
                }
            });
        }
        dialog = builder.show();
    }
}
