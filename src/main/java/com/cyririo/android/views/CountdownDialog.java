/*
 * Shows an untitled dialog with a transparent background whose text counts down in whole seconds.
 * The text refreshes every 100 ms on a Handler until countdownLength milliseconds have passed
 * since startCountdown. The dialog then dismisses itself and notifies the OnCountDownFinished
 * listener. Call setCountdownLength before startCountdown, since each tick reads it.
 */
package com.cyririo.android.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.cyririo.android.R;

import java.util.Date;

public class CountdownDialog extends Dialog{

    private static final int REFRESH_INTERVAL = 100;

    protected Date startDate;

    protected int countdownLength;

    private TextView countdown;

    private OnCountDownFinished listener;

    protected Handler handler;

    private Runnable countdownRunnable = new Runnable() {

        public void run() {
            // Rescheduling before the check keeps the tick running; when time is up,
            // countdownFinished clears this pending post.
            handler.postDelayed(countdownRunnable, REFRESH_INTERVAL);

            Date now = new Date();

            long timeValue = now.getTime() - startDate.getTime();

            // countdownLength is in milliseconds; e.g. 5000 with 1300 elapsed leaves 3700.
            int timeLeft = (int) (countdownLength - timeValue);

            if ((timeLeft <= 0)){
                countdownFinished();
            }
            else{
                // Integer division truncates, so 3700 shows "3" and the final second shows "0".
                countdown.setText(String.valueOf((timeLeft / 1000)));
            }
        }
    };

    public CountdownDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.countdown_layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        countdown = (TextView)findViewById(R.id.countdownText);
    }

    public void startCountdown(){

        startDate = new Date();
        // The Handler binds to the calling thread's Looper, so every tick runs on that thread.
        handler = new Handler();
        handler.post(countdownRunnable);
    }

    public int getCountdownLength() {
        return countdownLength;
    }

    public void setCountdownLength(int countdownLength) {
        this.countdownLength = countdownLength;
    }

    protected void countdownFinished(){

        dismiss();
        // Null removes every pending callback, including the tick the runnable reposted just
        // before calling this.
        handler.removeCallbacksAndMessages(null);
        if (listener != null)
            listener.onFinished();
    }

    public OnCountDownFinished getListener() {
        return listener;
    }

    public void setOnCountdownFinishedListener(OnCountDownFinished listener) {
        this.listener = listener;
    }

    public void stopCountDown() {
        handler.removeCallbacks(countdownRunnable);
    }
}
