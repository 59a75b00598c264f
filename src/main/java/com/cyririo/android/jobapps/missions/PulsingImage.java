/*
 * Image view that paints a pulsing colour overlay across its bounds. Each frame finds the position
 * within a 3000 ms wall-clock cycle and runs it through a one-cycle sine. It then picks a colour
 * between the start and target colours set by setColors and draws it over a start-colour fill
 * before asking for the next frame.
 */
package com.cyririo.android.jobapps.missions;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;

import com.cyririo.android.util.ColorInterpolator;

public class PulsingImage extends ImageView {
    /**
     * Stays 1x1 until onMeasure copies the spec sizes into right and bottom.
     */
    private Rect rect = new Rect(0, 0, 1, 1);
    private int startColor;
    private int targetColor;
    private int currentColor;
    private ColorInterpolator colorInterpolator = new ColorInterpolator();
    private CycleInterpolator proportionInterpolator = new CycleInterpolator(1f);

    private Paint glowPaint = new Paint();
    private long glowInterval = 3000L;

    public PulsingImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        rect.right = View.MeasureSpec.getSize(widthMeasureSpec);
        rect.bottom = View.MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: 750 ms into the cycle gives 0.25, and sin(2π·0.25) = 1; at 2250 ms it gives
        // 0.75 and -1.
        float proportion = getProportion();
        proportion = proportionInterpolator.getInterpolation(proportion);
        int color = colorInterpolator.getInterpolatedColorHSV(proportion);
        glowPaint.setColor(startColor);
        canvas.drawRect(rect, glowPaint);

        glowPaint.setColor(color);
        canvas.drawRect(rect, glowPaint);

        // Invalidating from onDraw schedules another draw straight away, so the view redraws
        // continuously while shown.
        invalidate();
    }

    private float getProportion() {
        long time = System.currentTimeMillis();
        long offset = time % glowInterval;
        float proportion = offset / ((float) glowInterval);
        return proportion;
    }


    public int getTargetColor() {
        return targetColor;
    }

    /**
     * Target comes first in the arguments; both are also pushed into the interpolator that onDraw
     * reads.
     */
    public void setColors(int targetColor, int startColor) {
        this.targetColor = targetColor;
        this.startColor = startColor;
        if (colorInterpolator != null) {
            colorInterpolator.setEndColor(targetColor);
            colorInterpolator.setStartColor(startColor);
        }
    }
}
