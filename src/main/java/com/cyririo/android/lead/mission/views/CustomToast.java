/*
 * Builds centered toasts whose view holds two texts, a name and a task. One overload uses a fixed
 * layout and view ids. The other takes the layout and ids as arguments and aligns the task text
 * left when it wraps past one line, or centers it otherwise. Neither method shows the toast; the
 * caller must call show().
 */
package com.cyririo.android.lead.mission.views;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyririo.android.R;

public class CustomToast {

    public static Toast makeText(Context context, CharSequence nameText, CharSequence taskText, int duration){

        Toast resultToast = new Toast(context);
        resultToast.setDuration(duration);

        // Inflating with a null parent drops the root's layout params, which is why explicit
        // match-parent width and wrap-content height are set next. The cast requires the layout
        // root to be a LinearLayout.
        LinearLayout toastLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.task_completed_toast, null);
        toastLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView name = (TextView) toastLayout.findViewById(R.id.toastNameText);
        TextView task = (TextView) toastLayout.findViewById(R.id.toastTaskText);

        name.setText(nameText);
        task.setText(taskText);

        resultToast.setView(toastLayout);
        resultToast.setGravity(Gravity.CENTER, 0,0);
        return resultToast;
    }


    /**
     * The root of toastLayoutRes must be a LinearLayout, and both view ids must name TextViews
     * inside it.
     */
    public static Toast makeText(Context context, int toastLayoutRes, CharSequence nameText, int nameViewId, CharSequence taskText, int taskViewId, int duration){

        Toast resultToast = new Toast(context);
        resultToast.setDuration(duration);

        LinearLayout toastLayout = (LinearLayout) LayoutInflater.from(context).inflate(toastLayoutRes, null);
        toastLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView name = (TextView) toastLayout.findViewById(nameViewId);
        final TextView task = (TextView) toastLayout.findViewById(taskViewId);

        name.setText(nameText);
        task.setText(taskText);

        resultToast.setView(toastLayout);
        resultToast.setGravity(Gravity.CENTER, 0,0);

        // Before the first layout pass getLineCount() returns 0, so this branch normally centers.
        // The listener below corrects the alignment once the real line count is known.
        if (task.getLineCount() > 1){
            task.setGravity(Gravity.LEFT);
        }
        else {
            task.setGravity(Gravity.CENTER);
        }

        // addOnLayoutChangeListener exists only from Honeycomb on; older devices keep just the
        // initial alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            task.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    TextView task = (TextView) view;
                    if (task.getLineCount() > 1){
                        task.setGravity(Gravity.LEFT);
                    }
                    else {
                        task.setGravity(Gravity.CENTER);
                    }
                }
            });
        }

        return resultToast;
    }

}
