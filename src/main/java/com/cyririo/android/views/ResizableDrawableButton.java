/*
 * Button that resizes one of its compound drawables in place by giving it new bounds and setting
 * it back alongside the other three.
 */
package com.cyririo.android.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

public class ResizableDrawableButton extends Button{

    public ResizableDrawableButton(Context context) {
        super(context);
    }

    public ResizableDrawableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizableDrawableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * position indexes getCompoundDrawables as 0 left, 1 top, 2 right and 3 bottom. Values outside
     * 0 to 3 throw at the array read, and an empty slot does nothing. For example, 0 with Rect(0,
     * 0, 48, 48) draws a 48-pixel left icon.
     */
    public void setDrawableLeftSize(int position, Rect bounds){

        Drawable drawable = getCompoundDrawables()[position];
        if (drawable != null){

            drawable.setBounds(bounds);

            // setCompoundDrawables uses each drawable's current bounds, so setting it again
            // applies the new size; the other three drawables are passed back unchanged.
            switch (position){
                case 0:
                    setCompoundDrawables(drawable, getCompoundDrawables()[1],
                            getCompoundDrawables()[2], getCompoundDrawables()[3]);
                    break;
                case 1:
                    setCompoundDrawables(getCompoundDrawables()[0], drawable,
                            getCompoundDrawables()[2], getCompoundDrawables()[3]);
                    break;
                case 2:
                    setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
                            drawable, getCompoundDrawables()[3]);
                    break;
                case 3:
                    setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
                            getCompoundDrawables()[2], drawable);
                    break;
            }

        }
    }
}
