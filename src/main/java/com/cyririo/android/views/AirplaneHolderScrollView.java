package com.cyririo.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.cyririo.android.util.Log;

/**
 * ScrollView that does not take over drags that start inside airplaneOccupiedArea, so the child
 * keeps them.
 */
public class AirplaneHolderScrollView extends ScrollView {

    private Rect airplaneOccupiedArea = new Rect(0,0,0,0);
    private Boolean blockTouchEvents = false;


    public AirplaneHolderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With this function we make sure that a touch event will get routed further based on if we press in the airplane image
        // or on the scrollview left and right paddings
        switch(ev.getAction()) {
            // The decision is made once per gesture, on the down event. The default empty rect
            // blocks nothing.
            case MotionEvent.ACTION_DOWN:
                if(getAirplaneOccupiedArea().contains((int)ev.getX(), (int)ev.getY())) {
                    blockTouchEvents = true;
                } else {
                    blockTouchEvents = false;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if(blockTouchEvents) {
                    // Returning false leaves the move with the child. Scrolling starts only for
                    // gestures that began outside the area.
                    return false;
                }
        }

        return super.onInterceptTouchEvent(ev);
    }

    public Rect getAirplaneOccupiedArea() {
        return airplaneOccupiedArea;
    }

    /**
     * The rect must not be null, or the next down event throws.
     */
    public void setAirplaneOccupiedArea(Rect airplaneOccupiedArea) {
        Log.i("SPRING", getClass().getSimpleName() + " set airplane occupied area: " + airplaneOccupiedArea);

        this.airplaneOccupiedArea = airplaneOccupiedArea;
    }
}
