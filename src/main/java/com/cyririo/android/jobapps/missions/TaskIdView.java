/*
 * Shows a task icon, the task name, and a "press here" label that can flash. The icon is loaded
 * with Picasso from the stored images base URL joined with the given path, fitted and centred
 * inside. Flashing loops two alpha animations. The fade-in waits for the flashing interval, then
 * fades to 0.8 over 500 ms; when it ends it starts the fade-out. The fade-out waits 1 s, then
 * fades to 0 over 500 ms; when it ends it starts the fade-in again. startFlashing starts this loop
 * and stopFlashing cancels it.
 */
package com.cyririo.android.jobapps.missions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyririo.android.R;
import com.cyririo.android.util.BitmapCache;
import com.cyririo.android.util.PreferencesHelper;

public class TaskIdView extends FrameLayout {
    private ImageView taskIcon;
    private TextView taskName;
    private TextView pressHere;
    private Animation fadeOut;
    private AlphaAnimation fadeIn;
    /**
     * The wait before each fade-in: 9 s by default, applied in initAnimations and updated by the
     * setter.
     */
    private long flashingInterval = 9*1000;
    public static final double PANELS_HEIGHT_RATIO = 0.66;

    public TaskIdView(Context context, AttributeSet attrs) {
        super(context,attrs);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.task_id, this);
        taskIcon = (ImageView) findViewById(R.id.taskIcon);
        taskName = (TextView) findViewById(R.id.taskName);
        pressHere = (TextView) findViewById(R.id.pressHere);
        initAnimations();
        // The label stays hidden until startFlashing.
        pressHere.setAlpha(0);
    }
    private void initAnimations(){
        // With the default interval, one full cycle takes 9000 + 500 + 1000 + 500 = 11,000 ms.
        fadeIn = new AlphaAnimation(0, 0.8f );
        fadeIn.setDuration( 500 );
        fadeIn.setStartOffset(getFlashingInterval());
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                pressHere.startAnimation(fadeOut);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fadeOut = new AlphaAnimation( 0.8f, 0);
        fadeOut.setDuration( 500 );
        fadeOut.setStartOffset(1000);
        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                pressHere.startAnimation(fadeIn);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
    public void startFlashing(){
        pressHere.setAlpha(1);
        pressHere.startAnimation(fadeIn);
    }
    public void stopFlashing(){
        // Besides cancelling both animations, this sets the label's alpha to 0 so it is hidden.
        pressHere.setAlpha(0);
        fadeIn.cancel();
        fadeOut.cancel();
    }
    public void setTaskIcon(String imageUrl){
        BitmapCache.getPicassoInstance(getContext()).load(BitmapCache.buildBitmapUri(PreferencesHelper.getAmazonImagesUrl
                (getContext()), imageUrl)).fit().centerInside().into(taskIcon);
    }
    public void setTaskName(String taskName){
        this.taskName.setText(taskName);
    }

    public long getFlashingInterval() {
        return flashingInterval;
    }

    /**
     * Only the fade-in start offset changes; the fade-out's 1 s wait stays fixed.
     */
    public void setFlashingInterval(long flashingInterval) {
        this.flashingInterval = flashingInterval;
        fadeIn.setStartOffset(flashingInterval);
    }
}
