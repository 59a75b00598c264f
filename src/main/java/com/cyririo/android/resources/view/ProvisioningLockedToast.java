/*
 * Builds a Toast centered on screen that shows a name and a message in the task_completed_toast
 * layout; the caller sets the duration and must call show().
 */
package com.cyririo.android.resources.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.R;

public class ProvisioningLockedToast {

	public static Toast makeText(Context context, CharSequence name, CharSequence message,
			int duration) {
		Toast result = new Toast(context);
		result.setDuration(duration);
		LayoutInflater inflate = LayoutInflater.from(context);
		// Inflated without a parent, so the full-width, wrap-height params are set explicitly on
		// the next line.
		LinearLayout root = (LinearLayout) inflate.inflate(R.layout.task_completed_toast, null);
		root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		TextView nameTextView = (TextView) root.findViewById(R.id.toastNameText);
		TextView messageTextView = (TextView) root.findViewById(R.id.toastTaskText);
		nameTextView.setText(name);
		messageTextView.setText(message);
		result.setView(root);
		result.setGravity(Gravity.CENTER, 0, 0);

		return result;
	}

}
