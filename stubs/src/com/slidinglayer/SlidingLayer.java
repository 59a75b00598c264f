// Stand-in for the SlidingLayer widget: a FrameLayout that sits over its siblings and opens (content
// shown) or closes (content moved down out of view, apart from offsetWidth pixels at the bottom).
// Opening and closing move it at once; it is not dragged by touch.
package com.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

    public interface OnInteractListener {
        void onOpen();

        void onClose();

        void onOpened();

        void onClosed();
    }

    private boolean opened;
    private int offsetWidth;
    private OnInteractListener listener;

    public SlidingLayer(Context context) {
        super(context);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnimation) {
        if (opened) {
            return;
        }
        if (listener != null) {
            listener.onOpen();
        }
        opened = true;
        moveToState();
        if (listener != null) {
            listener.onOpened();
        }
    }

    public void closeLayer(boolean smoothAnimation) {
        if (!opened) {
            return;
        }
        if (listener != null) {
            listener.onClose();
        }
        opened = false;
        moveToState();
        if (listener != null) {
            listener.onClosed();
        }
    }

    public int getOffsetWidth() {
        return offsetWidth;
    }

    /** How much of the closed layer stays in view; applied the next time the layer closes or is laid out. */
    public void setOffsetWidth(int offsetWidth) {
        this.offsetWidth = offsetWidth;
    }

    /** The layer always slides in from the bottom, the only side the callers use. */
    public void setStickTo(int screenSide) {
    }

    /** Dragging is not offered; the callers only ever switch it off. */
    public void setSlidingEnabled(boolean enabled) {
    }

    public void setOnInteractListener(OnInteractListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        moveToState();
    }

    private void moveToState() {
        scrollTo(0, opened ? 0 : -(getHeight() - offsetWidth));
    }
}
