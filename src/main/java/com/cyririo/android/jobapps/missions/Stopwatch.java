/*
 * Shows a stopwatch view and refreshes it once per second from a Handler. The constructor inflates
 * a layout and adds a StopWatch view, centred with a top margin. The caller sets the start time,
 * in epoch milliseconds as compared with Date.getTime, and the allotted task time in seconds
 * before calling start. Each tick works out the elapsed whole seconds, passes them to the view,
 * and picks a highlight colour from the time left. stop removes any pending tick.
 */
package com.cyririo.android.jobapps.missions;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cyririo.android.R;
import com.cyririo.android.views.StopWatch;

import java.util.Date;

public class Stopwatch extends FrameLayout {
    public static final int TIMER_REFRESH_INTERVAL = 1000;
    public static final int YELLOW_TIME_THRESHOLD = 1;
    private long startTime;
    private int allottedTime;
    private StopWatch stopWatchView;
    private Handler timerHandler;
    private Runnable updateTimeTaskRunnable = new Runnable() {
        @Override
        public void run() {
            long start = getStartTime();
            long currentTime = (new Date()).getTime();
            // Elapsed time is cut down to whole seconds: a start 10,999 ms ago gives 10999 / 1000
            // = 10.
            int currentTimeInSeconds = (int) ((currentTime - start) / 1000);
            stopWatchView.setCurrentTime(currentTimeInSeconds);
            // The time left is allotted minus elapsed. With a threshold of 1, 1 or more is green,
            // exactly 0 is yellow and anything below 0 is red. For an allotted time of 60: elapsed
            // 59 is green, 60 is yellow, 61 is red.
            if (getAllottedTaskTime() - currentTimeInSeconds < YELLOW_TIME_THRESHOLD) {
                if (getAllottedTaskTime() - currentTimeInSeconds < 0) {
                    changePieColor(getResources().getColor(R.color.stopwatch_pie_red));
                } else {
                    changePieColor(getResources().getColor(R.color.stopwatch_pie_yellow));
                }
            } else {
                changePieColor(getResources().getColor(R.color.stopwatch_pie_green));
            }
            // The runnable posts itself again, so ticks go on until stop removes the callback.
            timerHandler.postDelayed(this, TIMER_REFRESH_INTERVAL);
        }
    };
    public Stopwatch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A Handler built with no arguments is bound to the looper of the thread that builds it,
        // so the ticks run on that thread.
        timerHandler = new Handler();
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mission_stopwatch, this);
        stopWatchView = new StopWatch(context,45,200);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        layoutParams.setMargins(0,20,0,0);
        stopWatchView.setLayoutParams(layoutParams);
        stopWatchView.setPadding(20,0,20,0);
        addView(stopWatchView);
    }
    public void start() {
        // The pending tick is removed before posting, so repeated start calls keep a single tick
        // chain instead of stacking extra ones.
        timerHandler.removeCallbacks(updateTimeTaskRunnable);
        timerHandler.post(updateTimeTaskRunnable);
    }
    public void stop() {
        timerHandler.removeCallbacks(updateTimeTaskRunnable);
    }
    /**
     * Shows a fixed elapsed value without starting the timer. If the timer is running, the next
     * tick overwrites it.
     */
    public void setTime(int seconds) {
        stopWatchView.setCurrentTime(seconds);
    }
    private void changePieColor(int color) {
            stopWatchView.setTimeHighlight(color);
    }
    public long getStartTime() {
        return startTime;
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    public int getAllottedTaskTime() {
        return allottedTime;
    }
    public void setAllottedTaskTime(int allottedTime) {
        this.allottedTime = allottedTime;
    }
    /**
     * The value in minutes goes to the StopWatch view as it is.
     */
    public void setMissionTime(int missionTimeInMinutes) {
       stopWatchView.setStopWatchTime( missionTimeInMinutes);
   }
}
